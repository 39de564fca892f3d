package calnorex.abeasy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;

/** The first location fix fills the map with the nearby events and the strip with nearby friends. */
@RunWith(RobolectricTestRunner.class)
public class MapFirstFixTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        MapScreen.logIn("13800000001");
    }

    @Test
    public void firstFixShowsNearbyEventsAndFriends() throws Exception {
        final MainActivity activity = MapScreen.start();
        final LinearLayout strip = (LinearLayout) activity.findViewById(R.id.fragment_map_friends);

        MapScreen.locate(MapScreen.LAT, MapScreen.LON, "markers and friends",
                () -> MapScreen.markers(activity).size() == 3 && strip.getChildCount() == 2);

        // Shanghai's event 104 is too far; 103 has a picture, shown in its info window
        assertEquals(new HashSet<>(Arrays.asList("活动!101", "活动!102",
                "活动!103!http://api.chatapp.example:6666/files/event/103.png")), MapScreen.markers(activity));
        // nearest first; 小刚 is farther than 1 km, 老王 (Shanghai) too far
        String near = ((TextView) strip.getChildAt(0).findViewById(R.id.item_friends_tv)).getText().toString();
        assertTrue(near, near.matches("小红\\(\\d{3}m\\)"));
        assertEquals("小刚(2km)", ((TextView) strip.getChildAt(1).findViewById(R.id.item_friends_tv)).getText());
    }
}
