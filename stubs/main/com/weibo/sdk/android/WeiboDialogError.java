/*
 * Stand-in for the Weibo Android SDK's sign-in page error. The real SDK (an outside sign-in
 * service library) cannot be had here; it only carries a message.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
