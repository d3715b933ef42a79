/*
 * Checks that a play log written by GamePlayUtils.addPlayLog reaches other readers through the
 * played-games content provider. An observer registered on the provider's URI must be notified of
 * the write. A query on that URI with the aid appended must return the stored name, kind, download
 * URL and a createtime no earlier than the write. The row is deleted afterwards through
 * PlayGamesDBHelper.
 */
package cn.galvevio.youxi.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.util.GamePlayUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayedGameContentProviderTest {

	@Test
	public void anotherAppReadsWhatAddPlayLogWroteAndHearsOfTheChange() throws Exception {
		TestSupport.setUp();
		ContentResolver other = RuntimeEnvironment.getApplication().getContentResolver();
		Uri games = Uri.parse("content://cn.galvevio.youxi.providers.playedgameprovider/app_playgames");
		// A one-element array, so the anonymous observer can set a flag that the test then reads.
		final boolean[] changed = new boolean[1];
		// With notifyForDescendants set to true, a change reported on any URI below this one also
		// triggers the observer.
		other.registerContentObserver(games, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		GameModel g = new GameModel();
		g.setAid("1008");
		g.setBizid("13");
		g.setKind("1");
		g.setName("星际远征");
		g.setDownloadUrl("http://webgame.games.example/play/1008.html");
		long before = System.currentTimeMillis();
		GamePlayUtils.addPlayLog(RuntimeEnvironment.getApplication(), g);
		// The observer's Handler posts to the main looper; idling the looper runs the pending
		// onChange before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);

		// The aid as the last path segment selects that game's row; the columns are listed so that
		// indexes 0 to 3 match the reads below.
		Cursor c = other.query(Uri.withAppendedPath(games, "1008"), new String[] { "name", "kind", "downloadurl", "createtime" }, null, null, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("星际远征", c.getString(0));
			assertEquals("1", c.getString(1));
			assertEquals("http://webgame.games.example/play/1008.html", c.getString(2));
			// createtime is compared with the clock reading taken just before addPlayLog ran.
			assertTrue(c.getLong(3) >= before);
		} finally {
			c.close();
			// Deleted directly in the store, because the played-games data outlives this test.
			PlayGamesDBHelper.getInstance(RuntimeEnvironment.getApplication()).deletebyAid("1008");
		}
	}
}
