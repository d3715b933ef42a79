package cn.galvevio.youxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.LauncherActivity;

/**
 * The start command (see README): starts the app under Robolectric with the stand-ins of stubs/
 * up, as the phone starts it, prints what the first screen shows and writes target/start-screen.png.
 * -Dtab=1..4 switches to that tab first. The display has the size that is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.setUp();
		final LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Under Robolectric the splash only records the hall intent. The test takes that intent
		// and builds the hall from it by hand.
		TestSupport.waitFor("the splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		GameHallMainActivity hall = Robolectric.buildActivity(GameHallMainActivity.class, next).setup().get();
		int tab = Integer.getInteger("tab", 0);
		if (tab > 0) {
			// tab is 1-based. The radio button is clicked so that the app's own tab switching
			// runs.
			hall.findViewById(GameHallMainActivity.mainTab.getChildAt(tab - 1).getId()).performClick();
		}
		// Read after the optional click, so this is the page of the chosen tab.
		final Activity page = hall.getLocalActivityManager().getCurrentActivity();
		// Lets the page's loads from the stand-ins arrive (or give up quietly after a few seconds).
		try {
			// A timeout is not a failure. A page that has no lists, or that loaded nothing, still
			// gets its screenshot.
			TestSupport.waitFor("the page's lists", () -> countItems(page.getWindow().getDecorView()) > 0);
		} catch (AssertionError notLoaded) {
			System.out.println("(the page shows no list items)");
		}
		// A moment more for the logos the lists ask for.
		final long logos = System.currentTimeMillis() + 2000;
		// waitFor keeps idling the main looper, so bitmaps posted by the image loaders get set. A
		// plain sleep would leave them queued.
		TestSupport.waitFor("the logos", () -> System.currentTimeMillis() > logos);
		RadioGroup tabs = GameHallMainActivity.mainTab;
		RadioButton checked = (RadioButton) hall.findViewById(tabs.getCheckedRadioButtonId());
		System.out.println("Checked tab: " + checked.getText() + " (" + page.getClass().getSimpleName() + ")");
		printLists(page.getWindow().getDecorView());

		// Measured and laid out at exactly the bitmap size, so the whole window is drawn into it.
		View root = hall.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start-screen.png");
	}

	/**
	 * Counts the items of visible AdapterViews with an adapter. Their children are not searched
	 * further.
	 */
	private static int countItems(View view) {
		if (view instanceof AdapterView && view.isShown() && ((AdapterView<?>) view).getAdapter() != null) {
			return ((AdapterView<?>) view).getAdapter().getCount();
		}
		int n = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += countItems(((ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	private static void printLists(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
				&& view.getId() == R.id.gamehall_pagename) {
			System.out.println("Title: " + ((TextView) view).getText());
		}
		if (view instanceof AdapterView && view.isShown() && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item;
				// Some adapters report more cells than games and throw for the extra cells.
				try {
					item = list.getAdapter().getItem(i);
				} catch (IndexOutOfBoundsException cellWithoutGame) {
					continue; // e.g. the mine page's "home" and "more" cells
				}
				if (item instanceof cn.galvevio.youxi.app.game.GameModel) {
					System.out.println("  " + (i + 1) + ". " + ((cn.galvevio.youxi.app.game.GameModel) item).getName());
				}
			}
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printLists(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
