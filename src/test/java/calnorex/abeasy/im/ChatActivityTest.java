/*
 * Exercises ChatActivity against EMClient. open signs out, signs in the given account and builds
 * the screen with the peer id, chat type and names as extras, so whichever account opened last is
 * the one signed in. The one-to-one test sends as one account, then opens the friend's screen and
 * waits for the message to arrive there. The room test pauses the friend's screen and sends as the
 * other account. It then resumes the friend's screen and signs the friend back in before waiting.
 */
package calnorex.abeasy.im;

import static calnorex.abeasy.im.ImTests.FRIEND;
import static calnorex.abeasy.im.ImTests.ME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatActivity;

/** The chat screen, one-to-one and chat room. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static ActivityController<ChatActivity> open(String account, String userId, int chatType, String nickName, String userName) {
        // EMClient holds one session, so signing out first switches it to the account being
        // opened.
        EMClient.getInstance().logout(true);
        EMClient.getInstance().login(account, "123456", ImTests.NOTHING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", userId).putExtra("chatType", chatType)
                .putExtra("nickName", nickName).putExtra("userName", userName);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_text_chat_message)).setText(text);
        chat.findViewById(R.id.button_chat_send).performClick();
        // Idles the main looper so the UI work posted by the send has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView rows(ChatActivity chat) {
        return chat.findViewById(R.id.list_view_chat_message);
    }

    @Test
    public void sendsTypedTextToTheFriendAndNotEmptyText() throws Exception {
        ImTests.signIn();
        ChatActivity mine = open(ME, FRIEND, 1, "小红", "小明").get();
        assertEquals("小红", ((Toolbar) mine.findViewById(R.id.tool_bar_chat)).getTitle());
        send(mine, "");
        // Empty text adds no row.
        assertEquals(0, rows(mine).getCount());
        send(mine, "在吗");
        // A row reads as the userName extra, a colon and the text, and the input is cleared after
        // the send.
        assertEquals("小明: 在吗", rows(mine).getItemAtPosition(0));
        assertEquals("", ((EditText) mine.findViewById(R.id.edit_text_chat_message)).getText().toString());

        ChatActivity friends = open(FRIEND, ME, 1, "小明", "小红").get();
        TestSupport.waitFor("the message at the friend", () -> rows(friends).getCount() == 1);
        assertEquals("小明: 在吗", rows(friends).getItemAtPosition(0));
    }

    @Test
    public void roomMessagesReachTheOtherMembers() throws Exception {
        ImTests.signIn();
        // Chat type 3 with the room id. The friend's screen is opened first and paused so it sits
        // in the background while the other account sends.
        ActivityController<ChatActivity> friends = open(FRIEND, "room_test", 3, "聊天室", "小红");
        friends.pause();
        ChatActivity mine = open(ME, "room_test", 3, "聊天室", "小明").get();
        send(mine, "大家好");

        friends.resume();
        EMClient.getInstance().logout(true);
        // Signing the friend back in is needed because opening the other screen switched the
        // session to ME.
        EMClient.getInstance().login(FRIEND, "123456", ImTests.NOTHING);
        TestSupport.waitFor("the room message", () -> rows(friends.get()).getCount() == 1);
        // In the room the row prefix is the sender's account id, not the userName extra.
        assertEquals(ME + ": 大家好", rows(friends.get()).getItemAtPosition(0));
    }
}
