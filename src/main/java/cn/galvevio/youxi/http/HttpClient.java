/*
 * Sends form-encoded GET and POST requests over HttpURLConnection and returns the status together
 * with the whole body as a UTF-8 string. get adds the encoded parameters to the URL, while post
 * sends them as the body. Both go through request, which turns a non-2xx status into an
 * HttpException carrying that code, and wraps network errors with code -1.
 */
package cn.galvevio.youxi.http;

import cn.galvevio.youxi.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 基于 HttpURLConnection 的 get/post，参数按 UTF-8 做表单编码。
 * 走 HttpURLConnection，所以 JVM 的 http.proxyHost/http.proxyPort 设置对它有效。
 */
public class HttpClient {
	private static final String TAG = "HttpClient";
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	public HttpClient() {
	}

	public Response get(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		String query = encodeParams(params);
		String fullUrl = url;
		if (query.length() > 0) {
			fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		return request("GET", fullUrl, null);
	}

	public Response post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		try {
			return request("POST", url, encodeParams(params).getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e);
		}
	}

	private Response request(String method, String url, byte[] body) throws HttpException {
		Log.i(TAG, method + " " + url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				// A fixed-length mode sends Content-Length and streams the body without buffering
				// it in the connection.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				// This HttpException is not an IOException, so the catch below lets it through
				// with its status code intact.
				throw new HttpException("http status " + code + " for " + url, code);
			}
			return new Response(code, readAll(conn.getInputStream()));
		} catch (IOException e) {
			// Network and stream errors are wrapped with a status code of -1.
			throw new HttpException(e.getMessage(), e);
		} finally {
			if (conn != null) {
				// The connection is disconnected only after the body has been read fully, on every
				// path.
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return out.toString(CHARSET);
		} finally {
			in.close();
		}
	}

	/**
	 * Null input gives "". URLEncoder turns spaces into "+", and a null value keeps its "=", so
	 * [a="1 2", b=null] gives "a=1+2&b=".
	 */
	private static String encodeParams(ArrayList<BasicNameValuePair> params) throws HttpException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (BasicNameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e);
		}
		return sb.toString();
	}
}
