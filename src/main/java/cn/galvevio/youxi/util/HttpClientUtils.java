package cn.galvevio.youxi.util;

import java.net.HttpURLConnection;

/**
 * HttpURLConnection 的工具
 */
public class HttpClientUtils {

	/**
	 * 响应头 ETag，没有时为 ""(续传时作 If-Range)
	 */
	public static String getETag(HttpURLConnection conn) {
		String eTag = conn.getHeaderField("ETag");
		// Never returns null, so callers can pass the value on without a null check.
		return eTag == null ? "" : eTag;
	}
}
