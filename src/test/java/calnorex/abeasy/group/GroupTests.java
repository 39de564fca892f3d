/*
 * Shared fixture for the group tests. It starts the test backend, turns on the shadow Bluetooth
 * adapter with one bonded device, starts ConnectionService and builds MainActivity. It also offers
 * helpers to open ChatGroup, simulate WiFi Direct broadcasts, log in through the Retrofit API and
 * exchange frames with the peer. openMain must come first, since api() reads app().mHomeActivity
 * and wifiDirect uses the application's P2P manager and channel. A frame on the link is a
 * four-byte big-endian length from writeInt followed by BytesUtil's serialized MessageRow.
 * writeFrame pushes into the socket's input feeder and readFrame pulls from its output sink.
 */
package calnorex.abeasy.group;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;

/** The phones around this one, for the group tests: WiFi Direct, a paired Bluetooth peer, the backend. */
final class GroupTests {
    /**
     * The service UUID given to event 101 throughout the group tests.
     */
    static final String UUID_101 = "6A1F2C3D-0B4E-4F5A-9C8D-101000000101";

    /**
     * Set by each openMainController call and replaced on the next one. WifiDirectTest calls
     * onChannelDisconnected on it directly.
     */
    static ConnectionService service;

    private GroupTests() {
    }

    static BaseAppliaction app() {
        return (BaseAppliaction) RuntimeEnvironment.getApplication();
    }

    /** The backend, Bluetooth on with one paired phone, the WiFi Direct service and the map. */
    static MainActivity openMain() {
        return openMainController().get();
    }

    /**
     * The backend starts first, and Bluetooth is enabled with the peer bonded before
     * ConnectionService and MainActivity are created, so both start with that state already in
     * place.
     */
    static ActivityController<MainActivity> openMainController() {
        TestSupport.startBackend();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer()));
        service = Robolectric.setupService(ConnectionService.class);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static BluetoothDevice peer() {
        // Every call returns a new shadow device with the same address. The helpers rely only on
        // that address matching the bonded device.
        return ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    }

    /** The link to the paired phone on the event's UUID, once the node has it. */
    static BluetoothSocket peerLink(String uuid) throws IOException {
        // This helper never calls connect on the socket; it only polls isConnected until something
        // else in the app has connected it.
        final BluetoothSocket socket = peer().createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        TestSupport.waitFor("the peer link", socket::isConnected);
        return socket;
    }

    /** WiFi Direct reports this device (and its group, owner or not). */
    static void wifiDirect(int status, boolean groupOwner) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "my-phone";
        device.status = status;
        send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        WifiP2pInfo info = new WifiP2pInfo();
        // A group counts as formed only for CONNECTED status. For example, wifiDirect(CONNECTED,
        // false) reports a formed group in which this device is not the owner.
        info.groupFormed = status == WifiP2pDevice.CONNECTED;
        info.isGroupOwner = groupOwner;
        // The connection info is set on the shadow manager before the connection-changed
        // broadcast, so it is already in place when that broadcast is handled.
        shadowOf(app().mP2pMan).setConnectionInfo(app().mP2pChannel, info);
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper runs the broadcast receivers before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ChatGroup opened as the map opens it on an event. */
    static ChatGroup openGroup(long id, String name, String uuid, int attendeeId) {
        return Robolectric.buildActivity(ChatGroup.class, groupIntent(id, name, uuid, attendeeId)).setup().get();
    }

    static Intent groupIntent(long id, String name, String uuid, int attendeeId) {
        Event event = new Event();
        event.setmId(id);
        event.setmEventName(name);
        event.setmTransferServiceUUID(uuid);
        Intent intent = new Intent(app(), ChatGroup.class).putExtra("Event", event);
        // -1 means no attendee: the AttendeeId extra is left out entirely rather than put as -1.
        if (attendeeId != -1) {
            intent.putExtra("AttendeeId", attendeeId);
        }
        return intent;
    }

    static CalnoRexAPIService api() {
        // The API is built from the home activity's Retrofit instance, so it reaches the same
        // backend the app uses.
        return app().mHomeActivity.getRetrofit().create(CalnoRexAPIService.class);
    }

    /** Logs in on the backend and keeps the user as the app does. */
    static User login(String mobile) throws IOException {
        JsonObject param = new JsonObject();
        param.addProperty("mobile", mobile);
        param.addProperty("pwd", "123456");
        User user = api().Login(param).execute().body().getUser();
        // Storing the user through Common keeps it where the app keeps a logged-in user, so the
        // code under test sees it as logged in.
        new Common(app()).storeLoggedInUserInfo(user);
        return user;
    }

    static MessageRow row(long eventId, String timeStamp, String text) {
        MessageRow row = new MessageRow();
        row.mEventId = eventId;
        row.mTimeStamp = timeStamp;
        row.mMsg = text;
        // Every row has a fixed sender nickname and device name; tests overwrite mSendUser where
        // they need another.
        row.mSendUser = "小红";
        row.mSender = "her-phone";
        return row;
    }

    static void writeFrame(BluetoothSocket link, MessageRow row) throws IOException {
        byte[] bytes = BytesUtil.toByteArray(row);
        DataOutputStream out = new DataOutputStream(shadowOf(link).getInputStreamFeeder());
        // The length goes first as a four-byte int, then the bytes. For example, a 200-byte row
        // goes out as 00 00 00 C8 followed by those 200 bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** The next frame the node wrote to the link. */
    static MessageRow readFrame(BluetoothSocket link) throws Exception {
        DataInputStream in = new DataInputStream(shadowOf(link).getOutputStreamSink());
        // Waits only for the four length bytes; readFully then blocks until the whole body has
        // arrived.
        TestSupport.waitFor("a frame to the peer", () -> available(in) >= 4);
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return (MessageRow) BytesUtil.toObject(bytes);
    }

    private static int available(DataInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // A failed available() counts as nothing readable yet, so waitFor keeps polling.
            return 0;
        }
    }
}
