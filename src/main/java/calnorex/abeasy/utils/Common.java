/*
 * Per-screen helper built with a Context: it passes the local user and the event messages through
 * to one SqliteDatabaseHelper, checks phone numbers and connectivity, maps alert types to texts,
 * and posts a record of a user action to the backend. The helper and the context are kept from
 * construction, so every call on one Common works on the same store. The storage methods return
 * whatever the helper returns.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import calnorex.abeasy.R;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.RecordDeviceInfoResult;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Thin wrapper over SqliteDatabaseHelper (the local user and the event messages), with the checks
 * and the device record that the screens share.
 */
public class Common {
    /**
     * Made once in the constructor; every storage call goes through this one instance.
     */
    private SqliteDatabaseHelper mSqliteDatabaseHelper;
    /**
     * Used only for the alert strings; isNetworkAvailableAndConnected and recordDeviceInfo use the
     * Context passed to them instead.
     */
    private Context mContext;

    public Common(Context context) {
        mContext = context;
        mSqliteDatabaseHelper = new SqliteDatabaseHelper(context);
    }

    /**
     * The logged-in user, or null
     */
    public User getCurrentUser() {
        return mSqliteDatabaseHelper.getUser();
    }

    /**
     * Keeps the user who logged in as the only local user
     */
    public long storeLoggedInUserInfo(User user) {
        // The delete runs before the insert, so if the insert fails no local user is left rather
        // than the previous one; the value returned is insertUser's.
        mSqliteDatabaseHelper.deleteUser();
        return mSqliteDatabaseHelper.insertUser(user);
    }

    public int updateLocalUserInfo(User user) {
        return mSqliteDatabaseHelper.updateUser(user);
    }

    public int removeLocalUserInfo() {
        return mSqliteDatabaseHelper.deleteUser();
    }

    public long InsertEventMessage(EventMessage eventMessage) {
        return mSqliteDatabaseHelper.insertEventMessage(eventMessage);
    }

    public boolean IsExistsEventMessage(String timeStamp) {
        return mSqliteDatabaseHelper.IsExistsEventMessage(timeStamp);
    }

    /**
     * pageIndex starts at 1; null when no message is stored at all
     */
    public ArrayList<EventMessage> GetEventMessageList(long eventId, int pageIndex) {
        return mSqliteDatabaseHelper.getAllEventMessages(eventId, pageIndex);
    }

    /**
     * A mainland mobile number: 11 digits starting with 1 and 3 to 9
     */
    public boolean isMobileNO(String mobile) {
        // The null check comes first because matches would throw on null. Example: "13812345678"
        // matches, "12812345678" fails on its second digit, and "1381234567" fails with only 10
        // digits.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    public boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, which then yields
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting, so only a usable connection
        // counts.
        return info != null && info.isConnected();
    }

    public String getAlertMessageBaseType(Enums.AlertType alertType) {
        // The RemoteServerError case falls into the default, so every AlertType value gets the
        // remote-server text; a null alertType throws NullPointerException at the switch.
        switch (alertType) {
            case RemoteServerError:
            default:
                return mContext.getString(R.string.alert_remote_server_error);
        }
    }

    /**
     * Sends what the user did, with this device's details, to the backend
     */
    public void recordDeviceInfo(Context context, String action, String page, long userId, String mobile, String remark) {
        // Builds a flat JSON record: the caller's action, page, user id, mobile and remark, plus
        // the Build brand, model and release and the app's package name.
        JsonObject record = new JsonObject();
        record.addProperty("action", action);
        record.addProperty("page", page);
        record.addProperty("user_id", userId);
        record.addProperty("mobile", mobile);
        record.addProperty("remark", remark);
        record.addProperty("device_brand", Build.BRAND);
        record.addProperty("device_model", Build.MODEL);
        record.addProperty("os_version", Build.VERSION.RELEASE);
        record.addProperty("package_name", context.getPackageName());

        // A Retrofit instance is built on each call, with the Gson converter so the reply parses
        // as RecordDeviceInfoResult.
        CalnoRexAPIService service = new Retrofit.Builder()
                .baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CalnoRexAPIService.class);
        // enqueue sends the request in the background and returns at once; both callbacks are
        // empty, so a reply or a failure reaches no one and the caller learns nothing.
        service.RecordDeviceInfo(record).enqueue(new Callback<RecordDeviceInfoResult>() {
            @Override
            public void onResponse(Call<RecordDeviceInfoResult> call, Response<RecordDeviceInfoResult> response) {
            }

            @Override
            public void onFailure(Call<RecordDeviceInfoResult> call, Throwable t) {
            }
        });
    }
}
