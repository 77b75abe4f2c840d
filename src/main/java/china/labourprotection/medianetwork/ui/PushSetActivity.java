/*
 * Saves two push preferences and applies them through the Baidu push SDK whenever either checkbox
 * changes. On open, initView restores the checkbox states from GlobalValue.mSettings under
 * "status" and "status2". The "nothide" box sets or clears the "user" tag. The "hide" box restarts
 * push work when checked; when unchecked, a background thread posts the user's channel id to the
 * app API. Each change writes 1 or 0 back through GlobalValue.mSettingsEditor.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.push.Utils;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 推送设置
 */
public class PushSetActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	private CheckBox nothide,hide;
	/**
	 * Value of the server's "msg" field from the last bind() response; "1" means the bind
	 * succeeded.
	 */
	private String recmsg;
	
	/**
	 * 1 when the "nothide" box (the "user" tag) is on, 0 when it is off; saved under "status".
	 */
	private int status = 0;
	/**
	 * 1 when the "hide" box is on, 0 when it is off; saved under "status2".
	 */
	private int status2 = 0;
	/**
	 * Last state of the "hide" box, read later by bind() on its worker thread to choose the
	 * channelid value.
	 */
	private boolean isPushOn;
	private TextView change;
	private JSONObject jsonObject;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushset);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		findViewById();
		initView();
	}

	protected void findViewById() {
		nothide = (CheckBox) findViewById(R.id.nothide);
		hide = (CheckBox) findViewById(R.id.hide);
	}

	/**
	 * Listeners are attached before the saved states are applied, so each setChecked that changes
	 * a box runs onCheckedChanged. With no saved values both keys default to 1, so both boxes go
	 * from unchecked to checked, which sets the "user" tag and restarts push work on every open.
	 */
	protected void initView() {
		nothide.setOnCheckedChangeListener(this);
		hide.setOnCheckedChangeListener(this);
		if (GlobalValue.mSettings!=null) {
			status = GlobalValue.mSettings.getInt("status", 1); 
			status2 = GlobalValue.mSettings.getInt("status2", 1); 
			System.out.println("status2:"+status2);
			System.out.println("status:"+status);
		}
		if(status>0){
			nothide.setChecked(true);
		}else{
			nothide.setChecked(false);
		}
		if(status2>0){
			hide.setChecked(true);
		}else{
			hide.setChecked(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.nothide:
			System.out.println("nothide");
			List<String> tag = new ArrayList<String>();
			if (isChecked) {
				status = 1;
				tag.add("user");
				// The tag list is a single "user" entry when checked and empty when unchecked;
				// setTags is called in both cases.
				PushManager.setTags(this, tag);
			} else {
				status = 0;
				PushManager.setTags(this, tag);
			}
			if (GlobalValue.mSettingsEditor!=null) {
				GlobalValue.mSettingsEditor.putInt("status", status);
				GlobalValue.mSettingsEditor.commit();
			}
			break;
		case R.id.hide:
			System.out.println("hide");
			isPushOn = isChecked;
			if (isChecked) {
				status2 = 1;
				// Stops any running push work, then starts it again with the "api_key" meta value
				// from the manifest.
				PushManager.stopWork(getApplicationContext());
				PushManager.startWork(getApplicationContext(),
						0,
						Utils.getMetaValue(PushSetActivity.this, "api_key")); 
			} else {
				status2 = 0;
				// The network post runs off the main thread; isPushOn is already false here unless
				// the box is toggled again before the thread runs.
				new Thread(runnable_bind).start();
			}
			if (GlobalValue.mSettingsEditor!=null) {
				GlobalValue.mSettingsEditor.putInt("status2", status2);
				GlobalValue.mSettingsEditor.commit();
			}
			break;
		default:
			break;
		}
	}
	Runnable runnable_bind = new Runnable() {
		
		@Override
		public void run() {
			bind();
		}
	};
	/**
	 * Posts apitype=updatechannelid and the user id to the app API. The channelid sent is
	 * GlobalValue.channelid while push is on and the literal "1" otherwise. Any exception is only
	 * printed.
	 */
	private void bind(){
		String url ="http://www.media-app.example/laobao/app/appapi.php?";
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("apitype", "updatechannelid"));
		paramList.add(new BasicNameValuePair("user_id", UserInfo.userId));
		System.out.println("GlobalValue.channelid:"+GlobalValue.channelid);
		if(isPushOn){
			paramList.add(new BasicNameValuePair("channelid", GlobalValue.channelid));
		}else{
			paramList.add(new BasicNameValuePair("channelid", "1"));
		}
		
		try{
		jsonObject =HttpAccUtils.postRequest(url, paramList);
		recmsg = jsonObject.getString("msg");
		if("1".equals(recmsg)){
			System.out.println("绑定成功");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
