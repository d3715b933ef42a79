/*
 * Tests the events screen: its event rows with logos from the app's image loader, paging when the
 * list is scrolled to its end, the banner flipper and its page dots, opening an event's detail and
 * lucky-draw pages, and the lucky draw's prize dialog. setUp builds the activity and waits until
 * the list holds five entries and rows 1 and 2 show 72-pixel logos, so each test starts from a
 * loaded first page. Request counts on the AppServer prove that each logo and each page is fetched
 * only once. Timed parts, such as the banner animation and the draw, are advanced by idling the
 * main looper for set durations.
 */
package cn.galvevio.youxi.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainActivityTest {

	/**
	 * NAMES and LOGOS are parallel arrays: the event at index i in NAMES has the logo path at
	 * index i in LOGOS, which checkRow relies on.
	 */
	private static final String[] NAMES = { "新春抽奖", "斗地主周赛", "消消乐冲关" };
	private static final String[] LOGOS = { "/logo/1007.png", "/logo/1001.png", "/logo/1002.png" };

	private AppServer server;
	private ActivityMainActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.setUp();
		activity = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.gamehall_listView);
		// ListView.getCount includes header and footer views, so 5 counts more than event rows.
		// The event rows checked here start at child 1.
		TestSupport.waitFor("the first events with their logos", () -> list.getCount() == 5 && logoShown(list.getChildAt(1)) && logoShown(list.getChildAt(2)));
	}

	private static boolean logoShown(View row) {
		ImageView logo = (ImageView) row.findViewById(R.id.gamehall_activityimage);
		Bitmap shown = logo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) logo.getDrawable()).getBitmap() : null;
		// Only a bitmap exactly 72 pixels wide counts. Any other bitmap, or a drawable that is not
		// a bitmap, reads as not yet loaded.
		return shown != null && shown.getWidth() == 72;
	}

	private void checkRow(View row) {
		String name = ((TextView) row.findViewById(R.id.gamehall_activityname)).getText().toString();
		// The row's name picks the logo through the parallel arrays. For example, 斗地主周赛 is index
		// 1, giving AppServer.IMG + /logo/1001.png.
		String logo = AppServer.IMG + LOGOS[Arrays.asList(NAMES).indexOf(name)];
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// assertSame requires the row to show the very bitmap held in the image manager's memory
		// cache under that URL. The name serves as the failure message.
		assertSame(name, app.getImageLoader().getImageManager().getFromMemory(logo),
				((BitmapDrawable) ((ImageView) row.findViewById(R.id.gamehall_activityimage)).getDrawable()).getBitmap());
		// Exactly one request per logo URL, however many rows show it.
		assertEquals(1, server.requestCount(logo));
	}

	@Test
	public void listShowsTheEventsWithTheirLogosAndAsksForPage2AtTheEnd() throws Exception {
		checkRow(list.getChildAt(1));
		checkRow(list.getChildAt(2));
		assertEquals(NAMES[0], ((TextView) list.getChildAt(1).findViewById(R.id.gamehall_activityname)).getText().toString());
		assertEquals("2013-02-01", ((TextView) list.getChildAt(1).findViewById(R.id.gamehall_activitytime)).getText().toString());
		// each row shows its event's own status: 新春抽奖 has not started, 斗地主周赛 is on
		TextView notStarted = (TextView) list.getChildAt(1).findViewById(R.id.gamehall_activitystat);
		TextView started = (TextView) list.getChildAt(2).findViewById(R.id.gamehall_activitystat);
		assertEquals("未开始", notStarted.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.gamehall_activitynotstart_color), notStarted.getCurrentTextColor());
		assertEquals("进行中", started.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.gamehall_activitystarted_color), started.getCurrentTextColor());
		assertEquals(1, server.requestCount("cmd=eventlist"));

		// drag the list up to its end and hold still before lifting: it goes idle at the end
		int x = list.getWidth() / 2, y = list.getHeight() - 20;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 34 pixels, 20 ms apart, drag 340 pixels in 200 ms. The move at 400 ms
			// stays on the same spot, so the lift carries no fling.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 34, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - 340, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, y - 340, 0));
		// Page 2 comes back empty, and the list then drops its footer. A footer count of zero is
		// the sign that the request finished.
		TestSupport.waitFor("page 2, empty, drops the footer", () -> list.getFooterViewsCount() == 0);
		assertEquals(1, server.requestCount("p=2"));
		// Two eventlist requests: page 1 at start and page 2 from the drag.
		assertEquals(2, server.requestCount("cmd=eventlist"));
		View last = list.getChildAt(list.getChildCount() - 1);
		// With the footer gone, the last child is the last event, 消消乐冲关.
		assertEquals(NAMES[2], ((TextView) last.findViewById(R.id.gamehall_activityname)).getText().toString());
		TestSupport.waitFor("the last logo", () -> logoShown(last));
		// Every child that has an activity image must show its own cached logo, fetched once.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.gamehall_activityimage) != null) {
				checkRow(list.getChildAt(i));
			}
		}
	}

	@Test
	public void bannerFlingShowsTheNextPageAndTheDotsFollow() throws Exception {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.gamehall_flipper);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.gamehall_pagecontrolview);
		// Three dots for three banner pages, and the first one is current.
		assertEquals(3, dots.getChildCount());
		assertEquals(0, current(dots));
		long t = SystemClock.uptimeMillis();
		// A swipe from x=280 to x=60 over 60 ms, with y fixed at 4, is a horizontal fling to the
		// next page.
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 4, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 180, 4, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 60, 4, 0));
		// The flipper changes page at once. The dots are checked only after slideIn runs the
		// in-animation.
		assertEquals(1, flipper.getDisplayedChild());
		slideIn(flipper);
		assertEquals(1, current(dots));
		// The fling must not also act as a tap that opens a page.
		assertTrue("no page opened by the fling", shadowOf(activity).getNextStartedActivity() == null);
	}

	/** Robolectric's ViewAnimator shows the next page without its in-animation: run it as ViewAnimator.showOnly does. */
	private static void slideIn(ViewFlipper flipper) {
		flipper.getCurrentView().startAnimation(flipper.getInAnimation());
		// Idling 50 ms past the animation's duration lets it end and its listeners run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(flipper.getInAnimation().getDuration() + 50));
	}

	/**
	 * Returns the index of the dot with a white background, or -1 if none is white. A second white
	 * dot fails the assert.
	 */
	private static int current(ViewGroup dots) {
		int current = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor() == Color.WHITE) {
				assertEquals("one current dot", -1, current);
				current = i;
			}
		}
		return current;
	}

	@Test
	public void rowOpensTheDetailPageWhoseButtonOpensTheLuckyDraw() {
		// Position 1 is the first event row, 新春抽奖.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Building the detail page from the started intent gives it the extras the row passed.
		ActivityDetailActivity page = Robolectric.buildActivity(ActivityDetailActivity.class, detail).setup().get();
		page.findViewById(R.id.gamehall_luckydrawbtn).performClick();
		Intent draw = shadowOf(page).getNextStartedActivity();
		assertEquals(LuckyDrawActivity.class.getName(), draw.getComponent().getClassName());
	}

	@Test
	public void luckyDrawEndsInThePrizeDialogNamingOneOfItsPrizes() {
		LuckyDrawActivity draw = Robolectric.buildActivity(LuckyDrawActivity.class).setup().get();
		ViewGroup cells = (ViewGroup) draw.findViewById(R.id.awardcontainer);
		int shown = 0;
		// Counts the visible cells across every row of the award grid. Exactly ten must be shown.
		for (int r = 0; r < cells.getChildCount(); r++) {
			ViewGroup line = (ViewGroup) cells.getChildAt(r);
			for (int c = 0; c < line.getChildCount(); c++) {
				shown += line.getChildAt(c).getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		assertEquals(10, shown);
		draw.findViewById(R.id.go).performClick();
		// At 1900 ms into the draw no prize dialog may be showing. After a further 1600 ms, 3500
		// ms in all, one must be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		String msg = ((TextView) dialog.findViewById(R.id.gamehall_customdialog1_msg)).getText().toString();
		// The message is a 7-character prefix followed by one of the three prize names, so
		// substring(7) cuts off exactly that prefix.
		assertTrue(msg, msg.startsWith("恭喜！获得奖品") && Arrays.asList("新浪毛绒玩具!", "电话卡!", "iPhone5!").contains(msg.substring(7)));
		// Claiming the prize closes the dialog and shows the claimed toast.
		dialog.findViewById(R.id.gamehall_customdialog1_awdbtn).performClick();
		assertTrue(!dialog.isShowing());
		assertEquals("奖品已经领取", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void luckyDrawLeftWhileItRunsShowsNoPrizeDialogAfterwards() {
		ActivityController<LuckyDrawActivity> controller = Robolectric.buildActivity(LuckyDrawActivity.class).setup();
		controller.get().findViewById(R.id.go).performClick();
		// The screen is left 500 ms into the draw and destroyed. Idling 4000 ms, well past the
		// 3500 ms a full draw took, must still show no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		controller.get().findViewById(R.id.gamehall_leftBtn).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}
}
