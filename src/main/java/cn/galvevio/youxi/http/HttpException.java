/*
 * Signals an HTTP failure and keeps an optional status code. Three of the five constructors leave
 * the code at -1; only the two that take statusCode set it.
 */
package cn.galvevio.youxi.http;

/**
 * http 请求失败（网络错误或非 2xx 状态码）。statusCode 为 -1 表示没有拿到状态码。
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public HttpException(String msg) {
		super(msg);
	}

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
