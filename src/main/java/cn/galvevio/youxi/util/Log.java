/*
 * Thin wrapper over android.util.Log; String.valueOf turns a null message into the text "null"
 * before it is handed on.
 */
package cn.galvevio.youxi.util;

/**
 * 项目日志，转给 android.util.Log；单参数形式使用默认 TAG。
 */
public class Log {
	public static final String TAG = "GameHall";

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
