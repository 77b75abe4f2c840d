package china.labourprotection.medianetwork;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appapi.AppApiServer;
import china.labourprotection.medianetwork.ui.MainActivity;

/** Runs the app in Robolectric the way the system would: the server, the looper, the activities that start. */
public final class AppRun {

	private AppRun() {
	}

	public static void server() {
		AppApiServer.start();
		// Android's URL.getContent() answers an image with its stream; the desktop JVM's with an image producer
		if (System.getProperty("apprun.content") == null) {
			System.setProperty("apprun.content", "set");
			// Returning null for other types leaves the default handlers in place.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		}
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	public static void waitFor(BooleanSupplier condition) {
		// Waits at most 15 seconds before failing.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the tasks posted so far, such as the results that background threads send
			// through handler.post.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Gives background threads time to finish before checking again.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app from its launcher intent, with the server, up to MainActivity (whose tab 0 is not started yet). */
	public static MainActivity launch() {
		server();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity starts MainActivity. next waits for that and starts it.
		return next(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	/** Starts an activity from an intent, as the system does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity that `from` starts, and starts it. */
	public static <T extends Activity> T next(Activity from) {
		// Uses an array so the lambda can store the intent it found.
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return start(intent[0]);
	}

	/** Shows a tab of MainActivity: Robolectric's TabHost keeps the tab's intent, and the host starts it. */
	public static <T extends Activity> T tab(TabActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		return start(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Taps the line of the latest popup's list that shows this label, once it is there; the popup then closes. */
	public static void pick(int listId, String label) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(listId);
		List<String> labels = new ArrayList<>();
		// The adapter may be set or filled later by a background load, so the labels are read
		// again on each check.
		AppRun.waitFor(() -> {
			labels.clear();
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				labels.add(list.getAdapter().getItem(i).toString());
			return labels.contains(label);
		});
		int i = labels.indexOf(label);
		// The position is passed as the id as well.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertFalse(popup.isShowing());
	}
}
