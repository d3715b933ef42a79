package cn.galvevio.youxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.game.GameDetailGridViewAdapter;
import cn.galvevio.youxi.app.game.GameModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private static GameModel game(String aid) {
		GameModel g = new GameModel();
		g.setAid(aid);
		g.setName("game " + aid);
		g.setLogo(AppServer.IMG + "/logo/" + aid + ".png");
		return g;
	}

	private static boolean showsDefault(ImageView logo) {
		return shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.gamehall_logo_default_60;
	}

	/** The detail page's grid of related games: default logo first, then the fetched one; a logo that fails stays default. */
	@Test
	public void showsTheDefaultThenTheFetchedLogoAndKeepsTheDefaultWhenTheFetchFails() throws Exception {
		AppServer server = TestSupport.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<GameModel> games = new ArrayList<GameModel>();
		games.add(game("1003"));
		games.add(game("9999")); // the stand-in has no such logo: 404
		GameDetailGridViewAdapter adapter = new GameDetailGridViewAdapter(activity, games);
		GridView grid = new GridView(activity);

		View cell = adapter.getView(0, null, grid);
		ImageView logo = (ImageView) cell.findViewById(R.id.game_detail_logo);
		assertTrue(showsDefault(logo));
		TestSupport.waitFor("the fetched logo", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 72);

		// the same cell, recycled for the game whose logo fails: default at once, and it stays
		assertTrue(cell == adapter.getView(1, cell, grid));
		assertTrue(showsDefault(logo));
		TestSupport.waitFor("the failing request", () -> server.requestCount("/logo/9999.png") == 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(showsDefault(logo));
		assertEquals(1, server.requestCount("/logo/1003.png"));
	}
}
