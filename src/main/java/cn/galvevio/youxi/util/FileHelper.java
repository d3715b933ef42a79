/*
 * Lazily created singleton that makes directories under a given root and gives the external
 * storage path only while storage is mounted.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * SD卡目录助手
 */
public class FileHelper {

	/** SD卡根目录 eg /mnt/sdcard */
	public static String SDPATH = Environment.getExternalStorageDirectory().getPath();

	private static FileHelper mInstance = null;

	private FileHelper() {
	}

	public static synchronized FileHelper getInstance(Context context) {
		// The method is synchronized on the class, so concurrent first calls still create only one
		// instance.
		if (mInstance == null) {
			mInstance = new FileHelper();
		}
		return mInstance;
	}

	/**
	 * 在 root 下创建目录 dirName(含多级)，返回该目录
	 */
	public File createDir(String dirName, String root) {
		File dir = new File(root, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * SD卡路径，没有SD卡时返回 null
	 */
	public String SDCardPath() {
		if (!SDCardUtils.isMounted()) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}
}
