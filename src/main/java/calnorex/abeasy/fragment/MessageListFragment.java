/*
 * Shows the chat conversation list inside FriendMessageListActivity. On each resume it loads the
 * stored conversations from EaseCommon, sorts them with TimeMessageComparator and shows them in a
 * RecyclerView through the inner MessageListAdapter, which reads the same list object the fragment
 * edits. While the fragment is resumed, a Hyphenate EMMessageListener turns each incoming
 * one-to-one message into a Conversation row, replacing or inserting it in that list and in the
 * EaseCommon store; onStop and the toolbar back handler unregister it. loadFriends fills the
 * application-wide nickname and avatar maps that the listener copies into rows. Tapping a row
 * opens ChatActivity or ChatGroup by chat type, logging in to the IM client first where the branch
 * requires it, and long-pressing offers a delete dialog.
 */
package calnorex.abeasy.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.TimeMessageComparator;
import calnorex.abeasy.view.RecyleMessageListViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle order matters: onCreate builds the helpers, onCreateView the RecyclerView, and
 * onResume loads the list, creates the comparator and registers the listener, so the refresh paths
 * below rely on onResume having run.
 */
public class MessageListFragment extends Fragment {

    private RecyclerView mFriendListRecyclerView;
    private MessageListAdapter messageListAdapter;
    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;
    /**
     * Replaced by each successful friends response; here it is only read to fill the application's
     * nickname and avatar maps.
     */
    private ArrayList<ComposedFriend> mComposedFriends;
    private LinearLayoutManager layoutManager;
    private EaseCommon easeCommon;
    private int position;
    /**
     * The list the adapter reads and every handler edits. onResume assigns a new list each time,
     * which is why it also builds a new adapter whenever one already exists.
     */
    private List<Conversation> conversationList;
    /**
     * Created in onResume; the sorts in the refresh paths use it and would get null if they ran
     * before the first resume.
     */
    private TimeMessageComparator timeMessageComparator;

