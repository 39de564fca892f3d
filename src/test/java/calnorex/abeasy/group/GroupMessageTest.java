/*
 * Feeds length-prefixed MessageRow frames into the simulated peer socket and checks what happens
 * to them: stored by timestamp, listed, recorded as a conversation and written back out to the
 * link. Incoming frames are handled off the test thread, so every test polls the store with
 * TestSupport.waitFor before asserting. Timestamps act as message keys: a repeated timestamp is
 * expected to be dropped. A frame for another event id is expected not to be stored.
 */
package calnorex.abeasy.group;

import static calnorex.abeasy.group.GroupTests.UUID_101;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.utils.Common;

/** A group message from a phone link. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {

    @Test
    public void frameFromPeerIsStoredListedShownAndRelayedOnce() throws Exception {
        MainActivity main = GroupTests.openMain();
        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        BluetoothSocket link = GroupTests.peerLink(UUID_101);
        Common common = new Common(main);

        // The frame is for event 101, written on that event's own link while its group is open.
        GroupTests.writeFrame(link, GroupTests.row(101, "ts-1", "大家好"));
        TestSupport.waitFor("the message stored", () -> common.IsExistsEventMessage("ts-1"));

        ListView list = (ListView) group.findViewById(R.id.chat_group_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("大家好", ((EventMessage) list.getAdapter().getItem(0)).getMessageContent());

        // The frame also creates one conversation row. Its id is the event id as text, its chat
        // type is 7, its nickname is the event name and its transfer service UUID is the link's.
        List<Conversation> conversations = new EaseCommon(main).GetConversationList(1);
        assertEquals(1, conversations.size());
        assertEquals("101", conversations.get(0).getConversationId());
        assertEquals(7, conversations.get(0).getChatType());
        assertEquals("天安门广场聚会", conversations.get(0).getUserNickName());
        assertEquals(UUID_101, conversations.get(0).getTransferServiceUUID());

        // The received frame is expected to go back out on the link. readFrame polls until the
        // four length bytes are readable.
        MessageRow relayed = GroupTests.readFrame(link);
        assertEquals("ts-1", relayed.mTimeStamp);
        assertEquals("大家好", relayed.mMsg);

        // the same frame again is dropped; the next one is taken
        GroupTests.writeFrame(link, GroupTests.row(101, "ts-1", "大家好"));
        // Both frames travel down the same stream in order. Waiting for ts-2 therefore means the
        // repeated ts-1 was already handled, so the count of 2 shows it was dropped.
        GroupTests.writeFrame(link, GroupTests.row(101, "ts-2", "在哪里"));
        TestSupport.waitFor("the next message", () -> common.IsExistsEventMessage("ts-2"));
        assertEquals(2, common.GetEventMessageList(101, 1).size());
        assertEquals(2, list.getAdapter().getCount());
        // The next frame written out is ts-2, so the repeated frame was not relayed either.
        assertEquals("ts-2", GroupTests.readFrame(link).mTimeStamp);
    }

    @Test
    public void ownNicknameBeforeThisDeviceIsKnownIsTaken() throws Exception {
        MainActivity main = GroupTests.openMain();
        // A user is logged in before the link exists, and the row below carries a sender nickname.
        // The test passes only if the frame is still stored; otherwise waitFor fails.
        GroupTests.login("13800000001");
        GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        BluetoothSocket link = GroupTests.peerLink(UUID_101);

        MessageRow row = GroupTests.row(101, "ts-1", "我也在");
        row.mSendUser = "小明";
        GroupTests.writeFrame(link, row);
        TestSupport.waitFor("the message stored", () -> new Common(main).IsExistsEventMessage("ts-1"));
    }

    @Test
    public void frameWhileTheGroupIsInTheBackgroundBringsItBack() throws Exception {
        MainActivity main = GroupTests.openMain();
        // The group is built through a controller so it can be paused and stopped, putting it in
        // the background before the frame arrives.
        ActivityController<ChatGroup> group = Robolectric.buildActivity(ChatGroup.class,
                GroupTests.groupIntent(101, "天安门广场聚会", UUID_101, -1)).setup();
        group.pause().stop();
        BluetoothSocket link = GroupTests.peerLink(UUID_101);

        GroupTests.writeFrame(link, GroupTests.row(101, "ts-1", "大家好"));
        TestSupport.waitFor("the message stored", () -> new Common(main).IsExistsEventMessage("ts-1"));
        // A frame arriving in the background is expected to start ChatGroup again. The intent
        // carries an Event extra with event 101's id, name and UUID.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatGroup.class.getName(), opened.getComponent().getClassName());
        Event event = (Event) opened.getSerializableExtra("Event");
        assertEquals(101, event.getmId());
        assertEquals("天安门广场聚会", event.getmEventName());
        assertEquals(UUID_101, event.getmTransferServiceUUID());
        assertEquals("ts-1", GroupTests.readFrame(link).mTimeStamp);
    }

    @Test
    public void frameOfAnotherEventIsNotTaken() throws Exception {
        MainActivity main = GroupTests.openMain();
        GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        BluetoothSocket link = GroupTests.peerLink(UUID_101);

        // The event-104 frame goes first, so waiting for the event-101 frame after it ensures
        // ts-other was already handled when its absence is checked.
        GroupTests.writeFrame(link, GroupTests.row(104, "ts-other", "别处"));
        GroupTests.writeFrame(link, GroupTests.row(101, "ts-here", "这里"));
        Common common = new Common(main);
        TestSupport.waitFor("the event's message", () -> common.IsExistsEventMessage("ts-here"));
        assertTrue(!common.IsExistsEventMessage("ts-other"));
    }
}
