/*
 * Runs the offline group chat of one event. onCreate records the event as current in shared
 * preferences, replaces the home activity's Bluetooth node with one for the event's transfer UUID,
 * and starts serving the event over BLE. For any event but -1 it also looks up the event's network
 * number on the server. Sent text is stored locally, the list is reloaded from the store, and the
 * message is broadcast over the node, and over BLE too when this device serves. Incoming messages
 * reach the list when initListView runs again, for example through onNewIntent. leave() reports
 * the quit through the home activity, stops the node and finishes.
 */
package calnorex.abeasy.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.BLETransferData;
import calnorex.abeasy.model.BtNode;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The offline group chat of one event (event -1 is the red-light room): its messages go phone to
 * phone over the event's Bluetooth node and BLE. Back or the leave button leaves the event.
 */
public class ChatGroup extends AppCompatActivity {

    public static final String TAG = "ChatGroup";

    // The event's Bluetooth node, also MainActivity.btNode
    public BtNode mBtNode;

    /**
     * The application object shared with other screens; this activity registers itself there and
     * reads the home activity and WiFi Direct state from it.
     */
    private BaseAppliaction mApp;
    private Common mCommonKits;
    private Event mEvent;
    /**
     * From the "AttendeeId" extra, or -1 when it is absent, as with the intent from
     * BaseAppliaction.getLauchActivityIntent; it is passed unchanged to the quit calls.
     */
    private int mAttendeeId;
    // The event's network number on the server
    private String mNetworkNumber;

