/*
 * Shows one Hyphenate conversation, either with one user or in a chat room, and sends typed text
 * into it. onCreate reads the intent extras, builds the toolbar, list and send button, and joins
 * the room first when chatType is 3. sendTextMessage sends a message and echoes it into the list
 * at once. A message listener exists only between onResume and onPause; it filters each incoming
 * batch down to this conversation and appends it to the same adapter, so messages that arrive
 * while the screen is paused are not listed here.
 */
package calnorex.abeasy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import calnorex.abeasy.R;
import calnorex.abeasy.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面: 单聊 (chatType 1, userId 为对方账号) 或聊天室 (chatType 3, userId 为聊天室 id)。
 * 显示打开期间收到的本会话消息, 发送输入的文字。
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * The peer's account or the room id, depending on chatType; it is both the send target and the
     * filter for incoming messages.
     */
    private String userId;
    /**
     * Defaults to 1 when the extra is absent; only the value 3 is treated specially, and every
     * other value behaves as a one-to-one chat.
     */
    private int chatType;
    /**
     * Toolbar title, and in a single chat the label for the peer's messages.
     */
    private String nickName;
    /**
     * Label for this user's own sent lines.
     */
    private String userName;
    /**
     * Holds display lines of the form "name: text"; no history is loaded, so the list starts empty
     * each time the activity is created.
     */
    private ArrayAdapter<String> mMessageAdapter;
    private EditText mMessageEditText;
    /**
     * A new object on every onResume; onPause removes that same object, so listeners do not pile
     * up.
     */
    private EMMessageListener messageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_chat);
        userId = getIntent().getStringExtra("userId");
        chatType = getIntent().getIntExtra("chatType", 1);
        nickName = getIntent().getStringExtra("nickName");
        userName = getIntent().getStringExtra("userName");

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_chat);
        toolbar.setTitle(nickName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMessageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.list_view_chat_message)).setAdapter(mMessageAdapter);
        mMessageEditText = (EditText) findViewById(R.id.edit_text_chat_message);
        Button sendButton = (Button) findViewById(R.id.button_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage(mMessageEditText.getText().toString());
            }
        });

        // 聊天室: 进入后才收得到室内的消息
        if (chatType == 3) {
            // Joining is asynchronous; success is ignored, and a failure only shows a toast while
            // the screen stays open and can still send.
            EMClient.getInstance().chatroomManager().joinChatRoom(userId, new EMValueCallBack<EMChatRoom>() {
                @Override
                public void onSuccess(EMChatRoom value) {
                }

                @Override
                public void onError(int error, String errorMsg) {
                    ToastUtil.show(ChatActivity.this, getString(R.string.chat_join_room_failed));
                }
            });
        }
    }

    /**
     * 发送文字, 空的不发
     */
    private void sendTextMessage(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(content, userId);
        // Only a room needs its type set; any other message keeps the type the SDK's factory gives
        // it.
        if (chatType == 3) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        // The line is added as soon as sendMessage is called, without waiting for a result, e.g.
        // "me: hi", where "me" is the chat_me string used when userName is empty.
        mMessageAdapter.add((TextUtils.isEmpty(userName) ? getString(R.string.chat_me) : userName) + ": " + content);
        mMessageEditText.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(final List<EMMessage> messages) {
                // The adapter is only touched inside runOnUiThread, whatever thread delivers the
                // batch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (EMMessage message : messages) {
                            // 只显示本会话的消息: 聊天室看接收方, 单聊看发送方
                            boolean ours = chatType == 3
                                    ? message.getChatType() == EMMessage.ChatType.ChatRoom && TextUtils.equals(message.getTo(), userId)
                                    : message.getChatType() == EMMessage.ChatType.Chat && TextUtils.equals(message.getFrom(), userId);
                            // For example, in a single chat with userId "bob", a message from
                            // "carol" is skipped, and so is any room message.
                            if (!ours) {
                                continue;
                            }
                            // In a room each line shows the sender's account; in a single chat the
                            // nickname stands for the peer, with the account used when the
                            // nickname is empty.
                            String from = chatType == 3 || TextUtils.isEmpty(nickName) ? message.getFrom() : nickName;
                            // Non-text messages show as the type's enum name in brackets instead
                            // of their body.
                            String content = message.getType() == EMMessage.Type.TXT
                                    ? ((EMTextMessageBody) message.getBody()).getMessage()
                                    : "[" + message.getType().name() + "]";
                            mMessageAdapter.add(from + ": " + content);
                        }
                    }
                });
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageReadAckReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so no listener outlives the visible screen.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }
}
