package cn.galvevio.youxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cn.galvevio.youxi.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.galvevio.youxi.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void sizeAndRankTextForTheListValues() {
		assertEquals("0.3M", CommonUtils.getGameSizeText(AppConfig.KIND_APK, "0.31"));
		assertEquals("12.5M", CommonUtils.getGameSizeText(AppConfig.KIND_APK, "12.50"));
		assertEquals("网页游戏", CommonUtils.getGameSizeText(AppConfig.KIND_WEB, "0"));
		assertEquals(5, CommonUtils.getGameRank("5.0"));
		assertEquals(4, CommonUtils.getGameRank("4.0"));
		assertEquals(3, CommonUtils.getGameRank("3.0"));
		assertEquals(0, CommonUtils.getGameRank(""));
	}

	@Test
	public void openGameStartsTheInstalledPackagesLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = "com.example.games.doudizhu";
		assertFalse(InstalledUtils.isInstalled(app, pkg));
		ComponentName main = TestSupport.installGame(pkg, "欢乐斗地主");
		assertTrue(InstalledUtils.isInstalled(app, pkg));

		CommonUtils.openGame(app, "1001", pkg);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
