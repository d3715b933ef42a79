/*
 * Sends one raw byte body by POST and returns the reply text; every failure path logs and returns
 * null, and the finally block closes both streams and the connection.
 */
package cn.galvevio.youxi.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseHttpPost {

	private static final String TAG = "BaseHttpPost";

	/**
	 * 以 POST 发送二进制数据
	 *
	 * @return 服务器返回的文本(UTF-8)；data 为 null、连接失败或非 200 时返回 null
	 */
	public static String post(String url, byte[] data) {
		if (data == null) {
			return null;
		}
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s per read; a timeout ends in the catch below.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length streaming sends data.length as Content-Length and stops the connection
			// from buffering the whole body first.
			conn.setFixedLengthStreamingMode(data.length);

			out = conn.getOutputStream();
			out.write(data);
			out.flush();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "post " + url + " response code:" + code);
				return null;
			}
			in = conn.getInputStream();
			return new String(StreamUtils.toByte(in), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "post " + url + " error:" + e.getMessage());
			return null;
		} finally {
			StreamUtils.close(out);
			StreamUtils.close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
