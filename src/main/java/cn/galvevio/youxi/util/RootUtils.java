/*
 * Treats the phone as rooted when an su file exists at any of five fixed paths; the first path
 * found returns true.
 */
package cn.galvevio.youxi.util;

import java.io.File;

public class RootUtils {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su" };

	/**
	 * 手机是否已 root：常见位置有 su 文件即认为已 root
	 */
	public static boolean isRootSystem() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
