/*
 * Launches the app, waits for the home tab's adapters, and checks what its banners, goods, shops
 * and category rows render. Taps check which screen each row starts and with which extra, chosen
 * by the row's adtype, and the shortcuts and search box either start their screens or switch to
 * the news tab. Further tests cover a pull-down reload that neither doubles rows nor loses the
 * goods list meanwhile, the change notice sent to the category adapter, the tab colour in a
 * recreated host, a picture download cut off halfway, and volume keys left unhandled. openHome
 * sets main and home, which the helpers read, and tap stores its intent in last.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;

import com.easemob.chat.EMChatManager;

/** The launcher reaches the home tab, whose views open their screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Unregistered after each test; the recreated-host test leaves it null and drives its own
	 * instances.
	 */
	private MainActivity main;
	private MainPageActivity home;
	/**
	 * The intent from the latest tap, kept so a test can read extras beyond the one that tap
	 * reports.
	 */
	private Intent last;

	@After
	public void unregisterTheHomeFromChat() { // MainActivity registers itself for chat events on resume
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
	}

	@Test
	public void theLauncherReachesTheHomeTabWithItsContent() {
		openHome();
		// Each banner child is tagged with its picture's file name; this overload of rows walks
		// the view group's children as laid out.
		assertEquals("[b1.png, b2.png]", rows((ViewGroup) home.findViewById(R.id.index_vf_pics), v -> (String) v.getTag()));
		assertEquals("[b3.png, b4.png]", rows((ViewGroup) home.findViewById(R.id.index_vf_pics2), v -> (String) v.getTag()));
		assertEquals("[b5.png, b6.png]", rows((ViewGroup) home.findViewById(R.id.index_vf_pics3), v -> (String) v.getTag()));
		// In the goods list the tag sits on the row's image view, not on the row.
		assertEquals("[b7.png, b8.png, b9.png]", rows(list(R.id.gj_mainPage_listview), v -> (String) v.findViewById(R.id.listview2_image1).getTag()));
		assertEquals("[安康劳保用品有限公司, 华盾安全防护]", rows(list(R.id.gridview), v -> text(v, R.id.found_name)));
		// Each category row holds its own product grid, whose adapter is rendered the same way for
		// the name and price of every product.
		assertEquals("[头部防护: [ABS安全帽 ￥35.00, 玻璃钢安全帽 ￥38.00], 手部防护: [丁腈防护手套 ￥12.50, 10kV绝缘手套 ￥68.00], "
				+ "足部防护: [钢包头安全鞋 ￥128.00, 防砸防刺穿安全鞋 ￥156.00], 身体防护: [一次性防护服 ￥18.00, 反光背心 ￥9.90]]",
				rows(list(R.id.listview), v -> text(v, R.id.main_type_txt) + ": " + rows((AdapterView<?>) v.findViewById(R.id.main_gridview),
						p -> text(p, R.id.gj_commodityname) + " " + text(p, R.id.gj_commodityprice))));
	}

	@Test
	public void aBannerOrGoodTapOpensAPageAProductOrAShopByAdtype() {
		openHome();
		View banner = home.findViewById(R.id.index_vf_pics); // b1: adtype 0, a web page
		// A down and an up at (100, 50) with the same timestamp, which the banner takes as a tap
		// on its current picture.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			banner.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, 50, 0));
		WebDetailActivity web = AppRun.next(home);
		// The text helper takes a View, so the web screen is searched through its decor view.
		assertEquals("首页链接", text(web.getWindow().getDecorView(), R.id.play_title));
		assertEquals("http://www.labour-media.example/laobao/index.php/News/newsdet/id/1",
				shadowOf((WebView) web.findViewById(R.id.play_view)).getLastLoadedUrl());

		AdapterView<?> goods = list(R.id.gj_mainPage_listview); // b7 adtype 1 pid 402, b8 adtype 2 uid 3, b9 adtype 0
		assertEquals(ProductDetailActivity.class.getName() + " pid=402", tap(goods, 0, "pid"));
		assertEquals(BussDetailActivity.class.getName() + " uid=3", tap(goods, 1, "uid"));
		assertEquals(WebDetailActivity.class.getName() + " url=http://www.labour-media.example/laobao/index.php/Wode/zhaoshang2", tap(goods, 2, "url"));
		// last is now the third tap's intent, the web page one, which also carries a title.
		assertEquals("有好货", last.getStringExtra("title"));

		assertEquals(BussDetailActivity.class.getName() + " uid=2", tap(list(R.id.gridview), 0, "uid"));
		// getChildAt(0) is the first category row already laid out, so the tap goes to the product
		// grid that is actually shown; position 1 is pid 102.
		AdapterView<?> products = (AdapterView<?>) list(R.id.listview).getChildAt(0).findViewById(R.id.main_gridview);
		assertEquals(ProductDetailActivity.class.getName() + " pid=102", tap(products, 1, "pid"));
	}

	@Test
	public void theShortcutsAndTheSearchBoxOpenTheirScreens() {
		openHome();
		home.findViewById(R.id.shangchao).performClick();
		Intent grid = shadowOf(home).getNextStartedActivity();
		// Class and extra are joined into one string so that a mismatch shows both.
		assertEquals(ItemsGridActivity.class.getName() + " 产品", grid.getComponent().getClassName() + " " + grid.getStringExtra("title"));
		home.findViewById(R.id.tiandian).performClick();
		assertEquals(JoinActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.companys).performClick();
		assertEquals(CompanysActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		((EditText) home.findViewById(R.id.et_search)).setText("安全帽");
		home.findViewById(R.id.search).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchProductsActivity.class.getName() + " 安全帽", search.getComponent().getClassName() + " " + search.getStringExtra("keyWord"));

		home.findViewById(R.id.shengxian).performClick(); // 劳保知识: the news tab, on its 劳保知识 list
		// The shortcut switches the host's tab rather than starting an activity.
		assertEquals(MainActivity.TAB_4, main.getTabHost().getCurrentTabTag());
		MainNewsActivity news = AppRun.tab(main, MainActivity.TAB_4);
		// The news tabs are reached through the parent of one tab's button.
		View newsTabs = (View) news.findViewById(R.id.pro_news).getParent();
		assertTrue(((RadioButton) newsTabs.findViewById(R.id.kownlage)).isChecked());
	}

	@Test
	public void pullingTheHomeTabDownReloadsItWithoutDoubling() {
		openHome();
		ViewGroup categories = (ViewGroup) list(R.id.listview), shops = (ViewGroup) list(R.id.gridview);
		// Waits until both lists have laid out their rows, so the counts after the pull are
		// compared against a settled first load.
		AppRun.waitFor(() -> categories.getChildCount() == 4 && shops.getChildCount() == 2);
		pullDown();
		// The goods list still has its three rows after the reload.
		assertEquals(3, list(R.id.gj_mainPage_listview).getAdapter().getCount());
		assertEquals("[头部防护, 手部防护, 足部防护, 身体防护]", rows(categories, v -> text(v, R.id.main_type_txt)));
		assertEquals("[安康劳保用品有限公司, 华盾安全防护]", rows(shops, v -> text(v, R.id.found_name)));
		assertEquals("[b1.png, b2.png]", rows((ViewGroup) home.findViewById(R.id.index_vf_pics), v -> (String) v.getTag()));
	}

	@Test
	public void aRecreatedHomeScreenMarksTheTabTapped() {
		// The first host goes through its whole lifecycle before the second is built, so the
		// second starts where an earlier instance has already been destroyed.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		first.pause().stop().destroy();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		again.get().findViewById(R.id.main_tab5).performClick();
		assertEquals(MainActivity.TAB_5, again.get().getTabHost().getCurrentTabTag());
		// The tapped tab's label turns orange, rgb(255, 165, 0).
		assertEquals(Color.rgb(0xff, 0xA5, 0x00), ((TextView) again.get().findViewById(R.id.wode)).getCurrentTextColor());
		// main stays null in this test, so both instances are torn down here rather than by the
		// teardown.
		again.pause().stop().destroy();
	}

	@Test
	public void aPictureWhoseDownloadBreaksOffIsNotKeptAsIfWhole() throws Exception {
		AppRun.server();
		// The whole picture, fetched from the server started above, whose length the cut-off
		// server announces.
		byte[] png = new URL(Urls.suoluetu + "p101.png").openStream().readAllBytes();
		// Port 0 lets the system pick a free port; the socket listens on loopback with a backlog
		// of 5.
		ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> { // sends half of the picture, then the connection drops
			// Closing the socket at the end makes accept throw, and the loop then stops on its
			// condition.
			while (!cut.isClosed())
				try (Socket s = cut.accept()) {
					// The request is read, up to 4096 bytes, before any answer is sent.
					s.getInputStream().read(new byte[4096]);
					// One chunk whose size is the full length in hex is announced (a length of
					// 1000 would be "3e8"), yet only half is sent before try-with-resources closes
					// the socket, so the body ends short.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(png.length) + "\r\n").getBytes());
					s.getOutputStream().write(png, 0, png.length / 2);
				} catch (IOException e) {
				}
		});
		// A daemon thread does not keep the JVM alive if the test ends early.
		server.setDaemon(true);
		server.start();
		String site = "http://127.0.0.1:" + cut.getLocalPort() + "/";
		AsyncBitmapLoader loader = AsyncBitmapLoader.getInstance(); // the home page's lists hold it
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Map<String, Bitmap> got = new TreeMap<>();
		// Both overloads are tried, the second with a leading 100; each callback stores its result
		// under the url it reports.
		loader.loadBitmap(site + "c1.png", view, null, (b, v, url) -> got.put(url, b), AsyncBitmapLoader.PROIMG);
		// The TreeMap keeps c1 before c2, so the printed form below has a fixed order.
		loader.loadBitmap(100, site + "c2.png", view, null, (b, v, url) -> got.put(url, b), AsyncBitmapLoader.PROIMG);
		AppRun.waitFor(() -> got.size() == 2); // a kept half file's decode throws here, and no answer comes
		cut.close();
		// The site prefix is removed so the comparison does not depend on the chosen port; both
		// results must be null.
		assertEquals("{c1.png=null, c2.png=null}", got.toString().replace(site, ""));
		// The cut-off files must not be left in the loader's folder on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "clpmn0/c1.png").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "clpmn0/c2.png").exists());
	}

	@Test
	public void aPullDownTellsTheCategoryListOfItsNewRows() {
		openHome();
		List<Integer> told = new ArrayList<>();
		ListAdapter categories = (ListAdapter) list(R.id.listview).getAdapter();
		// The observer records the adapter's count at each change, and the last record must be 4,
		// one for each category.
		categories.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.add(categories.getCount());
			}
		});
		// The pull-down must send at least one change notice, or the list indexed below is empty.
		pullDown();
		assertEquals(Integer.valueOf(4), told.get(told.size() - 1));
	}

	@Test
	public void theGoodsListKeepsItsRowsWhileAPullDownReloadsIt() throws Exception {
		openHome();
		AdapterView<?> goods = list(R.id.gj_mainPage_listview);
		pull((ViewGroup) home.findViewById(R.id.refreshable_view));
		Thread.sleep(1000); // the reload runs; what it posts waits for the looper
		// The assertion runs before the looper handles what the reload posted, so the old rows
		// must still be in place and tappable.
		assertEquals(3, goods.getAdapter().getCount());
		assertEquals(ProductDetailActivity.class.getName() + " pid=402", tap(goods, 0, "pid"));
	}

	@Test
	public void theHomeTabLeavesTheVolumeKeysToTheSystem() {
		openHome();
		// false means the home activity did not consume the key.
		assertFalse(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/** the user's pull-down on the home tab, and its reloads done */
	private void pullDown() {
		ViewGroup pull = (ViewGroup) home.findViewById(R.id.refreshable_view);
		TextView refreshed = (TextView) pull.findViewById(R.id.xlistview_header_time);
		// The header's time is cleared, so its being set again marks the end of a refresh.
		refreshed.setText("");
		pull(pull);
		// Also waits at least one second after the pull, so both reloads have had time to post
		// their results.
		long settled = System.currentTimeMillis() + 1000; // both reloads (shops; banners and categories) posted
		AppRun.waitFor(() -> refreshed.length() > 0 && System.currentTimeMillis() > settled);
	}

	private static void pull(ViewGroup pull) {
		// Down at y 0, two moves to y 600 and an up at 600, all at x 100 with event time 0: a drag
		// long enough to set off the refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
	}

	private void openHome() {
		main = AppRun.launch();
		home = AppRun.tab(main, MainActivity.TAB_1);
		// Both lists get their adapters only once their data has arrived.
		AppRun.waitFor(() -> list(R.id.listview).getAdapter() != null && list(R.id.gridview).getAdapter() != null);
	}

	private AdapterView<?> list(int id) {
		return (AdapterView<?>) home.findViewById(id);
	}

	// taps a row and returns the class and the given extra of the intent it starts
	private String tap(AdapterView<?> list, int position, String extra) {
		// The row id comes from the adapter, as in a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// The intent is both returned for the assertion and kept in last.
		Intent intent = last = shadowOf(home).getNextStartedActivity();
		return intent.getComponent().getClassName() + " " + extra + "=" + intent.getStringExtra(extra);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the children as laid out, so only rows that are attached count; the result prints as
	 * "[a, b]".
	 */
	private static String rows(ViewGroup group, Function<View, String> row) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++)
			l.add(row.apply(group.getChildAt(i)));
		return l.toString();
	}

	/**
	 * Renders every adapter position fresh with getView(i, null, list), so rows off screen count
	 * as well.
	 */
	private static String rows(AdapterView<?> list, Function<View, String> row) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(row.apply(list.getAdapter().getView(i, null, list)));
		return l.toString();
	}
}
