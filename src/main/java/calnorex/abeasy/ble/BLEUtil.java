/*
 * Runs this device as a BLE peripheral for the open event. openBLE replaces any earlier session
 * with a GATT server for the event's UUID and starts advertising; the callbacks track connected
 * clients, accept their writes and pace notifications. Outgoing frames are queued as chunks, and
 * notifyNextChunk sends one chunk to all clients, then waits for onNotificationSent before sending
 * the next. Incoming writes are joined per client address in receive until a whole frame is
 * present; the frame becomes a MessageRow for the event in "currenteventid" and goes to the home
 * activity. Shared state is guarded by the instance lock.
 */
package calnorex.abeasy.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.BLETransferData;
import calnorex.abeasy.utils.SharedPreferencesUtils;

/**
 * Serves the open event over BLE: advertises the event's transfer UUID and keeps a GATT server
 * whose one characteristic carries frames both ways (clients write, the server notifies).
 * A frame is an int length, then TYPE and NAME (modified UTF-8) and the CONTENT bytes, cut into
 * chunks of CHUNK bytes. "isbleserver" is true while this device serves.
 */
public class BLEUtil {

    private static final String TAG = "BLEUtil";
    /**
     * UUID of the single characteristic; the service UUID comes from the event instead.
     */
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * UUID of the descriptor attached to the characteristic; writes to it are acknowledged with
     * success.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Size of each notification chunk; for example, a 43-byte frame goes out as 20, 20 and 3
     * bytes.
     */
    private static final int CHUNK = 20;

    private static BLEUtil mInstance;

    private final Context mContext;
    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothLeAdvertiser mAdvertiser;
    /**
     * Clients that receive notifications: added on connect without duplicates, removed on
     * disconnect.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Bytes received so far per client address, possibly including the start of the next frame.
     */
    private final Map<String, ByteArrayOutputStream> mIncoming = new HashMap<>();
    /**
     * Chunks waiting to be notified, in order and across frames.
     */
    private final LinkedList<byte[]> mOutChunks = new LinkedList<>();
    /**
     * Notifications of the current chunk not yet confirmed; a new chunk goes out only at 0.
     */
    private int mPendingNotifications;

