package calnorex.abeasy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;

/** Job 2: the first location fix fills the map with the nearby events and the strip with nearby friends. */
@RunWith(RobolectricTestRunner.class)
public class MapFirstFixTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        MapScreen.logIn("13800000001");
    }

    @Test
    public void firstFixShowsNearbyEventsAndFriends() {
        final MainActivity activity = MapScreen.start();
        MapScreen.fix(MapScreen.LAT, MapScreen.LON);

        TestSupport.waitFor("radar waves", () -> activity.findViewById(R.id.fragment_map_rl).getVisibility() == View.VISIBLE);
        TestSupport.waitFor("event markers", () -> MapScreen.markers(activity).size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("活动!101", "活动!102", "活动!103!http://api.chatapp.example:6666/files/event/103.png")),
                new HashSet<>(MapScreen.markers(activity)));

        final LinearLayout strip = (LinearLayout) activity.findViewById(R.id.fragment_map_friends);
        TestSupport.waitFor("nearby friends", () -> strip.getChildCount() == 2);
        TextView first = (TextView) strip.getChildAt(0).findViewById(R.id.item_friends_tv);
        TextView second = (TextView) strip.getChildAt(1).findViewById(R.id.item_friends_tv);
        assertTrue(first.getText().toString(), first.getText().toString().matches("小红\\(\\d+m\\)"));
        assertEquals("小刚(2km)", second.getText().toString());
    }
}
