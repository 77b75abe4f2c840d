/*
 * Drives the product detail screen end to end against the test server. One test reaches it from a
 * home-page grid tap and checks the fields, the footprint and favourite lists kept in shared
 * preferences, and the chat intent built for the seller. Others open it directly by pid to check
 * the chat guards and the ten-entry footprint. The last checks the image loader's on-disk copies.
 * GlobalValue lists are static and outlive a test, so @Before empties them. @After detaches
 * MainActivity from the chat manager and logs out so the next test starts without them.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.chat.ChatActivity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;

import com.easemob.chat.EMChatManager;

/** A product's page: pictures, price, the seller's chat, the favourite and the footprint. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {
	private MainActivity main;

	@Before
	public void aFreshProcess() {
		GlobalValue.favors.clear(); // LoadingActivity fills them from the prefs
		GlobalValue.zujis.clear();
	}

	@After
	public void unregister() {
		// MainActivity registers itself as a chat event listener, and that registration would
		// otherwise leak into the following tests.
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void aProductTappedOnTheHomePageShowsItselfAndItsSellersChatAndIsKeptAndFavoured() {
		// The login is written to preferences before launch, so the app starts already signed in
		// as user 1 with type 1 and status 1.
		prefs().edit().putString("userId", "1").putInt("type", 1).putInt("userstatus", 1).commit(); // person 1 logged in
		main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		ViewGroup categories = home.findViewById(R.id.listview);
		// Categories arrive from the server, so the grid inside the first category row exists only
		// once the list has children.
		AppRun.waitFor(() -> categories.getChildCount() > 0);
		AdapterView<?> grid = categories.getChildAt(0).findViewById(R.id.main_gridview); // 头部防护
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ProductDetailActivity detail = AppRun.next(home);

		AppRun.waitFor(() -> "ABS安全帽".equals(text(detail, R.id.title)));
		assertEquals("￥35.00", text(detail, R.id.gj_xiangqing_jiage));
		assertEquals("ABS材质，透气，可调节。", text(detail, R.id.pic_introduce).trim());
		// Visibility of the picture boxes follows how many images the product has: two here, so
		// box 2 shows and box 3 is gone.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gj_cp_2).getVisibility()); // img1, img2
		assertEquals(View.GONE, detail.findViewById(R.id.gj_cp_3).getVisibility());
		// Merely opening the detail records product 101 as the only footprint entry in the "zujis"
		// preference.
		assertEquals("101", prefs().getString("zujis", null)); // the footprint

		TextView favourite = detail.findViewById(R.id.shoucang);
		favourite.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("101", prefs().getString("favors", null));
		// Index 1 of getCompoundDrawables is the top drawable, which switches between the filled
		// and empty favourite icons.
		assertEquals(R.drawable.shoucang_end, shadowOf(favourite.getCompoundDrawables()[1]).getCreatedFromResId());
		favourite.performClick();
		assertEquals("删除收藏成功", ShadowToast.getTextOfLatestToast());
		// Removing the only favourite leaves an empty string in preferences, not a missing key.
		assertEquals("", prefs().getString("favors", null));
		assertEquals(R.drawable.shoucang, shadowOf(favourite.getCompoundDrawables()[1]).getCreatedFromResId());

		Intent[] chat = new Intent[1]; // the seller's name arrives after the product
		// The array lets the lambda store each attempt's intent. Every poll taps chat again, and
		// tap asserts that an activity was started, until an intent carries a non-empty "fname".
		AppRun.waitFor(() -> !(chat[0] = tap(detail, R.id.chat)).getStringExtra("fname").isEmpty());
		assertEquals("2", chat[0].getStringExtra("userId"));
		assertEquals("u2.png", chat[0].getStringExtra("fava"));
		ChatActivity seller = AppRun.start(chat[0]);
		assertEquals("安康劳保用品有限公司", text(seller, R.id.name));
	}

	@Test
	public void chattingNeedsALoginAndAnotherUserThanTheSeller() {
		// Product 201 belongs to user 2, so setting userId to "2" below makes the viewer the
		// seller.
		ProductDetailActivity detail = open("201"); // sold by 2
		AppRun.waitFor(() -> text(detail, R.id.title).length() > 0);
		// UserInfo.userId is set directly; an empty id stands for no login. Neither refused tap
		// may start an activity.
		UserInfo.userId = "";
		detail.findViewById(R.id.chat).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		UserInfo.userId = "2";
		detail.findViewById(R.id.chat).performClick();
		assertEquals("不能跟自己聊天", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void theFootprintKeepsTheTenLatestProductsOnce() {
		// Start from a full footprint of ten: opening 101 drops "1" and appends 101. Opening 5
		// changes nothing, because 5 is already present, so it is neither duplicated nor moved.
		GlobalValue.zujis.addAll(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
		open("101");
		open("5");
		assertEquals(Arrays.asList("2", "3", "4", "5", "6", "7", "8", "9", "10", "101"), GlobalValue.zujis);
	}

	@Test
	public void aProductPhotoIsSavedWithTheProductsWhileAShopAvatarLoads() throws Exception {
		AppRun.server();
		// The cache is created here only if an earlier test in the same JVM has not already made
		// it.
		if (GlobalValue.imgCaches == null) // LoadingActivity makes it
			GlobalValue.imgCaches = new LruCache<>(100);
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		// The five blocked tasks occupy the pool, so both loadDrawable calls are queued together
		// before countDown releases the pool and lets them run.
		CountDownLatch busy = new CountDownLatch(1); // the loader's five threads are busy while both loads start
		for (int i = 0; i < 5; i++)
			loader.getThreadPool().execute(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			});
		ImageView photo = new ImageView(RuntimeEnvironment.getApplication()), avatar = new ImageView(RuntimeEnvironment.getApplication());
		loader.loadDrawable("p402.png", photo, GlobalValue.imgCaches, (d, view, url) -> view.setImageDrawable(d), AsyncImageLoader.PROIMG);
		loader.loadDrawable("u3.png", avatar, GlobalValue.imgCaches, (d, view, url) -> view.setImageDrawable(d), AsyncImageLoader.USERIMG);
		busy.countDown();
		AppRun.waitFor(() -> photo.getDrawable() != null && avatar.getDrawable() != null);
		// The last loadDrawable argument decides the folder: the PROIMG photo lands under clpmn0
		// and the USERIMG avatar under clpmn1.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "clpmn0/p402.png").exists());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "clpmn1/u3.png").exists());
	}

	/** as the product lists start it */
	private static ProductDetailActivity open(String pid) {
		AppRun.server();
		// Only the "pid" extra is passed, so the screen must fetch everything else itself.
		return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("pid", pid));
	}

	private static Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity consumes the recorded intent, so each call to tap sees only the
		// activity started by its own click.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalValue.ConfigFile, 0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
