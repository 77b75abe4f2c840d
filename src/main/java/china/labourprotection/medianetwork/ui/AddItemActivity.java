/*
 * Lets a logged-in user publish a product: choose a top and a second-level category, fill in name,
 * price and description, and attach up to five pictures. onCreate starts runnable_cate on a
 * background thread, which fetches the category tree and hands four parallel lists to the main
 * thread through handler. The category buttons open popups through showList, each image slot opens
 * the gallery, and onActivityResult scales and caches the pick into paths[marker]. submit
 * validates the form, then runnable_add uploads the fields and cached files on another thread and
 * posts the outcome back, which either closes the screen or leaves it open.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.tools.FileUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布产品
 */
public class AddItemActivity extends Activity implements View.OnClickListener {
	/**
	 * Slot views in display order; index i here matches images[i], paths[i] and the upload key
	 * img(i+1).
	 */
	private static final int[] IMAGE_IDS = { R.id.gj_tianjia_image11, R.id.gj_tianjia_image2,
			R.id.gj_tianjia_image3, R.id.gj_tianjia_image4, R.id.gj_tianjia_image5 };
	/**
	 * Created while the activity is constructed on the main thread, so runnables that the worker
	 * threads post to it run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private View lay;
	private TextView categoryname, gj_erji_categoryname2;
	private EditText itemname, gj_tianjia_jiage, instruct;
	private ImageView[] images = new ImageView[5];
	/**
	 * Cached file of each slot's picture, null while the slot is empty; submit requires paths[0],
	 * and the upload sends only the non-null entries.
	 */
	private String[] paths = new String[5];
	private int marker; // 当前选择图片的位置
	// 一级分类名称、id及其二级分类
	private ArrayList<String> catenames = new ArrayList<String>(), cateids;
	/**
	 * Parallel to catenames and cateids: entry i holds the second-level names and ids under top
	 * category i. cateids, subnames and subids stay null until runnable_cate's result is posted.
	 */
	private ArrayList<ArrayList<String>> subnames, subids;
	/**
	 * Index of the chosen top category, -1 until one is picked; it gates the second-level popup.
	 */
	private int cate = -1;
	/**
	 * sid and tsid are the chosen top-level and second-level ids sent to the server; recmsg holds
	 * the flag of the last publish reply.
	 */
	private String sid, tsid, recmsg;
	/**
	 * The popup opened most recently; the item listener dismisses it through this field.
	 */
	private PopupWindow mCatePopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_item);
		lay = findViewById(R.id.lay);
		categoryname = (TextView) findViewById(R.id.categoryname);
		gj_erji_categoryname2 = (TextView) findViewById(R.id.gj_erji_categoryname2);
		itemname = (EditText) findViewById(R.id.itemname);
		gj_tianjia_jiage = (EditText) findViewById(R.id.gj_tianjia_jiage);
		instruct = (EditText) findViewById(R.id.instruct);
		for (int i = 0; i < 5; i++) {
			images[i] = (ImageView) findViewById(IMAGE_IDS[i]);
			images[i].setOnClickListener(this);
		}
		findViewById(R.id.selcate).setOnClickListener(this);
		findViewById(R.id.gj_selcate1).setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		// Categories load once per creation; until the result is posted, the top-level popup lists
		// nothing.
		new Thread(runnable_cate).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selcate:
			showList(R.layout.category_pop, R.id.category, catenames, true);
			break;
		case R.id.gj_selcate1:
			// The second-level list is indexed by cate, so it cannot open before a top category
			// has been chosen.
			if (cate < 0) {
				Toast.makeText(this, "请先选择分类", Toast.LENGTH_SHORT).show();
			} else {
				showList(R.layout.gj_tanchu_listview, R.id.gj_category1, subnames.get(cate), false);
			}
			break;
		case R.id.finish:
			submit();
			break;
		// Any other click comes from an image slot; marker records which one, so onActivityResult
		// knows where the picture goes.
		default: // 图片
			for (int i = 0; i < 5; i++) {
				if (v == images[i]) {
					marker = i;
				}
			}
			Intent innerIntent = new Intent(Intent.ACTION_PICK);
			innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(innerIntent, 1);
			break;
		}
	}

	/**
	 * Shows names in a centred popup, and top selects what a tap does. A top-level pick stores
	 * cate and sid and clears any earlier second-level choice, because tsid belonged to the old
	 * category's list. A second-level pick reads tsid from subids at the current cate. The tapped
	 * position maps straight onto the parallel id lists.
	 */
	private void showList(int layout, int listId, ArrayList<String> names, final boolean top) {
		View view = getLayoutInflater().inflate(layout, null);
		ListView list = (ListView) view.findViewById(listId);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.sc_list_item, names));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (top) {
					cate = position;
					sid = cateids.get(position);
					categoryname.setText(catenames.get(position));
					tsid = null;
					gj_erji_categoryname2.setText("请选择");
				} else {
					tsid = subids.get(cate).get(position);
					gj_erji_categoryname2.setText(subnames.get(cate).get(position));
				}
				mCatePopupWindow.dismiss();
			}
		});
		mCatePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// Gives the popup a background so that, with outside touches enabled, tapping outside it
		// closes it.
		mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mCatePopupWindow.setOutsideTouchable(true);
		mCatePopupWindow.showAtLocation(lay, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result that carries a content Uri is taken as the picked image for the current
		// marker.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Bitmap photo = null;
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			photo = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photo == null) {
			Toast.makeText(this, "解析照片出错", Toast.LENGTH_SHORT).show();
			return;
		}
		// Pictures wider than 800 px are scaled to 800 wide with the aspect ratio kept: 1600x1200
		// becomes 800x(1200*800/1600) = 800x600. Narrower pictures are kept as they are.
		if (photo.getWidth() > 800) {
			photo = Bitmap.createScaledBitmap(photo, 800, photo.getHeight() * 800 / photo.getWidth(), true);
		}
		images[marker].setImageBitmap(photo);
		// Each slot saves under its own name, img1.jpg to img5.jpg, in the cache folder, so
		// picking again for a slot reuses the same name.
		paths[marker] = FileUtil.saveFile(this, getCacheDir().getPath() + "/clpmng/",
				"img" + (marker + 1) + ".jpg", photo);
		// Shows the next slot once this one holds a picture; the fifth slot (marker 4) has no next
		// slot.
		if (marker < 4) {
			images[marker + 1].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks, in this order, both category levels, a non-blank name, a non-blank price and a
	 * picture in the first slot. The first check that fails shows its toast, and nothing is sent.
	 */
	private void submit() {
		if (sid == null || tsid == null) {
			Toast.makeText(this, "请选择分类", Toast.LENGTH_SHORT).show();
		} else if (itemname.getText().toString().trim().length() < 1) {
			Toast.makeText(this, "请填写产品名称", Toast.LENGTH_SHORT).show();
		} else if (gj_tianjia_jiage.getText().toString().trim().length() < 1) {
			Toast.makeText(this, "请填写价格", Toast.LENGTH_SHORT).show();
		} else if (paths[0] == null) {
			Toast.makeText(this, "请添加产品图片", Toast.LENGTH_SHORT).show();
		} else {
			dialog = ProgressDialog.show(this, null, "发布中，请稍后...");
			new Thread(runnable_add).start();
		}
	}

	Runnable runnable_add = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that a failed request leaves null, which the result handler treats
			// as failure.
			recmsg = null;
			try {
				String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=addPro&uid="
						+ UserInfo.userId + "&sid=" + sid + "&tsid=" + tsid
						+ "&name=" + URLEncoder.encode(itemname.getText().toString().trim(), "UTF-8")
						+ "&price=" + URLEncoder.encode(gj_tianjia_jiage.getText().toString().trim(), "UTF-8")
						+ "&decp=" + URLEncoder.encode(instruct.getText().toString(), "UTF-8");
				// Only filled slots are uploaded, each under its own slot's key. With pictures in
				// slots 1 and 3, the lists are [path1, path3] and [img1, img3].
				ArrayList<String> filePaths = new ArrayList<String>();
				ArrayList<String> keys = new ArrayList<String>();
				for (int i = 0; i < 5; i++) {
					if (paths[i] != null) {
						filePaths.add(paths[i]);
						keys.add("img" + (i + 1));
					}
				}
				// Success is read from the reply's flag field; an exception from the request or
				// from the JSON leaves recmsg null.
				recmsg = new JSONObject(HttpAccUtils.postWithFiles(url, null, filePaths, keys, 1)).getString("flag");
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// Only the value "1" counts as published, and then the activity closes;
					// anything else keeps the form open for another try.
					if ("1".equals(recmsg)) {
						Toast.makeText(AddItemActivity.this, "发布成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(AddItemActivity.this, "发布失败", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	};

	/**
	 * 分类列表
	 */
	Runnable runnable_cate = new Runnable() {
		@Override
		public void run() {
			// Results are built in local lists and swapped into the fields only on the main
			// thread, so the popups never read half-filled lists.
			final ArrayList<String> names1 = new ArrayList<String>(), ids1 = new ArrayList<String>();
			final ArrayList<ArrayList<String>> names2 = new ArrayList<ArrayList<String>>(), ids2 = new ArrayList<ArrayList<String>>();
			try {
				String url = "http://www.shop-api.example/laobao/app/appapi.php?apitype=sort";
				JSONObject object = new JSONObject(HttpAccUtils.getRequest(url));
				// A flag other than "1" posts empty lists.
				if ("1".equals(object.getString("flag"))) {
					JSONArray jsonArray = object.getJSONArray("info");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ArrayList<String> names = new ArrayList<String>();
						ArrayList<String> ids = new ArrayList<String>();
						JSONArray items = jsonObject.getJSONArray("item");
						// Names and ids are added in step, so each sub-list's name j stays paired
						// with its id j.
						for (int j = 0; j < items.length(); j++) {
							names.add(items.getJSONObject(j).getString("sort"));
							ids.add(items.getJSONObject(j).getString("sid"));
						}
						// A top-level entry is appended only after all its sub-items have parsed,
						// so index i lines up across all four lists. If parsing throws, the
						// entries already completed are still posted.
						names1.add(jsonObject.getString("sort"));
						ids1.add(jsonObject.getString("sid"));
						names2.add(names);
						ids2.add(ids);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {
				public void run() {
					catenames = names1;
					cateids = ids1;
					subnames = names2;
					subids = ids2;
				}
			});
		}
	};
}
