/*
 * Drives the pay SDK demo activity as a user would, tapping list rows by their text and reading
 * the answers it shows in alert dialogs. setUp first signs in through the stub sign-in server, so
 * each test starts with a valid session. The tests cover a posted score reaching the total
 * leaderboard, a feed stored with its picture, an order's pay page, and an expired session sending
 * the user back to sign-in.
 */
package cn.galvevio.youxi.pay.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.SignInTest;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

	private Example example;
	private ListView list;
	private TextView state;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		example = Robolectric.buildActivity(Example.class).setup().get();
		list = example.findViewById(R.id.listview);
		// The list's first row shows the sign-in state text.
		state = (TextView) list.getChildAt(0);
		click("登录");
		SignInTest.completeSignIn();
		TestSupport.waitFor("signed in", () -> state.getText().toString().contains("已登录"));
	}

	/** Taps the row with this text as a user would. */
	private void click(String text) {
		// Measures and lays the list out at 480 by 4000, so every row exists as a child before the
		// rows are searched by text.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row).getText().toString())) {
				// performItemClick runs the list's item click listener with the row, its position
				// and its id.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Fails the test when no row shows the text.
		throw new AssertionError("no row " + text);
	}

	/** Taps the row and returns the answer shown in the dialog titled with the row's text. */
	private String answer(String row) throws Exception {
		// A dialog still showing from an earlier answer is closed first, with its positive button.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		if (before != null && before.isShowing()) {
			before.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idles the main looper so the dismissal has taken effect before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(before.isShowing());
			// Robolectric's showDialog runs onPrepareDialog only when it creates the dialog (Android: on every show)
			example.removeDialog(100);
		}
		click(row);
		// Waits for a dialog other than the earlier one, and showing, so an old answer is never
		// read as the new one.
		TestSupport.waitFor("the answer of " + row, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title must equal the row text, which ties the answer to the tapped row.
		assertEquals(row, shadowOf(d).getTitle().toString());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void aPostedScoreAppearsInTheTotalLeaderboard() throws Exception {
		// Posting the score answers with a JSON result of true.
		assertEquals("{\"result\":true}", answer("上传排行"));
		String board = answer("总排行榜");
		// The total board lists the signed-in test user with value 3.
		assertTrue(board, board.contains("\"uid\":\"" + SignInServer.TEST_UID + "\",\"screen_name\":\"" + SignInServer.TEST_NAME + "\",\"value\":3}"));
	}

	@Test
	public void aSentFeedIsStoredWithItsPicture() throws Exception {
		// The feed answer is JSON holding the sent text and the picture's byte count.
		JSONObject feed = new JSONObject(answer("发送FEED"));
		assertEquals("发送FEED测试", feed.getString("text"));
		assertTrue(feed.getInt("pic_bytes") > 0);
		// The stub server's stored feeds include the sent text.
		assertTrue(SignInServer.feeds().contains("发送FEED测试"));
	}

	@Test
	public void aPlacedOrderOpensItsPayPageWhichStaysUnpaid() throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		click("支付测试");
		// The pay page opens in a new dialog whose content view holds a WebView as its first
		// child.
		TestSupport.waitFor("the pay page", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://i.game.weibo.cn/pay.php?method=page&"));
		// order_id and sessionkey are read from the loaded page url, and the session key must be
		// the SDK's current one.
		String orderId = Uri.parse(page).getQueryParameter("order_id");
		assertEquals(Wyx.getInstance().getSessionKey(), Uri.parse(page).getQueryParameter("sessionkey"));

		final String[] query = new String[1];
		// queryOrder reports back through the listener. onFail does nothing, so a failure shows up
		// only as the wait below running out.
		Wyx.getInstance().queryOrder(orderId, new WyxAsyncRunner.ResponseListener() {
			public void onComplete(String response) {
				query[0] = response;
			}

			public void onFail(Exception e) {
			}
		});
		TestSupport.waitFor("the query", () -> query[0] != null);
		assertEquals("unpaid", new JSONObject(query[0]).getString("status"));
	}

	@Test
	public void anAnswerForAnEndedSessionSignsOutAndStartsSignIn() throws Exception {
		final Dialog signIn = ShadowDialog.getLatestDialog();
		// Clearing all sessions on the stub makes the next request meet an ended session.
		SignInServer.clearSessions();
		click("互粉好友信息");
		// A new dialog in place of the sign-in dialog from setUp shows that sign-in has started
		// again.
		TestSupport.waitFor("sign-in to start again", () -> ShadowDialog.getLatestDialog() != signIn);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Wyx.getInstance().isLogin(RuntimeEnvironment.getApplication()));
		// The user is told by toast, and no answer dialog appears.
		assertEquals("sessionKey无效或已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		SignInTest.completeSignIn();
		TestSupport.waitFor("signed in again", () -> Wyx.getInstance().isLogin(RuntimeEnvironment.getApplication()));
	}
}
