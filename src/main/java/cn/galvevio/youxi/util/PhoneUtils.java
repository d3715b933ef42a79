/*
 * Reads device and app facts from platform services: the app's package info, the telephony device
 * id and line number, the status bar height resource and the channel meta-data. Failures are
 * logged and turned into null, "" or 0, so callers get a value instead of an exception.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

/**
 * 手机信息工具类：版本信息、IMEI、手机号、状态栏高度、渠道号
 */
public class PhoneUtils {

	private static final String TAG = "PhoneUtils";

	/**
	 * 获取当前应用的包信息
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 skip activities and other extra fields; callers must handle a null return.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "getPackageInfo error:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 获取IMEI。无权限或系统不给时(getDeviceId 返回 null / 抛 SecurityException)返回 ""，
	 * 调用处把它直接拼进 url 参数和日志里。
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// Without the phone-state permission this throws SecurityException, which the
				// catch below turns into "".
				imei = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "getIMEI error:" + e.getMessage());
		}
		return imei == null ? "" : imei;
	}

	/**
	 * 获取本机号码，取不到时返回 ""
	 */
	public static String getMobileNumber(Context context) {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// Often null even with permission when the SIM does not store the number; that
				// also gives "".
				number = tm.getLine1Number();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "getMobileNumber error:" + e.getMessage());
		}
		return number == null ? "" : number;
	}

	/**
	 * 状态栏高度(px)，取系统的 status_bar_height，没有时为 0
	 */
	public static int getStatusBarHeight(Activity activity) {
		// The framework dimen is looked up by name; getIdentifier returns 0 when it is not
		// defined, and the method then returns 0.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * 渠道号：application meta-data GAMEHALL_CHANNEL 的原值(与 checkver 请求的 channel 相同)
	 */
	public static String getChannelID(Context context) {
		// Null when the manifest has no such key, since MetadataUtils returns null then.
		return MetadataUtils.getMetadata(context, "GAMEHALL_CHANNEL");
	}
}
