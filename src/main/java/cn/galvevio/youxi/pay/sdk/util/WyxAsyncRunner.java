package cn.galvevio.youxi.pay.sdk.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.WyxConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * <pre>
 * 异步请求：在后台线程访问开放平台接口，结果在主线程交给 ResponseListener
 * （调用方会在回调里弹 Toast、重新登录等，所以必须回到 UI 线程）
 * </pre>
 */
public class WyxAsyncRunner {

	private static final String TAG = "WyxAsyncRunner";

	/**
	 * 请求回调
	 */
	public interface ResponseListener {
		/** 返回接口的原始文本 */
		public void onComplete(String response);

		public void onFail(Exception e);
	}

	/**
	 * 异步请求
	 * 
	 * @param url 接口地址
	 * @param params 参数
	 * @param method WyxConfig.GET_REQUEST / WyxConfig.POST_REQUEST
	 * @param listener 回调（主线程）
	 */
	public static void request(final String url, final Bundle params, final String method,
			final ResponseListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String body = encodeParams(params);
					HttpURLConnection conn;
					if (WyxConfig.POST_REQUEST.equals(method)) {
						conn = open(url);
						conn.setRequestMethod(WyxConfig.POST_REQUEST);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=UTF-8");
						byte[] data = body.getBytes("UTF-8");
						conn.setFixedLengthStreamingMode(data.length);
						OutputStream out = conn.getOutputStream();
						out.write(data);
						out.close();
					} else {
						String fullUrl = url;
						if (body.length() > 0) {
							fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + body;
						}
						conn = open(fullUrl);
						conn.setRequestMethod(WyxConfig.GET_REQUEST);
					}
					complete(read(conn), listener);
				} catch (Exception e) {
					fail(e, listener);
				}
			}
		}.start();
	}

	/**
	 * 异步上传（multipart/form-data），用于发送图片微博
	 * 
	 * @param url 接口地址
	 * @param params 文本参数
	 * @param fileField 文件字段名
	 * @param file 文件内容
	 * @param listener 回调（主线程）
	 */
	public static void upload(final String url, final Bundle params, final String fileField,
			final byte[] file, final ResponseListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String boundary = "----wyx" + System.currentTimeMillis();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if (params != null) {
						for (String key : params.keySet()) {
							Object value = params.get(key);
							if (value == null) {
								continue;
							}
							bos.write(("--" + boundary + "\r\n"
									+ "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
									+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
							bos.write(value.toString().getBytes("UTF-8"));
							bos.write("\r\n".getBytes("UTF-8"));
						}
					}
					bos.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileField + ".png\"\r\n"
							+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
					bos.write(file == null ? new byte[0] : file);
					bos.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					byte[] data = bos.toByteArray();

					HttpURLConnection conn = open(url);
					conn.setRequestMethod(WyxConfig.POST_REQUEST);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					conn.setFixedLengthStreamingMode(data.length);
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					complete(read(conn), listener);
				} catch (Exception e) {
					fail(e, listener);
				}
			}
		}.start();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(WyxConfig.HTTP_REQUEST_TIMEOUT);
		conn.setReadTimeout(WyxConfig.HTTP_REQUEST_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * 读取返回文本；出错的 HTTP 状态若带内容（如 {"error_code":..}）也照样返回
	 */
	private static String read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = "";
			if (in != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				in.close();
				text = new String(bos.toByteArray(), "UTF-8");
			}
			if (code >= 400 && text.trim().length() == 0) {
				throw new IOException("HTTP " + code + " " + conn.getURL());
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}

	private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		return sb.toString();
	}

	private static void complete(final String response, final ResponseListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	private static void fail(final Exception e, final ResponseListener listener) {
		Log.e(TAG, "request failed: " + e);
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFail(e);
			}
		});
	}
}
