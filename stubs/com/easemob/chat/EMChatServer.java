// In-memory stand-in for the Easemob chat server, shared by the whole process: accounts, and each user's
// conversations. Server-side events: removeAccount (-1023) and loginElsewhere (-1014).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;

public class EMChatServer {
	private static final Map<String, String> accounts = new HashMap<String, String>();
	private static final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private static long lastMsgTime;

	static synchronized void createAccount(String user, String pwd) throws EaseMobException {
		if (accounts.containsKey(user)) {
			throw new EaseMobException(-1015, "user already exist");
		}
		accounts.put(user, pwd);
	}

	static synchronized boolean checkPassword(String user, String pwd) {
		return pwd != null && pwd.equals(accounts.get(user));
	}

	static synchronized Map<String, EMConversation> conversationsOf(String user) {
		Map<String, EMConversation> map = conversations.get(user);
		if (map == null) {
			map = new HashMap<String, EMConversation>();
			conversations.put(user, map);
		}
		return map;
	}

	static synchronized EMConversation conversation(String user, String peer) {
		Map<String, EMConversation> map = conversationsOf(user);
		EMConversation conversation = map.get(peer);
		if (conversation == null) {
			conversation = new EMConversation(peer);
			map.put(peer, conversation);
		}
		return conversation;
	}

	/** Stores the message in the sender's and the receiver's conversations, then hands it to the receiver. */
	static void deliver(EMMessage message) {
		EMMessage received;
		synchronized (EMChatServer.class) {
			lastMsgTime = Math.max(System.currentTimeMillis(), lastMsgTime + 1);
			message.msgTime = lastMsgTime;
			message.direct = EMMessage.Direct.SEND;
			conversation(message.from, message.to).addMessage(message);
			received = message.receivedCopy();
			conversation(message.to, message.from).addMessage(received);
		}
		EMChatManager.getInstance().messageArrived(received);
	}

	/** The account is deleted on the server; its session here is told onDisconnected(-1023). */
	public static void removeAccount(String user) {
		synchronized (EMChatServer.class) {
			accounts.remove(user);
			conversations.remove(user);
		}
		EMChatManager.getInstance().disconnected(user, -1023);
	}

	/** The account signs in on another device; its session here is told onDisconnected(-1014). */
	public static boolean loginElsewhere(String user, String pwd) {
		if (!checkPassword(user, pwd)) {
			return false;
		}
		EMChatManager.getInstance().disconnected(user, -1014);
		return true;
	}
}
