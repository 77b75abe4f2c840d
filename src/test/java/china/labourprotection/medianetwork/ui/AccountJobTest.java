/*
 * Drives login, registration and password reset through the app's screens against the server that
 * AppRun starts, tapping through them as a user would. server starts it and notes how many chat
 * connection listeners exist; unregister trims the list back to that count and logs out, so each
 * test leaves the chat SDK as it found it. newUser and login call the server directly to set up or
 * check accounts, and smsCode reads the verification code from what the server prints. pickPhoto
 * answers the gallery and crop intents with generated JPEGs, and toast runs an action and returns
 * the toast it produces.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Log in, register, find the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
	/**
	 * Prefix of every server call the tests make directly; the api name follows apitype=.
	 */
	static final String API = "http://www.medianetwork.example/laobao/app/appapi.php?apitype=";
	private MainActivity main;
	/**
	 * Number of chat connection listeners registered before the test, restored by unregister.
	 */
	private int listeners;

	@Before
	public void server() throws Exception {
		AppRun.server();
		listeners = chatListeners().size();
	}

	@After
	public void unregister() throws Exception {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
		// Removes entries from the end until the list is back to the count saved before the test.
		List<?> l = chatListeners();
		while (l.size() > listeners)
			l.remove(l.size() - 1);
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void aPersonThenACompanyLogInFromTheMyTab() throws Exception {
		String[] person = newUser(1), company = newUser(2);
		// Launches with no stored user, so the my tab shows the logged-out label.
		MyActivity my = AppRun.tab(main = launch(null, 0), MainActivity.TAB_5);
		assertEquals("登录/注册", text(my, R.id.personal_area));
		my.findViewById(R.id.person).performClick();
		logIn(AppRun.next(my), person[0], "123456");
		assertEquals(person[1], UserInfo.userId);
		assertEquals(1, UserInfo.type);
		// onResume is called by hand so that the tab reloads the logged-in user; its label then
		// shows the phone masked.
		my.onResume();
		AppRun.waitFor(() -> masked(person[0]).equals(text(my, R.id.personal_area)));
		// The pm entry is hidden for a person and, below, shown for a company.
		assertEquals(View.GONE, my.findViewById(R.id.pm).getVisibility());

		// logged out in 设置, the login screen it opens stays open for the company
		my.findViewById(R.id.settings).performClick();
		SettingsActivity settings = AppRun.next(my);
		settings.findViewById(R.id.exit).performClick();
		// Logging out opens a login screen, which must stay open for the next login.
		LoginActivity login = AppRun.next(settings);
		assertFalse(login.isFinishing());
		logIn(login, company[0], "123456");
		assertEquals(company[1], UserInfo.userId);
		assertEquals(2, UserInfo.type);
		my.onResume();
		AppRun.waitFor(() -> masked(company[0]).equals(text(my, R.id.personal_area)));
		assertEquals(View.VISIBLE, my.findViewById(R.id.pm).getVisibility());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		String[] person = newUser(1);
		LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		set(login, R.id.username, person[0]);
		set(login, R.id.password, "654321");
		// With the wrong password, the server's message comes back as the toast, the screen stays
		// open and userState remains 0.
		assertEquals("用户名或密码错误", toast(() -> click(login, R.id.login_button)));
		assertFalse(login.isFinishing());
		assertEquals(0, UserInfo.userState);
	}

	@Test
	public void aPersonRegistersWithTheSmsCodeAfterALogout() throws Exception {
		// Starts already logged in as a person, stored in the prefs with type 1, and waits for the
		// start-up chat login.
		MyActivity my = AppRun.tab(main = launch(newUser(1), 1), MainActivity.TAB_5);
		AppRun.waitFor(() -> GlobalValue.logOk);
		click(my, R.id.settings);
		SettingsActivity settings = AppRun.next(my);
		click(settings, R.id.exit);
		LoginActivity login = AppRun.next(settings);
		login.findViewById(R.id.toreg).performClick();
		RegistActivity reg = AppRun.next(login);
		// Gives the screen a focused view before the direct tap on the agreement link.
		focus(reg, R.id.username);
		reg.findViewById(R.id.user_protocal).performClick();
		WebDetailActivity agreement = AppRun.next(reg);
		assertEquals("用户协议", text(agreement, R.id.play_title));
		assertEquals("http://www.labourmedia.example/laobao/index.php/Index/xieyi",
				shadowOf((WebView) agreement.findViewById(R.id.play_view)).getLastLoadedUrl());

		String phone = phone();
		// The four values go to the phone, code, password and confirmation fields, in that order.
		fill(reg, phone, smsCode(reg, R.id.getbtn, R.id.username, phone), "ab+123", R.id.username, R.id.shortverify, R.id.password, R.id.password_cert);
		assertEquals("注册成功", toast(() -> click(reg, R.id.regist_button)));
		AppRun.waitFor(reg::isFinishing);
		// The server shows the new account as a person, its uid is the app's user id, and the chat
		// SDK is logged in as that uid.
		JSONObject info = login(phone, "ab+123").getJSONObject("info");
		assertEquals("1", info.getString("utype"));
		assertEquals(info.getString("uid"), UserInfo.userId);
		assertEquals(UserInfo.userId, EMChatManager.getInstance().getCurrentUser());
		my.onResume();
		my.findViewById(R.id.my_data).performClick(); // 个人资料: a person's form, not a company's
		assertEquals(ChangePersonInfoActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCompanyRegistersWithItsThreePhotos() throws Exception {
		MyActivity my = AppRun.tab(main = launch(null, 0), MainActivity.TAB_5);
		my.findViewById(R.id.person).performClick();
		LoginActivity login = AppRun.next(my);
		login.findViewById(R.id.toreg).performClick();
		RegistActivity reg = AppRun.next(login);
		// text2 switches to the company form, whose fields and buttons carry a 2 suffix.
		reg.findViewById(R.id.text2).performClick();
		String phone = phone();
		fill(reg, phone, smsCode(reg, R.id.getbtn2, R.id.username2, phone), "123456", R.id.username2, R.id.shortverify2, R.id.password2, R.id.password_cert2);
		assertEquals("您未按照要求选择图片", toast(() -> click(reg, R.id.regist_button2)));
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a device's decoder answers an empty file with null
		ShadowToast.reset();
		// A transparent pick makes the crop leave an empty file, which now decodes to null and
		// brings up the parse-error toast.
		pickPhoto(reg, R.id.f1, Color.TRANSPARENT);
		AppRun.waitFor(() -> "解析照片出错".equals(ShadowToast.getTextOfLatestToast()));
		int[] slots = { R.id.f1, R.id.f2, R.id.f3 };
		// Slot i gets colour rgb(40*i, 200, 90), that is (0,200,90), (40,200,90) and (80,200,90),
		// so the bitmap shown in each slot can be told apart.
		for (int i = 0; i < 3; i++)
			pickPhoto(reg, slots[i], Color.rgb(40 * i, 200, 90));
		for (int i = 0; i < 3; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) reg.findViewById(slots[i])).getDrawable()).getBitmap();
			assertColor(Color.rgb(40 * i, 200, 90), shown.getPixel(8, 8));
		}
		assertEquals("注册成功，请等待后台审核！", toast(() -> click(reg, R.id.regist_button2)));
		// A successful company registration opens the login screen while the account waits for
		// review.
		LoginActivity review = AppRun.next(reg);
		assertEquals("2", login(phone, "123456").getJSONObject("info").getString("utype"));
		// waiting for review, not logged in: back shows the my tab logged out
		review.onBackPressed();
		my.onResume();
		assertEquals("登录/注册", text(my, R.id.personal_area));
		my.findViewById(R.id.my_data).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongCodeOrAnExistingPhoneIsRefused() throws Exception {
		String[] person = newUser(1);
		RegistActivity reg = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class));
		String code = smsCode(reg, R.id.getbtn, R.id.username, person[0]);
		// Picks a code sure to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		fill(reg, person[0], code.equals("000000") ? "111111" : "000000", "654321", R.id.username, R.id.shortverify, R.id.password, R.id.password_cert);
		assertEquals("验证码不正确", toast(() -> click(reg, R.id.regist_button)));
		set(reg, R.id.shortverify, code);
		// With the right code, the phone is refused because it is already registered.
		assertEquals("注册失败,请确认该手机号未被注册！", toast(() -> click(reg, R.id.regist_button)));
		assertFalse(reg.isFinishing());
		// Logging in with the attempted password still fails with flag 0, so the account keeps its
		// original password, 123456.
		assertEquals("0", login(person[0], "654321").getString("flag")); // the account is unchanged

		// a company whose phone exists is refused too
		reg.findViewById(R.id.text2).performClick();
		fill(reg, person[0], smsCode(reg, R.id.getbtn2, R.id.username2, person[0]), "123456", R.id.username2, R.id.shortverify2, R.id.password2, R.id.password_cert2);
		for (int slot : new int[] { R.id.f1, R.id.f2, R.id.f3 })
			pickPhoto(reg, slot, Color.GRAY);
		assertEquals("注册失败,请确认该手机号未被注册！", toast(() -> click(reg, R.id.regist_button2)));
		// The company form's refusal opens no review screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheCode() throws Exception {
		String[] person = newUser(1);
		MyActivity my = AppRun.tab(main = launch(person, 1), MainActivity.TAB_5);
		AppRun.waitFor(() -> GlobalValue.logOk); // in chat since start-up
		click(my, R.id.settings);
		SettingsActivity settings = AppRun.next(my);
		click(settings, R.id.exit);
		LoginActivity login = AppRun.next(settings);
		click(login, R.id.fp);
		FindPwdActivity1 find = AppRun.next(login);
		assertFalse(find.isFinishing());
		set(find, R.id.shortverify, smsCode(find, R.id.getbtn, R.id.username, person[0]));
		find.findViewById(R.id.regist_button).performClick();
		FindPwdActivity2 reset = AppRun.next(find);
		set(reset, R.id.password, "new+pw #1&");
		set(reset, R.id.passwordct, "new+pw #1&");
		// The new password contains +, a space, # and &, which must survive URL encoding for the
		// later login to work.
		assertEquals("找回密码成功，您可以使用新密码登录", toast(() -> click(reset, R.id.regist_button)));
		AppRun.waitFor(reset::isFinishing);
		// Back on the first reset screen, onResume closes it once the reset is done.
		find.onResume();
		assertTrue(find.isFinishing());
		logIn(login, person[0], "new+pw #1&");
		assertEquals(person[1], UserInfo.userId);
	}

	@Test
	public void aChatAccountThatRefusesTheLoginIsTriedOnlyAFewTimes() throws Exception {
		main = launch(null, 0);
		String[] person = newUser(1);
		// A chat account under the user's uid with a different password makes the app's chat login
		// be refused.
		EMChatManager.getInstance().createAccountOnServer(person[1], "another");
		LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		set(login, R.id.username, person[0]);
		set(login, R.id.password, "123456");
		// Fewer than 20 refusals in the second after the tap shows that the retries stop, while
		// the app login itself still succeeds.
		assertTrue(refusals(() -> login.findViewById(R.id.login_button).performClick()) < 20);
		assertEquals(person[1], UserInfo.userId);

		// the same after a registration, whose uid is the server's next one
		EMChatManager.getInstance().createAccountOnServer(String.valueOf(Integer.parseInt(newUser(1)[1]) + 1), "another");
		RegistActivity reg = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class));
		String phone = phone();
		fill(reg, phone, smsCode(reg, R.id.getbtn, R.id.username, phone), "123456", R.id.username, R.id.shortverify, R.id.password, R.id.password_cert);
		assertTrue(refusals(() -> click(reg, R.id.regist_button)) < 20);
		assertEquals(login(phone, "123456").getJSONObject("info").getString("uid"), UserInfo.userId);
	}

	/** how many chat logins are refused in the second after the action (the main looper's tasks run one by one) */
	static int refusals(Runnable action) {
		// Runs the action, then for one second runs main-looper tasks one at a time, yielding
		// while the looper is idle. split with limit -1 keeps trailing empty pieces, so the count
		// is pieces minus one: "x invalid user or password y invalid user or password" splits into
		// 3 pieces, giving 2.
		String log = log(() -> {
			action.run();
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
				if (shadowOf(Looper.getMainLooper()).isIdle())
					Thread.yield();
				else
					shadowOf(Looper.getMainLooper()).runOneTask();
		});
		return log.split("invalid user or password", -1).length - 1;
	}

	@Test
	public void aWrongCodeOrAnUnknownPhoneResetsNothing() throws Exception {
		String phone = phone();
		FindPwdActivity1 find = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FindPwdActivity1.class));
		String code = smsCode(find, R.id.getbtn, R.id.username, phone);
		set(find, R.id.shortverify, code + "9");
		// The code with a digit appended is certainly wrong, so the first screen refuses it and
		// starts nothing.
		assertEquals("验证码不正确", toast(() -> click(find, R.id.regist_button)));
		assertNull(shadowOf(find).getNextStartedActivity());
		set(find, R.id.shortverify, code);
		// The right code passes the first screen even though the phone has no account; it is the
		// reset on the second screen that fails.
		find.findViewById(R.id.regist_button).performClick();
		FindPwdActivity2 reset = AppRun.next(find);
		set(reset, R.id.password, "123456");
		set(reset, R.id.passwordct, "123456");
		assertEquals("找回密码失败", toast(() -> click(reset, R.id.regist_button)));
		assertFalse(reset.isFinishing());
	}

	/** starts the app, logged in as the user kept in its prefs if any, up to its home tab */
	static MainActivity launch(String[] user, int type) {
		// With a user, writes userstatus 1, the uid and the type into the app's prefs before
		// launch, so the app starts logged in. If the image loader is not yet set up in this
		// process, the home tab is opened because it does that setup.
		if (user != null)
			RuntimeEnvironment.getApplication().getSharedPreferences(GlobalValue.ConfigFile, 0).edit().putInt("userstatus", 1)
					.putString("userId", user[1]).putInt("type", type).commit();
		MainActivity main = AppRun.launch();
		if (!ImageLoader.getInstance().isInited()) // the home tab, shown first, sets it up (once a process)
			AppRun.tab(main, MainActivity.TAB_1);
		return main;
	}

	/**
	 * Logs in through the form, then waits for the screen to finish, checks the success toast, and
	 * waits for the chat SDK's current user to equal UserInfo.userId.
	 */
	static void logIn(LoginActivity login, String phone, String pwd) {
		set(login, R.id.username, phone);
		set(login, R.id.password, pwd);
		login.findViewById(R.id.login_button).performClick();
		AppRun.waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		AppRun.waitFor(() -> UserInfo.userId.equals(EMChatManager.getInstance().getCurrentUser()));
	}

	/** what the server's user_login answers */
	static JSONObject login(String phone, String pwd) throws Exception {
		// Only the password is encoded; the phone is all digits.
		return new JSONObject(HttpAccUtils.getRequest(API + "user_login&usertype=1&phone=" + phone + "&pwd=" + Uri.encode(pwd)));
	}

	/** a new account on the server: {phone, uid} */
	static String[] newUser(int type) throws Exception {
		// Registers directly with the server using password 123456 and returns the phone and the
		// uid the server assigned.
		String phone = phone();
		JSONObject o = new JSONObject(HttpAccUtils.getRequest(API + "user_reg&usertype=" + type + "&phone=" + phone + "&pwd=123456"));
		return new String[] { phone, o.getJSONObject("info").getString("uid") };
	}

	static String phone() {
		// An 11-digit number starting with 15: a nanoTime ending in 123456789 gives 15000000000 +
		// 123456789 = 15123456789.
		return String.valueOf(15000000000L + System.nanoTime() % 1000000000L);
	}

	static String masked(String phone) {
		// Keeps the first three and the last four digits: 15123456789 becomes 151****6789.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** the code the server sends by SMS for the phone (it logs it) when `button` is tapped */
	static String smsCode(Activity a, int button, int phoneField, String phone) throws Exception {
		set(a, phoneField, phone);
		// Taps the button while capturing stdout and waiting for a toast, then extracts the digits
		// that follow the phone in the server's log line; the assertion fails if no code was
		// printed.
		Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(log(() -> toast(() -> click(a, button))));
		assertTrue(m.find());
		return m.group(1);
	}

	/** what the process prints while the action runs */
	static String log(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Tees stdout, so each byte goes to both the original stream and the buffer; the original
		// stream is put back in finally even if the action throws.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	static void fill(Activity a, String phone, String code, String pwd, int... fields) {
		// The password and its confirmation get the same value; fields must list at least four
		// ids, in the form's order.
		String[] values = { phone, code, pwd, pwd };
		for (int i = 0; i < 4; i++)
			set(a, fields[i], values[i]);
	}

	/** taps the photo slot, 从相册选择, and answers as the gallery and the crop screen do (TRANSPARENT: the crop leaves an empty file) */
	static void pickPhoto(Activity a, int slot, int color) throws Exception {
		click(a, slot);
		// pic_select is the gallery choice in the slot's popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pic_select).performClick();
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/pick.jpg");
		write(picked, color);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the gallery pick with the source file's Uri; the app then starts the crop, which
		// must target that same file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop writes to the path the app passes as EXTRA_OUTPUT; the test fills that file
		// itself, then answers OK with no data.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (color == Color.TRANSPARENT)
			new FileOutputStream(cropped).close();
		else
			write(cropped, color);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
	}

	static void write(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 32x32 single-colour bitmap saved as a JPEG at quality 100; the final check makes sure
		// it decodes.
		Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		assertNotNull(BitmapFactory.decodeFile(file.getPath()));
	}

	static void assertColor(int expected, int actual) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) within 8 each, because JPEG
		// shifts colours slightly, and ignores alpha. For example, rgb(40,200,90) matches a pixel
		// of (43,197,90).
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
	}

	/** the text of the toast that the action leads to */
	static String toast(Runnable action) {
		// Resets first so that an earlier toast is not returned, then waits for any new one.
		ShadowToast.reset();
		action.run();
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static void focus(Activity a, int id) {
		shadowOf(a).setCurrentFocus(a.findViewById(id));
	}

	static void click(Activity a, int id) {
		// Focuses the tapped view only if nothing has focus yet.
		if (a.getCurrentFocus() == null)
			focus(a, id);
		a.findViewById(id).performClick();
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<Object> chatListeners() throws Exception {
		// Reads the SDK's private connectionListeners field by reflection; the list returned is
		// the SDK's own object, so removing entries from it changes the SDK.
		Field f = EMChatManager.class.getDeclaredField("connectionListeners");
		f.setAccessible(true);
		return (List<Object>) f.get(EMChatManager.getInstance());
	}
}
