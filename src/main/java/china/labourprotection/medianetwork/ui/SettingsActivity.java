/*
 * Settings menu with three entries. Push settings and feedback each open their own screen. Exit
 * starts the chat logout without waiting for it, clears the local user through UserInfo.unReg,
 * shows a notice, opens the login screen and closes this one.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import china.labourprotection.medianetwork.CLPMNApplication;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;

/**
 * 设置
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.notify).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notify: // 推送设置
			startActivity(new Intent(this, PushSetActivity.class));
			break;
		case R.id.feedback: // 意见反馈
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.exit: // 退出登录
			// With a null callback, the outcome of logout isn't checked; the local sign-out below
			// goes ahead regardless.
			CLPMNApplication.getInstance().logout(null);
			UserInfo.unReg();
			Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}
}
