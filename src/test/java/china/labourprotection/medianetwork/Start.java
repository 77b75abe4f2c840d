/*
 * Launches the app under Robolectric against the server that AppRun starts, opens the home tab,
 * waits until its list has rows and prints the visible view tree.
 */
package china.labourprotection.medianetwork;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import china.labourprotection.medianetwork.ui.MainActivity;
import china.labourprotection.medianetwork.ui.MainPageActivity;

/** The host: starts the app from its launcher intent, with the replacement server, and prints the home tab. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		MainActivity main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		// Rows arrive from a background load, so the main looper is run until at least one row is
		// attached.
		AppRun.waitFor(() -> ((ViewGroup) home.findViewById(R.id.listview)).getChildCount() > 0);
		print(home.getWindow().getDecorView(), "");
	}

	/**
	 * Walks the visible views depth first; an invisible or gone view hides its whole subtree. A
	 * group with an id and children prints its entry name, with an item count for adapter views
	 * and a picture count for animators, and only such groups indent their children.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			if (view.getId() != View.NO_ID && group.getChildCount() > 0)
				System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
						+ (view instanceof AdapterView ? " (" + ((AdapterView<?>) view).getCount() + " items)" : "")
						+ (view instanceof ViewAnimator ? " (" + group.getChildCount() + " pictures)" : "") + ":");
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), view.getId() != View.NO_ID ? indent + "  " : indent);
		}
	}
}
