// Stand-in for the Easemob 2.x chat SDK (com.easemob.chat.EMChatManager): the client side of EMChatServer,
// in this process. Callbacks and events run on the caller's thread.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions options = new EMChatOptions();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final Map<EMEventListener, List<EMNotifierEvent.Event>> eventListeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();
	private volatile String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Creates the account only in EMChatServer's memory, where the SDK registers it on the chat
	 * server over the network.
	 */
	public void createAccountOnServer(String username, String password) throws EaseMobException {
		EMChatServer.createAccount(username, password);
	}

	/**
	 * Checks the password against EMChatServer's in-memory accounts instead of signing in over the
	 * network.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (!EMChatServer.checkPassword(username, password)) {
			callback.onError(-1005, "invalid user or password");
			return;
		}
		currentUser = username;
		callback.onSuccess();
		for (EMConnectionListener listener : connectionListeners) {
			listener.onConnected();
		}
	}

	public void logout(EMCallBack callback) {
		currentUser = null;
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void loadAllConversations() {
		// the conversations live in EMChatServer's memory: nothing to load
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		synchronized (EMChatServer.class) {
			return new Hashtable<String, EMConversation>(EMChatServer.conversationsOf(currentUser));
		}
	}

	public EMConversation getConversation(String username) {
		return EMChatServer.conversation(currentUser, username);
	}

	/** Sends through the server; a message whose from is another account is that account's message. */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		EMChatServer.deliver(message);
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public void activityResumed() {
		// this stand-in shows no notifications of its own
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		eventListeners.put(listener, Arrays.asList(events));
	}

	public synchronized void unregisterEventListener(EMEventListener listener) {
		eventListeners.remove(listener);
	}

	void messageArrived(EMMessage message) {
		if (!message.to.equals(currentUser)) {
			return;
		}
		List<EMEventListener> listeners = new ArrayList<EMEventListener>();
		synchronized (this) {
			for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : eventListeners.entrySet()) {
				// Only EventNewMessage is ever raised in this stub; the SDK also raises
				// EventOfflineMessage for messages received while offline.
				if (entry.getValue().contains(EMNotifierEvent.Event.EventNewMessage)) {
					listeners.add(entry.getKey());
				}
			}
		}
		for (EMEventListener listener : listeners) {
			listener.onEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
		}
	}

	void disconnected(String username, int error) {
		if (username.equals(currentUser)) {
			for (EMConnectionListener listener : connectionListeners) {
				listener.onDisconnected(error);
			}
		}
	}
}
