/*
 * Sets up process-wide state when the app starts and hands it to the rest of the app: it builds
 * the download content URIs from a string resource, loads a default icon bitmap, creates the image
 * loader, one reusable toast, the SD card directories, a DownloadManager and the crash handler.
 * Screens use it through getDownloadManager, getImageLoader and showToast. startDownload queues an
 * APK download and reports a stat event. initializeGlobalCursor keeps one shared downloads cursor,
 * with its observers, in static fields. exit pauses downloads with status 3, waits on a background
 * thread until none remain, then shuts the process down. onCreate must run first, because the
 * other methods use the objects it creates.
 */
package cn.galvevio.youxi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.MyContentObserver;
import cn.galvevio.youxi.app.game.MyDataSetObserver;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadProvider;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.downloader.RealSystemFacade;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CrashHandler;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.LinkedHashMap;

public class BaseApplication extends Application {

	// app名称,作为用户根目录 eg /mnt/sdcard/TopGame
	public static final String APP_NAME = "TopGame";
	// 图片缓存名称
	public static final String CACHE_PATH = APP_NAME + "/cache/";
	// 下载目录名称
	public static final String DOWNLOAD_PATH = APP_NAME + "/download/";

	public static String mAppName = null;
	public static String mDownloadPath = null;
	public static String DOWNLOAD_FULL_PATH;
	public static String mApkDownloadUrl = null;
	public static String mSdcardDataDir = null;
	public static Cursor mDateSortedCursor;
	public static MyContentObserver mContentObserver;
	public static MyDataSetObserver mDataSetObserver;
	public Toast globalToast;

	private LazyImageLoader loader;
	// 文件助手类对应的类
	private FileHelper fileHelper;

	private DownloadManager mDownloadManager;

	// 相对应的资源文件
	public Bitmap defaultBitmap;

	/**
	 * The cursor and both observers are static and are built only on the first call that gets a
	 * non-null cursor. Later calls only rebuild the adapter cache from that same cursor. If the
	 * query returns null, the observers are created but not registered, and the next call queries
	 * again.
	 */
	public void initializeGlobalCursor() {
		if (mDateSortedCursor == null) {
			DownloadManager downloadManager = getDownloadManager();
			DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterByIsWithOutDelete(true);
			mDateSortedCursor = downloadManager.query(baseQuery);
			mContentObserver = new MyContentObserver(mDateSortedCursor);
			mDataSetObserver = new MyDataSetObserver(mDateSortedCursor);
			if (mDateSortedCursor != null) {
				mDateSortedCursor.registerContentObserver(mContentObserver);
				mDateSortedCursor.registerDataSetObserver(mDataSetObserver);
			}
		}
		if (mDateSortedCursor != null) {
			AdapterCache.generateHashMapCacheForAdapter(mDateSortedCursor);
		}
	}

	/**
	 * Both observers are unregistered before the cursor is closed, and all three statics are
	 * nulled, so a later initializeGlobalCursor call would build them again.
	 */
	@Override
	public void onTerminate() {
		if (mDateSortedCursor != null) {
			mDateSortedCursor.unregisterContentObserver(mContentObserver);
			mContentObserver = null;
			mDateSortedCursor.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;
			mDateSortedCursor.close();
			mDateSortedCursor = null;
		}
		super.onTerminate();
	}

