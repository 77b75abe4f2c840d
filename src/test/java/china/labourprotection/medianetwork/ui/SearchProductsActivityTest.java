/*
 * Robolectric tests of product search, driven through the app's screens against the HTTP API at
 * API. Each test first seeds data with products(): it registers a company and gives it three
 * products whose names start with the test's own tag, takes one off the shelf and gives a second
 * company a product. The tests then tap through to SearchProductsActivity and compare its rows
 * with expectRows. That helper polls the list until the names match, and it strips the tag so the
 * expected lists stay short. The @After method unregisters the MainActivity a test launched and
 * logs out of chat.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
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
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import com.easemob.chat.EMChatManager;

/** Search by keyword from the home page, and a shop's own products from product management, by category. */
@RunWith(RobolectricTestRunner.class)
public class SearchProductsActivityTest {
	private static final String API = "http://www.shop-api.example/laobao/app/appapi.php?apitype=";
	/**
	 * JUnit makes a new instance for every test, so each test gets its own tag. Every keyword
	 * search below includes the tag, so rows left by earlier runs never match.
	 */
	private final String tag = "t2" + Long.toString(System.nanoTime(), 36); // names no other product has
	private String shop;
	private MainActivity main;

	@After
	public void unregister() {
		// main is null when products() failed before the app was launched.
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main); // MainActivity never does
		EMChatManager.getInstance().logout(null);
	}

	/** the shop: a helmet and gloves on the shelf, old gloves off it; another shop's helmet */
	private void products() throws Exception {
		AppRun.server();
		shop = company();
		add(shop, "1", "11", "头盔");
		add(shop, "2", "21", "手套");
		add(shop, "2", "21", "旧手套");
		// The keyword tag+"旧" matches only the old gloves, so the first result of the shop's own
		// query is their pid.
		String old = api("queryProShopSidkey&uid=" + shop + "&keyword=" + enc(tag + "旧")).getJSONArray("info").getJSONObject(0).getString("pid");
		// type=2 takes the product off the shelf, so the home search should no longer find it.
		assertEquals("1", api("downpro&type=2&pid=" + old).getString("flag"));
		add(company(), "1", "11", "外店头盔");
	}

	@Test
	public void theHomeSearchFindsTheProductsOnShelfOfEveryShop() throws Exception {
		products();
		// main is assigned in the same expression so that the @After method can unregister it even
		// if a later step fails.
		MainPageActivity home = AppRun.tab(main = AppRun.launch(), MainActivity.TAB_1);
		((EditText) home.findViewById(R.id.et_search)).setText(tag);
		home.findViewById(R.id.search).performClick();
		SearchProductsActivity search = AppRun.next(home);
		ListView list = search.findViewById(R.id.newplistView);
		// The other shop's helmet was added last, so it is the newest. The old gloves are missing
		// because they are off the shelf.
		expectRows(list, "外店头盔", "手套", "头盔"); // newest first

		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The keyword tag+"手套" is not a substring of tag+"旧手套", so only the on-shelf gloves match.
		// The clicked row must open that product's pid.
		assertEquals(api("queryProkey&keyword=" + enc(tag + "手套")).getJSONArray("info").getJSONObject(0).getString("pid"), detail.getStringExtra("pid"));

		// searching again on the results page, for nothing
		search.findViewById(R.id.search_button).performClick();
		((EditText) search.findViewById(R.id.et_search)).setText(tag + "没有");
		search.findViewById(R.id.search).performClick();
		// The toast shows that the empty reply has arrived. The list is then checked again, so the
		// new search must empty the same list instead of keeping the old rows.
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
		expectRows(list);
	}

	@Test
	public void aShopSearchesAllItsOwnProductsByCategory() throws Exception {
		products();
		RuntimeEnvironment.getApplication().getSharedPreferences(GlobalValue.ConfigFile, 0).edit()
				.putString("userId", shop).putInt("type", 2).putInt("userstatus", 1).commit(); // the shop logged in
		main = AppRun.launch();
		AppRun.tab(main, MainActivity.TAB_1);
		MyActivity my = AppRun.tab(main, MainActivity.TAB_5);
		my.findViewById(R.id.pm).performClick();
		ProductsManageActivity manage = AppRun.next(my);
		manage.findViewById(R.id.search_button).performClick();
		((EditText) manage.findViewById(R.id.et_search)).setText(tag);
		manage.findViewById(R.id.search).performClick();
		SearchProductsActivity search = AppRun.next(manage);
		ListView list = search.findViewById(R.id.newplistView);
		// The shop sees its off-shelf product too, and it is newest because it was added after the
		// shop's helmet and gloves.
		expectRows(list, "旧手套", "手套", "头盔"); // off the shelf too, not the other shop's

		TextView category = search.findViewById(R.id.pro_txt);
		category.performClick();
		// Both gloves were added under sid 2 and the helmet under sid 1, so this category keeps
		// only the gloves.
		AppRun.pick(R.id.category, "手部防护");
		assertEquals("手部防护", category.getText().toString());
		expectRows(list, "旧手套", "手套");
		category.performClick();
		AppRun.pick(R.id.category, "全部");
		// Choosing "全部" puts the label back to its default text and shows every product again.
		assertEquals("产品分类", category.getText().toString());
		expectRows(list, "旧手套", "手套", "头盔");
	}

	/** waits for the list to show these products (names without the tag) */
	private void expectRows(ListView list, String... names) {
		List<String> want = new ArrayList<>();
		for (String name : names)
			want.add(tag + name);
		try {
			AppRun.waitFor(() -> rows(list).equals(want));
		} catch (AssertionError e) {
			// If waitFor gives up with an AssertionError, the comparison is asserted again so that
			// the failure shows the expected and actual lists.
			assertEquals(want, rows(list));
		}
	}

	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Header and footer rows are skipped. With no adapter yet the result is empty, which
		// matches a call of expectRows with no names.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++)
			r.add(((TextView) a.getView(i, null, list).findViewById(R.id.item_name)).getText().toString());
		return r;
	}

	private void add(String uid, String sid, String tsid, String name) throws Exception {
		// The name gets the tag and is URL-encoded, and the API must answer flag "1".
		assertEquals("1", api("addPro&price=9.90&uid=" + uid + "&sid=" + sid + "&tsid=" + tsid + "&name=" + enc(tag + name)).getString("flag"));
	}

	private static String company() throws Exception {
		// The phone is "13" plus nine zero-padded digits of nanoTime. For example, nanoTime
		// 12345678901234 gives 678901234, so the phone is "13678901234". A fresh phone keeps the
		// registration from clashing with an earlier one.
		String phone = String.format("13%09d", System.nanoTime() % 1000000000L);
		// usertype=2 registers a company, which is the user type that the shop's products are
		// added under.
		return api("user_reg&usertype=2&pwd=123456&phone=" + phone).getJSONObject("info").getString("uid");
	}

	private static JSONObject api(String query) throws Exception {
		// The reply body for the full URL is parsed as one JSON object. Each call site reads flag
		// or info from it.
		return new JSONObject(HttpAccUtils.getRequest(API + query));
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
