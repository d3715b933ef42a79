/*
 * True only for MEDIA_MOUNTED, so a read-only mount counts as not mounted.
 */
package cn.galvevio.youxi.util;

import android.os.Environment;

public class SDCardUtils {

	/**
	 * SD卡是否已挂载(可读写)
	 */
	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