	public void onCreate() {
		super.onCreate();

		// The authority is read from a resource, so both content URIs and the provider's URI list
		// are only known at runtime. They must be assigned here, before any download query runs.
		AppConfig.AUTHORITY_DOWNLOAD = getString(R.string.gamehall_authorities_download);
		Downloads.CONTENT_URI = Uri.parse("content://" + AppConfig.AUTHORITY_DOWNLOAD + "/my_downloads");
	    Downloads.ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AppConfig.AUTHORITY_DOWNLOAD + "/all_downloads");
	    DownloadProvider.BASE_URIS = new Uri[] { Downloads.CONTENT_URI, Downloads.ALL_DOWNLOADS_CONTENT_URI };
		defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.gamehall_logo_default_60)).getBitmap();
		// fileHelper must exist before initEnv below, which creates the directories through it.
		fileHelper = FileHelper.getInstance(getApplicationContext());

		loader = new LazyImageLoader(this);
		// Making the toast before initEnv matters, because initEnv reports its failures through
		// showToast.
		globalToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		// 创建SD卡目录
		initEnv();

		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		// 注册未捕获异常处理器
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	/**
	 * Returns the title of the first successful download in cursor order. It returns "" when there
	 * is no such row or the query returns null, and the cursor is closed in both cases.
	 */
	protected String getDownloadedFileName() {
		String fileName = "";
		DownloadManager.Query query = new DownloadManager.Query();
		// 8: 下载成功
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor c = mDownloadManager.query(query);

		if (c != null && c.moveToFirst()) {
			fileName = c.getString(c.getColumnIndex("title"));
		}
		if (c != null) {
			c.close();
		}
		return fileName;
	}

	public void showToast(String text) {
		// The shared toast is changed and shown only when it is not already on screen, so a
		// message that arrives while another is visible is dropped, not queued.
		if (globalToast.getView() == null || !globalToast.getView().isShown()) {
			globalToast.setText(text);
			globalToast.show();
		}
	}

	public void showToast(String text, int time) {
		if (globalToast.getView() == null || !globalToast.getView().isShown()) {
			globalToast.setText(text);
			// The duration is set on the shared toast, so it stays in effect for later
			// one-argument showToast calls until cancelToast replaces the toast.
			globalToast.setDuration(time);
			globalToast.show();
		}
	}

	public void cancelToast() {
		globalToast.cancel();
		// 恢复Toast
		globalToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	}

	// 创建应用程序所需的目录
	public void initEnv() {
		// Any exception skips the remaining directories and shows its message. If the failure
		// happens at or before the download directory, DOWNLOAD_FULL_PATH stays unset.
		try {
			fileHelper.createDir(APP_NAME, FileHelper.SDPATH);
			// 下载时文件保存路径
			DOWNLOAD_FULL_PATH = fileHelper.createDir(DOWNLOAD_PATH, FileHelper.SDPATH).toString();
			fileHelper.createDir(CACHE_PATH, FileHelper.SDPATH);
		} catch (Exception e) {
			showToast(e.getMessage());
		}
	}

	/**
	 * path is the source URL and desc becomes the title. The file goes under download/ in the
	 * APP_NAME public directory. The return value is the id from enqueue, which other calls such
	 * as reStartDownload take.
	 */
	public long startDownload(String aid, String iconUrl, String path, String desc, String packageName) {
		Uri srcUri = Uri.parse(path);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		request.setDestinationInExternalPublicDir(APP_NAME, "download/");
		request.setTitle(desc);
		request.setMimeType("application/vnd.android.package-archive");

		// 2: 仅WIFI, 1: 仅移动网络
		if (NetWorkHelper.isWifi(this)) {
			// The network type is fixed by the connection at the moment of queueing, so a download
			// started off Wi-Fi gets type 1, not 2.
			request.setAllowedNetworkTypes(2);
		} else {
			request.setAllowedNetworkTypes(1);
		}

		request.setAppPackAgeName(packageName);
		request.setIconUrl(iconUrl);

		LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
		itemMap.put("type", "download");
		itemMap.put("aid", aid);
		itemMap.put("currentTime", DateUtils.getCurrentTime());
		itemMap.put("uid", Wyx.getInstance().getLoginUID(getApplicationContext()));
		// The stat event is sent before enqueue, so it is reported even if queueing then fails.
		StatClickAgent.onEvent(getApplicationContext(), itemMap);

		return mDownloadManager.enqueue(request);
	}

	public void reStartDownload(long... ids) {
		mDownloadManager.restartDownload(this, ids);
	}

	private void startDownloadService() {
		Log.e("开始下载服务 startDownloadService()", "开始下载服务 startDownloadService()");
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}

	private void stopDownloadService() {
		Log.e("停止下载服务 startDownloadService()", "停止下载服务 startDownloadService()");
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		stopService(intent);
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public LazyImageLoader getImageLoader() {
		return loader;
	}

	/**
	 * mDownloadManager is replaced with one built from the caller's context that can access all
	 * downloads, so both the pause pass and the polling thread see every row. The replacement is
	 * also what getDownloadManager returns from then on.
	 */
	public void exit(final Context context) {
		mDownloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		// 暂停所有下载
		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true).setFilterByStatus(3);

		Cursor mDownloadCursor = mDownloadManager.query(baseQuery);

		// Each row with status 3 that is visible in the downloads UI is paused. A rejection for a
		// non-running download shows a toast and the loop moves on. The finally block closes the
		// cursor even if another exception escapes.
		if (mDownloadCursor != null && mDownloadCursor.getCount() > 0 && mDownloadCursor.moveToFirst()) {
			int mIdColumnId = mDownloadCursor.getColumnIndexOrThrow("_id");
			try {
				do {
					long downloadId = mDownloadCursor.getLong(mIdColumnId);
					try {
						mDownloadManager.pauseDownload(downloadId);
						Log.e("系统退出的pauseDownload ", "系统退出的pauseDownload 发生");
					} catch (IllegalArgumentException e) {
						if (e.getMessage().contains("Can only pause a running download: ")) {
							showToast("下载已完成，无法暂停");
						}
					}

					Log.i("cc", " 暂停下载 " + downloadId);
				} while (mDownloadCursor.moveToNext());
			} finally {
				mDownloadCursor.close();
			}
		} else if (mDownloadCursor != null) {
			mDownloadCursor.close();
		}
		// The wait runs off the main thread, re-querying until the query returns null or no
		// status-3 rows. Only then are the service stopped, notifications cleared, the exit event
		// sent and the process ended with System.exit.
		new Thread(new Runnable() {
			public void run() {
				Cursor mDownloadCursor = null;
				// 等待所有下载暂停
				while (true) {
					try {
						DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true)
								.setFilterByStatus(3);
						mDownloadCursor = mDownloadManager.query(baseQuery);
						if (mDownloadCursor == null) {
							break;
						}
					} catch (Throwable e) {
						if (mDownloadCursor != null) {
							if (mDownloadCursor.getCount() != 0) {
								mDownloadCursor.close();
								throw e;
							}
							mDownloadCursor.close();
						}
						break;
					}
					if (mDownloadCursor.getCount() == 0) {
						mDownloadCursor.close();
						break;
					}
					mDownloadCursor.close();
				}
				// 停止下载服务
				stopDownloadService();
				RealSystemFacade facade = new RealSystemFacade(context);
				facade.cancelAllNotifications();

				LinkedHashMap<String, String> enterMap = new LinkedHashMap<String, String>();
				enterMap.put("type", "exit");
				enterMap.put("currentTime", DateUtils.getCurrentTime());
				enterMap.put("uid", Wyx.getInstance().getLoginUID(context.getApplicationContext()));
				StatClickAgent.onEvent(context.getApplicationContext(), enterMap);

				System.exit(0);
			};
		}).start();
	}

}
