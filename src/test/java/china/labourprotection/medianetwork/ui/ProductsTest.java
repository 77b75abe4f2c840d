/*
 * Checks that tapping a home category header opens its products ten per page, with more loaded
 * from the list footer. The test adds ten products for shop 4 in that category and expects them
 * first, newest first. The seed's two products follow after load-more, and loading past the end
 * changes nothing. The seen field holds shop 4's pids from before the test. @After deletes every
 * pid not in it, so the added products do not leak into other tests.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import com.easemob.chat.EMChatManager;

/** A home category header opens its products, ten a page, with more at the list's footer. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
	private static final String API = "http://www.shop-api.example/laobao/app/appapi.php?apitype=";
	/**
	 * Empty until the test records shop 4's existing pids; until then, cleanup would treat every
	 * shop 4 product as new.
	 */
	private List<String> seen = new ArrayList<>();
	private MainActivity main;

	@After
	public void deleteTheNewProducts() throws Exception {
		if (main != null) // MainActivity registers itself for chat events on resume
			EMChatManager.getInstance().unregisterEventListener(main);
		List<String> pids = pidsOfShop4();
		pids.removeAll(seen);
		// The new pids are joined with "-" into a single delete call; pids 501 and 502 give
		// "501-502".
		if (!pids.isEmpty())
			HttpAccUtils.getRequest(API + "delpro&pid=" + String.join("-", pids));
	}

	private static List<String> pidsOfShop4() throws Exception {
		// A page size of 100 covers shop 4's products, on and off the shelf.
		JSONArray a = new JSONObject(HttpAccUtils.getRequest(API + "queryProByShop&status=2&pagesize=100&start=0&uid=4")).getJSONArray("info");
		List<String> pids = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			pids.add(a.getJSONObject(i).getString("pid"));
		return pids;
	}

	@Test
	public void aCategoryHeaderOpensItsProductsWithMoreAtTheFooter() throws Exception {
		AppRun.server();
		// The snapshot is taken before any adds, so only this test's products count as new.
		seen = pidsOfShop4();
		List<String> newest = new ArrayList<>(); // ten new 手部防护 products of shop 4: a page more than the seed's two
		for (int i = 1; i <= 10; i++) {
			// Product i costs i + ".50", so i = 3 gives 3.50 and the row "新手套3 ￥3.50".
			HttpAccUtils.getRequest(API + "addPro&sid=2&tsid=21&price=" + i + ".50&uid=4&name=" + URLEncoder.encode("新手套" + i, "UTF-8"));
			// Inserting at the front makes newest run from 新手套10 down to 新手套1.
			newest.add(0, "新手套" + i + " ￥" + i + ".50");
		}

		main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		// At least two category rows must exist, because the second one, index 1, is the category
		// under test.
		AppRun.waitFor(() -> ((ViewGroup) home.findViewById(R.id.listview)).getChildCount() > 1);
		ViewGroup category = (ViewGroup) ((ViewGroup) home.findViewById(R.id.listview)).getChildAt(1);
		assertEquals("手部防护", ((TextView) category.findViewById(R.id.main_type_txt)).getText().toString());
		category.findViewById(R.id.main_type).performClick();
		ProductsActivity products = AppRun.next(home);
		assertEquals("手部防护", ((TextView) products.findViewById(R.id.items_title)).getText().toString());
		XListView list = (XListView) products.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> list.getAdapter() != null);
		// The ten new products fill the first page exactly, pushing the seed's products to page
		// two.
		assertEquals(newest.toString(), rows(list).toString());

		loadMore(list);
		AppRun.waitFor(() -> rows(list).size() > 10);
		List<String> all = rows(list);
		assertEquals(newest, all.subList(0, 10));
		// The seed's two products come last, after the ten new ones.
		assertEquals("[10kV绝缘手套 ￥68.00, 丁腈防护手套 ￥12.50]", all.subList(all.size() - 2, all.size()).toString());

		loadMore(list); // past the end
		// Loading past the end shows the no-data toast and leaves the rows as they were.
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(all, rows(list));

		// The first row after the header is the newest product, so the detail must show 新手套10.
		list.performItemClick(null, list.getHeaderViewsCount(), 0); // a row opens its product
		ProductDetailActivity detail = AppRun.next(products);
		AppRun.waitFor(() -> "新手套10".equals(((TextView) detail.findViewById(R.id.title)).getText().toString()));
	}

	// taps the list's footer
	private static void loadMore(XListView list) {
		// Clears earlier toasts so a wait for the no-data toast matches only this load.
		ShadowToast.reset();
		ListAdapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).performClick();
	}

	// the product rows (between the pull header and the footer): name and price
	private static List<String> rows(XListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// No null check here, so callers must first wait for the adapter, as the test does.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
			ViewGroup row = (ViewGroup) a.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + " " + ((TextView) row.findViewById(R.id.gj_ItemsAdapter_Textview)).getText());
		}
		return rows;
	}
}
