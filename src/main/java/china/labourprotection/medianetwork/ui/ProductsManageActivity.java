/*
 * Lets a shop user manage their products: it loads a paged product list from a remote API, filters
 * it by status, and sends delete or shelve actions for the selected items. A background thread
 * runs each network call, and the main-thread Handler posts the results back before any list or
 * widget is touched. Two lists are kept: newpListQB holds every item fetched so far, and newpList
 * is the filtered view shared with the adapter. Category and subcategory popups set currentCate
 * and gj_marker3, which initkfc turns into query filters on the next refresh.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsSelAdapter;
import china.labourprotection.medianetwork.entities.CateEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives list pull-to-refresh and load-more callbacks through XListView.IXListViewListener and
 * handles every button tap in onClick.
 */
public class ProductsManageActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener{
	// 下拉列表
	private XListView newplistView;
	/**
	 * Created on the first non-empty load and reused afterwards; its delids hold the ids the user
	 * has ticked.
	 */
	private ItemsSelAdapter adapter;
	/**
	 * Backs the adapter, so it must only be changed on the main thread, followed by a notify call.
	 */
	private ArrayList<ItemsEntity> newpList = new ArrayList<ItemsEntity>();
	/**
	 * Every item fetched since the last refresh, whatever its status; the spinner filters are
	 * rebuilt from it.
	 */
	private ArrayList<ItemsEntity> newpListQB = new ArrayList<ItemsEntity>();
	private Handler handler = new Handler();
	/**
	 * Page number sent as the start parameter; onRefresh resets it to 0 and onLoadMore increments
	 * it.
	 */
	int page;
	private ArrayAdapter<String> cateAdapter;
	private ArrayList<String> catenames = new ArrayList<String>();
	private PopupWindow mCatePopupWindow;
	private LayoutInflater mInflater;
	private ListView category;
	private View cateview;
	private TextView items_title;
	
	private Spinner timesel;
	private ArrayAdapter<String> cateAdapter2;
	private ArrayList<String> catenames2 = new ArrayList<String>();
	private PopupWindow mCatePopupWindow2;
	private View cateview1;
	private ListView category1;
	