    /**
     * Takes no parameters and stores an empty arguments bundle.
     */
    public static MessageListFragment newInstance() {
        MessageListFragment fragment = new MessageListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records in shared preferences that the list is open; in this file only the toolbar's
        // navigation click sets the flag back to false.
        SharedPreferencesUtils.putBoolean(getActivity(),"isMessageListOpen",true);
        easeCommon = new EaseCommon(getActivity());
        mCommonKits = new Common(getActivity());
        // The host must be FriendMessageListActivity, or the cast throws ClassCastException. The
        // API service is created from that activity's Retrofit instance, so it uses the same base
        // configuration.
        mCalnoRexAPIService = ((FriendMessageListActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_message_list, container, false);
        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("消息");

        ((FriendMessageListActivity) getActivity()).setSupportActionBar(toolbar);
        ((FriendMessageListActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((FriendMessageListActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Back navigation clears the open flag, finishes the activity and unregisters the
        // listener. The removal here takes effect before onStop also runs for the finishing
        // activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.putBoolean(getActivity(),"isMessageListOpen",false);
                getActivity().finish();
                EMClient.getInstance().chatManager().removeMessageListener(messageListener);

            }
        });

        mFriendListRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_friend_list);
        // A default LinearLayoutManager lays the conversations out as a single vertical list,
        // newest first once sorted.
        layoutManager = new LinearLayoutManager(getActivity());
        mFriendListRecyclerView.setLayoutManager(layoutManager);
        mFriendListRecyclerView.setItemAnimator(new DefaultItemAnimator());

        return v;
    }


    @Override

    public void onResume() {
        super.onResume();
        // Reloads from the EaseCommon store on every resume, so edits saved there by the listener
        // or the delete action show up again. The argument 1 is passed through unchanged.
        conversationList = easeCommon.GetConversationList(1);
        timeMessageComparator = new TimeMessageComparator();
        // A null result becomes an empty list, so the later add(0, …) calls in the listener and
        // refresh path always have a list to add to.
        if (conversationList == null) {
            conversationList = new ArrayList<>();
        }
        // The adapter is attached only when there are rows. An empty list leaves
        // messageListAdapter null until the first incoming message builds it; an adapter made
        // before is replaced, so that it holds the list loaded here.
        if ((conversationList != null && conversationList.size() > 0) || messageListAdapter != null) {
            // Sorting before the adapter is built makes the first draw follow the comparator's
            // order.
            Collections.sort(conversationList, timeMessageComparator);
            messageListAdapter = new MessageListAdapter(conversationList);
            mFriendListRecyclerView.setAdapter(messageListAdapter);
        }

        // Friends are fetched only with a signed-in user, because the request needs that user's
        // token.
        if (mCommonKits.getCurrentUser() != null) {
            loadFriends();
        }
        // Registering on every resume pairs with the removal in onStop, so messages arrive here
        // only while the fragment is visible.
        RegistListener();

    }

    /**
     * 网络模式 收到消息后 跟新主界面recycleview
     *
     * @param conversation
     */
    public void refreshRecyclerViewNewMessage(Conversation conversation) {
        // A detached fragment returns at once, because every path below calls
        // getActivity().runOnUiThread.
        if (MessageListFragment.this.getActivity() == null) {
            return;
        }
        // Matching is by conversation id: a known id replaces its row in place, and an unknown one
        // is added at the top.
        boolean isExist = false;
        if (conversationList != null && conversationList.size() > 0) {
            for (int i = 0; i < conversationList.size(); i++) {
                if (TextUtils.equals(conversationList.get(i).getConversationId(), conversation.getConversationId())) {
                    isExist = true;
                    // The list is changed on the listener's calling thread, while the sort and
                    // the notify are posted to the UI thread. The sort may move rows, so the
                    // whole data set is announced as changed after it.
                    conversationList.set(i, conversation);
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Collections.sort(conversationList, timeMessageComparator);
                            mFriendListRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });

                    break;
                }
            }
        }
        // Reached when no row had this id. This includes the empty list, where the loop above
        // never runs.
        if (!isExist) {
            // The insert happens on the calling thread, while the adapter creation and the notify
            // are posted to the UI thread.
            conversationList.add(0, conversation);
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Covers the case where onResume found no rows and left the adapter null. The
                    // first new conversation creates the adapter here.
                    if (messageListAdapter == null) {
                        messageListAdapter = new MessageListAdapter(conversationList);
                        mFriendListRecyclerView.setAdapter(messageListAdapter);
                    }
                    // Announces the row at index 0, which matches the add(0, …) above. The sort
                    // runs after this.
                    mFriendListRecyclerView.getAdapter().notifyItemInserted(0);
                    Collections.sort(conversationList, timeMessageComparator);

                }
            });


        }
    }


    /**
     * Holds the listener from the latest RegistListener call, so onStop, the toolbar handler and
     * the next registration can remove that same instance.
     */
    protected EMMessageListener messageListener = null;


    /**
     * Builds a new listener on each call. Its broadCastReceiver field therefore starts out null
     * for every registration.
     */
    public void RegistListener() {
        // A resume without a stop finds the last listener still registered: it is removed first.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        messageListener = new EMMessageListener() {
            // Created lazily by the first command message. It is registered once per listener
            // instance on the hosting activity.
            private BroadcastReceiver broadCastReceiver = null;

            @Override
            public void onMessageReceived(final List<EMMessage> messages) {
                // The IM client calls from its own thread: the list and the adapter change on the
                // UI thread only, so the call moves there first.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // The same call runs again on the UI thread, where the looper check passes and
                    // the messages are handled.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onMessageReceived(messages);
                        }
                    });
                    return;
                }
                // notify new message
                for (EMMessage message : messages) {
                    //收到消息震动或者声音
                    EaseUI.getInstance().getNotifier().viberateAndPlayTone(message);
                    Logger.e("收到新消息");
                    if (message == null) {
                        continue;
                    }
                    // Group and chat-room messages are skipped. Only one-to-one messages become or
                    // update rows in this handler.
                    if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                        message.getTo();
                        continue;
                    }
                    // The sender's username serves as the conversation id, the key into the
                    // nickname and avatar maps, and the store lookup key.
                    String username = message.getFrom();
                    // The preview is the text body for text messages or a bracketed label for each
                    // media or command type. Any other type leaves it as the empty string.
                    String content = "";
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
                    // Starts from the stored conversation so that its unread count keeps growing.
                    // For example, a stored count of 2 becomes 3. An unknown sender gets a fresh
                    // Conversation, and its count starts from that object's default.
                    Conversation conversation = easeCommon.getConversation(username);
                    boolean isExist = false;
                    if (conversation == null) {
                        conversation = new Conversation();
                    }
                    conversation.setContent(content);
                    conversation.setUnReadCount(conversation.getUnReadCount() + 1);
                    // The message's own timestamp, not the arrival time, is formatted into the
                    // row's time label.
                    conversation.setChatTime(getDateToString(message.getMsgTime()));
                    // Both values come from maps that loadFriends fills; before a friends response
                    // arrives, they are null for this sender.
                    conversation.setUserNickName(BaseAppliaction.getBaseApp().userNickNameHashMap.get(username));
                    conversation.setThumbnailUrl(BaseAppliaction.getBaseApp().userAvatarHashMap.get(username));
                    if (conversationList != null && conversationList.size() > 0) {
                        for (int i = 0; i < conversationList.size(); i++) {
                            if (TextUtils.equals(conversationList.get(i).getConversationId(), username)) {
                                isExist = true;
                                // The slot gets the object from the store with the new fields
                                // applied, not the object that was already in the list.
                                conversationList.set(i, conversation);
                                // This handler now runs on the UI thread, so runOnUiThread
                                // executes the sort and full refresh at once rather than queuing
                                // them.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Collections.sort(conversationList, timeMessageComparator);
                                        mFriendListRecyclerView.getAdapter().notifyDataSetChanged();

                                    }
                                });
                                break;
                            }
                        }
                    }
                    // A new row is tagged with chat type 1, which the tap handler treats as a
                    // one-to-one chat. Its id and user name are both the sender.
                    if (!isExist) {
                        conversation.setChatType(1);
                        conversation.setConversationId(username);
                        conversation.setUserName(username);
                        conversation.setUserNickName(BaseAppliaction.getBaseApp().userNickNameHashMap.get(username));
                        conversation.setThumbnailUrl(BaseAppliaction.getBaseApp().userAvatarHashMap.get(username));
                        conversationList.add(0, conversation);

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (messageListAdapter == null) {
                                    messageListAdapter = new MessageListAdapter(conversationList);
                                    mFriendListRecyclerView.setAdapter(messageListAdapter);
                                }
                                mFriendListRecyclerView.getAdapter().notifyItemInserted(0);
                                Collections.sort(conversationList, timeMessageComparator);

                            }
                        });
                        // A new conversation is inserted into the store and a known one is
                        // updated, so the next onResume reload matches what is shown now.
                        easeCommon.InsertConversation(conversation);
                    } else {
                        easeCommon.UpdtaeConversation(conversation);
                    }


                }
            }


            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                //收到透传消息
                for (EMMessage message : messages) {
                    EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message.getBody();
                    String action = cmdMsgBody.action();//获取自定义action
                    String str = getActivity().getString(R.string.receive_the_passthrough);
                    // A filter is built for every message but is used only when the receiver is
                    // first registered.
                    IntentFilter cmdFilter = new IntentFilter("hyphenate.demo.cmd.toast");
                    if (broadCastReceiver == null) {
                        broadCastReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {

                                Toast.makeText(getActivity(), intent.getStringExtra("cmd_value"), Toast.LENGTH_SHORT).show();

                            }
                        };
                        //注册广播接收者
                        getActivity().registerReceiver(broadCastReceiver, cmdFilter);
                    }
                    Intent broadcastIntent = new Intent("hyphenate.demo.cmd.toast");
                    broadcastIntent.putExtra("cmd_value", str + action);
                    // The null permission means any receiver registered for this action gets the
                    // broadcast.
                    getActivity().sendBroadcast(broadcastIntent, null);
                }
            }

            // Read receipts, delivery receipts and message changes leave the list unchanged.
            @Override
            public void onMessageReadAckReceived(List<EMMessage> messages) {
                //收到已读回执

            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> message) {
                //收到已送达回执

            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
                //消息状态变动

            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

    }

    /**
     * Formats a millisecond epoch time as month, day, hour and minute with the Chinese month and
     * day markers, using the default locale and time zone. For example, 5 March at 14:07 local
     * time gives "03月05日 14:07". A new formatter is made per call because SimpleDateFormat
     * instances are not thread-safe.
     */
    public static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sf.format(d);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means rows stop changing while the screen is hidden; onResume then
        // reloads from the store and registers a fresh listener.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    /**
     * 加载 好友列表信息
     */
    private void loadFriends() {
        // 拉取后台通讯录
        Call<GetFriendsResult> apiGetAllMyFriends = mCalnoRexAPIService.GetAllMyFriends(
                String.valueOf(1), mCommonKits.getCurrentUser().getToken());
        // The request runs asynchronously, and its callback only writes to the application maps,
        // so rows already on screen are not redrawn by it. A failure is ignored.
        apiGetAllMyFriends.enqueue(new Callback<GetFriendsResult>() {
            @Override
            public void onResponse(Call<GetFriendsResult> call, Response<GetFriendsResult> response) {
                // A missing body or a code of -1 ends the callback without changing the maps.
                if (response.body() == null
                        || response.body().getCode().intValue() == -1) {
                    return;
                }

                mComposedFriends = (ArrayList<ComposedFriend>) response.body().getComposedFriends();

                if (mComposedFriends.size() > 0) {
                    for (ComposedFriend composedFriend : mComposedFriends) {
                        // Entries are added or overwritten per friend account and never cleared.
                        // The avatar value is the file host, a slash, then the thumbnail name; for
                        // example, thumbnail "a.png" gives RetrieveFile + "/a.png".
                        BaseAppliaction.getBaseApp().userAvatarHashMap.put(composedFriend.getCalnoRexAccount(), Host.RetrieveFile + "/" + composedFriend.getThumbnail());
                        BaseAppliaction.getBaseApp().userNickNameHashMap.put(composedFriend.getCalnoRexAccount(), composedFriend.getNickName());
                    }
                }
            }

            @Override
            public void onFailure(Call<GetFriendsResult> call, Throwable throwable) {

            }
        });
    }


    /**
     * Reads from the list it is given and edits it only through the delete action below. Because
     * the fragment passes its own conversationList, edits made by the fragment are seen after a
     * notify.
     */
    public class MessageListAdapter extends RecyclerView.Adapter<RecyleMessageListViewHolder> {
        private List<Conversation> conversationList;

        public MessageListAdapter(List<Conversation> conversationList) {
            this.conversationList = conversationList;

        }

        @Override
        public RecyleMessageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_message_list_item, parent, false);

            // The holder receives the hosting activity along with the inflated row view.
            return RecyleMessageListViewHolder.newInstance(v, getActivity());
        }

        @Override
        public void onBindViewHolder(RecyleMessageListViewHolder holder, final int position) {

            // position is the row's index at bind time; a row inserted above later shifts it, so
            // the long-click handler below looks its conversation up again.
            holder.itemView.setTag(position);
            holder.setBindConversation(conversationList.get(position));
            // A fresh tap handler is set on each bind. It branches on whether a user is signed in
            // and then on chat type 1, 3 or 7; any other type does nothing.
            holder.setToChatListener(new RecyleMessageListViewHolder.OnTochatListener() {
                @Override
                public void OnTochat(final Conversation conversation) {
                    if (mCommonKits.getCurrentUser() != null) {
                        if (conversation.getChatType() == 1) {
                            // For type 1 with a signed-in user: with a network connection it opens
                            // the chat directly if the IM client is logged in, and otherwise logs
                            // in first and opens the chat on success. Without a connection it
                            // opens the chat directly.
                            if (mCommonKits.isNetworkAvailableAndConnected(getActivity()) == true) {
                                if (EMClient.getInstance().isLoggedInBefore()) {

                                    // eventId is parsed from the conversation id with
                                    // Long.valueOf, so this path requires a numeric id, or
                                    // NumberFormatException is thrown.
                                    startActivity(new Intent(getActivity(),
                                            ChatActivity.class)
                                            .putExtra("userId", conversation.getUserName())
                                            .putExtra("nickName", conversation.getUserNickName())
                                            .putExtra("chatType", conversation.getChatType())
                                            .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                            .putExtra("friendAvatar", conversation.getThumbnailUrl())
                                            .putExtra("eventId", Long.valueOf(conversation.getConversationId()))
                                            .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                } else {

                                    // The chat opens only in onSuccess; onError is empty, so a
                                    // failed login leaves the user on this list.
                                    EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "<password>", new EMCallBack() {//回调
                                        @Override
                                        public void onSuccess() {

                                            startActivity(new Intent(getActivity(),
                                                    ChatActivity.class)
                                                    .putExtra("userId", conversation.getUserName())
                                                    .putExtra("nickName", conversation.getUserNickName())
                                                    .putExtra("chatType", conversation.getChatType())
                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                    .putExtra("friendAvatar", conversation.getThumbnailUrl())
                                                    .putExtra("eventId", Long.valueOf(conversation.getConversationId()))
                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                        }

                                        @Override
                                        public void onProgress(int progress, String status) {

                                        }

                                        @Override
                                        public void onError(final int code, final String message) {
                                        }
                                    });


                                }
                            } else {
                                startActivity(new Intent(getActivity(),
                                        ChatActivity.class)
                                        .putExtra("userId", conversation.getUserName())
                                        .putExtra("nickName", conversation.getUserNickName())
                                        .putExtra("chatType", conversation.getChatType())
                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                        .putExtra("friendAvatar", conversation.getThumbnailUrl())
                                        .putExtra("eventId", Long.valueOf(conversation.getConversationId()))
                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                            }
                        } else if (conversation.getChatType() == 3) {
                            // For type 3, the roles of the two fields are the reverse of type 1:
                            // userId comes from the conversation id, and the numeric eventId comes
                            // from the user name.
                            if (EMClient.getInstance().isLoggedInBefore()) {
                                startActivity(new Intent(getActivity(),
                                        ChatActivity.class).putExtra("chatType", 3)
                                        .putExtra("userId", conversation.getConversationId())
                                        .putExtra("nickName", conversation.getUserNickName())
                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                        .putExtra("eventId", Long.valueOf(conversation.getUserName()))
                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                            } else {

                                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "<password>", new EMCallBack() {//回调
                                    @Override
                                    public void onSuccess() {

                                        startActivity(new Intent(getActivity(),
                                                ChatActivity.class).putExtra("chatType", 3)
                                                .putExtra("userId", conversation.getConversationId())
                                                .putExtra("nickName", conversation.getUserNickName())
                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                .putExtra("eventId", Long.valueOf(conversation.getUserName()))
                                                .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }

                                    @Override
                                    public void onError(final int code, final String message) {
                                    }
                                });
                            }

                        } else if (conversation.getChatType() == 7) {
                            // Type 7 opens ChatGroup with a serialized Event built from the
                            // numeric conversation id, the row's nickname as the event name, and
                            // its transfer service UUID.
                            Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                            Bundle mBundle = new Bundle();
                            Event mEvent = new Event();
                            mEvent.setmId(Long.valueOf(conversation.getConversationId()));
                            mEvent.setmEventName(conversation.getUserNickName());
                            mEvent.setmTransferServiceUUID(conversation.getTransferServiceUUID());
                            mBundle.putSerializable(
                                    "Event"
                                    , mEvent
                            );
                            chatIntent.putExtras(mBundle);
                            startActivity(chatIntent);

                        }
                    } else {
                        // Without a signed-in user, chats open with empty avatar and user names
                        // and an eventId of -1.
                        if (conversation.getChatType() == 1) {
                            startActivity(new Intent(getActivity(),
                                    ChatActivity.class)
                                    .putExtra("userId", conversation.getUserName())
                                    .putExtra("nickName", conversation.getUserNickName())
                                    .putExtra("chatType", conversation.getChatType())
                                    .putExtra("avatar", "")
                                    .putExtra("friendAvatar", "")
                                    .putExtra("eventId", -1)
                                    .putExtra("userName", ""));
                        } else if (conversation.getChatType() == 3) {
                            // For type 3 without a signed-in user, a network connection leads to a
                            // login with a fixed account before the chat opens; without a
                            // connection the chat opens directly.
                            if (mCommonKits.isNetworkAvailableAndConnected(getActivity())) {
                                EMClient.getInstance().login("654321", "<password>", new EMCallBack() {//回调
                                    @Override
                                    public void onSuccess() {
                                        startActivity(new Intent(getActivity(),
                                                ChatActivity.class).putExtra("chatType", 3)
                                                .putExtra("userId", conversation.getConversationId())
                                                .putExtra("nickName", conversation.getUserNickName())
                                                .putExtra("avatar", "")
                                                .putExtra("eventId", Long.valueOf(conversation.getUserName()))
                                                .putExtra("userName", ""));
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }

                                    @Override
                                    public void onError(final int code, final String message) {
                                    }
                                });
                            } else {
                                startActivity(new Intent(getActivity(),
                                        ChatActivity.class).putExtra("chatType", 3)
                                        .putExtra("userId", conversation.getConversationId())
                                        .putExtra("nickName", conversation.getUserNickName())
                                        .putExtra("avatar", "")
                                        .putExtra("eventId", Long.valueOf(conversation.getUserName()))
                                        .putExtra("userName", ""));
                            }

                        } else if (conversation.getChatType() == 7) {
                            // Same as the signed-in type-7 branch: ChatGroup needs no login or
                            // user data here.
                            Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                            Bundle mBundle = new Bundle();
                            Event mEvent = new Event();
                            mEvent.setmId(Long.valueOf(conversation.getConversationId()));
                            mEvent.setmEventName(conversation.getUserNickName());
                            mEvent.setmTransferServiceUUID(conversation.getTransferServiceUUID());
                            mBundle.putSerializable(
                                    "Event"
                                    , mEvent
                            );
                            chatIntent.putExtras(mBundle);
                            startActivity(chatIntent);
                        }
                    }


                }
            });
            // The long-click handler places a delete dialog just above the pressed row. For
            // example, on a 1920-pixel-high display with the row's top at y = 600, params.y is
            // 1320, and with BOTTOM gravity the dialog's bottom edge sits 1320 pixels above the
            // screen bottom, at the row's top.
            holder.setOnLongClick(new RecyleMessageListViewHolder.OnLongClick() {
                @Override
                public void onLongClick(View v, Conversation conversation) {
                    // The index is looked up from the conversation itself rather than from the
                    // bind-time position. It is -1 when the conversation is no longer in the list.
                    final int position = conversationList.indexOf(conversation);
                    View currentView = getActivity().getLayoutInflater().inflate(R.layout.message_delete_bg, null);
                    TextView message_delete = (TextView) currentView.findViewById(R.id.message_delete);
                    final Dialog myDialog = new Dialog(getActivity(), R.style.MyDialogStyle);
                    myDialog.setContentView(currentView);
                    // getChildViewHolder needs v to be a direct child of this RecyclerView, which
                    // means the row's item view.
                    RecyclerView.ViewHolder viewHolder = mFriendListRecyclerView.getChildViewHolder(v);
                    int location[] = new int[2];
                    viewHolder.itemView.getLocationOnScreen(location);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                    WindowManager.LayoutParams params = myDialog.getWindow().getAttributes();
                    params.y = display.getHeight() - location[1];
                    params.gravity = Gravity.BOTTOM;
                    myDialog.getWindow().setAttributes(params);
                    myDialog.setCanceledOnTouchOutside(true);
                    myDialog.show();

                    message_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The click already runs on the UI thread, so the runnable executes at
                            // once.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Uses the index captured at long-press time; the id is read
                                    // before removal so the store entry can be deleted afterwards.
                                    String conversationId = conversationList.get(position).getConversationId();
                                    conversationList.remove(position);
                                    messageListAdapter.notifyItemRemoved(position);
                                    messageListAdapter.notifyItemChanged(position);
                                    // The full data-set notification follows the targeted ones, so
                                    // all remaining rows rebind and pick up their new indexes.
                                    messageListAdapter.notifyDataSetChanged();
                                    // Deleting from the store keeps the row from coming back on
                                    // the next onResume reload.
                                    easeCommon.DeleteConversation(conversationId);
                                }
                            });
                            myDialog.dismiss();
                        }
                    });

                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so RecyclerView can query an adapter built before
            // any data exists.
            return conversationList == null ? 0 : conversationList.size();
        }
    }


}
