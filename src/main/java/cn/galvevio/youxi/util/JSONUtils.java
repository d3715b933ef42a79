package cn.galvevio.youxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 取值工具：对象为 null、键不存在或值为 null 时返回默认值，不抛异常。
 */
public class JSONUtils {

	/**
	 * "" when the object is null or the key is missing or JSON null.
	 */
	public static String getString(JSONObject json, String key) {
		// isNull is also true for a missing key. Without this check, optString would return the
		// text "null" for a JSON null.
		if (json == null || key == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	/**
	 * 0 when missing or not a number.
	 */
	public static int getInt(JSONObject json, String key) {
		if (json == null || key == null) {
			return 0;
		}
		// A JSON null or a value that is not a number gives 0.
		return json.optInt(key, 0);
	}

	/**
	 * false when missing; "true"/"false" strings are accepted.
	 */
	public static boolean getBoolean(JSONObject json, String key) {
		if (json == null || key == null) {
			return false;
		}
		return json.optBoolean(key, false);
	}

	/**
	 * null when the text is blank or not a JSON object.
	 */
	public static JSONObject parse2JSONObject(String str) {
		// Blank text is rejected first so it is not logged as a parse error.
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			Log.e("JSONUtils", "parse2JSONObject: " + e.getMessage());
			return null;
		}
	}

	/**
	 * null when the text is blank or not a JSON array.
	 */
	public static JSONArray parse2JSONArray(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			Log.e("JSONUtils", "parse2JSONArray: " + e.getMessage());
			return null;
		}
	}
}