    private EditText mInput;
    private ListView mListView;
    /**
     * Backing list of the adapter; initListView refills it in place, so the adapter always sees
     * the same list object.
     */
    private final List<EventMessage> mMessages = new ArrayList<>();
    private ArrayAdapter<EventMessage> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group);

        mApp = (BaseAppliaction) getApplication();
        // Registered before any setup so code that reaches the application during setup finds this
        // screen.
        mApp.mChatActivity = this;
        mCommonKits = new Common(this);
        mEvent = (Event) getIntent().getSerializableExtra("Event");
        mAttendeeId = getIntent().getIntExtra("AttendeeId", -1);

        // The current event: incoming messages of other events are not taken
        SharedPreferencesUtils.putLong(this, "currenteventid", mEvent.getmId());
        // BLEUtil.receive tags incoming frames with "currenteventid", and getLauchActivityIntent
        // rebuilds the Event from "currenteventuuid", so both are written before the node and BLE
        // start.
        SharedPreferencesUtils.putString(this, "currenteventuuid", mEvent.getmTransferServiceUUID());
        SharedPreferencesUtils.putBoolean(this, "isChatGroupOpen", true);
        // Goes back to true only in leave().
        SharedPreferencesUtils.putBoolean(this, "hasQuitEvent", false);
        mApp.mHomeActivity.eventName = mEvent.getmEventName();

        // Only one node runs at a time: the previous event's node is stopped before the new one
        // takes its place in the home activity.
        if (mApp.mHomeActivity.btNode != null) {
            mApp.mHomeActivity.btNode.stop();
        }
        mBtNode = new BtNode(mEvent.getmTransferServiceUUID());
        mApp.mHomeActivity.btNode = mBtNode;
        mBtNode.start();
        // openBLE first closes any earlier BLE session, so only this event is served; whether
        // serving started shows in "isbleserver".
        BLEUtil.getInstance(this).openBLE(mEvent.getmTransferServiceUUID());

        ((TextView) findViewById(R.id.chat_group_title)).setText(mEvent.getmEventName());
        findViewById(R.id.chat_group_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        mInput = (EditText) findViewById(R.id.chat_group_input);
        findViewById(R.id.chat_group_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        mListView = (ListView) findViewById(R.id.chat_group_list);
        // simple_list_item_2 holds two TextViews; text1 is given so the default binding has a
        // target, and getView then overwrites both rows.
        mAdapter = new ArrayAdapter<EventMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                EventMessage message = getItem(position);
                TextView user = (TextView) view.findViewById(android.R.id.text1);
                user.setText(message.getSendUser());
                // Own messages (isSend 1) and received ones get different colours.
                user.setTextColor(ContextCompat.getColor(ChatGroup.this,
                        message.getIsSend() == 1 ? R.color.group_message_sent : R.color.group_message_received));
                ((TextView) view.findViewById(android.R.id.text2)).setText(contentOf(message));
                return view;
            }
        };
        mListView.setAdapter(mAdapter);
        // Runs after setAdapter because it notifies the adapter.
        initListView();

        // The red-light room has no network on the server
        if (mEvent.getmId() != -1) {
            // The number arrives asynchronously, and mNetworkNumber stays null until a callback
            // sets it.
            takeNetworkNumber();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With CLEAR_TOP and SINGLE_TOP an existing instance receives the intent here instead of
        // being recreated; the event is not replaced, only the list is reloaded from the store.
        initListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.mChatActivity = this;
        // isFocusChatActivity is true only between onResume and onPause.
        mApp.isFocusChatActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.isFocusChatActivity = false;
    }

    @Override
    public void onBackPressed() {
        // Back always leaves the event and never just closes the screen.
        leave();
    }

    /**
     * Shows the event's stored messages
     */
    public void initListView() {
        // The store's list for this event id, with the second argument 1 passed as is; a null
        // result leaves the list empty.
        List<EventMessage> messages = mCommonKits.GetEventMessageList(mEvent.getmId(), 1);
        mMessages.clear();
        if (messages != null) {
            mMessages.addAll(messages);
        }
        mAdapter.notifyDataSetChanged();
        // Scrolls to the newest message at the end of the list.
        mListView.setSelection(mMessages.size() - 1);
    }

    private String contentOf(EventMessage message) {
        // Types 3, 4 and 5 show a fixed label; text uses type 0 in sendText and BLEUtil.receive
        // and falls to the default, which shows its content. BLEUtil.receive gives pictures type
        // 3.
        switch (message.getMsgType()) {
            case 3:
                return getString(R.string.group_message_image);
            case 4:
                return getString(R.string.group_message_voice);
            case 5:
                return getString(R.string.group_message_video);
            default:
                return message.getMessageContent();
        }
    }

    /**
     * Stores the typed text and sends it to the event's phones
     */
    private void sendText() {
        // Trimmed, so text made only of spaces is not sent.
        String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        User user = mCommonKits.getCurrentUser();
        // This phone's name: the WiFi Direct device name when known, otherwise the model.
        String deviceName = mApp.mThisDevice != null ? mApp.mThisDevice.deviceName : Build.MODEL;

        MessageRow row = new MessageRow();
        row.mEventId = mEvent.getmId();
        // Milliseconds plus the first 8 characters of a random UUID, e.g. "1234-3f2a9c1b", so two
        // sends in the same millisecond still differ.
        row.mTimeStamp = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        row.mType = 0;
        row.mMsg = text;
        // The shown sender is the user's nickname when logged in, otherwise the device name.
        row.mSendUser = user != null ? user.getNickName() : deviceName;
        row.mSender = deviceName;

        EventMessage message = new EventMessage();
        message.setCreatedTime(new Date().toString());
        message.setEventId(row.mEventId);
        message.setIsSend(1);
        message.setMsgType(row.mType);
        message.setSendUser(row.mSendUser);
        message.setMessageContent(text);
        message.setTimeStamp(row.mTimeStamp);
        // Stored before sending, so the message is listed even when a broadcast fails.
        mCommonKits.InsertEventMessage(message);

        mInput.setText("");
        initListView();

        try {
            // A serialization failure is only printed; the BLE send below still runs.
            mBtNode.broadcastFrame(BytesUtil.toByteArray(row));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only a device whose BLE advertising has started notifies its BLE clients; the frame
        // carries type "TXT", the sender name and the text's bytes in the platform charset.
        if (SharedPreferencesUtils.getBoolean(this, "isbleserver")) {
            BLETransferData bleTransferData = new BLETransferData();
            bleTransferData.setTYPE("TXT");
            bleTransferData.setNAME(row.mSendUser);
            bleTransferData.setCONTENT(text.getBytes());
            BLEUtil.getInstance(this).sendMsg(bleTransferData);
        }
    }

    /**
     * The group owner opens the event's network; a member joins the alive one
     */
    private void takeNetworkNumber() {
        // The Retrofit service is built from the home activity's client and is also used by the
        // nested join call.
        final CalnoRexAPIService service = mApp.mHomeActivity.getRetrofit().create(CalnoRexAPIService.class);
        // mIsServer picks the role: the owner creates the network and stores its WFD in the home
        // activity, while a member takes an alive network.
        if (mApp.mIsServer) {
            JsonObject param = new JsonObject();
            param.addProperty("event_id", mEvent.getmId());
            if (mCommonKits.getCurrentUser() != null) {
                param.addProperty("token", mCommonKits.getCurrentUser().getToken());
            }
            service.CreateAndroidNetwork(param).enqueue(new Callback<CreateAndroidNetworkResult>() {
                @Override
                public void onResponse(Call<CreateAndroidNetworkResult> call, Response<CreateAndroidNetworkResult> response) {
                    // A missing body, a code other than 1, or a missing WFD leaves the number
                    // null.
                    if (response.body() != null && response.body().getCode() == 1 && response.body().getWFD() != null) {
                        mApp.mHomeActivity.mCurrentWFD = response.body().getWFD();
                        mNetworkNumber = response.body().getWFD().getmNetworkNumber();
                    }
                }

                @Override
                public void onFailure(Call<CreateAndroidNetworkResult> call, Throwable t) {
                    BaseAppliaction.PTPLog.d(TAG, "create network failed: " + t.getMessage());
                }
            });
        } else {
            service.GetAllAliveAndroidNetworksByEventId(mEvent.getmId()).enqueue(new Callback<GetAllAliveAndroidNetworksByEventIdResult>() {
                @Override
                public void onResponse(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Response<GetAllAliveAndroidNetworksByEventIdResult> response) {
                    if (response.body() != null && response.body().getCode() == 1
                            && response.body().getWFDs() != null && !response.body().getWFDs().isEmpty()) {
                        // When several networks are alive, the first in the list is used.
                        WFD wfd = response.body().getWFDs().get(0);
                        mNetworkNumber = wfd.getmNetworkNumber();
                        JsonObject para = new JsonObject();
                        para.addProperty("network_no", mNetworkNumber);
                        // Direction 1 is passed as is, and the response to this call is ignored.
                        para.addProperty("direction", 1);
                        service.StepperAndroidNetworkAttendee(para).enqueue(new Callback<StepperAndroidNetworkAttendeeResult>() {
                            @Override
                            public void onResponse(Call<StepperAndroidNetworkAttendeeResult> call, Response<StepperAndroidNetworkAttendeeResult> response) {
                            }

                            @Override
                            public void onFailure(Call<StepperAndroidNetworkAttendeeResult> call, Throwable t) {
                                BaseAppliaction.PTPLog.d(TAG, "join network failed: " + t.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Throwable t) {
                    BaseAppliaction.PTPLog.d(TAG, "no networks: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Leaves the event: the home activity quits it (on the server when logged in), the node stops
     */
    private void leave() {
        // The red-light room and anonymous users quit anonymously; only a logged-in user leaving a
        // real event passes the network number, which is still null if takeNetworkNumber has not
        // been answered yet.
        if (mEvent.getmId() != -1 && mCommonKits.getCurrentUser() != null) {
            mApp.mHomeActivity.quitEventLoginned(mEvent.getmId(), mAttendeeId, mNetworkNumber);
        } else {
            mApp.mHomeActivity.quitEventAnonymous(mEvent.getmId(), mAttendeeId);
        }
        // Only the node is stopped here; leave does not close BLE serving.
        mBtNode.stop();
        SharedPreferencesUtils.putBoolean(this, "hasQuitEvent", true);
        finish();
    }
}
