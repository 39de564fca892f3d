/*
 * Checks that WiFi Direct events pass through ConnectionService and MainActivity. A this-device
 * broadcast plus connection info fill the application's fields, and a failed connect shows a
 * toast. A lost channel shows a dialog whose cancel button finishes the map, and cancelDisconnect
 * removes the group. The tests idle the main looper before asserting so that posted work has run.
 */
package calnorex.abeasy.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import calnorex.abeasy.activity.MainActivity;

/** WiFi Direct through ConnectionService and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

    @Test
    public void thisDeviceAndTheGroupOwnerReachTheApp() {
        GroupTests.openMain();
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, true);
        assertEquals("my-phone", GroupTests.app().mThisDevice.deviceName);
        // groupOwner=true shows up as mIsServer, and the CONNECTED status as a formed group.
        assertTrue(GroupTests.app().mIsServer);
        assertTrue(GroupTests.app().mP2pInfo.groupFormed);
    }

    @Test
    public void failedConnectToasts() {
        MainActivity main = GroupTests.openMain();
        // The next P2P action fails with BUSY, so connect takes its failure path, which is
        // expected to show this toast.
        shadowOf(GroupTests.app().mP2pMan).setNextActionFailure(WifiP2pManager.BUSY);
        main.connect(new WifiP2pConfig());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("距离太远了连接不上..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostChannelAsksToReEnableAndCancelCloses() {
        MainActivity main = GroupTests.openMain();
        // Called directly on the service instance kept by GroupTests.openMain.
        GroupTests.service.onChannelDisconnected();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("WiFi Direct down, please re-enable WiFi Direct", shadowOf(dialog).getMessage().toString());
        // The negative button is expected to finish MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void disconnectRemovesTheGroup() {
        MainActivity main = GroupTests.openMain();
        GroupTests.wifiDirect(WifiP2pDevice.CONNECTED, false);
        main.cancelDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        boolean removed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            // The same log scan as LeaveEventTest.groupRemoved, run once here instead of polled.
            removed |= item.msg.startsWith("Disconnect succeed");
        }
        assertTrue(removed);
    }
}
