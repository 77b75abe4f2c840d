/*
 * Shows one item's detail page in a WebView: onCreate binds the title and web views, then initView
 * reads the "pid" extra and loads a remote page whose path ends with that id.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;

public class DatasDetailActivity extends Activity {
	private TextView play_title;
	WebView play_view;
	private Intent getIntent;
	private String pid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webdetail);
		getIntent = getIntent();
		// Must run before initView, which dereferences play_title and play_view.
		findViewById();
		initView();
	}

	private void findViewById() {
		play_title = (TextView) findViewById(R.id.play_title);
		play_view = (WebView) findViewById(R.id.play_view);
	}

	private void initView() {
		play_title.setText("资料详情");
		// If the extra is absent, pid is null and concatenation appends the text "null" to the
		// path.
		pid = getIntent.getStringExtra("pid");
		WebSettings settings = play_view.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		play_view.setWebChromeClient(new WebChromeClient());
		// Setting a WebViewClient keeps followed links inside this WebView instead of opening an
		// external browser.
		play_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});
		play_view.loadUrl("http://www.labour-media.example/laobao/index.php/News/newsdet/id/" + pid);
	}
}
