/*
 * Opens the recommended-products grid through the home shortcut and waits for its adapter, then
 * checks the loading dialog has closed and compares the name and price pairs of all cells as a
 * set. It then taps the first cell and waits for the product screen's title to match that cell's
 * name. MainActivity registers for chat events, so the teardown unregisters it.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;

import com.easemob.chat.EMChatManager;

/** The home shortcut 产品 opens the grid of recommended products; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class ItemsGridTest {
	private MainActivity main;

	@After
	public void unregisterTheHomeFromChat() { // MainActivity registers itself for chat events on resume
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main);
	}

	@Test
	public void theProductShortcutShowsTheRecommendedProducts() {
		main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		home.findViewById(R.id.shangchao).performClick();
		ItemsGridActivity grid = AppRun.next(home);
		GridView items = (GridView) grid.findViewById(R.id.items_grid);
		AppRun.waitFor(() -> items.getAdapter() != null);
		// The loading dialog has to be gone once the grid has data.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 读取数据中，请稍后...

		// The TreeSet compares contents only, ignoring order, so a duplicated pair would also
		// collapse into one entry.
		Set<String> shown = new TreeSet<>(); // most popular first: the order moves with the views
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View cell = items.getAdapter().getView(i, null, items);
			shown.add(text(cell, R.id.rxcp_found_name) + " " + text(cell, R.id.rxcp_jiage));
		}
		assertEquals(new TreeSet<>(Set.of("ABS安全帽 ￥35.00", "电焊防护面罩 ￥25.50", "丁腈防护手套 ￥12.50", "钢包头安全鞋 ￥128.00", "反光背心 ￥9.90")), shown);

		String first = text(items.getAdapter().getView(0, null, items), R.id.rxcp_found_name);
		// The tap uses the first laid-out cell with the adapter's id for position 0.
		items.performItemClick(((ViewGroup) items).getChildAt(0), 0, items.getAdapter().getItemId(0));
		ProductDetailActivity detail = AppRun.next(grid);
		// The detail screen loads its data asynchronously, so its title is awaited rather than
		// read at once.
		AppRun.waitFor(() -> first.equals(text(detail.getWindow().getDecorView(), R.id.title)));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
