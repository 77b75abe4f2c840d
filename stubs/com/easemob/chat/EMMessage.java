// Stand-in for the Easemob 2.x chat SDK (com.easemob.chat.EMMessage): a single-chat message with string attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
	public enum Direct {
		SEND, RECEIVE
	}

	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
	}

	public enum ChatType {
		Chat
	}

	public Direct direct = Direct.SEND;
	private final Type type;
	String from;
	String to;
	long msgTime;
	private MessageBody body;
	private final Map<String, String> attributes = new HashMap<String, String>();

	private EMMessage(Type type) {
		this.type = type;
	}

	/** A message from the logged-in user; setFrom() makes it another account's. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	EMMessage receivedCopy() {
		EMMessage copy = new EMMessage(type);
		copy.direct = Direct.RECEIVE;
		copy.from = from;
		copy.to = to;
		copy.msgTime = msgTime;
		copy.body = body;
		copy.attributes.putAll(attributes);
		return copy;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	/**
	 * This stub always returns Chat, unlike the Easemob SDK, which returns the message's own chat
	 * type, and that can also be a group chat.
	 */
	public ChatType getChatType() {
		return ChatType.Chat;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getStringAttribute(String key, String defaultValue) {
		String value = attributes.get(key);
		return value != null ? value : defaultValue;
	}
}
