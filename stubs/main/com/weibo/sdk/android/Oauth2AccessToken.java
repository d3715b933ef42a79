/*
 * Stand-in for the Weibo Android SDK class of the same name. The real SDK (an outside sign-in
 * service library) cannot be had here; this keeps only what the app calls: a token with an
 * expiry given in seconds, and whether it is still usable.
 */
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private String mAccessToken = "";
	/** 过期时刻(毫秒)，0 表示不过期 */
	private long mExpiresTime = 0;

	public Oauth2AccessToken(String token, String expiresIn) {
		mAccessToken = token == null ? "" : token;
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			try {
				mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000;
			} catch (NumberFormatException e) {
				mExpiresTime = 0;
			}
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken)
				&& (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
	}

	public String getToken() {
		return mAccessToken;
	}
}
