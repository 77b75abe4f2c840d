/*
 * Shows the signed-in user's profile page and sends each menu row to its screen. onCreate restores
 * the user id and type into the shared static UserInfo, binds the rows and makes this activity
 * their click listener. onClick sends signed-out users to LoginActivity and otherwise opens the
 * chosen screen. Each onResume either starts a worker thread that fetches the profile and posts
 * the masked phone and avatar back through handler, or shows the login prompt. The product rows
 * show only when UserInfo.type is above 1, and the back key needs two presses within 2.5 seconds
 * to exit.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;
import china.labourprotection.medianetwork.widget.RoundAngleSquarImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * 我的信息
 */

public class MyActivity extends Activity implements View.OnClickListener {

	private LayoutInflater mInflater;
	private RelativeLayout my_zuji,my_data, up_products,my_shoucang, settings, person,pm,fabuqiugou,qiugou_info;
	private TextView personal_state, personal_area; // 状态、地址
	private RoundAngleSquarImageView personal_head_img;
	private InputMethodManager manager;//软键盘管理类
	private JSONObject jsonObject;
	private PopupWindow mPopupWindow;
	private View popupView, grey_board;
	private TextView msgnum2;
	/**
	 * Set by the first back press and cleared 2500 ms later; a second press while it is true
	 * exits.
	 */
	private boolean clickedOnce=false; // 离开应用


