/*
 * Checks MapFragment's switch between the online map and the offline panel heiwu_rl, driven by
 * Robolectric's ConnectivityManager shadow. network() rewrites the shadow's Wi-Fi and mobile
 * entries and its active network. A CONNECTIVITY_ACTION broadcast then makes the fragment's
 * receiver react. One test goes from offline to online, including the panel's button, which starts
 * ChatGroup with an event of id -1. The other restarts the activity and counts the registered
 * ConnectionChangeReceiver instances.
 */
package calnorex.abeasy.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.model.Event;

/** Without a network the map becomes the dark room, whose button opens the red-light room. */
@RunWith(RobolectricTestRunner.class)
public class DarkRoomTest {
    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState state = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Wi-Fi is marked available and is connected only when on is true. Mobile stays
        // disconnected, so the active network is either this Wi-Fi entry or null.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
    }

    @Test
    public void offlineShowsDarkRoomThenBackOnline() throws Exception {
        network(false);
        final MainActivity activity = MapScreen.start();
        // With no network at start, the offline panel shows while both the map frame and the
        // create-event button are gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heiwu_rl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map_online_fl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_create_event).getVisibility());

        MapScreen.click(activity.findViewById(R.id.fragment_map_heiwu));
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatGroup.class.getName(), room.getComponent().getClassName());
        Event event = (Event) room.getSerializableExtra("Event");
        // The room's Event carries id -1 rather than a server event's id.
        assertEquals(-1L, event.getmId());
        assertEquals("红灯房", event.getmEventName());

        // the network comes back: the map returns with the nearby events
        network(true);
        // Changing the shadow's state broadcasts nothing by itself, so the broadcast is what makes
        // the receiver check the network again.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Three markers at LAT, LON show that the nearby events are back.
        MapScreen.locate(MapScreen.LAT, MapScreen.LON, "nearby events", () -> MapScreen.markers(activity).size() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.heiwu_rl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_online_fl).getVisibility());
    }

    @Test
    public void aRestartedMapHasOneNetworkReceiverAndItWorks() throws Exception {
        network(true);
        ActivityController<MainActivity> map = MapScreen.startController();
        // The cycle passes through stop and restart, so the count below checks that receivers do
        // not accumulate across it.
        map.pause().stop().restart().resume();
        int receivers = 0;
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (receiver instanceof MapFragment.ConnectionChangeReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);

        network(false);
        map.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The single remaining receiver still reacts: the offline panel comes back after the
        // broadcast.
        TestSupport.waitFor("the dark room", () -> map.get().findViewById(R.id.heiwu_rl).getVisibility() == View.VISIBLE);
    }
}