    private BLEUtil(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized BLEUtil getInstance(Context context) {
        // Created on first use under the class lock; the context of later calls is ignored.
        if (mInstance == null) {
            mInstance = new BLEUtil(context);
        }
        return mInstance;
    }

    /**
     * Serves the event of this transfer UUID (a device without BLE advertising does not serve)
     */
    public synchronized void openBLE(String transferServiceUUID) {
        // Closing first also sets "isbleserver" to false, and it becomes true again only when
        // advertising starts.
        closeBLE();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // With no manager or adapter, Bluetooth disabled, or an empty UUID, nothing is served and
        // "isbleserver" stays false.
        if (adapter == null || !adapter.isEnabled() || TextUtils.isEmpty(transferServiceUUID)) {
            return;
        }
        mAdvertiser = adapter.getBluetoothLeAdvertiser();
        if (mAdvertiser == null) {
            return;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed string.
        UUID serviceUuid = UUID.fromString(transferServiceUUID);
        mGattServer = manager.openGattServer(mContext, mGattCallback);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Clients can write and subscribe; reads are not offered.
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        mGattServer.addService(service);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(serviceUuid))
                .build();
        // The outcome arrives in mAdvertiseCallback.
        mAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
    }

    /**
     * Text and pictures share the same framing; the TYPE string tells the receiver how to read
     * CONTENT.
     */
    public void sendMsg(BLETransferData data) {
        send(data);
    }

    public void sendIMG(BLETransferData data) {
        send(data);
    }

    /**
     * Stops serving: advertising ends and the GATT server closes
     */
    public synchronized void closeBLE() {
        // Cleared first so senders such as ChatGroup.sendText stop using BLE at once.
        SharedPreferencesUtils.putBoolean(mContext, "isbleserver", false);
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
        // Clients, partial frames and queued chunks of the old session are dropped.
        mDevices.clear();
        mIncoming.clear();
        mOutChunks.clear();
        mPendingNotifications = 0;
    }

    private synchronized void send(BLETransferData data) {
        // Nothing is queued while not serving.
        if (mGattServer == null) {
            return;
        }
        byte[] frame;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // writeUTF puts a 2-byte length before each string; for example, TYPE "TXT", NAME "Al"
            // and 5 content bytes give 5 + 4 + 5 = 14 body bytes and an 18-byte frame. A string
            // over 65535 encoded bytes throws, and the frame is dropped.
            out.writeUTF(data.getTYPE());
            // A null name is sent as empty, so the receiver always finds two strings.
            out.writeUTF(data.getNAME() == null ? "" : data.getNAME());
            out.write(data.getCONTENT());
            out.flush();
            // The 4-byte length prefix counts the body only, not itself.
            frame = ByteBuffer.allocate(4 + body.size()).putInt(body.size()).put(body.toByteArray()).array();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < frame.length; i += CHUNK) {
            mOutChunks.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK)));
        }
        // While notifications are pending, the new chunks wait and onNotificationSent continues
        // the queue.
        if (mPendingNotifications == 0) {
            notifyNextChunk();
        }
    }

    // One chunk to every client; the next goes when they all have it
    private synchronized void notifyNextChunk() {
        if (mGattServer == null || mOutChunks.isEmpty()) {
            return;
        }
        // With no clients the whole queue is dropped, not kept for later.
        if (mDevices.isEmpty()) {
            mOutChunks.clear();
            return;
        }
        // The chunk leaves the queue before sending, so a client that misses it does not get it
        // again.
        mCharacteristic.setValue(mOutChunks.poll());
        for (BluetoothDevice device : mDevices) {
            if (mGattServer.notifyCharacteristicChanged(device, mCharacteristic, false)) {
                // Only notifications the stack accepted are counted, since only those are
                // confirmed through onNotificationSent.
                mPendingNotifications++;
            }
        }
        // If no notification was accepted, this chunk is lost and the next is tried at once, until
        // one is accepted or the queue is empty.
        if (mPendingNotifications == 0) {
            notifyNextChunk();
        }
    }

    // Collects a client's chunks; each whole frame becomes a message of the open event
    private void receive(BluetoothDevice device, byte[] value) throws IOException {
        ByteArrayOutputStream buffer;
        // Only the map access is locked; the buffer itself is written outside the lock.
        synchronized (this) {
            buffer = mIncoming.get(device.getAddress());
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
                mIncoming.put(device.getAddress(), buffer);
            }
        }
        buffer.write(value);
        byte[] bytes = buffer.toByteArray();
        // With fewer than 4 bytes the frame length is not known yet.
        if (bytes.length < 4) {
            return;
        }
        int length = ByteBuffer.wrap(bytes, 0, 4).getInt();
        // For example, a length of 14 needs 18 bytes; with 12 bytes buffered, they wait for the
        // next write.
        if (bytes.length < 4 + length) {
            return;
        }
        // Bytes after this frame are kept as the start of the next one.
        buffer.reset();
        buffer.write(bytes, 4 + length, bytes.length - 4 - length);

        // readUTF throws on a truncated string; the write callback then drops this client's buffer
        // and answers with failure.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 4, length));
        String type = in.readUTF();
        String name = in.readUTF();
        // available() is exactly the rest of the frame, because the stream covers only this
        // frame's bytes.
        byte[] content = new byte[in.available()];
        in.readFully(content);

        MessageRow row = new MessageRow();
        // The event ChatGroup stored as current; the frame itself carries no event.
        row.mEventId = SharedPreferencesUtils.getLong(mContext, "currenteventid");
        row.mTimeStamp = "";
        row.mSendUser = name;
        row.mSender = device.getAddress();
        // Only "IMG" becomes a picture (type 3); any other type, "TXT" included, becomes text of
        // type 0, decoded with the platform charset.
        if (TextUtils.equals(type, "IMG")) {
            row.mType = 3;
            row.mPicture = content;
        } else {
            row.mType = 0;
            row.mMsg = new String(content);
        }
        BaseAppliaction app = BaseAppliaction.getBaseApp();
        // With no home activity the message is dropped.
        if (app.mHomeActivity != null) {
            app.mHomeActivity.startChatActivity(row);
        }
    }

    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // "isbleserver" turns true only once advertising has started, and ChatGroup.sendText
            // checks it before sending over BLE.
            SharedPreferencesUtils.putBoolean(mContext, "isbleserver", true);
        }

        @Override
        public void onStartFailure(int errorCode) {
            BaseAppliaction.PTPLog.d(TAG, "advertising failed: " + errorCode);
            SharedPreferencesUtils.putBoolean(mContext, "isbleserver", false);
        }
    };

    private final BluetoothGattServerCallback mGattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            synchronized (BLEUtil.this) {
                // States other than connected and disconnected are ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mDevices.remove(device);
                    // A disconnect also drops that client's partial frame.
                    mIncoming.remove(device.getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            int status = BluetoothGatt.GATT_SUCCESS;
            try {
                receive(device, value);
            } catch (IOException e) {
                BaseAppliaction.PTPLog.d(TAG, "bad frame from " + device.getAddress());
                synchronized (BLEUtil.this) {
                    mIncoming.remove(device.getAddress());
                }
                status = BluetoothGatt.GATT_FAILURE;
            }
            // mGattServer can be null if closeBLE ran meanwhile; the offset is echoed back.
            if (responseNeeded && mGattServer != null) {
                mGattServer.sendResponse(device, requestId, status, offset, null);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded && mGattServer != null) {
                // Acknowledged with the same value; nothing is stored, and notifications go to
                // every connected client whatever was written.
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            synchronized (BLEUtil.this) {
                // Only the last confirmation of a chunk starts the next one; the status is not
                // checked, and a confirmation arriving at a count of 0 (e.g. after closeBLE reset
                // it) is ignored.
                if (mPendingNotifications > 0 && --mPendingNotifications == 0) {
                    notifyNextChunk();
                }
            }
        }
    };
}