	/**
	 * Created with the activity on the main thread, so runnables posted to it from the fetch
	 * thread may touch views.
	 */
	private Handler handler = new Handler();
	private AsyncBitmapLoader asyncImageLoader=AsyncBitmapLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		// Restores the two UserInfo statics written in onSaveInstanceState, so a recreated
		// activity keeps its id and account type; a missing key leaves the current value.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("userid") != null) {
				UserInfo.userId = savedInstanceState.getString("userid");
			}
			if (savedInstanceState.containsKey("type")) {
				UserInfo.type = savedInstanceState.getInt("type");
			}
		}

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Views must be bound before initView, which sets visibility and listeners on them.
		findViewById();
		initView();
	}

	/**
	 * 获取id
	 */
	protected void findViewById() {
		mInflater = getLayoutInflater();


		my_zuji=(RelativeLayout) findViewById(R.id.my_zuji);
		up_products = (RelativeLayout) findViewById(R.id.up_products);
		my_data = (RelativeLayout) findViewById(R.id.my_data);
		my_shoucang=(RelativeLayout) findViewById(R.id.my_shoucang);
		settings = (RelativeLayout) findViewById(R.id.settings);
		person = (RelativeLayout) findViewById(R.id.person);

		fabuqiugou=(RelativeLayout) findViewById(R.id.fabuqiugou);
		qiugou_info=(RelativeLayout) findViewById(R.id.qiugou_info);

		pm = (RelativeLayout) findViewById(R.id.pm);


		personal_state = (TextView) findViewById(R.id.personal_state);
		personal_area = (TextView) findViewById(R.id.personal_area);
		personal_head_img = (RoundAngleSquarImageView) findViewById(R.id.personal_head_img);

	}

	/**
	 * 控件点击事件
	 */
	protected void initView() {
			// Type 1 hides product management and upload; onResume repeats this for every type at
			// or below 1 and shows the rows otherwise.
			if(UserInfo.type==1){
				pm.setVisibility(View.GONE);
				up_products.setVisibility(View.GONE);
			}
		my_zuji.setOnClickListener(this);
		my_data.setOnClickListener(this);
		up_products.setOnClickListener(this);
		person.setOnClickListener(this);
		settings.setOnClickListener(this);
		my_shoucang.setOnClickListener(this);
		fabuqiugou.setOnClickListener(this);
		qiugou_info.setOnClickListener(this);

		pm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Treated as signed out only when userState is not positive and userId is null or empty;
		// any click then opens LoginActivity instead of the row's screen.
		if (UserInfo.userState <= 0
				&& (UserInfo.userId == null || UserInfo.userId.length() < 1)) { // 未登录
			System.out.println("登录");
			Intent requestIntent = new Intent(this, LoginActivity.class);
			startActivity(requestIntent);
		} else {
		switch (v.getId()) {
			// person has no body of its own, so it falls through and opens the same profile editor
			// as my_data.
			case R.id.person:

			case R.id.my_data: // 个人资料
				Intent it = null;
				// Type 1 edits personal details; any other type edits business details.
				if (UserInfo.type == 1) {
					it = new Intent(this, ChangePersonInfoActivity.class);
				} else {
					it = new Intent(this, ChangeBusInfoActivity.class);
				}
				startActivity(it);
				break;
			case R.id.my_zuji: //我的足迹
				Intent intent = new Intent(this, MyZujisActivity.class);
				startActivity(intent);
				break;
			case R.id.my_shoucang: //我的收藏
				Intent intent_shou = new Intent(this, MyShouCangActivity.class);
				startActivity(intent_shou);
				break;
				case R.id.fabuqiugou: //发布求购
					Intent fabuqiugou = new Intent(this, FaBuQiuGouctivity.class);
					startActivity(fabuqiugou);
					break;
				case R.id.qiugou_info: //我的求购信息
					Intent qiugou_info = new Intent(this, MyQiuGouInfoActivity.class);
					startActivity(qiugou_info);
					break;

			case R.id.pm: //商品管理
				Intent pm = new Intent(this, ProductsManageActivity.class);
				pm.putExtra("title","商品管理");
				startActivity(pm);
				break;
			case R.id.up_products: // 发布产品
				Intent uprequestIntent = new Intent(this, AddItemActivity.class);
				startActivity(uprequestIntent);
				break;

			case R.id.settings: // 设置
				Intent requestIntent = new Intent(this, SettingsActivity.class);
				startActivity(requestIntent);
				break;

		}}
	}

	/**
	 * 里面的类实现二次确认返回，退出程序
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The first back press shows a toast and arms clickedOnce; a second press within 2500 ms
		// finishes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!clickedOnce){//第一次按后退键
				clickedOnce = true;
				Toast.makeText(getApplicationContext(), "再按一次退出劳保传媒", Toast.LENGTH_SHORT).show();
				//用Handler来控制，在2.5秒内再按后退即退出应用
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						clickedOnce = false;
					}
				}, 2500);
			}else{
				finish();
				System.exit(0);
			}
		}
		// Consumes every back press so the default back handling never runs; other keys go to the
		// superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * 获取信息
	 */
	private void getInfo() {
		// Runs on the worker thread started from onResume; a network or JSON error is printed, and
		// only fields assigned before the failing key are updated in UserInfo.
		try {

			String url_type = "userinfo_get";
			// Type 2 is a company account and uses the company endpoint; every other type uses the
			// user endpoint.
			if (UserInfo.type == 2) {//企业
				url_type = "compinfo_get";
			}
			System.out.println("UserInfo.userId:"+UserInfo.userId);
			// 请求获取用户信息
			String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=" + url_type + "&uid="
					+ UserInfo.userId;

			JSONObject jsonObject = new JSONObject(HttpAccUtils
					.getRequest(url));
			System.out.println(jsonObject.toString());
			// Fields are copied only for flag "1"; phone and name are required, while img is
			// copied only when present and not null.
			if ("1".equals(jsonObject.getString("flag"))) {
				JSONObject jsonObject_info;
				jsonObject_info = jsonObject.getJSONObject("info");

				if (!jsonObject_info.isNull("img")) {
					UserInfo.userAvatar = jsonObject_info.getString("img");
				}

				UserInfo.phonestr = jsonObject_info.getString("phone");
				UserInfo.nickName = jsonObject_info.getString("name");

				// Company accounts also store tel and descp; other accounts store sex as an int in
				// gender.
				if (UserInfo.type == 2) {
					UserInfo.tel = jsonObject_info.getString("tel");
					UserInfo.noticestr = jsonObject_info.getString("descp");
				}else{
					UserInfo.gender=jsonObject_info.getInt("sex");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在这里获取资源数据
	 * */
	Runnable runnable_getInfo = new Runnable() {
		@Override
		public void run() {

			// The fetch runs first on this thread; the view update is then posted to the main
			// thread, because views can't be touched here.
			getInfo();
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Masks characters 4 to 7: "13812345678" becomes "138****5678", and a
					// 7-character number keeps only its first three characters before the stars.
					if (UserInfo.phonestr != null && UserInfo.phonestr.length() >= 7) {
						personal_area.setText(UserInfo.phonestr.substring(0, 3) +"****" +UserInfo.phonestr.substring(7, UserInfo.phonestr.length()));
					}

					// 加载头像
					if (UserInfo.userAvatar != null&&UserInfo.userAvatar.length()>0) {

						// The avatar URL is Urls.userImg followed by the stored file name.
						ImageLoader.getInstance().displayImage(Urls.userImg +UserInfo.userAvatar, personal_head_img);
					}
					
				}
			});
		}
	};

	@Override
	protected void onResume() {
		// The default head icon is set first and replaced once the posted update loads the avatar.
		if (UserInfo.userState > 0 && UserInfo.userId != null) {
			// 加载头像

			personal_head_img.setImageResource(R.drawable.head_icon);

			new Thread(runnable_getInfo).start();
		} else {
			personal_head_img.setImageResource(R.drawable.head_icon);
			personal_area.setText("登录/注册");
			personal_state.setText("");
		}
		try {
		// Runs on every resume, so a change of account type since onCreate updates the two rows.
		if(UserInfo.type<=1){
			pm.setVisibility(View.GONE);
			up_products.setVisibility(View.GONE);
		}else{
			pm.setVisibility(View.VISIBLE);
			up_products.setVisibility(View.VISIBLE);
		}
		}catch (Exception e){
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can put them back into UserInfo when the activity is recreated.
		outState.putString("userid", UserInfo.userId);
		outState.putInt("type", UserInfo.type);
		super.onSaveInstanceState(outState);
	}

}
