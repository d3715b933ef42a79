/*
 * Robolectric tests for the settings screen. rows() reads every row of the settings container as
 * its tag followed by its label, and row() finds a single row by its two-digit tag. The tests
 * check the row sets in normal and SDK mode, the validation of the feedback dialog, the sign-in,
 * the sending of feedback, and the official web site row opening CommonWebViewActivity with its
 * address and title. SignInServer records the feedback posts, and the feedback test reads them.
 */
package cn.galvevio.youxi.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.CommonUtils;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private static View row(SettingActivity screen, String tag) {
		return screen.findViewById(R.id.gamehall_settingcontainer).findViewWithTag(tag);
	}

	private static List<String> rows(SettingActivity screen) {
		ViewGroup container = screen.findViewById(R.id.gamehall_settingcontainer);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			View row = container.getChildAt(i);
			rows.add(row.getTag() + " " + ((TextView) row.findViewById(R.id.gamehall_settingtext)).getText());
		}
		return rows;
	}

	@Test
	public void rowsInNormalAndSdkModeAndWhereTheFirstOneLeads() throws Exception {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Normal mode: eight rows, beginning with the version check under tag 00.
		assertEquals(List.of("00 检查新版本", "01 游戏更新", "10 官方微博", "11 官方网站", "20 意见反馈", "21 商务合作", "22 关于我们",
				"30 绑定微博帐号"), rows(screen));

		// The app's own package info in the shadow package manager is edited, so the app reads the
		// new meta-data from there.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// metaData can be null, so a Bundle is created before the flag is added.
		info.metaData = info.metaData == null ? new Bundle() : info.metaData;
		info.metaData.putString(CommonUtils.META_SDK_MODE, "true");
		// A new screen is built after the flag is set; the first screen stays as it was.
		SettingActivity sdk = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// In SDK mode the version-check row is gone, and the game-update row moves up to tag 00.
		assertEquals(List.of("00 游戏更新", "10 官方微博", "11 官方网站", "20 意见反馈", "21 商务合作", "22 关于我们", "30 绑定微博帐号"), rows(sdk));
		row(sdk, "00").performClick();
		// The row now tagged 00 opens GameUpdateActivity.
		assertEquals(GameUpdateActivity.class.getName(), shadowOf(sdk).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsRefusedWhenEmptyTooLongOrSignedOutAndSentWhenValid() throws Exception {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		row(screen, "20").performClick();
		Dialog feedback = ShadowDialog.getLatestDialog();
		EditText text = feedback.findViewById(R.id.dialog_text2);
		// The nanoTime suffix makes the text unique, so its presence among the server's feeds
		// identifies this run.
		String valid = "界面很好看" + System.nanoTime();
		// Refusals tried in order: whitespace only, 101 characters, then valid text while signed
		// out; each pairs the input with its expected toast.
		String[][] refused = { { " ", "您好像什么都没有写~" }, { "长".repeat(101), "您填写的建议太多了哦~" }, { valid, "您还没有登录哦~" } };
		for (String[] r : refused) {
			text.setText(r[0]);
			feedback.findViewById(R.id.dialog_yes_btn).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			// A refused submission leaves the dialog open for editing.
			assertTrue(feedback.isShowing());
		}
		// None of the refused attempts reached the server.
		assertFalse(SignInServer.feeds().toString().contains(valid));

		// the signed-out refusal opened the sign-in dialog: the browser follows its sign-in link
		Dialog login = ShadowDialog.getLatestDialog();
		assertNotSame(feedback, login);
		// The sign-in WebView is taken as the first child of the dialog's content view.
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection c = (HttpURLConnection) new URL(SignInServer.LOGIN_URL + "?source=test_app_key").openConnection();
		// Redirects are not followed, so the Location header holds the address the sign-in link
		// points to.
		c.setInstanceFollowRedirects(false);
		// Passing that address to the WebView client stands in for the browser navigating there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		// Sign-in completes asynchronously; the test waits until it reports the app as logged in.
		TestSupport.waitFor("the sign-in", () -> Wyx.getInstance().isLogin(app));

		feedback.findViewById(R.id.dialog_yes_btn).performClick();
		// Once signed in, the same text is accepted and the dialog closes; the confirmation toast
		// appears only later.
		assertFalse(feedback.isShowing());
		TestSupport.waitFor("the answer", () -> "您的意见反馈已提交，谢谢~".equals(ShadowToast.getTextOfLatestToast()));
		String feed = SignInServer.feeds().get(SignInServer.feeds().size() - 1);
		// The posted text starts with a fixed prefix and ends with the separator followed by what
		// the user typed.
		assertTrue(feed, feed.startsWith("@手机微游戏#微游戏Android版意见反馈#") && feed.endsWith("————" + valid));
	}

	@Test
	public void officialWebSiteOpensWithItsTitleAndAddress() throws Exception {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		row(screen, "11").performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, next).setup().get();
		WebView web = page.findViewById(R.id.webView);
		// The page loads the official site's address.
		assertEquals("http://games.example", shadowOf(web).getLastLoadedUrl());
		// what a user types into a page's login form is not kept on the device
		assertFalse(web.getSettings().getSavePassword());
		// Reports loading progress of 100 before the title view is read.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals("官方网站", ((TextView) page.findViewById(R.id.gamehall_pagename)).getText().toString());
	}
}
