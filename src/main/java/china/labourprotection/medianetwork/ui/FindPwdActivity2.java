/*
 * Second step of password recovery: the user types a new password twice, it is checked on screen,
 * then sent to the server on a worker thread. onClick validates the two fields and starts
 * runnable_reg. That runnable calls changePwd, which stores its outcome in regmsg, then posts a
 * task back to the UI thread that reads regmsg. A regmsg of "1" means success: the new password is
 * saved, GlobalValue.logOk is set and the activity finishes. Any other value is shown to the user
 * as an error message.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 找回密码
 *
 */
public class FindPwdActivity2 extends Activity implements View.OnClickListener {
	private Button regist_button;
	private EditText password, passwordct;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private String yzm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd2);
		findViewById();
		initView();
	}

	private void findViewById() {
		password = (EditText) findViewById(R.id.password);
		passwordct = (EditText) findViewById(R.id.passwordct);
		regist_button = (Button) findViewById(R.id.regist_button);

	}

	private void initView() {
		yzm = getIntent().getStringExtra("yzm");
		regist_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_button: {
			// Length is checked before the fields are compared, so a 5-character password is
			// rejected even when both fields match.
			if (password.getText().toString().length() < 6) {
				Toast.makeText(FindPwdActivity2.this, "密码最少6位", Toast.LENGTH_SHORT).show();
				break;
			} else if (!password.getText().toString()
					.equals(passwordct.getText().toString())) {
				Toast.makeText(FindPwdActivity2.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				break;
			}
			// The request runs off the main thread, and changePwd reads the password field from
			// that worker thread.
			new Thread(runnable_reg).start();

		}
			break;

		}

	}

	@Override
	protected void onResume() {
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

	Runnable runnable_reg = new Runnable() {
		@Override
		public void run() {
			changePwd();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					// regmsg is "1" only when the server returned flag 1; otherwise it holds a
					// user-facing error text that is shown as is.
					if ("1".equals(regmsg)) {
						GlobalValue.logOk = true;
						Toast.makeText(FindPwdActivity2.this, "找回密码成功，您可以使用新密码登录", Toast.LENGTH_SHORT)
								.show();
						finish();
					} else {
						Toast.makeText(FindPwdActivity2.this, regmsg, Toast.LENGTH_SHORT).show();
					}

				}
			});
		}
	};
	/**
	 * Passes the result from changePwd on the worker thread to the posted UI runnable.
	 */
	private String regmsg;

	private void changePwd() {
		// The phone number comes from the launching Intent's "phone" extra and is appended to the
		// query string as given.
		String phone = getIntent().getStringExtra("phone");
		String url = "http://www.app-host.example/laobao/app/appapi.php?apitype=pwd_edit&phone=" + phone;
		// 密码放在请求体中，网址和日志中都没有密码
		System.out.println(url);
		String jsonstr = null;
		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("pwd", password.getText().toString()));
			jsonstr = HttpAccUtils.postRequest(url, paramList).toString();
			if (jsonstr == null) {// 访问失败
				regmsg = "访问失败";
			} else {
				JSONObject jsonObject = new JSONObject(jsonstr);
				// getInt throws if "flag" is missing or not numeric, which lands in the catch and
				// yields "访问失败".
				int data = jsonObject.getInt("flag");
				if (data == 1) {// 访问成功
					regmsg = "1";
					// On success the new password goes into UserInfo.pwd and is persisted under
					// key "pwd"; commit writes synchronously on this worker thread.
					UserInfo.pwd = password.getText().toString();
					GlobalValue.mSettingsEditor.putString("pwd", password
							.getText().toString());
					GlobalValue.mSettingsEditor.commit();
				} else if (data == 0) {
					regmsg = "找回密码失败";
				} else {
					regmsg = "访问失败";
				}
			}
		} catch (Exception e) {
			regmsg = "访问失败";
		}
	}

}
