/*
 * Collects user feedback and submits it, together with the optional name, phone and email, to the
 * server as a GET request on a background thread. Only the opinion text is required. The reply's
 * flag is handed back to the main thread through the handler, which closes the screen on success
 * or shows a failure toast.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FeedBackActivity extends Activity implements OnClickListener{
	private ProgressDialog dialog; // 建立一個Dialog對象
	/**
	 * Built on the main thread, so posts from the worker thread run where the dialog and toasts
	 * may be used.
	 */
	private Handler handler = new Handler();
	private String content, mail;
	private JSONObject jsonObject ;
	private EditText advice,name,tel,emailaddr;
	/**
	 * Stays 0 until a reply parses with flag 1; because getreq swallows errors, a failed request
	 * leaves whatever value the previous attempt set.
	 */
	private int recmsg;
	private TextView submit;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);

		findViewById();
		initView();

	}

	private void findViewById() {
		advice = (EditText) findViewById(R.id.advice); // 意见内容
		name = (EditText) findViewById(R.id.name); // 姓名
		tel = (EditText) findViewById(R.id.tel); // 联系电话
		emailaddr = (EditText) findViewById(R.id.mail);
		submit = (TextView) findViewById(R.id.submit);
	}


	private void initView() {

		submit.setOnClickListener(this);
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.submit:
			mail=emailaddr.getText().toString();
			content = advice.getText().toString();
			// Only the opinion text is checked; name, phone and email may be empty and are sent as
			// empty parameters.
			if (content == null || content.length() <= 0) {
				Toast.makeText(this, "请填写您的意见", Toast.LENGTH_LONG).show();
				return;
			}
			dialog = ProgressDialog.show(this, null, "提交意见中，请稍后...");
			new Thread(runnable_req).start(); // 必须利用Thread來啓動執行緒
		}
	}

	Runnable runnable_req = new Runnable() {
		@Override
		public void run() {
			getreq();
			handler.post(new Runnable() {
				public void run() {
					dialog.dismiss();
					if (recmsg == 1) {
						// Success closes the form and thanks the user; failure keeps the form open
						// with its text so it can be sent again.
						FeedBackActivity.this.finish();
						Toast.makeText(FeedBackActivity.this,
								"意见提交成功，我们会参考您的宝贵意见进行改进，谢谢您的支持", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(FeedBackActivity.this, "意见提交失败，可能是网络问题",
								Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	};

	private void getreq() {

		String url = "";
		String responseText = "";
		try {
			url = "http://www.media-network.example/laobao/app/appapi.php?apitype=addSug&uid="
					+ UserInfo.userId
					+ "&name="
					+ URLEncoder.encode(name.getText().toString(), "UTF-8")
					+ "&email="
					+ URLEncoder.encode(mail, "UTF-8")
					+ "&decp="
					+ URLEncoder.encode(content, "UTF-8")
					+ "&tel="
					+ URLEncoder.encode(tel.getText().toString(), "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
			url = "http://www.media-network.example/laobao/app/appapi.php?apitype=addSug&uid="
					+ UserInfo.userId
					+ "&name="
					+ name.getText().toString()
					+ "&mail="
					+ mail
					+ "&decp="
					+ content
					+ "&tel=" + tel.getText().toString();
		}
		try {
			// The flag is read as a string and parsed to int, so a reply that lacks it, is not
			// JSON, or fails the request throws into the empty catch and leaves recmsg unchanged.
			responseText = HttpAccUtils.getRequest1(url);
			jsonObject = new JSONObject(responseText);
			recmsg = Integer.parseInt(jsonObject.getString("flag"));
		} catch (Exception e) {
		}
	}

}
