/*
 * Tests the version check that the main screen runs at start and the settings screen runs on
 * demand, against the local AppServer whose version code, name and APK URL each test sets. Each
 * test drives a screen, finds the update dialog by its exact message, taps its yes button and
 * reads the outcome from three places: the started install intent, the downloaded file's bytes,
 * and the notification posted under AppConfig.GAMEHALL_ID. The check runs off the main thread, so
 * start() must drain the activity's thread pool and then the main looper before any dialog is
 * looked up.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

	private AppServer server;
	private Context app;

	@Before
	public void setUp() {
		// TestSupport.setUp returns the server whose version, APK errors and request counts the
		// tests set and read.
		server = TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the main screen and lets its start tasks (VersionCheckThread last) finish. */
	private Activity start() throws Exception {
		Activity main = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
		// The pool is fetched by its field name. shutdown refuses new tasks, so awaitTermination
		// returns once the queued ones end, or after 15 seconds at most.
		ExecutorService pool = ReflectionHelpers.getField(main, "mThreadPool");
		pool.shutdown();
		pool.awaitTermination(15, TimeUnit.SECONDS);
		// Idling the main looper then runs whatever the finished tasks posted back, such as
		// showing the dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Returns a dialog that is still showing and whose dialog_text equals the formatted message
	 * exactly. A dialog for another version name, or one already dismissed, yields null.
	 */
	private Dialog updateDialog(String versionName) {
		String message = app.getString(R.string.gamehall_version_message, versionName);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = d.findViewById(R.id.dialog_text);
			if (d.isShowing() && text != null && message.equals(text.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	private Notification notification() {
		// Null until a notification with this id has been posted, which is why the waits below
		// test for null before reading contentView.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AppConfig.GAMEHALL_ID);
	}

	@Test
	public void startOffersANewerVersionAndUpdateInstallsIt() throws Exception {
		// Code 11 reappears below in the expected APK path, cn.galvevio.youxi_11.apk.
		server.setAppVersion(11, "2.0", null);
		final Activity main = start();
		Dialog dialog = updateDialog("2.0");
		assertNotNull(dialog);

		dialog.findViewById(R.id.dialog_yes_btn).performClick();
		// A one-slot array lets the lambda hand the matching intent out. Started activities
		// without ACTION_VIEW are taken and skipped until one with it appears.
		final Intent[] install = new Intent[1];
		TestSupport.waitFor("install intent", () -> {
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
				install[0] = i;
			}
			return install[0] != null;
		});
		// the package waits in the app's own folder, where no other app can swap it
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(app.getFilesDir(), "gamehall.apk").getPath(), apk.getPath());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		String path = "/apk/cn.galvevio.youxi_11.apk";
		// The expected 98304 bytes are rebuilt one by one from the path's hashCode with
		// AppServer.apkByte, so any byte dropped, added or reordered fails assertArrayEquals.
		byte[] expected = new byte[98304];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = AppServer.apkByte(path.hashCode(), i);
		}
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
		// Once the file is in place, the posted notification must use the success layout.
		assertEquals(R.layout.gamahall_load_success_notification, notification().contentView.getLayoutId());
	}

	@Test
	public void startShowsNothingWhenTheServerVersionIsLower() throws Exception {
		// Code 9 with name 0.9 is lower than the app's own version, so no dialog may show for 0.9.
		server.setAppVersion(9, "0.9", null);
		start();
		// the check, with the device id, goes over https only
		assertEquals(1, server.requestCount("https://api.games.example/appsvc/appsvc.php"));
		// The plain-http prefix must see no request at all.
		assertEquals(0, server.requestCount("http://api.games.example/"));
		assertNull(updateDialog("0.9"));
	}

	@Test
	public void anUpdateWhoseServerGivesNoSizeEndsInTheErrorNotification() throws Exception {
		server.setAppVersion(11, "2.0", null);
		// A 500 for the APK gives the download no size. The test waits for the error layout, and
		// no install intent may have been started.
		server.setApkError(500);
		Activity main = start();
		updateDialog("2.0").findViewById(R.id.dialog_yes_btn).performClick();
		TestSupport.waitFor("error notification", () -> notification() != null && notification().contentView.getLayoutId() == R.layout.gamehall_load_error_notification);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void settingsCheckTellsNoNewerVersionAndAFailedUpdateEndsInTheErrorNotification() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final String none = app.getString(R.string.gamehall_version_nolaster);
		// The row tagged 00 runs the check. Before any setAppVersion the server's answer is not
		// newer, so only the no-newer-version toast appears and no dialog for 1.0.
		settings.findViewById(R.id.gamehall_settingcontainer).findViewWithTag("00").performClick();
		TestSupport.waitFor("no newer version toast", () -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(updateDialog("1.0"));

		// This URL under AppServer.DL makes the download end in the error notification instead of
		// an install.
		server.setAppVersion(11, "2.0", AppServer.DL + "/gone/gamehall.apk");
		settings.findViewById(R.id.gamehall_settingcontainer).findViewWithTag("00").performClick();
		TestSupport.waitFor("update dialog", () -> updateDialog("2.0") != null);
		updateDialog("2.0").findViewById(R.id.dialog_yes_btn).performClick();
		TestSupport.waitFor("error notification", () -> notification() != null && notification().contentView.getLayoutId() == R.layout.gamehall_load_error_notification);
		// on a phone PendingIntent.getActivity throws on a null Intent; Robolectric's keeps it
		assertNotNull(shadowOf(notification().contentIntent).getSavedIntent());
	}
}
