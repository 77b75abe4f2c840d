/*
 * Drives a shop's detail screen under Robolectric, reached from the home tab's companies list by
 * tapping the row that shows the shop's name. A user stored in the preferences sees a seeded
 * shop's intro page and its on-shelf products, narrowed by two category pickers, then its phone,
 * address and map marker, and the call and chat intents. A company registered during the test,
 * with nothing filled in, shows the empty-products toast and a hidden map, and with no user stored
 * it refuses the chat. The helpers read what the adapters actually render, so the assertions go by
 * displayed text rather than by data objects.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.easemob.chat.EMChatManager;

/** The companies, and a shop's page: intro, products by category, contact with the map and the phone, chat. */
@RunWith(RobolectricTestRunner.class)
public class BussDetailActivityTest {
	/**
	 * Set by openCompanys so the teardown can unregister it; it stays null if a test fails before
	 * the launch.
	 */
	private MainActivity main;

	@After
	public void unregister() {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
		// The logout runs even when main is null, so a chat session begun in one test does not
		// carry into the next.
		EMChatManager.getInstance().logout(null);
	}

	@Test
	public void aCompanyOpensItsShopPageWithProductsByCategoryMapPhoneAndChat() {
		// Written before the launch so the screens already find the stored user; commit writes
		// synchronously, so the values are in place before any activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences(GlobalValue.ConfigFile, 0).edit()
				.putString("userId", "1").putInt("type", 1).putInt("userstatus", 1).commit(); // person 1 logged in
		CompanysActivity companys = openCompanys();
		BussDetailActivity shop = open(companys, "安康劳保用品有限公司");
		// The shop's data arrives asynchronously, and the shown name is the sign that the detail
		// has loaded.
		AppRun.waitFor(() -> "安康劳保用品有限公司".equals(text(shop, R.id.nick_name)));
		// The intro page is addressed by the shop's uid, 2, the same id the chat intent carries
		// below.
		assertEquals("http://www.shopapi.example/laobao/index.php/User/cominfo2/uid/2",
				shadowOf((WebView) shop.findViewById(R.id.play_view)).getLastLoadedUrl()); // the intro

		AbsListView grid = shop.findViewById(R.id.item_list_view); // its products on the shelf
		// Waits only until both products appear; the two checks below then rule out an off-shelf
		// product and another shop's product.
		AppRun.waitFor(() -> names(grid).containsAll(Arrays.asList("ABS安全帽", "丁腈防护手套")));
		assertFalse(names(grid).contains("旧款安全帽")); // off the shelf
		assertFalse(names(grid).contains("电焊防护面罩")); // another shop's
		// The first picker narrows the grid to one category, so both head products show and the
		// gloves drop out.
		shop.findViewById(R.id.categoryname).performClick();
		AppRun.pick(R.id.category, "头部防护");
		AppRun.waitFor(() -> names(grid).containsAll(Arrays.asList("ABS安全帽", "玻璃钢安全帽")));
		assertFalse(names(grid).contains("丁腈防护手套"));
		// Cleared so the wait below can only succeed on a toast raised by this pick, not an
		// earlier one.
		ShadowToast.reset();
		shop.findViewById(R.id.categoryname1).performClick();
		AppRun.pick(R.id.gj_ategory1, "防护面罩"); // none of its products
		AppRun.waitFor(() -> "未获取到此商家商品".equals(ShadowToast.getTextOfLatestToast()));
		// A category with no products empties the grid instead of leaving the previous rows in it.
		assertEquals(Arrays.asList(), names(grid));

		assertEquals("010-62345678", text(shop, R.id.phone)); // the contact page
		assertEquals("北京市海淀区学院路1号", text(shop, R.id.shortverify));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.mapviewR).getVisibility());
		// The shop's marker is the map's first overlay; its position is compared within 1e-9 of
		// the expected coordinates.
		MarkerOptions marker = (MarkerOptions) ((MapView) shop.findViewById(R.id.gj_bmapView)).getMap().getOverlays().get(0);
		assertEquals(39.91, marker.getPosition().latitude, 1e-9);
		assertEquals(116.40, marker.getPosition().longitude, 1e-9);
		shop.findViewById(R.id.call).performClick();
		// getNextStartedActivity removes the intent it returns, so the chat click below is read as
		// the next one.
		Intent call = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-62345678", call.getDataString());

		shop.findViewById(R.id.chat).performClick();
		Intent chat = shadowOf(shop).getNextStartedActivity();
		// The chat intent carries the shop's uid, its shown name and its avatar file.
		assertEquals("2", chat.getStringExtra("userId"));
		assertEquals("安康劳保用品有限公司", chat.getStringExtra("fname"));
		assertEquals("u2.png", chat.getStringExtra("fava"));
	}

	@Test
	public void aNewCompanyFoundByNameHasNoProductsMapOrPhoneAndNeedsALoginToChat() throws Exception {
		AppRun.server();
		// Eleven digits: "13" and then nanoTime modulo 10^9, zero-padded to nine digits, so a
		// remainder of 12345 gives 13000012345; the number is new on each run.
		String phone = String.format("13%09d", System.nanoTime() % 1000000000L); // its name, until edited
		JSONObject reg = new JSONObject(HttpAccUtils.getRequest("http://www.labour-media.example/laobao/app/appapi.php?apitype=user_reg&usertype=2&pwd=123456&phone=" + phone));
		// usertype=2 registers a company, and a flag of "1" is the answer the test accepts as
		// success.
		assertEquals("1", reg.getString("flag"));
		CompanysActivity companys = openCompanys();
		// The first button brings up the search box, and the second runs the search for the typed
		// number.
		companys.findViewById(R.id.search_button).performClick();
		((EditText) companys.findViewById(R.id.et_search)).setText(phone);
		companys.findViewById(R.id.search).performClick();
		ListView list = companys.findViewById(R.id.newplistView);
		// The list must hold exactly this one row, so the search matched only the new company.
		AppRun.waitFor(() -> rows(list).equals(Arrays.asList(phone)));

		BussDetailActivity shop = open(companys, phone);
		// The new company has no products, so the empty-products toast comes before its name is
		// even checked.
		AppRun.waitFor(() -> "未获取到此商家商品".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor(() -> phone.equals(text(shop, R.id.nick_name)));
		assertEquals(View.GONE, shop.findViewById(R.id.mapviewR).getVisibility());
		shop.findViewById(R.id.call).performClick();
		// With no phone stored, the call tap raises this toast rather than opening a dialer.
		assertEquals("未获取到有效电话号码", ShadowToast.getTextOfLatestToast());
		shop.findViewById(R.id.chat).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// A null here means the chat tap started nothing at all.
		assertEquals(null, shadowOf(shop).getNextStartedActivity());
	}

	/** 品牌推荐 "更多" on the home page */
	private CompanysActivity openCompanys() {
		main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		home.findViewById(R.id.companys).performClick();
		// The activity that the companies button started from the home tab.
		return AppRun.next(home);
	}

	private static BussDetailActivity open(CompanysActivity companys, String name) {
		ListView list = companys.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> rows(list).contains(name));
		// rows skips the header rows, so the adapter position is the index plus the header count;
		// with one header, a name at index 0 is position 1.
		int i = rows(list).indexOf(name) + list.getHeaderViewsCount();
		// The position is passed as the row id as well.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return AppRun.next(companys);
	}

	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Only the rows between the headers and the footers are read: with one header, one footer
		// and a count of 5, positions 1 to 3; a null adapter gives an empty list.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++)
			r.add(((TextView) a.getView(i, null, list).findViewById(R.id.item_name)).getText().toString());
		return r;
	}

	private static List<String> names(AbsListView grid) {
		List<String> r = new ArrayList<>();
		// Grid cells have no headers, so every position is read; with no adapter the result is
		// empty, which is what the empty-category check compares against.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			r.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.found_name)).getText().toString());
		return r;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
