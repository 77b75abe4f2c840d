/*
 * Exercises the chat screens through the chat SDK. Each test logs in a fresh user, then sends or
 * receives text messages and checks ChatActivity, MsgActivity and the notification raised while
 * MainActivity is alive. logIntoChat creates three accounts and sets UserInfo before logging in.
 * logOut detaches MainActivity and logs out, so the next test starts without a session. receive
 * plays another user sending a text to the logged-in one.
 */
package china.labourprotection.medianetwork.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.ui.MainActivity;
import china.labourprotection.medianetwork.ui.MsgActivity;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
	/**
	 * Three new uids are taken per test; because the counter is static, it is not reset with each
	 * new test instance, so uids are not handed out twice.
	 */
	private static int nextUid = 900100;
	private String me, shop, other;
	private MainActivity main;

	@Before
	public void logIntoChat() throws Exception {
		me = String.valueOf(nextUid++);
		shop = String.valueOf(nextUid++);
		other = String.valueOf(nextUid++);
		EMChatManager chat = EMChatManager.getInstance();
		for (String uid : new String[] { me, shop, other }) {
			// Each account's password equals its uid, which is what the login calls below pass.
			chat.createAccountOnServer(uid, uid); // as LoadingActivity.regEdc does
		}
		UserInfo.userId = me;
		UserInfo.nickName = "我的店";
		UserInfo.userAvatar = "me.png";
		// A one-slot array lets the callback record success; the assertion expects onSuccess to
		// have run before login returns.
		final boolean[] ok = new boolean[1];
		chat.login(me, me, new EMCallBack() {
			@Override
			public void onSuccess() {
				ok[0] = true;
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});
		assertTrue(ok[0]);
	}

	@After
	public void logOut() {
		// Only the notification test creates main; unregistering it keeps a finished MainActivity
		// from handling later tests' events.
		if (main != null) {
			EMChatManager.getInstance().unregisterEventListener(main);
		}
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void aTextSentShowsInTheChatAndTheMessagesTab() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(shop, "安全帽商店", "shop.png")).setup().get();
		assertEquals("安全帽商店", text(chat, R.id.name));
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好，有货吗");
		// Sending clears the input box and adds the message as the only row of the chat list.
		chat.findViewById(R.id.btn_send).performClick();

		assertEquals("", text(chat, R.id.et_sendmessage));
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("你好，有货吗", rowText(list, 0, R.id.tv_chatcontent));
		EMMessage sent = (EMMessage) list.getAdapter().getItem(0);
		assertEquals(EMMessage.Direct.SEND, sent.direct);
		// nick and avatar carry the sender's own name and picture from UserInfo; nick2 and avatar2
		// carry the peer's, from the intent extras.
		assertEquals("我的店", sent.getStringAttribute("nick", null));
		assertEquals("me.png", sent.getStringAttribute("avatar", null));
		assertEquals("安全帽商店", sent.getStringAttribute("nick2", null));
		assertEquals("shop.png", sent.getStringAttribute("avatar2", null));

		// A newly built messages tab lists the conversation under the peer's name, with its last
		// text.
		MsgActivity msgs = Robolectric.buildActivity(MsgActivity.class).setup().get();
		ListView rows = (ListView) msgs.findViewById(R.id.msglistView);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("安全帽商店", rowText(rows, 0, R.id.name));
		assertEquals("你好，有货吗", rowText(rows, 0, R.id.message));

		// the shop, logged in elsewhere, got it with the sender's nick
		EMChatManager.getInstance().logout(null);
		EMChatManager.getInstance().login(shop, shop, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});
		// After switching users, the shop's conversation is keyed by my uid, and its last message
		// arrived as a received one carrying my nick.
		EMMessage received = EMChatManager.getInstance().getConversation(me).getLastMessage();
		assertEquals(EMMessage.Direct.RECEIVE, received.direct);
		assertEquals("我的店", received.getStringAttribute("nick", null));
	}

	@Test
	public void aMessageFromAnotherUserRaisesTheNotificationAndOpensThatChat() {
		// MainActivity is set up so that it is alive to raise the notification; it is kept in main
		// so that logOut can unregister it.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		main = home.get();
		Context app = RuntimeEnvironment.getApplication();

		receive(shop, "安全帽商店", "今天发货");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The chat notification is posted under id 5990, and its text is the sender's nick, a
		// colon, then the message.
		Notification n = shadowOf(nm).getNotification(5990);
		assertEquals("来自劳保传媒的消息", shadowOf(n).getContentTitle().toString());
		assertEquals("安全帽商店:今天发货", shadowOf(n).getContentText().toString());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(1, HXSDKHelper.getInstance().getNotifier().getNewMsgCount());

		// The notification opens ChatActivity with the sender's extras, and that chat shows the
		// received text.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertEquals("安全帽商店", text(chat, R.id.name));
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("今天发货", rowText(list, 0, R.id.tv_chatcontent));

		// a further message shows up in the open chat; another user's does not
		receive(shop, "安全帽商店", "明天到");
		receive(other, "手套厂", "看看手套");
		// Only the shop's new message is appended to the open chat with the shop, giving 2 rows;
		// the other user's message goes to its own conversation.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("明天到", rowText(list, 1, R.id.tv_chatcontent));

		// the messages tab lists both chats, newest first
		MsgActivity msgs = Robolectric.buildActivity(MsgActivity.class).setup().get();
		ListView rows = (ListView) msgs.findViewById(R.id.msglistView);
		assertEquals(2, rows.getAdapter().getCount());
		// The other user's message arrived last, so that chat sorts first; the shop's chat is
		// second and shows its latest text.
		assertEquals("手套厂", rowText(rows, 0, R.id.name));
		assertEquals("安全帽商店", rowText(rows, 1, R.id.name));
		assertEquals("明天到", rowText(rows, 1, R.id.message));
		// Tapping the shop's row starts ChatActivity with the same three extras that chatIntent
		// builds.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
		Intent next = shadowOf(msgs).getNextStartedActivity();
		assertEquals(shop, next.getStringExtra("userId"));
		assertEquals("安全帽商店", next.getStringExtra("fname"));
		assertEquals("shop.png", next.getStringExtra("fava"));

		// once the home screen is gone, it raises no notification
		home.pause().stop().destroy();
		// cancelAll first clears the earlier notification, so the null check below shows that
		// nothing new was posted after the home activity was destroyed.
		nm.cancelAll();
		receive(other, "手套厂", "在吗");
		assertNull(shadowOf(nm).getNotification(5990));
	}

	/** another user sends a text to the logged-in user, through the chat SDK */
	private void receive(String from, String nick, String text) {
		// Built as a send message from the other user to me and handed to the SDK, which in this
		// setup delivers it to me. nick is the sender's, avatar is always shop.png, and nick2 and
		// avatar2 describe the receiver.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setFrom(from);
		message.setReceipt(me);
		message.addBody(new TextMessageBody(text));
		message.setAttribute("nick", nick);
		message.setAttribute("avatar", "shop.png");
		message.setAttribute("nick2", UserInfo.nickName);
		message.setAttribute("avatar2", UserInfo.userAvatar);
		EMChatManager.getInstance().sendMessage(message, null);
	}

	/** as BussDetailActivity builds it */
	private static Intent chatIntent(String uid, String name, String avatar) {
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", uid).putExtra("fname", name).putExtra("fava", avatar);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view for the position, with no convertView, and reads one of its text
	 * fields.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
