/*
 * Shows a paged list of entries that each carry a name and a time, fetched as JSON. The radio
 * group picks the type parameter. Loads follow the same pattern: a new thread runs runnable_datas,
 * which calls initkfc with the current page. The result is posted back through handler to append
 * rows and create or notify the adapter. A progress dialog is shown on the first load and on each
 * filter change, and the posted block dismisses it. Pressing back twice within 2.5 seconds ends
 * the process.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.TextTimeAdapter;
import china.labourprotection.medianetwork.entities.TextTimeEntity;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资料列表
 */
public class DatasActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {

	private XListView newplistView;
	private ArrayList<TextTimeEntity> newpList = new ArrayList<TextTimeEntity>();
	private ProgressDialog dialog;
	private Handler handler = new Handler();

	private String recmsg;
	private TextTimeAdapter adapter;
	private RadioGroup screen;
	/**
	 * initkfc reads these checked states on the worker thread to choose the type parameter.
	 */
	private RadioButton pro_datas,hot_datas,ind_datas,kownlage;
	int page;
	/**
	 * Set by the first back press and cleared by a delayed runnable 2500 ms later; a second press
	 * while it is true exits.
	 */
	boolean clickedOnce;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datas);
		findViewById();
		initData();
		initView();
	}

	private void findViewById() {
		newplistView = (XListView) findViewById(R.id.newplistView);
		screen = (RadioGroup) findViewById(R.id.screen);
		pro_datas = (RadioButton) findViewById(R.id.pro_datas);
		hot_datas = (RadioButton) findViewById(R.id.hot_datas);
		kownlage = (RadioButton) findViewById(R.id.kownlage);
		ind_datas = (RadioButton) findViewById(R.id.ind_datas);
	}

	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);
		// The dialog is shown before the first fetch; the posted block dismisses it whether or not
		// data arrived.
		dialog = ProgressDialog.show(DatasActivity.this, null, "读取中，请稍后...");
		new Thread(runnable_datas).start();
	}

	private void initView() {
		// Any filter change shows a new dialog and reloads from page 0 with the list cleared.
		screen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				dialog = ProgressDialog.show(DatasActivity.this, null,
						"读取中，请稍后...");
				onRefresh(newplistView);
			}
		});
		newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
				TextTimeEntity itemsEntity = (TextTimeEntity) adapterView
						.getItemAtPosition(pos);
				Intent intent = new Intent(DatasActivity.this,
						DatasDetailActivity.class);
				// The detail screen receives the entry's id under the key "pid".
				intent.putExtra("pid", itemsEntity.getId());
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loc:
			Intent intent = new Intent(DatasActivity.this, LocMapActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void onLoad(XListView newsListView) {
		newsListView.stopRefresh();
		newsListView.stopLoadMore();
		newsListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh(XListView xlistview) {
		page = 0;
		newpList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		new Thread(runnable_datas).start();
	}

	@Override
	public void onLoadMore(XListView xlistview) {
		page++;
		new Thread(runnable_datas).start();
	}

	protected void onResume() {
		super.onResume();
		if (adapter != null && newpList != null && newplistView != null) {
			adapter.notifyDataSetInvalidated();
			newplistView.invalidate();
		}
	}

	Runnable runnable_datas = new Runnable() {

		@Override
		public void run() {
			final ArrayList<TextTimeEntity> res = initkfc(page);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The dialog is dismissed first, so it also closes when the fetch fails.
					if (dialog != null)
						dialog.dismiss();
					if (res != null && res.size() > 0) {
						newpList.addAll(res);
						if (adapter == null) {
							adapter = new TextTimeAdapter(DatasActivity.this,
									R.layout.text_time_item, newpList);
							newplistView.setAdapter(adapter);
						} else
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(DatasActivity.this, "未获取到数据",
								Toast.LENGTH_SHORT).show();
					}
					onLoad(newplistView);
				}
			});
		}
	};

	/**
	 * Requests 15 rows per page. The type comes from the first checked button in the order pro,
	 * hot, ind, kownlage, and falls back to 5 when none is checked. For example, hot_datas checked
	 * and page 2 give start=2&type=6.
	 */
	public ArrayList<TextTimeEntity> initkfc(int page) {
		String url = "http://www.labour-media.example/laobao/app/appapi.php?apitype=newslist&pagesize=15&start=" + page;
		if (pro_datas.isChecked()) {
			url = url + "&type=5";
		} else if (hot_datas.isChecked()) {
			url = url + "&type=6";
		} else if (ind_datas.isChecked()) {
			url = url + "&type=7";
		} else if (kownlage.isChecked()) {
			url = url + "&type=8";
		}else{
			url = url + "&type=5";
		}
		System.out.println(url);
		ArrayList<TextTimeEntity> pro = new ArrayList<TextTimeEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject json = new JSONObject(jsonstr);
			recmsg = json.getString("flag");// 判断是否获取成功
			// Only flag "1" leads to parsing; any other value returns an empty list, and the
			// caller shows the no-data toast.
			if ("1".equals(recmsg)) {
				JSONArray jsonarray = json.getJSONArray("info");
				for (int i = 0; i < jsonarray.length(); i++) {
					try {
						TextTimeEntity entity = null;
						JSONObject jsonobject = (JSONObject) jsonarray.get(i);
						// Entries lacking nid, name or time throw inside the inner try and are
						// skipped one by one.
						entity = new TextTimeEntity(jsonobject.getString("nid"),
								jsonobject.getString("name"),
								jsonobject.getString("time"));
						pro.add(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pro;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows a toast and arms clickedOnce for 2500 ms; a second press in
		// that window calls finish and then System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!clickedOnce) {
				clickedOnce = true;
				Toast.makeText(getApplicationContext(), "再按一次退出劳保传媒", Toast.LENGTH_SHORT)
						.show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						clickedOnce = false;
					}
				}, 2500);
			} else {
				finish();
				System.exit(0);
			}
		}
		// Returning true marks every key event as handled, not only back.
		return true;
	}
}
