/*
 * Robolectric tests of the map's create-event button. Without a local user it shows an alert whose
 * positive button opens the login fragment. With a user stored through Friends.login, the form
 * opens once the map has a location fix and refuses an empty name. Given a name, it closes back to
 * the map, which then shows a marker titled with that name. Fragments are found by their class's
 * simple name used as tag.
 */
package calnorex.abeasy.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.CreateEventFragment;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.fragment.MapFragment;

/** Create an event from the map's button. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {

    /**
     * Runs before each test, so the backend is up before Friends.login calls it.
     */
    @Before
    public void backend() {
        TestSupport.startBackend();
    }

    @Test
    public void notLoggedInTheButtonAsksToLogIn() {
        MainActivity main = Friends.startMap();
        main.findViewById(R.id.fab_create_event).performClick();
        // Idles the main looper so the alert is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_msg_unlogin_create_event),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button, the login fragment is in the manager under its class name
        // tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName()));
    }

    @Test
    public void theFormCreatesTheEventAndTheMapMarksIt() throws Exception {
        // The user is stored before the map starts.
        Friends.login("10000001");
        final MainActivity main = Friends.startMap();
        // the button opens the form once the map has its first fix
        TestSupport.waitFor("the create event form", () -> {
            // Each poll that finds no form passes two seconds, pushes another GPS fix and clicks
            // the button again, until a click opens the form.
            if (form(main) == null) {
                Friends.fix();
                main.findViewById(R.id.fab_create_event).performClick();
            }
            return form(main) != null;
        });
        EditText name = main.findViewById(R.id.edit_text_event_name);

        // An empty name is refused at once by the form, with no request.
        main.findViewById(R.id.button_create_event).performClick();
        assertEquals(main.getString(R.string.error_event_name_empty), String.valueOf(name.getError()));

        name.setText("湖边野餐");
        main.findViewById(R.id.button_create_event).performClick();
        // The form leaves the manager when the app returns to the map.
        TestSupport.waitFor("back to the map", () -> form(main) == null);
        assertTrue("the new event's marker", hasMarker(main, "湖边野餐"));
    }

    /**
     * Null while no form is in the manager.
     */
    private static CreateEventFragment form(MainActivity main) {
        return (CreateEventFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CreateEventFragment.class.getSimpleName());
    }

    private static boolean hasMarker(MainActivity main, String title) {
        // Takes the first fragment in the manager as the map screen.
        MapFragment mapFragment = (MapFragment) main.getSupportFragmentManager().getFragments().get(0);
        AMap map = ((SupportMapFragment) mapFragment.getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName())).getMap();
        // the app jitters the marker by up to ~100 m: zoom out so that it is on screen
        map.moveCamera(CameraUpdateFactory.zoomTo(15));
        // getMapScreenMarkers lists only markers on screen, hence the zoom above.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return true;
            }
        }
        return false;
    }
}
