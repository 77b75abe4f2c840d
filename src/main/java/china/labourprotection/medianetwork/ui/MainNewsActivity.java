/*
 * Shows two swipeable pages, news and data, each a pull-to-refresh list filled page by page from a
 * JSON web API, and opens a detail screen when an item is tapped. Each page has its own list,
 * adapter, backing list and page counter; a radio group on each page picks the category sent as
 * the "type" query parameter. Loads run on new threads (runnable_news, runnable_datas), which call
 * initkfc or initkfc2 and then post the results back through a Handler to append to the backing
 * list. A single shared progress dialog is shown on start and on each category change, and the
 * next finished load dismisses it. Back must be pressed twice within 2.5 seconds to exit.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.TextTimeAdapter;
import china.labourprotection.medianetwork.entities.TextTimeEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;
import china.labourprotection.medianetwork.widget.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻与数据页面
 */
public class MainNewsActivity extends Activity implements OnClickListener, IXListViewListener {
	private LayoutInflater mInflater;
	/**
	 * Both lists come from the same layout id but are looked up in different inflated views, so
	 * they are separate widgets; onRefresh and onLoadMore tell them apart by comparing against
	 * newplistView.
	 */
	private XListView newplistView, newplistView2;
	private RadioGroup screen, screen2;
	private RadioButton pro_news, pro_datas, hot_news, hot_datas,kownlage,kownlage2,ind_news,ind_datas;

	private TextTimeAdapter adapter, adapter2;
	/**
	 * Each adapter wraps its list directly, so the list is cleared and appended in place and never
	 * replaced.
	 */
	private ArrayList<TextTimeEntity> newpList = new ArrayList<TextTimeEntity>(),newpList2 = new ArrayList<TextTimeEntity>();

	/**
	 * Page index for each list, sent as the "start" parameter: 0 after a refresh, plus 1 for each
	 * load-more.
	 */
	int page, page2;
	private Handler handler = new Handler(), handler2 = new Handler();
	private String recmsg,recmsg2;
	
