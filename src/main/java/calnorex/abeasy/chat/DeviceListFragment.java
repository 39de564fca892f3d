package calnorex.abeasy.chat;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v4.app.Fragment;

/**
 * The WiFi Direct peers' fragment: holds the actions its host carries out
 */
public class DeviceListFragment extends Fragment {

    public interface DeviceActionListener {

        void showDetails(WifiP2pDevice device);

        void connect(WifiP2pConfig config);

        void disconnect();

        void cancelDisconnect();
    }
}
