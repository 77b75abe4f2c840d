/*
 * Exercises the products tab and the buy-request (求购) screens of MainActivity against a test
 * server. One test seeds eleven products for a freshly registered shop through the HTTP API. It
 * then walks category, sub-category, load-more and the popularity sort, comparing the visible row
 * names with the expected order. The buy-request tests open a request from the list or build its
 * intent directly, then check its fields and the chat guards. openTab writes an optional login
 * into preferences before launch. rows reads item views straight from the adapter, skipping the
 * list's header and footer, and expectRows waits for a given list of names.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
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
import china.labourprotection.medianetwork.https.HttpAccUtils;

import com.easemob.chat.EMChatManager;

/** The products tab (category, sub-category, sort, load-more) and the buy requests (求购) with their contact. */
@RunWith(RobolectricTestRunner.class)
public class ProductsAndQiuGouActivityTest {
	/**
	 * Base of the raw API calls; each call appends the apitype value and its query parameters.
	 */
	private static final String API = "http://www.labour-media.example/laobao/app/appapi.php?apitype=";
	/**
	 * A base-36 nanoTime stamp keeps the names unique across runs against the same server, so old
	 * products never match these.
	 */
	private final String vest = "t2" + Long.toString(System.nanoTime(), 36) + "背心";
	private MainActivity main;

