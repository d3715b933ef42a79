/*
 * Robolectric tests that drive the hall through its real start path. launch builds the splash,
 * waits until it starts GameHallMainActivity, then builds that activity with the same intent.
 * tabView looks views up inside the current tab's activity. Each test starts from
 * TestSupport.setUp (online, SD card mounted, server data reset) with the played-games table
 * emptied. The tests then check the home grid order and the shortcut broadcast, long press on a
 * reused cell, offline home behavior and observer cleanup, the welcome page and its stat line, and
 * the double-back exit.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GameHallMainActivityTest {

	private AppServer server;

	@Before
	public void setUp() {
		// Also clears TestSupport.exits, so the exit test sees only exits from its own run.
		server = TestSupport.setUp();
		// The home grid puts played games first; start with none.
		RuntimeEnvironment.getApplication().getContentResolver()
				.delete(GamePlayUtils.getUri(RuntimeEnvironment.getApplication()), null, null);
	}

	/** Starts the app as the phone does: the splash, then the tab frame it opens. */
	public static GameHallMainActivity launch() throws Exception {
		final LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The splash starts the hall asynchronously, so the main looper is idled until an activity
		// start is queued; peek leaves it in place for the get below.
		TestSupport.waitFor("the splash to open the hall", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GameHallMainActivity.class.getName(), next.getComponent().getClassName());
		// The splash must finish itself, or back from the hall would return to it.
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(GameHallMainActivity.class, next).setup().get();
	}

	/** The running tab's view: a tab's decor is its own id namespace, as on the phone. */
	public static View tabView(GameHallMainActivity hall, int id) {
		// The hall's own findViewById cannot see tab content, which lives in the decor of the
		// LocalActivityManager's current activity.
		return hall.getLocalActivityManager().getCurrentActivity().findViewById(id);
	}

	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Adapter items are GameModel; any other item type fails the cast and the test.
			names.add(((GameModel) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void startShowsTheHomeTabWithTheChartGamesAndAddsAShortcut() throws Exception {
		GameHallMainActivity hall = launch();
		assertTrue(((RadioButton) hall.findViewById(R.id.tab1)).isChecked());
		final GridView grid = (GridView) tabView(hall, R.id.grid_view);
		// The grid fills from a background load, so waitFor idles the main looper until rows
		// arrive.
		TestSupport.waitFor("the home grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// The server's chart order, unchanged because setUp left no played games to put first.
		assertEquals(List.of("欢乐斗地主", "三国群英", "开心消消乐", "梦幻仙侠", "极速赛车", "捕鱼达人", "植物大作战", "星际远征"), names(grid));
		boolean shortcut = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The |= keeps the flag true once any recorded broadcast has the install-shortcut
			// action.
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction());
		}
		assertTrue(shortcut);
	}

	@Test
	public void aCellRedrawnForAnInstalledGameDropsTheLongPressOfTheGameItShowedBefore() throws Exception {
		GameHallMainActivity hall = launch();
		final GridView grid = (GridView) tabView(hall, R.id.grid_view);
		// Waiting for the full count keeps positions fixed, so item 2 is known before the cell is
		// rebound.
		TestSupport.waitFor("the home grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
		assertEquals("开心消消乐", ((GameModel) grid.getAdapter().getItem(2)).getName());
		// The package is installed after the grid was drawn, so cell 0 still shows a game that is
		// not installed.
		TestSupport.installGame("com.example.games.xiaoxiaole", "开心消消乐");
		// 欢乐斗地主 is not downloaded: a long press offers its download
		View cell = grid.getChildAt(0);
		assertTrue(cell.performLongClick());
		ShadowDialog.getLatestDialog().dismiss();
		// scrolling reuses the cell for the installed game, which takes no long press
		assertSame(cell, grid.getAdapter().getView(2, cell, grid));
		// performLongClick returns false when no long-click listener takes the event, so the
		// rebind removed the old listener.
		assertFalse(cell.performLongClick());
	}

	@Test
	public void homeOpenedOfflineWithNothingCachedShowsAGameOnceItIsPlayedAndTheClosedFrameLeavesNoObserver() throws Exception {
		// Emptying the cache and going offline leaves the home tab nothing to fetch or show.
		CacheDBHelper.getInstance(RuntimeEnvironment.getApplication()).delAll();
		TestSupport.online(false);
		// Built directly rather than through launch, so tab1 is clicked to make sure the home tab
		// is current.
		ActivityController<GameHallMainActivity> frame = Robolectric.buildActivity(GameHallMainActivity.class).setup();
		GameHallMainActivity hall = frame.get();
		hall.findViewById(R.id.tab1).performClick();
		final GridView grid = (GridView) tabView(hall, R.id.grid_view);
		// The grid becomes visible even while its adapter is empty.
		TestSupport.waitFor("the empty grid", () -> grid.getVisibility() == View.VISIBLE);
		GameModel played = new GameModel();
		played.setAid("1005");
		played.setKind("1");
		played.setName("三国群英");
		played.setAppidentity("web.example.sanguo");
		// Writing a play log changes the played-games uri; the home tab's observer reloads the
		// grid from it.
		GamePlayUtils.addPlayLog(hall, played);
		TestSupport.waitFor("the played game", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals("三国群英", ((GameModel) grid.getAdapter().getItem(0)).getName());

		Uri playedGames = GamePlayUtils.getUri(hall);
		// An observer is registered while the frame is open and must be gone after destroy, so a
		// closed frame keeps no reference through the resolver.
		assertFalse(shadowOf(hall.getContentResolver()).getContentObservers(playedGames).isEmpty());
		frame.pause().stop().destroy();
		assertTrue(shadowOf(hall.getContentResolver()).getContentObservers(playedGames).isEmpty());
	}

	@Test
	public void homeTabOfflineShowsItsErrorViewAndRetriesWhenTheNetworkIsBack() throws Exception {
		GameHallMainActivity hall = launch();
		// Going offline after launch and switching tab2 then tab1 makes the home tab check the
		// network again when it is shown.
		TestSupport.online(false);
		hall.findViewById(R.id.tab2).performClick();
		hall.findViewById(R.id.tab1).performClick();
		View error = tabView(hall, R.id.gamehall_network_error_view);
		assertEquals(View.VISIBLE, error.getVisibility());
		TestSupport.online(true);
		// The retry button hides the error view at once; the reload then completes in the
		// background.
		error.findViewById(R.id.button2).performClick();
		assertEquals(View.GONE, error.getVisibility());
		final GridView grid = (GridView) tabView(hall, R.id.grid_view);
		TestSupport.waitFor("the grid after retry", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
	}

	@Test
	public void welcomeTabShowsItsPageAndLogsThePageView() throws Exception {
		GameHallMainActivity hall = launch();
		String log = hall.getFilesDir().getAbsolutePath();
		// Deleting the stat log leaves only lines written after this point.
		FileUtils.deleteFiles(log + "/" + StatClickAgent.LOG_NAME);
		hall.findViewById(R.id.tab3).performClick();
		assertTrue(((RadioButton) hall.findViewById(R.id.tab3)).isChecked());
		WebView web = (WebView) tabView(hall, R.id.webView);
		assertEquals("http://test.gamehall.example/help/nav.html", shadowOf(web).getLastLoadedUrl());
		// The welcome page's WebView must not offer to save passwords.
		assertFalse(web.getSettings().getSavePassword());
		assertEquals(hall.getString(R.string.gamehall_activitylist_title), ((TextView) tabView(hall, R.id.gamehall_pagename)).getText().toString());
		// The start-up upload (StatThread) may already have sent the line to the stand-in.
		String written = FileUtils.readString(hall, log, StatClickAgent.LOG_NAME) + server.receivedLogLines();
		assertTrue(written, written.contains("location|1003|||"));
	}

	@Test
	public void secondBackPressWithinTwoSecondsExits() throws Exception {
		GameHallMainActivity hall = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A single back press only warns and records no exit.
		hall.dispatchKeyEvent(back);
		assertTrue(TestSupport.exits.isEmpty());
		hall.dispatchKeyEvent(back);
		// BaseApplication.exit ends with System.exit on its own thread, which the test refuses.
		TestSupport.waitFor("the exit", () -> !TestSupport.exits.isEmpty());
		// Status 0 is the first exit recorded.
		assertEquals(Integer.valueOf(0), TestSupport.exits.get(0));
	}
}
