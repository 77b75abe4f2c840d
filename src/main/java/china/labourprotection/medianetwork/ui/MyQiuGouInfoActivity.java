/*
 * Lists the signed-in user's purchase postings page by page in a pull-to-refresh list, opens a
 * detail screen on tap, and deletes a posting after a confirmed long press. runnable_news runs
 * initnews on a worker thread with the shared page counter, then posts the results to the main
 * thread. There they are appended to newpList, and the adapter is created on first data or
 * notified afterwards. onRefresh resets page to 0 and clears the list before fetching; onLoadMore
 * increments page and appends. Deletion stores the posting's fid in delid, calls the delete
 * endpoint on a worker thread and refreshes on success.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.TextTimeAdapter;
import china.labourprotection.medianetwork.entities.TextTimeEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQiuGouInfoActivity extends Activity
		implements View.OnClickListener, XListView.IXListViewListener {
	private XListView newplistView;
	private ArrayList<TextTimeEntity> newpList = new ArrayList<TextTimeEntity>();
	private TextTimeAdapter adapter;
	private Handler handler = new Handler();

	private TextView items_title;
	private ProgressDialog dialog = null;
	/**
	 * Page index sent as the start parameter; runnable_news reads it when it runs, so it must be
	 * set before the thread starts.
	 */
	int page;
	/**
	 * fid of the posting chosen for deletion, read by getdel on its worker thread.
	 */
	String delid;
	private String recmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiugous);
		findViewById();
		initData();
		initView();

	}

	/**
	 * 获取id
	 */
	private void findViewById() {
		newplistView = (XListView) findViewById(R.id.newplistView);
		items_title = (TextView) findViewById(R.id.items_title);
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null) {
			items_title.setText(title);
		}

		// The first page loads as soon as the activity is created, while page is still 0.
		new Thread(runnable_news).start();
	}

	/**
	 * 事件监听
	 */
	private void initView() {
		newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextTimeEntity entity = (TextTimeEntity) parent.getItemAtPosition(position);


				Intent intent = new Intent(MyQiuGouInfoActivity.this, BuyInfoDetailActivity.class);
				intent.putExtra("name", entity.text);
				intent.putExtra("tel", entity.tel);

				intent.putExtra("cont", entity.cont);
				entity.getId();
				intent.putExtra("uid", entity.getId());

				// x counts the images read in order from img1, so only img1 through imgx are
				// passed; for x = 2 the extras hold img1 and img2.
				intent.putExtra("x", entity.x);//图片个数
				if (entity.x > 0) {
					intent.putExtra("img1", entity.img1);
					if (entity.x > 1) {
						intent.putExtra("img2", entity.img2);
						if (entity.x > 2) {
							intent.putExtra("img3", entity.img3);
							if (entity.x > 3) {
								intent.putExtra("img4", entity.img4);
								if (entity.x > 4)
									intent.putExtra("img5", entity.img5);
							}
						}
					}
				}
				startActivity(intent);

			}
		});
		newplistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int i, long l) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyQiuGouInfoActivity.this);
				builder.setTitle("删除发布").setMessage("确认删除此条发布吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The entity is looked up at confirm time from the captured position.
						TextTimeEntity entity = (TextTimeEntity) adapterView.getItemAtPosition(i);

						delid=entity.fid;
						new Thread(runnable_getdel).start();

						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears the shared longitude, latitude and location text to -1, -1 and empty when this
		// screen closes.
		GlobalValue.LonSel = -1;
		GlobalValue.LatSel = -1;
		GlobalValue.LocSel = "";
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.loc: // 地图
				Intent intent = new Intent(MyQiuGouInfoActivity.this, LocMapActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Ends both the refresh and load-more indicators after every fetch, whether or not data
	 * arrived.
	 */
	private void onLoad(XListView v) {
		v.stopRefresh();
		v.stopLoadMore();
		v.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh(XListView xlv) {
		// The list is cleared before fetching so page 0 replaces it instead of being appended to
		// it.
		page = 0;
		newpList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		new Thread(runnable_news).start();
	}

	@Override
	public void onLoadMore(XListView xlv) {
		// The next page is appended to newpList; an empty result only shows a toast, and page
		// stays advanced.
		page++;
		new Thread(runnable_news).start();
	}

	Runnable runnable_news = new Runnable() {
		@Override
		public void run() {
			final ArrayList<TextTimeEntity> ar = initnews(page);
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// The adapter is created on the first non-empty result and reused after that,
					// since it wraps the same newpList.
					if (ar != null && ar.size() > 0) {
						newpList.addAll(ar);
						if (adapter == null) {
							adapter = new TextTimeAdapter(MyQiuGouInfoActivity.this, R.layout.text_time_item, newpList);
							newplistView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(MyQiuGouInfoActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
					}
					onLoad(newplistView);
				}
			});
		}
	};

	Runnable runnable_getdel = new Runnable() {
		@Override
		public void run() {
			getdel();

		}
	};
	/**
	 * 我的求购发布列表
	 */
	public ArrayList<TextTimeEntity> initnews(int page) {
		// pagesize is fixed at 15, and start is the page argument.
		String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=queryFabu&pagesize=15&start=" + page + "&uid=" + UserInfo.userId;
		System.out.println(url);
		ArrayList<TextTimeEntity> list = new ArrayList<TextTimeEntity>();
		// A request or top-level JSON error returns whatever was parsed before it, possibly an
		// empty list.
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			TextTimeEntity entity = null;
			JSONObject all = new JSONObject(jsonstr);
			recmsg = all.getString("flag");
			// Any flag other than "1" returns an empty list, which the caller reports as no data.
			if ("1".equals(recmsg)) {
				recmsg = "1";
			} else {
				return list;
			}
			JSONArray jsonArray = all.getJSONArray("info");
			for (int i = 0; i < jsonArray.length(); i++) {
				try {

					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					String content = null;
					if (!jsonObj.isNull("decp")) {
						content = jsonObj.getString("decp");
					}

					// uid, name and time are required; if the constructor throws, the error is
					// printed and the loop goes on.
					entity = new TextTimeEntity(jsonObj.getString("uid"), jsonObj.getString("name"), jsonObj.getString("time"));
					// Fields are read in order and the first missing key skips the rest, so x
					// counts images from img1 up to the first gap. With img1 and img2 present and
					// img3 missing, x = 2; a missing tel gives x = 0.
					try {
						entity.fid = jsonObj.getString("fid");
						entity.cont = jsonObj.getString("decp");
						entity.tel = jsonObj.getString("tel");
						entity.img1 = jsonObj.getString("img1");
						entity.x++;
						entity.img2 = jsonObj.getString("img2");
						entity.x++;
						entity.img3 = jsonObj.getString("img3");
						entity.x++;
						entity.img4 = jsonObj.getString("img4");
						entity.x++;
						entity.img5 = jsonObj.getString("img5");
						entity.x++;

					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private void getdel() {
		String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=delFabu&fid=" + delid;
		System.out.println(url);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(HttpAccUtils.getRequest(url));
			System.out.println(jsonObject.toString());
			// The flag is read on the worker thread and handed to the main thread as a final
			// local, separate from the recmsg field.
			final String recmsg=jsonObject.getString("flag");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!"1".equals(recmsg)) {
						Toast.makeText(getApplicationContext(), "处理过程中遇到问题,操作失败", Toast.LENGTH_SHORT).show();
					} else {
						// A successful delete reloads from page 0 so the removed row disappears.
						onRefresh(newplistView);
						Toast.makeText(getApplicationContext(), "删除成功！", Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws the existing rows when returning to this screen; no new fetch is started here.
		if (adapter != null && newpList != null && newplistView != null) {
			adapter.notifyDataSetInvalidated();// 更新适配器
			newplistView.invalidate();
		}
	}
}
