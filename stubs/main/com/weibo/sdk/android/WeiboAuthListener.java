/*
 * Stand-in for the Weibo Android SDK sign-in callback. The real SDK (an outside sign-in service
 * library) cannot be had here; only the callbacks the app implements are kept.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** 授权成功，values 带 uid、access_token、expires_in */
	public void onComplete(Bundle values);

	public void onCancel();

	public void onError(WeiboDialogError e);

	public void onWeiboException(WeiboException e);
}
