/*
 * Signs a user in by phone number and password, then fetches their profile and logs them into the
 * chat server. A button tap reads the fields and runs the login request on a worker thread.
 * Results land in static UserInfo fields and the settings editor, and the Handler posts each
 * follow-up step back to the UI thread. A successful login starts a second worker that loads the
 * avatar, and then the chat login runs. Chat login failures fall back to creating the chat
 * account, bounded by a retry counter.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private String mUsername;
	private String mPassword;
	private EditText username, mPasswordView;
	private Button login_button;
	private TextView toreg, fp;
	private ImageView back_btn;
	private View mLoginFormView;
	private JSONObject jsonObject;
	private String logmsg;

	/**
	 * Created during construction on the main thread, so every post from the worker threads runs
	 * its dialog, toast and finish calls there.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private int count = 3;// 聊天服务器登录失败后的重试次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// getRequest sets this true after a successful login, and onResume then closes this
		// screen.
		GlobalValue.needlog = false;
		fp = (TextView) findViewById(R.id.fp);
		fp.setOnClickListener(this);
		username = (EditText) findViewById(R.id.username);

		mPasswordView = (EditText) findViewById(R.id.password);

		mLoginFormView = findViewById(R.id.login_form);
		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);
		toreg = (TextView) findViewById(R.id.toreg);
		toreg.setOnClickListener(this);

	}

	public void attemptLogin() {

		dialog = ProgressDialog.show(LoginActivity.this, null, "登录中，请稍后...");
		// Both fields are read on the UI thread before the worker starts, and getRequest uses only
		// these copies.
		mUsername = username.getText().toString();
		mPassword = mPasswordView.getText().toString();
		new Thread(runnable).start();

	}

	private void getRequest() {
		JSONObject jsonObject1 = null;

		try {
			// The phone number goes into the query string, so it is URL-encoded, while usertype is
			// fixed at 1.
			String url = "http://www.medianetwork.example/laobao/app/appapi.php?apitype=user_login&usertype="
					+ 1
					+ "&phone="
					+ URLEncoder.encode(mUsername, "UTF-8");
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("pwd", mPassword));// 密码放在请求体中，不进网址
			JSONObject jsonObject = HttpAccUtils.postRequest(url, paramList);

			System.out.println(jsonObject);
			// A null response or a missing flag throws into the outer catch, which sets state 0
			// and the access-failed message.
			UserInfo.userState = jsonObject.getInt("flag");
			try {
				// A missing info object is only logged here; with flag 1 jsonObject1 stays null,
				// so getString below throws and the outer catch turns the success into a failure.
				jsonObject1 = jsonObject.getJSONObject("info");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (UserInfo.userState == 1) {
				logmsg = "登录成功";
				UserInfo.userName = mUsername;

				UserInfo.userState = 1;
				UserInfo.userId = jsonObject1.getString("uid");
				UserInfo.type = jsonObject1.getInt("utype");
				System.out.println(UserInfo.userId);
				UserInfo.pwd = mPassword;
				// Persists state, id and type beyond the static UserInfo fields; commit writes
				// synchronously on this worker thread.
				GlobalValue.mSettingsEditor.putInt("userstatus",
						UserInfo.userState);
				GlobalValue.mSettingsEditor.putString("userId", UserInfo.userId);
				GlobalValue.mSettingsEditor.putInt("type", UserInfo.type);
				GlobalValue.mSettingsEditor.commit();
				GlobalValue.needlog = true;

			} else {
				UserInfo.userState = 0;
				logmsg = jsonObject.getString("msg");

			}

		} catch (Exception e) {
			e.printStackTrace();
			UserInfo.userState = 0;
			logmsg = "访问失败";
		}
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			getRequest();

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					Toast.makeText(LoginActivity.this, logmsg,
							Toast.LENGTH_LONG).show();
					// Every failure path sets userState to 0, so profile loading starts only after
					// the success branch.
					if (UserInfo.userState > 0)
						new Thread(runnable_getInfo).start();
				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.login_button:
			attemptLogin();
			break;
		case R.id.toreg:
			// Registration replaces this screen, while password recovery below keeps it on the
			// back stack.
			intent = new Intent(LoginActivity.this, RegistActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.fp:
			intent = new Intent(LoginActivity.this, FindPwdActivity1.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a successful login in getRequest sets needlog in this class, so this closes the
		// screen once that has happened.
		if (GlobalValue.needlog)
			this.finish();
	}

	Runnable runnable_getInfo = new Runnable() {

		@Override
		public void run() {
			getInfo();

			handler.post(new Runnable() {
				@Override
				public void run() {
					// userId comes from getRequest, not getInfo, so this check passes even when
					// loading the profile failed.
					if (UserInfo.userId != null && UserInfo.userId.length() > 0) {
						Toast.makeText(LoginActivity.this, "登录成功",
								Toast.LENGTH_LONG).show();
						loginEdc();
					} else
						Toast.makeText(LoginActivity.this, "获取信息失败",
								Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	private void getInfo() {
		String action = null;

		try {
			String url = "";
			// Type 2 accounts read company info and all others read user info, both keyed by the
			// same uid.
			if (UserInfo.type == 2) {
				action = "compinfo_get";
				url = "http://www.medianetwork.example/laobao/app/appapi.php?apitype="
						+ action
						+ "&uid="
						+ UserInfo.userId;
			} else {
				action = "userinfo_get";
				url = "http://www.medianetwork.example/laobao/app/appapi.php?apitype="
						+ action
						+ "&uid="
						+ UserInfo.userId;
			}

			JSONObject jsonObject = new JSONObject(
					HttpAccUtils.getRequest(url));
			System.out.println(jsonObject.toString());

			// Comparing strings accepts a numeric or text flag, since getString converts numbers;
			// on any failure userAvatar keeps its old value.
			if ("1".equals(jsonObject.getString("flag"))) {
				UserInfo.userAvatar = jsonObject.getJSONObject("info").getString("img");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void regEdc() {
		if (UserInfo.userId != null && UserInfo.userId.length() > 0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						// 调用sdk注册方法
						EMChatManager.getInstance().createAccountOnServer(
								UserInfo.userId + "", UserInfo.userId + "");
					} catch (final EaseMobException e) {
						int errorCode = e.getErrorCode();
						// For -1015, reported as an existing account, login is tried at once and
						// is tried again from the posted runnable below.
						if (errorCode == -1001) {
							System.out.println("网络异常，请检查网络！");
						} else if (errorCode == -1015) {
							System.out.println("用户已存在！");
							loginEdc();

						} else if (errorCode == -1021) {
							System.out.println("注册失败，无权限！");
						} else {
							System.out.println("注册失败: ");
						}
					}

					// Runs on the UI thread whether or not account creation threw, so each regEdc
					// ends with another loginEdc and closes the screen.
					handler.post(new Runnable() {
						public void run() {

							loginEdc();
							finish();
						}
					});
				}
			}).start();
		}
	}

	private void loginEdc() {
		if (UserInfo.userId != null && UserInfo.userId.length() > 0) {
			// The user id serves as both chat user name and password, matching the account regEdc
			// creates.
			EMChatManager.getInstance().login(UserInfo.userId + "",
					UserInfo.userId + "", new EMCallBack() {

						@Override
						public void onSuccess() {
							// Loading runs on a fresh thread so the callback returns at once, and
							// logOk is set only after loading finishes.
							new Thread(new Runnable() {
								@Override
								public void run() {

									EMChatManager.getInstance()
											.loadAllConversations();
									EMChatManager.getInstance().getChatOptions()
											.setShowNotificationInBackgroud(false);
									GlobalValue.logOk = true;
									Log.d("main", "登陆聊天服务器成功！");
								}
							}).start();

							finish();
						}

						@Override
						public void onProgress(int progress, String status) {
						}

						@Override
						public void onError(int code, String message) {
							System.out.println(code);
							System.out.println(message);
							// The test uses the value before the decrement, so starting at 3 it
							// calls regEdc for 3, 2 and 1; the fourth failure leaves count at -1
							// and skips it.
							if (count-- > 0)
								regEdc();
							Log.d("main", "登陆聊天服务器失败！");
							finish();
						}
					});

		}
		// Runs as soon as the login call is issued, before its callback fires, and also when
		// userId is empty.
		finish();

	}
}
