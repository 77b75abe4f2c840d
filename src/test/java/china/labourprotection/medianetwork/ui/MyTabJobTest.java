/*
 * Covers the "my" tab against the test server and the chat and push libraries. Tests open its
 * entries for person and company accounts, edit profile forms, use the settings (push, feedback,
 * log out), and handle a chat account signed in elsewhere or removed. Unqualified helpers such as
 * newUser, launch, set, click, text, toast, pickPhoto and logIn come from AccountJobTest's static
 * members. Each test starts the server and records how many chat listeners exist. Afterwards it
 * unregisters every MainActivity it launched, trims the listeners back to that count and logs out
 * of chat.
 */
package china.labourprotection.medianetwork.ui;

import static china.labourprotection.medianetwork.ui.AccountJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;

import com.baidu.android.pushservice.PushManager;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;

/** The "my" tab, the profile forms, settings, the chat account lost. */
@RunWith(RobolectricTestRunner.class)
public class MyTabJobTest {
	/**
	 * Every MainActivity launched by a test, so unregister can detach each one.
	 */
	private final List<MainActivity> mains = new ArrayList<>();
	private int listeners;

	@Before
	public void server() throws Exception {
		AppRun.server();
		// The baseline listener count, taken before the test adds any.
		listeners = chatListeners().size();
	}

	@After
	public void unregister() throws Exception {
		for (MainActivity main : mains)
			EMChatManager.getInstance().unregisterEventListener(main);
		List<?> l = chatListeners();
		// Removes from the end any listeners added during the test, back to the recorded count.
		while (l.size() > listeners)
			l.remove(l.size() - 1);
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void theMyTabOfAPersonAndOfACompanyOpensTheirScreens() throws Exception {
		// Type 1 is a person, whose tab hides the product-management entries.
		MyActivity my = myTab(newUser(1), 1);
		assertEquals(View.GONE, my.findViewById(R.id.pm).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.up_products).getVisibility());
		assertOpens(my, R.id.person, ChangePersonInfoActivity.class);
		assertOpens(my, R.id.my_data, ChangePersonInfoActivity.class);
		assertOpens(my, R.id.my_zuji, MyZujisActivity.class);
		assertOpens(my, R.id.my_shoucang, MyShouCangActivity.class);
		assertOpens(my, R.id.fabuqiugou, FaBuQiuGouctivity.class);
		assertOpens(my, R.id.qiugou_info, MyQiuGouInfoActivity.class);
		assertOpens(my, R.id.settings, SettingsActivity.class);

		// Type 2 is a company. The same entries open the company form, and the product entries
		// appear.
		my = myTab(newUser(2), 2);
		assertOpens(my, R.id.person, ChangeBusInfoActivity.class);
		assertOpens(my, R.id.my_data, ChangeBusInfoActivity.class);
		// assertOpens returns the intent so its extras can be checked too.
		assertEquals("商品管理", assertOpens(my, R.id.pm, ProductsManageActivity.class).getStringExtra("title"));
		assertOpens(my, R.id.up_products, AddItemActivity.class);
	}

	@Test
	public void aPersonChangesNameAndGender() throws Exception {
		// user[0] is the phone, shown in the form and masked in the tab. user[1] is the uid the
		// API is queried with.
		String[] user = newUser(1);
		MyActivity my = myTab(user, 1);
		click(my, R.id.my_data);
		ChangePersonInfoActivity form = AppRun.next(my);
		// The phone field filling in marks the profile as loaded.
		AppRun.waitFor(() -> user[0].equals(text(form, R.id.phone)));
		assertEquals(user[0], text(form, R.id.nick_name));
		assertEquals("男", text(form, R.id.gender_txt));
		set(form, R.id.nick_name, "李 四+");
		click(form, R.id.gender);
		AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
		genders.findViewById(R.id.famale).performClick();
		// Picking a gender also closes the dialog.
		assertFalse(genders.isShowing());
		assertEquals("女", text(form, R.id.gender_txt));
		assertEquals("保存成功", toast(() -> click(form, R.id.save)));
		assertTrue(form.isFinishing());
		JSONObject info = info("userinfo_get", user[1]);
		assertEquals("李 四+", info.getString("name"));
		// The female choice is stored on the server as "2".
		assertEquals("2", info.getString("sex"));

		// Called directly so the tab rereads the changed profile, as it would when returning to
		// it.
		my.onResume();
		click(my, R.id.person);
		ChangePersonInfoActivity again = AppRun.next(my);
		AppRun.waitFor(() -> user[0].equals(text(again, R.id.phone)));
		assertEquals("李 四+", text(again, R.id.nick_name));
		assertEquals("女", text(again, R.id.gender_txt));
	}

