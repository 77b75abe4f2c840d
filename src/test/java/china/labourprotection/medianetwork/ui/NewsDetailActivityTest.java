/*
 * Starts NewsDetailActivity under Robolectric with only a "pid" extra. It then checks that the
 * title view shows the news-detail heading and that the web view's last loaded URL is the
 * news-detail endpoint with that pid appended.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import china.labourprotection.medianetwork.R;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

	@Test
	public void opensTheArticleOfTheNewsItem() {
		// The pid goes in as a string extra, and the expected URL below ends with the same 7.
		Intent intent = new Intent().putExtra("pid", "7");
		NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		assertEquals("新闻详情", ((TextView) activity.findViewById(R.id.play_title)).getText().toString());
		WebView web = (WebView) activity.findViewById(R.id.play_view);
		assertEquals("http://www.api-server.example/laobao/index.php/News/newsdet/id/7", shadowOf(web).getLastLoadedUrl());
	}
}
