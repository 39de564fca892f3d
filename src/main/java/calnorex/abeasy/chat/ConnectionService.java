/*
 * Keeps WiFi Direct running for the app and shares its state through BaseAppliaction. onCreate
 * gets the manager, opens a channel, and stores both on the application object. It then registers
 * a receiver for three WiFi Direct broadcasts. Each broadcast updates fields on the application
 * object and is passed on to the home activity only when one is set. Peer and connection changes
 * start asynchronous requests, so their results arrive later in listeners and not in the broadcast
 * itself.
 */
package calnorex.abeasy.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;

import calnorex.abeasy.app.BaseAppliaction;

/**
 * Keeps WiFi Direct for the app: its manager and channel go to BaseAppliaction, its broadcasts
 * go on to the home activity.
 */
public class ConnectionService extends Service implements WifiP2pManager.ChannelListener {

    /**
     * Set in onCreate before the receiver is registered, so the receiver callbacks never see it
     * null.
     */
    private BaseAppliaction mApp;

    /**
     * Registered in onCreate and unregistered in onDestroy. It only reacts to the three actions
     * added to the filter.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Stored before forwarding, so a home activity that attaches later can still read
                // the current device from mApp.
                mApp.mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (mApp.mHomeActivity != null) {
                    mApp.mHomeActivity.updateThisDevice(mApp.mThisDevice);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Here the broadcast only serves as a signal. The actual list comes from
                // requestPeers on the stored channel and is delivered to the listener below.
                mApp.mP2pMan.requestPeers(mApp.mP2pChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        if (mApp.mHomeActivity != null) {
                            mApp.mHomeActivity.onPeersAvailable(peers);
                        }
                    }
                });
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // The connection info is fetched on demand and stored on mApp even when no home
                // activity is attached.
                mApp.mP2pMan.requestConnectionInfo(mApp.mP2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        mApp.mP2pInfo = info;
                        // The group owner serves the event's group
                        mApp.mIsServer = info.groupFormed && info.isGroupOwner;
                        if (mApp.mHomeActivity != null) {
                            mApp.mHomeActivity.onConnectionInfoAvailable(info);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (BaseAppliaction) getApplication();
        mApp.mP2pMan = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing this as the ChannelListener routes channel loss to onChannelDisconnected. The
        // main looper makes the manager's callbacks run on the main thread.
        mApp.mP2pChannel = mApp.mP2pMan.initialize(this, getMainLooper(), this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registered only after the channel exists, because the receiver uses mApp.mP2pChannel for
        // its requests.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, which runs onCreate
        // again and reopens the channel.
        return START_STICKY;
    }

    /**
     * The channel is lost: the home activity asks to re-enable WiFi Direct
     */
    @Override
    public void onChannelDisconnected() {
        if (mApp.mHomeActivity != null) {
            mApp.mHomeActivity.onChannelDisconnected();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only used through being
        // started.
        return null;
    }
}
