package calnorex.abeasy.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The map screen as the tests drive it: started, fed GPS fixes, its markers read. */
final class MapScreen {
    /** Where the seed's user 1 stands: events 101-103 and friends 2, 3 are within 5 km */
    static final double LAT = 39.9087, LON = 116.3975;

    private MapScreen() {
    }

    static MainActivity start() throws Exception {
        return startController().get();
    }

    static ActivityController<MainActivity> startController() throws Exception {
        // each test is a fresh start of the app, but the location library's classes stay loaded
        firstLocationClient();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The location library serves the first client of a process itself and hands later ones to its
     * location service (APSService), which the test host does not run: the next client is served
     * like the first
     */
    static void firstLocationClient() throws Exception {
        Field firstStart = Class.forName("com.loc.d").getDeclaredField("E");
        firstStart.setAccessible(true);
        firstStart.set(null, true);
    }

    /** Logs a seed user in as the login screen leaves it: the local user and the IM account */
    static void logIn(String mobile) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("pwd", "123456");
        Application app = RuntimeEnvironment.getApplication();
        calnorex.abeasy.model.User user = new Retrofit.Builder().baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CalnoRexAPIService.class).Login(body).execute().body().getUser();
        new Common(app).storeLoggedInUserInfo(user);
        try {
            EMClient.getInstance().createAccount(user.getUserAccount(), "123456");
        } catch (HyphenateException alreadyThere) {
            // an earlier test made it
        }
    }

    /** Feeds GPS fixes at lat/lon, letting the clock run, until done holds */
    static void locate(double lat, double lon, String what, final BooleanSupplier done) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        // a real fix: seen by satellites, with a height (the location client drops fixes without them as mocked)
        location.setAltitude(50);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final Location fix = location;
        runClock(what, () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(new Location(fix));
            return done.getAsBoolean();
        });
    }

    /** Lets the clock run (the location client works on its own timers) until done holds */
    static void runClock(String what, final BooleanSupplier done) {
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    static SupportMapFragment map(MainActivity activity) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return (SupportMapFragment) screen.getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName());
    }

    /** The tags of the markers on the map, zoomed out to see 10 km around */
    static Set<String> markers(MainActivity activity) {
        AMap amap = map(activity).getMap();
        amap.moveCamera(CameraUpdateFactory.zoomTo(12));
        Set<String> tags = new HashSet<>();
        for (Marker marker : amap.getMapScreenMarkers()) {
            if (marker.getObject() != null) {
                tags.add(String.valueOf(marker.getObject()));
            }
        }
        return tags;
    }

    /** The ids of the markers on the map: new ones each time the events are drawn */
    static Set<String> markerIds(MainActivity activity) {
        Set<String> ids = new HashSet<>();
        for (Marker marker : map(activity).getMap().getMapScreenMarkers()) {
            ids.add(marker.getId());
        }
        return ids;
    }

    /** A finger on the map: the marker whose tag starts so */
    static void tapMarker(MainActivity activity, String tag) {
        AMap amap = map(activity).getMap();
        for (Marker marker : amap.getMapScreenMarkers()) {
            if (String.valueOf(marker.getObject()).startsWith(tag)) {
                Point at = amap.getProjection().toScreenLocation(marker.getPosition());
                tap(activity, at.x, at.y - 5);
            }
        }
    }

    /** A finger on the info window shown over the map */
    static void tapInfoWindow(MainActivity activity) {
        View window = map(activity).getView().findViewById(R.id.badge);
        int[] at = new int[2];
        int[] origin = new int[2];
        window.getLocationInWindow(at);
        map(activity).getView().getLocationInWindow(origin);
        tap(activity, at[0] - origin[0] + window.getWidth() / 2, at[1] - origin[1] + window.getHeight() / 2);
    }

    private static void tap(MainActivity activity, int x, int y) {
        View mapView = map(activity).getView();
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a single tap is known once no second one follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
