package cn.galvevio.youxi.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

	private AppServer server;
	private BaseApplication app;
	private DownloadQueue queue;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.setUp();
		server.setApkChunkDelay(100);
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The shared download cursor is static: start one that watches this test's provider.
		app.onTerminate();
		app.initializeGlobalCursor();
		queue = DownloadQueue.getInstance(Robolectric.buildActivity(GameDetailsActivity.class).create().get());
		nextCommand();
	}

	static GameModel game(String aid, String pkg, String url) {
		GameModel g = new GameModel();
		g.setAid(aid);
		g.setName(pkg);
		g.setKind("0");
		g.setAppidentity(pkg);
		g.setDownloadUrl(url);
		return g;
	}

	static AdapterCacheInfo info(String pkg) {
		return AdapterCache.adapterCache.get(pkg);
	}

	static boolean status(String pkg, int status) {
		return info(pkg) != null && info(pkg).status == status;
	}

	/** Runs the next start of DownloadService, as the phone would. */
	public static void runService() throws Exception {
		final Intent[] started = new Intent[1];
		TestSupport.waitFor("DownloadService to be started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService()) != null && started[0].getComponent().getClassName().equals(DownloadService.class.getName()));
		Robolectric.buildService(DownloadService.class, started[0]).create().startCommand(0, 1);
	}

	/** DownloadQueue drops commands less than 800 ms after the last one. */
	public static void nextCommand() throws InterruptedException {
		Thread.sleep(800);
	}

	private static File file(String pkg) {
		return new File(Uri.parse(info(pkg).localUriString).getPath());
	}

	@Test
	public void queuedDownloadPausesResumesWhereItStoppedAndCompletes() throws Exception {
		final String pkg = "com.example.games.xiaoxiaole", path = "/apk/" + pkg + "_7.apk";
		GameModel g = game("1002", pkg, AppServer.DL + path);
		queue.enqueueCmd(g, DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("running", () -> status(pkg, 2) && info(pkg).currentBytes > 0);
		long id = info(pkg).downloadId;
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.PAUSEDOWNLOADACTION, id);
		TestSupport.waitFor("paused", () -> status(pkg, 4));
		final long paused = info(pkg).currentBytes;
		assertTrue(paused > 0 && paused < 196608);
		assertEquals(paused, file(pkg).length());

		server.setApkChunkDelay(0);
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.RESUMEDOWNLOADACTION, id);
		runService();
		final long[] least = {paused};
		TestSupport.waitFor("completed", () -> {
			least[0] = Math.min(least[0], info(pkg).currentBytes);
			return status(pkg, 8);
		});
		assertEquals(paused, least[0]);
		assertEquals(196608, info(pkg).totalBytes);
		assertEquals(196608, info(pkg).currentBytes);
		byte[] bytes = Files.readAllBytes(file(pkg).toPath());
		assertEquals(196608, bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			assertEquals("byte " + i, AppServer.apkByte(path.hashCode(), i), bytes[i]);
		}
	}

	@Test
	public void missingApkFailsAndRestartRunsItAgain() throws Exception {
		final String pkg = "com.example.games.missing", url = AppServer.DL + "/apk/" + pkg + "_1.apk";
		long id = app.startDownload("1099", null, url, "missing", pkg);
		runService();
		TestSupport.waitFor("failed", () -> status(pkg, 16));
		assertEquals(404, info(pkg).reasonId);
		assertEquals(1, server.requestCount(url));

		queue.enqueueCmd(game("1099", pkg, url), DownloadQueueActions.RESTARTDOWNLOADACTION, id);
		TestSupport.waitFor("pending again", () -> status(pkg, 1));
		runService();
		TestSupport.waitFor("failed again", () -> status(pkg, 16) && server.requestCount(url) == 2);
	}

	@Test
	public void cancelRemovesTheRowAndItsFile() throws Exception {
		final String pkg = "com.example.games.fishing";
		GameModel g = game("1007", pkg, AppServer.DL + "/apk/" + pkg + "_5.apk");
		queue.enqueueCmd(g, DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("running", () -> status(pkg, 2) && info(pkg).localUriString != null);
		final File file = file(pkg);
		long id = info(pkg).downloadId;
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.CANCELDOWNLOAD, id);
		TestSupport.waitFor("the row gone", () -> info(pkg) == null);
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query());
		try {
			while (c.moveToNext()) {
				assertFalse(c.getLong(c.getColumnIndexOrThrow("_id")) == id);
			}
		} finally {
			c.close();
		}
		TestSupport.waitFor("the file deleted", () -> !file.exists() && !DownloadService.sActive.contains(id));
		assertFalse(queue.shouldShowRealDownloadState(pkg));
	}

	@Test
	public void exitPausesARunningDownload() throws Exception {
		final String pkg = "com.example.games.doudizhu";
		app.startDownload("1001", null, AppServer.DL + "/apk/" + pkg + "_12.apk", "doudizhu", pkg);
		runService();
		TestSupport.waitFor("running", () -> status(pkg, 2));
		app.exit(app);
		TestSupport.waitFor("paused and exit asked", () -> status(pkg, 4) && TestSupport.exits.contains(0));
		assertTrue(info(pkg).currentBytes < 262144);
	}
}
