package cn.galvevio.youxi.pay.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.GameHallMainActivity;
import stubs.AppServer;

/**
 * GameHall is a process-wide singleton that keeps the first activity it was given and installs
 * through it. Its own sandbox (the instrumentedPackages setting) gives this class a fresh process,
 * so that activity is this test's hall, as after a start on the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.galvevio.youxi.pay.sdk")
public class GameHallInstallTest {

	@Test
	public void sdkModeWithConfigType1OffersTheHallAndYesHandsTheCopiedApkToTheInstaller() throws Exception {
		AppServer server = TestSupport.setUp();
		// GAMEHALL_SDK_MODE goes into the app's own metadata before the activity is built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(AppConfig.PACKAGENAME)
				.applicationInfo.metaData.putString("GAMEHALL_SDK_MODE", "true");
		// The client config answers type "1" with an empty second value.
		server.setClientConfig("1", "");
		ActivityController<GameHallMainActivity> start = Robolectric.buildActivity(GameHallMainActivity.class).create();
		// The hall is marked as not installed after create and before start, so the later
		// lifecycle steps see it missing.
		GameHallTest.hallNotInstalled();
		GameHallMainActivity hall = start.start().postCreate(null).resume().visible().get();
		// In this mode the hall opens on tab4.
		assertTrue(((RadioButton) hall.findViewById(R.id.tab4)).isChecked());
		TestSupport.waitFor("the install dialog", () -> GameHallTest.installDialog() != null);
		assertTrue(server.requestCount("cmd=clientconfig") > 0);
		// the app server (AppConfig.SERVER_HOST) is asked over https only
		assertTrue(server.requestCount("https://i.game.example/appsvc/appsvc.php") > 0);
		assertEquals(0, server.requestCount("http://i.game.example/"));

		GameHallTest.installDialog().findViewById(R.id.dialog_yes_btn).performClick();
		final Intent[] next = new Intent[1];
		// Polls the started activities until the installer intent appears.
		TestSupport.waitFor("the installer", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		assertEquals("application/vnd.android.package-archive", next[0].getType());
		try (InputStream asset = hall.getAssets().open("GameHall.apk")) {
			// The installer must receive a file path whose bytes equal the GameHall.apk asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(next[0].getData().getPath())));
		}
	}
}
