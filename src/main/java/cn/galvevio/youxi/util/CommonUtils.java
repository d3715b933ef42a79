/*
 * Shared helpers that decide the run mode from the package name and manifest meta-data, manage the
 * launcher shortcut, launch installed games, format list text and build query strings. encodeUrl
 * sorts keys so the same Bundle always gives the same string, and appendParam with encode adds
 * URL-encoded parameters to game URLs.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.Wyx;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 通用工具：运行模式、快捷方式、启动游戏、游戏显示文字、URL拼接
 */
public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/** 单机游戏包名后缀 */
	public static final String STANDALONE_SUFFIX = "_sinas";

	/** meta-data：值为 true 时大厅按SDK模式运行 */
	public static final String META_SDK_MODE = "GAMEHALL_SDK_MODE";
	/** meta-data：值为 true 时宿主游戏是精品单机 */
	public static final String META_STANDALONE = "GAMEHALL_STANDALONE";
	/** meta-data：渠道号，作为游戏URL的fcode */
	private static final String META_CHANNEL = "GAMEHALL_CHANNEL";

	/** 启动器快捷方式 */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * hasShortcut checks these in order; a URI the current launcher does not offer gives null or
	 * throws and is skipped.
	 */
	private static final String[] LAUNCHER_FAVORITES = {
			"content://com.android.launcher.settings/favorites?notify=true",
			"content://com.android.launcher2.settings/favorites?notify=true" };

	/**
	 * 插件模式：大厅代码运行在别的(宿主游戏)包里，不是大厅自己(AppConfig.PACKAGENAME)
	 */
	public static boolean isPluginMode(Context context) {
		return !AppConfig.PACKAGENAME.equals(context.getPackageName());
	}

	/**
	 * SDK模式：运行在宿主游戏里，或 application 的 meta-data GAMEHALL_SDK_MODE 为 true
	 */
	public static boolean isSDKMode(Context context) {
		// Plugin mode already means SDK mode; the meta-data only matters inside the hall's own
		// package.
		return isPluginMode(context) || "true".equals(MetadataUtils.getMetadata(context, META_SDK_MODE));
	}

	/**
	 * 宿主游戏是否精品单机：包名以 _sinas 结尾，或 meta-data GAMEHALL_STANDALONE 为 true
	 */
	public static boolean isStandAlone(Context context) {
		return context.getPackageName().endsWith(STANDALONE_SUFFIX)
				|| "true".equals(MetadataUtils.getMetadata(context, META_STANDALONE));
	}

	/**
	 * 是否接入了大厅的游戏(单机游戏包名以 _sinas 结尾)，这些游戏提供已玩游戏的ContentProvider
	 */
	public static boolean isSinaGame(String packageName) {
		return packageName != null && packageName.endsWith(STANDALONE_SUFFIX);
	}

	/**
	 * 桌面是否已有本应用的快捷方式(按应用名查启动器的favorites)
	 */
	public static boolean hasShortcut(Activity instance) {
		// The match is on the title alone, so it depends on the label being the same one
		// addShortcut sends.
		String title = getAppName(instance);
		ContentResolver resolver = instance.getContentResolver();
		for (String uri : LAUNCHER_FAVORITES) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(Uri.parse(uri), new String[] { "title" }, "title=?",
						new String[] { title }, null);
				// Any matching row in either table is enough, and finally still closes the cursor
				// before returning.
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "hasShortcut error:" + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * 在桌面添加本应用的快捷方式
	 */
	public static void addShortcut(Activity instance) {
		// Without a launch activity there is nothing for the shortcut to open, so nothing is sent.
		Intent launch = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
		if (launch == null) {
			return;
		}
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getAppName(instance));
		// duplicate=false asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(instance, R.drawable.gamehall_ic_launcher));
		instance.sendBroadcast(shortcut);
	}

	/**
	 * 打开系统的网络设置
	 */
	public static void openSetting(Activity instance) {
		instance.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * 启动已安装的游戏
	 * @param aid 游戏id，本地单机游戏为""
	 * @param packageName 游戏包名
	 */
	public static void openGame(Context context, String aid, String packageName) {
		// A blank package name skips the PackageManager lookup and goes straight to
		// log-and-return.
		Intent intent = StringUtils.isBlank(packageName) ? null
				: context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Log.e(TAG, "openGame: no launch intent, aid:" + aid + ", package:" + packageName);
			return;
		}
		// NEW_TASK is needed because context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 列表显示的游戏大小：网页游戏显示"网页游戏"；数字按大小推单位(>=1024*1024 为字节，>=1024 为KB，否则为M)，
	 * 显示成 "0.0M"；已带单位的文字(如 "12.5M")原样返回
	 */
	public static String getGameSizeText(String kind, String size) {
		if (AppConfig.KIND_WEB.equals(kind)) {
			return "网页游戏";
		}
		// A blank size gives an empty string rather than 0.0M.
		if (StringUtils.isBlank(size)) {
			return "";
		}
		double value;
		try {
			value = Double.parseDouble(size.trim());
		} catch (NumberFormatException e) {
			return size;
		}
		// Example: "5242880" is at least 1024*1024 and becomes 5.0M; "2048" becomes 2.0M; "35"
		// stays 35.0M.
		if (value >= 1024 * 1024) {
			value = value / (1024 * 1024);
		} else if (value >= 1024) {
			value = value / 1024;
		}
		return new DecimalFormat("0.0M").format(value);
	}

	/**
	 * 评分(5分制，如 "4.0")换成星数 0-5：四舍五入到整颗星，非数字为0
	 */
	public static int getGameRank(String score) {
		float value;
		try {
			value = Float.parseFloat(score.trim());
		} catch (Exception e) {
			return 0;
		}
		// Math.round rounds halves up: "3.5" gives 4, "4.4" gives 4, "7" is capped at 5 and "-1"
		// is raised to 0.
		int rank = Math.round(value);
		return Math.max(0, Math.min(5, rank));
	}

	/**
	 * 把参数编码成 key1=value1&key2=value2(UTF-8 URL 编码)，key按字母排序，
	 * 同样的参数总是得到同样的字符串(也用作缓存的key)
	 */
	public static String encodeUrl(Bundle params) {
		if (params == null) {
			return "";
		}
		// Sorting makes the result independent of Bundle order: {b=2, a="x y"} always gives
		// a=x+y&b=2.
		ArrayList<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			Object value = params.get(key);
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(encode(key)).append("=").append(encode(value == null ? "" : value.toString()));
		}
		return sb.toString();
	}

	/**
	 * 网页游戏在WebView里打开的URL：带上fcode，登录后带上uid
	 */
	public static String getWebGameUrl(Context context, String url) {
		String gameUrl = addFCode4GameUrl(context, url);
		// fcode is added before uid, so a URL without '?' gets ?fcode=... followed by &uid=....
		if (Wyx.getInstance().isLogin(context)) {
			gameUrl = appendParam(gameUrl, "uid", Wyx.getInstance().getLoginUID(context));
		}
		return gameUrl;
	}

	/**
	 * 游戏URL加上渠道号fcode；.apk 下载地址不变(下载按钮只认 .apk 结尾)，已带fcode的也不变
	 */
	public static String addFCode4GameUrl(Context context, String url) {
		// A blank or null URL comes back unchanged, and the .apk test ignores case.
		if (StringUtils.isBlank(url) || url.toLowerCase().endsWith(".apk") || url.contains("fcode=")) {
			return url;
		}
		String fcode = MetadataUtils.getMetadata(context, META_CHANNEL);
		if (StringUtils.isBlank(fcode)) {
			return url;
		}
		return appendParam(url, "fcode", fcode);
	}

	/**
	 * 应用名
	 */
	public static String getAppName(Activity instance) {
		PackageManager pm = instance.getPackageManager();
		return pm.getApplicationLabel(instance.getApplicationInfo()).toString();
	}

	/**
	 * 应用图标
	 */
	public static Drawable getAppIcon(Activity instance) {
		PackageManager pm = instance.getPackageManager();
		return pm.getApplicationIcon(instance.getApplicationInfo());
	}

	/**
	 * 显示推广语/简介，服务端的文字可带html标签
	 */
	public static void setGameDescription(TextView textView, String description) {
		// Blank text clears the view instead of passing null to Html.fromHtml.
		textView.setText(StringUtils.isBlank(description) ? "" : Html.fromHtml(description));
	}

	private static String appendParam(String url, String key, String value) {
		// Example: ("g.html?a=1", "fcode", "x y") gives g.html?a=1&fcode=x+y; a URL without '?'
		// gets '?' as the separator.
		return url + (url.contains("?") ? "&" : "?") + encode(key) + "=" + encode(value);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this fallback to the raw string is
			// not reached in practice.
			return s;
		}
	}
}
