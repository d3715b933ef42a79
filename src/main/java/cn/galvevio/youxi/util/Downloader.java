/*
 * Downloads a game package into one fixed file in the app's files folder, in two threads. start()
 * stores this instance in sInstance and runs a probe thread. That thread reads the ETag and
 * content length, sizes the file to match, and posts message 1 to a Handler on its own Looper. The
 * handler copies ETag and size into info, starts DownloadThread, and quits the Looper.
 * DownloadThread fetches the byte range at the right offset, shows progress in a notification, and
 * broadcasts GAMEHALL_UPDATE with a "rate" percent (-1 on failure). On success it shows a success
 * notification and hands the file to VerUpdateUtils.openFile; cancel() disconnects the connection
 * DownloadThread last stored in mConn.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.GameHallMainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	private static final String TAG = "Downloader";

	/** In this app's own folder, where no other app can swap the package before it is installed. */
	private final String TEMP_FILE;
	/**
	 * ETag and length found by the probe thread; read back by its handler on the same thread.
	 */
	private String eTag;
	private int fileSize;

	private Activity mActivity = null;

	private Context mContext = null;

	private NotificationManager noticeMgr = null;

	/**
	 * Shared request data; the handler writes the ETag and size into it before DownloadThread
	 * copies it.
	 */
	private DownloadInfo info = null;

	/** 正在进行的下载及其连接，cancel() 断开连接即停止 */
	private static Downloader sInstance = null;
	private volatile HttpURLConnection mConn = null;

	/**
	 * Keeps the Activity for VerUpdateUtils.openFile and uses the application context for
	 * notifications, broadcasts and the files folder.
	 */
	public Downloader(Activity context, DownloadInfo info) {
		mActivity = context;
		mContext = context.getApplicationContext();
		// Every instance resolves to the same "gamehall.apk" path, so each download overwrites the
		// previous one.
		TEMP_FILE = mContext.getFilesDir() + File.separator + "gamehall.apk";
		noticeMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.info = info;
	}

	/**
	 * Returns the instance whose start() ran last, or null before any start(); nothing here resets
	 * it.
	 */
	public static Downloader getInstance() {
		return sInstance;
	}

	public void cancel() {
		if (mConn != null) {
			mConn.disconnect();
		}
	}

	public void start() {
		sInstance = this;
		new Thread() {

			@Override
			public void run() {
				// new Handler() with no argument binds to the current thread's Looper, so the
				// Looper must be prepared first or the constructor throws.
				Looper.prepare();
				Handler fileDownloadMessageHandler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							info.seteTag(eTag);
							// Range ends are inclusive, so a 1000-byte file gives endPos 999 and a
							// full request of "bytes=0-999" when startPos and the completed size
							// are 0.
							info.setEndPos(fileSize - 1);
							info.setGameSize(fileSize);

							DownloadThread downloader = new DownloadThread(info);
							downloader.start();
							// The probe thread's work is done.
							Looper.myLooper().quit();
						}
					}
				};

				try {
					URL url = new URL(info.getGameUrl());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(20 * 1000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept-Encoding", "identity");

					eTag = HttpClientUtils.getETag(conn);
					// getContentLength() returns -1 when the server sends no length, which the
					// check below rejects.
					fileSize = conn.getContentLength();
					if (fileSize <= 0) {
						throw new IOException("no size for " + info.getGameUrl() + ": " + fileSize);
					}
					File file = new File(TEMP_FILE);
					if (!file.exists()) {
						file.createNewFile();
					}
					// Preallocates the whole file so DownloadThread can seek to any offset; "rwd"
					// writes content synchronously to the device.
					RandomAccessFile tmpRAFile = new RandomAccessFile(file,"rwd");
					try {
						tmpRAFile.setLength(fileSize);
					} finally {
						tmpRAFile.close();
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					android.util.Log.e(TAG, "download file error:" + e.getStackTrace());
					// Without the size (and ETag) no range download can run: the update has failed.
					mContext.sendBroadcast(new Intent("android.intent.action.GAMEHALL_UPDATE").putExtra("rate", -1));
					setErrorNotification(info.getGameID(), info.getGameTitle());
					return;
				}
				// The message is queued before loop() starts and is handled once it runs; the
				// handler then quits the Looper, so loop() returns and the thread ends.
				fileDownloadMessageHandler.sendEmptyMessage(1);
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Works on its own copy of info's values; the progress it counts is never written back into
	 * info.
	 */
	private class DownloadThread extends Thread {
		private int gameID;
		private String gameTitle;
		private String gameUrl;
		private String eTag;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private int fileSize;

		private Notification notification;
		private RemoteViews remoteViews;
		private PendingIntent pendingIntent;

		public DownloadThread(DownloadInfo info) {
			this.gameID = info.getGameID();
			this.gameTitle = info.getGameTitle();
			this.gameUrl = info.getGameUrl();
			this.eTag = info.geteTag();
			this.startPos = info.getStartPos();
			this.endPos = info.getEndPos();
			this.compeleteSize = info.getCompeleteSize();
			this.fileSize = info.getGameSize();
		}

		public void run() {
			// When the stored progress already equals the size, run() does nothing: no
			// notification, no success or failure handling.
			if (compeleteSize != fileSize) {
				notification = new Notification(
						R.drawable.gamehall_notification_logo, gameTitle,
						System.currentTimeMillis());
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
				notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
				remoteViews = new RemoteViews(mContext.getPackageName(),
						R.layout.gamehall_loading_notification);
				remoteViews.setImageViewResource(R.id.downLoadIcon,
						R.drawable.gamehall_notification_logo);
				remoteViews.setTextViewText(R.id.downLoadTitle, gameTitle);
				Intent intent = new Intent(mContext, GameHallMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// Tapping the progress notification brings the main game hall activity to the
				// front.
				pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

				boolean downSucc = false;
				HttpURLConnection conn = null;
				RandomAccessFile tmpRAFile = null;
				InputStream in = null;
				try {
					URL url = new URL(gameUrl);
					conn = (HttpURLConnection) url.openConnection();
					// Publishes the connection so cancel() on another thread can disconnect it.
					mConn = conn;
					conn.setConnectTimeout(6 * 1000);
					conn.setRequestMethod("GET");
					// Resumes after the bytes already done: with startPos 0, 400 done and endPos
					// 999 this asks for "bytes=400-999" and the file seek below goes to 400.
					conn.setRequestProperty("Range", "bytes="
							+ (startPos + compeleteSize) + "-" + endPos);
					// Under HTTP rules the server sends only the range when this ETag still
					// matches the file.
					conn.setRequestProperty("If-Range", eTag);

					tmpRAFile = new RandomAccessFile(TEMP_FILE, "rwd");
					tmpRAFile.seek(startPos + compeleteSize);
					in = conn.getInputStream();
					byte[] buffer = new byte[4 * 1024];
					int length = -1;
					int show = 0;
					long preTime = System.currentTimeMillis();
					while ((length = in.read(buffer)) != -1) {
						tmpRAFile.write(buffer, 0, length);
						compeleteSize = compeleteSize + length;
						// Clamps so the percentage below never exceeds 100.
						if (compeleteSize > fileSize) {
							compeleteSize = fileSize;
						}
						// For example 400 of 1000 bytes gives round(40.0) = 40.
						show = Math.round(((float) compeleteSize / (float) fileSize) * 100);
						long currentTime = System.currentTimeMillis();
						// refresh the progress notification at most every 5 seconds, and at the end
						if (currentTime < preTime + 5 * 1000 && compeleteSize != fileSize) {
							continue;
						}
						preTime = currentTime;
						remoteViews.setTextViewText(R.id.progressPercent, show + "%");
						remoteViews.setProgressBar(R.id.downLoadProgress, 100, show, false);
						notification.contentView = remoteViews;
						notification.contentIntent = pendingIntent;
						noticeMgr.notify(gameID, notification);
						mContext.sendBroadcast(new Intent("android.intent.action.GAMEHALL_UPDATE").putExtra("rate", show));
					}
					in.close();
					tmpRAFile.close();
					conn.disconnect();
					downSucc = true;
				} catch (Exception e) {
					downSucc = false;
					e.printStackTrace();
					android.util.Log.e(TAG, "download file error:" + e.getStackTrace());
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (tmpRAFile != null) {
							tmpRAFile.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
					// Runs from finally, so each transfer attempt ends in exactly one of success
					// or failure handling.
					if (downSucc) {
						dealSuccess();
					} else {
						dealFailture();
					}
				}
			}
		}

		private void dealSuccess() {
			// Removes the ongoing progress notification, which uses the same gameID, before
			// posting the finished one.
			noticeMgr.cancel(gameID);
			setSuccessNotification(gameID, gameTitle);
			File apkFile = new File(TEMP_FILE);
			// The package installer is another app: it may read the file, no other app may write it.
			apkFile.setReadable(true, false);
			VerUpdateUtils.openFile(mActivity, apkFile);
		}

		private void dealFailture() {
			noticeMgr.cancel(gameID);
			mContext.sendBroadcast(new Intent("android.intent.action.GAMEHALL_UPDATE").putExtra("rate", -1));
			setErrorNotification(gameID, gameTitle);
		}
	}

	/**
	 * 设置下载成功的advice
	 * 
	 */
	private void setSuccessNotification(int gameID, String gameTitle) {

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
				R.layout.gamahall_load_success_notification);
		remoteViews.setImageViewResource(R.id.downLoadIcon,
				R.drawable.gamehall_notification_logo);
		remoteViews.setTextViewText(R.id.downLoadTitle, gameTitle);
		Notification notification = new Notification(
				R.drawable.gamehall_notification_logo, gameTitle,
				System.currentTimeMillis());
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(TEMP_FILE);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				intent, 0);

		// The standard layout is set first, then replaced by the custom contentView.
		notification.setLatestEventInfo(mContext, gameTitle, null,
				pendingIntent);
		notification.contentView = remoteViews;
		noticeMgr.notify(gameID, notification);

	}

	/**
	 * 下载失败情况
	 * 
	 */
	private void setErrorNotification(int gameID, String gameTitle) {
		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
				R.layout.gamehall_load_error_notification);
		remoteViews.setImageViewResource(R.id.downLoadIcon,
				R.drawable.gamehall_notification_logo);
		remoteViews.setTextViewText(R.id.downLoadTitle, gameTitle);
		Notification notification = new Notification(
				R.drawable.gamehall_notification_logo, gameTitle,
				System.currentTimeMillis());
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(), 0);
		notification.setLatestEventInfo(mContext, gameTitle, null,
				pendingIntent);
		notification.contentView = remoteViews;
		noticeMgr.notify(gameID, notification);
	}
}
