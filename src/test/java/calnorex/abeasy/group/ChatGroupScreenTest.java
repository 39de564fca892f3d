/*
 * Drives the ChatGroup screen under Robolectric and checks it against the local message store,
 * shared preferences and a Bluetooth link opened by GroupTests. The first test seeds one stored
 * message for event 101 and opens the group. It then sends through the input box, reads the
 * resulting frame off the peer socket and leaves. The second test opens the screen from a long
 * click on the map with no active network, and expects it to work under event id -1. Each test
 * starts with GroupTests.openMain, which must run before any group or link helper.
 */
package calnorex.abeasy.group;

import static calnorex.abeasy.group.GroupTests.UUID_101;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;

/** The group screen and the red-light room. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupScreenTest {

    /**
     * Sets the input text and clicks send. The tests read the adapter right after this returns,
     * without waiting, so they expect the send path to update the list during the click.
     */
    private static void type(ChatGroup group, String text) {
        ((EditText) group.findViewById(R.id.chat_group_input)).setText(text);
        group.findViewById(R.id.chat_group_send).performClick();
    }

    @Test
    public void listsTheEventsMessagesSendsToThePeersAndLeaves() throws Exception {
        MainActivity main = GroupTests.openMain();
        Common common = new Common(main);
        EventMessage earlier = new EventMessage();
        earlier.setEventId(101);
        earlier.setSendUser("小红");
        earlier.setMessageContent("早上好");
        // The message is stored before the screen opens, so the single adapter row asserted below
        // comes from loading the store, not from the link.
        common.InsertEventMessage(earlier);

        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        assertEquals("天安门广场聚会", ((TextView) group.findViewById(R.id.chat_group_title)).getText().toString());
        // Opening the group is expected to record its id under currenteventid and its name on
        // MainActivity.
        assertEquals(101, SharedPreferencesUtils.getLong(main, "currenteventid"));
        assertEquals("天安门广场聚会", main.eventName);
        ListView list = (ListView) group.findViewById(R.id.chat_group_list);
        assertEquals(1, list.getAdapter().getCount());

        // The link is fetched only after the screen is open, because peerLink polls until the
        // socket on the event's UUID is connected.
        BluetoothSocket link = GroupTests.peerLink(UUID_101);
        type(group, "我到了");
        assertEquals(2, list.getAdapter().getCount());
        EventMessage sent = (EventMessage) list.getAdapter().getItem(1);
        assertEquals(1, sent.getIsSend());
        assertEquals("我到了", sent.getMessageContent());
        MessageRow frame = GroupTests.readFrame(link);
        assertEquals("我到了", frame.mMsg);
        // The frame carries the same timestamp as the listed row, which ties the outgoing frame to
        // the message shown.
        assertEquals(sent.getTimeStamp(), frame.mTimeStamp);

        // Whitespace-only text must add nothing: the stored list for event 101 stays at 2, the
        // seeded message plus the one just sent.
        type(group, "   ");
        assertEquals(2, common.GetEventMessageList(101, 1).size());

        // Leaving is expected to finish the activity, clear isChatGroupOpen and close the peer
        // socket.
        group.findViewById(R.id.chat_group_leave).performClick();
        assertTrue(group.isFinishing());
        assertFalse(SharedPreferencesUtils.getBoolean(main, "isChatGroupOpen"));
        assertFalse(link.isConnected());
    }

    @Test
    public void redLightRoomOpensAndSendsWithoutANetwork() throws Exception {
        MainActivity main = GroupTests.openMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the connectivity manager report no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The room is opened by a long click on the map fragment's view. The started intent is
        // then built into a real ChatGroup so its screen can be checked.
        main.findViewById(R.id.fragment_map_calnorex).performLongClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        ChatGroup room = Robolectric.buildActivity(ChatGroup.class, opened).setup().get();
        assertEquals(main.getString(R.string.label_red_light_room),
                ((TextView) room.findViewById(R.id.chat_group_title)).getText().toString());
        // The room runs under event id -1, both in preferences and in the frame read at the end.
        assertEquals(-1, SharedPreferencesUtils.getLong(main, "currenteventid"));

        // The room's link uses its own fixed UUID rather than an event's UUID_101.
        BluetoothSocket link = GroupTests.peerLink("E20A39F4-73F5-4BC4-A12F-17D1AD07A961");
        type(room, "有人吗");
        List<EventMessage> stored = new Common(main).GetEventMessageList(-1, 1);
        assertEquals("有人吗", stored.get(0).getMessageContent());
        assertEquals(-1, GroupTests.readFrame(link).mEventId);
        // The test expects no WiFi Direct network record to be held while in the room.
        assertNull(main.mCurrentWFD);
    }
}
