/*
 * Covers the event list pop-up that the map's switch button opens. openList, shared with
 * EnterEventTest, keeps clicking that button until a PopupWindow is showing. It then waits for the
 * pop-up's RecyclerView to bind cells, and name() reads one cell's event name. Logged in as seed
 * user 1, the pop-up lists three friends' events in distance order. With nobody logged in, a
 * Snackbar offers to locate again, and its action redraws the nearby markers.
 */
package calnorex.abeasy.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;

/** The event list pop-up over the map. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    /** Opens the pop-up once the friends' events are in (before, the button offers to locate again) */
    static RecyclerView openList(final MainActivity activity) {
        final View button = activity.findViewById(R.id.image_switch_event_view);
        // The click sits inside the poll, so it repeats until one lands after the events are in. A
        // pop-up that is already showing ends the loop without a further click.
        TestSupport.waitFor("event list pop-up", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup == null || !popup.isShowing()) {
                MapScreen.click(button);
                return false;
            }
            return true;
        });
        // The latest pop-up is looked up again because the lambda did not keep its local.
        final RecyclerView list = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.recycler_view_event);
        TestSupport.waitFor("event cells", () -> list.getChildCount() > 0);
        return list;
    }

    static String name(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.text_view_event_name)).getText().toString();
    }

    @Test
    public void popUpShowsFriendsEvents() throws Exception {
        MapScreen.logIn("13800000001");
        final MainActivity activity = MapScreen.start();
        MapScreen.locate(MapScreen.LAT, MapScreen.LON, "nearby events", () -> MapScreen.markers(activity).size() == 3);

        RecyclerView list = openList(activity);

        // the events of user 1's friends 2, 3 and 4, nearest first (the fix is on the map's grid, a bit east)
        assertEquals(3, list.getChildCount());
        assertEquals(Arrays.asList("天安门广场聚会", "王府井聊天室", "故宫密室"),
                Arrays.asList(name(list, 0), name(list, 1), name(list, 2)));
        // Only the third event, the one EnterEventTest opens with a password, shows the lock icon.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.image_encrypted_event).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_encrypted_event).getVisibility());
    }

    @Test
    public void emptyListOffersToLocateAgain() throws Exception {
        final MainActivity activity = MapScreen.start();
        MapScreen.locate(MapScreen.LAT, MapScreen.LON, "nearby events", () -> MapScreen.markers(activity).size() == 3);

        // nobody logged in: no friends, no friends' events
        MapScreen.click(activity.findViewById(R.id.image_switch_event_view));
        // The Snackbar's text and action views are found by the design library's ids.
        assertEquals("您附近还没有活动~",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        TextView action = (TextView) activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("找找看", action.getText().toString());

        // it locates once more (the last fix comes back at once) and draws the nearby events anew
        final Set<String> drawn = MapScreen.markerIds(activity);
        MapScreen.firstLocationClient();
        MapScreen.click(action);
        MapScreen.runClock("events drawn anew", () -> {
            Set<String> now = MapScreen.markerIds(activity);
            // Three markers, none of them among the earlier ids, show the events were removed and
            // drawn again rather than left in place.
            return now.size() == 3 && Collections.disjoint(now, drawn);
        });
    }
}
