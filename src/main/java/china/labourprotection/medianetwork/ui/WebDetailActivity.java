/*
 * Shows a web page inside the app. The title and the address come from the intent extras title and
 * url, and JavaScript and DOM storage are turned on. Setting a plain WebViewClient keeps link
 * navigation inside this WebView instead of handing it to another app.
 */
package china.labourprotection.medianetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;

/**
 * 网页详情
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebDetailActivity extends Activity {

	private TextView play_title;
	private WebView play_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webdetail);
		play_title = (TextView) findViewById(R.id.play_title);
		play_view = (WebView) findViewById(R.id.play_view);
		play_title.setText(getIntent().getStringExtra("title"));
		WebSettings webSettings = play_view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		play_view.setWebChromeClient(new WebChromeClient());
		play_view.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		// A null or empty url loads nothing, leaving only the title on screen.
		if (url != null && url.length() > 0) {
			play_view.loadUrl(url);
		}
	}
}
