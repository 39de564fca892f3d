package calnorex.abeasy.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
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

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logs the seed user in as the login screen leaves it: local user and IM account */
    static User logIn(String mobile) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("pwd", "123456");
        Application app = RuntimeEnvironment.getApplication();
        User user = new Retrofit.Builder().baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CalnoRexAPIService.class).Login(body).execute().body().getUser();
        new Common(app).storeLoggedInUserInfo(user);
        try {
            EMClient.getInstance().createAccount(user.getUserAccount(), "123456");
        } catch (HyphenateException alreadyThere) {
            // an earlier test made it
        }
        return user;
    }

    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    static List<String> markers(MainActivity activity) {
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        SupportMapFragment amap = (SupportMapFragment) map.getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName());
        List<String> tags = new ArrayList<>();
        for (Marker marker : amap.getMap().getMapScreenMarkers()) {
            if (marker.getObject() != null) {
                tags.add(String.valueOf(marker.getObject()));
            }
        }
        return tags;
    }

    static List<View> children(ViewGroup group) {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            list.add(group.getChildAt(i));
        }
        return list;
    }
}
