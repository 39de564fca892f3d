/*
 * Runs the app's main map screen. It shows the device position on an AMap 2D map, asks the backend
 * for nearby events, friends' events and nearby friends, and draws each event as a custom marker.
 * Tapping a marker or list row enters that event's chat, either the Hyphenate chat room or the
 * ChatGroup screen, often after a password prompt. Location fixes become JSON bodies for the
 * Retrofit service, whose callbacks fill mEventList, mFriendEventList and nearbyFriendArrayList;
 * the marker, list and friend-strip handlers later read those back by id. The fragment also keeps
 * the chat client logged in, turns incoming messages into stored Conversation rows and badges,
 * swaps online and offline layouts on connectivity broadcasts, and drives a drawer for profile,
 * avatar upload and sign-out. Call order matters: onCreateView builds views, the first onStart
 * wires the map, onResume registers listeners and map callbacks, and onPause, onStop and onDestroy
 * undo the location, message and network registrations.
 */
package calnorex.abeasy.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.exceptions.HyphenateException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.model.AddressInfo;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.NearbyFriend;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.AttendeeByUserAndEventResult;
import calnorex.abeasy.network.response.GetNearEventListResult;
import calnorex.abeasy.network.response.NearbyFriendResult;
import calnorex.abeasy.network.response.UpdateUserThumbnailResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ImageUtil;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.ToastUtil;
import calnorex.abeasy.view.RecyclerEventItemViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LocationSource, so the map pulls position through activate and deactivate. It also
 * implements InfoWindowAdapter to render event pictures and CancelableCallback for camera
 * animations. The remaining interfaces let MainActivity and the single-fragment host call back for
 * avatar reloads, newly created events and the back key.
 */
