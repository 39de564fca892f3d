/*
 * Hosts the map screen as the app's home activity and links Wi-Fi Direct, the local chat store,
 * Bluetooth and BLE relays, and the backend's network records. onCreate registers the activity on
 * the application object as mHomeActivity, starts ConnectionService and reads the "conflict"
 * extra, and onResume replays the application's cached P2P device and connection info. Incoming
 * MessageRow objects enter through startChatActivity, which filters them, stores them, updates the
 * conversation list, opens or refreshes the chat screen and relays the row to other peers. Leaving
 * an event goes through quitEventLoginned or quitEventAnonymous, which close BLE, update or close
 * the backend network record and then call QuitEvent, whose path ends in cancelDisconnect to tear
 * down the P2P link. Fragments register single listeners that receive thumbnail-reload and
 * event-created notifications.
 */
package calnorex.abeasy.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.DeviceListFragment;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.model.BLETransferData;
import calnorex.abeasy.model.BtNode;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.QuitEventResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.utils.ActivityUtil;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.FileUtils;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An activity that starts other activities
 */
public class MainActivity
        extends SingleFragmentNoToolbarActivity
        implements
        DeviceListFragment.DeviceActionListener {

    /**
     * Log tag shared by the Android Log calls and the BaseAppliaction.PTPLog calls in this
     * activity.
     */
    public static final String TAG="PTP_Activity";

    /**
     * Filled in onCreate from the launch intent's boolean "conflict" extra, which defaults to
     * false when absent; it is read back through isNextLogin().
     */
    public boolean isNextLogin;
    // Has focus
    public boolean mHasFocus = false;
    // Get app instance
    BaseAppliaction mApp = null;

    /**
     * Created in onCreate and needed by most methods here: it supplies the logged-in user (null
     * when nobody is logged in), device-info recording and the local event-message store.
     */
    private Common mCommonKits;
    /**
     * Conversation store that startChatActivity reads, and that insertConversation and
     * updateConversation write, keyed by the event id as a string.
     */
    private EaseCommon mEaseCommon;

    //create a bt node
    public BtNode btNode;

    /**
     * Retrofit service built in onCreate; every backend call in this class is enqueued, so its
     * callback runs later and the calling method returns first.
     */
    private CalnoRexAPIService mCalnoRexAPIService;

    // this device's WFD available
    public WFD mCurrentWFD = null;

    /**
     * Copied into each conversation row as its user nickname; it stays null until something
     * outside this class assigns it.
     */
    public String eventName;

    /**
     * Only stored and returned here; nothing in this class branches on it.
     */
    private Enums.ActionType mActionType;

    /**
     * The single listener that loadUserThumbnail forwards to; setting a new one replaces the old.
     */
    private OnLoadUserThumbnailListener mLoadUserThumbnailListener;

    /**
     * The single listener that notifyNewEventCreated forwards to; setting a new one replaces the
     * old.
     */
    private AfterEventCreatedListener mAfterEventCreatedListener;

    /**
     * Implemented by whoever wants to reload the local user's info when loadUserThumbnail is
     * called.
     */
    public interface OnLoadUserThumbnailListener {
        void loadLocalUserInfo();
    }

    /**
     * Implemented by whoever needs the new Event passed to notifyNewEventCreated.
     */
    public interface AfterEventCreatedListener {
        void afterEventCreated(Event newEvent);
    }

    public boolean isNextLogin() {
        return isNextLogin;
    }

    public void setNextLogin(boolean nextLogin) {
        isNextLogin = nextLogin;
    }

    /**
     * The only hosted fragment is a new MapFragment; startChatActivity later finds it among the
     * support fragments to refresh its UI.
     */
    @Override
    protected Fragment createFragment() {
        return MapFragment.newInstance();
    }

    public Enums.ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(Enums.ActionType mActionType) {
        this.mActionType = mActionType;
    }

    /**
     * Activity life cycle start
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial app instance
        mApp = (BaseAppliaction) getApplication();

        // Writes true to "hasQuitEvent" on every creation, whatever value was stored before, so a
        // fresh launch starts outside any event.
        SharedPreferencesUtils.putBoolean(MainActivity.this, "hasQuitEvent", true);

        // Must be built before any quit or close call, because closeNetWork, quitNetWork,
        // StepperAndroidNetworkAttendee and QuitEvent all use it.
        mCalnoRexAPIService = getRetrofit().create(CalnoRexAPIService.class);

        // Registers this instance so other components holding the application can call back into
        // it; QuitEvent relies on this, and onDestroy clears it only if it still points here.
        mApp.mHomeActivity = this;

        // Device-info recording below and the current-user lookups depend on this object, so it
        // must exist before them.
        mCommonKits = new Common(this);

        // We want record device information befor user loged in
        mCommonKits.recordDeviceInfo(
                MainActivity.this,
                "Open App",
                "Welcome",
                mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1L,
                mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "",
                "");

        // Conversation store used for every accepted incoming message.
        mEaseCommon = new EaseCommon(MainActivity.this);

        // Starts ConnectionService on each creation; Android delivers another start to an already
        // running service instead of creating a second instance.
        Intent intent = new Intent(MainActivity.this, ConnectionService.class);

        startService(intent);

        // The local variable is reused for the launch intent to read the "conflict" extra.
        intent = getIntent();
        if (intent != null) {
            isNextLogin = intent.getBooleanExtra("conflict", false);
            setNextLogin(isNextLogin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays true from onResume until onStop, so the activity still counts as focused while it
        // is paused but visible.
        mHasFocus = true;

        // Update this device
        if (mApp.mThisDevice != null) {
            // Replays the device the application last cached, so changes received while the
            // activity was away are applied when it returns.
            updateThisDevice(mApp.mThisDevice);
            // Connection info is replayed only when both cached values exist and the cached device
            // reports CONNECTED; any other status skips it.
            if (mApp.mP2pInfo != null && mApp.mThisDevice.status == WifiP2pDevice.CONNECTED) {
                onConnectionInfoAvailable(mApp.mP2pInfo);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mHasFocus = false;
    }

       @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's back-reference so later callbacks through mHomeActivity no
        // longer reach this destroyed activity, unless a newer MainActivity has taken its place.
        if (mApp.mHomeActivity == this) {
            mApp.mHomeActivity = null;
        }
    }

    /**
     * Activity life cycle end
     */

    /**
     * Update this device
     *
     * @param device This device args
     */
    public void updateThisDevice(final WifiP2pDevice device) {

        // Posts to the UI thread so it can be called from P2P callbacks on other threads; the
        // recorded entry uses the user's id and mobile, or -1 and an empty string when nobody is
        // logged in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCommonKits.recordDeviceInfo(
                        MainActivity.this,
                        "Update Device Address",
                        "Update Data",
                        mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1L,
                        mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "",
                        "");

            }
        });
    }

    /**
     * @param peers peers list
     */
    public void onPeersAvailable(WifiP2pDeviceList peers) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     *
     * @param info Connection information
     */
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void showDetails(WifiP2pDevice device) {

    }

    /**
     * Uses the application's shared P2P manager and channel; the outcome arrives asynchronously
     * through the listener below.
     */
    @Override
    public void connect(WifiP2pConfig config) {
        // Request peer connection
        mApp.mP2pMan.connect(mApp.mP2pChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                // Upon success, broadcast event WIFI_P2P_CONNECTION_CHANGED_ACTION
                // will be received by the BroadcastReceiver, the connection will be established afterward.
            }

            @Override
            public void onFailure(int reason) {
                // Every failure shows the same short toast, whatever the reason code.
                Toast.makeText(MainActivity.this, "距离太远了连接不上..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disconnect with peer.
     */
    @Override
    public void disconnect() {

        // Call disconnection operation
        mApp.mP2pMan.removeGroup(mApp.mP2pChannel, new WifiP2pManager.ActionListener() {

            // removeGroup tears down the whole P2P group; both outcomes are only logged, so
            // callers get no result back.
            @Override
            public void onFailure(int reasonCode) {
                // The reason code is appended so the log shows which of the two failure reasons
                // occurred.
                BaseAppliaction.PTPLog.d(TAG, "Disconnect failed. Reason : 1=error, 2=busy; " + reasonCode);
            }

            @Override
            public void onSuccess() {

                BaseAppliaction.PTPLog.d(TAG, "Disconnect succeed. ");
            }
        });
    }

    /**
     * When WIFI P2P channel down
     */
    public void onChannelDisconnected() {
        // Shows a long toast and then a cancelable dialog; the positive button opens the wireless
        // settings screen and the negative button finishes this activity.
        Toast.makeText(this, "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.", Toast.LENGTH_LONG).show();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                MainActivity.this);

        alertDialog.setMessage("WiFi Direct down, please re-enable WiFi Direct")
                .setCancelable(true)
                .setPositiveButton("Re-enable WiFi Direct",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                startActivity(new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        }
                )
                .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing the home activity leads to onDestroy, which clears
                        // mHomeActivity on the application.
                        finish();
                    }
                });

        AlertDialog info = alertDialog.create();

        info.show();
    }

    @Override
    public void cancelDisconnect() {
        /**
         * A cancel abort request by user. Disconnect i.e. removeGroup if
         * already connected. Else, request WifiP2pManager to abort the ongoing
         * request
         */

        if (mApp.mP2pMan != null) {
            // The status is checked in order: CONNECTED removes the group, AVAILABLE or INVITED
            // cancels the pending request, and any other status, or an unknown device, does
            // nothing.
            if (mApp.mThisDevice != null && mApp.mThisDevice.status == WifiP2pDevice.CONNECTED) {
                // Already connected, remove the group
                disconnect();
            } else if (mApp.mThisDevice != null
                    && (mApp.mThisDevice.status == WifiP2pDevice.AVAILABLE || mApp.mThisDevice.status == WifiP2pDevice.INVITED)) {

                // Abort the pending connection request
                mApp.mP2pMan.cancelConnect(mApp.mP2pChannel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        // Success and failure of cancelConnect are only logged.
                        BaseAppliaction.PTPLog.d(TAG, "cancelConnect : success canceled...");
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        BaseAppliaction.PTPLog.d(TAG, "cancelConnect : cancel connect request failed..." + reasonCode);
                    }
                });
            }
        }
    }

    /**
     * Start chat activity
     */

    public void startChatActivity(final MessageRow initMsg) {

        // Runs on the UI thread because it touches views, starts activities and refreshes
        // fragments, while rows may arrive from connection threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A row passes only if its event equals the stored "currenteventid" and it has no
                // timestamp or its timestamp is not already stored. For example, a row for event
                // 12 whose timestamp "T1" was saved earlier is dropped, so a relayed copy is
                // stored once, while rows without a timestamp always pass this check.
                if (initMsg.mEventId == SharedPreferencesUtils.getLong(MainActivity.this, "currenteventid") &&
                        (initMsg.mTimeStamp == null || TextUtils.isEmpty(initMsg.mTimeStamp) ||
                                !mCommonKits.IsExistsEventMessage(initMsg.mTimeStamp))) {

                    // Echoes of this device's own messages are skipped: both the nickname and the
                    // P2P device name must match. With no logged-in user, or before this device's
                    // P2P details are known, every message passes.
                    if (mCommonKits.getCurrentUser() == null ||
                            !(TextUtils.equals(initMsg.mSendUser, mCommonKits.getCurrentUser().getNickName()) &&
                                    mApp.mThisDevice != null &&
                                    TextUtils.equals(mApp.mThisDevice.deviceName, initMsg.mSender))) {

                        // Local record for the incoming row; isSend 0 marks it as received rather
                        // than sent.
                        EventMessage message = new EventMessage();

                        // A binary payload of type 3, 4 or 5 is written to a file under the
                        // package folder on external storage, with the current milliseconds in the
                        // file name so names differ, and the file path becomes the message
                        // content.
                        if (initMsg.mPicture != null) {

                            if (initMsg.mType == 3) {
                                // For images the stored path is whatever getFileFromBytes returns,
                                // while the voice and video branches keep the path they built.
                                String fileName = FileUtils.getFileFromBytes(initMsg.mPicture, Environment.getExternalStorageDirectory() +
                                        "/" + getPackageName() + "/wifip2pshared-" + System.currentTimeMillis() + ".jpg");
                                message.setMessageContent(fileName);
                                // mMsg is overwritten with a bracketed label before the
                                // conversation rows are built, so the conversation list shows the
                                // label instead of the payload.
                                initMsg.mMsg = "[图片]";
                            } else if (initMsg.mType == 4) {
                                String fileName = Environment.getExternalStorageDirectory() +
                                        "/" + getPackageName() + "/voice-" + System.currentTimeMillis() + ".amr";
                                FileUtils.getFileFromBytes(initMsg.mPicture, fileName);
                                message.setMessageContent(fileName);
                                initMsg.mMsg = "[语音]";
                            } else if (initMsg.mType == 5) {
                                String videoPath = Environment.getExternalStorageDirectory() +
                                        "/" + getPackageName() + "/video-" + System.currentTimeMillis() + ".wav";
                                String videoPic = Environment.getExternalStorageDirectory() +
                                        "/" + getPackageName() + "/video-pic" + System.currentTimeMillis() + ".png";

                                FileUtils.getFileFromBytes(initMsg.mPicture, videoPath);
                                // Derives a preview picture at the videoPic path from the saved
                                // video and keeps its path alongside the video path.
                                message.setVideoPicPath(FileUtils.getVideoPicPath(videoPath, videoPic));
                                message.setMessageContent(videoPath);
                                initMsg.mMsg = "[视频]";
                            }

                        } else {
                            // Content: msg content
                            message.setMessageContent(initMsg.mMsg);
                        }

                        // CreateTime
                        message.setCreatedTime(new Date().toString());
                        // EventId
                        message.setEventId(initMsg.mEventId);
                        // IsSend : 0 - incoming message; 1 - send message;
                        message.setIsSend(0);
                        // MsgType
                        message.setMsgType(initMsg.mType);
                        // SendUser
                        message.setSendUser(initMsg.mSendUser);

                        // The timestamp is copied only when present; a row without one leaves it
                        // unset.
                        if (initMsg.mTimeStamp != null && !TextUtils.isEmpty(initMsg.mTimeStamp))
                            message.setTimeStamp(initMsg.mTimeStamp);

                        // Inserted before the conversation update and before the chat list
                        // refresh, so initListView already sees the new row.
                        mCommonKits.InsertEventMessage(message);

                        // The stored current event id wins when the key exists, and the row's own
                        // id is the fallback; since the filter above already required them to be
                        // equal, both give the same value whenever the key is set.
                        long eventId;
                        if (SharedPreferencesUtils.contains(MainActivity.this, "currenteventid"))
                            eventId = SharedPreferencesUtils.getLong(MainActivity.this, "currenteventid");
                        else eventId = initMsg.mEventId;

                        // Ids of 0 or -1 skip conversation bookkeeping.
                        if (eventId > 0) {

                            // A missing conversation is inserted with one unread message, and an
                            // existing one is updated with its count increased; both keep the
                            // count at 0 while ChatGroup is on top.
                            Conversation conversation = mEaseCommon.getConversation(String.valueOf(eventId));

                            if (conversation == null) {
                                insertConversation(initMsg);

                            } else {
                                updateConversation(initMsg, conversation);
                            }

                        }

                        // When the chat screen has focus, only its list is refreshed; otherwise
                        // ChatGroup is launched with this message for each accepted row.
                        if (mApp.isFocusChatActivity) {
                            mApp.mChatActivity.initListView();
                        } else {
                            Intent intent = mApp.getLauchActivityIntent(ChatGroup.class, message);
                            startActivity(intent);
                        }

                        // ble
                        if (TextUtils.isEmpty(initMsg.mTimeStamp) && SharedPreferencesUtils.getBoolean(MainActivity.this, "isbleserver")) {
                            //这里是蓝牙
                            BLETransferData bleTransferData = new BLETransferData();
                            //判断类型，发送消息
                            if (initMsg.mType == 0) {
                                // Only rows without a timestamp on a device with "isbleserver" set
                                // reach here: type 0 sends the text bytes in the platform default
                                // charset through sendMsg, type 3 sends the raw image through
                                // sendIMG, and other types are not sent over BLE.
                                bleTransferData.setCONTENT(initMsg.mMsg.getBytes());
                                bleTransferData.setNAME(initMsg.mSendUser);
                                bleTransferData.setTYPE("TXT");
                                BLEUtil.getInstance(MainActivity.this).sendMsg(bleTransferData);
                            } else if (initMsg.mType == 3) {
                                bleTransferData.setTYPE("IMG");
                                bleTransferData.setCONTENT(initMsg.mPicture);
                                bleTransferData.setNAME(initMsg.mSendUser);
                                BLEUtil.getInstance(MainActivity.this).sendIMG(bleTransferData);
                            }
                        }

                        // Taken together, the three branches rebroadcast every row that has a
                        // timestamp, whatever its event id, while rows without one are rebroadcast
                        // only when this device is the server. All three go through the chat
                        // activity's BtNode, so they expect mApp.mChatActivity to be registered.
                        if (initMsg.mEventId == -1 && initMsg.mTimeStamp != null && !TextUtils.isEmpty(initMsg.mTimeStamp)) {

                            if (mApp.mChatActivity.mBtNode != null) {
                                try {
                                    // The row is serialized whole; if this throws IOException, the
                                    // stack trace is printed and the frame is not sent.
                                    byte[] targetBytes = BytesUtil.toByteArray(initMsg);
                                    mApp.mChatActivity.mBtNode.broadcastFrame(targetBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                        } else if (initMsg.mEventId != -1 && initMsg.mTimeStamp != null && !TextUtils.isEmpty(initMsg.mTimeStamp)) {

                            if (mApp.mChatActivity.mBtNode != null) {
                                try {
                                    byte[] targetBytes = BytesUtil.toByteArray(initMsg);
                                    mApp.mChatActivity.mBtNode.broadcastFrame(targetBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                        } else if (mApp.mIsServer) {
                            if (mApp.mChatActivity.mBtNode != null) {
                                try {
                                    byte[] targetBytes = BytesUtil.toByteArray(initMsg);
                                    mApp.mChatActivity.mBtNode.broadcastFrame(targetBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Every MapFragment currently attached refreshes its UI after each
                        // accepted message.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof MapFragment) {
                                ((MapFragment) fragment).updateUi();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 当群主退出群聊时，关闭网络
     */
    private void closeNetWork(long mEventId, String networkNumber) {
        // Only network_no is sent; the event id argument is not part of the request.
        JsonObject param = new JsonObject();
        param.addProperty("network_no", networkNumber);

        Call<CreateAndroidNetworkResult> createAndroidNetwork = mCalnoRexAPIService.CloseAndroidNetwork(param);
        createAndroidNetwork.enqueue(new Callback<CreateAndroidNetworkResult>() {
            @Override
            public void onResponse(Call<CreateAndroidNetworkResult> call, Response<CreateAndroidNetworkResult> response) {
                if (response.body() != null && response.body().getCode() == 1) {
                    // A result code of 1 is only logged, at error level, and failures are ignored.
                    Log.e(TAG, "quit network succeed");
                }
            }

            @Override
            public void onFailure(Call<CreateAndroidNetworkResult> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the network number and a step direction; both callers pass -1 to lower the attendee
     * count by one. The response is not acted on.
     */
    private void StepperAndroidNetworkAttendee(String netWorkNo, int direction) {
        JsonObject para = new JsonObject();
        para.addProperty("network_no", netWorkNo);
        para.addProperty("direction", direction);

        Call<StepperAndroidNetworkAttendeeResult> stepperAndroidNetworkAttendee = mCalnoRexAPIService.StepperAndroidNetworkAttendee(para);
        stepperAndroidNetworkAttendee.enqueue(new Callback<StepperAndroidNetworkAttendeeResult>() {
            @Override
            public void onResponse(Call<StepperAndroidNetworkAttendeeResult> call, Response<StepperAndroidNetworkAttendeeResult> response) {
                if (response.body() == null) {
                    try {
                        // On an HTTP error the error body is read and discarded.
                        response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (response.body().getCode() == 1) {

                    }
                }
            }

            @Override
            public void onFailure(Call<StepperAndroidNetworkAttendeeResult> call, Throwable t) {

            }
        });
    }

    /**
     * 当成员退出群聊时，先判断当前网络的连接人数，如果连接人数为0,需要把当前网络一并关闭
     */
    private void quitNetWork(long mEventId, String netWorkNumer) {
        // Looks up the event's live networks. With exactly one, that network is used whatever its
        // number: closed at 0 attendees, otherwise stepped down by one. With several, only the one
        // matching netWorkNumer counts; for example, if the match has 2 attendees it is stepped
        // down, if it has 0 it is closed, and if nothing matches nothing happens.
        Call<GetAllAliveAndroidNetworksByEventIdResult> allAndroidNetworks = mCalnoRexAPIService.GetAllAliveAndroidNetworksByEventId(mEventId);

        allAndroidNetworks.enqueue(new Callback<GetAllAliveAndroidNetworksByEventIdResult>() {
            @Override
            public void onResponse(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Response<GetAllAliveAndroidNetworksByEventIdResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    WFD wfd;
                    List<WFD> lstWfd;
                    if (response.body().getCode() == 1) {
                        if (response.body().getWFDs().size() == 1) {
                            wfd = response.body().getWFDs().get(0);
                            if (wfd.getmTotalAttendee() == 0) {
                                closeNetWork(mEventId, netWorkNumer);
                            } else {
                                // The single-network branch steps down using the network number
                                // from the response, while the close branch uses the caller's
                                // number.
                                StepperAndroidNetworkAttendee(wfd.getmNetworkNumber(), -1);
                            }
                        } else {
                            lstWfd = response.body().getWFDs();
                            // An empty list with code 1 does nothing.
                            if (lstWfd.size() > 0) {
                                WFD tempWfd = null;
                                for (WFD wfd1 : lstWfd) {
                                    if (TextUtils.equals(wfd1.getmNetworkNumber(), netWorkNumer)) {
                                        tempWfd = wfd1;
                                        break;
                                    }
                                }

                                if (tempWfd == null) {
                                    // This device's network is not among them: nothing to step or close.
                                } else if (tempWfd.getmTotalAttendee() > 0) {
                                    StepperAndroidNetworkAttendee(netWorkNumer, -1);
                                } else {
                                    closeNetWork(mEventId, netWorkNumer);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Throwable t) {

            }
        });
    }

    /**
     * The backend quit is sent only with a logged-in user and an attendee id other than -1; the
     * request carries the event id, attendee id and the user's token.
     */
    private void QuitEvent(long eventId, int mAttendeeId) {

        if (mCommonKits.getCurrentUser() != null && mAttendeeId != -1) {
            //Quit event
            JsonObject quitEvent = new JsonObject();
            quitEvent.addProperty("event_id", eventId);
            quitEvent.addProperty("attendee_id", mAttendeeId);
            quitEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
            Call<QuitEventResult> quitEventResultCall = mCalnoRexAPIService.QuitEventByEventId(quitEvent);
            quitEventResultCall.enqueue(new Callback<QuitEventResult>() {
                @Override
                public void onResponse(Call<QuitEventResult> call, Response<QuitEventResult> response) {
                    if (response.body() == null) {
                        try {
                            response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Only result code 1 triggers the P2P teardown; any other code leaves the
                        // group in place.
                        if (response.body().getCode() == 1) {
                            //remove p2p group (through this activity when it was destroyed and no
                            // home activity came after it: the teardown uses the app's P2P manager)
                            (mApp.mHomeActivity != null ? mApp.mHomeActivity : MainActivity.this).cancelDisconnect();
                        }
                    }
                }

                @Override
                public void onFailure(Call<QuitEventResult> call, Throwable t) {
                    // A network failure is only printed, so the P2P group stays up in that case.
                    t.printStackTrace();
                }
            });
        } else {
            // Without a user or an attendee id, the P2P teardown runs at once through the
            // registered home activity, with no backend call.
            mApp.mHomeActivity.cancelDisconnect();
        }
    }

    /**
     * Does nothing without a logged-in user. Otherwise it marks the chat group closed and closes
     * BLE. A server closes its network record, stops its BtNode (which must already be set) and
     * forgets its current WFD, while a client steps down or closes its network through
     * quitNetWork. QuitEvent is called last.
     */
    public void quitEventLoginned(long eventId, int mAttendeeId, String netWorkNumber) {
        if (mCommonKits.getCurrentUser() != null) {
            SharedPreferencesUtils.putBoolean(MainActivity.this, "isChatGroupOpen", false);
            BLEUtil.getInstance(MainActivity.this).closeBLE();
            if (mApp.mIsServer) {
                closeNetWork(eventId, netWorkNumber);
                btNode.stop();
                mCurrentWFD = null;
            } else {
                quitNetWork(eventId, netWorkNumber);
            }

            QuitEvent(eventId, mAttendeeId);
        }
    }

    /**
     * Skips the backend network bookkeeping entirely; only a server stops its BtNode. QuitEvent
     * then decides from the user and the attendee id whether the backend is called.
     */
    public void quitEventAnonymous(long eventId, int mAttendeeId) {

        SharedPreferencesUtils.putBoolean(MainActivity.this, "isChatGroupOpen", false);
        BLEUtil.getInstance(MainActivity.this).closeBLE();
        if (mApp.mIsServer) {
            btNode.stop();
        }

        QuitEvent(eventId, mAttendeeId);
    }

    /**
     * Builds a fresh conversation row with chat type 7 rather than editing c; c supplies only the
     * old unread count. For example, with 4 unread and ChatGroup not on top the new count is 5,
     * and the conversation list is notified whenever it is registered.
     */
    private void updateConversation(MessageRow row, Conversation c) {
        if (row.mEventId != -1) {
            Conversation conversation = new Conversation();
            conversation.setConversationId(String.valueOf(row.mEventId));
            conversation.setChatType(7);
            conversation.setUserName(row.mSendUser);
            conversation.setContent(row.mMsg);
            conversation.setUserNickName(eventName);
            conversation.setChatTime(row.mTime);

            // No unread messages while the chat group is in front
            if (ActivityUtil.isTopActivy(MainActivity.this, "ChatGroup")) {
                conversation.setUnReadCount(0);
            } else {
                conversation.setUnReadCount(c.getUnReadCount() + 1);
            }
            // Each update stamps the row with the transfer UUID stored for the current event.
            conversation.setTransferServiceUUID(SharedPreferencesUtils.getString(MainActivity.this, "currenteventuuid"));
            mEaseCommon.UpdtaeConversation(conversation);

            if (mApp.friendMessageListActivity != null) {
                mApp.friendMessageListActivity.NotificationNewMessageIn(conversation);
            }
        }
    }

    /**
     * Same row layout as updateConversation, starting at one unread message; unlike the update,
     * the conversation list is notified only when ChatGroup is not on top.
     */
    private void insertConversation(MessageRow row) {
        if (row.mEventId != -1) {

            Conversation conversation = new Conversation();
            conversation.setConversationId(String.valueOf(row.mEventId));
            conversation.setChatType(7);
            conversation.setUserName(row.mSendUser);
            conversation.setContent(row.mMsg);
            conversation.setUserNickName(eventName);
            conversation.setChatTime(row.mTime);

            // No unread messages while the chat group is in front
            if (ActivityUtil.isTopActivy(MainActivity.this, "ChatGroup")) {
                conversation.setUnReadCount(0);
            } else {
                conversation.setUnReadCount(1);
            }
            conversation.setTransferServiceUUID(SharedPreferencesUtils.getString(MainActivity.this, "currenteventuuid"));
            mEaseCommon.InsertConversation(conversation);

            if (mApp.friendMessageListActivity != null && !ActivityUtil.isTopActivy(MainActivity.this, "ChatGroup"))
                mApp.friendMessageListActivity.NotificationNewMessageIn(conversation);
        }
    }

    /**
     * Forwards to the registered listener, so setLoadUserThumbnailListener must have been called
     * first.
     */
    public void loadUserThumbnail() {
        mLoadUserThumbnailListener.loadLocalUserInfo();
    }

    public void setLoadUserThumbnailListener(OnLoadUserThumbnailListener loadUserThumbnailListener) {
        this.mLoadUserThumbnailListener = loadUserThumbnailListener;
    }

    /**
     * Forwards the new event to the registered listener, so setAfterEventCreatedListener must have
     * been called first.
     */
    public void notifyNewEventCreated(Event newEvent) {
        mAfterEventCreatedListener.afterEventCreated(newEvent);
    }

    public void setAfterEventCreatedListener(AfterEventCreatedListener afterEventCreatedListener) {
        this.mAfterEventCreatedListener = afterEventCreatedListener;
    }
}
