/*
 * Gives HTTP request failures a single exception type: every constructor passes its message, cause
 * and optional status code straight to HttpException and adds nothing else.
 */
package cn.galvevio.youxi.pay.http;

import cn.galvevio.youxi.http.HttpException;

/**
 * http请求异常，统一封装http请求异常
 * 
 */
public class HttpRequestException extends HttpException {

	public HttpRequestException(Exception cause) {
		super(cause);
	}

	public HttpRequestException(String msg, Exception cause, int statusCode) {
		super(msg, cause, statusCode);
	}

	public HttpRequestException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpRequestException(String msg, int statusCode) {
		super(msg, statusCode);
	}

	public HttpRequestException(String msg) {
		super(msg);
	}
}