public class MapFragment extends Fragment
        implements View.OnClickListener,
        LocationSource,
        MainActivity.OnLoadUserThumbnailListener,
        AMap.CancelableCallback,
        SingleFragmentNoToolbarActivity.OnMapFragmentBackKeyPressListener,
        MainActivity.AfterEventCreatedListener,
        AMap.InfoWindowAdapter {

    /**
     * Message codes for mHandler. Code 2 starts the second radar ring. Code 3 is accepted but does
     * nothing, and onPause clears pending messages of both codes.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int MSG_WAVE3_ANIMATION = 3;
    /**
     * Used as the camera animation length in milliseconds by changeCamera, so each animated zoom
     * step lasts one second.
     */
    private static final int OFFSET = 1000;
    private static boolean isNextLoginTag;
    /**
     * Request code for the system image picker opened from the drawer avatar; onActivityResult
     * ignores results carrying any other code.
     */
    private final int CODE_USE_GALLERY = 1;
    protected EMContactListener contactListener;
    protected EMMessageListener messageListener = null;
    /**
     * Number of onPause calls so far. onStart fetches and configures the map only while this is
     * still 0, so that setup runs on the first start alone and the map object is kept in mAMap
     * afterwards.
     */
    private int count;
    private FloatingActionButton mCreateEventFab;
    private MainActivity mainActivity;
    private ImageButton fragment_map_calnorex;
    private ImageButton fragment_map_friendlist;
    private TextView fragment_map_message_tv;
    private ImageButton fragment_map_conversation;
    private TextView fragment_map_friends_tv;
    private LinearLayout fragment_map_friends;

    private AlertDialog.Builder conflictBuilder;
    private ConnectionChangeReceiver connectionChangeReceiver;

    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Holds the coordinates of the first successful fix and stays null until mLocationListener
     * receives one. The create-event button, the rescan button, onFinish and the friend reload
     * after an avatar upload all read it, and the first three skip their work or depend on it
     * being set.
     */
    private AddressInfo mAddressinfo;
    private SupportMapFragment mSupportMapFragment;
    private AMap mAMap;
    /**
     * Lets only the first successful fix move the camera, add the self marker and start the
     * queries; mLocationListener ignores every later fix once this is false.
     */
    private boolean isFirstLocation = true;
    /**
     * Hidden marker added at the first fix. The marker click listener compares by reference
     * against it so that a tap on it is not parsed as an event marker.
     */
    private Marker markeself;
    private MarkerOptions markerOptions;
    private FrameLayout map_online_fl;
    private RelativeLayout fragment_map_rl;
    /**
     * Null until the first friends response arrives. mLocationListener requests friends on the
     * first fix only while this is still null; once a response is stored, even an empty list, that
     * request is skipped.
     */
    private ArrayList<NearbyFriend> nearbyFriendArrayList;
    private DrawerLayout mDrawerLayout;
    private TextView txt_user_name;
    private ImageView img_user_setting;
    private ImageView mUserThumbnailImageView;
    private Common mCommonKits;
    private File mTempFile;
    private LinearLayout toolbar_layout;
    private RelativeLayout heiwu_rl;
    private ImageView mWave1, mWave2;
    private AnimationSet mAnimationSet1, mAnimationSet2, mAnimationSet3;
    private HorizontalScrollView hscroll;
    private Button fragment_map_heiwu;
    /**
     * Events currently drawn as markers. Marker tags carry only an event id, and GetEventById
     * looks the full Event up in this list, so it must match what GetNearEventList last drew or
     * what afterEventCreated appended.
     */
    private ArrayList<Event> mEventList;
    /**
     * Friends' events shown in the popup list. A null or empty list makes the list toggle show a
     * snackbar instead of opening the popup.
     */
    private ArrayList<Event> mFriendEventList;
    /**
     * Last value returned by the marker click listener: true consumes the click so no info window
     * opens, false lets the map open the info window built by getInfoWindow.
     */
    private boolean isShowInfo;
    /**
     * The map's callback for its own location layer, stored by activate and nulled by deactivate;
     * mLocationListener forwards the first fix to it.
     */
    private LocationSource.OnLocationChangedListener mListener = null;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * These two flags feed onBackKeyPress, which closes the event popup first and the drawer
     * second. The popup's dismiss listener and the drawer listener keep them current.
     */
    private boolean mIsEventListShown;
    private boolean mIsSettingShown;
    private PopupWindow mEventsPopupWindow;
    private ImageView mSwitchEventsView;
    private RecyclerView mEventsRecyclerView;
    private EventRecyclerAdapter mEventRecyclerAdapter;
    private SwipeRefreshLayout mEventListSwipeRefreshLayout;
    /**
     * Values that calnorexTag is compared with when the create-event button is pressed: 0 opens
     * event creation at the current fix, 1 opens the friend list.
     */
    private int active_calnorex = 0;
    private int friend_calnorex = 1;
    /**
     * Staggers the two radar rings. showWaveAnimation starts the first ring and posts code 2 after
     * 1000 ms, so the second ring starts half of the 2000 ms animation cycle later and the rings
     * pulse alternately. The handler is created with the no-argument constructor, so it is bound
     * to the looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave2.startAnimation(mAnimationSet2);
                    break;
                case MSG_WAVE3_ANIMATION:
                    break;
            }
        }
    };
    /**
     * Conversation rows read back from the local store on every incoming message. New one-to-one
     * chats are inserted at index 0 and existing ones are replaced in place, mirroring the inserts
     * and updates sent to the store.
     */
    private List<Conversation> conversationList;
    private EaseCommon easeCommon;
    /**
     * Visitor account name used when no user is stored: onCreate appends a random suffix and
     * registers it, and the visitor paths log in with it before opening an event chat room.
     */
    private String mHuanxinName;
    private boolean mRefreshMapForEvents;
    /**
     * Connectivity state that changeNetView reads to pick the online or offline layout. onResume
     * sets it from the helper's check, and ConnectionChangeReceiver updates it on every broadcast.
     */
    private boolean isNet = true;
    /**
     * Receives fixes from the continuous client built in activate. Error code 0 means success; any
     * other code is only logged with its error text. Only the first successful fix does work: it
     * centres the camera at zoom 17, forwards the fix to the map, records lat and lon in
     * mAddressinfo, adds the hidden self marker, shows the radar overlay for three seconds and
     * sends the event, friend-event and, when not yet loaded, nearby-friend queries.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    if (isFirstLocation) {
                        isFirstLocation = false;
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(amapLocation
                                .getLatitude(), amapLocation.getLongitude()), 17f));
                        // Passing the fix to the map's listener lets the map draw its own location
                        // layer at this point; this happens only on the first fix, so later
                        // movement is not forwarded from here.
                        mListener.onLocationChanged(amapLocation);
                        markerOptions = new MarkerOptions();
                        if (mAddressinfo == null)
                            mAddressinfo = new AddressInfo();
                        mAddressinfo.setLat(amapLocation.getLatitude());
                        mAddressinfo.setLon(amapLocation.getLongitude());
                        markerOptions.position(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                        markerOptions.title(amapLocation.getAddress());
                        // The self marker is kept invisible; it exists so the click listener can
                        // recognise and skip it, and it carries the address text only as its
                        // title.
                        markerOptions.visible(false);
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.location_marker));
                        markerOptions.icon(bitmapDescriptor);
                        markeself = mAMap.addMarker(markerOptions);
                        //获取成功后查询附近的人
                        JsonObject location = new JsonObject();
                        // One JSON body with lat, lon and a fixed device_type of 2 goes to both
                        // event queries. getFriendsEventList adds a userid property to this same
                        // object before sending its call.
                        location.addProperty("lat", mAddressinfo.getLat());
                        location.addProperty("lon", mAddressinfo.getLon());
                        location.addProperty("device_type", 2);
                        // The radar overlay is shown now; the runnable posted below hides it and
                        // stops both rings after 3000 ms, which is one and a half cycles of the
                        // 2000 ms ring animation.
                        fragment_map_rl.setVisibility(View.VISIBLE);
                        showWaveAnimation();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                fragment_map_rl.setVisibility(View.GONE);
                                clearWaveAnimation();
                            }
                        }, 3000);
                        //获取成功后查询附近活动
                        GetNearEventList(location);
                        // Friend events are queried right after the nearby events with the same
                        // coordinates, so the popup list is ready by the time the user opens it.
                        getFriendsEventList(location);

                        // Friends are requested only if no friends response has been stored yet;
                        // the rescan button and the reconnect handler request them again
                        // regardless.
                        if(nearbyFriendArrayList == null) {
                            if (mAddressinfo != null)
                                loadFriends(mAddressinfo.getLat() + "", mAddressinfo.getLon() + "");
                        }
                    }
                } else {
                    Log.e("泛泛启动服务", "location Error, ErrCode:" + amapLocation.getErrorCode()
                            + ", errInfo:" + amapLocation.getErrorInfo());

                }
            }

        }
    };
    /**
     * Flag for the network handler: 0 means a one-shot fix is still owed, so the next connected
     * broadcast takes a fix and reruns the queries, then sets it to 1. A disconnect broadcast
     * resets it to 0, so each reconnect after going offline triggers exactly one fresh fix.
     */
    private int isLocation = 0;
    /**
     * Compared with active_calnorex and friend_calnorex by the create-event button to choose
     * between event creation and the friend list.
     */
    private int calnorexTag;

    /**
     * Creates the fragment with an empty argument bundle; onCreate checks for arguments but reads
     * nothing from them.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host is cast to MainActivity to get its Retrofit instance and to register this fragment
     * as the avatar-reload and new-event listener, so any other host would fail with a
     * ClassCastException. A stored user is logged into the chat server under its account name;
     * with no stored user, a visitor name with a random suffix is registered instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        mCommonKits=new Common(getActivity());
        easeCommon=new EaseCommon(getActivity());
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        /**
         *登陆环信账户
         */
        if(mCommonKits.getCurrentUser()!=null){
            // Login runs asynchronously. On success all groups and conversations are loaded into
            // the chat client's memory, so chat and conversation screens opened later can read
            // them; a failure is only logged.
            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456",new EMCallBack() {//回调
                @Override
                public void onSuccess() {
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    Logger.d("main", "登陆聊天服务器成功！");
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, String message) {
                    Logger.e("环信:登录失败"+message);
                }
            });
        }else{//这里算未登录状态
            // The suffix from getIntHuanxin is appended as decimal text, so the name ends with a
            // number from 0 to 65535; registration then runs on its own thread.
            mHuanxinName=mHuanxinName+getIntHuanxin();
            RegisterHuanxinText(mHuanxinName,"123456");
        }
        ((MainActivity) getActivity()).setLoadUserThumbnailListener(this);
        ((MainActivity) getActivity()).setAfterEventCreatedListener(this);
    }

    /**
     * 取得游客账号的随机数后缀
     */
    private int getIntHuanxin() {
        // Returns a value from 0 to 65535 inclusive, because the bound passed to nextInt is
        // exclusive; a new Random is built on each call.
        Random random = new Random();
        return random.nextInt(65536);
    }

    /**
     * 环信注册的方法
     */
    private void RegisterHuanxinText(final String userAccount, final String mMobile) {
        // createAccount blocks on the network, so it runs on a new thread rather than the UI
        // thread. A HyphenateException from the server is only printed and the caller is not told
        // whether the account exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().createAccount(userAccount, mMobile);//同步方法
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * contact change listener
     */
    public void RegistFriendsListenr() {
        // Builds a contact listener that reacts only to invitations, by showing the friends badge;
        // agreed, refused, deleted and added events are ignored. onResume calls this on each
        // resume, and the listener is handed to the contact manager each time.
        contactListener = new EMContactListener() {

            @Override
            public void onContactAgreed(String username) {

            }

            @Override
            public void onContactRefused(String username) {

            }

            @Override
            public void onContactInvited(String username, String reason) {
                // Contact callbacks can arrive on the chat client's own thread, so the badge
                // change is posted to the UI thread before touching the view.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       fragment_map_friends_tv.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onContactDeleted(final String username) {
            }

            @Override
            public void onContactAdded(String username) {

            }
        };
        EMClient.getInstance().contactManager().setContactListener(contactListener);
    }
    /**
     * Shows the unread-message badge from any thread by posting the visibility change to the UI
     * thread.
     */
    public void updateUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment_map_message_tv.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * 注册环信消息监听
     */
    public void RegistListener() {
        // Creates a new message listener object on each call and adds it to the chat manager at
        // the end of this method. onResume calls this, and onStop removes the listener currently
        // held in messageListener.
        messageListener = new EMMessageListener() {
            // Receiver for the command-message toast, created lazily by the first command message
            // and registered on the activity once per listener object.
            private BroadcastReceiver broadCastReceiver = null;
            // Turns each incoming one-to-one message into a stored Conversation row with a preview
            // text, an incremented unread count and a formatted time, and shows the message badge.
            // Notification sound and vibration are triggered for every message, including group
            // and room messages.
            @Override
            public void onMessageReceived(final List<EMMessage> messages) {
                // The IM client calls from its own thread: the list is loaded and changed on the UI
                // thread only, so the call moves there first.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onMessageReceived(messages);
                        }
                    });
                    return;
                }
                // By this point the method runs on the UI thread, so each runOnUiThread call runs
                // its block at once. That reload of conversationList from the store therefore
                // finishes before the rest of the loop body reads or changes the list.
                for (EMMessage message : messages) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 显示新消息提示
                            fragment_map_message_tv.setVisibility(View.VISIBLE);
                            //从数据库读取会话列表 (an empty store reads back null: the first conversation needs a list)
                            conversationList = easeCommon.GetConversationList(1);
                            if (conversationList == null) conversationList = new ArrayList<>();
                        }
                    });
                    //控制声音，震动，消息回调
                    EaseUI.getInstance().getNotifier().viberateAndPlayTone(message);
                    // Logged for every message before any type checks; a null message still
                    // reaches this line and is skipped just below.
                    Logger.e("收到新消息");
                    // Group and chat room messages are not turned into conversation rows here;
                    // only one-to-one messages reach the branch that builds previews and updates
                    // the store.
                    if (message != null) {
                        if (message.getChatType() == EMMessage.ChatType.GroupChat
                                || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                            message.getTo();
                        } else {
                            // Text messages show their own text; image, command, file, video,
                            // location and voice messages show a bracketed label; any other type
                            // leaves the preview empty.
                            String username, content = "";
                            username = message.getFrom();
                            if (message.getType() == EMMessage.Type.TXT) {
                                EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                                content = txtBody.getMessage();
                            } else if (message.getType() == EMMessage.Type.IMAGE) {
                                content = "[图片]";
                            } else if (message.getType() == EMMessage.Type.CMD) {
                                content = "[推送]";
                            } else if (message.getType() == EMMessage.Type.FILE) {
                                content = "[文件]";
                            } else if (message.getType() == EMMessage.Type.VIDEO) {
                                content = "[视频]";
                            } else if (message.getType() == EMMessage.Type.LOCATION) {
                                content = "[位置]";
                            } else if (message.getType() == EMMessage.Type.VOICE) {
                                content = "[声音]";
                            }
                            // Looks up the stored row for the sender's account name. If none
                            // exists a new Conversation is started, and either way the unread
                            // count is raised by one from its current value.
                            Conversation conversation = easeCommon.getConversation(username);
                            if (conversation == null) {
                                conversation = new Conversation();
                            }
                            conversation.setContent(content);
                            conversation.setUnReadCount(conversation.getUnReadCount() + 1);
                            // The message's send time in milliseconds is turned into a display
                            // string by getDateToString, showing two-digit month and day followed
                            // by 24-hour time.
                            conversation.setChatTime(getDateToString(message.getMsgTime()));
                            // Nickname and avatar come from the app-wide maps that loadFriends and
                            // updateUserThumbnail fill, so a sender never seen in a friends
                            // response has no entry to show.
                            conversation.setUserNickName(BaseAppliaction.getBaseApp().userNickNameHashMap.get(username));
                            conversation.setThumbnailUrl(BaseAppliaction.getBaseApp().userAvatarHashMap.get(username));
                            // Searches the in-memory list for a conversation id equal to the
                            // sender's name; the first match is replaced with the updated row and
                            // the search stops, so duplicates further down are left as they are.
                            boolean isExist = false;
                            if (conversationList != null && conversationList.size() > 0) {
                                for (int k = 0; k < conversationList.size(); k++) {
                                    if (TextUtils.equals(conversationList.get(k).getConversationId(), username)) {
                                        isExist = true;
                                        conversationList.set(k, conversation);
                                        break;
                                    }
                                }
                            }
                            // A new conversation gets chat type 1, the sender name as both
                            // conversation id and user name, and the nickname and avatar again. It
                            // is placed at the head of the list and inserted into the store, while
                            // a found one is updated in the store instead.
                            if (!isExist) {
                                conversation.setChatType(1);
                                conversation.setConversationId(username);
                                conversation.setUserName(username);
                                conversation.setUserNickName(BaseAppliaction.getBaseApp().userNickNameHashMap.get(username));
                                conversation.setThumbnailUrl(BaseAppliaction.getBaseApp().userAvatarHashMap.get(username));
                                conversationList.add(0,conversation);
                                easeCommon.InsertConversation(conversation);
                            } else {
                                easeCommon.UpdtaeConversation(conversation);
                            }
                        }
                    }
                }
            }
            // For each command message the action text is prefixed with a resource string and sent
            // as a broadcast; the receiver created on the first command message shows the text as
            // a short toast. Because the field is checked for null, only one receiver is
            // registered per listener object even across many commands.
            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                for (EMMessage message : messages) {
                    EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message.getBody();
                    final String action = cmdMsgBody.action();
                    //获取到action后做相应的处理
                    String CmdNotification = getActivity().getString(R.string.receive_the_passthrough);
                    final String str = CmdNotification + action;
                    IntentFilter cmdFilter = new IntentFilter("hyphenate.demo.cmd.toast");
                    if (broadCastReceiver == null) {
                        broadCastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Toast.makeText(getActivity(), intent.getStringExtra("cmd_value"), Toast.LENGTH_SHORT).show();
                            }
                        };
                        getActivity().registerReceiver(broadCastReceiver, cmdFilter);
                    }
                    Intent broadcastIntent = new Intent("hyphenate.demo.cmd.toast");
                    broadcastIntent.putExtra("cmd_value", str);
                    getActivity().sendBroadcast(broadcastIntent, null);
                }
            }
            // Read receipts, delivery receipts and message changes are received but ignored.
            @Override
            public void onMessageReadAckReceived(List<EMMessage> messages) {
            }
            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> message) {
            }
            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        };
        //注册消息接收器
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * long时间转换成String
     */
    public static String getDateToString(long time) {
        // Formats a millisecond epoch time in the device's default time zone as two-digit month,
        // the 月 character, two-digit day, the 日 character, then 24-hour hours and minutes, for
        // example 14:07 for a message sent just after two in the afternoon.
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sf.format(d);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, binds the header views and drawer, then attaches the map child fragment
     * with compass, scale bar, zoom controls, scroll gestures and a bottom-left logo. The map
     * object itself is fetched later in onStart, once the child fragment has had a chance to
     * create it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container,
                false);
        initView(v);
        initDrawlayout(v);
        img_user_setting = (ImageView) v.findViewById(R.id.img_user_setting);
        fragment_map_conversation= (ImageButton) v.findViewById(R.id.fragment_map_conversation);
        fragment_map_friendlist= (ImageButton) v.findViewById(R.id.fragment_map_friendlist);
        img_user_setting.setOnClickListener(this);
        fragment_map_conversation.setOnClickListener(this);
        fragment_map_friendlist.setOnClickListener(this);

        AMapOptions aMapOptions = new AMapOptions();
        aMapOptions.compassEnabled(true);
        aMapOptions.logoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
        aMapOptions.mapType(AMap.MAP_TYPE_NORMAL);
        aMapOptions.scaleControlsEnabled(true);
        aMapOptions.scrollGesturesEnabled(true);
        aMapOptions.zoomControlsEnabled(true);
        // A new map fragment object is built on every onCreateView call, and the transaction below
        // adds it only if the child fragment manager has no fragment stored under that tag yet.
        mSupportMapFragment = SupportMapFragment.newInstance(aMapOptions);

        if (getChildFragmentManager().findFragmentByTag(SupportMapFragment.class.getSimpleName()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_fragment_container, mSupportMapFragment, SupportMapFragment.class.getSimpleName())
                    .commit();
        }

        mCreateEventFab = (FloatingActionButton) v.findViewById(R.id.fab_create_event);
        // A missing user, or a stored user whose id is 0 or below, counts as logged out and gets a
        // non-cancelable prompt to log in or cancel. When logged in, calnorexTag 0 opens event
        // creation at mAddressinfo, which does nothing until the first fix has arrived, and 1
        // opens the friend list.
        mCreateEventFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonKits.getCurrentUser() == null ||
                        mCommonKits.getCurrentUser().getId() <= 0) {
                    android.support.v7.app.AlertDialog.Builder unLoginAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_create_event);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login screen is added on top of the map and put on the back
                            // stack, so pressing back returns to this fragment with its state
                            // intact.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                }else{
                    if(calnorexTag==active_calnorex){//泛泛
                        if(mAddressinfo!=null) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentContainer, CreateEventFragment.newInstance(mAddressinfo), CreateEventFragment.class.getSimpleName())
                                    .addToBackStack(CreateEventFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    }else if(calnorexTag==friend_calnorex){//朋友
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                                .addToBackStack(FriendListFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                    }
                }

            }
        });

        mSwitchEventsView = (ImageView) v.findViewById(R.id.image_switch_event_view);
        // Toggles the friends' event popup. With no friend events it shows a long snackbar whose
        // action takes a one-shot fix and reruns both event queries; otherwise it builds a fresh
        // popup each time it is opened, with its own list, refresh, chat, friend and create
        // buttons.
        mSwitchEventsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsEventListShown) {
                    if (mFriendEventList == null || mFriendEventList.size() <= 0) {
                        Snackbar.make(mCreateEventFab, "您附近还没有活动~", Snackbar.LENGTH_LONG)
                                .setAction("找找看", new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A separate client with setOnceLocation(true) yields a
                                        // single high-accuracy fix; the callback stops it if it is
                                        // still running and then queries nearby and friends'
                                        // events from that fix.
                                        final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                                        AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
                                        locationClientOption.setOnceLocation(true);
                                        locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                        aMapLocationClient.setLocationOption(locationClientOption);
                                        aMapLocationClient.setLocationListener(new AMapLocationListener() {
                                            @Override
                                            public void onLocationChanged(AMapLocation aMapLocation) {
                                                JsonObject location = new JsonObject();
                                                location.addProperty("lat", aMapLocation.getLatitude());
                                                location.addProperty("lon", aMapLocation.getLongitude());
                                                if (aMapLocationClient.isStarted()) {
                                                    aMapLocationClient.stopLocation();
                                                }
                                                //获取成功后查询附近活动
                                                GetNearEventList(location);
                                                getFriendsEventList(location);
                                            }
                                        });
                                        aMapLocationClient.startLocation();
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.textColorPrimary))
                                .show();
                    } else {
                        mSwitchEventsView.setImageResource(R.mipmap.map_marker);
                        View eventListPopupView
                                = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.fragment_event_list, null);
                        mEventsRecyclerView = (RecyclerView) eventListPopupView.findViewById(R.id.recycler_view_event);
                        mEventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        mEventListSwipeRefreshLayout
                                = (SwipeRefreshLayout) eventListPopupView.findViewById(R.id.swipe_refresh_layout_event_list);
                        // Pull to refresh takes a fresh one-shot fix and re-queries friends'
                        // events only. getFriendsEventList turns the spinner off when its
                        // successful response arrives while the popup is still showing.
                        mEventListSwipeRefreshLayout
                                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh() {
                                        final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                                        AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
                                        locationClientOption.setOnceLocation(true);
                                        locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                        aMapLocationClient.setLocationOption(locationClientOption);
                                        aMapLocationClient.setLocationListener(new AMapLocationListener() {
                                            @Override
                                            public void onLocationChanged(AMapLocation aMapLocation) {
                                                JsonObject location = new JsonObject();
                                                location.addProperty("lat", aMapLocation.getLatitude());
                                                location.addProperty("lon", aMapLocation.getLongitude());
                                        // userid 0 stands for a visitor; getFriendsEventList
                                        // writes the same property again from the stored user
                                        // before sending, so both paths send the same value.
                                        if (mCommonKits.getCurrentUser() == null) {
                                            location.addProperty("userid", 0);
                                        } else {
                                            location.addProperty("userid", mCommonKits.getCurrentUser().getId());
                                        }
                                        if (aMapLocationClient.isStarted()) {
                                            aMapLocationClient.stopLocation();
                                        }
                                        getFriendsEventList(location);
                                    }
                                        });
                                        aMapLocationClient.startLocation();
                                    }
                                });
                        ImageButton conversationListButton
                                = (ImageButton) eventListPopupView.findViewById(R.id.image_button_conversation_list);
                        conversationListButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each popup button dismisses the popup first, and the dismiss
                                // listener then resets the toggle icon and mIsEventListShown
                                // before the next screen opens.
                                mEventsPopupWindow.dismiss();
                                getActivity().startActivity(new Intent(getActivity(), FriendMessageListActivity.class));
                            }
                        });
                        ImageButton friendListButton
                                = (ImageButton) eventListPopupView.findViewById(R.id.image_button_friend_list);
                        friendListButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mEventsPopupWindow.dismiss();
                                // Visitors get the same non-cancelable login prompt as the main
                                // create button, here with the view-friends message; logged-in
                                // users get the friend list on the back stack.
                                if (mCommonKits.getCurrentUser() == null) {
                                    android.support.v7.app.AlertDialog.Builder unLoginAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                    unLoginAlert.setCancelable(false);
                                    unLoginAlert.setTitle(R.string.alert_title);
                                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                                    .addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                        }
                                    });
                                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    unLoginAlert.show();
                                } else {
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                                            .addToBackStack(FriendListFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                }
                            }
                        });
                        FloatingActionButton createEventFab
                                = (FloatingActionButton) eventListPopupView.findViewById(R.id.fab_create_event);
                        createEventFab.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mEventsPopupWindow.dismiss();
                                // Delegates to the main create button so that the login and
                                // calnorexTag checks live in one handler instead of two.
                                mCreateEventFab.callOnClick();
                            }
                        });
                        // The adapter holds the same list object as mFriendEventList at this
                        // moment; a later response assigns a new list to that field and
                        // getFriendsEventList binds a new adapter for it.
                        mEventRecyclerAdapter = new EventRecyclerAdapter(mFriendEventList);
                        mEventsRecyclerView.setAdapter(mEventRecyclerAdapter);
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        float density = getResources().getDisplayMetrics().density;
                        mEventsPopupWindow = new PopupWindow(eventListPopupView, ViewGroup
                                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                        mEventsPopupWindow.setClippingEnabled(true);
                        mEventsPopupWindow.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.bg_noradius_white_style));
                        // Height is the screen height minus 70 dp; for example a 1920 px tall
                        // screen at density 3.0 gives 1920 - 210 = 1710 px.
                        mEventsPopupWindow.setHeight(Math.round(displaymetrics.heightPixels - 70 * density));
                        // Enter transitions are available on PopupWindow only from API 23, so
                        // older devices show the popup without the fade.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mEventsPopupWindow.setEnterTransition(new Fade(Fade.IN));
                        }
                        // The flag is set before the popup shows. The dismiss listener clears it
                        // whatever closes the popup: its buttons, this toggle, onBackKeyPress, the
                        // settings button, or a touch outside, which the focusable flag allows.
                        mIsEventListShown = true;
                        mEventsPopupWindow.showAsDropDown(mSwitchEventsView);
                        mEventsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                mSwitchEventsView.setImageResource(R.mipmap.ic_list_white_36dp);
                                mIsEventListShown = false;
                            }
                        });
                    }
                } else {
                    // Second tap on the toggle: the icon is reset here and dismissing the popup
                    // runs the dismiss listener, which clears mIsEventListShown.
                    mSwitchEventsView.setImageResource(R.mipmap.ic_list_white_36dp);
                    mEventsPopupWindow.dismiss();
                }
            }
        });

        return v;
    }

    /**
     * Sets the host window's alpha; 1.0 is fully opaque and smaller values dim the whole window,
     * background included.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Keeps mIsSettingShown in step with the drawer for onBackKeyPress, makes the header avatar
     * open the system picker for any image type, and titles the menu items with the account and
     * the search radius. With no stored user the drawer is locked closed, so it cannot be swiped
     * open at all.
     */
    private void initDrawlayout(View view) {
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mIsSettingShown = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mIsSettingShown = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        NavigationView navigationView = (NavigationView) view.findViewById(R.id.nav_view);
        txt_user_name = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txt_user_name);
        mUserThumbnailImageView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.image_user_thumbnail);
        mUserThumbnailImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The chosen picture comes back in onActivityResult under CODE_USE_GALLERY.
                startActivityForResult(intent, CODE_USE_GALLERY);
            }
        });
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        if (mCommonKits.getCurrentUser() != null) {
            MenuItem menuItemfanfan = navigationView.getMenu()
                    .findItem(R.id.nav_userinfo_calnorex);
            menuItemfanfan.setTitle("泛泛号:  " + mCommonKits.getCurrentUser().getUserAccount());
            MenuItem menuItemareas = navigationView.getMenu()
                    .findItem(R.id.nav_userinfo_areas);
            // A radius below 1000 is shown in metres; otherwise it is shown in whole kilometres by
            // integer division, so 800 gives 800m, 1500 gives 1km and 2999 gives 2km.
            if (mCommonKits.getCurrentUser().getCalnoRexRadius() < 1000)
                menuItemareas.setTitle("范围:  "
                        + mCommonKits.getCurrentUser().getCalnoRexRadius() + "m");
            else
                menuItemareas.setTitle("范围:  "
                        + mCommonKits.getCurrentUser().getCalnoRexRadius() / 1000 + "km");
        }
        if (mCommonKits.getCurrentUser() != null) {
            txt_user_name.setText(mCommonKits.getCurrentUser().getNickName());
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Acts only on a successful pick with this fragment's request code. The picture is decoded at
     * full size, compressed as JPEG at quality 10 into an app-private file named from the current
     * millisecond time, shown at once in the drawer avatar and uploaded. mTempFile stays set until
     * the upload answers, which makes loadLocalUserInfo leave the preview alone. Any exception,
     * such as a null result intent or an unreadable image, is printed and the pick is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            if (requestCode == CODE_USE_GALLERY && resultCode == getActivity().RESULT_OK) {
                Uri originalUri = data.getData(); // 获得图片的uri
                if (originalUri != null) {
                    String tempFileName = System.currentTimeMillis()+".png";
                    FileOutputStream outputStream = getActivity().openFileOutput(tempFileName,Context.MODE_PRIVATE);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri); // 得到bitmap图片
                    bitmap.compress(Bitmap.CompressFormat.JPEG,10,outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // getFileStreamPath resolves the same name inside the private files directory
                    // that openFileOutput just wrote to, giving a File that Glide and the upload
                    // can both read.
                    mTempFile = getActivity().getFileStreamPath(tempFileName);
                    //上传服务器，修改个人信息
                    Glide.with(this).load(mTempFile)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .override(256, 256)
                            .into(mUserThumbnailImageView);
                    updateUserThumbnail(mTempFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends every drawer menu selection to menuNavigation and returns true so the chosen item is
     * shown as selected.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView
                .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuNavigation(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Adds the given settings fragment over the map on the back stack, recording this fragment's
     * class name as the back-stack entry name.
     */
    private void renderUserSettingFragment(UserSettingFragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, fragment,
                        fragment.getClass().getSimpleName())
                .addToBackStack(MapFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Opens the screen for the chosen drawer item. The areas, profile, account and about items
     * replace the container's contents and the law page is added on top; each of these goes on the
     * back stack. Sign-out removes the stored user, records a Sign Out device event only when at
     * least one row was removed, closes the drawer and logs out of the chat client if it had a
     * session.
     */
    private void menuNavigation(MenuItem menuItem) {
        menuItem.setChecked(true);
        switch (menuItem.getItemId()) {
            case R.id.nav_userinfo_areas:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, UserInfoAreasFragment.newInstance(), UserInfoAreasFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_userinfo:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer,UserInfoFragment.newInstance(),UserInfoFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_usecount_safe:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, UserAccountSafeFragment.newInstance(), UpdateMobileFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_law:
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer,LawFragment.newInstance(),LawFragment.class.getSimpleName()).addToBackStack(MapFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                break;
            case R.id.nav_about:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, AboutFragment.newInstance(), AboutFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_login_out:
                if (mCommonKits.getCurrentUser() != null) {
                    String mobile = mCommonKits.getCurrentUser().getMobile();
                    long userId = mCommonKits.getCurrentUser().getId();
                    if (mCommonKits.removeLocalUserInfo() > 0) {
                        mCommonKits.recordDeviceInfo(getActivity(), "Sign Out", "", userId, mobile,"");
                    }
                    mDrawerLayout.closeDrawers();
                    if(EMClient.getInstance().isLoggedInBefore()) {
                        // Chat logout is asynchronous and its outcome is only logged on success;
                        // the local sign-out above has already happened by then.
                        EMClient.getInstance().logout(true, new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                Logger.e("退出成功");
                            }
                            @Override
                            public void onError(int i, String s) {
                            }
                            @Override
                            public void onProgress(int i, String s) {
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the overlay, wave images, toolbar and badge views, and builds two separate animation
     * sets so the two rings can run at different offsets. The scan button rescans on a normal
     * click. A long press on it, and a click on the offline button, both open ChatGroup with a
     * locally built Event: id -1, a name from resources and a fixed transfer-service id, rather
     * than an event from the server.
     */
    private void initView(View view) {
        map_online_fl = (FrameLayout) view.findViewById(R.id.map_online_fl);
        fragment_map_rl = (RelativeLayout) view.findViewById(R.id.fragment_map_rl);
        mWave1 = (ImageView) view.findViewById(R.id.wave1);
        mWave2 = (ImageView) view.findViewById(R.id.wave2);
        mAnimationSet1 = initAnimationSet();
        mAnimationSet2 = initAnimationSet();
        fragment_map_calnorex = (ImageButton) view.findViewById(R.id.fragment_map_calnorex);
        fragment_map_calnorex.setOnClickListener(this);
        fragment_map_calnorex.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent chatIntent = new Intent(getActivity(),ChatGroup.class);
                Bundle mBundle = new Bundle();
                Event event=new Event();
                event.setmEventName(getString(R.string.label_red_light_room));
                event.setmId(-1L);
                event.setmTransferServiceUUID("E20A39F4-73F5-4BC4-A12F-17D1AD07A961");
                mBundle.putSerializable("Event",event );
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
                // Returning true consumes the long press, so the scan button's click handler does
                // not also run.
                return true;
            }
        });
        hscroll = (HorizontalScrollView) view.findViewById(R.id.hscroll);
        fragment_map_friends = (LinearLayout) view.findViewById(R.id.fragment_map_friends);
        heiwu_rl = (RelativeLayout) view.findViewById(R.id.heiwu_rl);
        fragment_map_heiwu = (Button) view.findViewById(R.id.fragment_map_heiwu);
        fragment_map_heiwu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatIntent = new Intent(getActivity(),ChatGroup.class);
                Bundle mBundle = new Bundle();
                Event event=new Event();
                event.setmEventName(getString(R.string.label_red_light_room));
                event.setmId(-1L);
                event.setmTransferServiceUUID("E20A39F4-73F5-4BC4-A12F-17D1AD07A961");
                mBundle.putSerializable("Event",event );
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
            }
        });
        toolbar_layout = (LinearLayout) view.findViewById(R.id.toolbar_layout);
        fragment_map_message_tv= (TextView) view.findViewById(R.id.fragment_map_message_tv);
        fragment_map_friends_tv= (TextView) view.findViewById(R.id.fragment_map_friends_tv);
    }

    /**
     * Builds the radar wave animation.
     */
    private AnimationSet initAnimationSet() {
        // Each set scales the ring from 1x to 5x about its centre while fading alpha from 1.0 to
        // 0.1, both over 2000 ms and repeating until cleared. Passing true makes the two
        // animations share one interpolator.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1f, 5.0f, 1f, 5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(2000);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
        aa.setDuration(2000);
        aa.setRepeatCount(Animation.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    /**
     * Ring one starts now and ring two after 1000 ms through mHandler, so the second ring is
     * always half a cycle behind the first.
     */
    private void showWaveAnimation() {
        mWave1.startAnimation(mAnimationSet1);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1000);
    }

    /**
     * Stops both rings; the 3000 ms runnables after a scan call this together with hiding the
     * overlay.
     */
    private void clearWaveAnimation() {
        mWave1.clearAnimation();
        mWave2.clearAnimation();
    }

    /**
     * Stores the host as MainActivity; any other host type fails here with a ClassCastException,
     * before onCreate runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mainActivity = (MainActivity) context;
    }

    /**
     * On the first start only (count 0) fetches the map from the child map fragment, makes this
     * fragment its location source and turns on the location layer, which has the map call
     * activate. Every start checks MainActivity's next-login flag for a session taken over on
     * another device and re-registers the network receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (count == 0) {
            mAMap = mSupportMapFragment.getMap();
            mAMap.setLocationSource(this);
            mAMap.getUiSettings().setMyLocationButtonEnabled(true);
            mAMap.setMyLocationEnabled(true);
            mAMap.getUiSettings().setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
        }
        if(mainActivity.isNextLogin()==true){//在别的地方登录了
            showConflictDialog();
        }
        registerConnect();
    }
    /**
     *注册网络状态的广播
     */
    private void registerConnect() {
        //注册一个接受网络链接状态的广播
        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // An earlier start's receiver is let go first; onDestroy lets the last one go.
        if (connectionChangeReceiver != null) {
            getActivity().unregisterReceiver(connectionChangeReceiver);
        }
        // A new receiver object is created and registered on every call, and the field keeps only
        // the latest one; onDestroy unregisters whatever is stored here.
        connectionChangeReceiver=new ConnectionChangeReceiver();
        getActivity().registerReceiver(connectionChangeReceiver,filter);
    }
    /**
     *账号在其他设备登录时退出并提示
     */
    private void showConflictDialog() {
        // Logs out of the chat client, then on the UI thread clears the stored user, records a
        // Sign Out device event when rows were removed, and shows a non-cancelable notice. Its OK
        // button clears MainActivity's next-login flag and opens the login screen. Nothing is
        // shown when no user is stored or the activity is finishing, and errors building the
        // dialog are printed.
        EMClient.getInstance().logout(false,new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                // The IM client calls back on its own thread; the dialog is built on the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    });
                    return;
                }
                Logger.e("环信：退出成功");
                if (mCommonKits.getCurrentUser() != null) {
                    String mobile = mCommonKits.getCurrentUser().getMobile();
                    long userId = mCommonKits.getCurrentUser().getId();
                    if (mCommonKits.removeLocalUserInfo() > 0) {
                        mCommonKits.recordDeviceInfo(getActivity(), "Sign Out", "", userId, mobile, "");
                    }
                    if (!getActivity().isFinishing()) {
                        try {
                            // The builder is reused while it exists and set back to null on OK, so
                            // a later conflict builds a fresh one.
                            if (conflictBuilder == null)
                                conflictBuilder = new AlertDialog.Builder(getActivity());
                            conflictBuilder.setTitle("异常登录提醒");
                            conflictBuilder.setMessage("同一个账号在其他设备登录");
                            conflictBuilder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainActivity.setNextLogin(false);
                                            conflictBuilder = null;
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                                    .addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                        }
                                    });
                            conflictBuilder.setCancelable(false);
                            conflictBuilder.create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onProgress(int i, String s) {
            }
            });
    }

    /**
     * 根据网络状态切换界面
     */
    private void changeNetView() {
        // Online shows the map frame, the event toggle, the create button and the friend list
        // button, hides the offline panel and colours the toolbar; offline does the reverse and
        // greys the conversation button. The toolbar colour is set only in the online branch, so
        // the offline layout keeps whatever colour it had before.
        if(isNet){
            fragment_map_conversation.setBackgroundResource(R.drawable.bg_blue_moom);
            toolbar_layout.setBackgroundColor(getResources().getColor(R.color.map_title_bg));
            map_online_fl.setVisibility(View.VISIBLE);
            heiwu_rl.setVisibility(View.GONE);
            mSwitchEventsView.setVisibility(View.VISIBLE);
            mCreateEventFab.setVisibility(View.VISIBLE);
            fragment_map_friendlist.setVisibility(View.VISIBLE);
        }else{
            fragment_map_conversation.setBackgroundResource(R.drawable.bg_gray_moom);
            map_online_fl.setVisibility(View.GONE);
            heiwu_rl.setVisibility(View.VISIBLE);
            mSwitchEventsView.setVisibility(View.GONE);
            mCreateEventFab.setVisibility(View.GONE);
            fragment_map_friendlist.setVisibility(View.GONE);
        }
    }

    /**
     * Reads connectivity and applies the matching layout, registers the message and contact
     * listeners, styles the location layer, and installs the marker click, drag and info-window
     * handlers and this fragment as the info-window adapter, then reloads the drawer header. mAMap
     * was set on the first onStart, which runs before the first onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mCommonKits.isNetworkAvailableAndConnected(getActivity())) {
           isNet =true;
        } else {
            isNet =false;
        }
        changeNetView();
        /**
         * 开始注册消息接收器
         */
        RegistListener();
        RegistFriendsListenr();
        // The location style is rebuilt and applied on every resume, replacing the map's default
        // location icon with the mipmap resource.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.no));
        myLocationStyle.radiusFillColor(android.R.color.transparent);
        myLocationStyle.strokeColor(android.R.color.transparent);
        mAMap.setMyLocationStyle(myLocationStyle);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }
        });
        // The self marker and a null marker leave isShowInfo as it was. A marker whose info window
        // is open has it hidden and the click consumed. Otherwise the tag is split, the event
        // found through GetEventById, and an event without a background picture is entered at once
        // via checkInEvent with the click consumed; one with a picture returns false so the map
        // opens its info window from getInfoWindow.
        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker != null && marker != markeself) {
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        return true;
                    }
                    // The regex [!] is a character class matching a literal exclamation mark; for
                    // an event with id 42 and no picture, the tag built in GetNearEventList splits
                    // into the prefix and "42".
                    String[] mLocalTip = String.valueOf(marker.getObject()).split("[!]");
                    String str = mLocalTip[0];
                    String eventId = mLocalTip[1];
                    Event mEvent = null;
                    if (TextUtils.equals(str, "活动")) {
                        mEvent = GetEventById(eventId);
                    }
                    // TextUtils.isEmpty treats null and the empty string alike, so an event whose
                    // background URL is missing in either way is entered directly instead of
                    // showing a picture window.
                    if (TextUtils.isEmpty(mEvent.getBackgroundUrl())) {
                        checkInEvent(mEvent);
                        isShowInfo = true;
                    } else {
                        isShowInfo = false;
                    }
                }
                return isShowInfo;
            }
        });
        // Map panning is switched off while a draggable event marker is being dragged and switched
        // back on when the drag ends, so the finger moves the marker and not the map.
        mAMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                mAMap.getUiSettings().setScrollGesturesEnabled(false);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                mAMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        });
        // Tapping an open info window enters that event. A visitor enters events without a chat
        // room through ChatGroup, with the password prompt when one is set, or logs in with the
        // visitor name and opens ChatActivity for events with a room. A stored user goes through
        // the server join first, unless the device_type and hasQuitEvent check sends it straight
        // to joinEvent.
        mAMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                String markerTag = String.valueOf(marker.getObject());
                String[] mLocalTip = markerTag.split("[!]");
                String str = mLocalTip[0];
                String eventId = mLocalTip[1];
                Event mEvent = null;
                if (TextUtils.equals(str, "活动")) {
                    mEvent = GetEventById(eventId);
                }
                // Copied into a final local so the nested dialog and callback classes below can
                // capture the event.
                final Event mEvent1 = mEvent;
                // Visitor path: no server join request is sent, and entry depends only on whether
                // the event has a chat room id and a password.
                if (mCommonKits.getCurrentUser() == null) {//未登录用户
                    if(TextUtils.isEmpty(mEvent1.getEasemob_roomid())){
                    if (mEvent1.getPassword() != null && mEvent1.getPassword().length() >= 1) {
                        android.support.v7.app.AlertDialog.Builder pwdAlert
                                = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        final EditText eventPwdEditText = new EditText(getActivity());
                        eventPwdEditText.setTextSize(16);
                        eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                        eventPwdEditText.setPadding(8, 0, 0, 0);
                        // The buttons get null listeners here and real ones in onShow. Listeners
                        // given to the builder would close the dialog on every click, while
                        // replacing the Button's own click handler keeps it open so an empty or
                        // wrong password only shows an error.
                        pwdAlert.setPositiveButton(R.string.ok, null);
                        pwdAlert.setNegativeButton(R.string.cancel, null);
                        pwdAlert.setView(eventPwdEditText);
                        final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                        pwdAlertDialog.setTitle(R.string.title_event_pwd);
                        pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The entry is trimmed and compared with equals, so case
                                        // and inner spaces must match the event's password
                                        // exactly; leading and trailing spaces are ignored.
                                        String eventPwd = eventPwdEditText.getText().toString().trim();
                                        if (eventPwd.isEmpty()) {
                                            eventPwdEditText.requestFocus();
                                            eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                        }else if (!eventPwd.equals(mEvent1.getPassword())) {
                                            eventPwdEditText.requestFocus();
                                            eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                        }else {
                                            Intent chatIntent = new Intent(getActivity(),ChatGroup.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putSerializable("Event",mEvent1);
                                            chatIntent.putExtras(mBundle);
                                            startActivity(chatIntent);
                                            pwdAlertDialog.dismiss();
                                        }
                                    }
                                });
                                Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pwdAlertDialog.dismiss();
                                    }
                                });
                            }
                        });
                        pwdAlertDialog.show();
                    }else{
                        Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("Event", mEvent1);
                        chatIntent.putExtras(mBundle);
                        startActivity(chatIntent);
                            }
                    }else{
                        //先登陆
                        EMClient.getInstance().login(mHuanxinName, "123456",new EMCallBack() {//回调
                            // Once the visitor login succeeds, ChatActivity opens as chat type 3
                            // with the room id as userId, the event name as nickName, and empty
                            // avatar and user name since a visitor has no profile.
                            @Override
                            public void onSuccess() {
                                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                        .putExtra("userId", mEvent1.getEasemob_roomid())
                                        .putExtra("nickName", mEvent1.getmEventName())
                                        .putExtra("avatar", "")
                                        .putExtra("eventId", mEvent1.getmId())
                                        .putExtra("userName", ""));
                            }

                            @Override
                            public void onProgress(int progress, String status) {
                            }

                            @Override
                            public void onError(int code, String message) {
                            }
                        });
                    }
                } else {
                    // The stored-user path sends a join request unless the device_type check below
                    // skips it; an event of null would take no action here.
                    if (mEvent1 != null) {
                        // An event with device_type 3 goes straight to joinEvent when the
                        // hasQuitEvent preference exists and is false. The -1 passed tells
                        // joinEvent there is no attendee id to forward.
                        if(mEvent1.getDevice_type()==3&&SharedPreferencesUtils.contains(getActivity(),"hasQuitEvent")&&!SharedPreferencesUtils.getBoolean(getActivity(),"hasQuitEvent")){
                            joinEvent(mEvent1, -1);
                        }else{
                            //参与活动
                            JsonObject joinEvent = new JsonObject();
                            joinEvent.addProperty("event_id", mEvent1.getmId());
                            joinEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
                            // The join request carries the event id and the stored user's token
                            // and runs asynchronously; the response decides how the event is
                            // entered.
                            Call<AttendeeByUserAndEventResult> attendeeByUserAndEvent = mCalnoRexAPIService.JoinEventByEventId(joinEvent);
                            attendeeByUserAndEvent.enqueue(new Callback<AttendeeByUserAndEventResult>() {
                                @Override
                                public void onResponse(Call<AttendeeByUserAndEventResult> call, Response<AttendeeByUserAndEventResult> response) {
                                    // A null body means an error status; its error text is read
                                    // and dropped and nothing is shown to the user.
                                    if (response.body() == null) {
                                        try {
                                            response.errorBody().string();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Only response code 1 is acted on; any other code falls
                                        // out of the switch and the tap has no visible effect.
                                        switch (response.body().getCode()) {
                                            case 1:
                                                // Events without a chat room go to joinEvent,
                                                // passing the attendee id from the response when one
                                                // is present and -1 otherwise. Events with a room
                                                // open ChatActivity as chat type 3, logging into the
                                                // chat client first when it has no session.
                                                if (TextUtils.isEmpty(mEvent1.getEasemob_roomid())) {
                                                    if (response.body().getAttendee() != null) {
                                                        joinEvent(mEvent1, response.body().getAttendee().getmAttdeeeId());
                                                    } else {
                                                        joinEvent(mEvent1, -1);
                                                    }
                                                } else {
                                                    // With an existing chat session the room is opened
                                                    // at once, after the password prompt when the event
                                                    // has a password.
                                                    if (EMClient.getInstance().isLoggedInBefore()) {
                                                        if (mEvent1.getPassword() != null && mEvent1.getPassword().length() >= 1) {
                                                            android.support.v7.app.AlertDialog.Builder pwdAlert
                                                                    = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                            final EditText eventPwdEditText = new EditText(getActivity());
                                                            eventPwdEditText.setTextSize(16);
                                                            eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                            eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                            eventPwdEditText.setPadding(8, 0, 0, 0);
                                                            pwdAlert.setPositiveButton(R.string.ok, null);
                                                            pwdAlert.setNegativeButton(R.string.cancel, null);
                                                            pwdAlert.setView(eventPwdEditText);
                                                            final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                                                            pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                            pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                                @Override
                                                                public void onShow(DialogInterface dialog) {
                                                                    Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                            if (eventPwd.isEmpty()) {
                                                                                eventPwdEditText.requestFocus();
                                                                                eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                            }else if (!eventPwd.equals(mEvent1.getPassword())) {
                                                                                eventPwdEditText.requestFocus();
                                                                                eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                            }else {
                                                                                // The avatar sent to the chat screen is the server
                                                                                // file prefix, a slash and the user's stored
                                                                                // thumbnail path; userName carries the user's
                                                                                // nickname.
                                                                                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                                        .putExtra("userId", mEvent1.getEasemob_roomid())
                                                                                        .putExtra("nickName", mEvent1.getmEventName())
                                                                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                        .putExtra("eventId", mEvent1.getmId())
                                                                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                                pwdAlertDialog.dismiss();
                                                                            }
                                                                        }
                                                                    });
                                                                    Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                                                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            pwdAlertDialog.dismiss();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                            pwdAlertDialog.show();
                                                        }else{
                                                            startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                    .putExtra("userId", mEvent1.getEasemob_roomid())
                                                                    .putExtra("nickName", mEvent1.getmEventName())
                                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                    .putExtra("eventId", mEvent1.getmId())
                                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                        }
                                                    }else{
                                                        // Without a session the user logs in first; the
                                                        // success callback then shows the same password
                                                        // prompt or opens the room directly.
                                                        EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456",new EMCallBack() {//回调
                                                            @Override
                                                            public void onSuccess() {
                                                                // The IM client calls back on its own thread; the dialog is built on the UI thread.
                                                                if (Looper.myLooper() != Looper.getMainLooper()) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            onSuccess();
                                                                        }
                                                                    });
                                                                    return;
                                                                }
                                                                if (mEvent1.getPassword() != null && mEvent1.getPassword().length() >= 1) {
                                                                    android.support.v7.app.AlertDialog.Builder pwdAlert
                                                                            = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                                    final EditText eventPwdEditText = new EditText(getActivity());
                                                                    eventPwdEditText.setTextSize(16);
                                                                    eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                                    eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                                    eventPwdEditText.setPadding(8, 0, 0, 0);
                                                                    pwdAlert.setPositiveButton(R.string.ok, null);
                                                                    pwdAlert.setNegativeButton(R.string.cancel, null);
                                                                    pwdAlert.setView(eventPwdEditText);
                                                                    final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                                                                    pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                                    pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                                        @Override
                                                                        public void onShow(DialogInterface dialog) {
                                                                            Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                                                            okBtn.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {
                                                                                    String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                                    if (eventPwd.isEmpty()) {
                                                                                        eventPwdEditText.requestFocus();
                                                                                        eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                                    }else if (!eventPwd.equals(mEvent1.getPassword())) {
                                                                                        eventPwdEditText.requestFocus();
                                                                                        eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                                    }else {
                                                                                        startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                                                .putExtra("userId", mEvent1.getEasemob_roomid())
                                                                                                .putExtra("nickName", mEvent1.getmEventName())
                                                                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                                .putExtra("eventId", mEvent1.getmId())
                                                                                                .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                                        pwdAlertDialog.dismiss();
                                                                                    }
                                                                                }
                                                                            });
                                                                            Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                                                                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    pwdAlertDialog.dismiss();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                    pwdAlertDialog.show();
                                                                }else{
                                                                    startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                            .putExtra("userId", mEvent1.getEasemob_roomid())
                                                                            .putExtra("nickName", mEvent1.getmEventName())
                                                                            .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                            .putExtra("eventId", mEvent1.getmId())
                                                                            .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                }
                                                            }

                                                            @Override
                                                            public void onProgress(int progress, String status) {
                                                            }

                                                            @Override
                                                            public void onError(int code, String message) {
                                                            }
                                                        });
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<AttendeeByUserAndEventResult> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                        }
                    }
                }
            }
        });
        mAMap.setInfoWindowAdapter(this);
        loadLocalUserInfo();
    }

    /**
     * The map calls this for a marker whose click returned false, which in the click listener
     * means an event with a background picture. It inflates a fresh window view and starts an
     * asynchronous load of the picture into it; the view is returned before the picture arrives,
     * and onLoadingComplete sets the bitmap when it does.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        String markerTag = String.valueOf(marker.getObject());
        String[] mLocalTip = markerTag.split("[!]");
        String str = mLocalTip[0];
        String eventId = mLocalTip[1];
        Event mEvent = null;
        if (TextUtils.equals(str, "活动")) {
            mEvent = GetEventById(eventId);
        }
        View infowindow = getActivity().getLayoutInflater().inflate(
                R.layout.map_infowindow_img, null);
        final ImageView imageView = (ImageView) infowindow.findViewById(R.id.badge);
        ImageLoader.getInstance().displayImage(
                Host.RetrieveFile + "/" + mEvent.getBackgroundUrl(), imageView,
                BaseAppliaction.getBaseApp().options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        imageView.setImageBitmap((loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
        return infowindow;
    }

    /**
     * Returns null, leaving the whole window to getInfoWindow.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * 进入活动
     */
    private void checkInEvent(final Event mEvent) {
        // Enters an event from a marker tap or a popup list row. Visitors and stored users follow
        // the same branches as the info-window click handler. One extra step applies when the
        // client already has a session and the event has a password: a correct entry first joins
        // the room through the chat room manager, and ChatActivity opens only when that join
        // succeeds.
        final NearbyFriend nearbyFriend = null;
        int friendFlag = 0;
        if (mCommonKits.getCurrentUser() == null) {//未登录用户
            if (TextUtils.isEmpty(mEvent.getEasemob_roomid())){
                if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                    android.support.v7.app.AlertDialog.Builder pwdAlert
                            = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    final EditText eventPwdEditText = new EditText(getActivity());
                    eventPwdEditText.setTextSize(16);
                    eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                    eventPwdEditText.setPadding(8, 0, 0, 0);
                    pwdAlert.setPositiveButton(R.string.ok, null);
                    pwdAlert.setNegativeButton(R.string.cancel, null);
                    pwdAlert.setView(eventPwdEditText);
                    final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                    pwdAlertDialog.setTitle(R.string.title_event_pwd);
                    pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String eventPwd = eventPwdEditText.getText().toString().trim();
                                    if (eventPwd.isEmpty()) {
                                        eventPwdEditText.requestFocus();
                                        eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                    }else if (!eventPwd.equals(mEvent.getPassword())) {
                                        eventPwdEditText.requestFocus();
                                        eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                    }else {
                                        Intent chatIntent = new Intent(getActivity(),ChatGroup.class);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putSerializable("Event",mEvent);
                                        chatIntent.putExtras(mBundle);
                                        startActivity(chatIntent);
                                        pwdAlertDialog.dismiss();
                                    }
                                }
                            });
                            Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pwdAlertDialog.dismiss();
                                }
                            });
                        }
                    });
                    pwdAlertDialog.show();
                }else{
                    Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("Event", mEvent);
                    chatIntent.putExtras(mBundle);
                    startActivity(chatIntent);
                }
            }else{
                //先登陆
                EMClient.getInstance().login(mHuanxinName, "123456",new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                .putExtra("userId", mEvent.getEasemob_roomid())
                                .putExtra("nickName", mEvent.getmEventName())
                                .putExtra("avatar", "")
                                .putExtra("eventId", mEvent.getmId())
                                .putExtra("userName", ""));
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        Logger.e("游客登录失败:"+message);
                    }
                });
            }
        } else if (mEvent != null && (friendFlag == 0 || nearbyFriend.getFid() == 0)) {
            // device_type 3 events skip the server join when the hasQuitEvent preference exists
            // and is false, and go straight to joinEvent without an attendee id.
            if(mEvent.getDevice_type()==3&&SharedPreferencesUtils.contains(getActivity(),"hasQuitEvent")&&!SharedPreferencesUtils.getBoolean(getActivity(),"hasQuitEvent")){
                joinEvent(mEvent, -1);
            }else{
                //参与活动
                JsonObject joinEvent = new JsonObject();
                joinEvent.addProperty("event_id", mEvent.getmId());
                joinEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
                // Same join request and response handling as the info-window path: a null body is
                // read and dropped, and only code 1 leads into the event.
                Call<AttendeeByUserAndEventResult> attendeeByUserAndEvent = mCalnoRexAPIService.JoinEventByEventId(joinEvent);
                attendeeByUserAndEvent.enqueue(new Callback<AttendeeByUserAndEventResult>() {
                    @Override
                    public void onResponse(Call<AttendeeByUserAndEventResult> call, Response<AttendeeByUserAndEventResult> response) {
                        if (response.body() == null) {
                            try {
                                response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            switch (response.body().getCode()) {
                                case 1:
                                    if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                                        if (response.body().getAttendee() != null) {
                                            joinEvent(mEvent, response.body().getAttendee().getmAttdeeeId());
                                        } else {
                                            joinEvent(mEvent, -1);
                                        }
                                    } else {
                                        // An existing chat session lets the room open at once;
                                        // without one the login below must succeed first.
                                        if (EMClient.getInstance().isLoggedInBefore()) {
                                            if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                                android.support.v7.app.AlertDialog.Builder pwdAlert
                                                        = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                final EditText eventPwdEditText = new EditText(getActivity());
                                                eventPwdEditText.setTextSize(16);
                                                eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                eventPwdEditText.setPadding(8, 0, 0, 0);
                                                pwdAlert.setPositiveButton(R.string.ok, null);
                                                pwdAlert.setNegativeButton(R.string.cancel, null);
                                                pwdAlert.setView(eventPwdEditText);
                                                final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                                                pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface dialog) {
                                                        Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                                        okBtn.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                if (eventPwd.isEmpty()) {
                                                                    eventPwdEditText.requestFocus();
                                                                    eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                }else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                    eventPwdEditText.requestFocus();
                                                                    eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                }else {
                                                                    //进入群聊页面
                                                                    EMClient.getInstance().chatroomManager().joinChatRoom(mEvent.getEasemob_roomid(), new EMValueCallBack<EMChatRoom>() {
                                                                        @Override
                                                                        public void onSuccess(EMChatRoom emChatRoom) {
                                                                            startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                                    .putExtra("userId", mEvent.getEasemob_roomid())
                                                                                    .putExtra("nickName", mEvent.getmEventName())
                                                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                    .putExtra("eventId", mEvent.getmId())
                                                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                        }

                                                                        @Override
                                                                        public void onError(final int i, String s) {
                                                                        }
                                                                    });
                                                                    // The dialog closes as soon as the join request is
                                                                    // sent, without waiting for the result; a failed
                                                                    // join is ignored and leaves the user on the map.
                                                                    pwdAlertDialog.dismiss();
                                                                }
                                                            }
                                                        });
                                                        Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                                                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                pwdAlertDialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                                pwdAlertDialog.show();
                                            }else{
                                                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                        .putExtra("userId", mEvent.getEasemob_roomid())
                                                        .putExtra("nickName", mEvent.getmEventName())
                                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                        .putExtra("eventId", mEvent.getmId())
                                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                            }
                                        }else{
                                            // Login with the stored account name; on success the
                                            // callback moves to the UI thread, then shows the
                                            // password prompt or opens the room directly.
                                            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456",new EMCallBack() {//回调
                                                @Override
                                                public void onSuccess() {
                                                    // The IM client calls back on its own thread; the dialog is built on the UI thread.
                                                    if (Looper.myLooper() != Looper.getMainLooper()) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onSuccess();
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                                        android.support.v7.app.AlertDialog.Builder pwdAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                        final EditText eventPwdEditText = new EditText(getActivity());
                                                        eventPwdEditText.setTextSize(16);
                                                        eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                        eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                        eventPwdEditText.setPadding(8, 0, 0, 0);
                                                        pwdAlert.setPositiveButton(R.string.ok, null);
                                                        pwdAlert.setNegativeButton(R.string.cancel, null);
                                                        pwdAlert.setView(eventPwdEditText);
                                                        final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                                                        pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                        pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                            @Override
                                                            public void onShow(DialogInterface dialog) {
                                                                Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                                                okBtn.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                        if (eventPwd.isEmpty()) {
                                                                            eventPwdEditText.requestFocus();
                                                                            eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                        }else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                            eventPwdEditText.requestFocus();
                                                                            eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                        }else {
                                                                            startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                                    .putExtra("userId", mEvent.getEasemob_roomid())
                                                                                    .putExtra("nickName", mEvent.getmEventName())
                                                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                    .putExtra("eventId", mEvent.getmId())
                                                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                            pwdAlertDialog.dismiss();
                                                                        }
                                                                    }
                                                                });
                                                                Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                                                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        pwdAlertDialog.dismiss();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        pwdAlertDialog.show();
                                                    }else{
                                                        startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", 3)
                                                                .putExtra("userId", mEvent.getEasemob_roomid())
                                                                .putExtra("nickName", mEvent.getmEventName())
                                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                .putExtra("eventId", mEvent.getmId())
                                                                .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                    }
                                                }

                                                @Override
                                                public void onProgress(int progress, String status) {
                                                }

                                                @Override
                                                public void onError(int code, String message) {
                                                }
                                            });
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AttendeeByUserAndEventResult> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } else if ((mEvent == null || TextUtils.isEmpty(mEvent.getEasemob_roomid())) && friendFlag != 0) {
            // Opens a one-to-one chat, chat type 1, with the friend's account as userId; both the
            // friend's and the user's avatars are sent as server file URLs.
            if (EMClient.getInstance().isLoggedInBefore()) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId",nearbyFriend.getUser_account());
                intent.putExtra("nickName",nearbyFriend.getSystem_name());
                intent.putExtra("chatType", 1);
                intent.putExtra("friendAvatar", Host.RetrieveFile+"/" + nearbyFriend.getThumbnail_url());
                intent.putExtra("avatar", Host.RetrieveFile+"/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                getActivity().startActivity(intent);
            }else {//重新登录
                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456",new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId",nearbyFriend.getUser_account());
                        intent.putExtra("nickName",nearbyFriend.getSystem_name());
                        intent.putExtra("chatType", 1);
                        intent.putExtra("friendAvatar", Host.RetrieveFile+"/" + nearbyFriend.getThumbnail_url());
                        intent.putExtra("avatar", Host.RetrieveFile+"/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                        intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Counts this pause so later starts skip map setup, and logs a stored user back into the chat
     * client when it has no session. Pending ring messages are removed so no ring starts after the
     * view is paused, and deactivate stops and destroys the location client.
     */
    @Override
    public void onPause() {
        super.onPause();
        count++;
        if(!EMClient.getInstance().isLoggedInBefore()){
            if(mCommonKits.getCurrentUser()!=null) {
                //如果未登录时自动登录
                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        Logger.e("环信:登录成功");
                        // Loading all groups and conversations blocks, so after a successful login
                        // it runs on a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EMClient.getInstance().groupManager().loadAllGroups();
                                EMClient.getInstance().chatManager().loadAllConversations();
                                Logger.d("main", "登陆聊天服务器成功！");
                            }
                        }).start();
                    }
                    @Override
                    public void onProgress(int progress, String status) {

                    }
                    @Override
                    public void onError(int code, String message) {
                        Logger.e("环信:登录失败" + message);
                    }
                });
            }
        }
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mHandler.removeMessages(MSG_WAVE3_ANIMATION);
        deactivate();
    }

    /**
     * Removes the listener that RegistListener added in onResume; the next onResume creates and
     * adds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    /**
     * Unregisters the receiver that registerConnect left registered; the activity is still
     * reachable at this point in the lifecycle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(connectionChangeReceiver);
    }

    /**
     * Handles the four toolbar buttons: rescan nearby events and friends, open the friend list,
     * open the conversation list, and open the settings drawer. The friend list and drawer require
     * a stored user and show a non-cancelable login prompt otherwise.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_map_calnorex:
                // Rescanning needs the first fix; before mLocationListener has stored one, the
                // scan button does nothing.
                if (mAddressinfo != null) {
                    JsonObject location = new JsonObject();
                    location.addProperty("lat", mAddressinfo.getLat());
                    location.addProperty("lon", mAddressinfo.getLon());
                    location.addProperty("device_type", 2);
                    fragment_map_rl.setVisibility(View.VISIBLE);
                    showWaveAnimation();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            fragment_map_rl.setVisibility(View.GONE);
                            clearWaveAnimation();
                        }
                    }, 3000);
                  //获取成功后查询附近活动
                    GetNearEventList(location);
                    // Friends are reloaded on every scan, unlike the first fix, which loads them
                    // only once; the strip is rebuilt when the response holds at least one friend.
                    loadFriends(mAddressinfo.getLat() + "", mAddressinfo.getLon() + "");
                    GetNearEventList(location);
                }
                break;
            case R.id.fragment_map_friendlist:
                if (mCommonKits.getCurrentUser() == null) {
                    final android.support.v7.app.AlertDialog.Builder unLoginAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                } else {
                    // Opening the friend list clears the invite badge that the contact listener
                    // shows.
                    fragment_map_friends_tv.setVisibility(View.GONE);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                            .addToBackStack(FriendListFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
                break;
            case R.id.fragment_map_conversation:
                // Clears the message badge set by the message listener before opening the
                // conversation list.
                fragment_map_message_tv.setVisibility(View.GONE);
                getActivity().startActivity(new Intent(getActivity(), FriendMessageListActivity.class));
                break;
                case R.id.img_user_setting:
                // An open event popup is closed first so it does not sit over the drawer or the
                // login prompt.
                if (mIsEventListShown) {
                    mEventsPopupWindow.dismiss();
                }
                if (mCommonKits.getCurrentUser() == null) {
                    final android.support.v7.app.AlertDialog.Builder unLoginAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                } else {
                    // Opens the drawer anchored on the trailing edge of the layout.
                    mDrawerLayout.openDrawer(Gravity.END);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The map calls this once its location layer is enabled. It stores the map's callback and, if
     * no client exists, builds a continuous high-accuracy client that reports to mLocationListener
     * and starts it; an existing client is reused and not restarted.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
            mLocationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(mLocationListener);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    /**
     * Clears the map callback, then stops, destroys and drops the client, so the next activate
     * builds a new one. onPause calls this as well as the map.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * 查询附近的活动列表
     */
    private void GetNearEventList(JsonObject Location) {
        // Posts the location body and, on success, redraws every event marker from the returned
        // list; a null body or a network failure shows the generic server-error snackbar and
        // leaves the map as it was.
        Call<GetNearEventListResult> apiGetEventList = mCalnoRexAPIService.GetNearEventList(Location);
        apiGetEventList.enqueue(new Callback<GetNearEventListResult>() {
            @Override
            public void onResponse(Call<GetNearEventListResult> call, Response<GetNearEventListResult> response) {
                if (response.body() == null) {
                    try {
                        // The error body is read and dropped; the user sees the generic
                        // server-error message from the helper instead of the server's text.
                        response.errorBody().string();
                        String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                        Snackbar.make(mCreateEventFab, msg, Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null list leaves mEventList and the markers untouched. A non-null list,
                    // even an empty one, replaces mEventList and clears the map before redrawing.
                    if (response.body().getmEventList() != null) {
                        mEventList = response.body().getmEventList();
                        //画到地图上
                        if (mAMap != null) {
                            // clear removes every marker from the map before the new set is drawn,
                            // so markers from earlier scans and from afterEventCreated do not pile
                            // up.
                            mAMap.clear();
                        }
                        mAMap.invalidate();
                        for (int i = 0; i < mEventList.size(); i++) {
                            // Each marker icon is a bitmap snapshot of a freshly inflated
                            // marker_view taken by fromView below, so changes to the view after
                            // that call do not reach the marker.
                            View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_view,null);
                            TextView textView = (TextView) view.findViewById(R.id.marker_view_tv);
                            TextView textViewNet = (TextView) view.findViewById(R.id.marker_view_net_tv);
                            TextView marker_view_count_tv = (TextView) view.findViewById(R.id.marker_view_count_tv);
                            RelativeLayout marker_view_rl = (RelativeLayout) view.findViewById(R.id.marker_view_rl);
                            marker_view_rl.setVisibility(View.GONE);
                            MarkerOptions mMarkerOptions = new MarkerOptions();
                            // jitter is 0, 1 or 2. Latitude is lowered and longitude raised by
                            // separate random fractions times jitter over 1000, so jitter 0 keeps
                            // the exact spot; for example jitter 2 with a draw of 0.5 moves that
                            // coordinate by 0.001 degrees. The largest shift is just under 0.002
                            // degrees, which keeps events at one spot from stacking exactly.
                            Random rnd = new Random();
                            int jitter = rnd.nextInt(3);
                            mMarkerOptions.position(new LatLng(mEventList.get(i).getmLocLat() - rnd.nextFloat() * jitter / 1000,
                                    mEventList.get(i).getmLocLon() + rnd.nextFloat() * jitter / 1000));
                            // device_type 3 events use one label view and all others the
                            // alternative one; an event with a non-empty password gets the lock
                            // icon at the start of whichever label is shown.
                            if(mEventList.get(i).getDevice_type()==3){
                                textViewNet.setVisibility(View.GONE);
                                textView.setVisibility(View.VISIBLE);
                                if(mEventList.get(i).getPassword() != null && mEventList.get(i).getPassword().length() >= 1)
                                    textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                                            R.mipmap.ic_lock_white_18dp, null), null, null, null);
                                textView.setText(mEventList.get(i).getmEventName());
                            }else{
                                textViewNet.setVisibility(View.VISIBLE);
                                textView.setVisibility(View.GONE);
                                if(mEventList.get(i).getPassword() != null && mEventList.get(i).getPassword().length() >= 1)
                                    textViewNet.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                                            R.mipmap.ic_lock_white_18dp, null), null, null, null);
                                textViewNet.setText(mEventList.get(i).getmEventName());
                            }
                            // A positive online count is shown with the 人参与 suffix, for example 5
                            // gives 5人参与; otherwise the count label is hidden.
                            if(mEventList.get(i).getmOnLineCounts() > 0) {
                                marker_view_count_tv.setVisibility(View.VISIBLE);
                                marker_view_count_tv.setText(mEventList.get(i).getmOnLineCounts() + "人参与");
                            }else{
                                marker_view_count_tv.setVisibility(View.GONE);
                                marker_view_count_tv.setText(mEventList.get(i).getmEventName());
                            }
                            mMarkerOptions.visible(true);
                            mMarkerOptions.title("");
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
                            mMarkerOptions.icon(bitmapDescriptor);
                            Marker mMarker = mAMap.addMarker(mMarkerOptions);
                            // Markers are draggable; the drag listener set in onResume turns map
                            // panning off for the length of each drag.
                            mMarker.setDraggable(true);
                            // Tags are the prefix, an exclamation mark and the event id, plus a
                            // second exclamation mark and the full picture URL when the event has
                            // a background. The click listeners read the first two fields and look
                            // the event up by id.
                            if( mEventList.get(i).getBackgroundUrl()==null ||
                                    TextUtils.isEmpty(mEventList.get(i).getBackgroundUrl())){
                                mMarker.hideInfoWindow();
                                mMarker.setObject("活动!" + mEventList.get(i).getmId());
                            }else{
                                mMarker.setObject("活动!" + mEventList.get(i).getmId()+"!"+Host.RetrieveFile+"/" + mEventList.get(i).getBackgroundUrl());
                            }
                        }
                        // After all markers are drawn the camera zooms in one level, animated over
                        // OFFSET milliseconds with no callback.
                        changeCamera(
                                CameraUpdateFactory.zoomIn(),
                                null);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetNearEventListResult> call, Throwable t) {
                String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                Snackbar.make(mCreateEventFab, msg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * load friends
     */
    private void loadFriends(String lat, String lon) {
        // Coordinates are sent as strings. The radius and token are added only for a stored user,
        // so a visitor's request carries just lat and lon.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("lat", lat);
        jsonObject.addProperty("lon", lon);
        if (mCommonKits.getCurrentUser() != null) {
            jsonObject.addProperty("radius", mCommonKits.getCurrentUser().getCalnoRexRadius());
            jsonObject.addProperty("token", mCommonKits.getCurrentUser().getToken());
        }
        Call<NearbyFriendResult> apiGetAllMyFriends = mCalnoRexAPIService.PostNearbyFriends(jsonObject);
        apiGetAllMyFriends.enqueue(new Callback<NearbyFriendResult>() {
            @Override
            public void onResponse(Call<NearbyFriendResult> call,
                                   final Response<NearbyFriendResult> response) {
                // The friends list is stored even when it is empty or the status is not 200, which
                // stops the first-fix handler from asking again. The strip is rebuilt only for
                // status 200 with at least one friend; otherwise the earlier strip stays on
                // screen.
                if (response.body() != null) {
                    nearbyFriendArrayList = response.body().getFriends();
                    if (response.code() == 200 && nearbyFriendArrayList != null
                            && nearbyFriendArrayList.size() > 0) {
                        fragment_map_friends.removeAllViews();
                        for (final NearbyFriend nearbyFriend : nearbyFriendArrayList) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final View view = inflater.inflate(R.layout.item_map_fragment_friends,null);
                            // Tapping a friend opens a one-to-one chat, chat type 1, for a stored
                            // user, logging into the chat client first when it has no session; a
                            // visitor's tap does nothing.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCommonKits.getCurrentUser() != null) {
                                        if(EMClient.getInstance().isLoggedInBefore()) {
                                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                                        intent.putExtra("userId", nearbyFriend.getUser_account());
                                        intent.putExtra("nickName", nearbyFriend.getSystem_name());
                                        intent.putExtra("chatType", 1);
                                        intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                                        intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                                        intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                                        getActivity().startActivity(intent);
                                        }else{//重新登陆
                                            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456",new EMCallBack() {//回调
                                                @Override
                                                public void onSuccess() {
                                                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                                                    intent.putExtra("userId", nearbyFriend.getUser_account());
                                                    intent.putExtra("nickName", nearbyFriend.getSystem_name());
                                                    intent.putExtra("chatType", 1);
                                                    intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                                                    intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                                                    intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                                                    getActivity().startActivity(intent);
                                                }
                                                @Override
                                                public void onProgress(int progress, String status) {
                                                }
                                                @Override
                                                public void onError(int code, String message) {
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            final ImageView item_friends_img = (ImageView) view.findViewById(R.id.item_friends_img);
                            TextView item_friends_tv = (TextView) view.findViewById(R.id.item_friends_tv);
                            // Distance is parsed as a whole number of metres: under 1000 it is
                            // shown in metres, otherwise in whole kilometres by integer division,
                            // so "850" gives (850m) and "2500" gives (2km).
                            if (Integer.parseInt(nearbyFriend.getDistance()) < 1000) {
                                item_friends_tv.setText(nearbyFriend.getSystem_name() + "(" + nearbyFriend.getDistance() + "m)");
                            } else {
                                item_friends_tv.setText(nearbyFriend.getSystem_name() + "("
                                        + (Integer.parseInt(nearbyFriend.getDistance()) / 1000) + "km)");
                            }
                            ImageLoader.getInstance().displayImage(
                                    Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url(), item_friends_img,
                                    BaseAppliaction.getBaseApp().options, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                                    FailReason failReason) {
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                                      Bitmap loadedImage) {
                                            // The loaded avatar is drawn with rounded corners by
                                            // ImageUtil before being set on the row's image view.
                                            item_friends_img.setImageBitmap(ImageUtil
                                                    .getRoundCornerBitmap(loadedImage));
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }
                                    });
                            // Retrofit on Android delivers callbacks on the main thread, so this
                            // runs the add at once and rows appear in the same order as the list.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment_map_friends.addView(view);
                                }
                            });
                            // These app-wide maps give onMessageReceived a nickname and avatar for
                            // any sender seen in a friends response.
                            BaseAppliaction.userAvatarHashMap.put(nearbyFriend.getUser_account(), Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                            BaseAppliaction.userNickNameHashMap.put(nearbyFriend.getUser_account(), nearbyFriend.getSystem_name());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NearbyFriendResult> call, Throwable t) {
                // A network failure is printed and a short retry message is shown; the stored
                // friends list and the strip are left unchanged.
                t.printStackTrace();
                ToastUtil.show(getActivity(), "网络错误，请稍后重试");
            }
        });
    }

    /**
     * joinGroup
     */
    private void joinEvent(final Event mEvent, final int mAttendeeId) {
        // Acts only for events without a chat room id; events with a room produce no action here.
        // It opens ChatGroup with the event, after the password prompt when one is set, and adds
        // AttendeeId to the bundle unless the id is the -1 sentinel.
        if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
            if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                android.support.v7.app.AlertDialog.Builder pwdAlert = new android.support.v7.app.AlertDialog.Builder(getActivity());
                final EditText eventPwdEditText = new EditText(getActivity());
                eventPwdEditText.setTextSize(16);
                eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                eventPwdEditText.setPadding(8, 0, 0, 0);
                pwdAlert.setPositiveButton(R.string.ok, null);
                pwdAlert.setNegativeButton(R.string.cancel, null);
                pwdAlert.setView(eventPwdEditText);
                final android.support.v7.app.AlertDialog pwdAlertDialog = pwdAlert.create();
                pwdAlertDialog.setTitle(R.string.title_event_pwd);
                pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button okBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String eventPwd = eventPwdEditText.getText().toString().trim();
                                if (eventPwd.isEmpty()) {
                                    eventPwdEditText.requestFocus();
                                    eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                }else if (!eventPwd.equals(mEvent.getPassword())) {
                                    eventPwdEditText.requestFocus();
                                    eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                }else {
                                    Intent chatIntent = new Intent(getActivity(),ChatGroup.class);
                                    Bundle mBundle = new Bundle();
                                    mBundle.putSerializable("Event",mEvent);
                                    // -1 means no attendee id, so ChatGroup receives the key only
                                    // when the server returned a real attendee.
                                    if (mAttendeeId != -1) {
                                        mBundle.putInt("AttendeeId", mAttendeeId);
                                    }
                                    chatIntent.putExtras(mBundle);
                                    startActivity(chatIntent);
                                    pwdAlertDialog.dismiss();
                                }
                            }
                        });
                        Button cancelBtn = pwdAlertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pwdAlertDialog.dismiss();
                            }
                        });
                    }
                });
                pwdAlertDialog.show();
            }else{
                Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("Event", mEvent);
                if (mAttendeeId != -1) {
                    mBundle.putInt("AttendeeId", mAttendeeId);
                }
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
            }
        }
    }


    /**
     * get event by id
     */
    private Event GetEventById(String eventId) {
        // Compares each event id's decimal text with eventId, and a later match overwrites an
        // earlier one. It returns null when mEventList is null, and a new empty Event when the
        // list exists but holds no match.
        Event mEvent = new Event();
        if (mEventList != null) {
            for (Event event : mEventList) {
                if (TextUtils.equals(event.getmId() + "", eventId)) {
                    mEvent = event;
                }
            }
        } else {
            mEvent = null;
        }
        return mEvent;
    }

    /**
     * get friend by id
     */
    private NearbyFriend GetNearbyFriend(String friendNameId) {
        // Same scan by fid over the nearby friends: null for a null or empty list, a new empty
        // NearbyFriend when nothing matches, otherwise the last match.
        NearbyFriend nearbyFriend = new NearbyFriend();
        if (nearbyFriendArrayList != null && nearbyFriendArrayList.size() > 0) {
            for (NearbyFriend nearbyFriend1 : nearbyFriendArrayList) {
                if (TextUtils.equals(nearbyFriend1.getFid() + "", friendNameId)) {
                    nearbyFriend = nearbyFriend1;
                }
            }
        } else {
            nearbyFriend = null;
        }
        return nearbyFriend;
    }

    /**
     * 更新头像
     */
    private void updateUserThumbnail(File file) {
        // Uploads the avatar as one multipart part together with the user's token. On success it
        // stores the returned path and refreshes the friend strip. Every response and every
        // failure deletes the temporary file and clears mTempFile.
        Map<String, RequestBody> partMap = new HashMap<>();
        RequestBody pic = RequestBody.create(MediaType.parse("image/png"), file);
        // Retrofit writes a PartMap key into the part's form-data name. The quotes in this key
        // close that name and add a filename, so the header carries name user_thumbnail and a
        // filename equal to the user's account.
        partMap.put("user_thumbnail\"; filename=\"" + mCommonKits.getCurrentUser().getUserAccount() + "\"", pic);
        Call<UpdateUserThumbnailResult> apiUpdateUserThumbnail = mCalnoRexAPIService.uploadUserThumbnail(partMap,
                mCommonKits.getCurrentUser().getToken());
        apiUpdateUserThumbnail.enqueue(new Callback<UpdateUserThumbnailResult>() {
            @Override
            public void onResponse(Call<UpdateUserThumbnailResult> call,
                                   Response<UpdateUserThumbnailResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                        Snackbar.make(mDrawerLayout, msg, Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A code of -1 is treated as failure and shows the server-error snackbar; any
                    // other code takes the returned file path as the new thumbnail.
                    if (response.body().getCode().intValue() == -1) {
                        String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                        Snackbar.make(mDrawerLayout, msg, Snackbar.LENGTH_LONG).show();
                    } else {
                        User user = mCommonKits.getCurrentUser();
                        // The stored user gets the server-relative path, which later joins
                        // Host.RetrieveFile to form the full URL, and is written back locally. The
                        // avatar map entry is updated too, and the friend strip is reloaded when a
                        // fix exists.
                        user.setThumbnailUrl(response.body().getFile().getFilePath());
                        mCommonKits.updateLocalUserInfo(user);
                        BaseAppliaction.getBaseApp().userAvatarHashMap.put(user.getUserAccount(), Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl());
                        if(mAddressinfo!=null){
                            loadFriends(mAddressinfo.getLat()+"",mAddressinfo.getLon()+"");
                        }
                    }
                }
                // Clearing mTempFile after any response lets loadLocalUserInfo load the avatar
                // from the server again on later calls.
                if (null != mTempFile) {
                    mTempFile.delete();
                    mTempFile = null;
                }
            }

            @Override
            public void onFailure(Call<UpdateUserThumbnailResult> call, Throwable t) {
                if (null != mTempFile) {
                    mTempFile.delete();
                    mTempFile = null;
                }
                String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                Snackbar.make(mDrawerLayout, msg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * load user info
     */
    @Override
    public void loadLocalUserInfo() {
        // Called from onResume and by MainActivity through the listener registered in onCreate.
        // While an upload's temporary file is pending it does nothing, so the local preview is not
        // replaced by the older server picture. Otherwise it shows the nickname and loads the
        // avatar URL, or the default image when none is stored, cropped to 256 by 256.
        if (mTempFile == null) {
            if (mCommonKits.getCurrentUser() != null) {
                txt_user_name.setText(mCommonKits.getCurrentUser().getNickName());
                if (mCommonKits.getCurrentUser().getThumbnailUrl() != null
                        && !mCommonKits.getCurrentUser().getThumbnailUrl().isEmpty()) {
                    Glide.with(this).load(Host.RetrieveFile+"/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .override(256, 256)
                            .placeholder(R.mipmap.woniu)
                            .into(mUserThumbnailImageView);
                } else {
                    Glide.with(this).load(R.mipmap.woniu)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .override(256, 256)
                            .into(mUserThumbnailImageView);
                }
            }
        }
    }

    /**
     * Runs when a camera animation started with this fragment as its callback completes. It
     * centres on mAddressinfo at zoom 19 and so needs the first fix to have arrived.
     */
    @Override
    public void onFinish() {
        mAMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(mAddressinfo.getLat(),
                                mAddressinfo.getLon()),
                        19));
    }

    @Override
    public void onCancel() {

    }

    /**
     * Animates the camera over OFFSET milliseconds and passes the callback on; null means no
     * completion handler.
     */
    private void changeCamera(CameraUpdate update,
                              AMap.CancelableCallback callback) {
        mAMap.animateCamera(update, OFFSET, callback);
    }

    /**
     * Returns true when the back press closed the event popup or, if no popup was open, the
     * drawer; false lets the host handle back normally.
     */
    @Override
    public boolean onBackKeyPress() {
        boolean isBackKeyPress = false;
        if (mIsEventListShown) {
            mEventsPopupWindow.dismiss();
            isBackKeyPress = true;
        } else if (mIsSettingShown) {
            mDrawerLayout.closeDrawers();
            isBackKeyPress = true;
        }
        return isBackKeyPress;
    }

    /**
     * Draws a marker for a just-created event without reloading the map. The event gets distance
     * "0" and is appended to mEventList, so GetEventById can find it. jitter is 0 or 1, so the
     * position shifts by under 0.001 degrees. The tag carries no picture URL and the info window
     * stays hidden. The marker title is the event name, unlike the empty titles set in
     * GetNearEventList.
     */
    @Override
    public void afterEventCreated(Event newEvent) {
        if (newEvent != null) {
            if (mEventList == null) {
                mEventList = new ArrayList<>();
            }
            newEvent.setDistance("0");
            mEventList.add(newEvent);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_view, null);
            TextView textView = (TextView) view.findViewById(R.id.marker_view_tv);
            TextView textViewNet = (TextView) view.findViewById(R.id.marker_view_net_tv);
            TextView marker_view_count_tv = (TextView) view.findViewById(R.id.marker_view_count_tv);
            RelativeLayout marker_view_rl = (RelativeLayout) view.findViewById(R.id.marker_view_rl);
            marker_view_rl.setVisibility(View.GONE);
            MarkerOptions mMarkerOptions = new MarkerOptions();
            Random rnd = new Random();
            // nextInt(2) gives 0 or 1, half the range used in GetNearEventList, so a new event
            // either sits exactly at its location or moves by a random fraction of 0.001 degrees.
            int jitter = rnd.nextInt(2);
            mMarkerOptions.position(new LatLng(newEvent.getmLocLat() - rnd.nextFloat() / 1000 * jitter,
                    newEvent.getmLocLon() + rnd.nextFloat() / 1000 * jitter));
            mMarkerOptions.title(newEvent.getmEventName());
            if(newEvent.getDevice_type()==3){
                textViewNet.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                if(newEvent.getPassword() != null && newEvent.getPassword().length() >= 1)
                    textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.mipmap.ic_lock_white_18dp, null), null, null, null);
                textView.setText(newEvent.getmEventName());
            }else{
                textViewNet.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                if(newEvent.getPassword() != null && newEvent.getPassword().length() >= 1)
                    textViewNet.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.mipmap.ic_lock_white_18dp, null), null, null, null);
                textViewNet.setText(newEvent.getmEventName());
            }
            if(newEvent.getmOnLineCounts() > 0){
                marker_view_count_tv.setVisibility(View.VISIBLE);
                marker_view_count_tv.setText(String.format(Locale.CHINA, "%d人参与", newEvent.getmOnLineCounts()));
            }else{
                marker_view_count_tv.setVisibility(View.GONE);
                marker_view_count_tv.setText(newEvent.getmEventName());
            }
            mMarkerOptions.visible(true);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
            mMarkerOptions.icon(bitmapDescriptor);
            Marker mMarker = mAMap.addMarker(mMarkerOptions);
            mMarker.setDraggable(true);
            mMarker.setObject("活动!" + newEvent.getmId());
            mMarker.hideInfoWindow();
        }
    }
    //查询朋友的活动列表
    private void getFriendsEventList(JsonObject Location) {
        // Adds userid to the caller's body object, 0 for a visitor and the stored id otherwise, so
        // the caller's JSON is changed too before the request is posted.
        if (mCommonKits.getCurrentUser() == null) {
            Location.addProperty("userid", 0);
        }else {
            Location.addProperty("userid", mCommonKits.getCurrentUser().getId());
        }
        Call<GetNearEventListResult> apiGetEventList = mCalnoRexAPIService.GetFriendsEventList(Location);
        apiGetEventList.enqueue(new Callback<GetNearEventListResult>() {
            @Override
            public void onResponse(Call<GetNearEventListResult> call, Response<GetNearEventListResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                        Snackbar.make(mCreateEventFab, msg, Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null list keeps the previous mFriendEventList; a non-null list, even an
                    // empty one, replaces it.
                    if (response.body().getmEventList() != null) {
                        mFriendEventList = response.body().getmEventList();
                    }
                    // When the popup is showing, the refresh spinner stops and a new adapter is
                    // bound to the latest list, so the rows follow the new response rather than
                    // the old list object.
                    if (mIsEventListShown) {
                        mEventListSwipeRefreshLayout.setRefreshing(false);
                        mEventRecyclerAdapter = new EventRecyclerAdapter(mFriendEventList);
                        mEventsRecyclerView.setAdapter(mEventRecyclerAdapter);
                        mEventRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetNearEventListResult> call, Throwable t) {
                String msg = mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError);
                Snackbar.make(mCreateEventFab, msg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds a list of events to the popup's rows and runs checkInEvent when a row is tapped. The
     * constructor keeps the list reference it is given rather than a copy, and a null list shows
     * no rows.
     */
    public class EventRecyclerAdapter extends RecyclerView.Adapter<RecyclerEventItemViewHolder> {
        private List<Event> mEventList;

        public EventRecyclerAdapter(List<Event> events) {
            mEventList = events;
        }

        @Override
        public RecyclerEventItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_event_item, parent, false);
            // The holder's factory takes the fragment along with the inflated row view.
            return RecyclerEventItemViewHolder.newInstance(view, MapFragment.this);
        }

        @Override
        public void onBindViewHolder(RecyclerEventItemViewHolder holder, int position) {
            // A new click listener is set on each bind, so a recycled holder forwards taps for the
            // event it now shows.
            holder.setBindEvent(mEventList.get(position));
            holder.setOnEventClickListener(new RecyclerEventItemViewHolder.OnEventClickListener() {
                @Override
                public void onEventClick(Event event) {
                    checkInEvent(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mEventList == null ? 0 : mEventList.size();
        }
    }
    /**
     *广播接受者，监听网络
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        /**
         * Treats the device as offline only when mobile and Wi-Fi are both absent or disconnected.
         * It updates isNet and posts to handler, code 1 for offline, which also resets isLocation
         * so the next reconnect takes a fix, and code 2 for online.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 没有移动网络的设备上 mobNetInfo 为 null
            if((mobNetInfo == null || !mobNetInfo.isConnected())
                    && (wifiNetInfo == null || !wifiNetInfo.isConnected())){
                // Devices without a mobile radio report null for mobile info, which the check
                // above counts as not connected.
                isNet=false;
                handler.sendEmptyMessage(1);
                isLocation = 0;
            }else{
                isNet=true;
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Applies the receiver's results on the handler's looper. Both codes refresh the layout; code
     * 2 also takes one high-accuracy fix while isLocation is 0 and, from it, reruns the
     * nearby-event, friend-event and friend queries.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                changeNetView();
            }else if(msg.what==2){
                changeNetView();
                // isLocation starts at 0, so the first connected broadcast after this fragment
                // registers its receiver also triggers a fix.
                if(isLocation == 0){
                    final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                    AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
                    locationClientOption.setOnceLocation(true);
                    locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    aMapLocationClient.setLocationOption(locationClientOption);
                    aMapLocationClient.setLocationListener(new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation aMapLocation) {
                            JsonObject location = new JsonObject();
                            location.addProperty("lat", aMapLocation.getLatitude());
                            location.addProperty("lon", aMapLocation.getLongitude());
                            if (aMapLocationClient.isStarted()) {
                                aMapLocationClient.stopLocation();
                            }
                            //获取成功后查询附近活动和朋友
                            GetNearEventList(location);
                            getFriendsEventList(location);
                            loadFriends(aMapLocation.getLatitude() + "", aMapLocation.getLongitude() + "");
                        }
                    });
                    aMapLocationClient.startLocation();
                    // Set right after starting, before the fix arrives, so another connected
                    // broadcast in the meantime does not start a second client.
                    isLocation = 1;
                }
            }
        }
    };
}
