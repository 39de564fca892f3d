// Stand-in for the Hyphenate IM SDK: the client, and in-process the IM server it talks to.
// The server part keeps the accounts, the chat rooms and what waits for each account (messages,
// contact invitations) until it is signed in here; the client part keeps the signed-in account
// and the app's listeners. Callbacks and deliveries come on the main thread: the app shows
// dialogs and starts screens straight from them.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();

    // the server
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, EMChatRoom> rooms = new HashMap<String, EMChatRoom>();
    private final Map<String, List<Object>> waiting = new HashMap<String, List<Object>>();

    // the client
    private String currentUser;
    final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    EMContactListener contactListener;

    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager(this);

    public static EMClient getInstance() {
        return instance;
    }

    /** A new app process: nobody signed in, no listeners (the server keeps its data) */
    public synchronized void init(Context context) {
        currentUser = null;
        messageListeners.clear();
        connectionListeners.clear();
        contactListener = null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /** Registers an account on the server; a taken name is refused */
    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (accounts.containsKey(username)) {
            throw new HyphenateException(203, "user already exist");
        }
        accounts.put(username, password);
    }

    /** Signs a known account in; the password is not checked here */
    public void login(String username, String password, final EMCallBack callBack) {
        final int error;
        synchronized (this) {
            if (currentUser != null) {
                error = 200;
            } else if (!accounts.containsKey(username)) {
                error = 204;
            } else {
                currentUser = username;
                error = 0;
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (error == 0) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(error, error == 200 ? "user already login" : "user not found");
                }
            }
        });
        if (error == 0) {
            deliverLater();
        }
    }

    public synchronized void logout(boolean unbindToken) {
        currentUser = null;
    }

    public void logout(boolean unbindToken, final EMCallBack callBack) {
        logout(unbindToken);
        onMain(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    public synchronized boolean isLoggedInBefore() {
        return currentUser != null;
    }

    synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    /** The server takes a message: it waits for its account, or for each other member of its room */
    synchronized void send(EMMessage message) {
        List<String> receivers = new ArrayList<String>();
        if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
            EMChatRoom room = rooms.get(message.getTo());
            if (room != null) {
                receivers.addAll(room.members);
            }
            receivers.remove(message.getFrom());
        } else {
            receivers.add(message.getTo());
        }
        for (String receiver : receivers) {
            waitFor(receiver, message);
        }
        deliverLater();
    }

    /**
     * The server hears that an account signed in on another device (the host's part: the test that
     * plays that device calls it). Signed in here, it is signed out and the app is told.
     */
    public void loginOnAnotherDevice(String username) {
        synchronized (this) {
            if (!username.equals(currentUser)) {
                return;
            }
            currentUser = null;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE);
                }
            }
        });
    }

    /** The signed-in account asks another one to become its contact */
    synchronized void invite(String username, String reason) throws HyphenateException {
        if (currentUser == null) {
            throw new HyphenateException(201, "not logged in");
        }
        if (!waitFor(username, new Invitation(currentUser, reason))) {
            throw new HyphenateException(204, "user not found");
        }
        deliverLater();
    }

    /** The signed-in account enters a room; a room comes into being when it is first entered */
    void joinChatRoom(String roomId, final EMValueCallBack<EMChatRoom> callBack) {
        final EMChatRoom room;
        synchronized (this) {
            if (currentUser == null || roomId == null) {
                room = null;
            } else {
                if (!rooms.containsKey(roomId)) {
                    rooms.put(roomId, new EMChatRoom());
                }
                room = rooms.get(roomId);
                room.members.add(currentUser);
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (room != null) {
                    callBack.onSuccess(room);
                } else {
                    callBack.onError(201, "not logged in");
                }
            }
        });
    }

    private boolean waitFor(String username, Object item) {
        if (!accounts.containsKey(username)) {
            return false;
        }
        if (!waiting.containsKey(username)) {
            waiting.put(username, new ArrayList<Object>());
        }
        waiting.get(username).add(item);
        return true;
    }

    private void deliverLater() {
        onMain(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    /** Hands what waits for the signed-in account to the listeners */
    private void deliver() {
        List<Object> items;
        synchronized (this) {
            items = currentUser == null ? null : waiting.remove(currentUser);
        }
        if (items == null) {
            return;
        }
        List<EMMessage> messages = new ArrayList<EMMessage>();
        List<EMMessage> commands = new ArrayList<EMMessage>();
        for (Object item : items) {
            if (item instanceof Invitation) {
                if (contactListener != null) {
                    contactListener.onContactInvited(((Invitation) item).from, ((Invitation) item).reason);
                }
            } else if (((EMMessage) item).getType() == EMMessage.Type.CMD) {
                commands.add((EMMessage) item);
            } else {
                messages.add((EMMessage) item);
            }
        }
        for (EMMessageListener listener : messageListeners) {
            if (!messages.isEmpty()) {
                listener.onMessageReceived(messages);
            }
            if (!commands.isEmpty()) {
                listener.onCmdMessageReceived(commands);
            }
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Invitation {
        final String from;
        final String reason;

        Invitation(String from, String reason) {
            this.from = from;
            this.reason = reason;
        }
    }
}
