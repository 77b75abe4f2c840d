/*
 * Searches products by keyword and category, shows the results as a paged pull-to-refresh list,
 * and opens a product's details on tap. onCreate binds the views, then initData starts two worker
 * threads: one loads the category list, the other loads page 0 of results. Each worker fetches
 * JSON off the main thread and posts the UI update through handler. Results are appended to
 * newpList, and the adapter is created the first time rows arrive. page, keyWord, currentCate and
 * marker are shared between the UI callbacks and the worker threads: refresh resets page to 0 and
 * clears the list, load-more increments page, and choosing a category or searching triggers a
 * refresh.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsAdapter;
import china.labourprotection.medianetwork.entities.CateEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按分类搜索产品信息
 * 
 */
public class SearchProductsActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	private XListView newplistView;
	/**
	 * Backing list for the adapter; it grows by one page per load and is cleared only by
	 * onRefresh.
	 */
	private ArrayList<ItemsEntity> newpList = new ArrayList<ItemsEntity>();
	private ProgressDialog dialog;
	private ItemsAdapter adapter;
	private LayoutInflater mInflater;
	private TextView items_title;// 标题
	private View cateview;
	private PopupWindow mCatePopupWindow;
	private ListView category;

	private ArrayAdapter<String> cateAdapter;
	private String recmsg;
	private Handler handler = new Handler();
	TextView pro_txt;
	CateEntity currentCate;

	EditText et_search;
	LinearLayout search_button;
	LinearLayout gj_sousuo;
	/**
	 * Page index sent as the "start" query value; 0 after a refresh and incremented by each
	 * load-more.
	 */
	int page;
	private TextView search;
	private TextView search_cancle;
	private LinearLayout top_search;
	/**
	 * Set from the intent's "marker" extra: 0 searches all products, any other value searches one
	 * shop's products for UserInfo.userId.
	 */
	int mode;
	String keyWord;
	String apitype;
	int marker=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_products);
		findViewById();
		initData();
		initView();
	}

	private void findViewById() {
		mInflater = getLayoutInflater();
		newplistView = (XListView) findViewById(R.id.newplistView);
		items_title = (TextView) findViewById(R.id.items_title);
		pro_txt = (TextView) findViewById(R.id.pro_txt);
		cateview = mInflater.inflate(R.layout.category_pop, null);//分类弹出框的布局
		category = (ListView) cateview.findViewById(R.id.category);

		et_search = (EditText) findViewById(R.id.et_search);
		search_button = (LinearLayout) findViewById(R.id.search_button);
		top_search = (LinearLayout) findViewById(R.id.top_search);

		// The keyword bar and the gj_sousuo area start hidden; the search_button click reveals the
		// keyword bar.
		top_search.setVisibility(View.GONE);
		search_cancle = (TextView) findViewById(R.id.search_cancle);
		search = (TextView) findViewById(R.id.search);
		gj_sousuo=(LinearLayout)findViewById(R.id.gj_sousuo);
		gj_sousuo.setVisibility(View.GONE);
	}

	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);

		items_title.setText("搜索结果");
		keyWord = getIntent().getStringExtra("keyWord");
		marker = getIntent().getIntExtra("marker", 0);
		if(keyWord!=null){
			et_search.setText(keyWord);
		}

		// The two fetches run in parallel, so the first result page does not wait for the
		// categories.
		new Thread(runnable_cate).start();
		new Thread(runnable).start();

	}
	private void initView() {
		pro_txt.setOnClickListener(this);
		search_button.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search.setOnClickListener(this);

		newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int pos, long arg3) {
				ItemsEntity item = (ItemsEntity) adapterView.getItemAtPosition(pos);
				Intent in = new Intent(SearchProductsActivity.this,ProductDetailActivity.class);
				in.putExtra("pid", item.getId());
				startActivity(in);
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Clears the shared location selection (-1 for longitude and latitude, empty name) so it
		// does not carry over after this screen closes.
		GlobalValue.LonSel = -1;
		GlobalValue.LatSel = -1;
		GlobalValue.LocSel = "";
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 选择产品分类
		case R.id.pro_txt:
			if (GlobalValue.cates.size() >= 0) {
				// The popup is focusable (last argument true), and with a background drawable and
				// outside touch enabled, a tap outside it dismisses it.
				mCatePopupWindow = new PopupWindow(cateview,
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, true);
				mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow.setOutsideTouchable(true);
				mCatePopupWindow.setTouchable(true);
				mCatePopupWindow.showAtLocation((View) findViewById(R.id.lay),Gravity.CENTER, 0, 0);
			} 
			break;
		case R.id.search_button:
			top_search.setVisibility(View.VISIBLE);
			break;
		case R.id.search_cancle:
			// Clearing keyWord to "" makes initkfc omit the keyword parameter on the next load;
			// the list is not reloaded here.
			keyWord = "";
			top_search.setVisibility(View.GONE);
			break;
		case R.id.search:
			// A new keyword is applied by a full refresh starting from page 0.
			keyWord = et_search.getText().toString();
			onRefresh(newplistView);
			break;
		case R.id.loc:

			Intent in = new Intent(SearchProductsActivity.this,LocMapActivity.class);
			startActivity(in);
			break;
		default:
			break;
		}
	}
	private void onLoad(XListView xlv) {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh(XListView xlv) {
		page = 0;
		newpList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// 加载列表数据
		new Thread(runnable).start();
	}
	@Override
	public void onLoadMore(XListView xlv) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();	
		}
		page++;
		new Thread(runnable).start();
		onLoad(xlv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null && newpList != null && newplistView != null){
			// Makes the list rebind its rows when the screen returns, for example after visiting a
			// product's details.
			adapter.notifyDataSetInvalidated();
			newplistView.invalidate();
		}
	}
	// 产品列表内容
	Runnable runnable = new Runnable() {
		public void run() {
			// Runs on the worker thread and reads the shared page value at this moment. The result
			// is handed to the main thread through handler, which was created on the main thread
			// when the field was initialised.
			final ArrayList<ItemsEntity> entities = initkfc(page);			
			handler.post(new Runnable() {
				public void run() {
					// An empty result, whether from no matches, a non-"1" flag or a network error,
					// shows the "no data" toast and appends nothing.
					if (entities != null && entities.size() > 0) {
						newpList.addAll(entities);
						if (adapter==null){
							adapter = new ItemsAdapter(SearchProductsActivity.this,
									R.layout.items_item,  newpList,
									newplistView);
							newplistView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();	
						}
					} else {
						Toast.makeText(SearchProductsActivity.this, "未获取到数据",Toast.LENGTH_SHORT).show();
					}
					
					onLoad(newplistView);
				}
			});
		}
	};


	// 获取搜索结果
	public ArrayList<ItemsEntity> initkfc(int page) {
		String url;
		if(marker==0)
			url ="http://www.media-app.example/laobao/app/appapi.php?apitype=queryProkey&status=2&pagesize=10&start="
					+ page;
		else url ="http://www.media-app.example/laobao/app/appapi.php?apitype=queryProShopSidkey&status=2&pagesize=10&start="
				+ page+"&uid="+UserInfo.userId;
		if(currentCate!=null)
			url+="&sid="+currentCate.id;
		if(keyWord!=null&&keyWord.length()>0)
			url+="&keyword="+encodeParam(keyWord);
		System.out.println(url);

		ArrayList<ItemsEntity> items = new ArrayList<ItemsEntity>();
		try {
			JSONObject jsonObject;
			String jsonstr = HttpAccUtils.getRequest(url);
			jsonObject = new JSONObject(jsonstr);
			recmsg = jsonObject.getString("flag");
			
			// Only a "flag" of "1" yields rows; any other flag or any exception returns the empty
			// list.
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = jsonObject.getJSONArray("info");

				for (int i = 0; i < jsonArray.length(); i++) {
					// Each entry is parsed in its own try block, so an entry missing a field is
					// skipped and the rest are still added.
					try {
						JSONObject itemObject = (JSONObject) jsonArray.get(i);
						String cont = "";
						// A null or missing "decp" becomes an empty description instead of failing
						// the entry.
						if (!itemObject.isNull("decp")) {
							cont = itemObject.getString("decp");
						}
						ItemsEntity item = new ItemsEntity(itemObject.getString("pid"),
								itemObject.getString("name"),itemObject.getString("img"),
								cont,itemObject.getString("uid"));
						item.price=itemObject.getString("price");
						item.decp=cont;
						items.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return items;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	//分类
	Runnable runnable_cate = new Runnable() {
		public void run() {
			initcate();			
			handler.post(new Runnable() {
				public void run() {
					if(dialog!=null)
						dialog.dismiss();

					// The adapter is built on catenames even when the fetch failed, in which case
					// the category list stays as it was before.
					cateAdapter = new ArrayAdapter<String>(SearchProductsActivity.this,R.layout.sc_list_item, catenames);
					category.setAdapter(cateAdapter);
					category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							// Position 0 is the "全部" (all) entry added by initcate, so it clears
							// the category filter. Any other position indexes GlobalValue.cates,
							// which initcate keeps aligned with catenames.
							if (position > 0) {
								pro_txt.setText(parent.getItemAtPosition(position).toString());
								currentCate = GlobalValue.cates.get(position);
								onRefresh(newplistView);
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							} else {
								pro_txt.setText("产品分类");
								currentCate=null;
								onRefresh(newplistView);
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							}
						}
					});
				}
			});
		}
	};

	private static String encodeParam(String value) {
		try {
			// UTF-8 is always supported by the Java platform, so the checked exception is only
			// rethrown as unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Category names shown in the popup, kept index for index with GlobalValue.cates.
	 */
	private ArrayList<String> catenames=new ArrayList<String>();
	//获取分类
	public void initcate() {
		String url ="http://www.media-app.example/laobao/app/appapi.php?apitype=sort";
		System.out.println(url);
		JSONObject jsonObject;
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			jsonObject = new JSONObject(jsonstr);
			recmsg = jsonObject.getString("flag");
			
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = jsonObject.getJSONArray("info");
				if (jsonArray.length() > 0) {
					catenames.clear();
					GlobalValue.cates.clear();
					catenames.add("全部");
					CateEntity cate_e= new CateEntity();
					cate_e.id = 0;
					cate_e.name = "全部";
					GlobalValue.cates.add(cate_e);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i);
						String cate = jsonObj.getString("sort");
						int cateid = Integer.parseInt(jsonObj.getString("sid"));
						CateEntity cate_e= new CateEntity();
						cate_e.id = cateid;
						cate_e.name = cate;
						catenames.add(cate);
						GlobalValue.cates.add(cate_e);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
