package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 接口数据缓存: asks the app server (AppConfig.SERVER_HOST) with a Bundle of parameters and keeps
 * the answer in the cache table (CacheDBHelper).
 * A row is stored as type "get", url "" and param CommonUtils.encodeUrl(params), the same key
 * GameDetailsActivity reads straight from CacheDBHelper, so a read must pass the same keys and
 * values that the save used.
 */
public class CacheUtils {

	private static final String TAG = "CacheUtils";

	private static final String CACHE_TYPE = "get";

	private static final String CACHE_URL = "";

	/**
	 * Requests the server with the bundle's key/values and caches the answer body. Blocks on the
	 * network, so it is called from worker threads. A failed request, an empty body or an error
	 * reply (with AppConfig.ERRORCODE) leaves the cached row as it was.
	 */
	public static void saveCache(Context context, Bundle params) {
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			// Values are turned into strings the same way encodeUrl does, with null as "". That
			// keeps the request and the cache key in agreement.
			pairs.add(new BasicNameValuePair(key, value == null ? "" : String.valueOf(value)));
		}
		// The key is computed before the request so every log line below can name it.
		String param = CommonUtils.encodeUrl(params);
		try {
			Response response = new HttpClient().get(AppConfig.SERVER_HOST, pairs);
			String body = response.asString();
			if (StringUtils.isBlank(body)) {
				Log.e(TAG, "empty answer for " + param);
				return;
			}
			// list answers are arrays; only an object answer can be an error
			JSONObject obj = body.trim().startsWith("{") ? JSONUtils.parse2JSONObject(body) : null;
			if (obj != null && obj.has(AppConfig.ERRORCODE)) {
				Log.e(TAG, "error answer for " + param + ": " + body);
				return;
			}
			// This is reached only for a non-blank body that is not an object carrying ERRORCODE.
			CacheDBHelper.getInstance(context).add(CACHE_TYPE, CACHE_URL, param, body);
		} catch (HttpException e) {
			Log.e(TAG, "request failed for " + param + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the cached body for these parameters, or "" when nothing is cached.
	 */
	public static String getCache(Context context, Bundle params) {
		// Key order in the Bundle does not matter because encodeUrl sorts keys. Values must match
		// as strings, so Integer 1 and "1" give the same key.
		return CacheDBHelper.getInstance(context).getBody(CACHE_TYPE, CACHE_URL,
				CommonUtils.encodeUrl(params));
	}

}
