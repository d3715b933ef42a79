/*
 * Checks GameHall's offer to install the hall app, and its sync of another game's played games.
 * The install tests remove the hall package, cache a client config of a given type and extra
 * value, and then call the hall's lifecycle methods directly. installDialog tells whether the
 * install dialog is showing. The sync test serves rows from a fake provider under another
 * package's authority, launches the main activity, and polls the local played-games table until
 * the rows arrive.
 */
package cn.galvevio.youxi.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GameHallTest {

	private AppServer server;
	/**
	 * A plain activity created for each test and handed to GameHall as its host.
	 */
	private Activity app;
	private ShadowPackageManager pm;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Makes the package manager report the package as installed.
		pm.installPackage(info);
	}

	/** Tests run as the hall's own package; as a host game's plugin the hall would not be on the phone. */
	static void hallNotInstalled() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(AppConfig.PACKAGENAME);
	}

	/** The client config as ConfigDownloadThread caches it. */
	private void config(String type, String extra) {
		// Sets the stub's clientconfig answer, then saveCache with cmd clientconfig puts it in the
		// cache the hall reads.
		server.setClientConfig(type, extra);
		Bundle params = new Bundle();
		params.putString("cmd", "clientconfig");
		CacheUtils.saveCache(app, params);
	}

	static Dialog installDialog() {
		// Runs pending main-thread work first, so a dialog posted there is showing before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		// A showing dialog must carry the install text, so any other dialog fails the test rather
		// than counting as absent.
		assertEquals(d.getContext().getString(R.string.gamehall_dialog_install), ((TextView) d.findViewById(R.id.dialog_text)).getText().toString());
		return d;
	}

	@Test
	public void type3AsksOnceTheEnterCounterReachesExtraAndYesStartsCountingAgain() throws Exception {
		hallNotInstalled();
		config("3", "2");
		GameHall hall = GameHall.getInstance(app);
		// First entry leaves the counter below extra 2, so no dialog is shown.
		hall.onCreate(app);
		assertNull(installDialog());
		hall.onCreate(app);
		// The second entry reaches 2 and the dialog shows. Yes starts the count again, so the next
		// entry stays quiet and the one after asks.
		installDialog().findViewById(R.id.dialog_yes_btn).performClick();
		hall.onCreate(app);
		assertNull(installDialog());
		hall.onCreate(app);
		assertTrue(installDialog() != null);
	}

	@Test
	public void type4AsksAfterExtraSecondsButNotOnceTheHostPaused() throws Exception {
		hallNotInstalled();
		config("4", "1");
		GameHall hall = GameHall.getInstance(app);
		hall.onCreate(app);
		// Pausing before the 1-second delay has run stops the dialog. The sleep of 1300 ms is past
		// that delay.
		hall.onPause();
		Thread.sleep(1300);
		assertNull(installDialog());

		hall.onResume();
		// After resume and a new entry, the delay starts over: nothing shows at once, and the
		// dialog appears later.
		hall.onCreate(app);
		assertNull(installDialog());
		TestSupport.waitFor("the delayed install dialog", () -> installDialog() != null);
	}

	/** Another game's played-games provider, as its own copy of the hall serves it. */
	public static class OtherGameProvider extends ContentProvider {
		/**
		 * Column names for the rows below, each row giving its values in this order.
		 */
		static final String[] COLUMNS = { "createtime", "aid", "bid", "extid", "size", "name", "logo", "appidentity", "description", "downloadurl", "kind", "score", "promoteHelp" };
		static final Object[][] ROWS = {
				// a game of no kind, not kept here: left out, and the rows after it still synced
				{ 6000L, "1010", "13", "e1010", "0", "夜跑", "", "com.example.games.night", "", "", null, "4.0", "" },
				{ 5000L, "1006", "13", "e1006", "0", "梦幻仙侠", "", "web.example.xianxia", "", "http://webgame.games.example/play/1006.html", "1", "4.0", "" },
				{ 4000L, "1004", "13", "e1004", "0.5", "植物大作战", "", "com.example.games.plants", "", "", "0", "4.0", "" },
				{ 3000L, "1002", "13", "e1002", "0.5", "开心消消乐", "", "com.example.games.xiaoxiaole", "", "", "0", "4.0", "" },
				{ 9999999999999L, "1003", "13", "e1003", "0.5", "极速赛车(新)", "", "com.example.games.racing", "", "", "0", "4.0", "" } };

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query returns all ROWS, whatever uri, selection or sort order is asked for.
			MatrixCursor c = new MatrixCursor(COLUMNS);
			for (Object[] row : ROWS) {
				c.addRow(row);
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void startSyncsAnotherGamesPlayedGamesSkippingUninstalledApkGames() throws Exception {
		// The helper is a static singleton, so rows left by earlier tests are cleared first.
		final PlayGamesDBHelper played = PlayGamesDBHelper.getInstance(app);
		forget(played);
		GameModel racing = new GameModel();
		racing.setAid("1003");
		racing.setKind("0");
		racing.setName("极速赛车");
		racing.setAppidentity("com.example.games.racing");
		// A local play of 1003 exists before the sync. The provider's newer row, with createtime
		// 9999999999999, must replace its name and time.
		GamePlayUtils.addPlayLog(app, racing);
		// The other game's package, plants and racing are installed. xiaoxiaole is not.
		install("com.example.other_sinas");
		install("com.example.games.plants");
		install("com.example.games.racing");
		// Registers the provider under the other package's authority, so the hall's sync can reach
		// it.
		Robolectric.setupContentProvider(OtherGameProvider.class, "com.example.other_sinas.providers.playedgameprovider");

		Robolectric.buildActivity(GameHallMainActivity.class).setup();
		final Map<String, GameModel> games = new HashMap<String, GameModel>();
		TestSupport.waitFor("the synced games", () -> {
			games.clear();
			for (GameModel g : played.getAllGames(app)) {
				games.put(g.getAid(), g);
			}
			// Waits until the web game, the installed plants game and the newer racing row are all
			// present.
			return games.containsKey("1006") && games.containsKey("1004") && games.get("1003").getCreateTime() == 9999999999999L;
		});
		// The row with a null kind is left out.
		assertTrue(!games.containsKey("1010"));
		assertEquals(5000L, games.get("1006").getCreateTime());
		assertEquals("植物大作战", games.get("1004").getName());
		assertEquals("极速赛车(新)", games.get("1003").getName());
		// xiaoxiaole is an apk game that is not installed here, so it is skipped.
		assertTrue(!games.containsKey("1002"));
		forget(played);
	}

	/** The table outlives a test (a static helper): no plays from other tests, none left for them. */
	private static void forget(PlayGamesDBHelper played) {
		for (Object[] row : OtherGameProvider.ROWS) {
			// Deleting by each provider row's aid also removes the 1003 play added locally.
			played.deletebyAid((String) row[1]);
		}
	}
}
