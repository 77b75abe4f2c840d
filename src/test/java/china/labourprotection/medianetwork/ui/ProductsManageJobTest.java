/*
 * Tests a company's product management: adding products with gallery photos, paging, shelving,
 * unshelving and deleting them, and the add form's checks. Most helpers are static and share the
 * static uid and main fields. myTab registers a fresh user and stores uid, then launches the app
 * logged in. addProducts, shop and status send requests with that uid, so myTab (directly or
 * through manage) must run first. Results are checked twice: in the XListView rows read through
 * the adapter, and on the server through the same API. The category popups, the gallery result and
 * the pull-to-refresh gesture are simulated through Robolectric shadows.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.widget.XListView;

import com.easemob.chat.EMChatManager;

/** A company's product management (the list, off and on the shelf, delete) and adding a product with photos. */
@RunWith(RobolectricTestRunner.class)
public class ProductsManageJobTest {
	/**
	 * Base of the direct server calls; the apitype value and its parameters are appended.
	 */
	static final String API = "http://www.shop-api.example/laobao/app/appapi.php?apitype=";
	static MainActivity main;
	/**
	 * The uid of the most recent myTab registration; addProducts, shop and status all act on this
	 * account.
	 */
	static String uid;

	@After
	public void closeMain() {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main); // MainActivity never removes it
	}

	@Test
	public void addsAProductWithPhotosSeenInTheList() throws Exception {
		ProductsManageActivity pm = manage();
		assertEquals("商品管理", text(pm, R.id.items_title));
		pm.findViewById(R.id.add).performClick();
		AddItemActivity add = AppRun.next(pm);
		// Index 1 in the top popup and 0 in the sub popup are the categories that the server query
		// below expects as sid 2 and tsid 21.
		category(add, 1, 0);
		assertEquals("手部防护", text(add, R.id.categoryname));
		assertEquals("防护手套", text(add, R.id.gj_erji_categoryname2));
		((EditText) add.findViewById(R.id.itemname)).setText("丁腈手套T4");
		((EditText) add.findViewById(R.id.gj_tianjia_jiage)).setText("8.50");
		((EditText) add.findViewById(R.id.instruct)).setText("耐油防滑");
		// Each filled box reveals the next one, so after two photos box 3 becomes visible.
		gallery(add, add.findViewById(R.id.gj_tianjia_image11));
		gallery(add, add.findViewById(R.id.gj_tianjia_image2));
		assertEquals(View.VISIBLE, add.findViewById(R.id.gj_tianjia_image3).getVisibility());
		add.findViewById(R.id.finish).performClick();
		// On success the add screen finishes itself, and this is the signal that the upload
		// completed.
		AppRun.waitFor(add::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		XListView list = list(pm);
		// The list does not refresh on its own after an add, so a pull-down reloads it.
		pullDown(list);
		AppRun.waitFor(() -> names(list).size() == 1);
		View row = row(list, "丁腈手套T4");
		assertEquals("￥8.50", ((TextView) row.findViewById(R.id.gj_cpgl_price)).getText().toString());
		assertEquals("耐油防滑", ((TextView) row.findViewById(R.id.cont)).getText().toString());
		// on the server: in the chosen category, with both photos as real images
		JSONObject p = new JSONObject(HttpAccUtils.getRequest(API + "queryPro&sid=2&tsid=21&keyword=" + URLEncoder.encode("丁腈手套T4", "UTF-8")))
				.getJSONArray("info").getJSONObject(0);
		// The "0" key holds the product record, and img1 and img2 are the stored file names.
		JSONObject photos = new JSONObject(HttpAccUtils.getRequest(API + "queryProByID&pid=" + p.getString("pid"))).getJSONObject("info").getJSONObject("0");
		for (String img : new String[] { photos.getString("img1"), photos.getString("img2") })
			assertNotNull(img, ImageIO.read(new URL(Urls.productImg + img)));
	}

	@Test
	public void takesProductsOffAndOnTheShelfAndDeletesThem() throws Exception {
		MyActivity my = myTab(2);
		addProducts("T4帽A", "T4帽B");
		// The products are added before the screen opens, so its first load already includes both.
		ProductsManageActivity pm = open(my, R.id.pm); // the shop's products show as it opens
		XListView list = list(pm);
		AppRun.waitFor(() -> names(list).equals(Arrays.asList("T4帽B", "T4帽A")));

		// Position 2 switches to off-shelf mode, which lists what is currently on the shelf; the
		// label confirms the switch happened.
		mode(pm, 2, "下架商品"); // lists what is on the shelf
		assertEquals(Arrays.asList("T4帽B", "T4帽A"), names(list));
		tickAndConfirm(pm, "T4帽A", "确认下架选中的发布项吗？");
		AppRun.waitFor(() -> names(list).equals(Arrays.asList("T4帽B")));
		// On the server, status "2" means off the shelf and "1" on it, as these two checks show.
		assertEquals("2", status("T4帽A"));

		mode(pm, 1, "上架商品"); // lists what is off the shelf
		assertEquals(Arrays.asList("T4帽A"), names(list));
		tickAndConfirm(pm, "T4帽A", "确认上架选中的发布项吗？");
		AppRun.waitFor(() -> names(list).isEmpty());
		assertEquals("1", status("T4帽A"));

		mode(pm, 0, "删除商品"); // lists all
		AppRun.waitFor(() -> names(list).equals(Arrays.asList("T4帽B", "T4帽A")));
		tickAndConfirm(pm, "T4帽B", "确认删除选中的发布项吗？");
		AppRun.waitFor(() -> names(list).equals(Arrays.asList("T4帽A")));
		// After a delete, status finds no product with that name and returns null.
		assertNull(status("T4帽B"));
	}

	@Test
	public void deletingTheLastProductLeavesNoneInTheOtherModes() throws Exception {
		MyActivity my = myTab(2);
		addProducts("T4鞋A");
		ProductsManageActivity pm = open(my, R.id.pm);
		XListView list = list(pm);
		AppRun.waitFor(() -> names(list).equals(Arrays.asList("T4鞋A")));
		// The reset ensures the wait below matches only the toast caused by this delete.
		ShadowToast.reset();
		tickAndConfirm(pm, "T4鞋A", "确认删除选中的发布项吗？");
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast())); // the refresh finds none
		mode(pm, 2, "下架商品");
		assertEquals(Arrays.asList(), names(list));
	}

	@Test
	public void loadsTheNextPageFromTheListFooter() throws Exception {
		ProductsManageActivity pm = manage();
		String[] names = new String[11];
		for (int i = 0; i < names.length; i++)
			names[i] = "T4页" + (char) ('A' + i);
		addProducts(names);
		XListView list = list(pm);
		pullDown(list);
		AppRun.waitFor(() -> names(list).size() == 10);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // "查看更多"
		AppRun.waitFor(() -> names(list).size() == 11);
		// Newest-first order puts the first added, A, last: index 10, on the second page.
		assertEquals("T4页A", names(list).get(10));
	}

	@Test
	public void aProductNeedsACategoryAndAPhoto() throws Exception {
		ProductsManageActivity pm = manage();
		pm.findViewById(R.id.add).performClick();
		AddItemActivity add = AppRun.next(pm);
		// Opening the sub-category before a category only produces a toast.
		add.findViewById(R.id.gj_selcate1).performClick();
		assertEquals("请先选择分类", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.itemname)).setText("无图手套");
		((EditText) add.findViewById(R.id.gj_tianjia_jiage)).setText("3");
		add.findViewById(R.id.finish).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		category(add, 1, 1);
		add.findViewById(R.id.finish).performClick();
		assertEquals("请添加产品图片", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// None of the refused submissions reached the server.
		assertEquals(0, shop().length());
	}

	// ---- helpers (also used by MyAreaJobTest) ----

	/** A freshly registered user of the type, logged in as the app keeps it, the app started up to its "my" tab. */
	static MyActivity myTab(int type) throws Exception {
		AppRun.server();
		// Adds up to 999999999 to 17000000000, so the phone always has eleven digits; a remainder
		// of 123456789 gives 17123456789.
		String phone = String.valueOf(17000000000L + System.nanoTime() % 1000000000L);
		uid = new JSONObject(HttpAccUtils.getRequest(API + "user_reg&usertype=" + type + "&phone=" + phone + "&pwd=123456"))
				.getJSONObject("info").getString("uid");
		// Writes the login into the preferences file read at app start, so the app comes up
		// already signed in with this uid and type.
		RuntimeEnvironment.getApplication().getSharedPreferences("clpmncfgs", 0).edit().putInt("userstatus", 1)
				.putString("userId", uid).putInt("type", type).commit();
		main = AppRun.launch();
		AppRun.tab(main, MainActivity.TAB_1); // shown first: it sets up the image loader
		return AppRun.tab(main, MainActivity.TAB_5);
	}

	/** The product management of a new company, with no products yet. */
	static ProductsManageActivity manage() throws Exception {
		// The no-data toast marks the end of the empty first load, so later toasts and rows belong
		// to the test.
		ProductsManageActivity pm = open(myTab(2), R.id.pm);
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
		return pm;
	}

	static <T extends Activity> T open(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppRun.next(from);
	}

	static void addProducts(String... names) throws Exception {
		for (String name : names)
			HttpAccUtils.getRequest(API + "addPro&uid=" + uid + "&sid=1&tsid=11&price=20&name=" + URLEncoder.encode(name, "UTF-8"));
	}

	/** picks a category and a sub-category from AddItemActivity's popups, once the categories are loaded */
	static void category(AddItemActivity add, int top, int sub) {
		// Each poll taps the category button again until the popup's list has items, since the
		// categories load asynchronously.
		AppRun.waitFor(() -> {
			add.findViewById(R.id.selcate).performClick();
			return popupList(R.id.category).getCount() > 0;
		});
		pick(R.id.category, top);
		add.findViewById(R.id.gj_selcate1).performClick();
		pick(R.id.gj_category1, sub);
	}

	static ListView popupList(int id) {
		// Reads from whichever popup window Robolectric saw open last, so it must directly follow
		// the tap that opened it.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	static void pick(int listId, int position) {
		ListView list = popupList(listId);
		// The row's view is passed, so the click handler receives a real item view at that
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** taps an image box; the gallery answers with a real JPEG file */
	static void gallery(Activity activity, View box) throws Exception {
		box.performClick();
		// The box click must start a pick activity for a result. The test then answers it with
		// RESULT_OK and a file Uri, as the gallery would.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("photo", ".jpg")))));
	}

	static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 64×48 RGB image with one coloured pixel at (10, 10) is enough to make a valid,
		// decodable JPEG.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff8800);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The user's pull-down. */
	static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then moves to 160 and 310, then up at 310, all at x 50 and sharing one
		// down time. The 300-pixel drag is what makes the list refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 160 }, { MotionEvent.ACTION_MOVE, 310 },
				{ MotionEvent.ACTION_UP, 310 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	static XListView list(Activity activity) {
		return (XListView) activity.findViewById(R.id.newplistView);
	}

	/** the rows' views, as the list makes them (the XListView's header and footer excluded) */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		// Both bounds come from the adapter, so the header and footer rows are excluded. A null
		// adapter gives an empty list.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (View row : rows(list))
			names.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
		return names;
	}

	static View row(ListView list, String name) {
		// If no row has that name, indexOf gives -1 and get throws, which fails the test.
		return rows(list).get(names(list).indexOf(name));
	}

	static void mode(ProductsManageActivity pm, int position, String label) {
		((Spinner) pm.findViewById(R.id.timesel)).setSelection(position);
		AppRun.waitFor(() -> label.equals(text(pm, R.id.sale_txt)));
	}

	static void tickAndConfirm(ProductsManageActivity pm, String name, String question) {
		// Ticks the row's checkbox, taps the action button, checks the confirmation text, and
		// accepts it with the positive button.
		row(list(pm), name).findViewById(R.id.select).performClick();
		pm.findViewById(R.id.del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** the company's products on the server, on and off the shelf */
	static JSONArray shop() throws Exception {
		// status=2 returns products both on and off the shelf, up to 20 of them, starting at the
		// first.
		return new JSONObject(HttpAccUtils.getRequest(API + "queryProByShop&status=2&pagesize=20&start=0&uid=" + uid)).getJSONArray("info");
	}

	static String status(String name) throws Exception {
		// shop() is fetched again for each access, so each comparison sees the server's current
		// state.
		for (int i = 0; i < shop().length(); i++)
			if (shop().getJSONObject(i).getString("name").equals(name))
				return shop().getJSONObject(i).getString("status");
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