	private ViewPager pager;
	private List<TextView> textViews = new ArrayList<TextView>();
	private TextView t1,t2;
	private List<View> listViews;// Tab页面列表
	/**
	 * Only written by the page-change listener; initPage uses its initial value 0 to open on the
	 * news page.
	 */
	private int currIndex = 0;// 当前页卡编号
	View view1,view2;
	private ProgressDialog dialog;
	/**
	 * Set by the first back press and cleared 2500 ms later by a delayed runnable; a second press
	 * while it is set exits.
	 */
	boolean clickedOnce;
	OnItemClickListener onItemClickListener;
	List<String> filePaths = new ArrayList<String>();
	Map<String, String> textParams = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_and_datas);
		// Order matters: initData needs the list views and radio buttons found here, and initView
		// attaches listeners to them.
		findViewById();
		initData();
		initView();

	}

	/**
	 * Takes no argument, so it overloads Activity.findViewById(int) rather than overriding it; the
	 * one-argument calls in initPage still search the activity's own layout.
	 */
	private void findViewById() {
		mInflater = getLayoutInflater();
		// Both pages are inflated with no parent; the ViewPager adapter adds them later.
		view1 = mInflater.inflate(R.layout.activity_main_news, null);
		view2 = mInflater.inflate(R.layout.activity_datas, null);
		// 新闻模块
		newplistView = (XListView) view1.findViewById(R.id.newplistView);
		screen = (RadioGroup) view1.findViewById(R.id.screen);
		pro_news = (RadioButton) view1.findViewById(R.id.pro_news);
		hot_news = (RadioButton) view1.findViewById(R.id.hot_news);
		kownlage = (RadioButton) view1.findViewById(R.id.kownlage);
		ind_news = (RadioButton) view1.findViewById(R.id.ind_news);
		// 数据模块
		newplistView2 = (XListView) view2.findViewById(R.id.newplistView);
		screen2 = (RadioGroup) view2.findViewById(R.id.screen);
		pro_datas = (RadioButton) view2.findViewById(R.id.pro_datas);
		hot_datas = (RadioButton) view2.findViewById(R.id.hot_datas);
		kownlage2 = (RadioButton) view2.findViewById(R.id.kownlage);
		ind_datas = (RadioButton) view2.findViewById(R.id.ind_datas);
		// When MainActivity.markergj is 1, the news page starts on the kownlage category instead
		// of pro_news.
		if(MainActivity.markergj==1){
			pro_news.setChecked(false);
			kownlage.setChecked(true);
		}
	}

	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);
		newplistView2.setXListViewListener(this);
		newplistView2.setPullRefreshEnable(true);
		newplistView2.setPullLoadEnable(true);
		// One dialog covers both first loads; whichever load finishes first dismisses it.
		dialog = ProgressDialog.show(MainNewsActivity.this, null, "读取中，请稍后...");
		new Thread(runnable_news).start();
		new Thread(runnable_datas).start();
	}

	
	private void initView() {
		screen.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A new dialog replaces the field, so only the most recent one is dismissed by the
				// load that follows.
				dialog=ProgressDialog.show(MainNewsActivity.this, null, "读取中，请稍后...");
				onRefresh(newplistView);
			}
		});
		initPage(view1, view2);// 页卡初始化
		newplistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds TextTimeEntity items, so the cast is safe for any row it
				// supplies.
				TextTimeEntity itemsEntity = (TextTimeEntity) (parent.getItemAtPosition(position));

				Intent intent = new Intent(MainNewsActivity.this, NewsDetailActivity.class);
				intent.putExtra("pid", itemsEntity.getId());
				startActivity(intent);
			}
		});
		// 数据版块处理
		screen2.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				dialog=ProgressDialog.show(MainNewsActivity.this, null, "读取中，请稍后...");
				onRefresh(newplistView2);
			}
		});
		newplistView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextTimeEntity itemsEntity = (TextTimeEntity) (parent.getItemAtPosition(position));
				
				Intent intent = new Intent(MainNewsActivity.this, DatasDetailActivity.class);
				intent.putExtra("pid", itemsEntity.getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * 页卡滑动切换的界面处理
	 * 
	 * @param view1
	 *            新闻页面
	 * @param view2
	 *            数据页面
	 */
	private void initPage(View view1, View view2) {
		t1 = (TextView) findViewById(R.id.text1);
		t2 = (TextView) findViewById(R.id.text2);

		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));

		textViews.add(t1);
		textViews.add(t2);

		pager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		listViews.add(view1);
		listViews.add(view2);
		pager.setAdapter(new MyPagerAdapter(listViews));
		pager.setCurrentItem(currIndex);
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	protected void onDestroy() {
		// Sets GlobalValue.LonSel, LatSel and LocSel back to -1.0, -1.0 and an empty string when
		// the screen is destroyed.
		GlobalValue.LonSel = -1.0;
		GlobalValue.LatSel = -1.0;
		GlobalValue.LocSel = "";
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the map screen for choosing a region; any other view id does nothing.
		case R.id.loc:
			// 按地区定位查询
			Intent intent = new Intent(MainNewsActivity.this, LocMapActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Called after every load, whether it succeeded or not, so the list's refresh and load-more
	 * indicators always stop.
	 */
	private void onLoad(XListView listView) {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh(XListView listView) {
		// Resets the matching page to 0 and clears its list before fetching, so a refresh replaces
		// the content rather than appending to it; notifying first empties the visible list at
		// once.
		if (listView.equals(newplistView)) {
			page = 0;
			newpList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			new Thread(runnable_news).start();
		} else {
			page2 = 0;
			newpList2.clear();
			if (adapter2 != null) {
				adapter2.notifyDataSetChanged();
			}
			new Thread(runnable_datas).start();
		}
	}

	@Override
	public void onLoadMore(XListView listView) {
		// Only advances the counter; the fetched page is appended to the existing items by the
		// runnable.
		if (listView.equals(newplistView)) {
			page++;
			new Thread(runnable_news).start();
		} else {
			page2++;
			new Thread(runnable_datas).start();
		}

	}

	Runnable runnable_news = new Runnable() {

		@Override
		public void run() {
			// Runs off the UI thread because initkfc performs a blocking HTTP request; page is
			// read when the thread starts.
			final ArrayList<TextTimeEntity> arrayList = initkfc(page);// 上下滚动初始化

			// UI changes are posted to the Handler created with the activity, so they run on the
			// main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					// initkfc returns an empty list on any error, so a failed request and an empty
					// page both show the "no data" toast.
					if (arrayList != null && arrayList.size() > 0) {
						newpList.addAll(arrayList);
						if (adapter == null) {
							// The adapter is created lazily on the first non-empty result; later
							// pages only notify it.
							adapter = new TextTimeAdapter(MainNewsActivity.this, R.layout.text_time_item, newpList);
							newplistView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(MainNewsActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
					}

					onLoad(newplistView);// 结束刷新与加载
				}
			});

		}
	};

	Runnable runnable_datas = new Runnable() {

		@Override
		public void run() {
			final ArrayList<TextTimeEntity> arrayList = initkfc2(page2);// 上下滚动初始化

			// Results for the data page go through the same handler as the news page.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					if (arrayList != null && arrayList.size() > 0) {
						newpList2.addAll(arrayList);
						if (adapter2 == null) {
							adapter2 = new TextTimeAdapter(getApplicationContext(),R.layout.text_time_item, newpList2);
							newplistView2.setAdapter(adapter2);
						} else {
							adapter2.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(getApplicationContext(), "未获取到数据", Toast.LENGTH_SHORT).show();
					}

					onLoad(newplistView2);// 结束刷新与加载
				}
			});

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back with markergj set to 1 switches to the news page, selects kownlage (which
		// triggers a refresh via the group listener), and then clears the flag so this happens
		// once.
		if(MainActivity.markergj==1){
			pager.setCurrentItem(0);
			kownlage.setChecked(true);
			MainActivity.markergj=0;
		}
		// Invalidating the adapters makes both lists redraw their rows when the screen returns.
		if (adapter != null && newpList != null && newplistView != null) {
			adapter.notifyDataSetInvalidated();
			newplistView.invalidate();
		}
		if (adapter2 != null && newpList2 != null && newplistView2 != null) {
			adapter2.notifyDataSetInvalidated();
			newplistView2.invalidate();
		}
	}

	/**
	 * 按所选类型加载一页新闻
	 * 
	 * @param page
	 * @return
	 */
	public ArrayList<TextTimeEntity> initkfc(int page) {
		// Example: page 2 with hot_news checked gives a query ending
		// "&pagesize=15&start=2&type=2"; if no button is checked, type 1 is used.
		String url = "http://news.example/laobao/app/appapi.php?apitype=newslist&pagesize=15" + "&start=" + page;
		if (pro_news.isChecked()) {
			url += "&type=" + 1;
		} else if (hot_news.isChecked()) {
			url += "&type=" + 2;
		} else if(ind_news.isChecked()){
			url += "&type=" + 3;
		} else if(kownlage.isChecked()){
			url += "&type=" + 4;
		} else {
			url += "&type=" + 1;
		}
		
		System.out.println(url);
		
		// 发送请求
		ArrayList<TextTimeEntity> arrayList = new ArrayList<TextTimeEntity>();
		try {
			JSONObject jsonob;
			String jsonstr = HttpAccUtils.getRequest(url);
			jsonob = new JSONObject(jsonstr);
			// Items are read only when "flag" is the string "1"; any other flag yields an empty
			// list.
			recmsg = jsonob.getString("flag");

			JSONArray jsonArray;
			if ("1".equals(recmsg)) {
				jsonArray = jsonob.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each item is parsed in its own try, so an entry missing "nid", "name" or
					// "time" is skipped while the rest are kept.
					try {
						JSONObject json = (JSONObject) jsonArray.get(i);
						TextTimeEntity itemsEntity = new TextTimeEntity(
								json.getString("nid"),
								json.getString("name"),
								json.getString("time"));
						arrayList.add(itemsEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!clickedOnce) {
				clickedOnce = true;
				Toast.makeText(getApplicationContext(),
						"再按一次退出劳保传媒", Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MainNewsActivity.this.clickedOnce = false;
					}
				}, 2500);
			} else {
				this.finish();
				System.exit(0);
			}
		}
		// Back is always consumed here; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * 按所选类型加载一页数据
	 * 
	 * @param page
	 * @return
	 */
	public ArrayList<TextTimeEntity> initkfc2(int page) {
		// Same request as initkfc but with the data page's categories, types 5 to 8, and 5 when
		// nothing is checked.
		String url = "http://news.example/laobao/app/appapi.php?apitype=newslist&pagesize=15" + "&start=" + page;
		if (pro_datas.isChecked()) {
			url += "&type=" + 5;
		} else if (hot_datas.isChecked()) {
			url += "&type=" + 6;
		} else if (ind_datas.isChecked()){
			url += "&type=" + 7;
		} else if (kownlage2.isChecked()){
			url += "&type=" + 8;
		} else {
			url += "&type=" + 5;
		}
		
		System.out.println(url);
		//发送请求
		ArrayList<TextTimeEntity> arrayList = new ArrayList<TextTimeEntity>();
		try {
			JSONObject jsonob;
			String jsonstr = HttpAccUtils.getRequest(url);
			jsonob = new JSONObject(jsonstr);
			recmsg2 = jsonob.getString("flag");

			JSONArray jsonArray;
			// Shares the news parser's rules: flag "1" is required, bad items are skipped, and
			// errors return the partial list.
			if ("1".equals(recmsg2)) {
				jsonArray = jsonob.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject json = (JSONObject) jsonArray.get(i);
						TextTimeEntity itemsEntity = new TextTimeEntity(
								json.getString("nid"),
								json.getString("name"),
								json.getString("time"));
						arrayList.add(itemsEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			pager.setCurrentItem(index);
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Gives the selected tab the dark text colour and its "_sel" background, and the other tab
		 * white text and its plain background.
		 */
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				textViews.get(1).setTextColor(Color.WHITE);
				textViews.get(1).setBackgroundResource(R.drawable.datascir);
				textViews.get(0).setTextColor(Color.parseColor("#316976"));
				textViews.get(0).setBackgroundResource(R.drawable.newscir_sel);
				break;
			case 1:
				textViews.get(0).setTextColor(Color.WHITE);
				textViews.get(0).setBackgroundResource(R.drawable.newscir);
				textViews.get(1).setTextColor(Color.parseColor("#316976"));
				textViews.get(1).setBackgroundResource(R.drawable.datascir_sel);
				break;
			}
			currIndex = arg0;
		}
	};

	/**
	 * Serves the two pre-inflated page views; each view is its own key object, which
	 * isViewFromObject checks by identity.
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

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns no saved state, so the pager keeps nothing of its own across a restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

}
