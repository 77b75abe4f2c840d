/*
 * Robolectric tests of the update prompt shown at launch. Before each test, the server is set to
 * report version code "2", LoadingActivity is started from the launch intent, and the test waits
 * for a non-cancelable alert with the expected message. The tests then accept the update and check
 * the download and install intent, accept with down_url pointed at an empty file, or decline. The
 * last two cases must both reach MainActivity on TAB_1. The @After method clears the version
 * override and unregisters any MainActivity that a test reached.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import appapi.AppApiServer;
import china.labourprotection.medianetwork.AppRun;

import com.easemob.chat.EMChatManager;

/** A newer version on the server prompts for an update at launch. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private LoadingActivity loading;
	private AlertDialog prompt;
	private MainActivity main;

	@Before
	public void launchWithANewerVersionOnTheServer() {
		AppRun.server();
		// The override is a JVM-wide System property, so it must be cleared after each test, or
		// later tests would also see an update.
		AppApiServer.setVersionCode("2"); // the built app is versionCode 1
		Application app = RuntimeEnvironment.getApplication();
		loading = AppRun.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// prompt is assigned inside the condition, so the loop ends holding the dialog it found.
		AppRun.waitFor(() -> (prompt = ShadowAlertDialog.getLatestAlertDialog()) != null);
		assertEquals("您的版本不是最新，是否现在更新至最新版？建议在wifi下更新！", shadowOf(prompt).getMessage().toString());
		// The prompt must not be dismissable by back, so the user has to choose one of its two
		// buttons.
		assertFalse(shadowOf(prompt).isCancelable());
	}

	@After
	public void restoreTheVersion() {
		AppApiServer.setVersionCode(null);
		if (main != null) // MainActivity registers itself for chat events on resume
			EMChatManager.getInstance().unregisterEventListener(main);
	}

	@Test
	public void acceptingDownloadsTheApkAndAsksToInstallIt() {
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载中，请稍后", shadowOf(progress).getMessage().toString());

		// A one-element array lets the lambda store the intent it found.
		Intent[] install = new Intent[1];
		AppRun.waitFor(() -> (install[0] = shadowOf(loading).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("/sdcard/ChinaLabourProtectionMediaNetwork.apk", install[0].getData().getPath());
		// A completed download leaves the progress at 100 and closes the dialog before the install
		// is requested.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(loading.isFinishing());
		File apk = new File(Environment.getExternalStorageDirectory(), "ChinaLabourProtectionMediaNetwork.apk");
		// The whole file was written, checked by its length in bytes.
		assertEquals(22, apk.length()); // the server's whole APK
	}

	@Test
	public void aDownloadWithNoLengthGoesOnToTheHomeTab() throws Exception {
		// down_url is replaced after the prompt appears but before the click, so the download
		// reads the empty temp file instead of the server.
		loading.down_url = File.createTempFile("update", ".apk").toURI().toString(); // an empty reply
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main = AppRun.next(loading);
		assertEquals(MainActivity.TAB_1, main.getTabHost().getCurrentTabTag());
		// The latest dialog is the download progress, which must be dismissed when the app moves
		// on.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void decliningGoesOnToTheHomeTab() {
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		main = AppRun.next(loading);
		assertEquals(MainActivity.TAB_1, main.getTabHost().getCurrentTabTag());
		assertTrue(loading.isFinishing());
	}
}
