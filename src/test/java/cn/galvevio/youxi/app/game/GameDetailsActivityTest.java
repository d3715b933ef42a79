/*
 * Tests the game details page: its screenshots and recommendations, the download button's path
 * from download through progress to install, starting an installed game and logging the play, and
 * a web game that asks for sign-in first. Games come from a chart request saved with CacheUtils
 * and read back through GameUtils.getCachBangdanGames, then reach the page in the gameModel extra.
 * setUp restarts the app's shared download cursor, and tearDown removes the plays logged for the
 * aids used here. Started activities are read from the application's shadow, polled with
 * TestSupport.waitFor because some starts happen off the main thread.
 */
package cn.galvevio.youxi.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.SignInTest;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueueTest;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import stubs.AppServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsActivityTest {

	private BaseApplication app;
	private AppServer server;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The home page's start: the shared download cursor (static) watching this test's provider.
		app.onTerminate();
		app.initializeGlobalCursor();
	}

	/** The played-games table outlives the test (a static helper): leave no plays for other tests. */
	@After
	public void tearDown() {
		PlayGamesDBHelper.getInstance(app).deletebyAid("1005");
		PlayGamesDBHelper.getInstance(app).deletebyAid("1007");
	}

	/** A chart's games as the lists build them: the stand-in's listinbiz answer, cached and parsed. */
	private GameModel game(int lid, String aid) {
		// The parameters describe chart lid, page 1, 16 per page, with detail. After saveCache,
		// getCachBangdanGames(app, lid) reads that chart's games.
		Bundle params = new Bundle();
		params.putString("cmd", "listinbiz");
		params.putString("lid", String.valueOf(lid));
		params.putString("p", "1");
		params.putString("s", "16");
		params.putString("detail", "1");
		CacheUtils.saveCache(app, params);
		for (GameModel g : GameUtils.getCachBangdanGames(app, lid)) {
			if (g.getAid().equals(aid)) {
				return g;
			}
		}
		// An aid missing from the chart fails the test at once instead of opening a page without a
		// game.
		throw new AssertionError("no game " + aid + " in list " + lid);
	}

	private static GameDetailsActivity open(GameModel g) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailsActivity.class);
		intent.putExtra("gameModel", g);
		return Robolectric.buildActivity(GameDetailsActivity.class, intent).setup().get();
	}

	private static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		// The assignment inside the lambda keeps each polled intent in the one-slot array, so the
		// first non-null one is returned.
		TestSupport.waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void pageShowsScreenshotsAndRecommendationsAndARecommendationOpensItsPage() throws Exception {
		GameDetailsActivity page = open(game(19, "1001"));
		assertEquals("欢乐斗地主", ((TextView) page.findViewById(R.id.game_title)).getText().toString());
		final Gallery gallery = page.findViewById(R.id.game_detail_gallery);
		final GridView grid = page.findViewById(R.id.game_detail_recommend);
		// Three screenshots and eight recommendations arrive after the page opens, so both
		// adapters are polled.
		TestSupport.waitFor("screenshots and recommendations", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3
				&& grid.getAdapter().getCount() == 8);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertTrue(gallery.getAdapter().getView(0, null, gallery) instanceof GameImageView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((GameModel) grid.getAdapter().getItem(i)).getName());
		}
		assertEquals(List.of("三国群英", "开心消消乐", "梦幻仙侠", "极速赛车", "捕鱼达人", "植物大作战", "星际远征", "坦克大战"), names);

		// Cell 3 is 极速赛车 in the list above. Tapping it must open another details page for that
		// game.
		View cell = grid.getAdapter().getView(3, null, grid);
		assertEquals("极速赛车", ((TextView) cell.findViewById(R.id.game_detail_title)).getText().toString());
		cell.performClick();
		Intent next = nextStarted();
		assertEquals(GameDetailsActivity.class.getName(), next.getComponent().getClassName());
		GameDetailsActivity other = Robolectric.buildActivity(GameDetailsActivity.class, next).setup().get();
		assertEquals("极速赛车", ((TextView) other.findViewById(R.id.game_title)).getText().toString());
	}

	@Test
	public void buttonOfAGameNotInstalledDownloadsItWithTheProgressBesideItThenInstallsIt() throws Exception {
		// 100 ms per chunk keeps the download running long enough to catch its progress and the
		// pause text.
		server.setApkChunkDelay(100);
		final GameModel g = game(15, "1004");
		GameDetailsActivity page = open(g);
		final Button button = page.findViewById(R.id.gamehall_apk_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(page.getString(R.string.gamehall_download_text), button.getText().toString());
		// nextCommand comes before the tap that queues the download, and runService only after the
		// download row exists.
		DownloadQueueTest.nextCommand();
		button.performClick();
		// The download row is found by the game's download URL.
		TestSupport.waitFor("a download row for the game", () -> downloadId(g.getDownloadUrl()) != -1);
		DownloadQueueTest.runService();
		final View progress = page.findViewById(R.id.game_down_progress_view);
		final TextView rate = page.findViewById(R.id.game_progressate);
		TestSupport.waitFor("the progress", () -> progress.getVisibility() == View.VISIBLE && rate.getText().toString().matches("\\d+%"));
		View root = page.getWindow().getDecorView();
		// Laying the window out at 480 by 800 gives the views real widths, so the progress can be
		// checked to sit fully left of the button.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		assertEquals(page.getString(R.string.gamehall_pause_text), button.getText().toString());
		assertTrue(rate.getWidth() > 0 && button.getWidth() > 0 && progress.getRight() <= button.getLeft());

		final String install = page.getString(R.string.gamehall_install_text);
		// When the chunks finish the button reads install, and tapping it starts ACTION_VIEW on
		// the downloaded file.
		TestSupport.waitFor("install", () -> install.equals(button.getText().toString()));
		button.performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The file opened must be the local URI that AdapterCache holds for the game's package.
		assertEquals(AdapterCache.adapterCache.get(g.getAppidentity()).localUriString, view.getData().toString());
	}

	/**
	 * Scans every download row for the URL and returns its _id, or -1 when none matches. The
	 * cursor is closed on both paths.
	 */
	private long downloadId(String url) {
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query());
		try {
			while (c.moveToNext()) {
				if (url.equals(c.getString(c.getColumnIndexOrThrow("uri")))) {
					return c.getLong(c.getColumnIndexOrThrow("_id"));
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void installedGameReadsStartOpensItAndIsLoggedAsPlayed() throws Exception {
		GameModel g = game(19, "1007");
		String pkg = g.getAppidentity();
		// The returned component is what the start button must open.
		ComponentName main = TestSupport.installGame(pkg, g.getName());

		GameDetailsActivity page = open(g);
		Button start = page.findViewById(R.id.gamehall_web_btn);
		// For an installed game the download button is GONE and the web button reads start.
		assertEquals(View.GONE, page.findViewById(R.id.gamehall_apk_btn).getVisibility());
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(page.getString(R.string.gamehall_startgame_text), start.getText().toString());
		// Taken before the tap: the logged createtime may not be earlier.
		long before = System.currentTimeMillis();
		start.performClick();
		assertEquals(main, nextStarted().getComponent());
		// The play is looked up by package. Aid 1007 and a createtime no earlier than the tap
		// prove it was logged.
		Cursor c = app.getContentResolver().query(GamePlayUtils.getUri(app), new String[] { "aid", "createtime" }, "appidentity=?", new String[] { pkg }, null);
		try {
			assertTrue(c.moveToFirst());
			assertEquals("1007", c.getString(0));
			assertTrue(c.getLong(1) >= before);
		} finally {
			c.close();
		}
	}

	@Test
	public void webGameAsksForSignInFirstThenOpensItsUrl() throws Exception {
		GameDetailsActivity page = open(game(20, "1005"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.gamehall_web_btn).getVisibility());
		page.findViewById(R.id.gamehall_web_btn).performClick();
		// Nothing may start until sign-in completes.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		SignInTest.completeSignIn();
		Intent next = nextStarted();
		assertEquals(WebGameActivity.class.getName(), next.getComponent().getClassName());
		WebGameActivity web = Robolectric.buildActivity(WebGameActivity.class, next).setup().get();
		// The loaded URL carries fcode and the signed-in uid, and the WebView must not save
		// passwords.
		assertEquals("http://webgame.games.example/play/1005.html?fcode=GAMEHALL_test&uid=" + SignInServer.TEST_UID,
				shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertFalse(((WebView) web.findViewById(R.id.webView1)).getSettings().getSavePassword());
	}
}