	TextView add;
	TextView pro_txt;
	TextView sale_txt;
	TextView del;
	String keyWord;
	/**
	 * Spinner selection: 0 shows all items, 1 shows status "2" items, 2 shows status "1" items; it
	 * also picks the dialog text and the API action.
	 */
	int mode;
	/**
	 * Set on the first tap of the to-top button and cleared one second later, so a second tap
	 * inside that window scrolls up.
	 */
	boolean toponce=false;
	EditText et_search;
	LinearLayout search_button;
	private LinearLayout top_search;
	private TextView search_cancle;
	private TextView search;
	RelativeLayout R1;
	RelativeLayout totop;
	private ProgressDialog dialog;
	CateEntity currentCate;
	String gj_uid;
	/**
	 * False means the next load result replaces both lists instead of being appended
	 * (pull-to-refresh); the load sets it back to true.
	 */
	boolean xiala_marker=true;
	/**
	 * Becomes 1 once any subcategory is picked; together with a non-zero gj_marker3 it adds the
	 * tsid filter.
	 */
	int gj_marker=0;
	int gj_marker2=0;
	/**
	 * Index into the current category's subcategory list; 0 is the prepended "all" entry, so no
	 * tsid filter is sent.
	 */
	int gj_marker3=0;
	/**
	 * API action chosen in the confirm dialog and read by runnable_getdel on its worker thread.
	 */
	String apitype;
	private String recmsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_manage);
		// Views must be bound before initData and initView use them.
		findViewById();
		initData();
		initView();
	}

	private void findViewById() {
		mInflater = getLayoutInflater();	
		newplistView = (XListView) findViewById(R.id.newplistView);
		items_title = (TextView) findViewById(R.id.items_title);
		
		cateview1 = mInflater.inflate(R.layout.gj_tanchu_listview, null);
		category1= (ListView) cateview1.findViewById(R.id.gj_category1);
		add = (TextView) findViewById(R.id.add);
		pro_txt = (TextView) findViewById(R.id.pro_txt);
		cateview = mInflater.inflate(R.layout.category_pop, null);
		category = (ListView) cateview.findViewById(R.id.category);
		
		timesel = (Spinner) findViewById(R.id.timesel);
		sale_txt = (TextView) findViewById(R.id.sale_txt);
		del = (TextView) findViewById(R.id.del);
		et_search = (EditText) findViewById(R.id.et_search);
		search_button = (LinearLayout) findViewById(R.id.search_button);
		top_search =(LinearLayout)findViewById(R.id.top_search);
		search_cancle=(TextView) findViewById(R.id.search_cancle);
		search=(TextView) findViewById(R.id.search);
		totop=(RelativeLayout) findViewById(R.id.totop);
		
		// Clears the shared subcategory maps so initcate rebuilds them from fresh data.
		if(CateEntity.fenlei!=null){
			CateEntity.fenlei.clear();
			CateEntity.fenleiid.clear();
		}
	}
	/**
	 * Sets up the list callbacks and the status spinner, then starts the first page load behind a
	 * progress dialog.
	 */
	private void initData() {
		newplistView.setXListViewListener(this);
		newplistView.setPullRefreshEnable(true);
		newplistView.setPullLoadEnable(true);
		
		
		String title=getIntent().getStringExtra("title");
		if(title!=null)	items_title.setText(title);
		
		final String[] viptime_array = {"删除商品", "上架商品", "下架商品"};
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
				this, R.layout.spinner_down_item,
				viptime_array);
		adapter1.setDropDownViewResource(R.layout.spinner_down_item);
		timesel.setAdapter(adapter1);
		timesel.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilds the shown list from newpListQB each time, so switching filters never
				// loses items already fetched.
				newpList.clear();
				ArrayList<ItemsEntity>  list=new ArrayList<ItemsEntity>();
				// 设置mList
				switch (parent.getSelectedItemPosition()) {
				case 0:// 删除商品
					sale_txt.setText(viptime_array[0]);
						mode=0;
							newpList.addAll(newpListQB);
							if(adapter!=null) adapter.notifyDataSetChanged();
					break;
				case 1://上架
						sale_txt.setText(viptime_array[1]);
						mode=1;
						for(int i=0;i<newpListQB.size();++i){
							// Example: items with status "1","2","2" leave two rows in mode 1 and
							// one row in mode 2.
							if(newpListQB.get(i).marker.equals("2")){
								list.add(newpListQB.get(i));
							}
						}
						newpList.addAll(list);
						if(adapter!=null) adapter.notifyDataSetChanged();
					break;
				case 2://下架
					sale_txt.setText(viptime_array[2]);
					mode=2;
					for(int i=0;i<newpListQB.size();++i){
						if(newpListQB.get(i).marker.equals("1")){
							list.add(newpListQB.get(i));
						}
					}
					newpList.addAll(list);
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		// Dismissed by the load runnable once the result is posted, or by onDestroy.
		dialog = ProgressDialog.show(this, null, "读取数据中，请稍后...");
		new Thread(runnable).start();
	}

	private void initView() {
		add.setOnClickListener(this);
		del.setOnClickListener(this);

		pro_txt.setOnClickListener(this);
		search_button.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search.setOnClickListener(this);
		totop.setOnClickListener(this);
		newplistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity window.
		if(dialog!=null) dialog.dismiss();
		// Resets shared location selection values in GlobalValue when the screen closes.
		GlobalValue.LonSel=-1;
		GlobalValue.LatSel=-1;
		GlobalValue.LocSel="";
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.totop:
			// 一秒内点击两次回到顶部
			if(toponce){
				newplistView.setSelection(0);
				toponce=false;
			}else{
				toponce=true;
				handler.postDelayed(new Runnable(){
					public void run() {
						toponce=false;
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
			Intent intent=new Intent(this,SearchProductsActivity.class);
			intent.putExtra("keyWord",et_search.getText().toString());
			intent.putExtra("marker", 1);
			startActivity(intent);
			break;
		case R.id.pro_txt:
			// Shows the category popup centred over R.id.lay; its list is filled by runnable_cate
			// after categories load.
			if(GlobalValue.cates.size()>=0){
				mCatePopupWindow = new PopupWindow(cateview,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);
				mCatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mCatePopupWindow.setOutsideTouchable(true);
				mCatePopupWindow.setTouchable(true);
				mCatePopupWindow.showAtLocation((View) findViewById(R.id.lay),
						Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.loc:
			Intent intent3=new Intent(this,LocMapActivity.class);
			startActivity(intent3);
			break;
		case R.id.del:
			// Nothing happens until at least one item is ticked in the adapter.
			if(adapter!=null&&adapter.delids.size()>0){
				String alertTitle;
				String alertCont;
				switch(mode){
				case 0:
					alertTitle="删除";
					alertCont="确认删除选中的发布项吗？";
					break;
				case 1:
					alertTitle="上架";
					alertCont="确认上架选中的发布项吗？";
					break;
				default:
					alertTitle="下架";
					alertCont="确认下架选中的发布项吗？";
					break;
				}
				// When the adapter is in selection mode, ask for confirmation; otherwise switch it
				// into selection mode and redraw the rows.
				if(adapter.deling){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(alertTitle)
							.setMessage(alertCont);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Mode 0 deletes; modes 1 and 2 both use the shelve action,
									// and getdel appends the mode as the type parameter.
									switch(mode){
									case 0:
										apitype="delpro";
										break;
									case 1:
										apitype="downpro";
										break;
									default:
										apitype="downpro";
										break;
									}
									// Runs on a worker thread because getdel makes a blocking HTTP
									// request.
									new Thread(runnable_getdel).start();
									dialog.dismiss();
								}
							}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}else{
					adapter.deling=true;
					adapter.notifyDataSetInvalidated();
				}
			}
			break;
		case R.id.add:
			Intent intent2=new Intent(this,AddItemActivity.class);
			startActivity(intent2);
			break;
		}
	}

	/**
	 * XListViewListener接口
	 */
	private void onLoad( XListView mXListView) {
		// Stops both the refresh header and the load-more footer, whichever one is active.
		mXListView.stopRefresh();
		mXListView.stopLoadMore();
		mXListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh(XListView mXListView) {
		// Clears the selection and the lists, then reloads page 0; xiala_marker=false makes the
		// result replace the lists even if other data arrived in between.
		page=0;
		newpList.clear();
		newpListQB.clear();
		if(adapter!=null){
			adapter.delids.clear();
			xiala_marker=false;
			adapter.notifyDataSetChanged();
		}
		new Thread(runnable).start();
	}

	@Override
	public void onLoadMore(XListView mXListView) {
		if(adapter!=null) adapter.notifyDataSetChanged();
		// The next page is appended, because xiala_marker is true and the runnable adds to the
		// existing lists.
		page++;
		xiala_marker=true;
		new Thread(runnable).start();
		// Ends the footer animation at once; the runnable calls onLoad again when data arrives.
		onLoad(mXListView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(adapter!=null){
			if(newpList!=null&&newplistView!=null){
				// Redraws rows in case items changed while another screen was on top.
				adapter.notifyDataSetInvalidated();
				newplistView.invalidate();
			}
		}
		// Reloads categories on every resume, so the category popup stays current after returning
		// from another screen.
		new Thread(runnable_cate).start();
	}
	
	
	Runnable runnable_getdel=new Runnable(){
		@Override
		public void run(){
			// Joins the ticked ids with "-", e.g. ids 12, 15, 20 become "12-15-20" for the pid
			// parameter.
			StringBuffer ids=new StringBuffer();
			for(int i=0;i<adapter.delids.size();i++){
				if(i>0)	ids.append("-");
				ids.append(adapter.delids.get(i));
			}
			getdel(apitype,ids.toString());
			// After the request finishes, a full refresh on the main thread reloads the list and
			// clears the selection.
			handler.post(new Runnable() {
				@Override
				public void run(){
					onRefresh(newplistView);
				}
			});
		}
	};
	Runnable runnable_cate=new Runnable(){
		@Override
		public void run(){
			initcate();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Built after initcate finishes, so catenames already holds the "all" entry
					// followed by each category name.
					cateAdapter = new ArrayAdapter<String>(
							ProductsManageActivity.this,
							R.layout.sc_list_item, catenames);
					category.setAdapter(cateAdapter);
					category.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// Position 0 is the "all" entry; any other position also indexes
							// GlobalValue.cates, since initcate fills both lists in the same
							// order.
							if (arg2 > 0) {
								pro_txt.setText(arg0.getItemAtPosition(arg2)
										.toString());
								// A new top category drops any earlier subcategory choice, so no
								// tsid is sent until a subcategory is picked.
								gj_marker3=0;
								gj_marker2 = arg2+1;
								setadapter2(arg0.getItemAtPosition(arg2).toString());
								currentCate = GlobalValue.cates.get(arg2);
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
							} else {
								// Choosing "all" removes the category filter and reloads at once.
								pro_txt.setText("产品分类");
								currentCate = null;
								if (mCatePopupWindow != null) {
									mCatePopupWindow.dismiss();
								}
								onRefresh(newplistView);
							}
						}
					});
				}
			});
			
		}
	};
	
	/**
	 * 加载列表数据
	 */
	Runnable  runnable=new Runnable() {
		@Override
		public void run() {
			// Network fetch happens here on the worker thread; only the posted block below touches
			// views and lists.
			final ArrayList<ItemsEntity> arrayList = initkfc(page);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// An empty page (no more data or a failed request) only shows a toast and
					// leaves the current rows as they are.
					if (arrayList != null && arrayList.size() > 0) {
						// 下拉刷新
						if(!xiala_marker){
							newpList.clear();
							newpListQB.clear();
							xiala_marker=true;
						}
						newpList.addAll(arrayList);
						newpListQB.addAll(arrayList);
						if (adapter == null) {
							adapter = new ItemsSelAdapter(ProductsManageActivity.this,
									R.layout.items_sel_item, newpList,newplistView);
							// A new adapter starts in selection mode, so the first delete tap
							// opens the confirm dialog directly.
							adapter.deling=true;
							newplistView.setAdapter(adapter);
						} else {
							ArrayList<ItemsEntity>  list=new ArrayList<ItemsEntity>();
							// 设置mList
							if(mode ==0){
								adapter.notifyDataSetChanged();
							}else if(mode==1){
								// Re-applies the active filter to the merged newpListQB, so newly
								// fetched items are filtered too; newpList ends up holding only
								// the matching items.
								for(int i=0;i<newpListQB.size();++i){
									newpList.clear();
									if(newpListQB.get(i).marker.equals("2")){
										list.add(newpListQB.get(i));
									}
								}
								newpList.addAll(list);
								adapter.notifyDataSetChanged();
							}else if(mode==2){
								for(int i=0;i<newpListQB.size();++i){
									newpList.clear();
									if(newpListQB.get(i).marker.equals("1")){
										list.add(newpListQB.get(i));
									}
								}
								newpList.addAll(list);
								adapter.notifyDataSetChanged();
							}
						}
					} else {
						Toast.makeText(ProductsManageActivity.this, "未获取到数据", Toast.LENGTH_SHORT)
								.show();
					}
					// Always stops the refresh and load indicators, whether or not data arrived.
					onLoad(newplistView);
				}
			});
		}
	};

	/**
	 * Fetches one page of this user's products and returns the parsed items, or an empty list if
	 * the request or the top-level parse fails.
	 */
	public ArrayList<ItemsEntity> initkfc(int page) {
		String url = "http://www.shop-api.example/laobao/app/appapi.php?apitype=queryProByShop&status=2&pagesize=10&start="
				+ page + "&uid="+UserInfo.userId;
		if (currentCate != null) {
			url += "&sid=" + currentCate.id;
			// Example: a category with sid 5 and gj_marker3 2 adds the third id from that
			// category's subcategory id list as tsid.
			if(gj_marker == 1&&gj_marker3!=0){
				url+="&tsid="+ CateEntity.getfenliid2(currentCate.id+"").get(gj_marker3);
			}
		}
		System.out.println(url);
		ArrayList<ItemsEntity> arrayList=new ArrayList<ItemsEntity>();
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			// Only flag "1" counts as success; any other flag returns the empty list.
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String cont="";
						// A missing or null decp becomes an empty description instead of failing
						// the item.
						if(!jsonObject.isNull("decp")){
							cont=jsonObject.getString("decp");
						}
						ItemsEntity entity=new ItemsEntity(
								jsonObject.getString("pid"),
								jsonObject.getString("name"),
								jsonObject.getString("img"),
								cont,
								jsonObject.getString("uid")
								);	
						entity.price=jsonObject.getString("price");
						entity.decp=cont;
						// The status value is stored in marker, which the spinner filters compare
						// with "1" and "2".
						entity.marker=jsonObject.getString("status");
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
	 * Sends the delete or shelve request for the joined ids and reports a non-success flag with a
	 * toast.
	 */
	private void getdel(String  apitype,String ids) {
		String url = "http://www.shop-api.example/laobao/app/appapi.php?apitype=" + apitype
				+ "&pid=" + ids;
		// Mode 0 deletes with no type; modes 1 and 2 add type, e.g. mode 2 and ids "12-15" send
		// apitype=downpro&pid=12-15&type=2.
		if(mode>0)	url+="&type="+mode;
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			System.out.println(object.toString());
			String recmsg = object.getString("flag");
			if (!"1".equals(recmsg)) {
				// The toast is posted to the main thread because this method runs on a worker
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ProductsManageActivity.this, "处理过程中遇到问题,操作失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			// Network or parse errors are only printed, so the user sees no message, and the list
			// refresh still follows.
			e.printStackTrace();
		}
	}
	
	/**
	 * 分类列表
	 */
	public void initcate() {
		String url = "http://www.shop-api.example/laobao/app/appapi.php?apitype=sort";
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			recmsg = object.getString("flag");
			if ("1".equals(recmsg)) {
				recmsg = "1";
				JSONArray jsonArray = object.getJSONArray("info");
				// The old lists are replaced only when the response has categories, so an empty
				// answer keeps the previous ones.
				if (jsonArray.length() > 0) {
					catenames.clear();
					GlobalValue.cates.clear();
					// The "all" entry at index 0 with id 0 shifts each category to index i+1 in
					// both lists, which the popup click handler relies on.
					catenames.add("全部");
					CateEntity item0 = new CateEntity();
					item0.id = 0;
					item0.name = "全部";
					GlobalValue.cates.add(item0);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String cate = jsonObject.getString("sort");
						int cid = Integer.parseInt(jsonObject.getString("sid"));
						CateEntity kFCCate = new CateEntity();
						kFCCate.id = cid;
						kFCCate.name = cate;
						catenames.add(cate);
						// If the item array below is missing, the category stays listed but gets
						// no subcategory entries.
						GlobalValue.cates.add(kFCCate);
					
						ArrayList<String> alist = new ArrayList<String>();
						ArrayList<String> alistid = new ArrayList<String>();
						JSONArray jsonArray1 = jsonObject.getJSONArray("item");
						if (jsonArray1 != null) {
							boolean first=true;
							for (int j = 0; j < jsonArray1.length(); j++) {
								try {
									JSONObject jsonObject1 = (JSONObject) jsonArray1.get(j);
									// An "all" entry with id "0" goes first only when the category
									// has at least one subcategory.
									if(first){
										alistid.add("0");
										alist.add("全部");
										first=false;
									}
									alistid.add(jsonObject1.getString("sid"));
									alist.add(jsonObject1.getString("sort"));
								} catch (Exception e) {
									// Empty placeholders keep names and ids at matching indices
									// when a subcategory entry fails to parse.
									alistid.add("");
									alist.add("");
									e.printStackTrace();
								}
							}
							CateEntity.fenlei.put(cate, alist);
							CateEntity.fenleiid.put(jsonObject.getString("sid"), alistid);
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
	 * Opens the subcategory popup for the chosen category name, replacing the category popup.
	 */
	private void setadapter2(String cate) {
		catenames2 = CateEntity.getfenli2(cate);
		cateAdapter2 = new ArrayAdapter<String>(ProductsManageActivity.this,
				R.layout.sc_list_item, catenames2);
		category1.setAdapter(cateAdapter2);
		category1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				gj_marker=1;
				gj_marker3=arg2;
				// Subcategory ids are looked up by the category id, so currentCate must already be
				// set, which the category click does before this list can be tapped.
				String tsid = CateEntity.getfenliid2(currentCate.id+"").get(gj_marker3);
				pro_txt.setText(arg0.getItemAtPosition(arg2).toString());
				if (mCatePopupWindow2 != null) {
					mCatePopupWindow2.dismiss();
				}
				onRefresh(newplistView);
			}
		});
		if (mCatePopupWindow2 != null) {
			mCatePopupWindow2.dismiss();
		}
		// Needs mCatePopupWindow to exist; this holds because it is only called from that popup's
		// item click.
		mCatePopupWindow.dismiss();
		mCatePopupWindow2 = new PopupWindow(cateview1,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);
		mCatePopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mCatePopupWindow2.setOutsideTouchable(true);
		mCatePopupWindow2.setTouchable(true);
		mCatePopupWindow2.showAtLocation((View) findViewById(R.id.lay),
				Gravity.CENTER, 0, 0);
	}
}
