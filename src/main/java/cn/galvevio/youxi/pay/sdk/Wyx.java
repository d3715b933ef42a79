package cn.galvevio.youxi.pay.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner.ResponseListener;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 微游戏 SDK：登录授权、sessionKey 的保存，以及开放平台接口的调用
 * 会话保存在 SharedPreferences "userInfo" 中（设置页注销时整体清空）
 * </pre>
 */
public class Wyx {

	private static final String TAG = "Wyx";

	/** 会话保存的配置文件（与 BaseActivity、SettingActivity 一致） */
	private static final String PREFS_NAME = "userInfo";
	/** sessionKey 的过期时刻(毫秒)，0 表示不过期 */
	private static final String EXPIRES_TIME = "expiresTime";

	/** 支付：下单 */
	private static final String PLACE_ORDER_URL = "http://i.game.weibo.cn/pay.php?method=order";
	/** 支付：订单查询 */
	private static final String QUERY_ORDER_URL = "http://i.game.weibo.cn/pay.php?method=query";

	private static Wyx mWyx = null;

	private Context mContext = null;
	private String mAppKey = WyxConfig.EMPTY_STRING;
	private String mAppSecret = WyxConfig.EMPTY_STRING;

	private Wyx() {
	}

	/**
	 * 获取 Wyx 单例
	 */
	public static Wyx getInstance() {
		if (mWyx == null) {
			synchronized (Wyx.class) {
				if (mWyx == null) {
					mWyx = new Wyx();
				}
			}
		}
		return mWyx;
	}

	/**
	 * 初始化
	 * 
	 * @param activity
	 * @param appKey 应用 key
	 * @param appSecret 应用密钥
	 */
	public void init(Activity activity, String appKey, String appSecret) {
		mContext = activity.getApplicationContext();
		mAppKey = appKey == null ? WyxConfig.EMPTY_STRING : appKey;
		mAppSecret = appSecret == null ? WyxConfig.EMPTY_STRING : appSecret;
	}

	public String getAppKey() {
		return mAppKey;
	}

	/* ---------------------------- 登录 ---------------------------- */

