/*
 * Encodes len bytes starting at offset with Android's Base64 encoder.
 */
package cn.galvevio.youxi.util;

/**
 * 标准 Base64(RFC 4648 字母表，带 = 补位，不换行)
 */
public class Base64 {

	public static String encode(byte[] data, int offset, int len) {
		return android.util.Base64.encodeToString(data, offset, len, android.util.Base64.NO_WRAP);
	}
}
