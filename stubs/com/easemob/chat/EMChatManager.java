// Stand-in for the Easemob chat SDK and its server (com.easemob.chat.EMChatManager): a sign-in service,
// so login accepts any account; each user's conversations are kept in memory. A sent message lands, unread,
// in the recipient's conversation with the sender too, and reaches the listeners as a new message when the
// recipient signs in (one user is signed in on a device at a time).
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, Hashtable<String, EMConversation>> byUser =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners =
            new HashMap<EMEventListener, List<EMNotifierEvent.Event>>();
    /** by user: the messages received while someone else was signed in */
    private final Map<String, List<EMMessage>> inbox = new HashMap<String, List<EMMessage>>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /** Answers on the main thread, as the caller's UI code expects a later callback. */
    public void login(final String username, String password, final EMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (EMChatManager.this) {
                    currentUser = username;
                }
                callback.onSuccess();
                deliver();
            }
        });
    }

    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** Conversations stay in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    /** A copy: removing from it leaves the kept conversations as they are. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(table(currentUser));
    }

    public synchronized EMConversation getConversation(String username) {
        return conversation(currentUser, username);
    }

    public void clearConversation(String username) {
        synchronized (this) {
            table(currentUser).remove(username);
        }
        fire(EMNotifierEvent.Event.EventConversationListChanged, null);
    }

    /** Sends a text from the signed-in user to {@code to}: kept in that conversation and, unread, in theirs. */
    public EMMessage sendTextMessage(String to, String text) {
        EMMessage message = new EMMessage(getCurrentUser(), to, text, false);
        getConversation(to).addMessage(message);
        if (message.getFrom() != null) {
            EMMessage received = new EMMessage(message.getFrom(), to, text, true);
            synchronized (this) {
                conversation(to, message.getFrom()).addMessage(received);
                if (!inbox.containsKey(to)) inbox.put(to, new ArrayList<EMMessage>());
                inbox.get(to).add(received);
            }
        }
        fire(EMNotifierEvent.Event.EventConversationListChanged, message);
        return message;
    }

    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        listeners.put(listener, Arrays.asList(events));
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    private void fire(EMNotifierEvent.Event event, Object data) {
        List<EMEventListener> targets = new ArrayList<EMEventListener>();
        synchronized (this) {
            for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> e : listeners.entrySet()) {
                if (e.getValue().contains(event)) targets.add(e.getKey());
            }
        }
        for (EMEventListener l : targets) {
            l.onEvent(new EMNotifierEvent(event, data));
        }
    }

    /** Hands the messages the signed-in user received while away to the listeners, as new messages. */
    private void deliver() {
        List<EMMessage> arrived;
        synchronized (this) {
            arrived = inbox.remove(currentUser);
        }
        if (arrived != null) {
            for (EMMessage m : arrived) fire(EMNotifierEvent.Event.EventNewMessage, m);
        }
    }

    private EMConversation conversation(String user, String with) {
        EMConversation c = table(user).get(with);
        if (c == null) {
            c = new EMConversation(with);
            table(user).put(with, c);
        }
        return c;
    }

    private Hashtable<String, EMConversation> table(String user) {
        String key = user == null ? "" : user;
        Hashtable<String, EMConversation> t = byUser.get(key);
        if (t == null) {
            t = new Hashtable<String, EMConversation>();
            byUser.put(key, t);
        }
        return t;
    }
}
