/*
 * Runs Bluetooth RFCOMM links for one event. start opens a server socket on the event UUID and
 * dials every bonded device on the same UUID, each on its own daemon thread. Every connected
 * socket becomes a Link with its own reader thread, and broadcastFrame writes a length-prefixed
 * frame to a snapshot of the links. The link list, thread list and running flag are shared across
 * threads and guarded by the BtNode monitor. stop closes the server socket and the links, which
 * ends the blocking accept and read loops.
 */
package calnorex.abeasy.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.utils.BytesUtil;

/**
 * The Bluetooth node of one event: RFCOMM links with the event's phones on the event's transfer
 * UUID. A frame is an int length and that many bytes of a MessageRow.
 */
public class BtNode {

    private static final String TAG = "BtNode";
    // Frames larger than this are not messages
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final BluetoothAdapter mAdapter;
    private final UUID mUuid;
    private final List<Link> mLinks = new ArrayList<>();
    private final List<Thread> mThreads = new ArrayList<>();
    private BluetoothServerSocket mServerSocket;
    /**
     * Declared volatile because the accept and reader threads poll it while stop clears it from
     * another thread.
     */
    private volatile boolean mRunning;

    public BtNode(String transferServiceUUID) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null or empty string leaves mUuid null, which turns start into a no-op. A malformed
        // string throws here from UUID.fromString.
        mUuid = TextUtils.isEmpty(transferServiceUUID) ? null : UUID.fromString(transferServiceUUID);
    }

    /**
     * Accepts the phones that connect on the UUID and connects to the paired ones
     */
    public void start() {
        // If there is no adapter, Bluetooth is off or there is no UUID, nothing starts and
        // mRunning stays false.
        if (mAdapter == null || !mAdapter.isEnabled() || mUuid == null) {
            return;
        }
        mRunning = true;
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // accept blocks until a peer connects. Closing the server socket in stop makes
                    // it throw, which ends the loop through the catch.
                    mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TAG, mUuid);
                    while (mRunning) {
                        addLink(mServerSocket.accept());
                    }
                } catch (IOException e) {
                    BaseAppliaction.PTPLog.d(TAG, "accept ended: " + e.getMessage());
                }
            }
        });
        Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
        if (bonded != null) {
            for (final BluetoothDevice device : bonded) {
                startThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(mUuid);
                            socket.connect();
                            addLink(socket);
                        } catch (IOException e) {
                            BaseAppliaction.PTPLog.d(TAG, "no link to " + device.getAddress() + ": " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized because the accept, dial and reader threads can all add to mThreads at once.
     */
    private synchronized void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        mThreads.add(thread);
        thread.start();
    }

    /**
     * The Link is built before the lock is taken. The mRunning check sits inside the lock, so a
     * socket that arrives after stop is closed instead of added.
     */
    private void addLink(BluetoothSocket socket) throws IOException {
        final Link link = new Link(socket);
        synchronized (this) {
            if (!mRunning) {
                socket.close();
                return;
            }
            mLinks.add(link);
        }
        startThread(new Runnable() {
            @Override
            public void run() {
                link.readFrames();
            }
        });
    }

    /**
     * Writes one frame to every link; a link that fails is dropped
     */
    public void broadcastFrame(byte[] bytes) {
        List<Link> links;
        synchronized (this) {
            // Copying under the lock lets the writes run without holding it. It also lets a
            // failing link remove itself from mLinks while this loop goes through the copy.
            links = new ArrayList<>(mLinks);
        }
        for (Link link : links) {
            try {
                link.write(bytes);
            } catch (IOException e) {
                link.close();
            }
        }
    }

    /**
     * Closes the links and stops accepting
     */
    public synchronized void stop() {
        mRunning = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Iterates a copy because Link.close removes the link from mLinks.
        for (Link link : new ArrayList<>(mLinks)) {
            link.close();
        }
        for (Thread thread : mThreads) {
            thread.interrupt();
        }
        mThreads.clear();
    }

    private class Link {
        private final BluetoothSocket mSocket;
        private final DataInputStream mIn;
        private final DataOutputStream mOut;

        Link(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = new DataInputStream(socket.getInputStream());
            mOut = new DataOutputStream(socket.getOutputStream());
        }

        // Each frame read becomes a message for the home activity
        void readFrames() {
            try {
                while (mRunning) {
                    int length = mIn.readInt();
                    // A negative or oversized length ends the link through the catch, e.g.
                    // 20,000,000 exceeds 16,777,216.
                    if (length < 0 || length > MAX_FRAME) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] frame = new byte[length];
                    mIn.readFully(frame);
                    // Frames that deserialize to anything other than a MessageRow, or that arrive
                    // while no home activity is set, are read and dropped.
                    Object row = BytesUtil.toObject(frame);
                    BaseAppliaction app = BaseAppliaction.getBaseApp();
                    if (row instanceof MessageRow && app.mHomeActivity != null) {
                        app.mHomeActivity.startChatActivity((MessageRow) row);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                BaseAppliaction.PTPLog.d(TAG, "link ended: " + e.getMessage());
            }
            // Runs after the loop ends for any reason, so each reader removes its own link from
            // the list and closes its socket.
            close();
        }

        /**
         * Synchronized on the Link, so two broadcasts cannot interleave the length and payload of
         * different frames on one stream.
         */
        synchronized void write(byte[] bytes) throws IOException {
            mOut.writeInt(bytes.length);
            mOut.write(bytes);
            mOut.flush();
        }

        void close() {
            synchronized (BtNode.this) {
                mLinks.remove(this);
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
