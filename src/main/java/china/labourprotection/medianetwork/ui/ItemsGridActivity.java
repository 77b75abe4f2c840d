/*
 * Product grid with a category filter in a popup. On create it shows a progress dialog and starts
 * two worker threads. runnable loads products through initkfc, and runnable_cate loads categories
 * through initcate. Both post their results back through handler. Picking a category sets
 * currentCate, clears the grid and runs runnable again, and initkfc turns currentCate into a
 * filter. The catenames list and GlobalValue.cates are filled in the same order, so a list
 * position maps to the category at the same index. The recmsg field is written by both fetch
 * methods.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemGridAdapter;
import china.labourprotection.medianetwork.entities.CateEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品列表（网格式）
 *
 */
public class ItemsGridActivity extends Activity implements View.OnClickListener {
	private GridView gridView;
	private ProgressDialog dialog;
	/**
	 * Static, so every instance of this activity shares one handler; its posts run on the looper
	 * of the thread that first initialised this class.
	 */
	private static Handler handler = new Handler();
	private ItemGridAdapter adapter;
	/**
	 * Backs the adapter directly, so addAll or clear followed by notifyDataSetChanged updates the
	 * grid without a new adapter.
	 */
	private ArrayList<ItemsEntity> items = new ArrayList<ItemsEntity>();
	RelativeLayout totop;
	/**
	 * Set by a first tap on totop and cleared after one second; a second tap inside that window
	 * scrolls the grid to the top.
	 */
	boolean toponce = false;
	String cate;
	private ArrayAdapter<String> cateAdapter;
	private ArrayList<String> catenames = new ArrayList<String>();
	private ListView category;
	private PopupWindow mCatePopupWindow;
	private LayoutInflater mInflater;
	TextView pro_txt;
	private View cateview;
	String recmsg;
	/**
	 * Null means no category filter, so initkfc adds no sid parameter.
	 */
	CateEntity currentCate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_items_grid);
		findViewById();
		initView();
	}

	private void findViewById() {
		mInflater = getLayoutInflater();
		gridView = (GridView) findViewById(R.id.items_grid);
		totop = (RelativeLayout) findViewById(R.id.totop);
		pro_txt = (TextView) findViewById(R.id.pro_txt);
		pro_txt.setVisibility(View.GONE);
		cateview = mInflater.inflate(R.layout.category_pop, null);
		category = (ListView) cateview.findViewById(R.id.category);
	}

	private void initView() {

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ItemsEntity item = (ItemsEntity) adapterView
						.getItemAtPosition(position);
				Intent intent = new Intent(ItemsGridActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("pid", item.getId());
				startActivity(intent);
			}
		});

		totop.setOnClickListener(this);
		pro_txt.setOnClickListener(this);

		// One dialog covers both threads; whichever result arrives first dismisses it.
		dialog = ProgressDialog.show(this, null, "读取数据中，请稍后...");
		new Thread(runnable).start();
		new Thread(runnable_cate).start();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			final ArrayList<ItemsEntity> items_tmp = initkfc();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// An empty result shows a toast and leaves the grid as it is, which after a
					// category switch is already empty.
					if (items_tmp != null && items_tmp.size() > 0) {
						items.addAll(items_tmp);
						// The adapter is built once, on the first non-empty load; later loads only
						// notify it.
						if (adapter == null) {
							adapter = new ItemGridAdapter(
									ItemsGridActivity.this, items, -2);
							gridView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(ItemsGridActivity.this, "未获取到数据", Toast.LENGTH_SHORT)
								.show();
					}

				}
			});
		}
	};
	Runnable runnable_cate = new Runnable() {
		@Override
		public void run() {
			initcate();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					cateAdapter = new ArrayAdapter<String>(
							ItemsGridActivity.this, R.layout.sc_list_item,
							catenames);
					category.setAdapter(cateAdapter);
					category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// Position 0 is the "全部" entry that initcate inserts first; any other
							// position selects the category at the same index in
							// GlobalValue.cates, so tapping position 2 picks the second category
							// from the server.
							if (position > 0) {
								pro_txt.setText(adapterView.getItemAtPosition(
										position).toString());
								currentCate = GlobalValue.cates.get(position);
								
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							
							} else {
								pro_txt.setText("产品分类");
								currentCate = null;
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							}
							dialog = ProgressDialog.show(ItemsGridActivity.this,
									null, "读取数据中，请稍后...");
							// The grid is cleared before reloading, so the new results replace the
							// old list instead of being appended to it.
							items.clear();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							new Thread(runnable).start();
						}
					});
				}
			});
		}
	};

	/**
	 * 读取产品列表
	 * 
	 * @return
	 */
	public ArrayList<ItemsEntity> initkfc() {
		String url = "http://www.app-host.example/laobao/app/appapi.php?apitype=queryPro&recom=2&pagesize=100&order=2&start=0";
		// For a category with id 7 this appends "&sid=7"; the rest of the query asks for up to 100
		// items starting at 0.
		if(currentCate != null) {
			url += "&sid=" + currentCate.id;
		}
		System.out.println(url);
		ArrayList<ItemsEntity> items = new ArrayList<ItemsEntity>();
		String jsonstr = null;
		try {
			jsonstr = HttpAccUtils.getRequest(url);
			JSONObject jsonObject = new JSONObject(jsonstr);
			recmsg = jsonObject.getString("flag");
			// flag is read as a string; only "1" leads to parsing "info", and any other value
			// returns an empty list.
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray dataJson = jsonObject.getJSONArray("info");
				for (int i = 0; i < dataJson.length(); i++) {
					// Each entry has its own try, so a malformed product is skipped and the rest
					// are kept.
					try {
						JSONObject jsonObject2 = (JSONObject) dataJson
								.get(i);
						
						String content = "";
						// decp is optional; when it is missing or null the description becomes "".
						if(!jsonObject2.isNull("decp")) {
							content = jsonObject2.getString("decp");
						}
						ItemsEntity item = new ItemsEntity(jsonObject2.getString("pid"),
								jsonObject2.getString("name"),
								jsonObject2.getString("img"),
								content, jsonObject2.getString("uid"));
						item.decp = content;
						item.price = jsonObject2.getString("price");
						items.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null; failures give an empty or partial list.
		return items;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.totop:
			if (!toponce) {
				toponce = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toponce = false;
					}
				}, 1000);
			} else {
				gridView.setSelection(0);
				toponce = false;
			}
			break;
		case R.id.pro_txt: {
			// A new popup is built on each tap, reusing cateview; setting a background drawable
			// lets touches outside the popup dismiss it.
			if (GlobalValue.cates.size() >= 0) {
				mCatePopupWindow = new PopupWindow(cateview,
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, true);
				mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow.setOutsideTouchable(true);
				mCatePopupWindow.setTouchable(true);
				mCatePopupWindow.showAtLocation((View) findViewById(R.id.lay),
						Gravity.CENTER, 0, 0);
			}
		}
			break;
		}
	}

	public void initcate() {
		String url = "http://www.app-host.example/laobao/app/appapi.php?apitype=sort";
		System.out.println(url);
		String jsonstr = null;
		try {
			jsonstr = HttpAccUtils.getRequest(url);
			JSONObject jsonObject = new JSONObject(jsonstr);
			recmsg = jsonObject.getString("flag");
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray dataJson = jsonObject.getJSONArray("info");
				// The lists are reset only when the server returns at least one category, so a
				// failed or empty reply keeps the previous categories.
				if(dataJson.length() > 0) {
					catenames.clear();
					GlobalValue.cates.clear();
					catenames.add("全部");
					CateEntity cateEntity = new CateEntity();
					cateEntity.id = 0;
					cateEntity.name = "全部";
					GlobalValue.cates.add(cateEntity);
				}
				for (int i = 0; i < dataJson.length(); i++) {
					try {
						JSONObject jsonObject2 = (JSONObject) dataJson
								.get(i);
						String cate = jsonObject2.getString("sort");
						// sid must parse as an int; if it does not, the inner catch skips the
						// entry before either list is updated, so both lists stay aligned.
						int cateid = Integer.parseInt(jsonObject2.getString("sid"));
						CateEntity cateEntity = new CateEntity();
						cateEntity.id = cateid;
						cateEntity.name = cate;
						catenames.add(cate);
						GlobalValue.cates.add(cateEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