	/**
	 * 登录授权：在对话框的 WebView 里打开授权页，授权页跳转到 WyxConfig.RU 时结束，
	 * 把 uid、access_token、expires_in 交给 listener.onComplete
	 */
	public void authorize(Activity activity, final WeiboAuthListener listener) {
		final Dialog dialog = new Dialog(activity);
		final RedirectClient client = new RedirectClient(dialog) {
			@Override
			void onRedirect(Bundle values) {
				if (listener == null) {
					return;
				}
				String error = values.getString("error");
				if (error == null) {
					error = values.getString("error_code");
				}
				if (error == null) {
					listener.onComplete(values);
				} else if ("access_denied".equals(error)) {
					listener.onCancel();
				} else {
					String description = values.getString("error_description");
					listener.onWeiboException(new WeiboException(description == null ? error : error + ":" + description));
				}
			}

			@Override
			void onFailure(String message) {
				if (listener != null) {
					listener.onError(new WeiboDialogError(message));
				}
			}
		};
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (client.finish() && listener != null) {
					listener.onCancel();
				}
			}
		});
		showWebDialog(activity, dialog, client, WyxConfig.getLandingUrl());
	}

	/**
	 * 对话框里 WebView 的 WebViewClient：页面跳转到 WyxConfig.RU 时关闭对话框，
	 * 把跳转地址上的参数交给 onRedirect；页面出错时交给 onFailure。两者只有一个、只发生一次
	 */
	private abstract static class RedirectClient extends WebViewClient {
		private final Dialog dialog;
		private boolean finished = false;

		RedirectClient(Dialog dialog) {
			this.dialog = dialog;
		}

		abstract void onRedirect(Bundle values);

		abstract void onFailure(String message);

		/** 标记结束，返回是否是第一次结束 */
		boolean finish() {
			if (finished) {
				return false;
			}
			finished = true;
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleRedirect(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleRedirect(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!handleRedirect(view, url)) {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (failingUrl != null && failingUrl.startsWith(WyxConfig.RU)) {
				return;
			}
			if (finish()) {
				dialog.dismiss();
				onFailure(description + " (" + errorCode + ") " + failingUrl);
			}
		}

		private boolean handleRedirect(WebView view, String url) {
			if (url == null || !url.startsWith(WyxConfig.RU)) {
				return false;
			}
			view.stopLoading();
			if (finish()) {
				dialog.dismiss();
				onRedirect(parseUrl(url));
			}
			return true;
		}
	}

	/**
	 * 在无标题对话框里用开了 JavaScript 的 WebView 打开 url
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showWebDialog(Activity activity, Dialog dialog, WebViewClient client, String url) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(client);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		webView.loadUrl(url);
	}

	/**
	 * 授权在对话框中完成，不经过 Activity 结果；保留给调用方的 onActivityResult 转发
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 用微博 access_token 换取微游戏 sessionKey；返回 {access_token: sessionKey, expires_in}
	 */
	public void exchangeSessionKey(Activity activity, String uid, String token, ResponseListener listener) {
		Bundle params = new Bundle();
		params.putString("source", mAppKey);
		params.putString("uid", uid);
		params.putString(WyxConfig.TOKEN, token);
		WyxAsyncRunner.request(WyxConfig.EXCHANGE_SESSIONKEY, params, WyxConfig.POST_REQUEST, listener);
	}

	/**
	 * 保存登录结果，并在后台获取用户昵称
	 * 
	 * @param sessionKey
	 * @param expiresIn 有效秒数
	 * @param uid
	 */
	public void saveData(String sessionKey, String expiresIn, String uid) {
		if (mContext == null) {
			Log.e(TAG, "saveData before init");
			return;
		}
		long expiresTime = 0;
		if (!TextUtils.isEmpty(expiresIn)) {
			try {
				long seconds = Long.parseLong(expiresIn.trim());
				if (seconds > 0) {
					expiresTime = System.currentTimeMillis() + seconds * 1000;
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "bad expires_in: " + expiresIn);
			}
		}
		SharedPreferences.Editor editor = prefs(mContext).edit();
		editor.putString(WyxConfig.SESSIONKEY, sessionKey);
		editor.putString(WyxConfig.EXPIRES_IN, expiresIn);
		editor.putLong(EXPIRES_TIME, expiresTime);
		editor.putString(WyxConfig.USERID, uid);
		editor.remove(WyxConfig.USERNAME);
		editor.commit();
		loadUserName(sessionKey, uid);
	}

	/**
	 * 取用户昵称存入 userInfo.userName，然后广播 BROADCAST_GAMEHALL_WEIBO，让标题显示 "@昵称"
	 */
	private void loadUserName(final String sessionKey, String uid) {
		Bundle params = session();
		params.putString("uid", uid);
		WyxAsyncRunner.request(WyxConfig.SHOW_USER_INFO_URL, params, WyxConfig.GET_REQUEST,
				new ResponseListener() {
					@Override
					public void onComplete(String response) {
						// 期间已注销或换了账号，则丢弃
						if (!sessionKey.equals(getSessionKey())) {
							return;
						}
						JSONObject json = null;
						try {
							json = new JSONObject(response);
						} catch (JSONException e) {
							sendWeiboBroadcast(-2, "获取用户信息失败");
							return;
						}
						if (json.has("error_code")) {
							sendWeiboBroadcast(json.optInt("error_code", -2), json.optString("error"));
							return;
						}
						String name = json.optString("screen_name");
						if (TextUtils.isEmpty(name)) {
							name = json.optString("name");
						}
						prefs(mContext).edit().putString(WyxConfig.USERNAME, name).commit();
						sendWeiboBroadcast(0, WyxConfig.EMPTY_STRING);
					}

					@Override
					public void onFail(Exception e) {
						sendWeiboBroadcast(-2, "获取用户信息失败");
					}
				});
	}

	private void sendWeiboBroadcast(int errorCode, String error) {
		Intent intent = new Intent(AppConfig.BROADCAST_GAMEHALL_WEIBO);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("errorCode", errorCode);
		intent.putExtra("error", error);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 是否已登录（sessionKey 存在且未过期）
	 */
	public boolean isLogin(Context context) {
		SharedPreferences sp = prefs(context);
		String sessionKey = sp.getString(WyxConfig.SESSIONKEY, null);
		if (TextUtils.isEmpty(sessionKey)) {
			return false;
		}
		long expiresTime = sp.getLong(EXPIRES_TIME, 0);
		return expiresTime == 0 || System.currentTimeMillis() < expiresTime;
	}

	/**
	 * 当前登录用户 uid，未登录返回 ""
	 */
	public String getLoginUID(Context context) {
		if (!isLogin(context)) {
			return WyxConfig.EMPTY_STRING;
		}
		return prefs(context).getString(WyxConfig.USERID, WyxConfig.EMPTY_STRING);
	}

	/**
	 * 当前 sessionKey，未登录返回 ""
	 */
	public String getSessionKey() {
		if (mContext == null || !isLogin(mContext)) {
			return WyxConfig.EMPTY_STRING;
		}
		return prefs(mContext).getString(WyxConfig.SESSIONKEY, WyxConfig.EMPTY_STRING);
	}

	/**
	 * 注销：清除保存的会话
	 */
	public void clearSessionKey() {
		if (mContext == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs(mContext).edit();
		editor.remove(WyxConfig.SESSIONKEY);
		editor.remove(WyxConfig.EXPIRES_IN);
		editor.remove(EXPIRES_TIME);
		editor.remove(WyxConfig.USERID);
		editor.remove(WyxConfig.USERNAME);
		editor.remove(WyxConfig.TOKEN);
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 每个接口都带的参数：应用 key 和 sessionKey */
	private Bundle session() {
		Bundle params = new Bundle();
		params.putString("source", mAppKey);
		params.putString("session_key", getSessionKey());
		return params;
	}

	/* ---------------------------- 微博 ---------------------------- */

	/**
	 * 发送文字微博
	 */
	public void sendFeed(String text, int visible, ResponseListener listener) {
		Bundle params = session();
		params.putString("status", text);
		params.putString("visible", String.valueOf(visible));
		WyxAsyncRunner.request(WyxConfig.TEXT_FEED_URL, params, WyxConfig.POST_REQUEST, listener);
	}

	/**
	 * 发送图片微博
	 */
	public void sendFeed(String text, byte[] pic, int visible, ResponseListener listener) {
		Bundle params = session();
		params.putString("status", text);
		params.putString("visible", String.valueOf(visible));
		WyxAsyncRunner.upload(WyxConfig.PHOTO_FEED_URL, params, "pic", pic, listener);
	}

	/* ---------------------------- 好友 ---------------------------- */

	/** 互粉好友信息 */
	public void userFriends(int page, int count, int trimStatus, ResponseListener listener) {
		Bundle params = session();
		params.putString("page", String.valueOf(page));
		params.putString("count", String.valueOf(count));
		params.putString("trim_status", String.valueOf(trimStatus));
		WyxAsyncRunner.request(WyxConfig.CURENT_USER_FRIENDS_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 互粉好友 ID */
	public void userFriendIds(int page, int count, ResponseListener listener) {
		Bundle params = session();
		params.putString("page", String.valueOf(page));
		params.putString("count", String.valueOf(count));
		WyxAsyncRunner.request(WyxConfig.CURENT_USER_FRIENDS_ID_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 当前应用的互粉好友信息 */
	public void userAppFriends(int count, ResponseListener listener) {
		Bundle params = session();
		params.putString("count", String.valueOf(count));
		WyxAsyncRunner.request(WyxConfig.CURRENT_APP_FRIENDS_INFO_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 当前应用的互粉好友 ID */
	public void userAppFriendIDS(ResponseListener listener) {
		WyxAsyncRunner.request(WyxConfig.CURRENT_APP_FRIENDS_ID_URL, session(), WyxConfig.GET_REQUEST, listener);
	}

	/** 批量获取用户信息，uids 用逗号分隔 */
	public void showBatch(String uids, ResponseListener listener) {
		Bundle params = session();
		params.putString("uids", uids);
		WyxAsyncRunner.request(WyxConfig.UID_USER_INFO_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 关注某用户 */
	public void focusOnPerson(Activity activity, String uid, ResponseListener listener) {
		Bundle params = session();
		params.putString("uid", uid);
		WyxAsyncRunner.request(WyxConfig.FOCUS_ON_SB_URL, params, WyxConfig.POST_REQUEST, listener);
	}

	/** 关注游戏官方微博 */
	public void focusOnGameWeibo(Activity activity, ResponseListener listener) {
		WyxAsyncRunner.request(WyxConfig.FOCUS_ON_GAMEWEIBO_URL, session(), WyxConfig.POST_REQUEST, listener);
	}

	/* ---------------------------- 排行与成就 ---------------------------- */

	/** 总排行 */
	public void getTotalLeaderboards(int rankId, int count, ResponseListener listener) {
		Bundle params = session();
		params.putString("rank_id", String.valueOf(rankId));
		params.putString("count", String.valueOf(count));
		WyxAsyncRunner.request(WyxConfig.GET_TOTAL_LEADERBORDS_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 好友排行 */
	public void getFrendsLeaderboards(int rankId, ResponseListener listener) {
		Bundle params = session();
		params.putString("rank_id", String.valueOf(rankId));
		WyxAsyncRunner.request(WyxConfig.GET_FRIENDS_LEADERBORDS_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 上传排行数据 */
	public void postLeaderboards(int rankId, int value, ResponseListener listener) {
		Bundle params = session();
		params.putString("rank_id", String.valueOf(rankId));
		params.putString("value", String.valueOf(value));
		WyxAsyncRunner.request(WyxConfig.SET_LEADERBOARDS_URL, params, WyxConfig.POST_REQUEST, listener);
	}

	/** 当前用户达成的成就 */
	public void showCurrentUserAchievement(ResponseListener listener) {
		Bundle params = session();
		params.putString("uids", mContext == null ? WyxConfig.EMPTY_STRING : getLoginUID(mContext));
		WyxAsyncRunner.request(WyxConfig.GET_ACHIEVEMENTS_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/** 上传成就 */
	public void postUserAchievement(int achvId, ResponseListener listener) {
		Bundle params = session();
		params.putString("achv_id", String.valueOf(achvId));
		WyxAsyncRunner.request(WyxConfig.SET_ACHIEVEMENTS_URL, params, WyxConfig.POST_REQUEST, listener);
	}

	/* ---------------------------- 支付 ---------------------------- */

	/**
	 * 下单，返回 {order_id, ...}；出错时返回带 code 的 JSON
	 * 
	 * @param amount 金额
	 * @param desc 描述
	 */
	public void placeOrder(long amount, String desc, ResponseListener listener) {
		Bundle params = session();
		params.putString("amount", String.valueOf(amount));
		params.putString("desc", desc);
		WyxAsyncRunner.request(PLACE_ORDER_URL, params, WyxConfig.POST_REQUEST, listener);
	}

	/** 订单查询 */
	public void queryOrder(String orderId, ResponseListener listener) {
		Bundle params = session();
		params.putString("order_id", orderId);
		WyxAsyncRunner.request(QUERY_ORDER_URL, params, WyxConfig.GET_REQUEST, listener);
	}

	/**
	 * 在对话框的 WebView 里打开支付页；支付页跳转到 WyxConfig.RU 时关闭对话框，
	 * 把跳转地址上的参数以 JSON 文本交给 listener.onComplete
	 */
	public void openPaymentWebView(Activity activity, String url, final ResponseListener listener,
			DialogInterface.OnDismissListener onDismiss) {
		Dialog dialog = new Dialog(activity);
		dialog.setOnDismissListener(onDismiss);
		showWebDialog(activity, dialog, new RedirectClient(dialog) {
			@Override
			void onRedirect(Bundle values) {
				JSONObject json = new JSONObject();
				try {
					for (String key : values.keySet()) {
						json.put(key, values.getString(key));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
				if (listener != null) {
					listener.onComplete(json.toString());
				}
			}

			@Override
			void onFailure(String message) {
				if (listener != null) {
					listener.onFail(new Exception(message));
				}
			}
		}, url);
	}

	/**
	 * 取出地址 query 与 fragment 中的参数
	 */
	private static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int q = url.indexOf('?');
		int h = url.indexOf('#');
		if (q >= 0) {
			decodeInto(values, url.substring(q + 1, h > q ? h : url.length()));
		}
		if (h >= 0) {
			decodeInto(values, url.substring(h + 1));
		}
		return values;
	}

	private static void decodeInto(Bundle values, String query) {
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					values.putString(URLDecoder.decode(pair, "UTF-8"), WyxConfig.EMPTY_STRING);
				} else {
					values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "bad url parameter: " + pair);
			}
		}
	}
}
