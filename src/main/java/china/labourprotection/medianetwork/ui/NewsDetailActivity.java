/*
 * Shows one news article in a WebView. The article id arrives as the "pid" intent extra, and
 * initView sets the title, configures the WebView and loads the site's news detail page for that
 * id.
 */
package china.labourprotection.medianetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;

@SuppressLint("SetJavaScriptEnabled")
public class NewsDetailActivity extends Activity{

    private TextView play_title;
    private Intent getIntent;
    private String pid;
    WebView play_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webdetail);
        // The intent is kept in a field because initView reads the pid extra from it.
        getIntent=getIntent();
        findViewById();
        initView();
    }

    private void findViewById(){
        play_title=(TextView)this.findViewById(R.id.play_title);
        play_view=(WebView)this.findViewById(R.id.play_view);
    }

    private void initView(){
        play_title.setText("新闻详情");
        pid=getIntent.getStringExtra("pid");
        WebSettings webSettings = play_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);
        play_view.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient makes links on the page load inside this WebView instead of
        // being handed to another app.
        play_view.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Uri.encode keeps the id as one path segment, e.g. "a/b" becomes "a%2Fb".
        play_view.loadUrl("http://www.api-server.example/laobao/index.php"+"/News/newsdet/id/"+Uri.encode(pid));
    }
}
