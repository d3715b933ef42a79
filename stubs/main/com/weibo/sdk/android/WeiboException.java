/*
 * Stand-in for the Weibo Android SDK's exception. The real SDK (an outside sign-in service
 * library) cannot be had here; it only carries a message.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
