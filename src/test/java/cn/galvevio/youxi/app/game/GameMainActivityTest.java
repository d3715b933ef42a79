/*
 * Tests the games tab: two of its static game lists, paging list 21 on scroll, the per-row
 * download button through download, pause, continue, install and its failure texts, and opening
 * the page again after the last one closed. The lists are static on GameMainActivity: view1 shows
 * list 21 and view2 shows list 20. For that reason setUp restarts the shared download cursor,
 * reloads any list left empty and waits for page 1 of list 21. Row buttons are read from rows
 * built fresh with getView, so each check sees the adapter's current state.
 */
package cn.galvevio.youxi.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueTest;
import cn.galvevio.youxi.ui.DownloadButtonView;
import stubs.AppServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {

	private AppServer server;
	private ActivityController<GameMainActivity> page;
	private GameMainActivity tab;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.setUp();
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.onTerminate();
		app.initializeGlobalCursor();
		// The three lists are static and outlive their screen: reload one left empty by an offline
		// start, as the net page's retry does.
		for (GameListView v : GameMainActivity.getGameListView()) {
			if (v.getGameListAdapter().getCount() == 0) {
				v.cacheManager.refresh();
			}
		}
		page = Robolectric.buildActivity(GameMainActivity.class).create().start().visible();
		tab = page.get();
		// 50 rows is page 1 of list 21, which the tests compare against.
		waitForRows(GameMainActivity.view1, 50);
	}

	private static void waitForRows(final GameListView view, final int rows) throws Exception {
		TestSupport.waitFor(rows + " rows", () -> view.getGameListAdapter().getCount() >= rows);
	}

	private static List<String> names(GameListView view) {
		List<String> names = new ArrayList<String>();
		for (GameModel g : view.getGameListAdapter().getDataSource()) {
			names.add(g.getName());
		}
		return names;
	}

	/** The download button of a freshly drawn row of list 21. */
	private static DownloadButtonView button(int position) {
		GameListView view = GameMainActivity.view1;
		// A null convertView makes the adapter build a new row for this position.
		View row = view.getGameListAdapter().getView(position, null, view.listView);
		return (DownloadButtonView) row.findViewById(R.id.gamehall_download_btn_view);
	}

	private static boolean shows(int position, String text) {
		DownloadButtonView b = button(position);
		// True only when the button part is visible and its text matches exactly.
		return b.mButtonView.getVisibility() == View.VISIBLE && text.equals(b.mButtonTextView.getText().toString());
	}

	@Test
	public void showsList21AndTheSecondButtonList20() throws Exception {
		GameListView list21 = GameMainActivity.view1, list20 = GameMainActivity.view2;
		// The first seven names give list 21's order, with 欢乐斗地主 at both row 0 and row 6.
		assertEquals(List.of("欢乐斗地主", "开心消消乐", "极速赛车", "植物大作战", "捕鱼达人", "坦克大战", "欢乐斗地主"), names(list21).subList(0, 7));
		assertEquals(View.VISIBLE, list21.getVisibility());
		((RadioButton) tab.findViewById(R.id.gamehall_Button2)).performClick();
		assertEquals(View.VISIBLE, list20.getVisibility());
		// Switching to list 20 leaves list 21 INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, list21.getVisibility());
		waitForRows(list20, 3);
		assertEquals(List.of("三国群英", "梦幻仙侠", "星际远征"), names(list20));
	}

	@Test
	public void scrollingToTheEndBringsPage2BelowPage1() throws Exception {
		final GameListView list21 = GameMainActivity.view1;
		List<String> page1 = names(list21).subList(0, 50);
		TestSupport.waitFor("page 2", () -> {
			// Each poll flings hard and idles two seconds, repeating until the adapter grows past
			// 50 rows.
			list21.listView.fling(20000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return list21.getGameListAdapter().getCount() > 50;
		});
		// Page 1 keeps its order, and page 2 starts at index 50.
		assertEquals(page1, names(list21).subList(0, 50));
		assertEquals(List.of("星际远征", "三国群英"), names(list21).subList(50, 52));
	}

	@Test
	public void rowButtonFollowsTheDownloadAndPauseContinueSwitchIt() throws Exception {
		// Slow chunks keep the download running so that the percentage and the pause can be
		// caught.
		server.setApkChunkDelay(100);
		assertEquals("极速赛车", names(GameMainActivity.view1).get(2));
		assertEquals("下载", button(2).mButtonTextView.getText().toString());
		DownloadQueueTest.nextCommand();
		button(2).mButtonView.performClick();
		DownloadQueueTest.runService();
		TestSupport.waitFor("a percentage", () -> {
			DownloadButtonView b = button(2);
			return b.mProgressView.getVisibility() == View.VISIBLE && b.mProgressRateView.getText().toString().matches("\\d+%");
		});
		DownloadQueueTest.nextCommand();
		// Tapping the progress pauses the download, after which the button reads 继续.
		button(2).mProgressView.performClick();
		TestSupport.waitFor("continue", () -> shows(2, "继续"));
		// Back to full speed, so the resumed download reaches 安装.
		server.setApkChunkDelay(0);
		DownloadQueueTest.nextCommand();
		button(2).mButtonView.performClick();
		DownloadQueueTest.runService();
		TestSupport.waitFor("install", () -> shows(2, "安装"));
	}

	@Test
	public void rowTellsWhyADownloadCannotStartOrFailed() throws Exception {
		assertEquals("植物大作战", names(GameMainActivity.view1).get(3));
		DownloadQueueTest.nextCommand();
		// Offline, the tap only shows the no-network toast. Next, removed storage gives the
		// SD-card toast, and then a 500 for the APK leaves the row at 重试 with the failure toast.
		TestSupport.online(false);
		button(3).mButtonView.performClick();
		assertEquals(tab.getString(R.string.gamehall_network_null), ShadowToast.getTextOfLatestToast());
		TestSupport.online(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownloadQueueTest.nextCommand();
		button(3).mButtonView.performClick();
		assertEquals("未检测到SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.setApkError(500);
		DownloadQueueTest.nextCommand();
		button(3).mButtonView.performClick();
		DownloadQueueTest.runService();
		TestSupport.waitFor("retry", () -> shows(3, "重试"));
		assertEquals(tab.getString(R.string.dialog_failed_body), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageOpenedAfterTheLastClosedListsWithListsOfItsOwn() throws Exception {
		page.pause().stop().destroy();
		GameMainActivity again = Robolectric.buildActivity(GameMainActivity.class).create().start().visible().get();
		// The static list now belongs to the new page.
		assertSame(again, GameMainActivity.view1.getContext());
		waitForRows(GameMainActivity.view1, 50);
		assertEquals("欢乐斗地主", names(GameMainActivity.view1).get(0));
	}

	@Test
	public void aRowRedrawnForAWaitingDownloadTakesNoTapMeantForTheGameItShowedBefore() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		assertEquals("捕鱼达人", names(GameMainActivity.view1).get(4));
		// Starts the fishing game's download directly, without a row tap. The test waits until
		// AdapterCache holds it.
		long id = app.startDownload("1007", null, AppServer.DL + "/apk/com.example.games.fishing_5.apk", "捕鱼达人", "com.example.games.fishing");
		TestSupport.waitFor("the download waiting", () -> AdapterCache.adapterCache.get("com.example.games.fishing") != null);
		GameListView view = GameMainActivity.view1;
		// Row 0 is built first and then reused as the convertView for row 4, so the view showed
		// another game before the waiting one.
		View row = view.getGameListAdapter().getView(0, null, view.listView);
		row = view.getGameListAdapter().getView(4, row, view.listView);
		DownloadButtonView button = row.findViewById(R.id.gamehall_download_btn_view);
		assertEquals("等待中", button.mButtonTextView.getText().toString());
		DownloadQueueTest.nextCommand();
		button.mButtonView.performClick();
		// The tap must not put the game the view showed first into the pending state.
		assertFalse(DownloadQueue.getInstance(tab).shouldShowPendingState("com.example.games.doudizhu"));
		// The download is removed so it does not carry over into other tests.
		app.getDownloadManager().remove(id);
	}

	@Test
	public void gameWithoutAnApkUrlCannotBeDownloaded() throws Exception {
		assertEquals("坦克大战", names(GameMainActivity.view1).get(5));
		button(5).mButtonView.performClick();
		// A game without an APK URL only shows the cannot-download toast and never enters the
		// pending state.
		assertEquals(tab.getString(R.string.gamehall_cannot_download), ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadQueue.getInstance(tab).shouldShowPendingState("com.example.games.tank"));
	}
}