	@Test
	public void aCompanyEditsItsInfoAndAvatar() throws Exception {
		String[] user = newUser(2);
		ChangeBusInfoActivity form = companyForm(user);
		assertEquals(user[0], text(form, R.id.nick_name));
		// The crop gives a single-colour image, so one decoded pixel of the uploaded avatar shows
		// the right file was sent.
		pickPhoto(form, R.id.person, Color.rgb(200, 30, 60));
		set(form, R.id.nick_name, "安达&劳保 公司");
		set(form, R.id.tel, "010-1234+5");
		set(form, R.id.descp, "手套、安全帽");
		assertEquals("保存成功", toast(() -> click(form, R.id.save)));
		// Finishing may follow the toast, so it is polled.
		AppRun.waitFor(form::isFinishing);
		JSONObject info = info("compinfo_get", user[1]);
		assertEquals("安达&劳保 公司", info.getString("name"));
		assertEquals("010-1234+5", info.getString("tel"));
		assertEquals("手套、安全帽", info.getString("descp"));
		assertEquals(user[0], info.getString("phone"));
		// The stored image name is also kept in UserInfo.userAvatar.
		assertEquals(info.getString("img"), UserInfo.userAvatar);
		try (InputStream in = new URL(Urls.userImg + info.getString("img")).openStream()) {
			Bitmap avatar = BitmapFactory.decodeStream(in);
			assertColor(Color.rgb(200, 30, 60), avatar.getPixel(4, 4));
		}
	}

	@Test
	public void anAvatarTheCropScreenLeftUnreadableIsNotTaken() throws Exception {
		String[] user = newUser(2);
		ChangeBusInfoActivity form = companyForm(user);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a device's decoder answers an empty file with null
		ShadowToast.reset();
		pickPhoto(form, R.id.person, Color.TRANSPARENT); // the crop screen answers OK but leaves the file empty
		AppRun.waitFor(() -> "解析照片出错".equals(ShadowToast.getTextOfLatestToast()));
		// An unreadable crop leaves the form open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void aCompanyFormWithAnEmptyFieldIsNotSaved() throws Exception {
		String[] user = newUser(2);
		ChangeBusInfoActivity form = companyForm(user);
		set(form, R.id.nick_name, "新名");
		set(form, R.id.descp, "简介");
		// The landline field is left empty, and the check after this shows the server name is
		// unchanged.
		assertEquals("保存时座机号不可为空！", toast(() -> click(form, R.id.save)));
		assertFalse(form.isFinishing());
		assertEquals(user[0], info("compinfo_get", user[1]).getString("name"));
	}

	@Test
	public void aLoginTheServerNoLongerHasOpensTheMyTabAndItsRefusedSaveIsNotShownAsDone() throws Exception {
		UserInfo.phonestr = ""; // a new process: no profile read yet
		MainActivity main = launch(new String[] { null, "999999" }, 2); // kept in prefs; the server has no such account
		mains.add(main);
		MyActivity my = AppRun.tab(main, MainActivity.TAB_5);
		long read = System.currentTimeMillis() + 1000; // the profile request answered and posted
		// Nothing on screen changes for an unknown account, so the test waits a fixed second of
		// wall time instead of polling a view.
		AppRun.waitFor(() -> System.currentTimeMillis() > read);
		click(my, R.id.my_data);
		ChangeBusInfoActivity form = AppRun.next(my);
		AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // "正在加载数据.." done
		set(form, R.id.nick_name, "新名");
		set(form, R.id.tel, "010-1234567");
		set(form, R.id.descp, "简介");
		// The server refuses the save, so the form shows 保存失败 and stays open.
		assertEquals("保存失败", toast(() -> click(form, R.id.save)));
		assertFalse(form.isFinishing());
	}

