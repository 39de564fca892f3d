/*
 * Drives entering an event from two places: the event list pop-up, after logging in seed user 1,
 * and the map's markers as a guest. After each tap, next() polls the shadow activity for the
 * started intent. The test then checks its target, ChatGroup or ChatActivity, and its extras:
 * event id, attendee id, chat type, room id and user name. A password event shows an AlertDialog,
 * whose field error is checked for empty and wrong input before the right password opens the
 * group.
 */
package calnorex.abeasy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.Event;

/** Entering an event from the list pop-up or the map: open or with a password, phone group or IM room. */
@RunWith(RobolectricTestRunner.class)
public class EnterEventTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /**
     * Waiting for three markers at LAT, LON ensures the nearby events are loaded before any list
     * cell or marker is tapped.
     */
    private void startNearEvents() throws Exception {
        activity = MapScreen.start();
        MapScreen.locate(MapScreen.LAT, MapScreen.LON, "nearby events", () -> MapScreen.markers(activity).size() == 3);
    }

    private void openListLoggedIn() throws Exception {
        MapScreen.logIn("13800000001");
        startNearEvents();
        list = EventListTest.openList(activity);
    }

    /**
     * Clicks the background image of every cell whose name matches. A name that no cell shows taps
     * nothing.
     */
    private void tap(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (EventListTest.name(list, i).equals(name)) {
                MapScreen.click(list.getChildAt(i).findViewById(R.id.image_view_event_bg));
            }
        }
    }

    /** Taps the cell of the named event and waits for the screen it opens */
    private Intent enter(String name, String what) {
        tap(name);
        return next(what);
    }

    private Intent next(String what) {
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes it from the queue, so it has to be kept on the pass that first sees it.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void loggedInEntersPhoneGroupAndChatRoom() throws Exception {
        openListLoggedIn();
        Intent group = enter("天安门广场聚会", "ChatGroup");
        assertEquals(ChatGroup.class.getName(), group.getComponent().getClassName());
        assertEquals(101L, ((Event) group.getSerializableExtra("Event")).getmId());
        // joined on the server: the attendee goes along
        assertNotEquals(-1, group.getIntExtra("AttendeeId", -1));

        Intent room = enter("王府井聊天室", "ChatActivity");
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        // Chat type 3 and the room id mark the chat-room event, and the user name passed is the
        // logged-in user's.
        assertEquals(3, room.getIntExtra("chatType", 0));
        assertEquals("room_wangfujing", room.getStringExtra("userId"));
        assertEquals("小明", room.getStringExtra("userName"));
    }

    @Test
    public void passwordIsAskedEmptyWrongThenRight() throws Exception {
        openListLoggedIn();
        tap("故宫密室");
        TestSupport.waitFor("password dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password EditText is the first child of the dialog's appcompat custom view
        // container.
        EditText password = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);

        MapScreen.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Pressing the positive button with an empty field sets an error and keeps the dialog, so
        // the same button and field are used again below.
        assertEquals(activity.getString(R.string.error_msg_miss_required_field), String.valueOf(password.getError()));
        password.setText("1234");
        MapScreen.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("密码错误", String.valueOf(password.getError()));
        // A wrong password starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("8888");
        MapScreen.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The right password opens event 102's group.
        assertEquals(102L, ((Event) next("ChatGroup").getSerializableExtra("Event")).getmId());
    }

    @Test
    public void guestEntersFromTheMap() throws Exception {
        startNearEvents();

        // an event without a picture opens from its marker, without joining on the server
        MapScreen.tapMarker(activity, "活动!101");
        Intent group = next("ChatGroup");
        assertEquals(101L, ((Event) group.getSerializableExtra("Event")).getmId());
        // Unlike the logged-in list path, which passes an AttendeeId, a guest entry carries none.
        assertFalse(group.hasExtra("AttendeeId"));

        // one with a picture shows it in an info window, which opens the chat room as a guest
        MapScreen.tapMarker(activity, "活动!103");
        MapScreen.tapInfoWindow(activity);
        Intent room = next("ChatActivity");
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("room_wangfujing", room.getStringExtra("userId"));
        // A guest enters the room with an empty user name.
        assertEquals("", room.getStringExtra("userName"));
    }
}
