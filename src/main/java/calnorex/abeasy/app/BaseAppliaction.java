/*
 * Keeps the application instance in a static field, together with references to the home, friend
 * list and group chat screens and the WiFi Direct state, so activities and helpers such as BLEUtil
 * can reach each other. onCreate sets up the image loader, the EaseUI layer, and a Hyphenate
 * connection listener that brings MainActivity back when the account signs in elsewhere.
 * getLauchActivityIntent rebuilds an Event from a stored message to reopen the group chat.
 */
package calnorex.abeasy.app;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.utils.HashMapUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.utils.SharedPreferencesUtils;

/**
 * The application: holds the screens and the WiFi Direct state that the activities share.
 */
public class BaseAppliaction extends Application {

    /**
     * Set in onCreate; getBaseApp returns null before then.
     */
    private static BaseAppliaction mBaseApp;

    /**
     * The same maps as HashMapUser's: avatars and nicknames by account
     */
    public static HashMap<String, String> userAvatarHashMap = HashMapUser.userAvatarHashMap;
    /**
     * These are the same map objects as HashMapUser's, so a put through either name is seen
     * through both.
     */
    public static HashMap<String, String> userNickNameHashMap = HashMapUser.userNickNameHashMap;

    /**
     * Null until a screen sets it; ChatGroup reads it freely, while BLEUtil.receive drops a
     * message when it is null.
     */
    public MainActivity mHomeActivity = null;
    public FriendMessageListActivity friendMessageListActivity = null;
    /**
     * Set by ChatGroup in onCreate and onResume.
     */
    public ChatGroup mChatActivity = null;
    public boolean isFocusChatActivity = false;

    // WiFi Direct
    public boolean mIsServer = false;
    public WifiP2pManager mP2pMan = null;
    public WifiP2pManager.Channel mP2pChannel = null;
    /**
     * Its deviceName is the sender name in ChatGroup.sendText; Build.MODEL is used while it is
     * null.
     */
    public WifiP2pDevice mThisDevice = null;
    public WifiP2pInfo mP2pInfo = null;

    /**
     * Shows the launcher icon while loading and on failure, and caches images in memory and on
     * disk.
     */
    public DisplayImageOptions options;

    public static BaseAppliaction getBaseApp() {
        return mBaseApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBaseApp = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        EaseUI.getInstance().init(this);
        // The account signed in on another device: MainActivity starts anew with "conflict"
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(int error) {
                if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                    // NEW_TASK is needed to start an activity from the application context; the
                    // "conflict" extra tells MainActivity why it was started.
                    startActivity(new Intent(BaseAppliaction.this, MainActivity.class).putExtra("conflict", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        });
    }

    /**
     * An intent opening cls (the group chat) on the event of this message; an open one comes to
     * the front
     */
    public Intent getLauchActivityIntent(Class<?> cls, EventMessage message) {
        // Only the id, name and transfer UUID are filled: the name comes from the home activity
        // (null without one) and the UUID from the value ChatGroup stored.
        Event event = new Event();
        event.setmId(message.getEventId());
        event.setmEventName(mHomeActivity != null ? mHomeActivity.eventName : null);
        event.setmTransferServiceUUID(SharedPreferencesUtils.getString(this, "currenteventuuid"));
        // No "AttendeeId" extra is added, so a newly created ChatGroup reads -1.
        Intent intent = new Intent(this, cls);
        intent.putExtra("Event", event);
        // An existing ChatGroup on top receives this intent in onNewIntent instead of a new one
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static class PTPLog {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
