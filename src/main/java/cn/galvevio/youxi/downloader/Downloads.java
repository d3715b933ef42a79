package cn.galvevio.youxi.downloader;

import android.net.Uri;

/**
 * 下载表的列名与内部状态码 (modelled on android.provider.Downloads).
 * The table keeps the internal codes (1xx active, 2xx done, 4xx/5xx failed); DownloadManager
 * translates them to the public 1/2/4/8/16/32 values when it is queried.
 */
public final class Downloads {

	/** 本应用的下载; set by BaseApplication.onCreate from gamehall_authorities_download. */
	public static Uri CONTENT_URI;
	/** 全部下载; set by BaseApplication.onCreate. */
	public static Uri ALL_DOWNLOADS_CONTENT_URI;

	public static final String _ID = "_id";
	public static final String COLUMN_URI = "uri";
	/** Destination the request asked for: a file:// uri, a directory when it ends with "/". */
	public static final String COLUMN_FILE_NAME_HINT = "hint";
	/** 本地文件的绝对路径 */
	public static final String _DATA = "_data";
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_MIME_TYPE = "media_type";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CONTROL = "control";
	/** Public reason code (DownloadManager.ERROR_* / PAUSED_*, or the HTTP status of a failure). */
	public static final String COLUMN_REASON = "reason";
	/**
	 * -1 while the size is unknown.
	 */
	public static final String COLUMN_TOTAL_BYTES = "total_size";
	public static final String COLUMN_CURRENT_BYTES = "bytes_so_far";
	public static final String COLUMN_ETAG = "etag";
	public static final String COLUMN_VISIBILITY = "visibility";
	public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
	public static final String COLUMN_APP_PACKAGE_NAME = "app_package_name";
	public static final String COLUMN_ICON_URL = "icon_url";
	/** 发起下载的应用包名 */
	public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";

	/**
	 * readControl relies on these being non-negative; -1 means a missing row.
	 */
	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	/** 下载中在通知栏显示, 完成后不显示 (the default, and what DownloadQueue waits for). */
	public static final int VISIBILITY_VISIBLE = 0;

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	/** 等待WIFI: the request allows Wi-Fi only and the active network is not Wi-Fi. */
	public static final int STATUS_QUEUED_FOR_WIFI = 196;
	public static final int STATUS_SUCCESS = 200;
	/** 已安装: a successful download whose package is installed (public status 32). */
	public static final int STATUS_INSTALLED = 201;
	/**
	 * These sit in the 4xx range so isStatusCompleted counts them as failures.
	 */
	public static final int STATUS_CANNOT_RESUME = 489;
	public static final int STATUS_FILE_ERROR = 492;
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	public static final int STATUS_HTTP_DATA_ERROR = 495;

	private Downloads() {
	}

	/** 被暂停 (by pauseDownload); the wait-for-Wi-Fi state 196 is not counted as paused here. */
	public static boolean isStatusPaused(int status) {
		return status == STATUS_PAUSED_BY_APP;
	}

	/** 已结束: success or failure. */
	public static boolean isStatusCompleted(int status) {
		// The active 190–196 codes are not completed; 201 (installed) is, and 3xx codes never are.
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}
}
