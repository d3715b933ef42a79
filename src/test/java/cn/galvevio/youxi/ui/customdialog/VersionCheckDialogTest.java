package cn.galvevio.youxi.ui.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.util.VerUpdateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckDialogTest {

	private Activity activity;
	private String url;
	private VersionCheckDialog dialog;

	@Before
	public void setUp() {
		TestSupport.setUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new VersionCheckDialog(activity, R.layout.gamehall_version_check_dialog, "发现新版本", "0", new VersionCheckDialog.CallBack() {
			public void onComplete(String feedback) {
				VerUpdateUtils.startDownload(activity, "游戏大厅", url);
			}

			public void onCancel() {
			}
		});
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void barFollowsTheProgressUntilTheDownloadIsDone() throws Exception {
		activity.sendBroadcast(new Intent("android.intent.action.GAMEHALL_UPDATE").putExtra("rate", 42));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_progress_view).getVisibility());
		assertEquals(42, ((ProgressBar) dialog.findViewById(R.id.dialog_progress_rate)).getProgress());
		assertEquals("42%", ((TextView) dialog.findViewById(R.id.dialog_progress_text)).getText().toString());

		url = AppServer.DL + "/apk/cn.galvevio.youxi_10.apk";
		dialog.findViewById(R.id.dialog_yes_btn).performClick();
		assertFalse(dialog.findViewById(R.id.dialog_yes_btn).isEnabled());
		TestSupport.waitFor("download done", () -> !dialog.isShowing());
	}

	@Test
	public void failedDownloadOffersARetry() throws Exception {
		url = AppServer.DL + "/apk/missing.apk";
		final Button yes = dialog.findViewById(R.id.dialog_yes_btn);
		yes.performClick();
		TestSupport.waitFor("retry", () -> yes.isEnabled());
		assertEquals("再试一次", yes.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_progress_view).getVisibility());
		assertTrue(dialog.isShowing());
	}
}
