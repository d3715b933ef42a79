/*
 * Drives DownloadQueue through start, pause, resume, restart and cancel against the stub
 * AppServer, and checks the per-package state that it publishes in AdapterCache. Each test
 * enqueues a command, then acts as the phone by starting the DownloadService that the command
 * asked for (runService). It then polls until the cached status reaches the expected value.
 * nextCommand spaces commands apart, so the queue does not drop any of them. A few tests also
 * check what the home grid and game tab show, and that app exit pauses a running download.
 */
package cn.galvevio.youxi.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.GameHallMainActivityTest;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.ui.DownloadButtonView;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

	/**
	 * Stub server, set up fresh for each test. Its per-chunk delay controls how fast apk bytes
	 * flow, so a test can catch a download while it is still running.
	 */
	private AppServer server;
	private BaseApplication app;
	private DownloadQueue queue;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.setUp();
		// A 100 ms delay per chunk keeps downloads slow enough to pause part-way. Tests that need
		// a download to finish set the delay back to 0.
		server.setApkChunkDelay(100);
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The shared download cursor is static: start one that watches this test's provider.
		app.onTerminate();
		app.initializeGlobalCursor();
		// The queue is obtained with a created GameDetailsActivity as its context.
		queue = DownloadQueue.getInstance(Robolectric.buildActivity(GameDetailsActivity.class).create().get());
		// Waits out the gap after anything done before, so that the test's first enqueue is not
		// dropped as too close to an earlier command.
		nextCommand();
	}

	/**
	 * Builds the minimal GameModel the queue needs: the aid, the package as both name and app
	 * identity, kind "0" and the download url.
	 */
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
		// AdapterCache maps each package to its download row info. It gives null once the row is
		// gone, which is what the cancel tests wait for.
		return AdapterCache.adapterCache.get(pkg);
	}

	static boolean status(String pkg, int status) {
		// True only when the package has cached info and its status matches. The tests use 1 for
		// pending, 2 running, 4 paused, 8 done and 16 failed, as their wait messages name them.
		return info(pkg) != null && info(pkg).status == status;
	}

	/** Runs the next start of DownloadService, as the phone would. */
	public static void runService() throws Exception {
		// A one-element array lets the lambda hand the found intent back out.
		final Intent[] started = new Intent[1];
		// Each poll pops the next started service. An intent for any other service is consumed and
		// skipped until one for DownloadService turns up.
		TestSupport.waitFor("DownloadService to be started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService()) != null && started[0].getComponent().getClassName().equals(DownloadService.class.getName()));
		// Creates the service with that intent and delivers one onStartCommand, with flags 0 and
		// start id 1.
		Robolectric.buildService(DownloadService.class, started[0]).create().startCommand(0, 1);
	}

	/** DownloadQueue drops commands less than 800 ms after the last one. */
	public static void nextCommand() throws InterruptedException {
		Thread.sleep(800);
	}

	private static File file(String pkg) {
		// localUriString is a file URI, and its path is the downloaded file on disk. The package
		// must still have cached info.
		return new File(Uri.parse(info(pkg).localUriString).getPath());
	}

	/** Starts the game's download, pauses it once bytes have arrived, and gives its id. */
	private long startThenPause(GameModel g) throws Exception {
		final String pkg = g.getAppidentity();
		queue.enqueueCmd(g, DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		// Requires status 2 with some bytes received, so the pause lands mid-download and leaves a
		// partial file.
		TestSupport.waitFor("running", () -> status(pkg, 2) && info(pkg).currentBytes > 0);
		long id = info(pkg).downloadId;
		nextCommand();
		// The pause names the download id read from the cache.
		queue.enqueueCmd(g, DownloadQueueActions.PAUSEDOWNLOADACTION, id);
		TestSupport.waitFor("paused", () -> status(pkg, 4));
		return id;
	}

	@Test
	public void queuedDownloadPausesResumesWhereItStoppedAndCompletes() throws Exception {
		// path also seeds the stub server's byte pattern, which is checked byte by byte below.
		final String pkg = "com.example.games.xiaoxiaole", path = "/apk/" + pkg + "_7.apk";
		GameModel g = game("1002", pkg, AppServer.DL + path);
		long id = startThenPause(g);
		final long paused = info(pkg).currentBytes;
		// Paused strictly between zero and the full 196608 bytes, so some bytes are left to
		// resume.
		assertTrue(paused > 0 && paused < 196608);
		// The file on disk holds exactly the byte count the cache reports.
		assertEquals(paused, file(pkg).length());

		server.setApkChunkDelay(0);
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.RESUMEDOWNLOADACTION, id);
		runService();
		// Tracks the lowest currentBytes seen while waiting. Equality with paused afterwards shows
		// the count never fell below the pause point, so the resume continued from there.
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
			// Each byte must equal the stub's pattern for this path at that index, which proves
			// the two halves join without gap or overlap.
			assertEquals("byte " + i, AppServer.apkByte(path.hashCode(), i), bytes[i]);
		}

		// a pause that comes after the download finished leaves the queue free for the next one
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.PAUSEDOWNLOADACTION, id);
		final String after = "q.afterpause";
		nextCommand();
		queue.enqueueCmd(game("2006", after, AppServer.DL + "/apk/com.example.games.plants_3.apk"), DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("the next download done", () -> status(after, 8));
	}

	@Test
	public void missingApkFailsAndRestartRunsItAgain() throws Exception {
		final String pkg = "com.example.games.missing", url = AppServer.DL + "/apk/" + pkg + "_1.apk";
		// Starts through the application rather than the queue, and gets the download id back.
		long id = app.startDownload("1099", null, url, "missing", pkg);
		runService();
		TestSupport.waitFor("failed", () -> status(pkg, 16));
		// reasonId carries the HTTP status the server answered, and only one request has been made
		// so far.
		assertEquals(404, info(pkg).reasonId);
		assertEquals(1, server.requestCount(url));

		queue.enqueueCmd(game("1099", pkg, url), DownloadQueueActions.RESTARTDOWNLOADACTION, id);
		// The restart alone brings the row back to status 1. The service started afterwards asks
		// the server a second time.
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
		// Waits for a local file to exist before cancelling, so there is a file whose deletion can
		// be checked.
		TestSupport.waitFor("running", () -> status(pkg, 2) && info(pkg).localUriString != null);
		final File file = file(pkg);
		long id = info(pkg).downloadId;
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.CANCELDOWNLOAD, id);
		// Cancel removes the package from AdapterCache entirely.
		TestSupport.waitFor("the row gone", () -> info(pkg) == null);
		// Also queries the download provider itself: no row may remain with this id.
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query());
		try {
			while (c.moveToNext()) {
				assertFalse(c.getLong(c.getColumnIndexOrThrow("_id")) == id);
			}
		} finally {
			c.close();
		}
		// The file is gone and the id has left DownloadService.sActive, so no service still works
		// on it.
		TestSupport.waitFor("the file deleted", () -> !file.exists() && !DownloadService.sActive.contains(id));
		assertFalse(queue.shouldShowRealDownloadState(pkg));

		// A pause from a view drawn before the cancel leaves the queue working: the game downloads again.
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.PAUSEDOWNLOADACTION, id);
		server.setApkChunkDelay(0);
		nextCommand();
		queue.enqueueCmd(g, DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("downloaded again", () -> status(pkg, 8));
	}

	@Test
	public void aPausedDownloadCancelsBehindARunningOneAndTheNextQueuedStartsWhenTheRunningOneEnds() throws Exception {
		// 200 ms per chunk keeps the second download running long enough for the third to queue
		// behind it.
		server.setApkChunkDelay(200);
		final String paused = "q.paused", running = "q.running", next = "q.next";
		GameModel a = game("2001", paused, AppServer.DL + "/apk/com.example.games.racing_21.apk");
		long id = startThenPause(a);
		nextCommand();
		queue.enqueueCmd(game("2002", running, AppServer.DL + "/apk/com.example.games.fishing_5.apk"), DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("the second running", () -> status(running, 2));
		nextCommand();
		queue.enqueueCmd(game("2003", next, AppServer.DL + "/apk/com.example.games.plants_3.apk"), DownloadQueueActions.STARTDOWNLOADACTION);
		// With one download running, the third start is held as pending.
		assertTrue(queue.shouldShowPendingState(next));

		nextCommand();
		// Cancelling the paused download must leave both the running download and the queued one
		// in place.
		queue.enqueueCmd(a, DownloadQueueActions.CANCELDOWNLOAD, id);
		TestSupport.waitFor("the paused download removed", () -> info(paused) == null);

		server.setApkChunkDelay(0);
		// Once the running download ends, the queued one asks for the service, and runService
		// starts it.
		TestSupport.waitFor("the second done", () -> status(running, 8));
		runService();
		TestSupport.waitFor("the queued one done", () -> status(next, 8));
	}

	@Test
	public void aRestartOfTheRunningDownloadLetsTheOneQueuedBehindItStart() throws Exception {
		final String restarted = "q.restarted", behind = "q.behind";
		final String url = AppServer.DL + "/apk/com.example.games.xiaoxiaole_7.apk";
		GameModel d = game("2004", restarted, url);
		queue.enqueueCmd(d, DownloadQueueActions.STARTDOWNLOADACTION);
		runService();
		TestSupport.waitFor("running", () -> status(restarted, 2));
		long id = info(restarted).downloadId;
		nextCommand();
		queue.enqueueCmd(game("2005", behind, AppServer.DL + "/apk/cn.galvevio.youxi_10.apk"), DownloadQueueActions.STARTDOWNLOADACTION);
		nextCommand();
		// Restarting the running download lets the service started next run the download queued
		// behind it first.
		queue.enqueueCmd(d, DownloadQueueActions.RESTARTDOWNLOADACTION, id);
		runService();
		TestSupport.waitFor("the one behind done", () -> status(behind, 8));
		// the restart runs once the first download is complete
		server.setApkChunkDelay(0);
		// Then the restarted download turns pending (status 1) and needs a service start of its
		// own.
		TestSupport.waitFor("the restart pending", () -> status(restarted, 1));
		runService();
		// At least two requests for the url: the first run and the restart.
		TestSupport.waitFor("the restarted one done", () -> status(restarted, 8) && server.requestCount(url) >= 2);
	}

	/** The game tab's row of the game, as the list shows it now (null while it shows none). */
	private static DownloadButtonView gameTabRow(String name) {
		// Searches the first game list of the game tab. Only rows laid out as children are
		// checked, so a row off screen counts as not shown.
		ListView list = GameMainActivity.getGameListView().get(0).listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.gamehall_name);
			if (title != null && name.equals(title.getText().toString())) {
				return list.getChildAt(i).findViewById(R.id.gamehall_download_btn_view);
			}
		}
		return null;
	}

	private static boolean rowShows(String name, String button) {
		DownloadButtonView row = gameTabRow(name);
		// True when the row's button is visible and carries exactly this label.
		return row != null && row.mButtonView.getVisibility() == View.VISIBLE && button.equals(row.mButtonTextView.getText().toString());
	}

	@Test
	public void downloadCancelledOnTheHomeGridReadsDownloadAgainOnTheGameTabAndRunsAgain() throws Exception {
		server.setApkChunkDelay(300); // still running when the cell is long-pressed
		GameHallMainActivity hall = GameHallMainActivityTest.launch();
		final GridView grid = (GridView) GameHallMainActivityTest.tabView(hall, R.id.grid_view);
		// The home grid holds eight games, and cell 4 is the one used throughout.
		TestSupport.waitFor("the home grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
		assertEquals("极速赛车", ((GameModel) grid.getAdapter().getItem(4)).getName());
		final String pkg = ((GameModel) grid.getAdapter().getItem(4)).getAppidentity();
		nextCommand();
		// A tap on the cell starts the download, and runService plays the service start.
		grid.getChildAt(4).performClick();
		runService();
		hall.findViewById(R.id.tab2).performClick();
		// On the game tab, the same game's row shows its progress view.
		TestSupport.waitFor("the row's percentage", () -> gameTabRow("极速赛车") != null && gameTabRow("极速赛车").mProgressView.getVisibility() == View.VISIBLE);

		hall.findViewById(R.id.tab1).performClick();
		// Back on the home grid, the cell's status text must read a percentage, a run of digits
		// followed by %.
		TestSupport.waitFor("the cell's percentage", () -> ((TextView) grid.getChildAt(4).findViewById(R.id.game_status_text)).getText().toString().matches("\\d+%"));
		nextCommand();
		// A long press opens a dialog, and its yes button cancels the download.
		grid.getChildAt(4).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
		TestSupport.waitFor("the download cancelled", () -> AdapterCache.adapterCache.get(pkg) == null);
		hall.findViewById(R.id.tab2).performClick();
		// After a cancel made on the grid, the game tab row offers 下载 again.
		TestSupport.waitFor("the row's download button", () -> rowShows("极速赛车", "下载"));

		server.setApkChunkDelay(0);
		nextCommand();
		// Tapping that row's button starts a fresh download, which ends with the row showing 安装.
		gameTabRow("极速赛车").mButtonView.performClick();
		runService();
		TestSupport.waitFor("the row's install button", () -> rowShows("极速赛车", "安装"));
	}

	@Test
	public void exitPausesARunningDownload() throws Exception {
		final String pkg = "com.example.games.doudizhu";
		app.startDownload("1001", null, AppServer.DL + "/apk/" + pkg + "_12.apk", "doudizhu", pkg);
		runService();
		TestSupport.waitFor("running", () -> status(pkg, 2));
		// exit pauses the running download and asks the process to exit, which shows up as 0 in
		// TestSupport.exits.
		app.exit(app);
		TestSupport.waitFor("paused and exit asked", () -> status(pkg, 4) && TestSupport.exits.contains(0));
		// The download stopped before all 262144 bytes arrived.
		assertTrue(info(pkg).currentBytes < 262144);
	}
}
