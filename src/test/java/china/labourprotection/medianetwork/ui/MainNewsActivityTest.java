/*
 * Checks the news and data lists against the test server. These appear in the news tab and in the
 * standalone NewsActivity and DatasActivity. Each type button reloads a list, and row titles are
 * read straight from the adapter. A tapped row is checked through the intent the activity records
 * as started. The helpers find a list's pager page, read titles between the header and footer,
 * poll until they match, tap a row by title, and tap the load-more footer. The tab is reached by
 * opening TAB_1 and then TAB_4. Any launched main activity is unregistered from the chat manager
 * after each test.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;

import com.easemob.chat.EMChatManager;

/** The news tab (news types 1-4, data types 5-8), load-more and the pages they open; NewsActivity, DatasActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainNewsActivityTest {
	/**
	 * Set only by the tests that launch the app. JUnit makes a new instance for each test, so it
	 * needs no clearing.
	 */
	private MainActivity main;

	@After
	public void unregister() {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main); // MainActivity never does
	}

	@Test
	public void theNewsTabListsEachTypeAndOpensTheirPages() {
		main = AppRun.launch();
		AppRun.tab(main, MainActivity.TAB_1);
		MainNewsActivity tab = AppRun.tab(main, MainActivity.TAB_4);
		// Both pages hold a list with the same id, newplistView, so each list is found from its
		// own pager page rather than from the tab.
		View newsPage = page(tab.findViewById(R.id.pro_news)), dataPage = page(tab.findViewById(R.id.pro_datas));
		ListView news = newsPage.findViewById(R.id.newplistView), data = dataPage.findViewById(R.id.newplistView);
		expectRows(news, "防护手套新品发布", "新款智能安全帽上市"); // type 1, newest first
		expectRows(data, "防护服分类标准", "安全帽国家标准"); // type 5
		// One pair of titles per entry of buttons, at the same index. The first three are news
		// types and the last three are data types.
		String[][] types = { { "安全生产月启动", "劳保展会本周开幕" }, { "防护用品出口回暖", "劳保行业年度报告" }, { "绝缘手套的检测周期", "如何选择安全帽" },
				{ "热门搜索数据", "热门产品数据" }, { "企业数量统计", "行业产值统计" }, { "防护用品使用寿命", "劳保用品配备规范" } };
		// kownlage appears twice because the news page and the data page each have a button with
		// that id. Searching only one page picks the right one.
		int[] buttons = { R.id.hot_news, R.id.ind_news, R.id.kownlage, R.id.hot_datas, R.id.ind_datas, R.id.kownlage };
		for (int i = 0; i < buttons.length; i++) {
			(i < 3 ? newsPage : dataPage).findViewById(buttons[i]).performClick();
			expectRows(i < 3 ? news : data, types[i]);
		}

		// past the last page: a toast, and the rows stay
		ShadowToast.reset();
		// After the loop the news list shows the last news type clicked, kownlage, whose titles
		// are types[2].
		loadMore(news);
		AppRun.waitFor(() -> "未获取到数据".equals(ShadowToast.getTextOfLatestToast()));
		expectRows(news, types[2]);

		Intent article = tap(tab, news, "如何选择安全帽");
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("7", article.getStringExtra("pid")); // its page: NewsDetailActivityTest
		tap(tab, data, "劳保用品配备规范");
		// tap only peeks at the started intent, so it stays queued for AppRun.next to take.
		DatasDetailActivity detail = AppRun.next(tab);
		assertEquals("资料详情", ((TextView) detail.findViewById(R.id.play_title)).getText().toString());
		assertEquals("http://www.labour-media.example/laobao/index.php/News/newsdet/id/15",
				shadowOf((WebView) detail.findViewById(R.id.play_view)).getLastLoadedUrl());
	}

	@Test
	public void newsAndDatasActivitiesListTheirFirstTypeAndOpenTheirPages() {
		// NewsActivity is started without launching the app, so the server is started here.
		AppRun.server();
		NewsActivity news = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
		ListView list = news.findViewById(R.id.newplistView);
		expectRows(list, "防护手套新品发布", "新款智能安全帽上市");
		news.findViewById(R.id.ind_news).performClick();
		expectRows(list, "防护用品出口回暖", "劳保行业年度报告");
		Intent article = tap(news, list, "劳保行业年度报告");
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("5", article.getStringExtra("pid"));

		DatasActivity datas = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), DatasActivity.class));
		ListView rows = datas.findViewById(R.id.newplistView);
		expectRows(rows, "防护服分类标准", "安全帽国家标准");
		datas.findViewById(R.id.hot_datas).performClick();
		expectRows(rows, "热门搜索数据", "热门产品数据");
		Intent page = tap(datas, rows, "热门产品数据");
		assertEquals(DatasDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("11", page.getStringExtra("pid"));
	}

	@Test
	public void theNewsTabLeavesTheVolumeKeysToTheSystem() {
		main = AppRun.launch();
		AppRun.tab(main, MainActivity.TAB_1);
		MainNewsActivity tab = AppRun.tab(main, MainActivity.TAB_4);
		// false means the activity did not consume the key.
		assertFalse(tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}

	/** the pager page that holds the view */
	private static View page(View v) {
		// Climbs parents until the next one up is the ViewPager, so the view returned is the page
		// itself.
		while (!(v.getParent() instanceof ViewPager))
			v = (View) v.getParent();
		return v;
	}

	/** the titles of the list's rows (without the pull-to-refresh header and the load-more footer) */
	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Skips header rows at the start and footer rows at the end. For example, one header, two
		// titles and one footer give a count of 4, so positions 1 and 2 are read. A null adapter
		// yields an empty list.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++)
			r.add(((TextView) a.getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return r;
	}

	private static void expectRows(ListView list, String... titles) {
		List<String> want = Arrays.asList(titles);
		try {
			// waitFor throws AssertionError when it gives up. The catch then lets assertEquals
			// report both lists instead of a bare timeout.
			AppRun.waitFor(() -> rows(list).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, rows(list));
		}
	}

	/** taps the row with that title, and returns the intent the activity starts */
	private static Intent tap(Activity activity, ListView list, String title) {
		// The header count is added back because rows() left the header rows out of its indexes.
		int i = rows(list).indexOf(title) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		// Peeking leaves the intent queued, so a later AppRun.next can still start it.
		return shadowOf(activity).peekNextStartedActivity();
	}

	/** taps the load-more footer */
	private static void loadMore(ListView list) {
		ListAdapter a = list.getAdapter();
		// The load-more footer is the adapter's last position, and clicking its view starts the
		// next page's request.
		a.getView(a.getCount() - 1, null, list).performClick();
	}
}
