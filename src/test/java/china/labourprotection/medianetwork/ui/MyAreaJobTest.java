/*
 * Exercises buy requests, favourites and footprints reached from the "my" tab. It reuses
 * ProductsManageJobTest's API base, uid, gallery picker, JPEG writer, tab opener and screen
 * opener. Buy-request tests post through the form and read the result back with the queryFabu API.
 * Favourite and footprint tests seed GlobalValue.favors and zujis, or fill them by opening product
 * pages. They then clear entries through a confirmation dialog. The helpers answer the gallery and
 * crop screens with a real image, submit and wait for a toast, and read rows by making each
 * adapter view anew.
 */
package china.labourprotection.medianetwork.ui;

import static china.labourprotection.medianetwork.ui.ProductsManageJobTest.API;
import static china.labourprotection.medianetwork.ui.ProductsManageJobTest.gallery;
import static china.labourprotection.medianetwork.ui.ProductsManageJobTest.jpeg;
import static china.labourprotection.medianetwork.ui.ProductsManageJobTest.myTab;
import static china.labourprotection.medianetwork.ui.ProductsManageJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;

/** Buy requests (post with photos, my list, delete), favourites and footprints. */
@RunWith(RobolectricTestRunner.class)
public class MyAreaJobTest {

	@After
	public void closeMain() {
		// closeMain is an instance method of that class, so a fresh instance is made just to call
		// it.
		new ProductsManageJobTest().closeMain(); // the MainActivity that myTab started
	}

