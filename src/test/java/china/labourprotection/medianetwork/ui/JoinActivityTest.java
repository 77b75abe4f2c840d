/*
 * Drives the join flow under Robolectric. The app is launched, a shortcut on the home tab is
 * tapped, the web page on the next screen is checked, its join button is tapped, and the request
 * form is filled. Three tests share a helper that types the four form fields. The first sends a
 * full request and waits for the success toast. The second leaves the area empty and expects no
 * progress dialog. The third destroys the form while its request is still pending.
 */
package china.labourprotection.medianetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import china.labourprotection.medianetwork.AppRun;
import china.labourprotection.medianetwork.R;

import com.easemob.chat.EMChatManager;

/** 招商加盟 from the home shortcut, and a request to join sent. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
	/**
	 * Set only by openRequestForm. Tests that never launch the main screen leave it null, which is
	 * why unregister checks it first.
	 */
	private static MainActivity main;

	@After
	public void unregister() {
		if (main != null)
			EMChatManager.getInstance().unregisterEventListener(main); // MainActivity never does
		// Cleared because the field is static and would otherwise carry one test's activity into
		// the next.
		main = null;
	}

	@Test
	public void theHomeShortcutShowsThePageAndARequestToJoinIsSent() {
		ReqJoinActivity req = openRequestForm();
		fill(req, "山东省", "青岛市", "城阳区", "想代理手套");
		req.findViewById(R.id.submit).performClick();
		// The request is answered after the click returns, so the toast is polled rather than
		// asserted at once.
		AppRun.waitFor(() -> "申请已提交".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(req.isFinishing());
	}

	@Test
	public void aRequestWithoutTheFullRegionIsNotSent() {
		// Started on its own, so main stays null and the @After unregisters nothing.
		ReqJoinActivity req = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ReqJoinActivity.class)); // as JoinActivity does
		fill(req, "山东省", "青岛市", "", "想代理手套");
		req.findViewById(R.id.submit).performClick();
		assertEquals("请填写所在地区", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no "提交中" progress: nothing sent
		assertFalse(req.isFinishing());
	}

	@Test
	public void leavingTheFormWhileItIsSentClosesItsProgress() {
		// The form is built with Robolectric directly here, so the server the request goes to is
		// started first.
		AppRun.server();
		// Keeping the controller lets the test later drive the same form through pause, stop and
		// destroy.
		ActivityController<ReqJoinActivity> form = Robolectric.buildActivity(ReqJoinActivity.class).setup();
		// The description is left empty yet the progress dialog still shows, so only the region
		// fields are checked before sending.
		fill(form.get(), "山东省", "青岛市", "城阳区", "");
		form.get().findViewById(R.id.submit).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the form while its progress is up is the case under test. The assertion after
		// it checks that the dialog was dismissed with the form.
		form.pause().stop().destroy();
		assertFalse(progress.isShowing());
		// The request still completes after the form is gone, and the toast shows it was answered.
		AppRun.waitFor(() -> "申请已提交".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ReqJoinActivity openRequestForm() {
		main = AppRun.launch();
		MainPageActivity home = AppRun.tab(main, MainActivity.TAB_1);
		home.findViewById(R.id.tiandian).performClick();
		JoinActivity join = AppRun.next(home);
		// Robolectric's WebView shadow records the last URL passed to it, which shows the join
		// screen loaded the recruitment page.
		assertEquals("http://www.app-host.example/laobao/index.php/Wode/zhaoshang2",
				shadowOf((WebView) join.findViewById(R.id.play_view)).getLastLoadedUrl());
		join.findViewById(R.id.join_button).performClick();
		return AppRun.next(join);
	}

	private static void fill(ReqJoinActivity req, String province, String city, String area, String decp) {
		((EditText) req.findViewById(R.id.province)).setText(province);
		((EditText) req.findViewById(R.id.city)).setText(city);
		((EditText) req.findViewById(R.id.area)).setText(area);
		((EditText) req.findViewById(R.id.decp)).setText(decp);
	}
}
