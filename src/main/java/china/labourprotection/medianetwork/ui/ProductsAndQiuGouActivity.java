/*
 * Shows a two-page pager: the first page lists products from the server, ten per request, filtered
 * by category, subcategory and sort order; the second lists purchase-request postings, fifteen per
 * request. All network work runs on plain background threads (runnable, runnable_items,
 * runnable_news), which parse the JSON and post results through the shared handler so that lists,
 * adapters and the progress dialog are touched only on the main thread. onResume reloads the
 * category tree into catenames, GlobalValue.cates and the CateEntity maps, which the category
 * popups and the product query URL read. Pull-to-refresh resets a start counter and clears the
 * list before fetching, while load-more increments the counter and appends.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsAdapter;
import china.labourprotection.medianetwork.adapter.TextTimeAdapter;
import china.labourprotection.medianetwork.entities.CateEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.entities.TextTimeEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;
import china.labourprotection.medianetwork.widget.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, XListView and spinner listener, so onClick, onRefresh and onLoadMore
 * branch on which view called them.
 */
public class ProductsAndQiuGouActivity extends Activity implements OnClickListener,IXListViewListener,OnItemSelectedListener{

	/**
	 * Created during activity construction on the main thread, so posting to it is how background
	 * threads get their results onto the UI; it also times out the scroll-to-top double tap.
	 */
	private Handler handler = new Handler();
	private int timer = 60;

	private String userhead;
	private RelativeLayout gj_chanping_T1;
	private TextView t3;
	private ProgressDialog dialog;
	private JSONObject objectCheckNo;
	/**
	 * True for 2.5 seconds after the first back press; a second press inside that window exits.
	 */
	boolean clickedOnce;
	private String regmsg;
	private LayoutInflater mInflater;
	private LayoutInflater mInflater2;
	private View popupView;
	private View cateview,cateview1;
	private ListView category;
	private ListView category1;
	private InputMethodManager manager;
	View view1,view2;
	private PopupWindow mPopupWindow;
	private PopupWindow mCatePopupWindow,mCatePopupWindow2;
	CateEntity cateEntity;
	private TextTimeEntity entity;
	String tempRegId;
/** widget */
	EditText et_search;
	String keyWord;
	LinearLayout search_button;
	private LinearLayout top_search;
	private TextView search,search_cancle;
	TextView categoryname;
	/**
	 * True for one second after the first tap on totop; a tap while it is set scrolls both lists.
	 */
	boolean toponce=false;
	RelativeLayout totop;
	private List<TextView> textViews = new ArrayList<TextView>();
	private ViewPager pager;
	/**
	 * Index of the highlighted tab header; onPageSelected reads it to restore the old header's
	 * colors before storing the new index.
	 */
	private int currIndex = 0;
	private List<View> listViews; // Tab页面列表
	private TextView t1, t2;
	private ArrayAdapter<String> cateAdapter,cateAdapter2;

