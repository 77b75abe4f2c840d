/*
 * Builds a home screen from several server feeds: three banner carousels with indicator dots, an
 * ad list, a list of product categories and a grid of recommended shops. onCreate sets up the
 * shared image loader, binds views and calls initView, which starts two worker threads. runnable
 * fetches ads, banners and categories; runnable2 fetches shops. Each thread parses JSON off the
 * main thread and posts its results through handler, so adapters and views change only on the UI
 * thread. Banner data passes through the static GlobalValue.scroolList fields, which initBanner
 * writes before initViewFlipper and initPoints read them. Pull-to-refresh runs both threads again.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemGridAdapter2;
import china.labourprotection.medianetwork.adapter.MainItemsAdapter;
import china.labourprotection.medianetwork.adapter.UserGridAdapter;
import china.labourprotection.medianetwork.entities.BannerEntity;
import china.labourprotection.medianetwork.entities.GuangGao;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.entities.MainItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;
import china.labourprotection.medianetwork.widget.NoScrollGridView;
import china.labourprotection.medianetwork.widget.NotifiableViewFlipper;
import china.labourprotection.medianetwork.widget.RefreshableView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Backing list for the shop grid. adapter2 holds this same instance, so runnable2 replaces the
	 * contents in place and a notifyDataSetChanged call is enough to redraw.
	 */
	private ArrayList<ItemsEntity> items2 = new ArrayList<ItemsEntity>();
	/**
	 * The three flippers show the banners from GlobalValue.scroolList, scroolList2 and
	 * scroolList3, in that order.
	 */
	private NotifiableViewFlipper viewFlipper;
	private NotifiableViewFlipper index_vf_pics2;
	private NotifiableViewFlipper index_vf_pics3;
	private NoScrollGridView gridview;// 商家
	private NoScrollGridView gridview2;
	/**
	 * Despite its name this is a NoScrollGridView; it shows the category rows held in dataList
	 * through adapter.
	 */
	private NoScrollGridView listview;
	private MainItemsAdapter adapter;
	private UserGridAdapter adapter2;
	/**
	 * Shared with MainItemsAdapter. The second post in runnable refills it on the UI thread.
	 */
	private ArrayList<MainItemsEntity> dataList = new ArrayList<MainItemsEntity>();
	/**
	 * Holds one dot per banner of the first carousel. initPoints rebuilds the dots on each load.
	 */
	private LinearLayout pointLayout;// 宣传圆点
	private LinearLayout point_layout2;
	private LinearLayout point_layout3;
	private TextView shangchao, shengxian, tiandian;
	EditText et_search;
	LinearLayout search_button;
	private TextView search_cancle;
	/**
	 * Dot views indexed by banner position. The flip listeners address them as getDisplayedChild()
	 * modulo the array length, so each array must be rebuilt whenever its banner list changes.
	 */
	private ImageView[] imgsary, imgsary2, imgsary3;
	private LinearLayout top_search;
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread.
	 * Runnables that the worker threads post here therefore run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Milliseconds between automatic flips. Only the first carousel is given this interval.
	 */
	private static final int CHANGE_TIME = 4000;
	/**
	 * Armed by the first tap on totop. A second tap before the 1000 ms reset scrolls to the top.
	 */
	boolean toponce;
	LinearLayout mainline;
	RelativeLayout companys, totop;
	/**
	 * Set by the first back press and cleared 2500 ms later. A back press while it is set exits.
	 */
	boolean clickedOnce = false;
	private RefreshableView refreshableView;
	/**
	 * Set when a pull-to-refresh starts. Whichever loader's UI post runs first calls
	 * finishRefreshing and clears it.
	 */
	boolean refreshing = false;
	private TextView search;
	/**
	 * Holds the last "flag" string read by any of the fetch methods. It is written from worker
	 * threads.
	 */
	private String recmsg;
	private ListView gj_listView;
	private Gj_ListviewAdapyer2 gj_ListviewAdapyer;
	ScrollView scroller;// 滚动到头部
	/**
	 * Ad entries for gj_listView. initkfc3 replaces this list on every load before the UI post
	 * wraps it in a new adapter.
	 */
	private ArrayList<GuangGao> list = null;
	private ArrayList<Bitmap> gj_list1;
	ArrayAdapter<String> arrayAdapter;

	// 按下时的X坐标
	private float touchDownX;

	// 抬起时的X坐标
	private float touchUpX;

	private AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader
			.getInstance(); // 图片操作的工具类

	boolean makdl = true;

	// 声明一个PopupWindow对象
	PopupWindow mPopupWindow;
	AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * Assigned in initView and attached to the shop grid the first time runnable2 creates
	 * adapter2.
	 */
	AdapterView.OnItemClickListener onItemClickListener2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. The image loader must be initialized before any displayImage call,
		// and the views must be bound before initView attaches listeners to them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainpage);
		initImageLoader();
		findViewById();
		initView();
	}

	void initImageLoader() {
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves the bitmap memory. Images are
		// stretched to the exact view size, cached in memory and on disk, and each view is cleared
		// before its new image loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(
						true).build();
		// Global loader settings: 3 worker threads below normal priority, a 2 MB frequency-limited
		// memory cache, and a 50 MB disk cache capped at 100 files named by MD5. LIFO order loads
		// the most recently requested images first. Downloads use a 5000 ms connect timeout and a
		// 30000 ms read timeout.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100).defaultDisplayImageOptions(options)
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(), 5000,
								30000)).writeDebugLogs().build();
		// Configures the process-wide ImageLoader singleton that initViewFlipper and the category
		// row rely on.
		ImageLoader.getInstance().init(configuration);
	}

	// 查找视图
	private void findViewById() {
		// This method takes no arguments, so each call here with an id resolves to
		// Activity.findViewById(int) and not back to this method.
		pointLayout = (LinearLayout) findViewById(R.id.point_layout);
		point_layout2 = (LinearLayout) findViewById(R.id.point_layout2);
		point_layout3 = (LinearLayout) findViewById(R.id.point_layout3);
		viewFlipper = (NotifiableViewFlipper) findViewById(R.id.index_vf_pics);
		index_vf_pics2 = (NotifiableViewFlipper) findViewById(R.id.index_vf_pics2);
		index_vf_pics3 = (NotifiableViewFlipper) findViewById(R.id.index_vf_pics3);
		gridview = (NoScrollGridView) findViewById(R.id.gridview);
		listview = (NoScrollGridView) findViewById(R.id.listview);
		shangchao = (TextView) findViewById(R.id.shangchao);
		shengxian = (TextView) findViewById(R.id.shengxian);
		tiandian = (TextView) findViewById(R.id.tiandian);
		et_search = (EditText) findViewById(R.id.et_search);
		search_button = (LinearLayout) findViewById(R.id.search_button);

		top_search = (LinearLayout) findViewById(R.id.top_search);
		mainline = (LinearLayout) findViewById(R.id.mainline);
		companys = (RelativeLayout) findViewById(R.id.companys);
		search_cancle = (TextView) findViewById(R.id.search_cancle);
		search = (TextView) findViewById(R.id.search);
		scroller = (ScrollView) findViewById(R.id.scroller);
		totop = (RelativeLayout) findViewById(R.id.totop);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		gj_listView = (ListView) findViewById(R.id.gj_mainPage_listview);
		// Taps on the ad list go to this activity's onItemClick, which expects GuangGao items from
		// its adapter.
		gj_listView.setOnItemClickListener(this);
	}

	// listview嵌套显示不全的处理：按全部子项高度设置listview高度
	public void fixListViewHeight(ListView listView) {
		// 如果没有设置数据适配器，则ListView没有子项，返回。
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// Each item view is created without a recycled view and measured with measure(0, 0), an
		// UNSPECIFIED spec, so it reports its natural height. For example, 3 rows of 100 px with a
		// 2 px divider give 300 + 2 * 2 = 304 px.
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listViewItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listViewItem.measure(0, 0);
			// 计算所有子项的高度和
			totalHeight += listViewItem.getMeasuredHeight();
		}
		// 获取listview的布局参数
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// 设置高度
		params.height = totalHeight + listView.getDividerHeight()
				* (listAdapter.getCount() - 1);
		// 设置参数
		listView.setLayoutParams(params);
	}

	private void initView() {
		if (items2.size() > 0) {
			if (adapter2 != null) {
				items2.clear();
				adapter2.notifyDataSetChanged();
				items2.addAll(items2);
				adapter2.notifyDataSetChanged();
			} else {
				adapter2 = new UserGridAdapter(MainPageActivity.this, items2,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				gridview.setAdapter(adapter2);
			}
		}
		// Shops load on their own thread because network calls are not allowed on the main thread.
		// The thread posts back through handler when it is done.
		new Thread(runnable2).start();

		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		gridview.measure(w, h);
		gridview.setOnTouchListener(null);
		gridview.getMeasuredWidth();

		// Opens the business page for a tapped shop. It passes getId() when that is set and falls
		// back to user_id otherwise; initkfc2 fills both from the same "uid".
		onItemClickListener2 = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemsEntity item = (ItemsEntity) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(MainPageActivity.this,
						BussDetailActivity.class);
				if (item.getId() == null) {
					intent.putExtra("uid", item.user_id);
				} else {
					intent.putExtra("uid", item.getId());
				}
				startActivity(intent);
			}
		};

		shangchao.setOnClickListener(this);
		shengxian.setOnClickListener(this);
		tiandian.setOnClickListener(this);
		search_button.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search.setOnClickListener(this);
		et_search.setOnClickListener(this);
		totop.setOnClickListener(this);

		companys.setOnClickListener(this);
		// Starts the ad, banner and category load. It runs at the same time as runnable2, so the
		// order of their UI updates is not fixed.
		new Thread(runnable).start();
		// A refresh sets refreshing and reruns both loaders. Each loader's UI post checks the flag
		// and ends the refresh animation.
		refreshableView
				.setOnRefreshListener(
						new RefreshableView.PullToRefreshListener() {
							@Override
							public void onRefresh() {
								refreshing = true;

								new Thread(runnable).start();
								new Thread(runnable2).start();
							}
						}, 0);
	}

	@Override
	public void onClick(View v) {
		// Each branch is chosen by the id of the clicked view. Ids not listed here do nothing.
		switch (v.getId()) {
		case R.id.totop:
			// A double tap is needed to scroll. For taps at 0 and 600 ms, the second tap scrolls
			// to the top. For taps at 0 and 1200 ms, the first tap has already been reset at 1000
			// ms, so the second tap only arms again.
			if (toponce) {
				scroller.scrollTo(0, 0);
				toponce = false;
			} else {
				toponce = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toponce = false;
					}
				}, 1000);
			}

			break;

		case R.id.search:
			Intent intent2 = new Intent(MainPageActivity.this,
					SearchProductsActivity.class);
			// Sends the current search text as the keyword, even when the field is empty.
			intent2.putExtra("keyWord", et_search.getText().toString());
			startActivity(intent2);
			break;
		case R.id.shangchao:
			intent2 = new Intent(MainPageActivity.this, ItemsGridActivity.class);
			intent2.putExtra("shoptype", 0);
			intent2.putExtra("title", "产品");
			startActivity(intent2);
			break;
		case R.id.shengxian:
			// Switches the host MainActivity to tab "3" by writing its static fields directly. The
			// old tab is greyed out while currIndex still names it, then tab 3 is highlighted in
			// orange. Only after that does currIndex move, so reordering these steps would restyle
			// the wrong tab.
			MainActivity.markergj = 1;
			MainActivity.imgTextViews.get(MainActivity.currIndex)
					.setBackgroundResource(R.drawable.dibu_normal_1);
			MainActivity.textViews.get(MainActivity.currIndex).setTextColor(
					Color.rgb(0x88, 0x88, 0x88));
			MainActivity.mTabHost.setCurrentTabByTag("3");
			MainActivity.imgTextViews.get(3).setBackgroundResource(
					R.drawable.dibu_hov_3);
			MainActivity.textViews.get(MainActivity.currIndex).setTextColor(
					Color.rgb(0x88, 0x88, 0x88));
			MainActivity.textViews.get(3).setTextColor(
					Color.rgb(255, 165, 0));
			MainActivity.currIndex = MainActivity.index = 3;
			break;
		case R.id.tiandian:
			// Opens the franchise page with shoptype 3. The shangchao branch above uses shoptype 0
			// with ItemsGridActivity.
			intent2 = new Intent(MainPageActivity.this, JoinActivity.class);
			intent2.putExtra("shoptype", 3);
			intent2.putExtra("title", "招商加盟");
			startActivity(intent2);
			break;
		case R.id.companys:// 进入公司页面
			intent2 = new Intent(MainPageActivity.this, CompanysActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	// 初始化viewFlipper
	private void initViewFlipper() {
		// Runs on the UI thread after initBanner has filled the GlobalValue lists. The carousels
		// are rebuilt only when the first list is non-null and non-empty. Old children are removed
		// first so that a refresh replaces the images instead of appending copies.
		if (GlobalValue.scroolList != null && GlobalValue.scroolList.size() > 0) {
			if (viewFlipper.getChildCount() > 0) {
				// 删除所有子视图
				viewFlipper.removeAllViews();
			}
			if (index_vf_pics2.getChildCount() > 0) {
				index_vf_pics2.removeAllViews();
			}
			if (index_vf_pics3.getChildCount() > 0) {
				index_vf_pics3.removeAllViews();
			}

			// One full-size ImageView per banner. The stored path is appended to Urls.advImg and
			// loaded asynchronously, and the tag keeps the path.
			for (int i = 0; i < GlobalValue.scroolList.size(); i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				String picUrl = GlobalValue.scroolList.get(i).url;
				iv.setTag(picUrl);

				ImageLoader.getInstance().displayImage(Urls.advImg + picUrl, iv);
				viewFlipper.addView(iv, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}
			for (int i = 0; i < GlobalValue.scroolList2.size(); i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				String picUrl = GlobalValue.scroolList2.get(i).url;
				iv.setTag(picUrl);

				ImageLoader.getInstance().displayImage(Urls.advImg + picUrl, iv);
				index_vf_pics2.addView(iv, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}
			for (int i = 0; i < GlobalValue.scroolList3.size(); i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				String picUrl = GlobalValue.scroolList3.get(i).url;
				iv.setTag(picUrl);

				ImageLoader.getInstance().displayImage(Urls.advImg + picUrl, iv);
				index_vf_pics3.addView(iv, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}

			// A carousel with a single image gets no auto-start, because there is nothing to flip
			// to.
			if (GlobalValue.scroolList != null
					&& GlobalValue.scroolList.size() > 1) {
				viewFlipper.setAutoStart(true);
			}
			if (GlobalValue.scroolList2 != null
					&& GlobalValue.scroolList2.size() > 1) {
				index_vf_pics2.setAutoStart(true);
			}
			if (GlobalValue.scroolList3 != null
					&& GlobalValue.scroolList3.size() > 1) {
				index_vf_pics3.setAutoStart(true);
			}

			// 设置间隔时间
			viewFlipper.setFlipInterval(CHANGE_TIME);

			// These left-push animations are shared by all three carousels and are restored after
			// a right swipe.
			Animation lInAnim = AnimationUtils.loadAnimation(this,
					R.anim.push_left_in);
			Animation lOutAnim = AnimationUtils.loadAnimation(this,
					R.anim.push_left_out);

			viewFlipper.setInAnimation(lInAnim);
			viewFlipper.setOutAnimation(lOutAnim);
			// Keeps the dots in step with the pictures: the dot of the current child is disabled
			// before a flip and the dot of the new child is enabled after it. For example, with 3
			// banners on child 2, showNext disables imgsary[2] and then enables imgsary[0].
			// initPoints builds imgsary in the same UI post, before any flip can fire.
			viewFlipper.setOnFlipListener(new NotifiableViewFlipper.OnFlipListener() {
				@Override
				public void onShowPrevious(NotifiableViewFlipper flipper) {
					imgsary[viewFlipper.getDisplayedChild() % imgsary.length]
							.setEnabled(true);
				}

				@Override
				public void onShowNext(NotifiableViewFlipper flipper) {
					imgsary[viewFlipper.getDisplayedChild() % imgsary.length]
							.setEnabled(true);
				}

				@Override
				public void beforeShowPrevious(
						NotifiableViewFlipper flipper) {
					imgsary[viewFlipper.getDisplayedChild() % imgsary.length]
							.setEnabled(false);
				}

				@Override
				public void beforeShowNext(NotifiableViewFlipper flipper) {
					imgsary[viewFlipper.getDisplayedChild() % imgsary.length]
							.setEnabled(false);
				}
			});
			// Same dot bookkeeping for the second carousel, using imgsary2.
			index_vf_pics2.setInAnimation(lInAnim);
			index_vf_pics2.setOutAnimation(lOutAnim);
			index_vf_pics2.setOnFlipListener(new NotifiableViewFlipper.OnFlipListener() {
				@Override
				public void onShowPrevious(NotifiableViewFlipper flipper) {
					imgsary2[index_vf_pics2.getDisplayedChild()
							% imgsary2.length].setEnabled(true);
				}

				@Override
				public void onShowNext(NotifiableViewFlipper flipper) {
					imgsary2[index_vf_pics2.getDisplayedChild()
							% imgsary2.length].setEnabled(true);
				}

				@Override
				public void beforeShowPrevious(
						NotifiableViewFlipper flipper) {
					imgsary2[index_vf_pics2.getDisplayedChild()
							% imgsary2.length].setEnabled(false);
				}

				@Override
				public void beforeShowNext(NotifiableViewFlipper flipper) {
					imgsary2[index_vf_pics2.getDisplayedChild()
							% imgsary2.length].setEnabled(false);
				}
			});
			// Same dot bookkeeping for the third carousel, using imgsary3.
			index_vf_pics3.setInAnimation(lInAnim);
			index_vf_pics3.setOutAnimation(lOutAnim);
			index_vf_pics3.setOnFlipListener(new NotifiableViewFlipper.OnFlipListener() {
				@Override
				public void onShowPrevious(NotifiableViewFlipper flipper) {
					imgsary3[index_vf_pics3.getDisplayedChild()
							% imgsary3.length].setEnabled(true);
				}

				@Override
				public void onShowNext(NotifiableViewFlipper flipper) {
					imgsary3[index_vf_pics3.getDisplayedChild()
							% imgsary3.length].setEnabled(true);
				}

				@Override
				public void beforeShowPrevious(
						NotifiableViewFlipper flipper) {
					imgsary3[index_vf_pics3.getDisplayedChild()
							% imgsary3.length].setEnabled(false);
				}

				@Override
				public void beforeShowNext(NotifiableViewFlipper flipper) {
					imgsary3[index_vf_pics3.getDisplayedChild()
							% imgsary3.length].setEnabled(false);
				}
			});
			/**
			 * 图片滑动事件监听
			 */
			View.OnTouchListener lOnTouchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// One listener serves all three carousels, so the touched view is the flipper
					// to act on. Any touch pauses automatic flipping.
					NotifiableViewFlipper viewFlipper = ((NotifiableViewFlipper) v);
					viewFlipper.stopFlipping();

					// 按下
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// Consuming ACTION_DOWN is what makes the view receive the rest of the
						// gesture, including the ACTION_UP handled below.
						touchDownX = event.getX();
						return true;
					}
					// 抬起
					else if (event.getAction() == MotionEvent.ACTION_UP) {

						// The horizontal distance between down and up decides the action. More
						// than 50 px to the right shows the previous image, more than 50 px to the
						// left shows the next, and anything else counts as a tap. For example,
						// down at x=300 and up at x=220 is 80 px to the left, so showNext runs.
						touchUpX = event.getX();

						// 从左向右滑动(左进右出)
						if (touchUpX - touchDownX > 50) // 位置移动大于50像素，则认为是触发左右滑动操作
						{

							// A right swipe uses the right-push animations so that the slide
							// matches the finger.
							Animation rInAnim = AnimationUtils.loadAnimation(
									MainPageActivity.this,
									R.anim.push_right_in);
							Animation rOutAnim = AnimationUtils.loadAnimation(
									MainPageActivity.this,
									R.anim.push_right_out);

							viewFlipper.setInAnimation(rInAnim);
							viewFlipper.setOutAnimation(rOutAnim);
							viewFlipper.showPrevious();
						}
						// 从右向左滑动(右进左出)
						else if (touchDownX - touchUpX > 50) {// 位置移动大于50像素，则认为是触发左右滑动操作

							Animation lInAnim = AnimationUtils.loadAnimation(
									MainPageActivity.this, R.anim.push_left_in);
							Animation lOutAnim = AnimationUtils.loadAnimation(
									MainPageActivity.this,
									R.anim.push_left_out);
							viewFlipper.setInAnimation(lInAnim);
							viewFlipper.setOutAnimation(lOutAnim);

							viewFlipper.showNext();

						}

						// 左右移动不超过50像素时视为点击
						else if ((touchDownX - touchUpX <= 50)
								&& (touchDownX - touchUpX >= -50)) {// 取消设定的动画效果，打开当前图片的链接

							// A tap clears the animations on this carousel while its link opens.
							// They are set again at the end of the ACTION_UP handling.
							viewFlipper.setInAnimation(null);
							viewFlipper.setOutAnimation(null);

							// Maps the displayed child onto its banner list; for example, child 2
							// of 3 banners gives index 2. The switch picks the list that belongs
							// to the touched carousel.
							int current = 0;
							switch (v.getId()) {
							case R.id.index_vf_pics:
								current = viewFlipper.getDisplayedChild()
										% GlobalValue.scroolList.size();
								break;
							case R.id.index_vf_pics2:
								current = viewFlipper.getDisplayedChild()
										% GlobalValue.scroolList2.size();
								break;
							case R.id.index_vf_pics3:
								current = viewFlipper.getDisplayedChild()
										% GlobalValue.scroolList3.size();
								break;
							default:
								break;
							}

							Intent intent = new Intent(MainPageActivity.this,
									WebDetailActivity.class);
							// Chooses the target from the banner's remark (its adtype). "0" opens
							// the web page in content, "1" opens the product whose id is content,
							// and "2" opens the business whose id is content. Any other value
							// opens the web screen with an error title and no url. For example,
							// remark "1" with content "57" opens ProductDetailActivity with pid
							// "57".
							switch (v.getId()) {
							case R.id.index_vf_pics:
								if ("0".equals(GlobalValue.scroolList.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("url", GlobalValue.scroolList
											.get(current % GlobalValue.scroolList.size()).content);
									intent.putExtra("title", "首页链接");
								} else if ("1".equals(GlobalValue.scroolList.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											ProductDetailActivity.class);
									intent.putExtra("pid", GlobalValue.scroolList.get(current).content);
								} else if ("2".equals(GlobalValue.scroolList.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											BussDetailActivity.class);
									intent.putExtra("uid", GlobalValue.scroolList.get(current).content);
								} else {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("title", "识别错误");
								}
								break;
							case R.id.index_vf_pics2:
								if ("0".equals(GlobalValue.scroolList2.get(current
										% GlobalValue.scroolList2.size()).remark)) {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("url", GlobalValue.scroolList2.get(current).content);
									intent.putExtra("title", "首页链接");
								} else if ("1".equals(GlobalValue.scroolList2.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											ProductDetailActivity.class);
									intent.putExtra("pid", GlobalValue.scroolList2.get(current).content);
								} else if ("2".equals(GlobalValue.scroolList2.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											BussDetailActivity.class);
									intent.putExtra("uid", GlobalValue.scroolList2.get(current).content);
								} else {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("title", "识别错误");
								}
								break;
							case R.id.index_vf_pics3:
								if ("0".equals(GlobalValue.scroolList3.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("url", GlobalValue.scroolList3.get(current).content);
									intent.putExtra("title", "首页链接");
								} else if ("1".equals(GlobalValue.scroolList3.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											ProductDetailActivity.class);
									intent.putExtra("pid", GlobalValue.scroolList3.get(current).content);
								} else if ("2".equals(GlobalValue.scroolList3.get(current).remark)) {
									intent = new Intent(MainPageActivity.this,
											BussDetailActivity.class);
									intent.putExtra("uid", GlobalValue.scroolList3.get(current).content);
								} else {
									intent = new Intent(MainPageActivity.this,
											WebDetailActivity.class);
									intent.putExtra("title", "识别错误");
								}
								break;
							default:
								break;
							}
							startActivity(intent);
						}

						// Auto-flipping resumes after the gesture, but only for a carousel with
						// more than one banner, matching the rule used at start-up.
						switch (v.getId()) {
						case R.id.index_vf_pics:
							if (GlobalValue.scroolList.size() > 1) {
								viewFlipper.startFlipping();
							}
							break;
						case R.id.index_vf_pics2:
							if (GlobalValue.scroolList2.size() > 1) {
								viewFlipper.startFlipping();
							}
							break;
						case R.id.index_vf_pics3:
							if (GlobalValue.scroolList3.size() > 1) {
								viewFlipper.startFlipping();
							}
							break;

						default:
							break;
						}

						// Restores the left-push animations so that later automatic flips slide
						// the usual way after a right swipe.
						Animation lInAnim = AnimationUtils.loadAnimation(
								MainPageActivity.this, R.anim.push_left_in);
						Animation lOutAnim = AnimationUtils.loadAnimation(
								MainPageActivity.this, R.anim.push_left_out);
						viewFlipper.setInAnimation(lInAnim);
						viewFlipper.setOutAnimation(lOutAnim);
					} else
						return false;

					// Other actions, such as moves, fall into the else above and return false.
					// They still pause flipping, because stopFlipping runs before the action
					// checks.
					return true;
				}
			};
			// The shared listener is attached to all three flippers.
			viewFlipper.setOnTouchListener(lOnTouchListener);
			index_vf_pics2.setOnTouchListener(lOnTouchListener);
			index_vf_pics3.setOnTouchListener(lOnTouchListener);

			// Starts each carousel that is not already flipping and has more than one banner, so a
			// refresh does not restart one that is running.
			if (!viewFlipper.isFlipping()
					&& GlobalValue.scroolList.size() > 1) {
				viewFlipper.startFlipping();
				viewFlipper.setInAnimation(lInAnim);
				viewFlipper.setOutAnimation(lOutAnim);
			}

			if (!index_vf_pics2.isFlipping()
					&& GlobalValue.scroolList2.size() > 1) {
				index_vf_pics2.startFlipping();
				index_vf_pics2.setInAnimation(lInAnim);
				index_vf_pics2.setOutAnimation(lOutAnim);
			}

			if (!index_vf_pics3.isFlipping()
					&& GlobalValue.scroolList3.size() > 1) {
				index_vf_pics3.startFlipping();
				index_vf_pics3.setInAnimation(lInAnim);
				index_vf_pics3.setOutAnimation(lOutAnim);
			}
			// Forces the carousels to redraw after their children were replaced.
			viewFlipper.invalidate();
			index_vf_pics2.invalidate();
			index_vf_pics3.invalidate();
		} else {
			// With no first-banner data, only the third carousel is hidden. The first two keep
			// whatever they showed before.
			index_vf_pics3.setVisibility(View.GONE);
		}
	}

	// 根据滚动图片张数生成宣传栏圆点
	private void initPoints() {
		// Builds one 25 x 25 px dot with 5 px padding per banner, and enables only the first dot
		// to match child 0. For example, 3 banners give imgsary[0] enabled and imgsary[1] and
		// imgsary[2] disabled. Dots for lists 2 and 3 are built only when the list before them is
		// non-null.
		if (GlobalValue.scroolList != null) {
			int size = GlobalValue.scroolList.size();
			System.out.println(size);

			// A new array replaces the old one on every call, so the flip listeners always index
			// the current dots.
			imgsary = new ImageView[size];
			if (pointLayout.getChildCount() > 0) {
				pointLayout.removeAllViews();
			}
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					ImageView imageView = new ImageView(this);
					imageView.setImageResource(R.drawable.insoft_point_bg);
					imageView.setPadding(5, 5, 5, 5);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(
							25, 25));
					pointLayout.addView(imageView);
				}

				// Reads the dots back from the layout by position. This works because
				// removeAllViews ran first, leaving exactly these children.
				for (int i = 0; i < size; i++) {
					imgsary[i] = (ImageView) pointLayout.getChildAt(i);
					imgsary[i].setEnabled(false);
					imgsary[i].setTag(i);
				}
				imgsary[0].setEnabled(true);
			}

			if (GlobalValue.scroolList2 != null) {
				int size2 = GlobalValue.scroolList2.size();
				System.out.println(size2);
				imgsary2 = new ImageView[size2];
				if (point_layout2.getChildCount() > 0) {
					point_layout2.removeAllViews();
				}
				if (size2 > 0) {
					for (int i = 0; i < size2; i++) {
						ImageView imageView = new ImageView(this);
						imageView.setImageResource(R.drawable.insoft_point_bg);
						imageView.setPadding(5, 5, 5, 5);
						imageView.setLayoutParams(new LinearLayout.LayoutParams(
								25, 25));
						point_layout2.addView(imageView);
					}

					for (int i = 0; i < size2; i++) {
						imgsary2[i] = (ImageView) point_layout2
								.getChildAt(i);
						imgsary2[i].setEnabled(false);
						imgsary2[i].setTag(i);
					}
					imgsary2[0].setEnabled(true);
				}
				if (GlobalValue.scroolList3 != null) {
					int size3 = GlobalValue.scroolList3.size();
					System.out.println(size3);
					imgsary3 = new ImageView[size3];
					if (point_layout3.getChildCount() > 0) {
						point_layout3.removeAllViews();
					}
					if (size3 > 0) {
						for (int i = 0; i < size3; i++) {
							ImageView imageView = new ImageView(this);
							imageView.setImageResource(R.drawable.insoft_point_bg);
							imageView.setPadding(5, 5, 5, 5);
							imageView.setLayoutParams(new LinearLayout.LayoutParams(
									25, 25));
							point_layout3.addView(imageView);
						}

						for (int i = 0; i < size3; i++) {
							imgsary3[i] = (ImageView) point_layout3
									.getChildAt(i);
							imgsary3[i].setEnabled(false);
							imgsary3[i].setTag(i);
						}
						imgsary3[0].setEnabled(true);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// On return to this screen, an existing category adapter is told its data is invalid, so
		// the grid rebuilds its item views.
		super.onResume();
		if (adapter != null && listview != null && dataList != null) {
			adapter.notifyDataSetInvalidated();
			listview.invalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two back presses within 2500 ms finish the activity and end the process with
		// System.exit(0). One press only shows a toast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!clickedOnce) {
				clickedOnce = true;
				Toast.makeText(getApplicationContext(), "再按一次退出劳保传媒",
						Toast.LENGTH_SHORT).show();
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
		// BACK is always consumed, so the default back action never runs on the first press. Other
		// keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// 加载列表界面
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread. The blocking ad and banner requests finish before the first
			// post is queued, so that post reads filled data.
			initkfc3();

			initBanner();
			// A fresh ad adapter wraps the new list. fixListViewHeight must come after setAdapter
			// because it measures the adapter's rows. initViewFlipper runs before initPoints in
			// the same post, so no flip can fire before the dots exist.
			handler.post(new Runnable() {
				public void run() {
					if (gj_ListviewAdapyer != null) {
						gj_ListviewAdapyer = null;
					}
					gj_ListviewAdapyer = new Gj_ListviewAdapyer2(
							MainPageActivity.this, list);
					gj_listView.setAdapter(gj_ListviewAdapyer);
					fixListViewHeight(gj_listView);
					initViewFlipper();
					initPoints();
				}
			});

			// Categories are fetched after the banner post is queued. The handler runs the two
			// posts in the order they were queued.
			final ArrayList<MainItemsEntity> items = initkfc(0);
			handler.post(new Runnable() {
				public void run() {
					// In the end dataList holds exactly the new items. For example, on a refresh
					// with 5 old rows and 6 new ones, addAll gives 11, then the clear and second
					// addAll leave 6. On the first load, adapter is null and is created over
					// dataList. An empty first result creates no adapter.
					dataList.addAll(items);
					if (dataList.size() > 0) {
						if (adapter != null) {
							dataList.clear();
							adapter.notifyDataSetChanged();
							dataList.addAll(items);
							adapter.notifyDataSetChanged();
						} else {
							adapter = new MainItemsAdapter(
									MainPageActivity.this,
									R.layout.main_list_item, dataList);
							listview.setAdapter(adapter);
							listview.setOnItemClickListener(onItemClickListener);
						}
					}
					// Ends the pull-to-refresh animation if this post runs before runnable2's
					// post.
					if (refreshing) {
						refreshableView.finishRefreshing();
						refreshing = false;
					}
					// With an odd count the last category is also drawn into mainline from
					// main_last_item. For example, 7 rows put the row at index 6 there. mainline
					// is emptied first so that refreshes do not stack copies.
					if (dataList.size() % 2 == 1) {
						mainline.removeAllViews();
						final View contentView;
						contentView = View
								.inflate(MainPageActivity.this,
										R.layout.main_last_item, null);
						final ImageView main_type_img = (ImageView) contentView
								.findViewById(R.id.main_type_img);
						final TextView main_type_txt = (TextView) contentView
								.findViewById(R.id.main_type_txt);
						RelativeLayout main_type = (RelativeLayout) contentView
								.findViewById(R.id.main_type);
						NoScrollGridView main_gridview = (NoScrollGridView) contentView
								.findViewById(R.id.main_gridview);
						final MainItemsEntity mainItemsEntity = dataList
								.get(dataList.size() - 1);
						// The category icon path is appended to Urls.sortImg.
						ImageLoader.getInstance().displayImage(
								Urls.sortImg + mainItemsEntity.type_img,
								main_type_img);
						main_type_txt.setText(mainItemsEntity.type_name);

						// Tapping the header or the icon opens the category's product list with
						// type_id as sid and type_name as title.
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										MainPageActivity.this,
										ProductsActivity.class);
								intent.putExtra("sid", mainItemsEntity.type_id);
								intent.putExtra("title",
										mainItemsEntity.type_name);
								startActivity(intent);
							}
						};
						main_type.setOnClickListener(onClickListener);
						main_type_img.setOnClickListener(onClickListener);
						main_gridview.setAdapter(new ItemGridAdapter2(
								MainPageActivity.this, mainItemsEntity.items,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						main_gridview
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Checks the position against the item list, so a tap
										// beyond the category's items does nothing.
										if (mainItemsEntity.items.size() > position) {
											final ItemsEntity item = mainItemsEntity.items
													.get(position);
											Intent intent = new Intent(
													MainPageActivity.this,
													ProductDetailActivity.class);
											intent.putExtra("pid", item.getId());
											startActivity(intent);
										}
									}
								});
						mainline.addView(contentView,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				};
			});
		};
	};

	// 加载商家界面
	Runnable runnable2 = new Runnable() {
		@Override
		public void run() {
			// Fetches shops off the main thread. The post below then swaps the contents of items2
			// in place on the UI thread.
			final ArrayList<ItemsEntity> items = initkfc2(0);
			handler.post(new Runnable() {
				public void run() {
					if (items2.size() > 0) {
						items2.clear();
					}
					items2.addAll(items);
					// The first load creates the adapter and attaches the click listener; later
					// loads only notify.
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					} else {
						adapter2 = new UserGridAdapter(MainPageActivity.this,
								items2, ViewGroup.LayoutParams.WRAP_CONTENT);
						gridview.setAdapter(adapter2);
						gridview.setOnItemClickListener(onItemClickListener2);
					}
					// Shares the refreshing flag with runnable, so whichever post runs first ends
					// the refresh.
					if (refreshing) {
						refreshableView.finishRefreshing();
						refreshing = false;
					}
				};
			});
		};
	};

	/**
	 * Does a blocking GET, so it must be called off the main thread. It returns an empty list when
	 * the flag is not "1" or when the request or top-level parse fails. Each "info" entry becomes
	 * a MainItemsEntity with its "item" array turned into ItemsEntity objects.
	 */
	public ArrayList<MainItemsEntity> initkfc(int page) {
		String url = "http://www.media-app.example/laobao/app/appapi.php?apitype=homepro";
		ArrayList<MainItemsEntity> list = new ArrayList<MainItemsEntity>();
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject jsonObject;
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			if (!"1".equals(recmsg)) {
				return list;
			} else {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					// The catch here is per category. A missing key or a bad product entry drops
					// that one category, and the others are still added.
					try {
						jsonObject = (JSONObject) jsonArray.get(i);
						// The cont argument falls back to an empty string when "decp" is null or
						// absent.
						String cont = "";
						if (!jsonObject.isNull("decp"))
							cont = jsonObject.getString("decp");
						JSONArray jsonArray2 = jsonObject.getJSONArray("item");
						ArrayList<ItemsEntity> itemsEntities = new ArrayList<ItemsEntity>();
						if (jsonArray2 != null && jsonArray2.length() > 0) {
							for (int l = 0; l < jsonArray2.length(); l++) {
								JSONObject jsonObject2 = (JSONObject) jsonArray2
										.get(l);
								// Maps the product fields pid, name, img, an empty string and uid,
								// in that order, to the ItemsEntity constructor. price and decp
								// are set afterwards.
								ItemsEntity entity = new ItemsEntity(
										jsonObject2.getString("pid"),
										jsonObject2.getString("name"),
										jsonObject2.getString("img"), "",
										jsonObject2.getString("uid"));
								entity.price = (jsonObject2.getString("price"));
								entity.decp = (jsonObject2.getString("decp"));
								itemsEntities.add(entity);
							}
						}
						MainItemsEntity entity = new MainItemsEntity(
								jsonObject.getString("sid"),
								jsonObject.getString("decp"),
								jsonObject.getString("pic"), cont);
						entity.name = jsonObject.getString("sort");
						entity.items = itemsEntities;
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

	/**
	 * Does a blocking GET for the recommended shops and returns an empty list on a flag other than
	 * "1" or on a failure. A malformed entry is skipped on its own.
	 */
	public ArrayList<ItemsEntity> initkfc2(int page) {
		String url = "http://www.media-app.example/laobao/app/appapi.php?apitype=recomShop";

		System.out.println(url);

		ArrayList<ItemsEntity> items = new ArrayList<ItemsEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			System.out.println(jsonstr);
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			if (!"1".equals(recmsg)) {
				return items;
			} else {
				recmsg = "1";

				JSONArray jsonArray = object.getJSONArray("info");
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						jsonObject = (JSONObject) jsonArray.get(i);
						// The shop's "uid" fills both the first and the last constructor argument,
						// which the shop click listener reads as getId() or user_id.
						ItemsEntity entity = new ItemsEntity(
								jsonObject.getString("uid"),
								jsonObject.getString("name"),
								jsonObject.getString("prof"), "",
								jsonObject.getString("uid"));
						items.add(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = null;
		// Ad list taps branch on the numeric adtype: 0 opens the url as a web page, 1 treats it as
		// a product id, and 2 treats it as a business id. Any other value leaves intent null, so
		// nothing opens.
		GuangGao item = (GuangGao) parent.getItemAtPosition(position);
		if (item.getAdtype() == 0) {
			intent = new Intent(this, WebDetailActivity.class);
			intent.putExtra("url", item.getUrl());
			intent.putExtra("title", "有好货");
		} else if (item.getAdtype() == 1) {
			intent = new Intent(this, ProductDetailActivity.class);
			intent.putExtra("pid", item.getUrl());
		} else if (item.getAdtype() == 2) {
			intent = new Intent(this, BussDetailActivity.class);
			intent.putExtra("uid", item.getUrl());
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void initBanner() {
		// Three banner feeds are fetched in turn. Each published list replaces its GlobalValue
		// field only after the whole array parsed, so a parse error keeps the previous list. A
		// null response returns from the whole method, so the later feeds keep their old data; for
		// example, a null second response leaves scroolList2 and scroolList3 unchanged.
		String url = "http://www.media-app.example/laobao/app/appapi.php?apitype=getobanner1";
		ArrayList<BannerEntity> scrollList;
		try {
			final String response = HttpAccUtils.getRequestSW(url);
			if (response == null) {
				return;
			}
			JSONObject object = new JSONObject(response);
			System.out.println("object" + object.toString());
			JSONArray jsonArray = object.getJSONArray("info");
			scrollList = new ArrayList<BannerEntity>();

			for (int t = 0; t < jsonArray.length(); t++) {
				JSONObject itemObj = jsonArray.getJSONObject(t);
				String img = itemObj.getString("pic");
				BannerEntity scrollItem = new BannerEntity();
				// Each banner keeps its advid, image path, adtype as a string for the remark
				// comparisons in the touch handler, and its target url or id as content.
				scrollItem.id = itemObj.getInt("advid");
				scrollItem.url = img;
				scrollItem.remark = itemObj.getString("adtype");
				scrollItem.content = itemObj.getString("url");
				scrollList.add(scrollItem);
			}
			GlobalValue.scroolList = scrollList;
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Second feed, which fills scroolList2 for the second carousel.
		url = "http://www.media-app.example/laobao/app/appapi.php?apitype=getobanner2";
		try {
			final String response = HttpAccUtils.getRequestSW(url);
			if (response == null) {
				return;
			}
			JSONObject object = new JSONObject(response);
			System.out.println("object" + object.toString());
			JSONArray jsonArray = object.getJSONArray("info");
			scrollList = new ArrayList<BannerEntity>();

			for (int t = 0; t < jsonArray.length(); t++) {
				JSONObject itemObj = jsonArray.getJSONObject(t);
				String img = itemObj.getString("pic");
				BannerEntity scrollItem = new BannerEntity();
				scrollItem.id = itemObj.getInt("advid");
				scrollItem.url = img;
				scrollItem.remark = itemObj.getString("adtype");
				scrollItem.content = itemObj.getString("url");
				scrollList.add(scrollItem);
			}
			GlobalValue.scroolList2 = scrollList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Third feed, which fills scroolList3. It is read only after this thread posts to the UI.
		url = "http://www.media-app.example/laobao/app/appapi.php?apitype=getobanner3";
		try {
			final String response = HttpAccUtils.getRequestSW(url);
			if (response == null) {
				return;
			}
			JSONObject object = new JSONObject(response);
			System.out.println("object" + object.toString());
			JSONArray jsonArray = object.getJSONArray("info");
			scrollList = new ArrayList<BannerEntity>();

			for (int t = 0; t < jsonArray.length(); t++) {
				JSONObject itemObj = jsonArray.getJSONObject(t);
				String img = itemObj.getString("pic");
				BannerEntity scrollItem = new BannerEntity();
				scrollItem.id = itemObj.getInt("advid");
				scrollItem.url = img;
				scrollItem.remark = itemObj.getString("adtype");
				scrollItem.content = itemObj.getString("url");
				scrollList.add(scrollItem);
			}
			GlobalValue.scroolList3 = scrollList;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does a blocking GET for the ads shown in gj_listView and fills the list field, which
	 * runnable's UI post wraps in an adapter.
	 */
	public void initkfc3() {
		String url = "http://www.media-app.example/laobao/app/appapi.php?apitype=getobanner4";
		// The list is replaced before the request, so a failure or a flag other than "1" leaves
		// the UI an empty ad list and not the previous one.
		list = new ArrayList<GuangGao>();
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject jsonObject;
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			if (!"1".equals(recmsg)) {
				return;
			} else {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						jsonObject = (JSONObject) jsonArray.get(i);

						// Null entries are skipped, and a malformed entry is dropped by the catch
						// below without stopping the loop.
						if (jsonObject != null) {
							list.add(new GuangGao(jsonObject
									.getString("advid"), jsonObject
									.getString("url"),
									jsonObject.getInt("adtype"), jsonObject
											.getString("pic")));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
}
