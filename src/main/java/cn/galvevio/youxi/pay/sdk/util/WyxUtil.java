/*
 * Gives the payment SDK one place to read manifest meta-data, URL-encode parameters, get the
 * device ID, parse JSON without throwing and clear WebView cookies; most methods pass straight
 * through to the shared util classes.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.MetadataUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微游戏 SDK 工具类
 */
public class WyxUtil {

	/**
	 * 读取 application 的 meta-data，没有时返回 null
	 */
	public static String getApplicationMetaData(Context context, String key) {
		return MetadataUtils.getMetadata(context, key);
	}

	/**
	 * 解析 JSON 对象，不是 JSON 对象时返回 null
	 */
	public static JSONObject parseToJSON(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 把参数编码成 key1=value1&key2=value2(UTF-8 URL 编码)
	 */
	public static String encodeUrl(Bundle params) {
		return CommonUtils.encodeUrl(params);
	}

	/**
	 * 清除 WebView 的 cookie(注销时清掉登录状态)
	 */
	public static void clearCookies(Context context) {
		// createInstance must run first, because the sync call below uses the instance it sets up
		// for this context.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 设备号(IMEI)，取不到时为 ""
	 */
	public static String getDeviceId(Context context) {
		return PhoneUtils.getIMEI(context);
	}
}
