package calnorex.abeasy.friends;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The friends tests' setup: a user logged in on the backend stand-in, the map with a location fix. */
final class Friends {
    private Friends() {
    }

    /** Logs the seed user in on the server and stores it as the app's local user, as LoginFragment does. */
    static User login(String account) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userAccount", account);
        body.addProperty("pwd", "123456");
        User user = new Retrofit.Builder().baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CalnoRexAPIService.class).Login(body).execute().body().getUser();
        new Common(RuntimeEnvironment.getApplication()).storeLoggedInUserInfo(user);
        return user;
    }

    static MainActivity startMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Two seconds on, the device's GPS gives a fix at the first seed user's place (the location client takes the ones after it starts). */
    static void fix() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
