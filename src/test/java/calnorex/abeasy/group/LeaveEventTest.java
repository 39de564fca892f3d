/*
 * Checks what leaving ChatGroup does to the event's WiFi Direct network, the server attendee and
 * the local flags. It covers a logged-in owner, a logged-in member, a member among other networks
 * while the map closes, and an anonymous user. Server state is read back through the Retrofit API:
 * alive lists the event's open networks, and quitAgain repeats the quit call. The tests take its
 * code 0 as proof that the attendee is already gone. Removal of the WiFi Direct group is seen only
 * in MainActivity's log, so groupRemoved scans ShadowLog for a line starting with "Disconnect
 * succeed".
 */
package calnorex.abeasy.group;

import static calnorex.abeasy.group.GroupTests.UUID_101;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pDevice;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.SharedPreferencesUtils;

/** Leaving an event, logged in or anonymous. */
@RunWith(RobolectricTestRunner.class)
public class LeaveEventTest {

    private static List<WFD> alive(long eventId) {
        try {
            // Wraps IOException unchecked so alive can be called inside waitFor lambdas.
            return GroupTests.api().GetAllAliveAndroidNetworksByEventId(eventId).execute().body().getWFDs();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean groupRemoved() {
        // Any matching item under the tag counts, including one logged earlier in the same test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            if (item.msg.startsWith("Disconnect succeed")) {
                return true;
            }
        }
        return false;
    }

    private static int join(User me) throws IOException {
        JsonObject join = new JsonObject();
        join.addProperty("event_id", 101);
        join.addProperty("token", me.getToken());
        // Joins event 101 with the user's token and returns the attendee id that is passed to
        // ChatGroup as AttendeeId.
        return GroupTests.api().JoinEventByEventId(join).execute().body().getAttendee().getmAttdeeeId();
    }

    private static Integer quitAgain(CalnoRexAPIService api, User me, int attendee) throws IOException {
        JsonObject quit = new JsonObject();
        quit.addProperty("event_id", 101);
        quit.addProperty("attendee_id", attendee);
        quit.addProperty("token", me.getToken());
        // Only the response code is returned; the tests compare it to 0.
        return api.QuitEventByEventId(quit).execute().body().getCode();
    }

    @Test
    public void groupOwnerLoggedInClosesTheNetworkQuitsAndRemovesTheGroup() throws Exception {
        MainActivity main = GroupTests.openMain();
        User me = GroupTests.login("13800000001");
        int attendee = join(me);
        // Reports a formed group with this device as owner before the group screen opens.
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, true);

        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, attendee);
        // Opening the group as owner is expected to create the event's network, which then shows
        // as the single alive entry.
        TestSupport.waitFor("the event's network", () -> main.mCurrentWFD != null);
        assertEquals(1, alive(101).size());

        group.findViewById(R.id.chat_group_leave).performClick();
        TestSupport.waitFor("the WiFi Direct group removed", LeaveEventTest::groupRemoved);
        assertTrue(group.isFinishing());
        assertNull(main.mCurrentWFD);
        // After leaving, the owner's network is gone from the server's alive list.
        assertTrue(alive(101).isEmpty());
        assertFalse(SharedPreferencesUtils.getBoolean(main, "isChatGroupOpen"));
        // the attendee is gone on the server: quitting again is refused
        assertEquals(Integer.valueOf(0), quitAgain(GroupTests.api(), me, attendee));
    }

    @Test
    public void memberLoggedInStepsTheNetworkDownOnLeaving() throws Exception {
        MainActivity main = GroupTests.openMain();
        GroupTests.login("13800000001");
        JsonObject create = new JsonObject();
        create.addProperty("event_id", 101);
        // The network is created on the server first and this device reports itself as a
        // non-owner. The number is kept to show at the end that the same record is still there.
        String number = GroupTests.api().CreateAndroidNetwork(create).execute().body().getWFD().getmNetworkNumber();
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, false);

        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        // The attendee count goes from 0 to 1 on opening and back to 0 after the back press. The
        // record itself stays alive, as the final number check shows.
        TestSupport.waitFor("joined the network", () -> alive(101).get(0).getmTotalAttendee() == 1);

        // Back press is expected to take the same leave path as the leave button.
        group.onBackPressed();
        TestSupport.waitFor("left the network", () -> alive(101).get(0).getmTotalAttendee() == 0);
        TestSupport.waitFor("the WiFi Direct group removed", LeaveEventTest::groupRemoved);
        assertEquals(number, alive(101).get(0).getmNetworkNumber());
    }

    @Test
    public void memberLeavingAmongOtherNetworksAsTheMapClosesQuitsAndRemovesTheGroup() throws Exception {
        ActivityController<MainActivity> map = GroupTests.openMainController();
        CalnoRexAPIService api = GroupTests.api();
        User me = GroupTests.login("13800000001");
        int attendee = join(me);
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, false);
        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, attendee);
        // runFor lets the opening work settle before the two other networks are created, so this
        // device joined neither of them.
        TestSupport.runFor(500);
        // two other phones open networks for the event; this one joined none
        JsonObject create = new JsonObject();
        create.addProperty("event_id", 101);
        api.CreateAndroidNetwork(create).execute();
        api.CreateAndroidNetwork(create).execute();

        group.findViewById(R.id.chat_group_leave).performClick();
        // The map is destroyed right after the click, yet the group must still be removed and the
        // attendee quit.
        map.pause().stop().destroy();
        TestSupport.waitFor("the WiFi Direct group removed", LeaveEventTest::groupRemoved);
        TestSupport.runFor(500);
        // Both other networks stay open, so leaving as a member closed no network this device did
        // not join.
        assertEquals(2, api.GetAllAliveAndroidNetworksByEventId(101).execute().body().getWFDs().size());
        assertEquals(Integer.valueOf(0), quitAgain(api, me, attendee));
    }

    @Test
    public void anonymousLeavesWithoutServerCallsAndRemovesTheGroup() throws Exception {
        MainActivity main = GroupTests.openMain();
        // No login here: the user is anonymous while owning the WiFi Direct group.
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, true);
        ChatGroup group = GroupTests.openGroup(101, "天安门广场聚会", UUID_101, -1);
        // Even without a login, opening the group as owner is expected to set mCurrentWFD.
        TestSupport.waitFor("the event's network", () -> main.mCurrentWFD != null);

        group.findViewById(R.id.chat_group_leave).performClick();
        TestSupport.waitFor("the WiFi Direct group removed", LeaveEventTest::groupRemoved);
        assertFalse(SharedPreferencesUtils.getBoolean(main, "isChatGroupOpen"));
        // the anonymous owner's network stays open on the server
        assertEquals(1, alive(101).size());
    }
}
