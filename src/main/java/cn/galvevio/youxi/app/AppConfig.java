/*
 * Holds app-wide constants: server endpoints, list and business type codes, a broadcast action, an
 * error-code key, and cache folder paths built from two folder names. Most fields are final;
 * GAMEHALL_ID and AUTHORITY_DOWNLOAD are mutable statics shared by all code in the process.
 */
package cn.galvevio.youxi.app;

import java.io.File;

public class AppConfig {

	
	public static final  String BASEURL = "http://game.example/startaid.php";
	public static final  String PACKAGENAME="cn.galvevio.youxi";
	public static final  int BID_HALL=13;
	public static final  int LID_HOME_RMD=2;			//游戏大厅中间游戏推荐列表
	public static final  int LID_MINE_RMD=15;			//游戏大厅我页面推荐游戏列表
	
	/**
	 * Not final, so any code can reassign it, and every reader then sees the new value.
	 */
	public static int GAMEHALL_ID=999999999;
	public static final String GAME_LIST_TYPE_MORDER = "morder";
	public static final String GAME_LIST_TYPE_HOT    = "hot";
	
	/**
	 * Action that the login receiver in BaseActivity filters on.
	 */
	public static final String BROADCAST_GAMEHALL_WEIBO="android.intent.action.GAMEHALL_WEIBO";
	
	public static final String EMPTY_STRING = "";
	
	public static final String ERRORCODE="error_code";
	
	public static final String GAME_TYPE_HOT="<{hot}>";
	public static final String GAME_TYPE_NEW="<{new}>";
	
	public static final String CACHE_FOLDER_ONE="sina";
	public static final String CACHE_FOLDER_TWO="youxi";
	/**
	 * 缓存数据 根目录
	 */
	public static final String CACHE_PATH_ROOT=CACHE_FOLDER_ONE+File.separator+CACHE_FOLDER_TWO+File.separator;
	/**
	 * With "/" as the separator, the root is "sina/youxi/" with a trailing separator, while this
	 * is "sina/youxi/apk" without one, so joining a file name onto it needs a separator added.
	 */
	public static final String CACHE_PATH_APK=CACHE_FOLDER_ONE+File.separator+CACHE_FOLDER_TWO+File.separator+"apk";
	public static final String CACHE_PATH_IMAGE=CACHE_FOLDER_ONE+File.separator+CACHE_FOLDER_TWO+File.separator+"image";
	
	public static final String KIND_WEB  = "1";

	/**
	 * BaseActivity's version check posts to this endpoint; the test host below is not used there.
	 */
	public static final String SERVER_HOST = "https://i.game.example/appsvc/appsvc.php";
	public static final String SERVER_HOST_TEST = "http://test.game.example/appsvc/appsvc.php";
	
	/**
	 * 业务类型： 0 原生游戏
	 */
	public static final String NATIVEGAME_CODE="0";
	/**
	 * Shares the value "0" with NATIVEGAME_CODE, just as KIND_WEB shares "1" with WEBGAME_CODE.
	 */
	public static final String KIND_APK  = "0";


	/**
	 * 业务类型： 1 网页游戏
	 */
	public static final String WEBGAME_CODE="1";
	
	/**
	 * Starts null and is not final, so readers must handle null until something assigns it.
	 */
	public static String AUTHORITY_DOWNLOAD=null;

}
