/*
 * Shows a paged list of shops fetched as JSON from a remote API, with an optional keyword search.
 * Each load starts a new thread that runs the shared runnable. The runnable calls initkfc with the
 * current page off the main thread, then posts the result back through handler. On the main thread
 * the result is appended to newpList and the adapter is created or notified. onRefresh resets page
 * to 0 and empties the list, onLoadMore advances page, and the search button stores keyWord and
 * then refreshes. Tapping a row opens the detail screen with that row's id.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsAdapter;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌推荐列表
 */
public class CompanysActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {

	private XListView newplistView;
	/**
	 * Backing list for the adapter, which keeps this same reference. Rows are appended only inside
	 * the handler-posted block and removed only by onRefresh, so all changes happen on the main
	 * thread.
	 */
	private ArrayList<ItemsEntity> newpList = new ArrayList<ItemsEntity>();
	private LayoutInflater mInflater;
	private ProgressDialog dialog;
	private Handler handler = new Handler();
	private TextView items_title;
	private TextView search;
	LinearLayout search_button;
	private LinearLayout top_search;
	private TextView search_cancle;
	EditText et_search;
	/**
	 * When non-empty, initkfc adds it to the request URL-encoded as the keyword parameter.
	 * Cancelling the search clears it but does not reload, so the current rows stay until the next
	 * refresh or load-more.
	 */
	String keyWord;

	private String recmsg;
	private ItemsAdapter adapter;
	/**
	 * Sent as the start parameter of the request: 0 after a refresh and raised by one per
	 * load-more. The worker thread reads it when the runnable starts.
	 */
	int page;
	private String cate;
	private String hangye;
	private String uid;
	RelativeLayout totop;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_companys);
		findViewById();
		initData();
		initView();
	}

	private void findViewById() {
		mInflater = getLayoutInflater();
		newplistView = (XListView) findViewById(R.id.newplistView);
		items_title = (TextView) findViewById(R.id.items_title);
		totop = (RelativeLayout) findViewById(R.id.totop);
		et_search = (EditText) findViewById(R.id.et_search);
		search_button = (LinearLayout) findViewById(R.id.search_button);
		top_search = (LinearLayout) findViewById(R.id.top_search);
		search_cancle = (TextView) findViewById(R.id.search_cancle);
		search = (TextView) findViewById(R.id.search);
	}

	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);
		uid = getIntent().getStringExtra("uid");
		items_title.setText("品牌推荐");
		// First load runs with page 0 and no keyword.
		new Thread(runnable).start();
		totop.setOnClickListener(this);
		search_button.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search.setOnClickListener(this);
	}

	private void initView() {
		newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
				ItemsEntity itemsEntity = (ItemsEntity) adapterView
						.getItemAtPosition(pos);
				Intent intent = new Intent(CompanysActivity.this,
						BussDetailActivity.class);
				intent.putExtra("uid", itemsEntity.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Leaving this screen resets the shared location selection in GlobalValue to -1, -1 and an
		// empty string.
		GlobalValue.LonSel = -1;
		GlobalValue.LatSel = -1;
		GlobalValue.LocSel = "";
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.totop:
			// a second tap within one second scrolls back to the top
			if(toponce){
				newplistView.setSelection(0);
				toponce = false;
			}else{
				toponce = true;
				handler.postDelayed(new Runnable() {
					public void run() {
						toponce = false;
					}
				}, 1000);
			}
			break;
		case R.id.search_button:
			top_search.setVisibility(View.VISIBLE);
			break;
		case R.id.search_cancle:
			keyWord = "";
			top_search.setVisibility(View.GONE);
			break;
		case R.id.search:
			keyWord = et_search.getText().toString();
			// Search goes through onRefresh, so results for a new keyword start again from page 0
			// with an emptied list.
			onRefresh(newplistView);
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
		// The list is cleared and the adapter notified before the fetch starts, so old rows vanish
		// at once instead of being mixed with the new page.
		newpList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		new Thread(runnable).start();
	}

	@Override
	public void onLoadMore(XListView xlistview) {
		// page advances before the fetch, even if the previous page came back empty; after two
		// load-mores the request carries start=2.
		page++;
		new Thread(runnable).start();
	}

	protected void onResume() {
		super.onResume();
		if (adapter != null && newpList != null && newplistView != null) {
			adapter.notifyDataSetInvalidated();
			newplistView.invalidate();
		}
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The network call runs on this worker thread. handler was created with the activity
			// on the main thread, so the posted block can touch views.
			final ArrayList<ItemsEntity> res = initkfc(page);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// initkfc returns an empty list rather than null on any failure, so network
					// and parse errors also end in the toast. onLoad runs in both branches to stop
					// the pull indicators.
					if (res != null && res.size() > 0) {
						newpList.addAll(res);
						// The adapter is built lazily on the first non-empty result; later pages
						// only notify it, because it already holds newpList.
						if (adapter == null) {
							adapter = new ItemsAdapter(CompanysActivity.this,
									R.layout.items_item, newpList, 11,
									newplistView);
							newplistView.setAdapter(adapter);
						} else
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(CompanysActivity.this, "未获取到数据",
								Toast.LENGTH_SHORT).show();
					}
					onLoad(newplistView);
				}
			});
		}
	};

	boolean toponce;
	/**
	 * Builds the request with 10 rows per page and start=page, and returns the parsed rows. Any
	 * network or top-level JSON error is caught and yields an empty list. Rows are parsed only
	 * when flag equals "1".
	 */
	public ArrayList<ItemsEntity> initkfc(int page) {
		String url = "http://www.labour-media.example/laobao/app/appapi.php?apitype=listShop&pagesize=10&start=" + page;
		if(keyWord != null && keyWord.length() > 0)
			try {
				// If encoding fails, the request is sent without the keyword.
				url = url + "&keyword=" + URLEncoder.encode(keyWord,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		System.out.println(url);
		ArrayList<ItemsEntity> pro = new ArrayList<ItemsEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject json = new JSONObject(jsonstr);
			recmsg = json.getString("flag");// 判断是否获取成功
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonarray = json.getJSONArray("info");
				for (int i = 0; i < jsonarray.length(); i++) {
					// Each entry is parsed in its own try, so an entry missing uid, name or prof
					// is skipped and the rest are kept.
					try {
						ItemsEntity entity = null;
						JSONObject jsonobject = (JSONObject) jsonarray.get(i);
						String decp = "";
						// isNull is true both when decp is absent and when it is JSON null; either
						// way decp stays empty.
						if (!jsonobject.isNull("decp")) {
							decp = jsonobject.getString("decp");
						}
						// uid is passed twice, as the first and the last constructor argument; the
						// first becomes the id that the click handler sends on as "uid".
						entity = new ItemsEntity(jsonobject.getString("uid"),
								jsonobject.getString("name"),
								jsonobject.getString("prof"), "",
								jsonobject.getString("uid"));
						entity.decp = decp;
						entity.price = "";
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

}
