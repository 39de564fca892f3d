/*
 * Exercises FriendMessageListActivity's conversation list against the local EaseCommon store. Each
 * test signs in and writes rows straight into the store with store(). It then builds the activity
 * and waits for the RecyclerView to show those rows. From there it drives long-press deletion
 * through the dialog's delete view, taps that start ChatActivity, and new IM messages sent from
 * other seed accounts through ImTests.sendAs. row reads a bound cell by adapter position, while
 * onScreen reads cells in on-screen child order, which is what the reordering test relies on.
 */
package calnorex.abeasy.im;

import static calnorex.abeasy.im.ImTests.FRIEND;
import static calnorex.abeasy.im.ImTests.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.TimeZone;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.MessageListFragment;

/** The conversation list. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    /**
     * Writes a one-to-one conversation (chat type 1) whose time lies `ago` milliseconds in the
     * past, formatted by MessageListFragment.getDateToString. For example, ago = 86400000 gives a
     * time one day earlier.
     */
    private static void store(EaseCommon store, String account, String content, long ago) {
        Conversation c = new Conversation();
        c.setConversationId(account);
        c.setUserName(account);
        c.setChatType(1);
        c.setContent(content);
        c.setChatTime(MessageListFragment.getDateToString(System.currentTimeMillis() - ago));
        store.InsertConversation(c);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so callers
     * first wait until that row is on screen.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void newestFirstDeletesOnLongPressTakesNewMessageAndTapOpensChat() throws Exception {
        ImTests.signIn();
        EMClient.getInstance().login(ME, "123456", ImTests.NOTHING);
        EaseCommon store = new EaseCommon(RuntimeEnvironment.getApplication());
        // The older row is stored first and sits two days back, and the newer one sits one day
        // back. Newer on top therefore cannot come from insertion order alone.
        store(store, "10000003", "older", 2 * 86400000L);
        store(store, FRIEND, "newer", 86400000L);

        FriendMessageListActivity activity = Robolectric.buildActivity(FriendMessageListActivity.class).setup().get();
        TestSupport.waitFor("the list", () -> ((RecyclerView) activity.findViewById(R.id.recycler_view_friend_list)).getChildCount() == 2);
        RecyclerView list = activity.findViewById(R.id.recycler_view_friend_list);
        assertEquals("newer", row(list, 0, R.id.text_view_content));
        // store sets no nickname, so this row's name cell shows the account itself.
        assertEquals("10000003", row(list, 1, R.id.text_view_nick_name));

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // The long press opens a dialog. Clicking its message_delete view must remove the row from
        // both the adapter and the store, which the two checks after the wait confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        TestSupport.waitFor("the deletion", () -> list.getChildCount() == 1);
        assertNull(store.getConversation("10000003"));

        // The new row's name cell is checked against this nickname from
        // BaseAppliaction.userNickNameHashMap, so the send waits until the map holds it.
        TestSupport.waitFor("the friend list", () -> "老王".equals(BaseAppliaction.userNickNameHashMap.get("10000004")));
        ImTests.sendAs("10000004", ME, () -> EMMessage.createTxtSendMessage("新消息", ME));
        TestSupport.waitFor("the new row", () -> list.getChildCount() == 2);
        assertEquals("新消息", row(list, 0, R.id.text_view_content));
        assertEquals("老王", row(list, 0, R.id.text_view_nick_name));
        // The new conversation takes the top with one unread message, which pushes FRIEND's row
        // down to position 1.
        assertEquals("1", row(list, 0, R.id.text_view_unread_count));

        // FRIEND's row now sits at position 1. The tap must start ChatActivity with that
        // conversation's userId and chatType, not those of the row's earlier position.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));

        // the row below the new one was bound at the top: its long press still deletes its own conversation
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        TestSupport.waitFor("the second deletion", () -> list.getChildCount() == 1);
        // Both earlier rows are now deleted, so only the 10000004 conversation is left.
        assertNull(store.getConversation(FRIEND));
    }

    /** The rows as they stand on screen, top first: "name: text" */
    private static String[] onScreen(RecyclerView list) {
        // Children are read by index, so the array follows what is drawn rather than the adapter's
        // positions.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.text_view_nick_name)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.text_view_content)).getText();
        }
        return rows;
    }

    /** A group row's time, as MainActivity stores it: MessageRow's GMT time */
    private static String groupTime(long ago) {
        // The group form is a GMT "yyyy-MM-dd HH:mm:ss" string, unlike the local form store()
        // writes. TimeMessageComparator reads type 7 times as GMT, so both forms sort on one
        // timeline.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() - ago));
    }

    @Test
    public void laterMessageOfALowerRowBringsItToTheTopOnScreen() throws Exception {
        ImTests.signIn();
        EMClient.getInstance().login(ME, "123456", ImTests.NOTHING);
        EaseCommon store = new EaseCommon(RuntimeEnvironment.getApplication());
        store(store, FRIEND, "一", 3600000L);
        store(store, "10000003", "二", 2 * 3600000L);
        store(store, "10000004", "三", 3 * 3600000L);
        Conversation group = new Conversation();
        group.setConversationId("101");
        group.setUserName("小红");
        group.setUserNickName("天安门广场聚会");
        // Chat type 7 marks the group row. Its name cell shows userNickName, not userName, as the
        // expected row text below confirms.
        group.setChatType(7);
        group.setContent("四");
        // Four hours back makes this the oldest of the four rows, so it starts at the bottom.
        group.setChatTime(groupTime(4 * 3600000L));
        store.InsertConversation(group);

        FriendMessageListActivity activity = Robolectric.buildActivity(FriendMessageListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_friend_list);
        // Both waits are needed: the four rows must be drawn, and 10000004's nickname must be
        // loaded because the expected top row uses it.
        TestSupport.waitFor("the list", () -> list.getChildCount() == 4);
        TestSupport.waitFor("the friend list", () -> "老王".equals(BaseAppliaction.userNickNameHashMap.get("10000004")));

        // an IM message from the third row's sender
        ImTests.sendAs("10000004", ME, () -> EMMessage.createTxtSendMessage("又来了", ME));
        TestSupport.waitFor("the sender's row on top", () -> "老王: 又来了".equals(onScreen(list)[0]));
        // Only the sender's row moves; the other three keep their relative order below it.
        assertEquals(Arrays.asList("老王: 又来了", "10000002: 一", "10000003: 二", "天安门广场聚会: 四"),
                Arrays.asList(onScreen(list)));

        // a second group message, a minute later, as MainActivity hands it on
        group.setContent("五");
        // A negative ago places the time one minute in the future, so it is newer than the message
        // just received.
        group.setChatTime(groupTime(-60000L));
        // The same group object is passed in, and its existing row moves to the top instead of a
        // fifth row being added. The list stays at four.
        activity.NotificationNewMessageIn(group);
        TestSupport.waitFor("the event's row on top", () -> "天安门广场聚会: 五".equals(onScreen(list)[0]));
        assertEquals(Arrays.asList("天安门广场聚会: 五", "老王: 又来了", "10000002: 一", "10000003: 二"),
                Arrays.asList(onScreen(list)));
    }

    @Test
    public void tapWhileSignedOutOfImSignsInAsTheUser() throws Exception {
        ImTests.signIn();
        // Unlike the other tests, this one makes no IM login. signIn only stores the backend user
        // and creates the IM accounts.
        store(new EaseCommon(RuntimeEnvironment.getApplication()), FRIEND, "你好", 3600000L);
        FriendMessageListActivity activity = Robolectric.buildActivity(FriendMessageListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_friend_list);
        TestSupport.waitFor("the list", () -> list.getChildCount() == 1);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with getNextStartedActivity.
        TestSupport.waitFor("the chat", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FRIEND, shadowOf(activity).getNextStartedActivity().getStringExtra("userId"));
        // createTxtSendMessage fills the sender from the signed-in IM account. ME here shows that
        // the tap signed IM in as the stored user.
        assertEquals(ME, EMMessage.createTxtSendMessage("", FRIEND).getFrom());
    }

    @Test
    public void afterDeletingEveryRowAndAPauseAMessageMakesOneRowWithOneUnread() throws Exception {
        ImTests.signIn();
        EMClient.getInstance().login(ME, "123456", ImTests.NOTHING);
        store(new EaseCommon(RuntimeEnvironment.getApplication()), FRIEND, "你好", 3600000L);
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<FriendMessageListActivity> screen = Robolectric.buildActivity(FriendMessageListActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler_view_friend_list);
        TestSupport.waitFor("the list", () -> list.getChildCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        // Deleting the only row empties the list, so the message below has to create a fresh row.
        TestSupport.waitFor("the deletion", () -> list.getChildCount() == 0);

        // partly covered by another window: paused and resumed, not stopped
        screen.pause().resume();
        ImTests.sendAs("10000004", ME, () -> EMMessage.createTxtSendMessage("又来了", ME));
        TestSupport.waitFor("the new row", () -> list.getChildCount() == 1);
        assertEquals("又来了", row(list, 0, R.id.text_view_content));
        // An unread count of 1 shows the new row counts only the one message received after the
        // deletion.
        assertEquals("1", row(list, 0, R.id.text_view_unread_count));
    }

    @Test
    public void longPressAfterScrollingDeletesThePressedRow() throws Exception {
        ImTests.signIn();
        EaseCommon store = new EaseCommon(RuntimeEnvironment.getApplication());
        // Twelve conversations, accounts 10000010 to 10000021, each i hours old. 10000010 is the
        // newest, and 10000021 is the oldest at adapter position 11.
        for (int i = 10; i < 22; i++) {
            store(store, "100000" + i, "第" + i, i * 3600000L);
        }
        FriendMessageListActivity activity = Robolectric.buildActivity(FriendMessageListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_friend_list);
        TestSupport.waitFor("the list", () -> list.getChildCount() > 0);
        // The pressed row is bound only after this scroll, so the long press hits a holder bound
        // after scrolling.
        list.scrollToPosition(11);
        TestSupport.waitFor("the last row", () -> list.findViewHolderForAdapterPosition(11) != null);

        list.findViewHolderForAdapterPosition(11).itemView.performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();
        // Position 11 holds the oldest account, 10000021, so that is the conversation that must
        // disappear.
        TestSupport.waitFor("the deletion", () -> store.getConversation("10000021") == null);
        // Eleven of the twelve stored conversations remain, so only the pressed row was deleted.
        assertEquals(11, store.GetConversationList(1).size());
    }
}
