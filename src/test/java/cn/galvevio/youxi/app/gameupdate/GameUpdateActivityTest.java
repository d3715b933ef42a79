/*
 * Robolectric tests for the game-update screen. The first checks that the screen lists only those
 * installed games whose server version differs from the installed one, with each row's download
 * button showing the expected text. The second checks that losing and regaining the network, then
 * resuming or pressing retry, leaves a single list view in the container. Each test seeds packages
 * and completed download records through installed() and then calls initializeGlobalCursor before
 * building the activity. tearDown removes those records and resets AdapterCache.
 */
package cn.galvevio.youxi.app.gameupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.ui.DownloadButtonView;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateActivityTest {

	private BaseApplication app;
	/**
	 * Ids of the downloads installed() creates, kept so tearDown can remove exactly those records.
	 */
	private final List<Long> downloads = new ArrayList<Long>();

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** A game the hall downloaded earlier and that is now installed at this version. */
	private void installed(String aid, String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		// Registers the package with the shadow package manager, so the app sees it as installed
		// at the given versionCode.
		shadowOf(app.getPackageManager()).installPackage(info);
		// The URL is built from the package and version, so each seeded game gets its own download
		// address.
		long id = app.startDownload(aid, "", "http://dl.games.example/" + pkg + "_" + version + ".apk", pkg, pkg);
		// Marked successful so the record counts as a finished download rather than one in
		// progress.
		app.getDownloadManager().setStatusSuccess(id);
		downloads.add(id);
	}

	/** The download records and AdapterCache are process-wide: leave them empty for later tests. */
	@After
	public void tearDown() {
		for (long id : downloads) {
			app.getDownloadManager().remove(id);
		}
		AdapterCache.initialize(null);
	}

	@Test
	public void listsTheInstalledGamesWhoseServerVersionDiffersEachOfferingTheDownload() throws Exception {
		installed("1001", "com.example.games.doudizhu", 11); // server: 12
		installed("1002", "com.example.games.xiaoxiaole", 7); // server: 7
		installed("1003", "com.example.games.racing", 20); // server: 21
		// Initialised only after every installed() call, once the downloads are recorded and
		// marked successful.
		app.initializeGlobalCursor();
		GameUpdateActivity screen = Robolectric.buildActivity(GameUpdateActivity.class).setup().get();
		ViewGroup container = screen.findViewById(R.id.gamehall_gamelist_container);
		// The list view is taken as the container's last child; the other test asserts that the
		// container holds exactly one child.
		GameUpdateListView view = (GameUpdateListView) container.getChildAt(container.getChildCount() - 1);
		final GameListAdapter adapter = view.getAdapter();
		// The adapter fills asynchronously, so the rows are read only after it reports at least
		// one entry.
		TestSupport.waitFor("the update list", () -> adapter.getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the button text belongs
			// to that item alone.
			View row = adapter.getView(i, null, view.listView);
			DownloadButtonView button = row.findViewById(R.id.gamehall_download_btn_view);
			rows.add(((GameModel) adapter.getItem(i)).getName() + " " + button.mButtonTextView.getText());
		}
		// Traced: doudizhu is 11 against 12 and racing is 20 against 21, so both are listed;
		// xiaoxiaole is 7 against 7 and is left out.
		assertEquals(List.of("欢乐斗地主 下载", "极速赛车 下载"), rows);
	}

	@Test
	public void backOnlineByResumeOrRetryTheScreenShowsOneListNotAnotherBesideIt() throws Exception {
		installed("1001", "com.example.games.doudizhu", 11);
		app.initializeGlobalCursor();
		ActivityController<GameUpdateActivity> screen = Robolectric.buildActivity(GameUpdateActivity.class).setup();
		ViewGroup container = screen.get().findViewById(R.id.gamehall_gamelist_container);
		// Baseline before any network change: one list.
		assertEquals(1, container.getChildCount());
		TestSupport.online(false);
		// Offline, then resumed: this must not add a second list beside the first.
		screen.pause().resume();
		TestSupport.online(true);
		screen.pause().resume();
		assertEquals(1, container.getChildCount());

		TestSupport.online(false);
		screen.pause().resume();
		TestSupport.online(true);
		// Second path back online: the network error view's button2 is clicked instead of resuming
		// the activity.
		screen.get().findViewById(R.id.gamehall_network_error_view).findViewById(R.id.button2).performClick();
		assertEquals(1, container.getChildCount());
	}
}
