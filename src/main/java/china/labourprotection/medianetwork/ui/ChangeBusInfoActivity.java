/*
 * Edits the signed-in user's company profile: name, landline, description and avatar. When
 * onResume is not a return from the picture flow, a worker thread loads the profile from
 * compinfo_get into UserInfo, and the handler then fills the form on the main thread. The person
 * row opens a popup to take or pick a photo; either path goes through the system crop activity
 * into a fixed temp file, which setPicToView decodes, shows and saves as avatar.jpg. Save checks
 * the fields and posts compinfo_edit, adding the avatar file when one was cropped. On flag "1" it
 * reloads the profile into UserInfo and closes the screen.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;
import china.labourprotection.medianetwork.tools.FileUtil;
import china.labourprotection.medianetwork.widget.RoundAngleSquarImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 个人信息页面
 */
public class ChangeBusInfoActivity extends Activity implements View.OnClickListener{

	private String userAvatar;
	private Button cancel, take_photo, pic_select;
	private EditText nick_name,tel,descp;
	private ImageView isvip;
    private PopupWindow mPopupWindow;
	private JSONObject jsonObject;
	/**
	 * recmsg first holds the raw save response and is then replaced by its flag. time names the
	 * camera file. filename is the saved avatar path, non-null only after a successful crop, and
	 * it chooses the multipart upload.
	 */
	private String recmsg, imgsrc, time,filename;
	/**
	 * Target file for the crop activity's output; request code 3 reads the cropped image back from
	 * here, not from the result Intent.
	 */
	Uri imguri;
	private RelativeLayout person;
	String imageDir;
	TextView phone,save;
	private View popupView;
	private LayoutInflater mInflater;
	private RoundAngleSquarImageView personal_head_img;
	private InputMethodManager manager;
	/**
	 * pic is set when a photo flow starts, so the onResume calls after camera, gallery or crop
	 * skip reloading the profile, which would overwrite the form. next is set after the crop
	 * result, and the following onResume clears both flags.
	 */
	private boolean pic=false,next=false;
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader
			.getInstance();
	private static final String IMAGE_FILE_LOCATION = Environment
			.getExternalStorageDirectory().getPath() + "/clpmn/tempavatar.jpg";
	List<String> filePaths = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changebusinfo);
		manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		imageDir = Environment.getExternalStorageDirectory().getPath()+ "/clpmn/";
		findViewById();
		initView();
	}

	protected void findViewById(){
		mInflater = getLayoutInflater();
		popupView = mInflater.inflate(
				R.layout.camera_pop, null);
		take_photo = (Button) popupView
				.findViewById(R.id.take_photo);
		pic_select = (Button) popupView
				.findViewById(R.id.pic_select);
		cancel = (Button) popupView
				.findViewById(R.id.cancel);
		phone=(TextView)findViewById(R.id.phone);
		tel=(EditText)findViewById(R.id.tel);
		descp=(EditText)findViewById(R.id.descp);
		person=(RelativeLayout)findViewById(R.id.person);
		save=(TextView)findViewById(R.id.save);
		personal_head_img=(RoundAngleSquarImageView)findViewById(R.id.personal_head_img);
		nick_name=(EditText)findViewById(R.id.nick_name);
		take_photo = (Button) popupView.findViewById(R.id.take_photo);
		pic_select = (Button) popupView.findViewById(R.id.pic_select);
		cancel = (Button) popupView.findViewById(R.id.cancel);
	}
	protected void initView(){
		// The clpmn directory is created up front because the camera and crop activities write
		// their files into it.
		File appDir = new File(Environment.getExternalStorageDirectory()+"/clpmn/");
		if (!appDir.exists())  
		{  
			appDir.mkdirs();  
		}  
		File file = new File(IMAGE_FILE_LOCATION);
		imguri = Uri.fromFile(file);
		// Shows the cached avatar at once from UserInfo, before the fresh profile load in onResume
		// completes.
		if (UserInfo.userAvatar != null && UserInfo.nickName != null) {
			imgsrc=UserInfo.userAvatar;
			ImageLoader.getInstance().displayImage(Urls.userImg+UserInfo.userAvatar,personal_head_img);
			
		}
		
		save.setOnClickListener(this);
		person.setOnClickListener(this);
		take_photo.setOnClickListener(this);
		pic_select.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.person:
			manager
			.hideSoftInputFromWindow(
					getCurrentFocus()
			.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. A background drawable is
			// set so that touches outside the popup dismiss it.
			mPopupWindow = new PopupWindow(popupView,-1,-2, true);

			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setAnimationStyle(R.style.AnimBottom);
			mPopupWindow.showAtLocation((View) findViewById(R.id.change),
					Gravity.BOTTOM, 0, 0);
			break;
		case R.id.save:
			// Fields are checked in the order name, landline, description, and the first empty one
			// stops the save. The phone number is not checked because getChange falls back to
			// UserInfo.phonestr.
			if(nick_name.getText().toString().equals("")){
				Toast.makeText(this, "保存时名字不可为空！", Toast.LENGTH_SHORT).show();
			}else if(tel.getText().toString().equals("")){
				Toast.makeText(this, "保存时座机号不可为空！", Toast.LENGTH_SHORT).show();
			}else if(descp.getText().toString().equals("")){
				Toast.makeText(this, "保存时描述不可为空！", Toast.LENGTH_SHORT).show();
			} else {
				dialog = ProgressDialog.show(this, null,
						"正在提交数据..");
				new Thread(runnable_getChange).start();
			}
			break;
		case R.id.take_photo:
			pic=true;
			// The timestamp gives a unique camera file name; it is kept in time because request
			// code 2 rebuilds the same path.
			time=String.valueOf(System.currentTimeMillis());
			try{   
			mPopupWindow.dismiss(); 
			Intent intent_ca = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent_ca.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(Environment
							.getExternalStorageDirectory()+"/clpmn/"+"avatar"+time+".jpg")));
			// Request codes: 1 is gallery pick, 2 is camera capture and 3 is crop;
			// onActivityResult branches on them.
			startActivityForResult(intent_ca, 2);
			}catch(Exception e){

			}
			mPopupWindow.dismiss();
			break;
		case R.id.pic_select:
			pic=true;
			try{
			mPopupWindow.dismiss();
			Intent intent_se = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent_se
			.setDataAndType(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");

			startActivityForResult(intent_se, 1);
			}catch(ActivityNotFoundException ex){
			}
			mPopupWindow.dismiss();
			break;
		case R.id.cancel:
			mPopupWindow.dismiss();
			break;
		}

	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 512x512 JPEG. The result is written
	 * to imguri instead of being returned as data, which keeps large bitmaps out of the Intent.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", imguri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Decodes the cropped file, shows it in the head image and saves it as avatar.jpg under clpmn.
	 * The returned path goes into filename for the next upload; a decode failure shows a toast and
	 * leaves filename as it was.
	 */
	private void setPicToView(Uri data) {
		if (data != null) {
			Bitmap photo = null;
			try {
				InputStream in = getContentResolver().openInputStream(data);
				photo = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.gc();
				Toast.makeText(this, "解析照片出错", Toast.LENGTH_SHORT).show();
				return;
			}
			if (photo == null) {
				Toast.makeText(this, "解析照片出错", Toast.LENGTH_SHORT).show();
				return;
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			String imageDir = Environment.getExternalStorageDirectory()
					.getPath() + "/clpmn/";
			personal_head_img.setImageBitmap(photo);
			filename = FileUtil.saveFile(this, imageDir, "avatar.jpg",
					photo);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled result, whether from camera, gallery or crop, only shows a toast and skips
		// handling.
		if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show();
		} else {

			switch (requestCode) {
			case 1:
				if (data != null) {
					Uri originalUri = data.getData();
					startPhotoZoom(originalUri);
				} else{
					Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG)
					.show();
				}
				break;
			case 2:
				// Some camera apps ignore EXTRA_OUTPUT. When the file is missing, the thumbnail
				// bitmap from the "data" extra is saved to the same path, then cropped.
				File temp = new File(Environment.getExternalStorageDirectory()+"/clpmn/"+"avatar"+time+".jpg");
				System.out.println("temp.exists():"+temp.exists());
				if(!temp.exists()){
					Bundle bundle = null;
					if (data != null) {
						bundle = data.getExtras();
					}
					if (bundle != null) {

						Bitmap photo = (Bitmap) bundle.get("data");
						FileUtil.saveImage(photo, Environment.getExternalStorageDirectory()+"/clpmn/"+"avatar"+time+".jpg");
						temp = new File(Environment.getExternalStorageDirectory()+"/clpmn/"+"avatar"+time+".jpg");
						Uri originalUri = Uri.fromFile(temp);
						startPhotoZoom(originalUri);
					} else {
						Toast.makeText(getApplicationContext(), "获取照片失败", Toast.LENGTH_LONG).show();
					}
				}else{
					Uri originalUri = Uri.fromFile(temp);
					startPhotoZoom(originalUri);
				}
				break;
			case 3:
				Uri originalUri = imguri;
				if (originalUri != null) {
					setPicToView(originalUri);
				} else {
					Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
				}
				next=true;
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Runs getInfo on the worker thread, then posts to the main thread to dismiss the loading
	 * dialog and copy UserInfo into the form.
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
					try{
						nick_name.setText(UserInfo.nickName);
						phone.setText(UserInfo.phonestr);
						tel.setText(UserInfo.tel);
						descp.setText(UserInfo.sign);
						}catch(Exception e){
							e.printStackTrace();
						}
						
						ImageLoader.getInstance().displayImage(Urls.userImg+UserInfo.userAvatar,personal_head_img);	
				
				}
			});

		}
	};
	/**
	 * On flag "1", copies info into UserInfo in the order img, phone, name, tel, descp. img is
	 * copied only when non-null, so a cached avatar survives. A missing key throws, and the fields
	 * after it keep their old values.
	 */
	private void getInfo() {
		try {
			String url = "http://www.api-host.example/laobao/app/appapi.php?apitype=compinfo_get&uid="
					+ UserInfo.userId;
			
			JSONObject jsonObject = new JSONObject(HttpAccUtils.getRequest(url));
			System.out.println(jsonObject.toString());
			String flag = jsonObject.getString("flag");
			if ("1".equals(flag)) {
				JSONObject json = jsonObject.getJSONObject("info");
				if(!(json.isNull("img"))){
				UserInfo.userAvatar = json.getString("img");
				}
				UserInfo.phonestr= json.getString("phone");
				UserInfo.nickName = json.getString("name");
				UserInfo.tel=json.getString("tel");	
				System.out.println(json.getString("descp"));
				UserInfo.sign=json.getString("descp");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		// Loads the profile only when no photo flow is in progress; after a crop, this call clears
		// the flags instead.
		if(!pic){
			dialog = ProgressDialog.show(this, null, "正在加载数据..");
			new Thread(runnable_getInfo).start();
		}else{
			if(next){
				pic=false;
				next=false;
			}
		}
		
		super.onResume();
	}
	
	Runnable runnable_getChange = new Runnable() {

		@Override
		public void run() {
			getChange();
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (("1").equals(recmsg)) {
						// Success reloads the profile into UserInfo on another thread; that thread
						// then closes the screen.
						new Thread(runnable_getInfo1).start();
						Toast.makeText(ChangeBusInfoActivity.this, "保存成功",
								Toast.LENGTH_SHORT).show();	
					} else {
						Toast.makeText(ChangeBusInfoActivity.this, "保存失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	};
	/**
	 * Refreshes UserInfo the same way getInfo does, then dismisses the dialog and finishes the
	 * activity whether or not the refresh succeeded.
	 */
	Runnable runnable_getInfo1 = new Runnable() {

		@Override
		public void run() {
			try {
				String url = "http://www.api-host.example/laobao/app/appapi.php?apitype=compinfo_get&uid="
						+ UserInfo.userId;
				
				JSONObject jsonObject = new JSONObject(HttpAccUtils.getRequest(url));
				System.out.println(jsonObject.toString());
				String flag = jsonObject.getString("flag");
				if ("1".equals(flag)) {
					JSONObject json = jsonObject.getJSONObject("info");
					if(!(json.isNull("img"))){
					UserInfo.userAvatar = json.getString("img");
					}
					UserInfo.phonestr= json.getString("phone");
					UserInfo.nickName = json.getString("name");
					UserInfo.tel=json.getString("tel");
					UserInfo.sign=json.getString("descp");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					finish();
				}
			});
		}
	};

	
	private void getChange() {
		// Phone comes from the read-only TextView; if it is empty, the cached UserInfo.phonestr is
		// sent instead. Unlike name, tel and descp, it is not URL-encoded.
		String phonestr=phone.getText().toString();	
		if(phonestr==null||phonestr.length()<1){
			phonestr=UserInfo.phonestr;
		}
			String url="";
		try {
			url = "http://www.api-host.example/laobao/app/appapi.php?&apitype=compinfo_edit&uid="+ UserInfo.userId + "&phone="
					+ phonestr + "&name=" +URLEncoder.encode(nick_name.getText().toString(),"UTF-8")+"&tel="
					+ URLEncoder.encode(tel.getText().toString(),"UTF-8")+"&descp="+URLEncoder.encode(descp.getText().toString(),"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			url = "http://www.api-host.example/laobao/app/appapi.php?&apitype=compinfo_edit&uid="+ UserInfo.userId + "&phone="
					+ phonestr + "&name=" +nick_name.getText().toString()+"&tel="
					+ tel.getText().toString()+"&descp="+descp.getText().toString();
		}
		// With a cropped avatar, the file goes as a multipart part named "prof"; otherwise the
		// edit posts without a file. The text fields travel in the query string in both cases.
		if(filename!=null){
		    filePaths.add(filename);  
		    ArrayList<String> key = new ArrayList<String>();
		    key.add("prof");
		   
		    recmsg = HttpAccUtils.postWithFiles(url, null, filePaths, key, 2);
		}else{
			 recmsg = HttpAccUtils.postWithFile(url,"prof", null);
		 }
		try {
			System.out.println(url);
			System.out.println(recmsg);
			jsonObject = new JSONObject(recmsg);
			//得到返回信息
			recmsg = jsonObject.getString("flag");//1为成功
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
