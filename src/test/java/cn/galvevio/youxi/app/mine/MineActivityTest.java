/*
 * Robolectric tests for the hall's mine tab. Started offline, the app opens on this tab with a
 * network notice and the installed stand-alone games laid out below it. Played games are shown
 * newest first, with the newest in the top view and the grid filled from chart 15 without repeats.
 * More than four played games turn the last cell into a "more" cell that opens the full list.
 * launch() runs the splash activity until it starts the hall and then builds the hall from that
 * intent. mineTab() clicks the fourth tab and waits for the played grid to fill. The played-games
 * store lives across tests, so it is emptied both before and after each test.
 */
package cn.galvevio.youxi.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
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
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.LauncherActivity;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.GamePlayUtils;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {

	private android.app.Application app;

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		// Also runs before each test, so rows left by any earlier test cannot change the expected
		// lists.
		forgetPlayed();
	}

	/** The played-games database is a process-wide singleton: empty it through the provider. */
	@After
	public void forgetPlayed() {
		app.getContentResolver().delete(GamePlayUtils.getUri(app), null, null);
	}

	private GameHallMainActivity launch() throws Exception {
		final LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The splash starts the hall asynchronously; peek leaves the intent queued for the get on
		// the next line.
		TestSupport.waitFor("the splash to open the hall", () -> shadowOf(splash).peekNextStartedActivity() != null);
		// The hall is built from the exact intent the splash started, so any extras it set carry
		// over.
		return Robolectric.buildActivity(GameHallMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	/** The hall online, switched to the mine tab, once its played grid has filled. */
	private MineActivity mineTab(GameHallMainActivity hall) throws Exception {
		hall.findViewById(R.id.tab4).performClick();
		final MineActivity mine = (MineActivity) hall.getLocalActivityManager().getCurrentActivity();
		final GridView played = mine.findViewById(R.id.played_games_view);
		// Four is the cell count that every test here expects the played grid to reach.
		TestSupport.waitFor("the played grid", () -> played.getAdapter() != null && played.getAdapter().getCount() == 4);
		return mine;
	}

	private void play(String aid, String name) throws Exception {
		GameModel game = new GameModel();
		game.setAid(aid);
		game.setName(name);
		game.setKind("1");
		GamePlayUtils.addPlayLog(app, game);
		// The 5 ms pause keeps consecutive play logs' createtime values apart, because the played
		// list is ordered by createtime.
		Thread.sleep(5); // createtime orders the played list
	}

	private static List<String> cells(AdapterView<?> grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is built fresh with a null convertView, and its game_title text is read.
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.game_title)).getText().toString());
		}
		return names;
	}

	/** Taps the cell and returns the activity the tap started. */
	private Intent tap(AdapterView<?> grid, int cell) {
		// The tap goes to a freshly built cell view rather than through the grid's item-click
		// path.
		grid.getAdapter().getView(cell, null, grid).performClick();
		// Read from the application's shadow, which holds whatever activity the click started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void offlineTheAppStartsOnThisTabWithTheInstalledStandAloneGames() throws Exception {
		TestSupport.installGame("com.example.chess_sinas", "象棋");
		TestSupport.installGame("com.example.golf_sinas", "高尔夫");
		// Unlike the two above, this package lacks the _sinas suffix; the grid is expected to show
		// only the other two.
		TestSupport.installGame("com.example.notastandalone", "别的应用");
		TestSupport.online(false);
		GameHallMainActivity hall = launch();
		assertTrue(((RadioButton) hall.findViewById(R.id.tab4)).isChecked());
		Activity mine = hall.getLocalActivityManager().getCurrentActivity();
		assertEquals(MineActivity.class, mine.getClass());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_network_error).getVisibility());
		GridView grid = mine.findViewById(R.id.standalone_games_view);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.standalone_games_wrapper).getVisibility());
		// Both show on the screen: the grid below the notice, not under it.
		View root = hall.getWindow().getDecorView(), error = mine.findViewById(R.id.mine_network_error);
		// Measures and lays out the whole window at 480x800 so that the location and height values
		// below are real numbers.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		int[] errorAt = new int[2], gridAt = new int[2];
		error.getLocationInWindow(errorAt);
		grid.getLocationInWindow(gridAt);
		// The grid's top must be at or below the notice's bottom edge and must still begin within
		// the 800-pixel height.
		assertTrue(gridAt[1] >= errorAt[1] + error.getHeight() && gridAt[1] < 800);
		List<String> names = cells(grid);
		assertEquals(2, names.size());
		// containsAll is used because the order within the tab's grid is not asserted.
		assertTrue(names.containsAll(List.of("象棋", "高尔夫")));
		// Items in this grid are PackageInfo objects; tapping one must start an activity in that
		// same package.
		String pkg = ((PackageInfo) grid.getAdapter().getItem(1)).packageName;
		assertEquals(pkg, tap(grid, 1).getComponent().getPackageName());

		// The full stand-alone list must show the same names in the same order as the tab's grid,
		// and tapping a name must open that package.
		final StandAloneListActivity list = Robolectric.buildActivity(StandAloneListActivity.class).setup().get();
		final GridView all = list.findViewById(R.id.gamehall_gridView);
		TestSupport.waitFor("the stand-alone list", () -> all.getAdapter() != null);
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(names, cells(all));
		assertEquals("com.example.chess_sinas", tap(all, names.indexOf("象棋")).getComponent().getPackageName());
	}

	@Test
	public void playedGamesComeFirstAndChartFifteenFillsUpWithoutRepeatsThenHomeCellSwitchesTab() throws Exception {
		// Played first, so 1005 below is the newer entry.
		play("1006", "梦幻仙侠"); // also on chart 15
		play("1005", "三国群英");
		GameHallMainActivity hall = launch();
		MineActivity mine = mineTab(hall);
		// The newest played game, 三国群英, goes in the top view rather than the grid.
		assertEquals("三国群英", ((TextView) mine.findViewById(R.id.top_info_view).findViewById(R.id.game_title)).getText().toString());
		// The grid begins with the older played game, and the other three cells come from chart
		// 15; 梦幻仙侠 is not shown a second time even though the chart also lists it.
		assertEquals(List.of("梦幻仙侠", "开心消消乐", "植物大作战", "星际远征"), cells((GridView) mine.findViewById(R.id.played_games_view)));

		final GridView hot = mine.findViewById(R.id.hot_games_view);
		TestSupport.waitFor("the hot grid", () -> hot.getAdapter() != null && hot.getAdapter().getCount() == 4);
		// The fourth cell of the hot grid is a home cell rather than a game.
		assertEquals(List.of("植物大作战", "欢乐斗地主", "三国群英", "主页"), cells(hot));
		hot.getAdapter().getView(3, null, hot).performClick();
		// Tapping the home cell checks tab1 and makes HomeMainActivity the hall's current
		// activity.
		assertTrue(((RadioButton) hall.findViewById(R.id.tab1)).isChecked());
		assertEquals(HomeMainActivity.class, hall.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void moreThanFourPlayedGamesGiveTheMoreCellThatListsThemAll() throws Exception {
		String[] names = { "游戏一", "游戏二", "游戏三", "游戏四", "游戏五" };
		for (int i = 0; i < names.length; i++) {
			// Aids 2001 to 2005 are played in order, so 游戏五 is the newest.
			play(String.valueOf(2001 + i), names[i]);
		}
		MineActivity mine = mineTab(launch());
		GridView played = mine.findViewById(R.id.played_games_view);
		// With five played games, the grid shows 游戏四, 游戏三 and 游戏二, and its fourth cell becomes the
		// more cell; the newest, 游戏五, is not among them.
		assertEquals(List.of("游戏四", "游戏三", "游戏二", "更多"), cells(played));
		Intent more = tap(played, 3);
		assertEquals(MineListActivity.class.getName(), more.getComponent().getClassName());

		// Built from the intent the more cell started, so it gets whatever extras that tap
		// supplied.
		final MineListActivity list = Robolectric.buildActivity(MineListActivity.class, more).setup().get();
		final AdapterView<?> rows = list.findViewById(R.id.gamehall_listView);
		TestSupport.waitFor("the played list", () -> rows.getAdapter() != null);
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			all.add(((GameModel) rows.getAdapter().getItem(i)).getName());
		}
		// The full list holds all five played games, newest first.
		assertEquals(List.of("游戏五", "游戏四", "游戏三", "游戏二", "游戏一"), all);
	}
}
