/*
 * Profile editing screen. On opening it shows a progress dialog, loads the user's profile on a
 * background thread into the shared UserInfo fields, then fills the form on the UI thread. Gender
 * is picked from a dialog and held in sex: 1 for male, 2 for female, any other value for not set.
 * Saving needs a name and a gender, sends both as query parameters on a background thread, and
 * only when the server's flag is "1" copies them into UserInfo and the stored settings and closes
 * the screen.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 个人资料（个人用户）
 */
public class ChangePersonInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Made while the activity is built on the main thread, so runnables posted to it from the
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private AlertDialog genderDialog;
	private EditText nick_name;
	private TextView phone, gender_txt;
	private View male_check, famale_check;
	private String namestr, recmsg;
	private int sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeinfo);
		nick_name = (EditText) findViewById(R.id.nick_name);
		phone = (TextView) findViewById(R.id.phone);
		gender_txt = (TextView) findViewById(R.id.gender_txt);
		// The gender chooser is inflated once and reused every time the dialog shows, so its check
		// marks keep their state between showings.
		View genderView = getLayoutInflater().inflate(R.layout.gender, null);
		male_check = genderView.findViewById(R.id.male_check);
		famale_check = genderView.findViewById(R.id.famale_check);
		genderView.findViewById(R.id.male).setOnClickListener(this);
		genderView.findViewById(R.id.famale).setOnClickListener(this);
		genderDialog = new AlertDialog.Builder(this).setView(genderView).create();
		findViewById(R.id.gender).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		// The dialog field is shared by the loading dialog and the saving dialog.
		dialog = ProgressDialog.show(this, null, "正在加载数据..");
		new Thread(runnable_getInfo).start();
	}

	private void setSex(int s) {
		sex = s;
		// Any value other than 1 or 2, for example 0, shows as not set and hides both check marks.
		gender_txt.setText(s == 1 ? "男" : s == 2 ? "女" : "未设置");
		male_check.setVisibility(s == 1 ? View.VISIBLE : View.INVISIBLE);
		famale_check.setVisibility(s == 2 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gender:
			genderDialog.show();
			break;
		case R.id.male:
		case R.id.famale:
			// Both options share one case: the clicked id picks 1 or 2, and the dialog closes.
			setSex(v.getId() == R.id.male ? 1 : 2);
			genderDialog.dismiss();
			break;
		case R.id.save:
			// The name is trimmed, so a name of only spaces counts as empty.
			namestr = nick_name.getText().toString().trim();
			if (namestr.length() < 1) {
				Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			// sex stays 0 until the profile loads or the user chooses; only 1 or 2 may be saved.
			if (sex != 1 && sex != 2) {
				Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
				return;
			}
			dialog = ProgressDialog.show(this, null, "保存中，请稍后...");
			new Thread(runnable_save).start();
			break;
		}
	}

	Runnable runnable_getInfo = new Runnable() {
		@Override
		public void run() {
			try {
				String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=userinfo_get&uid="
						+ UserInfo.userId;
				// An empty string from a failed request, or a missing field, throws into the catch
				// below, and the form is then filled from whatever UserInfo already holds.
				JSONObject jsonObject = new JSONObject(HttpAccUtils.getRequest(url));
				// Only a flag of "1" updates UserInfo; any other flag leaves the old values.
				if ("1".equals(jsonObject.getString("flag"))) {
					JSONObject info = jsonObject.getJSONObject("info");
					UserInfo.phonestr = info.getString("phone");
					UserInfo.nickName = info.getString("name");
					UserInfo.gender = info.getInt("sex");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posted whether or not the fetch succeeded, so the progress dialog closes either way.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					nick_name.setText(UserInfo.nickName);
					phone.setText(UserInfo.phonestr);
					setSex(UserInfo.gender);
				}
			});
		}
	};

	Runnable runnable_save = new Runnable() {
		@Override
		public void run() {
			// Reset first, so a failed request leaves null, which the check below treats as
			// failure.
			recmsg = null;
			try {
				// The name is URL-encoded as UTF-8 because it goes into the query string. By the
				// check in onClick, sex is 1 or 2 here.
				String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=userinfo_edit&uid="
						+ UserInfo.userId + "&name=" + URLEncoder.encode(namestr, "UTF-8") + "&sex=" + sex;
				recmsg = new JSONObject(HttpAccUtils.getRequest(url)).getString("flag");
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					if ("1".equals(recmsg)) {
						UserInfo.nickName = namestr;
						UserInfo.gender = sex;
						// When the shared editor is null, only the in-memory UserInfo changes.
						if (GlobalValue.mSettingsEditor != null) {
							GlobalValue.mSettingsEditor.putString("nickName", namestr);
							GlobalValue.mSettingsEditor.commit();
						}
						Toast.makeText(ChangePersonInfoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						// The screen closes only on success, so after a failure the user can try
						// again.
						finish();
					} else {
						Toast.makeText(ChangePersonInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
}