	String recmsg;
	/**
	 * Display names for the first-level category popup, with "全部" at index 0; the positions line
	 * up with GlobalValue.cates, so a popup position can be used directly to pick currentCate.
	 */
	private ArrayList<String>catenames=new ArrayList<String>();
	private ArrayList<String>catenames2=new ArrayList<String>();
	String cate;
	private XListView item_list_view,newplistView;
	/**
	 * Sort value sent with every product query: 2 while either checkbox is checked, 0 otherwise,
	 * and reset to 0 whenever a first-level category is picked.
	 */
	int order=0;
	/**
	 * Start value for the next product request; onRefresh sets it to 0 and onLoadMore adds one.
	 */
	int page;
	int page2;
	TextTimeAdapter adapter2;
	/**
	 * Backing list handed to ItemsAdapter; it is cleared and appended only on the main thread, so
	 * the adapter always sees a consistent list.
	 */
	private ArrayList<ItemsEntity> newpList = new ArrayList<ItemsEntity>();
	private ArrayList<TextTimeEntity> newsList = new ArrayList<TextTimeEntity>();
	private ItemsAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_and_qiugou);
		manager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		findViewById();
		initView();
	}

	CheckBox xl,hot;
	CateEntity currentCate;
	/**
	 * Inflates the two pager pages and the two popup contents with no parent, so the pager and the
	 * PopupWindows can attach them later. Widgets inside the pages are looked up on those views,
	 * the rest on the activity layout. It must run before initView, which uses every field set
	 * here.
	 */
	private void findViewById() {

		mInflater = getLayoutInflater();
		mInflater2 = getLayoutInflater();
		cateview = mInflater.inflate(R.layout.category_pop, null);
		cateview1 = mInflater2.inflate(R.layout.gj_tanchu_listview, null);
		category = (ListView) cateview.findViewById(R.id.category);
		category1=(ListView)cateview1.findViewById(R.id.gj_category1);
		view1 = mInflater.inflate(R.layout.page_items_list, null);
		view2 = mInflater.inflate(R.layout.page_news, null);
		popupView = mInflater.inflate(R.layout.camera_pop, null);
		categoryname=(TextView)view1.findViewById(R.id.categoryname);
		item_list_view=(XListView)view1.findViewById(R.id.item_list_view);
		newplistView=(XListView)view2.findViewById(R.id.newplistView);

		xl=(CheckBox)view1.findViewById(R.id.xl);
		hot=(CheckBox)view1.findViewById(R.id.hot);

		et_search=(EditText)findViewById(R.id.et_search);
		search_button=(LinearLayout)findViewById(R.id.search_button);
		top_search=(LinearLayout)findViewById(R.id.top_search);
		search_cancle=(TextView) findViewById(R.id.search_cancle);
		search=(TextView) findViewById(R.id.search);
		totop=(RelativeLayout) findViewById(R.id.totop);
		
		/** 子分类选择 */
		gj_chanping_T1 = (RelativeLayout) view1.findViewById(R.id.gj_chanping_R1);
		t3=(TextView)view1.findViewById(R.id.gj_spinner);
		// The subcategory selector opens the second popup and closes the first-level one. It is
		// clickable only after a first-level category has been picked from mCatePopupWindow, so
		// that window exists when it is dismissed here.
		t3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (mCatePopupWindow2 != null) {
					mCatePopupWindow2.dismiss();
				}
				mCatePopupWindow.dismiss();
				mCatePopupWindow2 = new PopupWindow(cateview1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
				// An explicit background drawable is what lets touches outside the popup dismiss
				// it on older platform versions.
				mCatePopupWindow2.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow2.setOutsideTouchable(true);
				mCatePopupWindow2.setTouchable(true);
				mCatePopupWindow2.showAtLocation((View) view1.findViewById(R.id.lay), Gravity.CENTER, 0, 0);

			}

		});
		// setOnClickListener makes the view clickable, so it is switched off again here until a
		// category other than "全部" is chosen.
		t3.setClickable(false);
	}
	private void initView() {
		// Both initial fetches and the category load dismiss this dialog, so whichever of them
		// finishes first closes it.
		dialog = ProgressDialog.show(this, null, "读取数据中，请稍后...");
		
		// On first creation catenames is still empty, because it is filled by initcate from
		// onResume; the runnable posted after that load installs the real adapter and click
		// handling.
		if(catenames.size()>0){

			cateAdapter = new ArrayAdapter<String>(this, R.layout.sc_list_item, catenames);
			category.setAdapter(adapter);
			category.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					categoryname.setText(parent.getItemAtPosition(position).toString());
					if (mCatePopupWindow != null) {
						mCatePopupWindow.dismiss();
					}
				}
			});
		}
		initPage(view1,view2);
		item_list_view.setPullLoadEnable(true);
		item_list_view.setXListViewListener(this);
		newplistView.setPullLoadEnable(true);
		newplistView.setXListViewListener(this);
		
		
		// One listener serves both checkboxes, and both map to the same order value, so any change
		// re-queries the product list from the start.
		OnCheckedChangeListener listener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				order=xl.isChecked()||hot.isChecked()?2:0;
				onRefresh(item_list_view);
			}
		};
		xl.setOnCheckedChangeListener(listener);
		hot.setOnCheckedChangeListener(listener);
		search_button.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search.setOnClickListener(this);
		totop.setOnClickListener(this);
		// The first fetch of each list runs with page and page2 still at 0.
		new Thread(runnable_news).start();
		new Thread(runnable_items).start();

		item_list_view.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long arg3) {
				ItemsEntity itemsEntity = (ItemsEntity)adapterView.getItemAtPosition(position);
				Intent intent =new Intent(ProductsAndQiuGouActivity.this,ProductDetailActivity.class);
				intent.putExtra("pid", itemsEntity.getId());
				startActivity(intent);
			}
		});
		newplistView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long arg3) {
				TextTimeEntity itemsEntity = (TextTimeEntity)adapterView.getItemAtPosition(position);
				Intent intent =new Intent(ProductsAndQiuGouActivity.this,BuyInfoDetailActivity.class);
				intent.putExtra("uid", itemsEntity.getId());
				intent.putExtra("name", itemsEntity.text);
				intent.putExtra("tel", itemsEntity.tel);
				intent.putExtra("cont", itemsEntity.cont);
				intent.putExtra("x", itemsEntity.x);
				// The nested checks pass only the first x image fields. For example, with x = 3
				// the intent carries img1, img2 and img3 and no img4 or img5.
				if(itemsEntity.x>0){
				intent.putExtra("img1", itemsEntity.img1);
				if(itemsEntity.x>1){
				intent.putExtra("img2", itemsEntity.img2);
				if(itemsEntity.x>2){
				intent.putExtra("img3", itemsEntity.img3);
				if(itemsEntity.x>3){
				intent.putExtra("img4", itemsEntity.img4);
				if(itemsEntity.x>4){
				intent.putExtra("img5", itemsEntity.img5);
				}
				}
				}
				}
				}
				startActivity(intent);
			}
		});
		categoryname.setOnClickListener(this);
		
	}

	/**
	 * The pages are added in the same order as the headers in textViews, so index 0 is the product
	 * page and index 1 is the postings page for clicks, selection and highlighting alike.
	 */
	private void initPage(View view1,View view2) {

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


	/**
	 * A tap on a tab header only moves the pager; the header colors change afterwards through
	 * onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		public void onClick(View v) {
			pager.setCurrentItem(index);
		}
	};
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// The previous header goes back to black on gray and the selected header gets white on
			// teal before currIndex moves to the new page.
			textViews.get(currIndex).setTextColor(Color.rgb(0x00, 0x00, 0x00));
			textViews.get(currIndex).setBackgroundColor(Color.rgb(233,233,233));
			textViews.get(index).setTextColor(Color.rgb(0xff, 0xff, 0xff));
			textViews.get(index).setBackgroundColor(Color.rgb(85, 138, 152));// #558a98
			currIndex = index;
		}

	}

	/**
	 * Serves a fixed list of already-inflated views. instantiateItem adds the view itself and
	 * returns it as the page key, which is why isViewFromObject is a plain identity check.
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
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}


	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {

		case R.id.categoryname:
			if (GlobalValue.cates.size() >= 0) {
				mCatePopupWindow = new PopupWindow(cateview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
				mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow.setOutsideTouchable(true);
				mCatePopupWindow.setTouchable(true);
				mCatePopupWindow.showAtLocation((View) view1.findViewById(R.id.lay), Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.totop:
			// a second tap within one second scrolls both lists to the top
			if(!toponce){
				toponce=true;
				handler.postDelayed(new Runnable() {
					public void run() {
						toponce=false;
					}
				}, 1000);
			}else{
				item_list_view.setSelection(0);
				newplistView.setSelection(0);
				toponce=false;
			}
			break;
		case R.id.search_button:
			top_search.setVisibility(View.VISIBLE);
			break;
		case R.id.search_cancle:
			// Hides the search bar. The search button reads the EditText directly rather than
			// keyWord.
			keyWord="";
			top_search.setVisibility(View.GONE);
			break;
		case R.id.search:
			// The search itself runs in a separate activity that receives the typed text.
			Intent setIntent = new Intent(ProductsAndQiuGouActivity.this, SearchProductsActivity.class);
			setIntent.putExtra("keyWord",et_search.getText().toString());
			startActivity(setIntent);
			break;
		}

	}
	@Override
	protected void onResume() {
		// The subcategory maps are emptied before the reload so that entries from an earlier load
		// do not linger alongside the new ones.
		if(CateEntity.fenlei!=null){
			CateEntity.fenlei.clear();
			CateEntity.fenleiid.clear();
			}
		new Thread(runnable).start();
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	/**
	 * Fetches the category tree off the main thread, then on the main thread closes the dialog and
	 * rebinds the first-level popup list to the freshly filled catenames.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			initcate();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null)
						dialog.dismiss();
					cateAdapter = new ArrayAdapter<String>(ProductsAndQiuGouActivity.this,
							R.layout.sc_list_item,catenames);
					category.setAdapter(cateAdapter);
					category.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// Any first-level pick resets the subcategory label and the sort
							// order. Position 0 ("全部") drops the category filter and disables the
							// subcategory selector. Any other position loads that category's
							// subcategories and selects the matching entry in GlobalValue.cates.
							t3. setText("全部");
							order=0;
							
							if(position>0){
								gj_marker2=position+1;
								categoryname.setText(parent.getItemAtPosition(position).toString());
								t3.setClickable(true);
								gj_marker3=0;
								gj_marker=1;
								setadapter2(parent.getItemAtPosition(position).toString());
							
								// The indexes line up because initcate appends each category to
								// catenames and GlobalValue.cates in the same step, after the same
								// leading "全部" entry.
								currentCate=GlobalValue.cates.get(position);
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							}else{

								categoryname.setText("产品分类");
								currentCate=null;
								t3.setClickable(false);
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							}
							// Every selection, including "全部", restarts the product list with the
							// new filter.
							onRefresh(item_list_view);
						}
					});
				}
			});
		}
	};

	/**
	 * gj_marker becomes 1 once a real category is chosen, and gj_marker3 holds the index of the
	 * chosen subcategory (0 for all). initkfc reads both when it builds the query.
	 */
	int gj_marker=0,gj_marker2=0,gj_marker3=0;
	/**
	 * Runs on a background thread. The previous lists are replaced only when the server reports
	 * flag "1" with a non-empty info array; otherwise they are left as they were. For each
	 * category, the subcategory names and ids are built as parallel lists with a leading "全部"/"0"
	 * pair, and a subcategory that fails to parse adds empty strings so the two lists stay aligned
	 * by index.
	 */
	public void initcate(){

		String urlAdd = "http://www.labour-media.example/laobao/app/appapi.php?apitype=sort";

		System.out.println(urlAdd);
		try {
			String jsonstr = HttpAccUtils.getRequest(urlAdd);
			JSONObject object=new JSONObject(jsonstr);
			recmsg=object.getString("flag");
			if("1".equals(recmsg)){
				recmsg="1";
				JSONArray array = object.getJSONArray("info");
				if(array.length()>0){
					catenames.clear();
					GlobalValue.cates.clear();
					catenames.add("全部");
					CateEntity allEntity=new CateEntity();
					allEntity.id=0;
					allEntity.name="全部";
					GlobalValue.cates.add(allEntity);
				}

				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = (JSONObject) array.get(i);
						String cat=obj.getString("sort");
						// A non-numeric sid throws here, before anything is added, so that
						// category is skipped entirely.
						int id=Integer.parseInt(obj.getString("sid"));
						cateEntity=new CateEntity();
						cateEntity.id=id;
						cateEntity.name=cat;
						catenames.add(cat);
						GlobalValue.cates.add(cateEntity);
						ArrayList<String> alist=new ArrayList<String>();
						ArrayList<String> alistid=new ArrayList<String>();
						// A category without an "item" array throws here after it has already been
						// added to catenames, so it still appears in the popup but has no
						// subcategory entries.
						JSONArray array1=obj.getJSONArray("item");
						if(array1!=null){
							boolean isFirst=true;
							for(int j=0;j<array1.length();j++){
								try{
									JSONObject obj1 = (JSONObject) array1.get(j);
									if(isFirst){
										isFirst=false;
										alistid.add("0");
										alist.add("全部");
									}
									alistid.add(obj1.getString("sid"));
									alist.add(obj1.getString("sort"));
								}catch(Exception e){
									
									alistid.add("");
									alist.add("");
									e.printStackTrace();
								}
							}
							CateEntity.fenlei.put(cat,alist);
							CateEntity.fenleiid.put(obj.getString("sid"),alistid);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}


		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Looks up subcategory names by the category's display name. Their positions match the id list
	 * stored under the category's sid, which lets gj_marker3 be used as an index into either list.
	 */
	private void setadapter2(String cate){
		catenames2=CateEntity.getfenli2(cate);
		cateAdapter2 = new ArrayAdapter<String>(this,
				R.layout.sc_list_item,catenames2);
		category1.setAdapter(cateAdapter2);
		category1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if(position>0){
					t3.setText(parent.getItemAtPosition(position).toString());	
					gj_marker3=position;
					if (mCatePopupWindow2!= null) {
						mCatePopupWindow2.dismiss();
					}

				}else{
					gj_marker3=0;
					t3. setText("全部");
					if (mCatePopupWindow2 != null) {
						mCatePopupWindow2.dismiss();
					}
				}
				onRefresh(item_list_view);
			}});

	}


	/**
	 * Builds the product query and parses it off the main thread. Errors yield an empty list, and
	 * items that fail to parse are dropped. Example: currentCate id 5 with gj_marker3 = 2 appends
	 * "&sid=5&tsid=" followed by the id at index 2 of that category's id list, which is its second
	 * real subcategory because index 0 holds "0"; "&order=" comes last.
	 */
	public ArrayList<ItemsEntity> initkfc(int start){

		String urlAdd = "http://www.labour-media.example/laobao/app/appapi.php?apitype=queryPro"+"&pagesize=10&start="+start;

		if(currentCate!=null){
			urlAdd+="&sid="+currentCate.id;
			if(gj_marker==1&&gj_marker3!=0){
				urlAdd+="&tsid="+CateEntity.getfenliid2(currentCate.id+"").get(gj_marker3);
			}
		}
		urlAdd+="&order="+order;
		System.out.println(urlAdd);
		ArrayList<ItemsEntity> alist=new ArrayList<ItemsEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(urlAdd);
			JSONObject object=new JSONObject(jsonstr);
			recmsg=object.getString("flag");
			if("1".equals(recmsg)){
				recmsg="1";
				JSONArray array = object.getJSONArray("info");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = (JSONObject) array.get(i);
						String cont="";
						// A null description becomes an empty string, so both the constructor and
						// decp get a non-null value.
						if(!obj.isNull("decp")){
							cont=obj.getString("decp");
						}
						ItemsEntity itemE=new ItemsEntity(obj.getString("pid"), obj.getString("name"),obj.getString("img"), cont,obj.getString("uid"));
						itemE.price=obj.getString("price");
						itemE.decp=cont;
						alist.add(itemE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}


		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return alist;
	}


	/**
	 * Same request-and-parse pattern as initkfc for postings; a category filter is appended only
	 * when cate is non-empty.
	 */
	public ArrayList<TextTimeEntity> initnews(int start){

		String urlAdd = "http://www.labour-media.example/laobao/app/appapi.php?apitype=queryFabu"+"&pagesize=15&start="+start;
		if(cate!=null&&cate.length()>0){
			urlAdd+="&sid="+cate;
		}
		System.out.println(urlAdd);
		ArrayList<TextTimeEntity> alist=new ArrayList<TextTimeEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(urlAdd);
			JSONObject object=new JSONObject(jsonstr);
			recmsg=object.getString("flag");
			if("1".equals(recmsg)){
				recmsg="1";
				JSONArray array = object.getJSONArray("info");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = (JSONObject) array.get(i);
						String cont="";
						if(!obj.isNull("decp")){
							cont=obj.getString("decp");
						}
						// entity is reset for each posting so that the catch block adds only the
						// posting from this pass. x counts the images read before any failure. For
						// example, if img3 is missing, x ends at 2 and the posting is still added
						// with img1 and img2, which limits the extras passed on a click.
						entity=null;
						entity=new TextTimeEntity(obj.getString("uid"), obj.getString("name"),obj.getString("time"));
						entity.cont=cont;
						entity.tel=obj.getString("tel");
						entity.img1=obj.getString("img1");
						entity.x++;
						entity.img2=obj.getString("img2");
						entity.x++;
						entity.img3=obj.getString("img3");
						entity.x++;
						entity.img4=obj.getString("img4");
						entity.x++;
						entity.img5=obj.getString("img5");
						entity.x++;
						alist.add(entity);
					} catch (Exception e) {
						e.printStackTrace();
						if(entity!=null) alist.add(entity);
					}
				}
			}


		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return alist;
	}

	/**
	 * Stops both the refresh and the load-more indicators, since the caller does not track which
	 * one started the fetch.
	 */
	private void onLoad(XListView xlistview) {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}
	/**
	 * Reads page when the thread starts, so the counter must be set before the thread is launched.
	 * On the main thread it appends to newpList, creates the adapter on the first non-empty result
	 * and otherwise notifies it. An empty result, including a load-more past the last item, shows
	 * a toast and leaves the list unchanged.
	 */
	Runnable runnable_items = new Runnable() {
		@Override
		public void run() {
			final ArrayList<ItemsEntity> list=initkfc(page);

			handler.post(new Runnable() {
				@Override
				public void run() {

					if (dialog != null)
						dialog.dismiss();
					if(list!=null&&list.size()>0){
						newpList.addAll(list);
						if(adapter==null){

							adapter=new ItemsAdapter(ProductsAndQiuGouActivity.this, R.layout.items_item, newpList, item_list_view);

							item_list_view.setAdapter(adapter);
						}else adapter.notifyDataSetChanged();
					}else Toast.makeText(ProductsAndQiuGouActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
					onLoad(item_list_view);
				}
			});
		}
	};

	/**
	 * Mirrors runnable_items for the postings list, using page2 and newsList.
	 */
	Runnable runnable_news = new Runnable() {
		@Override
		public void run() {
			final ArrayList<TextTimeEntity> list=initnews(page2);

			handler.post(new Runnable() {
				@Override
				public void run() {

					if (dialog != null)
						dialog.dismiss();
					if(list!=null&&list.size()>0){
						newsList.addAll(list);
						if(adapter2==null){
							adapter2=new TextTimeAdapter(ProductsAndQiuGouActivity.this, R.layout.text_time_item, newsList);
							newplistView.setAdapter(adapter2);
						}else adapter2.notifyDataSetChanged();
					}else Toast.makeText(ProductsAndQiuGouActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
					onLoad(newplistView);
				}
			});
		}
	};
	/**
	 * Clears the matching list and notifies its adapter before starting the fetch, so stale rows
	 * disappear at once and the new results are not appended after old ones.
	 */
	@Override
	public void onRefresh(XListView view) {
		if(view.equals(item_list_view)){
			page=0;
			newpList.clear();
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			new Thread(runnable_items).start();
		}else{
			page2=0;
			newsList.clear();
			if(adapter2!=null)
				adapter2.notifyDataSetChanged();
			new Thread(runnable_news).start();
		}

	}
	/**
	 * Advances only the counter of the list that was scrolled; results are appended by the
	 * runnable.
	 */
	@Override
	public void onLoadMore(XListView view) {
		if(view.equals(item_list_view)){
			page++;
			new Thread(runnable_items).start();
		}else{
			page2++;
			new Thread(runnable_news).start();
		}
	}
	/*
	 * 双击返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only arms a 2.5-second window and shows a hint; a second press
		// inside it finishes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!clickedOnce){
				clickedOnce=true;
				Toast.makeText(ProductsAndQiuGouActivity.this, "再按一次退出劳保传媒", Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						clickedOnce=false;
					}
				}, 2500);
			}else{
				finish();
				System.exit(0);
			}
		}
		// The back key is always consumed here, so the default back handling never runs.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	@Override

	public void onItemSelected(AdapterView<?> parent, View v, int position, long arg) {
		switch(v.getId()){
		case R.id.gj_spinner:
			Toast.makeText(ProductsAndQiuGouActivity.this,"选中"+position, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
}