	@Test
	public void settingsKeepPushSendFeedbackAndLogOut() throws Exception {
		MyActivity my = myTab(newUser(1), 1);
		click(my, R.id.settings);
		SettingsActivity settings = AppRun.next(my);
		// Checks the member box (nothide) and the push box (hide) each time the screen reopens.
		// Both start ticked.
		PushSetActivity push = pushSettings(settings, true, true);
		// Unticking the member box is kept, as the reopened screen shows.
		click(push, R.id.nothide);
		push = pushSettings(settings, false, true);
		click(push, R.id.hide);
		click(push, R.id.nothide);
		PushManager.stopWork(RuntimeEnvironment.getApplication()); // the push service is now off
		push = pushSettings(settings, true, false);
		assertFalse("reopening starts no push", PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		// Ticking the push box while push is off starts it again.
		click(push, R.id.hide);
		assertTrue(PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		pushSettings(settings, true, true);

		click(settings, R.id.feedback);
		FeedBackActivity feedback = AppRun.next(settings);
		set(feedback, R.id.advice, "希望增加 & 搜索");
		set(feedback, R.id.name, "王五");
		set(feedback, R.id.tel, "13700000000");
		set(feedback, R.id.mail, "a+b@example.com");
		assertEquals("意见提交成功，我们会参考您的宝贵意见进行改进，谢谢您的支持", toast(() -> click(feedback, R.id.submit)));
		assertTrue(feedback.isFinishing());

		assertEquals("已退出登录", toast(() -> click(settings, R.id.exit)));
		assertTrue(settings.isFinishing());
		// Logging out starts the login screen, which stays open.
		assertFalse(AppRun.<LoginActivity>next(settings).isFinishing());
		assertEquals("", UserInfo.userId);
		// The stored userId is removed from the preferences, not only from memory.
		assertNull(GlobalValue.mSettings.getString("userId", null));
		assertNull(EMChatManager.getInstance().getCurrentUser());
		my.onResume();
		// After a resume the tab shows the login prompt instead of a masked phone.
		assertEquals("登录/注册", text(my, R.id.personal_area));
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		FeedBackActivity feedback = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class));
		assertEquals("请填写您的意见", toast(() -> click(feedback, R.id.submit)));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void theChatAccountSignedInElsewhereThenRemovedLeadsToTheLoginScreen() throws Exception {
		// a home screen that is gone no longer listens to the chat connection
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Shows a destroyed home screen removed its own listener, leaving the baseline count.
		assertEquals(listeners, chatListeners().size());
		String[] user = newUser(1);
		myTab(user, 1);
		MainActivity main = mains.get(0);
		// The chat login completes after the launch, so the current user is polled.
		AppRun.waitFor(() -> user[1].equals(EMChatManager.getInstance().getCurrentUser()));
		// The same account signs in on another device, which drops the session here.
		assertTrue(EMChatServer.loginElsewhere(user[1], user[1]));
		assertNull(EMChatManager.getInstance().getCurrentUser());
		LoginActivity login = AppRun.next(confirm("下线通知", "同一帐号已在其他设备登录", main));
		assertEquals("", UserInfo.userId);
		assertFalse(login.isFinishing());

		// Signs back in, so the removal below hits a live session.
		logIn(login, user[0], "123456");
		EMChatServer.removeAccount(user[1]);
		assertFalse(AppRun.<LoginActivity>next(confirm("移除通知", "此用户已被移除", main)).isFinishing());
		// The removal also finishes the home screen.
		assertTrue(main.isFinishing());
	}

	/** checks the dialog shown, taps 确定 */
	private static MainActivity confirm(String title, String message, MainActivity main) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return main;
	}

	private static PushSetActivity pushSettings(SettingsActivity settings, boolean member, boolean push) {
		click(settings, R.id.notify);
		PushSetActivity screen = AppRun.next(settings);
		assertEquals(member, ((CheckBox) screen.findViewById(R.id.nothide)).isChecked());
		assertEquals(push, ((CheckBox) screen.findViewById(R.id.hide)).isChecked());
		return screen;
	}

	private static Intent assertOpens(MyActivity my, int entry, Class<?> screen) {
		click(my, entry);
		// getNextStartedActivity removes the intent from the queue, so each later call sees only
		// its own entry's screen.
		Intent intent = shadowOf(my).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** the app restarted with this login kept, its "my" tab showing the masked phone */
	private MyActivity myTab(String[] user, int type) {
		MainActivity main = launch(user, type);
		mains.add(main);
		MyActivity my = AppRun.tab(main, MainActivity.TAB_5);
		// Waits until the tab shows the masked phone, which means the kept login was read.
		AppRun.waitFor(() -> masked(user[0]).equals(text(my, R.id.personal_area)));
		return my;
	}

	// the company's profile form, opened from its "my" tab once its profile is read
	private ChangeBusInfoActivity companyForm(String[] user) {
		MyActivity my = myTab(user, 2);
		click(my, R.id.my_data);
		ChangeBusInfoActivity form = AppRun.next(my);
		// The phone field filling in marks the profile as loaded, so the fields are safe to edit.
		AppRun.waitFor(() -> user[0].equals(text(form, R.id.phone)));
		return form;
	}

	private static JSONObject info(String api, String uid) throws Exception {
		// Queries the given profile API for the uid and returns its info object.
		return new JSONObject(HttpAccUtils.getRequest(API + api + "&uid=" + uid)).getJSONObject("info");
	}
}
