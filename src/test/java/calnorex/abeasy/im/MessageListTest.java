package calnorex.abeasy.im;

import static calnorex.abeasy.im.ImTests.FRIEND;
import static calnorex.abeasy.im.ImTests.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.MessageListFragment;

/** Job 11: the conversation list. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    private static void store(EaseCommon store, String account, String content, long ago) {
        Conversation c = new Conversation();
        c.setConversationId(account);
        c.setUserName(account);
        c.setChatType(1);
        c.setContent(content);
        c.setChatTime(MessageListFragment.getDateToString(System.currentTimeMillis() - ago));
        store.InsertConversation(c);
    }

    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void newestFirstDeletesOnLongPressTakesNewMessageAndTapOpensChat() throws Exception {
        ImTests.signIn();
        EMClient.getInstance().login(ME, "123456", ImTests.NOTHING);
        EaseCommon store = new EaseCommon(RuntimeEnvironment.getApplication());
        store(store, "10000003", "older", 2 * 86400000L);
        store(store, FRIEND, "newer", 86400000L);

        FriendMessageListActivity activity = Robolectric.buildActivity(FriendMessageListActivity.class).setup().get();
        TestSupport.waitFor("the list", () -> ((RecyclerView) activity.findViewById(R.id.recycler_view_friend_list)).getChildCount() == 2);
        RecyclerView list = activity.findViewById(R.id.recycler_view_friend_list);
        assertEquals("newer", row(list, 0, R.id.text_view_content));
        assertEquals("10000003", row(list, 1, R.id.text_view_nick_name));

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        TestSupport.waitFor("the deletion", () -> list.getChildCount() == 1);
        assertNull(store.getConversation("10000003"));

        TestSupport.waitFor("the friend list", () -> "老王".equals(BaseAppliaction.userNickNameHashMap.get("10000004")));
        ImTests.sendAs("10000004", ME, () -> EMMessage.createTxtSendMessage("新消息", ME));
        TestSupport.waitFor("the new row", () -> list.getChildCount() == 2);
        assertEquals("新消息", row(list, 0, R.id.text_view_content));
        assertEquals("老王", row(list, 0, R.id.text_view_nick_name));
        assertEquals("1", row(list, 0, R.id.text_view_unread_count));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));

        // the row below the new one was bound at the top: its long press still deletes its own conversation
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        TestSupport.waitFor("the second deletion", () -> list.getChildCount() == 1);
        assertNull(store.getConversation(FRIEND));
    }
}
