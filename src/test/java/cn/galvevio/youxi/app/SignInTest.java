/*
 * Robolectric tests for sign-in. completeSignIn plays the browser's part in the dialog that
 * Wyx.authorize opens: it fetches the landing page over real HTTP, follows the login link without
 * automatic redirects, and hands the redirect Location to the dialog's WebViewClient. signIn
 * drives this from the settings screen's title button. The tests check that the session lasts into
 * a new screen and that sign-out in settings ends it, that an error page returned by the exchange
 * counts as a failed sign-in, and that a call made after SignInServer drops its sessions answers
 * with ERROR_SESSION.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxConfig;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Context app;

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Does what the browser does in the sign-in dialog Wyx.authorize just opened: follow the landing page's link. */
	public static void completeSignIn() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is searched for in the dialog's decor, since the dialog exposes no field for
		// it.
		WebView web = find(dialog.getWindow().getDecorView());
		String landing = shadowOf(web).getLastLoadedUrl();
		// The landing url must be https and must start with the configured authorize url; the url
		// is the assertion message.
		assertTrue(landing, landing.startsWith(WyxConfig.AUTHORIZE_URL) && landing.startsWith("https://"));
		// Captures the href of the element with id "login"; the &amp; entity is turned back into &
		// below, because the page escapes it inside HTML.
		Matcher link = Pattern.compile("id=\"login\" href=\"([^\"]+)\"").matcher(body(get(landing)));
		assertTrue(link.find());
		HttpURLConnection login = get(link.group(1).replace("&amp;", "&"));
		// Redirects are not followed (see get), so the 302 and its Location header stay visible
		// instead of the connection loading the callback itself.
		assertEquals(302, login.getResponseCode());
		// True means the client handled the callback url itself instead of letting the WebView
		// load it; that handling must also close the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, login.getHeaderField("Location")));
		assertFalse(dialog.isShowing());
	}

	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Set per connection, so other connections keep following redirects.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		// try-with-resources closes the stream; the body is decoded as UTF-8 so the regex can
		// match it.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static WebView find(View v) {
		// Depth-first in child order: the first WebView found is returned, and null comes back
		// when the tree has none.
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** Signs in with the title's login button of the settings screen and waits for "@name". */
	private SettingActivity signIn() throws Exception {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView name = screen.findViewById(R.id.gamehall_rightText);
		View login = screen.findViewById(R.id.gamehall_rightBtn);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		completeSignIn();
		// The title shows "@" plus the user name only after the background exchange and user
		// lookup finish, so waitFor polls for it.
		TestSupport.waitFor("the title to show the user", () -> ("@" + SignInServer.TEST_NAME).equals(name.getText().toString()));
		// After sign-in the login button is hidden but keeps its space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, login.getVisibility());
		return screen;
	}

	@Test
	public void signInFromTheTitleKeepsTheSessionAndSignOutInSettingsEndsIt() throws Exception {
		signIn();
		assertEquals(SignInServer.TEST_UID, Wyx.getInstance().getLoginUID(app));
		// A new screen must read the kept session and show the same name.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("@" + SignInServer.TEST_NAME, ((TextView) again.findViewById(R.id.gamehall_rightText)).getText().toString());
		// The settings row tagged "30" holds the account entry, whose text switches between
		// sign-out and bind.
		TextView account = again.findViewById(R.id.gamehall_settingcontainer).findViewWithTag("30").findViewById(R.id.gamehall_settingtext);
		assertEquals("注销微博登录", account.getText().toString());

		((View) account.getParent()).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
		assertFalse(Wyx.getInstance().isLogin(app));
		// Sign-out leaves an empty session key, not null.
		assertEquals("", Wyx.getInstance().getSessionKey());
		assertEquals(View.VISIBLE, again.findViewById(R.id.gamehall_rightBtn).getVisibility());
		assertEquals("绑定微博帐号", account.getText().toString());
	}

	@Test
	public void anExchangeAnsweredWithAnErrorPageIsAFailedSignIn() throws Exception {
		// Set before the click, so the code-for-session exchange gets an HTML page instead of
		// JSON.
		SignInServer.exchangeReply = "<html><body>502 Bad Gateway</body></html>";
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.gamehall_rightBtn).performClick();
		completeSignIn();
		// The failure shows as a toast, and the login button stays visible for another try.
		TestSupport.waitFor("the failure toast", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Wyx.getInstance().isLogin(app));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.gamehall_rightBtn).getVisibility());
	}

	@Test
	public void aCallWithASessionTheSiteHasEndedAnswersError38() throws Exception {
		signIn();
		// The server forgets its sessions while the app still holds one, so the next call is made
		// with a session the server has ended.
		SignInServer.clearSessions();
		// A one-element array lets the anonymous listener hand back its result; waitFor polls
		// until the callback fills it.
		final String[] answer = new String[1];
		Wyx.getInstance().sendFeed("过期后发送", 0, new WyxAsyncRunner.ResponseListener() {
			public void onComplete(String response) {
				answer[0] = response;
			}

			public void onFail(Exception e) {
				answer[0] = e.toString();
			}
		});
		TestSupport.waitFor("the answer", () -> answer[0] != null);
		assertEquals(SignInServer.ERROR_SESSION, new JSONObject(answer[0]).getInt("error_code"));
		// The rejected call must not have stored the feed text on the server.
		assertFalse(SignInServer.feeds().contains("过期后发送"));
	}
}