	@After
	public void unregister() {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void theProductsTabFiltersByCategoryAndSubCategorySortsAndLoadsMore() throws Exception {
		AppRun.server();
		// "13%09d" zero-pads the remainder to nine digits, giving an eleven-digit phone; a
		// remainder of 42 gives 13000000042.
		String shop = api("user_reg&usertype=2&pwd=123456&phone=" + String.format("13%09d", System.nanoTime() % 1000000000L))
				.getJSONObject("info").getString("uid");
		List<String> mine = new ArrayList<>(); // newest first
		for (int i = 1; i <= 11; i++) {
			// Every product is added under sid 4 and tsid 42, the category and sub-category picked
			// later in the test.
			api("addPro&price=9.90&sid=4&tsid=42&uid=" + shop + "&name=" + URLEncoder.encode(vest + i, "UTF-8"));
			// Inserting at index 0 leaves mine as [vest11 … vest1], the newest-first order the
			// list uses.
			mine.add(0, vest + i);
		}
		ProductsAndQiuGouActivity tab = openTab(null);
		ListView list = tab.findViewById(R.id.item_list_view);
		// A first page holds ten rows, so ten means the initial load finished.
		AppRun.waitFor(() -> rows(list, R.id.item_name).size() == 10);
		assertEquals(vest + 11, rows(list, R.id.item_name).get(0)); // all categories, newest first

		tab.findViewById(R.id.categoryname).performClick();
		AppRun.pick(R.id.category, "身体防护");
		// The chosen category still shows the ten newest of these products on its first page.
		expectRows(list, mine.subList(0, 10));
		TextView sub = tab.findViewById(R.id.gj_spinner);
		sub.performClick();
		AppRun.pick(R.id.gj_category1, "防护服");
		AppRun.waitFor(() -> rows(list, R.id.item_name).contains("一次性防护服"));
		// Under a different sub-category the new products must disappear.
		assertFalse(rows(list, R.id.item_name).contains(vest + 11));
		sub.performClick();
		AppRun.pick(R.id.gj_category1, "反光背心");
		assertEquals("反光背心", sub.getText().toString());
		expectRows(list, mine.subList(0, 10));

		ListAdapter a = list.getAdapter();
		// The footer is the adapter's last item; clicking its view triggers the next page.
		a.getView(a.getCount() - 1, null, list).performClick(); // the load-more footer
		AppRun.waitFor(() -> rows(list, R.id.item_name).size() > 11);
		// After load-more, the eleventh product follows the first ten, and the older seeded vest
		// is also present further down.
		assertEquals(mine, rows(list, R.id.item_name).subList(0, 11));
		assertTrue(rows(list, R.id.item_name).contains("反光背心"));

		tab.findViewById(R.id.hot).performClick(); // most popular first
		AppRun.waitFor(() -> rows(list, R.id.item_name).size() > 0);
		assertEquals("反光背心", rows(list, R.id.item_name).get(0));
		// Position counts as the ListView sees it, header rows included; the started intent must
		// carry pid 402.
		list.performItemClick(null, 1, 0);
		assertEquals("402", shadowOf(tab).getNextStartedActivity().getStringExtra("pid"));
	}

	@Test
	public void untickingTheSortListsTheNewestFirstAgain() {
		ProductsAndQiuGouActivity tab = openTab(null);
		ListView list = tab.findViewById(R.id.item_list_view);
		AppRun.waitFor(() -> !rows(list, R.id.item_name).isEmpty());
		List<String> newest = rows(list, R.id.item_name);
		tab.findViewById(R.id.hot).performClick();
		AppRun.waitFor(() -> !rows(list, R.id.item_name).isEmpty());
		tab.findViewById(R.id.hot).performClick();
		// A second tap on the sort switch must restore exactly the rows shown before sorting.
		expectRows(list, newest);
	}

	@Test
	public void volumeKeysAreLeftToTheSystem() {
		ProductsAndQiuGouActivity tab = openTab(null);
		// False means the activity did not consume the volume key, so it falls through to the
		// system.
		assertFalse(tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aBuyRequestOpensWithItsPicturesAndItsContactOpensThePostersChat() {
		ProductsAndQiuGouActivity tab = openTab("3");
		tab.findViewById(R.id.text2).performClick(); // 求购
		ListView list = tab.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> rows(list, R.id.text).contains("求购安全帽500顶")); // fid 1 of person 1
		// rows skips header rows, so the header count is added back to turn a row index into an
		// adapter position.
		int i = rows(list, R.id.text).indexOf("求购安全帽500顶") + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		BuyInfoDetailActivity request = AppRun.next(tab);
		assertEquals("求购安全帽500顶", text(request, R.id.title));
		assertEquals("电话：13800000001", text(request, R.id.phone));
		assertEquals("ABS材质，需带检测报告。", text(request, R.id.buy_info_cont).trim());
		assertEquals(View.VISIBLE, request.findViewById(R.id.qiugou_hw2).getVisibility());
		assertEquals(View.GONE, request.findViewById(R.id.qiugou_hw3).getVisibility());

		request.findViewById(R.id.gj_qiugouxiangqing_zixun).performClick();
		Intent chat = shadowOf(request).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1", chat.getStringExtra("userId"));
	}

	@Test
	public void aBuyRequestsContactNeedsALoginAndAnotherUserThanItsPoster() {
		AppRun.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyInfoDetailActivity.class).putExtra("uid", "2")
				.putExtra("name", "求购丁腈手套原料").putExtra("tel", "010-62345678").putExtra("cont", "<p>长期采购。</p>").putExtra("x", 5);
		for (int i = 1; i <= 5; i++)
			intent.putExtra("img" + i, ""); // as the list sends them: no pictures
		BuyInfoDetailActivity request = AppRun.start(intent);
		assertEquals(View.GONE, request.findViewById(R.id.qiugou_hw1).getVisibility());
		UserInfo.userId = "";
		request.findViewById(R.id.gj_qiugouxiangqing_zixun).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		UserInfo.userId = "2";
		request.findViewById(R.id.gj_qiugouxiangqing_zixun).performClick();
		assertEquals("不能跟自己聊天", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(request).getNextStartedActivity());
	}

	/** the products tab, after the home tab, with that user logged in (or none) */
	private ProductsAndQiuGouActivity openTab(String uid) {
		// With a null uid nothing is written, so the app starts logged out; otherwise it starts as
		// a type-2 user with status 1.
		if (uid != null)
			RuntimeEnvironment.getApplication().getSharedPreferences(GlobalValue.ConfigFile, 0).edit()
					.putString("userId", uid).putInt("type", 2).putInt("userstatus", 1).commit();
		main = AppRun.launch();
		// The home tab is shown before the products tab, the same order the other tests here use.
		AppRun.tab(main, MainActivity.TAB_1);
		return AppRun.tab(main, MainActivity.TAB_2);
	}

	private static void expectRows(ListView list, List<String> want) {
		try {
			// If waitFor gives up with an AssertionError, assertEquals repeats the check so the
			// failure shows expected and actual rows.
			AppRun.waitFor(() -> rows(list, R.id.item_name).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, rows(list, R.id.item_name));
		}
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> r = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// The null check makes rows empty before an adapter is set. Header and footer views are
		// excluded, so only item rows are read.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++)
			r.add(((TextView) a.getView(i, null, list).findViewById(textId)).getText().toString());
		return r;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static JSONObject api(String query) throws Exception {
		// HttpAccUtils.getRequest returns the body as a string, which must be a JSON object.
		return new JSONObject(HttpAccUtils.getRequest(API + query));
	}
}
