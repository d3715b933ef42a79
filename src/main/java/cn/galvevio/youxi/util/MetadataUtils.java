/*
 * Reads one key from the app's own manifest meta-data and returns it as a string, or null when the
 * key or the meta-data bundle is absent.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取 AndroidManifest 中 application 节点下的 meta-data
 */
public class MetadataUtils {

	private static final String TAG = "MetadataUtils";

	/**
	 * @return meta-data 的值(字符串形式)，没有时返回 null
	 */
	public static String getMetadata(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				return null;
			}
			Object value = ai.metaData.get(key);
			// Non-string values come back through toString; for example, an integer 5 becomes "5".
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetadata error:" + e.getMessage());
			return null;
		}
	}
}
