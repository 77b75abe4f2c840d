/*
 * Submits a request to join: the user types province, city, area and a description, and a tap
 * sends them to the server. onClick reads the fields on the UI thread, runnable_req calls getreq
 * on a worker thread, and the reply's flag is posted back through handler, which either closes the
 * screen or shows a failure.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 申请加盟
 */
public class ReqJoinActivity extends Activity implements View.OnClickListener {
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private EditText province, city, area, decp;
	private String provincestr, citystr, areastr, decpstr;
	private String recmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_req_join);
		province = (EditText) findViewById(R.id.province);
		city = (EditText) findViewById(R.id.city);
		area = (EditText) findViewById(R.id.area);
		decp = (EditText) findViewById(R.id.decp);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	/**
	 * Every click handled here comes from the submit button, the only view given this listener.
	 * Province, city and area must be non-empty, while the description may be blank. The values
	 * are copied into strings before the thread starts, so getreq never reads the views.
	 */
	@Override
	public void onClick(View v) {
		provincestr = province.getText().toString();
		citystr = city.getText().toString();
		areastr = area.getText().toString();
		decpstr = decp.getText().toString();
		if (provincestr.length() < 1 || citystr.length() < 1 || areastr.length() < 1) {
			Toast.makeText(this, "请填写所在地区", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog = ProgressDialog.show(this, null, "提交中，请稍后...");
		new Thread(runnable_req).start();
	}

	/**
	 * Dismisses a progress dialog that is still showing when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	Runnable runnable_req = new Runnable() {
		@Override
		public void run() {
			getreq();
			handler.post(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					if ("1".equals(recmsg)) {
						Toast.makeText(ReqJoinActivity.this, "申请已提交", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(ReqJoinActivity.this, "提交失败", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	};

	private void getreq() {
		try {
			// A missing user id is sent as an empty uid; each text value is URL-encoded as UTF-8.
			String url = "http://www.app-host.example/laobao/app/appapi.php?apitype=reqJoin&uid="
					+ (UserInfo.userId == null ? "" : UserInfo.userId)
					+ "&province=" + URLEncoder.encode(provincestr, "UTF-8")
					+ "&city=" + URLEncoder.encode(citystr, "UTF-8")
					+ "&area=" + URLEncoder.encode(areastr, "UTF-8")
					+ "&decp=" + URLEncoder.encode(decpstr, "UTF-8");
			JSONObject jsonObject = new JSONObject(HttpAccUtils.getRequest(url));
			recmsg = jsonObject.getString("flag");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
