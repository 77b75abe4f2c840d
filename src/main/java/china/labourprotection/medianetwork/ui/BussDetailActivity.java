/*
 * Shows one shop's details in a three-page pager: an embedded web page for the shop, a grid of its
 * products filtered through two levels of category popups, and a contact page with phone, address
 * and an optional map marker. On creation, three worker threads fetch the products, the shop info
 * and the category tree over HTTP; each posts its UI work back through a shared Handler. The
 * category threads and click handlers share state with the product loader: currentCate, gj_marker
 * and gj_marker3 decide which sid and tsid filters the next initkfc call adds. The category tree
 * is kept in GlobalValue.cates and the static CateEntity maps, so list positions must line up with
 * them.
 */
package china.labourprotection.medianetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemGridBDAdapter;
import china.labourprotection.medianetwork.chat.ChatActivity;
import china.labourprotection.medianetwork.entities.CateEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;
import china.labourprotection.medianetwork.widget.RectLayout;
import china.labourprotection.medianetwork.widget.ViewPagerCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商户详情
 * 
 */
public class BussDetailActivity extends Activity implements View.OnClickListener {
	
	LinearLayout call;
	String uid;
	String phonestr;
	String nickName;
	String tel;
	String addrstr;
	CateEntity currentCate;
	String cate;
	private ProgressDialog dialog;
	/**
	 * Static handler that carries the results of all three worker threads back to the UI. It is
	 * built without a Looper argument, so it posts to the thread that loaded this class.
	 */
	private static Handler handler = new Handler();
	ImageView avatar;
	String userAvatar;
	/** 导航Text */
	private TextView t1, t2, t3;
	/** 页卡内容 */
	private ViewPagerCompat pager;
	/** Tab页面列表 */
	private List<View> listViews;
	private List<TextView> textViews = new ArrayList<TextView>();
	/** 底部横线 */
	private View cursor;
	/** 分类 */
	private ListView category;
	private ListView category1;
	/** 分类 */
	private View cateview;
	private View cateview1;
	/** strip的宽度 */
	private int width;
	private Intent getIntent;
	private ItemGridBDAdapter adapter;
	private LinearLayout category_line;
	TextView categoryname;
	TextView categoryname1;
	GridView item_list_view;
	TextView chat;
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
	// header
	TextView nick_name;

	TextView phone;
	TextView shortverify;
	String map;
	String sign;

	// webview
	WebView play_view;

	/**
	 * Passed to initkfc, which builds its URL with a fixed start=0 and pagesize=100 rather than
	 * from this value.
	 */
	private int page;
	private ArrayList<ItemsEntity> items = new ArrayList<ItemsEntity>();
	// 当前页卡编号
	private int currIndex = 1;
	CateEntity cateEntity;

	private ArrayAdapter<String> cateAdapter;
	private ArrayAdapter<String> cateAdapter2;
	private ArrayList<String> catenames = new ArrayList<String>();
	private ArrayList<String> catenames2 = new ArrayList<String>();
	String recmsg;

	View view1, view2, view3;

	RectLayout mapviewR;

	BitmapDescriptor bitmap = null;
	private LocationClient mLocClient;
	private MyLocationListenner myListener;
 
	private MapView gj_mMapView;
	private BaiduMap gj_baidumap = null;
	private PopupWindow mCatePopupWindow;
	private PopupWindow mCatePopupWindow2;
	
	/**
	 * Set by getInfo: true only when the server gave non-"0" longitude and latitude; it decides
	 * whether the map block is shown.
	 */
	boolean ditu = false;
	int marker1 = 0;
	int marker2 = 0;
	int gj_marker = 0;
	int gj_marker2 = 0;
	int gj_marker3 = 0;
	
	/**
	 * Longitude and latitude of the shop; they stay 0 when getInfo finds no usable coordinates.
	 */
	private double  lin = 0;
	private double  lat = 0;