	@Test
	public void postsABuyRequestWithPhotosAndDeletesItFromMyList() throws Exception {
		MyActivity my = myTab(1);
		String uid = ProductsManageJobTest.uid;
		// One request is posted straight through the API first. The list then holds two rows, and
		// the delete can be shown to leave the other.
		HttpAccUtils.getRequest(API + "addFabu&uid=" + uid + "&name=" + URLEncoder.encode("求购手套T4", "UTF-8") + "&decp=x&tel=1");
		FaBuQiuGouctivity post = open(my, R.id.fabuqiugou);
		((EditText) post.findViewById(R.id.name)).setText("求购安全帽T4");
		((EditText) post.findViewById(R.id.cont)).setText("需要100顶");
		((EditText) post.findViewById(R.id.phone)).setText("13800138000");
		// Each box gets a gallery pick answered by a crop that writes a real JPEG, so the upload
		// carries decodable images.
		photo(post, R.id.gj_fabu_image1);
		photo(post, R.id.gj_fabu_image2);
		submit(post, "发布成功");
		assertEquals(View.VISIBLE, post.findViewById(R.id.suc).getVisibility());
		// Index 0 is the request just posted through the form, matching the list below, which
		// shows it first.
		JSONObject posted = fabus(uid).getJSONObject(0);
		assertEquals("需要100顶", posted.getString("decp"));
		assertEquals("13800138000", posted.getString("tel"));
		// Each stored image name is fetched and decoded. ImageIO.read gives null for data it
		// cannot decode, and the name becomes the failure message.
		for (String img : new String[] { posted.getString("img1"), posted.getString("img2") })
			assertNotNull(img, ImageIO.read(new URL(Urls.productImg + img)));

		MyQiuGouInfoActivity mine = open(post, R.id.check); // "查看我的求购"
		AdapterView<?> list = (AdapterView<?>) mine.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> texts(list, R.id.text).equals(Arrays.asList("求购安全帽T4", "求购手套T4")));
		int position = 1; // after the XListView's header
		// The long-click listener is called directly with a null view, passing the same number as
		// position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除此条发布吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> texts(list, R.id.text).equals(Arrays.asList("求购手套T4")));
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Only the request posted through the API is left on the server.
		assertEquals(1, fabus(uid).length());
	}

	@Test
	public void aBuyRequestNeedsTitleContentAndPhoneButNoPhoto() throws Exception {
		FaBuQiuGouctivity post = open(myTab(1), R.id.fabuqiugou);
		// Each submit adds one more field, so the toasts show the checks run in the order title,
		// content, phone.
		submit(post, "请填写标题");
		((EditText) post.findViewById(R.id.name)).setText("求购反光背心");
		submit(post, "请填写内容");
		((EditText) post.findViewById(R.id.cont)).setText("橙色");
		submit(post, "请填写联系电话");
		((EditText) post.findViewById(R.id.phone)).setText("13800138000");
		submit(post, "发布成功");
		JSONArray mine = fabus(ProductsManageJobTest.uid);
		assertEquals(1, mine.length());
		// With no photo chosen, the stored img1 is an empty string.
		assertEquals("", mine.getJSONObject(0).getString("img1"));
	}

	@Test
	public void aPhotoThatCannotBeReadLeavesItsBoxToPickAgain() throws Exception {
		// Built directly so the test can destroy it at the end.
		ActivityController<FaBuQiuGouctivity> post = Robolectric.buildActivity(FaBuQiuGouctivity.class).setup();
		View box = post.get().findViewById(R.id.gj_fabu_image1);
		gallery(post.get(), box);
		// After the gallery answers, the next activity started for a result is the crop screen,
		// whose EXTRA_OUTPUT names the file it should write.
		Intent crop = shadowOf(post.get()).getNextStartedActivityForResult().intent;
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Files.write needs the parent directory to exist.
		cropped.getParentFile().mkdirs();
		Files.write(cropped.toPath(), new byte[0]); // the crop screen answers OK but leaves the file empty
		ShadowBitmapFactory.setAllowInvalidImageData(false); // which a device's decoder answers with null
		shadowOf(post.get()).receiveResult(crop, Activity.RESULT_OK, null);
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("解析照片出错", ShadowToast.getTextOfLatestToast());
		// The box is left clickable after the failure, so the photo can be picked again.
		assertTrue(box.isClickable());
		post.pause().stop().destroy();
	}

	@Test
	public void aFavouriteTickedAndUntickedIsNotDeleted() throws Exception {
		GlobalValue.favors.clear();
		// Cleared and seeded so exactly these two ids are listed.
		GlobalValue.favors.addAll(Arrays.asList("101", "201")); // as the product pages' 收藏 adds them
		MyShouCangActivity favourites = open(myTab(1), R.id.my_shoucang);
		AdapterView<?> grid = (AdapterView<?>) favourites.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> texts(grid, R.id.gj_shangp_name).size() == 2);
		favourites.findViewById(R.id.del).performClick(); // 编辑
		// The checkbox is tapped on two separately made row views. If the selection lived only in
		// a view, the second tap would tick instead of untick.
		rows(grid).get(0).findViewById(R.id.gj_checkBox).performClick();
		rows(grid).get(0).findViewById(R.id.gj_checkBox).performClick(); // on the row made anew, as when it scrolls back into view
		favourites.findViewById(R.id.del).performClick(); // 删除
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> !dialog.isShowing());
		// Nothing remains selected, so confirming deletes nothing, and both ids stay in their
		// order.
		assertEquals(Arrays.asList("101", "201"), GlobalValue.favors);
	}

	@Test
	public void listsFavouritesAndDeletesSome() throws Exception {
		// Cleared so only the two products favourited below are listed.
		GlobalValue.favors.clear();
		MyActivity my = myTab(1);
		for (String pid : new String[] { "101", "201" }) {
			ProductDetailActivity detail = product(my, pid);
			// Tapping 收藏 on a product page adds its id to GlobalValue.favors.
			detail.findViewById(R.id.shoucang).performClick();
			assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		}
		MyShouCangActivity favourites = open(my, R.id.my_shoucang);
		AdapterView<?> grid = (AdapterView<?>) favourites.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> texts(grid, R.id.gj_shangp_name).equals(Arrays.asList("ABS安全帽", "丁腈防护手套")));
		// The first row is the first product favourited, shown with its price in yuan.
		assertEquals("￥35.00", ((TextView) rows(grid).get(0).findViewById(R.id.gj_shangp_jiage)).getText().toString());

		TextView edit = (TextView) favourites.findViewById(R.id.del);
		edit.performClick();
		// The same view toggles its label: 编辑 before editing, 删除 while rows can be ticked, and 编辑
		// again after the delete.
		assertEquals("删除", edit.getText().toString());
		rows(grid).get(0).findViewById(R.id.gj_checkBox).performClick();
		edit.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除选中的收藏项吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> texts(grid, R.id.gj_shangp_name).equals(Arrays.asList("丁腈防护手套")));
		assertEquals("编辑", edit.getText().toString());
		// Row 0 was product 101, so only 201 remains.
		assertEquals(Arrays.asList("201"), GlobalValue.favors);
	}

	@Test
	public void listsFootprintsAndClearsThemAlsoWhenEmpty() throws Exception {
		GlobalValue.zujis.clear();
		MyActivity my = myTab(1);
		// Reset so the wait below sees this screen's toast, not one left over from myTab.
		ShadowToast.reset();
		MyZujisActivity none = open(my, R.id.my_zuji);
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing an already empty list must still confirm and close its dialog.
		clearFootprints(none);
		assertEquals(0, ((AdapterView<?>) none.findViewById(R.id.newplistView)).getCount());

		// Opening product pages records footprints, listed in the order opened.
		product(my, "101");
		product(my, "102");
		MyZujisActivity footprints = open(my, R.id.my_zuji);
		AdapterView<?> list = (AdapterView<?>) footprints.findViewById(R.id.newplistView);
		AppRun.waitFor(() -> texts(list, R.id.item_name).equals(Arrays.asList("ABS安全帽", "玻璃钢安全帽")));
		clearFootprints(footprints);
		assertEquals(0, list.getAdapter().getCount());
		// Clearing empties GlobalValue.zujis as well, so a reopened screen finds no data.
		assertEquals(0, GlobalValue.zujis.size());
		ShadowToast.reset();
		open(my, R.id.my_zuji);
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers ----

	/** the product page, opened as the lists open it */
	static ProductDetailActivity product(Activity from, String pid) {
		return AppRun.start(new Intent(from, ProductDetailActivity.class).putExtra("pid", pid));
	}

	static void clearFootprints(MyZujisActivity footprints) {
		footprints.findViewById(R.id.del).performClick(); // 清空
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认清空足迹吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> !dialog.isShowing()); // the button's listener runs from the looper
	}

	/** taps an image box: the gallery answers with a photo, then the crop screen writes a real JPEG where asked */
	static void photo(Activity activity, int box) throws Exception {
		gallery(activity, activity.findViewById(box));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Shows the picked photo was sent on to the crop screen rather than used as it was.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The JPEG is written where the crop intent's EXTRA_OUTPUT points, before the OK result is
		// delivered for it.
		jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
	}

	static void submit(FaBuQiuGouctivity post, String toast) {
		post.findViewById(R.id.submit).performClick();
		// Polls because the toast may come after the click returns.
		AppRun.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static JSONArray fabus(String uid) throws Exception {
		// Reads the first page of up to 15 of the user's requests, starting at 0, from the
		// response's info array.
		return new JSONObject(HttpAccUtils.getRequest(API + "queryFabu&pagesize=15&start=0&uid=" + uid)).getJSONArray("info");
	}

	static List<View> rows(AdapterView<?> list) {
		List<View> rows = new ArrayList<>();
		// Covers every adapter position, header and footer included. A null adapter gives an empty
		// list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/** the texts of the rows' views with the id (header and footer rows have none) */
	static List<String> texts(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(list))
			if (row.findViewById(id) != null)
				texts.add(((TextView) row.findViewById(id)).getText().toString());
		return texts;
	}
}
