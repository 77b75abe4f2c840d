/*
 * Fixed string keys for the chat part: placeholder usernames for list entries, an account-removed
 * marker, and message attribute names for voice and video calls.
 */
package china.labourprotection.medianetwork.chat;

public class Constant {
	// 新的朋友
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	// 群聊
	public static final String GROUP_USERNAME = "item_groups";
	// 聊天室
	public static final String CHAT_ROOM = "item_chatroom";
	// account be removed
	public static final String ACCOUNT_REMOVED = "account_removed";
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
}
