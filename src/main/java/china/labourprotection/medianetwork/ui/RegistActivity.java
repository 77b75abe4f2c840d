/*
 * Runs a two-page sign-up screen in a ViewPager: the first page registers a person and the second
 * registers a business, which also needs three images. On either page, a worker thread asks the
 * server for an SMS verification code. The code the server returns is kept in yzm, and
 * registration only starts when the typed code matches it. Business images come from the camera or
 * the gallery, go through a square crop into one temporary file, and are then saved under a fixed
 * name for their slot. A successful personal sign-up creates and logs into a chat account named
 * after the user id, while a successful business sign-up returns to LoginActivity. The flags POE
 * and imgno, and the shared handler and dialog, link the click handlers, the worker threads and
 * the activity results.
 */
package china.labourprotection.medianetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.tools.FileUtil;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistActivity extends Activity implements View.OnClickListener{

	/**
	 * Used in onClick to hide the soft keyboard before any click is handled.
	 */
	private InputMethodManager manager;
	/**
	 * The crop step always writes to this single file through imguri, and setPicToView reads it
	 * back, so each new crop overwrites the one before.
	 */
	private static final String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getPath() + "/clpmn/temppic.jpg";// 用于保存裁剪后的图片
	private LayoutInflater mInflater;
	/**
	 * view1 is the personal page and view2 the business page; both are inflated in findViewById
	 * and handed to the pager in initPage.
	 */
	View view1, view2;
	private ViewPager pager;//页卡内容       
	private List<View> listViews; // Tab页面列表       
	private TextView t1, t2;//页卡头标     
	/**
	 * Fields ending in 2 belong to view2; the others belong to view1.
	 */
	private EditText username, password, password_cert, shortverify, username2,password2, password_cert2, shortverify2;
	private TextView regist_button, regist_button2;
	TextView getbtn,getbtn2;

	/**
	 * Each runnable runs on a new Thread started from onClick, and ends by posting its UI work
	 * through handler.
	 */
	Runnable runnable_getCheckNo, runnable_reg, runnable_reg2;

	private JSONObject objectCheckNo;

	AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Created when the activity object is built on the main thread, so the runnables posted here
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One progress dialog is shared by code fetching and both registrations; the posted UI
	 * runnables dismiss it.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Timestamp of the last camera request; it names the capture file, and onActivityResult
	 * rebuilds the same path from it for request code 2.
	 */
	private String time="";

	private String recmsg;
	private Button take_photo, pic_select, cancel;
	private View popupView;
	private PopupWindow mPopupWindow;
	private TextView user_protocal, user_protocal2;
	/**
	 * Outcome text of getRequest, shown as a toast; it equals the success text only when the reply
	 * flag is "1".
	 */
	private String logmsg;
	/**
	 * Code from the last successful fetch, used by both pages. While it is still null,
	 * String.equals returns false, so registration is refused.
	 */
	private String yzm;
	/**
	 * Seconds left on the resend countdown; onTick counts it down and onFinish resets it to 60.
	 * One counter serves both pages' buttons.
	 */
	private int timer = 60;
	/**
	 * Decremented in loginEdc's onError; each failure while it is above zero triggers another
	 * regEdc.
	 */
	private int count = 3;// 聊天服务器登录失败后的重试次数
	ImageView f1, f2, f3;
	private List<TextView> textViews = new ArrayList<TextView>();
	/**
	 * Index of the highlighted tab; onPageSelected un-highlights this index before storing the new
	 * one.
	 */
	private int currIndex = 0;//当前页卡编号 
	/**
	 * False for the personal page and true for the business page. onClick sets it before starting
	 * runnable_getCheckNo, and getRequest and the countdown read it.
	 */
	boolean POE;
	CheckBox check, check2; 
	
	/**
	 * Image slot 1 to 3 picked by tapping f1, f2 or f3; setPicToView sends the cropped bitmap to
	 * that slot and then resets it to 0.
	 */
	int imgno;
	List<String> filePaths = new ArrayList<String>();
	/**
	 * Paths returned by FileUtil.saveFile; the business sign-up stops until all three are
	 * non-null.
	 */
	String filename1,filename2,filename3;
	Uri imguri;
	/**
	 * Form fields for getReg2's upload; the shown code only puts "pwd" here.
	 */
	Map<String, String> textParams = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first so initPage can find the tabs and pager. findViewById must
		// run before initView, which attaches listeners to the views it inflates.
		setContentView(R.layout.activity_regist);
		manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		findViewById();
		initView();

		// Fetches a code on the worker thread, then updates the button and shows a toast on the UI
		// thread.
		runnable_getCheckNo = new Runnable() {
			@Override
			public void run() {

				getRequest();

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();
// The countdown starts only on success, but the toast below shows logmsg in every case.
if ("获取验证码成功".equals(logmsg)) {
						// With timer at 60 this builds a 60000 ms timer that ticks each 1000 ms.
						// Each tick shows the current count (60, 59, ...), greys the button and
						// disables it; finish restores the text, click listener and orange
						// background.
						new CountDownTimer(timer*1000, 1000) {

							@Override
							public void onFinish() {
								// POE is read at each tick rather than captured at start, so the
								// countdown follows whichever page fetched a code most recently.
								if (POE) {
									getbtn2.setText("获取验证码");
									getbtn2.setClickable(true);
									getbtn2.setOnClickListener(RegistActivity.this);
									getbtn2.setBackgroundResource(R.drawable.rectanglecirnostroke_orange);
									timer = 60;
								}else {
									getbtn.setText("获取验证码");
									getbtn.setClickable(true);
									getbtn.setOnClickListener(RegistActivity.this);
									getbtn.setBackgroundResource(R.drawable.rectanglecirnostroke_orange);
									timer = 60;
								}
							}

							public void onTick(long arg0) {
								if (POE) {
									getbtn2.setText("重新发送(" + timer + ")");
									getbtn2.setTextColor(Color.WHITE);
									getbtn2.setBackgroundResource(R.drawable.rectanglecirnostroke_gray);
									getbtn2.setClickable(false);
									timer--;
								}else {
									getbtn.setText("重新发送(" + timer + ")");
									getbtn.setTextColor(Color.WHITE);
									getbtn.setBackgroundResource(R.drawable.rectanglecirnostroke_gray);
									getbtn.setClickable(false);
									timer--;
								}
							}

						}.start();
}
						Toast.makeText(RegistActivity.this, logmsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};

		// Personal sign-up: success means getReg set UserInfo.userState to 1, which it does only
		// when the reply flag is "1".
		runnable_reg = new Runnable() {
			@Override
			public void run() {

				getReg();

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();

						if (UserInfo.userState > 0) {
							Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
							
//							注册环信
							regEdc();
						} else {
							Toast.makeText(RegistActivity.this, "注册失败,请确认该手机号未被注册！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		// Business sign-up: getReg2 sets UserInfo.userState to 1 on flag "1" and to 0 for any
		// other outcome.
		runnable_reg2 = new Runnable() {
			@Override
			public void run() {

				getReg2();

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();

						if (UserInfo.userState > 0) {
							Toast.makeText(RegistActivity.this, "注册成功，请等待后台审核！", Toast.LENGTH_SHORT).show();
							// After a business sign-up, the user state is reset to 0 so the user
							// is not left marked as logged in before returning to the login
							// screen.
							UserInfo.userState = 0;
							
							Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
							// CLEAR_TOP means that if LoginActivity is already in the task, the
							// activities above it are removed instead of stacking a new copy.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);    					    
		        		    finish();
						} else {
							Toast.makeText(RegistActivity.this, "注册失败,请确认该手机号未被注册！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

	}

	/**
	 * Inflates both pages and the camera popup with no parent. Their child views are looked up on
	 * each inflated view, because they are not part of the activity's own layout until the pager
	 * adds them.
	 */
	@SuppressLint("InflateParams")
	private void findViewById() {
		mInflater = getLayoutInflater();
		view1 = mInflater.inflate(R.layout.page_regist_user, null);
		view2 = mInflater.inflate(R.layout.page_regist_com, null);
		popupView = mInflater.inflate(R.layout.camera_pop, null);

		take_photo = (Button) popupView.findViewById(R.id.take_photo);
		pic_select = (Button) popupView.findViewById(R.id.pic_select);
		cancel = (Button) popupView.findViewById(R.id.cancel);

		getbtn = (TextView) view1.findViewById(R.id.getbtn);
		username = (EditText) view1.findViewById(R.id.username);
		password = (EditText) view1.findViewById(R.id.password);
		password_cert = (EditText) view1.findViewById(R.id.password_cert);
		shortverify = (EditText) view1.findViewById(R.id.shortverify);
		regist_button = (TextView) view1.findViewById(R.id.regist_button);		

		getbtn2 = (TextView) view2.findViewById(R.id.getbtn2);
		username2 = (EditText) view2.findViewById(R.id.username2);
		password2 = (EditText) view2.findViewById(R.id.password2);
		password_cert2 = (EditText) view2.findViewById(R.id.password_cert2);
		shortverify2 = (EditText) view2.findViewById(R.id.shortverify2);
		regist_button2 = (TextView) view2.findViewById(R.id.regist_button2);

		user_protocal = (TextView) view1.findViewById(R.id.user_protocal);
		user_protocal2 = (TextView) view2.findViewById(R.id.user_protocal2);

		f1 = (ImageView) view2.findViewById(R.id.f1);
		f2 = (ImageView) view2.findViewById(R.id.f2);
		f3 = (ImageView) view2.findViewById(R.id.f3);
		
		check = (CheckBox) view1.findViewById(R.id.check);
		check2 = (CheckBox) view2.findViewById(R.id.check2);
	}

	private void initView() {
		
		// Creates the clpmn folder used for camera captures, the crop output and the saved slot
		// images.
		File file = new File(Environment.getExternalStorageDirectory() + "/clpmn/");
		if (!file.exists()) {
			file.mkdirs();
		}
		
		File d2 =new File(IMAGE_FILE_LOCATION);
		// Builds once the Uri that startPhotoZoom hands to the cropper and that request code 3
		// reads back.
		imguri = Uri.fromFile(d2);
		
		initPage(view1, view2);

		regist_button.setOnClickListener(this);
		take_photo.setOnClickListener(this);
		pic_select.setOnClickListener(this);
		cancel.setOnClickListener(this);
		getbtn.setOnClickListener(this);
		regist_button2.setOnClickListener(this);
		getbtn2.setOnClickListener(this);
		f1.setOnClickListener(this);
		f2.setOnClickListener(this);
		f3.setOnClickListener(this);
		user_protocal.setOnClickListener(this);
		user_protocal2.setOnClickListener(this);

	}

	/**
	 * 初始化头标
	 */
	private void initPage(View view1, View view2) {

		// The tab headers are in the activity layout itself, unlike the page views.
		t1 = (TextView) findViewById(R.id.text1);
		t2 = (TextView) findViewById(R.id.text2);


		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));


		// This list must follow page order, because onPageSelected indexes it by page number.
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
	public void onClick(View v) {
		// Hides the keyboard before every click so toasts and the popup are not covered.
		manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		switch (v.getId()) {
		case R.id.getbtn:
			// Only the length is checked: exactly 11 characters is required, and the content is
			// not checked.
			if (username.getText().length() != 11) {
				Toast.makeText(RegistActivity.this, "手机号不为11位!", Toast.LENGTH_SHORT).show();
				break;
			}

			// Reuses a dialog that is already showing instead of stacking a second one.
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(RegistActivity.this, null, "获取验证码中，请稍后...");
			}
			POE = false;
			new Thread(runnable_getCheckNo).start(); 
			break;

		case R.id.regist_button:
			// Checks run in order (agreement ticked, phone and password non-empty, passwords
			// equal, code equals yzm), and the first one that fails shows its toast and stops.
			if (!check.isChecked()) {
				Toast.makeText(RegistActivity.this, "若您不同意用户协议则无法注册", Toast.LENGTH_SHORT).show();
				break;
			}
			if (username.getText().length()<1 || password.getText().length()<1) {
				Toast.makeText(RegistActivity.this, "手机号和密码不能为空!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!password.getText().toString().equals(password_cert.getText().toString())) {
				Toast.makeText(RegistActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (shortverify.getText().toString()==null || !shortverify.getText().toString().equals(yzm)) {
				Toast.makeText(RegistActivity.this, "验证码不正确", Toast.LENGTH_SHORT).show();				
				break;
			}
			dialog = ProgressDialog.show(RegistActivity.this, null, "个人注册中，请稍后...");
			new Thread(runnable_reg).start();
			break;

		case R.id.getbtn2:			
			if (username2.getText().length() != 11) {
				Toast.makeText(RegistActivity.this, "手机号不为11位!", Toast.LENGTH_SHORT).show();
				break;
			}

			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(RegistActivity.this, null, "获取验证码中，请稍后...");
			}
			POE = true;
			new Thread(runnable_getCheckNo).start(); 
			break;

		case R.id.regist_button2:
			if (!check2.isChecked()) {
				Toast.makeText(RegistActivity.this, "若您不同意用户协议则无法注册", Toast.LENGTH_SHORT).show();
				break;
			}
			if (username2.getText().length()<1 || password2.getText().length()<1) {
				Toast.makeText(RegistActivity.this, "手机号和密码不能为空!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!password2.getText().toString().equals(password_cert2.getText().toString())) {
				Toast.makeText(RegistActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (shortverify2.getText().toString()==null || !shortverify2.getText().toString().equals(yzm)) {
				Toast.makeText(RegistActivity.this, "验证码不正确", Toast.LENGTH_SHORT).show();				
				break;
			}
			// The business sign-up also needs all three images to have been cropped and saved.
			if (filename1==null || filename2==null || filename3==null) {
				Toast.makeText(RegistActivity.this, "您未按照要求选择图片", Toast.LENGTH_SHORT).show();
				break;
			}
			dialog = ProgressDialog.show(RegistActivity.this, null, "商家注册中，请稍后...");
			new Thread(runnable_reg2).start();
			break;
		case R.id.f1:
			// Records which slot the next image fills, then shows the camera/gallery popup; the
			// same pattern repeats for f2 and f3.
			imgno = 1;
			mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());						
		    mPopupWindow.setOutsideTouchable(true);									
		    mPopupWindow.setTouchable(true);						
		    mPopupWindow.setAnimationStyle(R.style.AnimBottom);//设置显示隐藏动画效果		
		    // regist_form2 only serves as the parent whose window the popup attaches to; the popup
		    // is centred.
		    mPopupWindow.showAtLocation((View) findViewById(R.id.regist_form2), Gravity.CENTER, 0, 0);//在中心位置显示	
		    break;
		case R.id.f2:	
			imgno= 2;
			mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());						
		    mPopupWindow.setOutsideTouchable(true);									
		    mPopupWindow.setTouchable(true);						
		    mPopupWindow.setAnimationStyle(R.style.AnimBottom);//设置显示隐藏动画效果		
		    mPopupWindow.showAtLocation((View) findViewById(R.id.regist_form2), Gravity.CENTER, 0, 0);//在中心位置显示	
		    break;
		case R.id.f3:
			imgno = 3;
			mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());						
		    mPopupWindow.setOutsideTouchable(true);									
		    mPopupWindow.setTouchable(true);						
		    mPopupWindow.setAnimationStyle(R.style.AnimBottom);//设置显示隐藏动画效果		
		    mPopupWindow.showAtLocation((View) findViewById(R.id.regist_form2), Gravity.CENTER, 0, 0);//在中心位置显示	
		    break;

		case R.id.take_photo:
			// A fresh timestamp per capture gives each photo its own file, avatar<time>.jpg, which
			// the camera is told to write through EXTRA_OUTPUT.
			time = String.valueOf(System.currentTimeMillis());
			// 激活相机进行拍照
			try {
				mPopupWindow.dismiss();

			    Intent intent_ca = new Intent("android.media.action.IMAGE_CAPTURE");
			    intent_ca.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/clpmn/avatar"+time+".jpg")));
			    startActivityForResult(intent_ca, 2);// 采用ForResult打开
			} catch (Exception e) {
				e.printStackTrace();
			}

			mPopupWindow.dismiss();
			break;
		case R.id.pic_select:
			// 激活相册选取图片
			try {
				mPopupWindow.dismiss();

				// Request code 1 picks any image from external storage; its result goes to
				// cropping.
				Intent intent_se = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent_se.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent_se, 1);// 采用ForResult打开
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			mPopupWindow.dismiss();
			break;
		case R.id.cancel:
			mPopupWindow.dismiss();
			break;
		case R.id.user_protocal:
		// Both agreement links open the same page in WebDetailActivity, passed as the "title" and
		// "url" extras.
		case R.id.user_protocal2:
			Intent intent_user_protocal = new Intent(RegistActivity.this, WebDetailActivity.class);
			intent_user_protocal.putExtra("title", "用户协议");
			intent_user_protocal.putExtra("url", "http://www.labourmedia.example/laobao/index.php/Index/xieyi");
			startActivity(intent_user_protocal);
			break;
		default:
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Puts the current UserInfo.userId in the saved state under "userid".
		savedInstanceState.putString("userid", UserInfo.userId);

		super.onSaveInstanceState(savedInstanceState);

	}

    /*****
     * 
     * 启动截图
     * 
     */
    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1 crop scaled to 768×768. With return-data false, the JPEG
        // is written to imguri instead of coming back in the result Intent, and request code 3
        // picks it up.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 768);
        intent.putExtra("outputY", 768);
        intent.putExtra("scale", true);// 去黑边
        intent.putExtra("scaleUpIfNeeded", true);// 去黑边
        intent.putExtra("return-data", false);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imguri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 3);
    }
	
	/**
	 * Decodes the cropped file, shows it in the slot given by imgno and saves a copy under that
	 * slot's fixed name. For example, imgno 2 shows it in f2 and sets filename2 to reghead2.jpg's
	 * saved path. With imgno 0 the default branch writes reghead.jpg into filename1.
	 */
	private void setPicToView(Uri data) {

		if (data != null) {// 设置头像
			Bitmap photo = null;
			try {
				// A missing file ends here with a toast; a file that exists but will not decode
				// yields null and is caught just below.
				photo = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(data));	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.gc();// 回收资源
				Toast.makeText(RegistActivity.this, "解析照片出错", Toast.LENGTH_SHORT).show();
				return;
			}
			if (photo == null) {// 剪裁后的文件无法解析
				Toast.makeText(RegistActivity.this, "解析照片出错", Toast.LENGTH_SHORT).show();
				return;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			String imageDir = Environment.getExternalStorageDirectory().getPath() + "/clpmn/";
			switch (imgno) {
			case 1:				
				f1.setImageBitmap(photo);
				filename1 = FileUtil.saveFile(this, imageDir, "reghead1.jpg", photo);
				break;
			case 2:				
				f2.setImageBitmap(photo);
				filename2 = FileUtil.saveFile(this, imageDir, "reghead2.jpg", photo);
				break;
			case 3:				
				f3.setImageBitmap(photo);
				filename3 = FileUtil.saveFile(this, imageDir, "reghead3.jpg", photo);
				break;

			default:
				f1.setImageBitmap(photo);
				filename1 = FileUtil.saveFile(this, imageDir, "reghead.jpg", photo);
				break;
			}

			// Reset so an unexpected later crop result falls to the default branch instead of
			// reusing the old slot.
			imgno = 0;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancel from any of the three requests only shows a toast.
		if(resultCode == RESULT_CANCELED){//0
			Toast.makeText(RegistActivity.this, "已取消", Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
		}else {
			// Flow: 1 (gallery) and 2 (camera) both lead to startPhotoZoom, and 3 (crop) leads to
			// setPicToView.
			switch (requestCode) {
			case 1: // 从相册
				if (data != null) {
					// 得到图片的全路径
					Uri uri = data.getData();

					startPhotoZoom(uri);
				} else {
					Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
				}
				break;

			case 2:// 从相机
				// Rebuilds the capture path from time. If the camera did not write that file, the
				// small bitmap in the "data" extra is saved to the same path and cropped instead.
				File temp = new File(Environment.getExternalStorageDirectory() + "/clpmn/avatar"+time+".jpg");
				System.out.println("temp.exists():"+temp.exists());
				if(!temp.exists()){

					Bundle bundle = null;
					if(data!=null)
						bundle = data.getExtras();
					if(bundle!=null){
						Bitmap photo = (Bitmap) bundle.get("data"); //get bitmap
						FileUtil.saveImage(photo, Environment.getExternalStorageDirectory() + "/clpmn/avatar"+time+".jpg");

						temp = new File(Environment.getExternalStorageDirectory() + "/clpmn/avatar"+time+".jpg");
						Uri uri = Uri.fromFile(temp);
						startPhotoZoom(uri);		
					}else {
						Toast.makeText(getApplicationContext(), "获取照片失败", Toast.LENGTH_LONG).show();
					}
				}else{
					Uri originalUri = Uri.fromFile(temp);
					startPhotoZoom(originalUri);
				}
				break;
			case 3:// 取得裁剪后的图片
				// The crop result is read from imguri, so the returned Intent is not needed here.
				Uri originalUri = imguri;
				if (originalUri != null) {
					setPicToView(originalUri);
				} else {
					Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on a worker thread and POSTs the phone of the page picked by POE. Flag "1" stores the
	 * code from "info" in yzm and sets the success text. Any other flag uses the server's "msg",
	 * and any exception, such as no reply or a missing key, sets a generic error text.
	 */
	private void getRequest() {

		String url = "http://www.labourmedia.example/laobao/app/appapi.php?apitype=yphone";
		System.out.println(url);
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		if (POE) {
			paramList.add(new BasicNameValuePair("phone", username2.getText().toString()));
		}else {
			paramList.add(new BasicNameValuePair("phone", username.getText().toString()));
		}
		try {
			objectCheckNo = HttpAccUtils.postRequest(url, paramList);
			if ("1".equals(objectCheckNo.getString("flag"))) {
				logmsg="获取验证码成功";
				System.out.println(objectCheckNo.toString());
				yzm = objectCheckNo.getString("info");
			}
			else {
				logmsg = objectCheckNo.getString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logmsg = "获取的数据异常";
		}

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
	 * Runs on a worker thread. The URL-encoded phone goes in the query string and the password in
	 * a UTF-8 form body. Only an HTTP 200 reply is parsed; flag "1" fills UserInfo with type 1
	 * and, when a settings editor exists, saves the state, id and type.
	 */
	private void getReg() {

		String url = "http://www.labourmedia.example/laobao/app/appapi.php?apitype=user_reg&usertype=1&phone="
				+ Uri.encode(username.getText().toString());

		HttpPost httpPost = new HttpPost(url);// 密码放在请求体中，不进网址
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;

		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("pwd", password.getText().toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String jsonstr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

				JSONObject jsonObject = new JSONObject(jsonstr);
				String data = jsonObject.getString("flag");
				if ("1".equals(data)) {
					UserInfo.userName = username.getText().toString();
					UserInfo.userState = 1;
					// The new user's id comes from the "uid" field of the nested "info" object.
					UserInfo.userId = jsonObject.getJSONObject("info").getString("uid");
					UserInfo.type = 1;

					if (GlobalValue.mSettingsEditor != null) {
						GlobalValue.mSettingsEditor.putInt("userstatus", UserInfo.userState);
						GlobalValue.mSettingsEditor.putString("userId", UserInfo.userId);
						GlobalValue.mSettingsEditor.putInt("type", UserInfo.type);
						GlobalValue.mSettingsEditor.commit();
					}

				} else {
					UserInfo.userState = 0;
					// On failure, recmsg holds the raw flag value.
					recmsg = data;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			recmsg = "访问失败";
		} finally {
			// Runs on success and on failure alike, closing this one-off client's connections.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Runs on a worker thread and uploads the password field and the three image paths, in slot
	 * order, through HttpAccUtils.postWithFiles. Flag "1" sets UserInfo.userState to 1; any other
	 * flag, a null reply or an exception sets it to 0.
	 */
	public void getReg2() {

		String url = "http://www.labourmedia.example/laobao/app/appapi.php?apitype=user_reg&usertype=2&phone="
				+ Uri.encode(username2.getText().toString());
		// textParams is kept between calls, so each attempt overwrites "pwd" with the current
		// text.
		textParams.put("pwd", password2.getText().toString());// 密码作为表单字段，不进网址

		try {
			// Cleared first so a repeat attempt sends three paths, not six.
			filePaths.clear();
			filePaths.add(filename1);
			System.out.println("filename1:" + filename1);
			filePaths.add(filename2);
			System.out.println("filename2:" + filename2);
			filePaths.add(filename3);
			System.out.println("filename3:" + filename3);
			recmsg = HttpAccUtils.postWithFiles(url, textParams, filePaths);

			System.out.println(recmsg);
			if (recmsg != null) {

				JSONObject jsonObject = new JSONObject(recmsg);
				String data = jsonObject.getString("flag");
				UserInfo.userState = "1".equals(data) ? 1 : 0;
				if ("1".equals(data)) {
					if (jsonObject.getJSONObject("info").getString("utype").equals("3")) {
						UserInfo.userState = 1;
					}

				} 
				System.out.println(data);
			} else {
				UserInfo.userState = 0;
			}
		} catch (Exception e) {
			UserInfo.userState = 0;
			e.printStackTrace();
			recmsg = "获取数据异常";
		}

	}
	
	/**
	 * Creates the chat account on a worker thread, using UserInfo.userId as both the name and the
	 * password, and does nothing when the id is null or empty. Error codes are only logged; for
	 * the code whose message says the user already exists, it logs in right away.
	 */
	private void regEdc() {

		if (UserInfo.userId!=null && UserInfo.userId.length()>0) {
			new Thread(new Runnable() {
				public void run() {
					 try {
						// 调用sdk注册方法
						 EMChatManager.getInstance().createAccountOnServer(""+UserInfo.userId, ""+UserInfo.userId);
						 
					 } catch (final EaseMobException e) {
						 
							int errorCode=e.getErrorCode();
							if(errorCode==-1001){
								System.out.println("网络异常，请检查网络！");
							}else if(errorCode==-1015){
								System.out.println("用户已存在！");
								loginEdc();
							}else if(errorCode==-1021){
								System.out.println("注册失败，无权限！");
							}else{
								System.out.println("注册失败: ");
							}
					 }
					 // Posted whether creation succeeded or not: it logs in on the UI thread and
					 // closes this activity.
					 handler.post(new Runnable() {
						
						@Override
						public void run() {
							loginEdc();
							finish();
						}
					});
			    }
		    }).start();
		}
	}
	
	/**
	 * Logs into the chat service with the user id as the password. On success, a new thread loads
	 * conversations, turns off background notifications and sets GlobalValue.logOk. On error,
	 * count limits retries: starting from 3, `count-- > 0` holds for 3, 2 and 1, so regEdc is
	 * retried three times and later failures are only logged.
	 */
	private void loginEdc() {
		if (UserInfo.userId!=null && UserInfo.userId.length()>0) {
		    EMChatManager.getInstance().login(""+UserInfo.userId, ""+UserInfo.userId,new EMCallBack() {				
				@Override
				public void onSuccess() {
					
					new Thread(new Runnable() {
						public void run() {
							EMChatManager.getInstance().loadAllConversations();
							
							EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
					    	GlobalValue.logOk  = true;
							Log.d("main", "登陆聊天服务器成功！");
					    }
				    }).start();
					
				}
				
				@Override
				public void onProgress(int progress, String status) {}
				
				@Override
				public void onError(int code, String message) {
					System.out.println(code);
					System.out.println(message);
					if (count-- > 0)
						regEdc();
					Log.d("main", "登陆聊天服务器失败！");
				}
			});
		}
	}
	
	/**
	 * 头标点击监听     
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		/**
		 * Page index this tab header jumps to: 0 for t1 and 1 for t2.
		 */
		private int index = 0;
		public MyOnClickListener(int i)
		{
			index = i;
		}
		
		@Override
		public void onClick(View v)
		{
			pager.setCurrentItem(index);
		}
	}
	
	/**
	 * 页卡切换监听 
	 *
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{

		/**
		 * Switching from page 0 to 1 sets t1 to black on grey, sets t2 to white on teal, and
		 * stores 1 in currIndex.
		 */
		public void onPageSelected(int index) 
		{	
			textViews.get(currIndex).setTextColor(Color.BLACK);//恢复颜色      
			textViews.get(currIndex).setBackgroundColor(Color.rgb(0xe9, 0xe9,0xe9));
			textViews.get(index).setTextColor(Color.WHITE);//改变颜色      
			textViews.get(index).setBackgroundColor(Color.rgb(85,138,152));
			currIndex = index;	
		}
		
		@Override
		public void onPageScrolled(int pageNo, float index, int arg2) {}

		@Override
		public void onPageScrollStateChanged(int page) {}
	}
	
	/**
	 * Serves a fixed list of already-built views. instantiateItem adds the view for a position and
	 * returns that view as its key, so isViewFromObject is a plain identity check.
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		public List<View> mListViews;
		
		public MyPagerAdapter(List<View> mListViews)
		{
			this.mListViews = mListViews;
		}

		  /**
		   * Removes the view from the pager only; it stays in mListViews so instantiateItem can
		   * add it again later.
		   */
		  @Override
		  public void destroyItem(View arg0, int arg1, Object arg2)
		  {
			  ((ViewPager)arg0).removeView(mListViews.get(arg1));
		  }
		 
		  @Override
		  public void finishUpdate(View arg0) {}
		 
		  @Override
		  public int getCount()
		  {            
			  // Two here, one for each registration page.
			  return mListViews.size();
		  }
		 
		  @Override
		  public Object instantiateItem(View arg0, int arg1)
		  {   
			  ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			  return mListViews.get(arg1);
		  }
		 
		  @Override
		  public boolean isViewFromObject(View arg0, Object arg1)
		  {   
			  return arg0 == arg1;
		  }
		 
		  @Override
		  public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		  @Override
		  public Parcelable saveState() {return null;}

		@Override
		public void startUpdate(View arg0) {}
	}
}