	/**
	 * View lookup and pager setup must run before initView, because initView starts threads whose
	 * posted callbacks touch those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buss_detail);
		getIntent = getIntent();
		findViewById();
		initView();
	}

	/**
	 * Inflates the three pager pages and the two category popups and binds their widgets; the
	 * popup views are built once and reused for every PopupWindow created later.
	 */
	private void findViewById() {
		cursor = findViewById(R.id.cursor);
		LayoutInflater mInflater = getLayoutInflater();

		view1 = mInflater.inflate(R.layout.page_buss_detail, null);
		view2 = mInflater.inflate(R.layout.page_items_grid, null);
		view3 = mInflater.inflate(R.layout.page_conn_us, null);

		mapviewR = (RectLayout) view3.findViewById(R.id.mapviewR);

		// 添加分类
		cateview = mInflater.inflate(R.layout.category_pop, null);
		cateview1 = mInflater.inflate(R.layout.gj_tanchukuang, null);
		category = (ListView) cateview.findViewById(R.id.category);
		category1 = (ListView) cateview1.findViewById(R.id.gj_ategory1);
		// 列表分类
		category_line = (LinearLayout) view2.findViewById(R.id.category_line);
		call = (LinearLayout) view3.findViewById(R.id.call);
		avatar = (ImageView) findViewById(R.id.avatar);

		nick_name = (TextView) findViewById(R.id.nick_name);
		item_list_view = (GridView) view2.findViewById(R.id.item_list_view);
		categoryname = (TextView) view2.findViewById(R.id.categoryname);
		categoryname.setOnClickListener(this);
		categoryname1 = (TextView) view2.findViewById(R.id.categoryname1);
		// The static subcategory maps are refilled by initcate, so they are cleared here to drop
		// entries left by a previous visit.
		if(CateEntity.fenlei !=null){
			CateEntity.fenlei.clear();
			CateEntity.fenleiid.clear();
		}
		categoryname1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The second-level popup can only be opened after a main category was picked from
				// the first popup, so mCatePopupWindow is already set when this runs.
				if (mCatePopupWindow2 != null)
					mCatePopupWindow2.dismiss();
				mCatePopupWindow.dismiss();
				mCatePopupWindow2 = new PopupWindow(cateview1,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						true);

				// A background drawable is set so that touches outside the popup dismiss it.
				mCatePopupWindow2.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow2.setOutsideTouchable(true);
				mCatePopupWindow2.setTouchable(true);
				mCatePopupWindow2.showAtLocation((View) view2.findViewById(R.id.lay),
						Gravity.CENTER, 0, 0);
			}
		});
		// setOnClickListener makes the view clickable, so it is disabled only after the listener
		// is attached; it stays off until a main category is chosen.
		categoryname1.setClickable(false);

		phone = (TextView) view3.findViewById(R.id.phone);
		shortverify = (TextView) view3.findViewById(R.id.shortverify);

		gj_mMapView = (MapView) view3.findViewById(R.id.gj_bmapView);

		play_view = (WebView) view1.findViewById(R.id.play_view);

		chat = (TextView) findViewById(R.id.chat);

		initPage(view1, view2, view3);

	}
	
	/**
	 * Called from the shop-info callback once lat and lin are known. It drops one marker at the
	 * shop and zooms to two levels below the map's maximum.
	 */
	private void initMap() {
		gj_baidumap = gj_mMapView.getMap();
		gj_baidumap.setMyLocationEnabled(true);

		// LatLng takes latitude first, so lat goes before lin here.
		LatLng point = new LatLng(lat,lin);

		bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);

		OverlayOptions option = new MarkerOptions().position(point)
				.icon(bitmap);

		gj_baidumap.addOverlay(option);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(point,
				gj_baidumap.getMaxZoomLevel() - 2);

		gj_baidumap.animateMapStatus(u);

	}

	/**
	 * The MapView is told about each pause, resume and destroy so the map follows the activity
	 * lifecycle.
	 */
	@Override
	protected void onPause() {
		gj_mMapView.onPause();
		super.onPause();
	}

	/**
	 * Shows the loading dialog, starts the three fetch threads and configures the web page and the
	 * click handlers.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// Dismissed by whichever of the shop-info and category callbacks finishes first; the
		// product callback never dismisses it.
		dialog = ProgressDialog.show(this, null, "读取数据中，请稍后...");
		uid = getIntent.getStringExtra("uid");
		new Thread(runnable).start();
		new Thread(runnable_getInfo).start();
		new Thread(runnable_cate).start();

		WebSettings webSettings = play_view.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置是否可以执行JavaScript脚本
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true); // 允许访问文件
		webSettings.setDomStorageEnabled(true);

		item_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
				ItemsEntity itemsEntity = (ItemsEntity) adapterView
						.getItemAtPosition(pos);
				Intent intent = new Intent(BussDetailActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("pid", itemsEntity.getId());
				startActivity(intent);
			}
		});
		play_view.setWebChromeClient(new WebChromeClient());
		play_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		// The shop's web page is found by appending its uid to the path.
		play_view.loadUrl("http://www.shopapi.example/laobao/index.php/User/cominfo2/uid/"
				+ uid);

		category_line.setOnClickListener(this);
		chat.setOnClickListener(this);
		call.setOnClickListener(this);
	}

	/**
	 * Builds the tab headers, the page list and the cursor strip under the tabs; tab i, page i and
	 * cursor slot i share the same index 0 to 2.
	 */
	public void initPage(View view1, View view2, View view3) {

		t1 = (TextView) findViewById(R.id.text1);
		t2 = (TextView) findViewById(R.id.text2);
		t3 = (TextView) findViewById(R.id.text3);

		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
		textViews.add(t1);
		textViews.add(t2);
		textViews.add(t3);
		pager = (ViewPagerCompat) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();

		listViews.add(view1);
		listViews.add(view2);
		listViews.add(view3);
		LinearLayout.LayoutParams cursor_layoutParams = (LinearLayout.LayoutParams) cursor
				.getLayoutParams();
		WindowManager window = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		window.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// The cursor is one third of the screen wide, e.g. 360 px on a 1080 px screen.
		cursor_layoutParams.width = width / 3;
		cursor.setLayoutParams(cursor_layoutParams);
		pager.setAdapter(new MyPagerAdapter(listViews));
		// Opens on the product grid page.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	/**
	 * Left edge of tab index's cursor slot: with a 1080 px screen, index 2 gives 2 * 360 = 720.
	 */
	public int initMargin(int index) {
		return index * (width / 3);
	}

	/**
	 * Keeps the tab colours and the cursor strip in step with the pager.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			// Turns the old tab black and the new one orange, then records the new index for the
			// next change.
			textViews.get(currIndex).setTextColor(Color.BLACK);
			textViews.get(arg0).setTextColor(Color.rgb(0xff, 0xa5, 0x00));
			currIndex = arg0;
			System.gc();
		}

		/**
		 * Slides the cursor while the user drags.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			LinearLayout.LayoutParams cursor_layoutParams = (LinearLayout.LayoutParams) cursor
					.getLayoutParams();
			int leftMargin = initMargin(arg0);
			// Page pixel offset is divided by 3 because the cursor moves one third as far as the
			// page; dragging page 0 by 540 px on a 1080 px screen gives a margin of 0 + 180.
			leftMargin += arg2 / 3;
			cursor_layoutParams.leftMargin = leftMargin;
			cursor.setLayoutParams(cursor_layoutParams);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// When scrolling settles, the cursor snaps to the selected tab's slot in case the last
			// scroll offset left it between slots.
			if (arg0 == 0) {// 页面状态处于空闲
				LinearLayout.LayoutParams cursor_layoutParams = (LinearLayout.LayoutParams) cursor
						.getLayoutParams();
				if (cursor_layoutParams.leftMargin != initMargin(currIndex)) {
					cursor_layoutParams.leftMargin = initMargin(currIndex);
					cursor.setLayoutParams(cursor_layoutParams);
				}
			}
		}
	}

	/**
	 * Tab header click handler that jumps the pager to its fixed page index.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index;

		public MyOnClickListener(int i) {
			index = i;

		}

		@Override
		public void onClick(View arg0) {

			pager.setCurrentItem(index);
		}
	}

	/**
	 * Pager adapter over three views that are built in advance; it adds and removes them as the
	 * pager asks.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {

			((ViewPager) arg0).removeView(mListViews.get(arg1));

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * The view itself is returned as the page key, which is why isViewFromObject can compare
		 * by identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {

			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * Returns null, so the adapter keeps no page state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	/**
	 * Loads products for the current filters on a worker thread and replaces the grid contents on
	 * the UI thread; it is restarted after every category choice.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			final ArrayList<ItemsEntity> arrayList = initkfc(page);

			handler.post(new Runnable() {
				@Override
				public void run() {
					// A non-empty result replaces the contents of items.
					if (arrayList != null && arrayList.size() > 0) {
						if (items != null) {
							items.clear();
						}
						items.addAll(arrayList);
						// The adapter is created once over the same items list, so later loads
						// only need notifyDataSetChanged.
						if (adapter == null) {
							adapter = new ItemGridBDAdapter(
									BussDetailActivity.this, items, -2);
							item_list_view.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						// An empty result still clears the grid; the toast shows only when recmsg
						// is "1", that is, when the request succeeded but held no products.
						items.clear(); if (adapter != null) adapter.notifyDataSetChanged();
						if ("1".equals(recmsg)) {
							Toast.makeText(BussDetailActivity.this,
									"未获取到此商家商品", Toast.LENGTH_SHORT).show();
						}

					}
				}
			});
		}
	};
	/**
	 * Fetches shop info, then on the UI thread fills the header and contact fields, sets up the
	 * map and loads the avatar.
	 */
	Runnable runnable_getInfo = new Runnable() {
		@Override
		public void run() {
			getInfo();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// initMap runs in both branches; ditu only decides whether the map block is
					// visible.
					try {
						nick_name.setText(nickName);
						phone.setText(tel);
						shortverify.setText(addrstr);
						if(ditu){
							initMap();
							mapviewR.setVisibility(View.VISIBLE);
						}else{
							initMap();
							mapviewR.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Loads the avatar URL through the shared image cache; the callback puts the
					// drawable into the ImageView it was given.
					asyncImageLoader.loadDrawable(userAvatar, avatar,
							GlobalValue.imgCaches, new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										ImageView imageView, String imageUrl) {
									imageView.setImageDrawable(imageDrawable);
								}
							}, AsyncImageLoader.USERIMG);
				}
			});
		}
	};
	/**
	 * Downloads the category tree, then binds the first-level list and its click handling on the
	 * UI thread.
	 */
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
							BussDetailActivity.this, R.layout.sc_list_item,
							catenames);
					category.setAdapter(cateAdapter);
					// Position 0 is the "全部" entry; any other position selects the main category
					// with the same index in GlobalValue.cates.
					category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							categoryname1.setText("全部");
							// A real category enables the second-level picker, loads its
							// subcategories, stores currentCate and reloads the products with that
							// sid.
							if (arg2 > 0) {
								gj_marker2 = arg2 + 1;
								categoryname1.setClickable(true);
								setadapter2(arg0.getItemAtPosition(arg2)
										.toString());
								categoryname.setText(arg0.getItemAtPosition(
										arg2).toString());
								// This works because initcate adds to catenames and
								// GlobalValue.cates in step, so both lists share indexes.
								currentCate = GlobalValue.cates.get(arg2);
								items.clear();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								new Thread(runnable).start();

								if (mCatePopupWindow != null)
									mCatePopupWindow.dismiss();
							} else {
								// "全部" resets both labels, clears currentCate and reloads with no
								// category filter.
								categoryname.setText("产品分类");
								categoryname1.setClickable(false);
								categoryname1.setText("二级分类");
								currentCate = null;
								if (catenames != null) {
									catenames2 = new ArrayList<String>();
								}
								items.clear();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								new Thread(runnable).start();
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

	// 下载商品
	public ArrayList<ItemsEntity> initkfc(int page) {
		// Builds the product query for this shop and returns the parsed products. The result is
		// never null: it is empty on any request or parse failure, and bad entries are skipped.
		// With a main category the URL gains "&sid=<id>".
		String url = "http://www.shopapi.example/laobao/app/appapi.php?apitype=queryProByShop&status=1&pagesize=100&start=0&uid="
				+ uid;
		if (currentCate != null) {
			url = url + "&sid=" + currentCate.id;
			// The tsid filter is added only after a second-level pick at a position above 0. Both
			// flags are then reset, so later loads filter by the main category alone until a new
			// pick is made.
			if(gj_marker==1&&gj_marker3!=0){
				List<String> list = CateEntity.getfenliid2(currentCate.id+"");
				// gj_marker3 is the list position of the pick, which lines up with the id list
				// that initcate stored under the main category's sid. For example, ids
				// ["0","12","15"] with position 2 give "&tsid=15".
				url = url + "&tsid=" + list.get(gj_marker3);
				gj_marker=0;
				gj_marker3 = 0;
			}
		}
		System.out.println(url);
		ArrayList<ItemsEntity> arrayList = new ArrayList<ItemsEntity>();

		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);

			// Also read by the product callback to choose whether to show the "no products" toast.
			recmsg = object.getString("flag");// 1成功
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");

				for (int i = 0; i < jsonArray.length(); i++) {
					// A bad product entry is skipped so that the rest of the list still loads.
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String cont = "";
						if (!jsonObject.isNull("decp")) {
							cont = jsonObject.getString("decp");
						}
						ItemsEntity entity = new ItemsEntity(
								jsonObject.getString("pid"),
								jsonObject.getString("name"),
								jsonObject.getString("img"), cont,
								jsonObject.getString("uid"));
						entity.decp = cont;
						entity.price = jsonObject.getString("price");
						arrayList.add(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return arrayList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * Fetches the shop profile into fields that are read later by the UI callback and the chat and
	 * call handlers. If the flag is not "1" or any step throws, those fields keep their earlier
	 * values, which are null on first load.
	 */
	private void getInfo() {
		try {
			String url = "http://www.shopapi.example/laobao/app/appapi.php?apitype=compinfo_get"
					+ "&uid=" + uid;
			System.out.println(url);
			JSONObject object = new JSONObject(HttpAccUtils.getRequest(url));
			System.out.println(object.toString());
			if ("1".equals(object.getString("flag"))) {
				JSONObject jsonObject = object.getJSONObject("info");
				userAvatar = "";
				if (!jsonObject.isNull("img")) {
					userAvatar = jsonObject.getString("img");
				}
				phonestr = jsonObject.getString("phone");
				nickName = "" + jsonObject.getString("name");
				tel = jsonObject.getString("tel");
				addrstr = jsonObject.getString("addr");
				System.out.println(jsonObject.getString("descp"));
				                                    
				sign = jsonObject.getString("descp");
				map = jsonObject.getString("map");
				// Coordinates are compared as text, so only an exact "0" counts as missing; for
				// example "116.4" and "39.9" parse and set ditu to true.
				if(jsonObject.getString("lng").equals("0")||jsonObject.getString("lat").equals("0")){
					ditu = false;
				}else{
					lin = Double.parseDouble(jsonObject.getString("lng"));
					lat = Double.parseDouble(jsonObject.getString("lat"));
					ditu = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles three clicks: opening the category popup, starting a chat and calling the shop.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.categoryname:
			if (GlobalValue.cates.size() >= 0) {
				mCatePopupWindow = new PopupWindow(cateview,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						true);

				mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow.setOutsideTouchable(true);
				mCatePopupWindow.setTouchable(true);
				mCatePopupWindow.showAtLocation((View) view2.findViewById(R.id.lay),
						Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.chat:
			// Chat needs a logged-in user and is refused when the shop's uid is the user's own.
			// Null name and avatar are sent as empty strings.
			if (UserInfo.userId != null && UserInfo.userId.length() >= 1) {
				if (UserInfo.userId.equals(uid)) {
					Toast.makeText(getApplicationContext(), "不能跟自己聊天", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (uid != null) {
						if (nickName == null) {
							nickName = "";
						}
						if (userAvatar == null) {
							userAvatar = "";
						}
						Intent intent = new Intent(BussDetailActivity.this,
								ChatActivity.class);
						intent.putExtra("userId", uid);
						intent.putExtra("fname", nickName);
						intent.putExtra("fava", userAvatar);
						startActivity(intent);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.call:
			if (tel != null && tel.length() > 0) {
				// This action dials the number directly instead of only opening the dialer.
				Intent intent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + tel));
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "未获取到有效电话号码", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		default:
			break;
		}
	}

	// 下载分类
	public void initcate() {
		// Downloads the category tree. It refills catenames and GlobalValue.cates in parallel,
		// with "全部" (id 0) at index 0, and stores each category's subcategory names and ids in the
		// static CateEntity maps. Failures are printed and leave earlier data in place.
		String url = "http://www.shopapi.example/laobao/app/appapi.php?apitype=sort";
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");// 1成功
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				// The lists are reset only when the server returned at least one category, so an
				// empty answer keeps the old lists.
				if (jsonArray.length() > 0) {
					catenames.clear();
					GlobalValue.cates.clear();
					catenames.add("全部");
					CateEntity cateEntity = new CateEntity();
					cateEntity.id = 0;
					cateEntity.name = "全部";
					if (GlobalValue.cates != null) {
						GlobalValue.cates.clear();
					}
					GlobalValue.cates.add(cateEntity);
				}

				// A category whose sid does not parse is skipped before anything is added, which
				// keeps the two lists aligned.
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String cate = jsonObject.getString("sort");
						int cateid = Integer.parseInt(jsonObject
								.getString("sid"));
						cateEntity = new CateEntity();
						cateEntity.id = cateid;
						cateEntity.name = cate;
						catenames.add(cate);
						GlobalValue.cates.add(cateEntity);
						ArrayList<String> alist = new ArrayList<String>();
						ArrayList<String> alistid = new ArrayList<String>();
						JSONArray jsonArray2 = jsonObject
								.getJSONArray("item");
						// The "全部" entry with id "0" is added once, ahead of the first
						// subcategory, so position 0 means no subcategory filter; a category with
						// an empty item array gets empty lists.
						boolean ist=true;
						if(jsonArray2 !=null){
							for(int a = 0;a<jsonArray2.length();a++){
								try{
									JSONObject jsonObject2 = (JSONObject) jsonArray2
											.get(a);
									if(ist){
										alistid.add("0");
										alist.add("全部");
										ist=false;
									}
									alistid.add(jsonObject2
										.getString("sid"));
									alist.add(jsonObject2.getString("sort"));
								}catch(Exception e){
									// A bad subcategory adds blank entries so that later names and
									// ids keep their positions.
									alistid.add("");
									alist.add("");
									e.printStackTrace();
								}
								
							}

							// Names are keyed by category name and ids by category sid;
							// setadapter2 and initkfc read them back under those keys.
							CateEntity.fenlei.put(cate, alist);
							CateEntity.fenleiid.put(jsonObject
									.getString("sid"), alistid);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the second-level list for the chosen main category and replaces its click handler each
	 * time.
	 */
	private void setadapter2(String str) {
		// 分类二级
		catenames2 = CateEntity.getfenli2(str);
		cateAdapter2 = new ArrayAdapter<String>(BussDetailActivity.this,
				R.layout.sc_list_item, catenames2);
		category1.setAdapter(cateAdapter2);
		category1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A pick above 0 records its position in gj_marker3 and sets gj_marker so that the
				// next load adds tsid.
				if (arg2 > 0) {
					categoryname1.setText(arg0.getItemAtPosition(arg2)
							.toString());
					gj_marker = 1;
					gj_marker3 = arg2;
					if (mCatePopupWindow2 != null) {
						mCatePopupWindow2.dismiss();
					}
					new Thread(runnable).start();
					if (mCatePopupWindow2 != null) {
						mCatePopupWindow2.dismiss();
					}

				} else {
					// "全部" leaves the flags untouched; since initkfc clears them after use, this
					// reload filters by the main category only.
					categoryname1.setText("全部");
					new Thread(runnable).start();
					if (mCatePopupWindow2 != null) {
						mCatePopupWindow2.dismiss();
					}
				}

			}
		});
	}

	/**
	 * Location listener that shows each received fix as the map's my-location data and recentres
	 * on it.
	 */
	public class MyLocationListenner implements BDLocationListener {
		BaiduMap mBaiduMap;

		public MyLocationListenner(BaiduMap baiduMap) {
			mBaiduMap = baiduMap;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored.
			if (location == null) {
				return;
			}
			Log.d("MAPLOC", "经纬度：" + location.getLatitude() + "  "
					+ location.getLongitude());
			// Accuracy comes from the fix radius; the direction is a fixed 100 degrees.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()) // 设置定位数据的精度信息，单位：米
					.direction(100) // 此处设置开发者获取到的方向信息，顺时针0-360.
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			Log.d("MAPLOC", "MyLocationListenner经纬度：更新");
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);

		}

		@Override
		public void onReceivePoi(BDLocation location) {

		}
	}

	@Override
	public void onResume() {
		gj_mMapView.onResume();
		super.onResume();
	}

	/**
	 * Frees the marker icon and turns off the location layer before destroying the map view.
	 */
	@Override
	protected void onDestroy() {
		// the map is only set up once the shop info has loaded
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (gj_baidumap != null) {
			gj_baidumap.setMyLocationEnabled(false);
		}

		gj_mMapView.onDestroy();

		super.onDestroy();
	}
}
