/*
 * Shows a fixed join page in a WebView with app cache, file access and DOM storage enabled, and a
 * button that opens ReqJoinActivity.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;

/***
 * 招商加盟
 *
 */
public class JoinActivity extends Activity implements View.OnClickListener {
	private TextView join_button;
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
	private Handler handler = new Handler();
	private String imgsrc, content, name, pid, owner, url;
	private Intent getIntent;
	WebView play_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);
		getIntent = getIntent();
		findViewById();
		initView();
	}

	private void findViewById() {
		join_button = (TextView) findViewById(R.id.join_button);
		play_view = (WebView) findViewById(R.id.play_view);
	}

	private void initView() {
		WebSettings webSettings = play_view.getSettings();
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		// The WebChromeClient handles page dialogs and progress; setting a WebViewClient keeps
		// link navigation inside this WebView instead of handing it to an external browser.
		play_view.setWebChromeClient(new WebChromeClient());
		play_view.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		play_view.loadUrl("http://www.app-host.example/laobao/index.php/Wode/zhaoshang2");
		join_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.join_button:
			// Opens the join request screen without passing any extras.
			intent = new Intent(JoinActivity.this, ReqJoinActivity.class);
			startActivity(intent);
			break;
		}

	}

}
