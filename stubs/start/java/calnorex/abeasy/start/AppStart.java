// The start, not a test: runs the app's launcher in Robolectric (the host) with the backend stand-in,
// does the host's part (the intro video's end, a location fix from the device), follows the app
// into the map screen, prints the texts it shows and saves a screenshot of each screen under target/.
// Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package calnorex.abeasy.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.WelcomeActivity;
import calnorex.abeasy.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A common phone screen: 360x640 dp at xxhdpi (1080x1920 px); the 2D map draws its tiles in pixels,
// so at mdpi the located view (zoom 18 once the events are in) is too small to show any of them
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    /** Where the seed's user 1 stands on the map (GCJ-02, as the app and the backend keep places) */
    private static final double LAT = 39.9087, LON = 116.3975;
    /**
     * What the device's GPS reads there (WGS-84). In China the location library shifts each GPS fix to
     * the map's GCJ-02 coordinates before the app gets it (here some 600 m to the east-north-east), so
     * a fix of LAT/LON itself would put the map's camera away from LAT/LON and from the seed's events
     */
    private static final LatLng GPS_READING = gpsReadingAt(new LatLng(LAT, LON));

    @Test
    public void start() throws Exception {
        BackendServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(500);
        screenshot(welcome, "welcome");
        System.out.println("== WelcomeActivity: the intro video plays");

        // The host's part: the video ends
        VideoView video = welcome.findViewById(R.id.calnorex_map4);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle(4500);

        Intent next = shadowOf(welcome).getNextStartedActivity();
        Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(mainClass, next).setup();

        // The host's part: a GPS fix from the device (seen by satellites, with a height), given again
        // while the location client is still starting, until the map has located
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(GPS_READING.latitude);
        fix.setLongitude(GPS_READING.longitude);
        fix.setAccuracy(5);
        fix.setAltitude(50);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        for (int i = 0; i < 500 && !located(main.get()); i++) {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(new Location(fix));
            idle(500);
            Thread.sleep(20);
        }
        System.out.println("== the map has located: " + located(main.get()) + " (GPS fix " + GPS_READING.latitude
                + "," + GPS_READING.longitude + ", on the map " + LAT + "," + LON + ")");
        for (int i = 0; i < 20; i++) {
            idle(200);
            Thread.sleep(50);
        }

        System.out.println("== " + main.get().getClass().getSimpleName() + " shows:");
        printTexts(main.get().getWindow().getDecorView());
        screenshot(main.get(), "map");
    }

    private static AMap map(Activity main) {
        Fragment screen = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return ((SupportMapFragment) screen.getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName())).getMap();
    }

    /** On its first fix the map moves its camera there */
    private static boolean located(Activity main) {
        LatLng target = map(main).getCameraPosition().target;
        return Math.abs(target.latitude - LAT) < 1e-4 && Math.abs(target.longitude - LON) < 1e-4;
    }

    /** The WGS-84 position whose GCJ-02 shift (the map's own converter) is the given point */
    private static LatLng gpsReadingAt(LatLng onMap) {
        double lat = onMap.latitude, lon = onMap.longitude;
        for (int i = 0; i < 10; i++) {
            LatLng shifted = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(lat, lon)).convert();
            lat -= shifted.latitude - onMap.latitude;
            lon -= shifted.longitude - onMap.longitude;
        }
        return new LatLng(lat, lon);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }
}
