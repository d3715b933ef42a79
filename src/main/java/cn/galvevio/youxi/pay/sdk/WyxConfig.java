/*
 * Holds the SDK's fixed settings as public static final constants. These cover service addresses
 * for authorization, user, friend, leaderboard, achievement, game-info and feed calls, along with
 * parameter names, sort orders, request methods, result codes and a request timeout. There is no
 * mutable state: callers read these values directly. The one method, getLandingUrl, joins the
 * authorization address with a query string built from the Wyx app key and the client name.
 */
package cn.galvevio.youxi.pay.sdk;

import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.util.WyxUtil;

/**
 * <pre>
 * 配置常量
 * </pre>
 * 
 */
public class WyxConfig {

	/** 跳转URL */
	public static final String REDIRECT_URL = "http://game.weibo.com/m";
	/** redirect_uri的名称 **/
	public static final String RU = "wyxandroidsdk://callback";

	/** 登录时，开放平台返回的参数 sessionKey */
	public static final String SESSIONKEY = "sessionKey";
	/** 登录时，开放平台返回的参数 expires_in */
	public static final String EXPIRES_IN = "expires_in";
	/** 登录时，开放平台返回的参数 access_token */
	public static final String TOKEN = "access_token";
	
	/** 接口请求成功后的code标示 */
	public static final String RESPONSE_SUCCESS_CODE = "0";
	/** 客户端标识 */
	public static final String CLIENT_NAME = "android";
	/**
	 * Client type kept as a string, like CLIENT_NAME, rather than as a number.
	 */
	public static final String CLIENT_TYPE = "4";

	/** cookies配置文件 */
	public static final String COOKIE_CONFIG_FILE = null;
	/** sina接口主URL */
	public static final String MAIN_DOMAIN = "http://44.wyxm.appsina.com";

	/** 升序排列 */
	public static final String ASC_ORDER = "ASC";
	/** 降序排列 */
	public static final String DESC_ORDER = "DESC";

	/** 是否发送过微博 : error_code=45*/
	public static final int WEIBO_REPEATED = 45;


	/** 用户信息键名 */
	public static final String USERID = "userId";
	/**
	 * Used with USERID as the key names under the user-info heading above.
	 */
	public static final String USERNAME = "userName";
	public static final String USERPIC = "userPic";

	/** 空字符 */
	public static final String EMPTY_STRING = "";

	/** 授权地址 */
	public static final String AUTHORIZE_URL = "https://game.weibo.com/oauth/auth/";
	/** 交换sessionKey地址 */
	public static final String EXCHANGE_SESSIONKEY = "https://game.weibo.com/oauth/auth/checkaccesstoken";

	/** 显示用户信息 */
	public static final String SHOW_USER_INFO_URL = "http://api.weibo.com/game/1/user/show.json";
	/** 获取游戏用户排行 */
	public static final String GAME_RANK_URL = "http://api.weibo.com/game/1/leaderboards/user_rank_summary";

	/** 获取用户好友信息列表 */
	public static final String CURENT_USER_FRIENDS_URL = "http://api.weibo.com/game/1/user/friends.json";
	/** 获取用户好友id列表 */
	public static final String CURENT_USER_FRIENDS_ID_URL = "http://api.weibo.com/game/1/user/friend_ids.json";
	/** 判断两个用户之间的关系 */
	public static final String IS_FRIENDS_URL = "http://api.weibo.com/game/1/user/are_friends.json";
	/** 获取在该游戏注册过的好友列表 */
	public static final String CURRENT_APP_FRIENDS_INFO_URL = "http://api.weibo.com/game/1/user/app_friends.json";
	/** 获取在该游戏注册过的好友ID列表 */
	public static final String CURRENT_APP_FRIENDS_ID_URL = "http://api.weibo.com/game/1/user/app_friend_ids.json";

	/** 获取多个用户信息 */
	public static final String UID_USER_INFO_URL = "http://api.weibo.com/game/1/user/show_batch.json";
	/** 获取好友排行信息 */
	public static final String GET_FRIENDS_LEADERBORDS_URL = "http://api.weibo.com/game/1/leaderboards/get_friends.json";
	/** 获取总排行信息 */
	public static final String GET_TOTAL_LEADERBORDS_URL = "http://api.weibo.com/game/1/leaderboards/get_total.json";
	/** 设置排行数据 */
	public static final String SET_LEADERBOARDS_URL = "http://api.weibo.com/game/1/leaderboards/set.json";
	/** 设置排行次数 */
	public static final String LEADERBORDS_COUNT_URL = "http://api.weibo.com/game/1/leaderboards/increment.json";
	/** 设置游戏成就 */
	public static final String SET_ACHIEVEMENTS_URL = "http://api.weibo.com/game/1/achievements/set.json";

	/** 获取游戏信息 */
	public static final String GAME_INFO_URL = "http://game.weibo.com/api/1/application/show";

	/** 发送文字微博 */
	public static final String TEXT_FEED_URL = "http://game.weibo.com/api/1/statuses/update.json";
	/** 发送图片微博 */
	public static final String PHOTO_FEED_URL = "http://game.weibo.com/api/1/statuses/upload.json";

	/*** 关注用户 */
	public static final String FOCUS_ON_SB_URL = "http://game.weibo.com/api/2/friendships/create.json";
	/*** 关注开发者微博 */
	public static final String FOCUS_ON_GAMEWEIBO_URL = "http://game.weibo.com/api/2/friendships/follow_dev_blog.json";

	/** 获取用户达成的成就 */
	public static final String GET_ACHIEVEMENTS_URL = "http://game.weibo.com/api/1/user_achievements/show_batch.json";



	/** 请求的方式POST */
	public static final String POST_REQUEST = "POST";
	/** 请求的方式GET */
	public static final String GET_REQUEST = "GET";

	/** 登录授权成功标示符 */
	public static final int LOGIN_SUCCESS = 1;
	/** 支付成功标示符 */
	public static final int PAYMENT_DONE = 1;

	/** 请求超时时间统一设置为15s */
	public static final int HTTP_REQUEST_TIMEOUT = 15000;

	/**
	 * 获取授权页 url
	 * 
	 * @return
	 */
	public static String getLandingUrl() {
		// The Bundle only collects key/value pairs; WyxUtil.encodeUrl turns them into the query
		// string.
		Bundle bundle = new Bundle();
		// The value comes from the Wyx singleton, so the app key must be set on Wyx before this is
		// called; otherwise the value is whatever getAppKey returns.
		bundle.putString("source", Wyx.getInstance().getAppKey());
		// response_type carries CLIENT_NAME, the value "android", not the name of a token type.
		bundle.putString("response_type", WyxConfig.CLIENT_NAME);
		// Returns AUTHORIZE_URL followed by "?" and the encoded pairs, for example source=abc and
		// response_type=android; the order of the pairs and their escaping are left to encodeUrl.
		return WyxConfig.AUTHORIZE_URL + "?" + WyxUtil.encodeUrl(bundle);
	}
}
