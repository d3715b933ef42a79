/*
 * Formats the current moment in the device's default time zone; Locale.US keeps the digits ASCII.
 */
package cn.galvevio.youxi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return df.format(new Date());
	}
}
