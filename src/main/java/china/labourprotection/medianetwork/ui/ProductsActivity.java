/*
 * Shows a paged product list with pull-to-refresh and load-more. Each page is fetched on a
 * background thread by initkfc, which uses the current page number and an optional "sid" category
 * filter from the intent. The results are appended to newpList on the main thread through handler,
 * and the adapter is created on the first non-empty page. Tapping an item opens
 * ProductDetailActivity with that item's pid.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsAdapter;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsActivity extends Activity implements View.OnClickListener,
XListView.IXListViewListener {
	private LayoutInflater mInflater;
	private ProgressDialog dialog;
	private XListView newplistView;
	/**
	 * Backing list of the adapter; it is only changed on the main thread, in onRefresh and in the
	 * posted runnable.
	 */
	private ArrayList<ItemsEntity> newpList = new ArrayList<ItemsEntity>();
	private ItemsAdapter adapter;
	private TextView items_title;
	private String recmsg;
	/**
	 * cate comes from the "sid" extra and filters the query when non-empty.
	 */
	private String uid,cate,hangye;
	
	private Handler handler = new Handler();
	RelativeLayout totop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		findViewById();
		initData();
		initView();
	}
	
	private void findViewById() {
		mInflater = getLayoutInflater();
		newplistView = (XListView) findViewById(R.id.newplistView);
		items_title = (TextView) this.findViewById(R.id.items_title);
		totop = (RelativeLayout) findViewById(R.id.totop);
	}
	
	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);
		
		uid = getIntent().getStringExtra("uid");
		cate = getIntent().getStringExtra("sid");
		String title=getIntent().getStringExtra("title");
		if(title!=null) items_title.setText(title);
		
		// Loads the first page; page starts at 0.
		new Thread(runnable).start();
		
		totop.setOnClickListener(this);
	}
	
	private void initView() {
		newplistView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemsEntity entity = (ItemsEntity) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(ProductsActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("pid", entity.getId());
				startActivity(intent);
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		// On exit, clears the shared location selection by setting it to -1, -1 and "".
		GlobalValue.LonSel = -1;
		GlobalValue.LatSel = -1;
		GlobalValue.LocSel = "";
		super.onDestroy();
	};
	
	/**
	 * Stays true for one second after a first tap on the top button.
	 */
	boolean toponce;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.totop:
			// Scroll to top only on a second tap within one second
			if (toponce) {
				newplistView.setSelection(0);
				toponce = false;
			} else {
				toponce = true;
				// Clears the flag after 1000 ms, so a single tap on its own never scrolls.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						toponce = false;
					}
				}, 1000);
			}
			break;
		}
	}
	
	/**
	 * Stops both indicators whichever gesture started the load, and sets the refresh time label.
	 */
	private void onLoad(XListView plistView) {
		plistView.stopRefresh();
		plistView.stopLoadMore();
		plistView.setRefreshTime("刚刚");
	}
	
	/**
	 * Sent unchanged as the start parameter; for example, the second load-more sends start=2.
	 */
	int page;
	
	@Override
	public void onRefresh(XListView plistView) {
		page = 0;
		// The list is cleared and the adapter notified before the fetch, so old rows disappear at
		// once.
		newpList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		new Thread(runnable).start();
	}
	
	@Override
	public void onLoadMore(XListView plistView) {
		// The increment stays even if this page comes back empty or fails.
		page++;
		new Thread(runnable).start();
	}
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// page is read when the worker runs, not when the thread was started.
			final ArrayList<ItemsEntity> objs = initkfc(page);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// An empty or failed result shows a "no data" toast and leaves the list as it
					// was; onLoad below always stops the indicators.
					if (objs != null && objs.size() > 0) {
						newpList.addAll(objs);
						// The adapter is built once, on newpList itself, so later addAll calls
						// only need a notify.
						if (adapter == null) {
							adapter = new ItemsAdapter(ProductsActivity.this,
									R.layout.items_item, newpList, newplistView);
							newplistView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(ProductsActivity.this, "未获取到数据",
								Toast.LENGTH_SHORT).show();
					}
					onLoad(newplistView);
				}
			});
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null && newpList != null && newplistView != null) {
			adapter.notifyDataSetInvalidated();
			newplistView.invalidate();
		}
	}
	
	/**
	 * Builds the URL; for example, page 2 with cate "7" gives "...&start=2&sid=7". It never
	 * returns null: a failure gives an empty list, and the inner try skips a malformed item while
	 * keeping the rest.
	 */
	public ArrayList<ItemsEntity> initkfc(int page) {
		String url = "http://www.shop-backend.example/laobao/app/appapi.php?apitype=queryPro&pagesize=10&start="
				+ page;
		if(cate!=null && cate.length()>0) url+="&sid="+cate;
		System.out.println(url);
		ArrayList<ItemsEntity> list = new ArrayList<ItemsEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String cont="";
						// A null decp becomes "".
						if(!jsonObject.isNull("decp")) cont = jsonObject
								.getString("decp");
						ItemsEntity entity = new ItemsEntity(
								jsonObject.getString("pid"),
								jsonObject.getString("name"),
								jsonObject.getString("img"), cont,
								jsonObject.getString("uid"));
						// decp and price are set on the entity's fields after it is built.
						entity.decp=cont;
						entity.price=jsonObject.getString("price");
						list.add(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
}
