/*
 * Runs downloads as a started service. Each start command scans every row and starts one worker
 * thread for each pending or running row that has no live worker. A row whose control flag is
 * paused is instead marked paused straight away. A worker streams the URL into a file, resuming
 * with a Range request when a partial file exists. It writes progress through the provider about
 * twice a second, checking the control flag each time. At the end it writes a final status, or
 * deletes its file if the row was removed. sActive is shared by every thread and guards starts
 * against finishes, while mDownloads feeds the notification snapshot.
 */
package cn.galvevio.youxi.downloader;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import cn.galvevio.youxi.app.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 下载服务: every start scans the downloads table and runs each pending or running row on its
 * own worker thread (HTTP with resume). Workers write their progress back through the provider
 * and post it through DownloadNotification.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	/** 进度写回数据库、检查暂停/删除的间隔 */
	private static final long PROGRESS_INTERVAL = 500;
	/**
	 * Used for both connect and read, so a stalled read also fails after 20 seconds with an
	 * IOException, which is recorded as 495.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * Ids with a live worker thread. Also the lock under which workers are started and finish,
	 * and under which DownloadManager decides whether a pause needs a worker to carry it out.
	 */
	static final HashSet<Long> sActive = new HashSet<Long>();

	private SystemFacade mSystemFacade;
	private DownloadNotification mNotifier;
	/** 已知的下载, for the notifications; a running row keeps its worker's copy. */
	private final HashMap<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();

	/**
	 * Binding is refused, so the service only runs through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSystemFacade = new RealSystemFacade(this);
		mNotifier = new DownloadNotification(this, mSystemFacade);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateFromProvider();
		// Sticky, so the system restarts the service after a kill; the intent is not read, and a
		// restart simply rescans.
		return START_STICKY;
	}

	/** 扫描全部任务, starting a worker for each pending/running row that has none. */
	private void updateFromProvider() {
		Cursor c = getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null, null, null);
		if (c == null) {
			return;
		}
		// Ids of rows not flagged deleted; after the scan, mDownloads keeps only these, which
		// drops deleted and vanished rows.
		HashSet<Long> seen = new HashSet<Long>();
		try {
			// Held for the whole scan so that a worker finishing in writeFinal, which takes the
			// same lock, is either still counted active or has already written its final status.
			synchronized (sActive) {
				while (c.moveToNext()) {
					DownloadInfo info = new DownloadInfo(c);
					if (info.mDeleted != 0) {
						continue;
					}
					seen.add(info.mId);
					// A row with a live worker is skipped, so its map entry stays the worker's own
					// DownloadInfo, not this fresh copy.
					if (sActive.contains(info.mId)) {
						continue;
					}
					synchronized (mDownloads) {
						mDownloads.put(info.mId, info);
					}
					// Finished, failed and paused rows are still kept in mDownloads so the
					// notifier sees them.
					if (info.mStatus != Downloads.STATUS_PENDING && info.mStatus != Downloads.STATUS_RUNNING) {
						continue;
					}
					if (info.mControl == Downloads.CONTROL_PAUSED) {
						info.mStatus = Downloads.STATUS_PAUSED_BY_APP;
						// Runs while sActive is held; Java locks are reentrant, and removing an id
						// that was never added has no effect.
						writeFinal(info, DownloadManager.PAUSED_UNKNOWN);
					} else {
						Log.i(TAG, "开始下载 " + info.mId + " " + info.mUri);
						// The id is added before the thread starts, so a scan started meanwhile
						// cannot launch a second worker for the same row.
						sActive.add(info.mId);
						new Thread(new DownloadThread(info), "download-" + info.mId).start();
					}
				}
			}
		} finally {
			c.close();
		}
		synchronized (mDownloads) {
			mDownloads.keySet().retainAll(seen);
		}
		updateNotifications();
	}

	private void updateNotifications() {
		ArrayList<DownloadInfo> downloads;
		synchronized (mDownloads) {
			// A snapshot is taken under the map lock, so the notifier never iterates the map while
			// workers change it.
			downloads = new ArrayList<DownloadInfo>(mDownloads.values());
		}
		// Serialised because workers and the scan call this from different threads; a
		// RuntimeException from the notifier is logged and not passed to the worker.
		synchronized (mNotifier) {
			try {
				mNotifier.updateNotification(downloads);
			} catch (RuntimeException e) {
				Log.w(TAG, "更新通知失败", e);
			}
		}
	}

	private Uri getDownloadUri(long id) {
		return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
	}

	/** Writes a worker's final status, bytes and reason, and releases its id. */
	private void writeFinal(DownloadInfo info, int reason) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_STATUS, info.mStatus);
		values.put(Downloads.COLUMN_REASON, reason);
		values.put(Downloads.COLUMN_CURRENT_BYTES, info.mCurrentBytes);
		values.put(Downloads.COLUMN_TOTAL_BYTES, info.mTotalBytes);
		synchronized (sActive) {
			// The id is released and the row written under one lock, so a scan never sees the id
			// inactive while the row still says pending or running.
			sActive.remove(info.mId);
			getContentResolver().update(getDownloadUri(info.mId), values, null, null);
		}
	}

	/** Control flag of a row, or -1 when the row is gone. */
	private int readControl(long id) {
		Cursor c = getContentResolver().query(getDownloadUri(id), new String[] { Downloads.COLUMN_CONTROL }, null,
				null, null);
		// A null cursor is also reported as -1, which stopReason treats as the row being removed.
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	private boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// False when there is no active network.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 目标文件: the request's destination (a folder when it ends with "/", the name then coming from
	 * the URL), made unique when a file of that name is already there.
	 */
	private static File chooseFile(DownloadInfo info) {
		File dir;
		String name;
		if (info.mHint != null && !info.mHint.endsWith("/")) {
			File target = new File(Uri.parse(info.mHint).getPath());
			dir = target.getParentFile();
			name = target.getName();
		} else {
			dir = info.mHint != null ? new File(Uri.parse(info.mHint).getPath())
					: new File(Environment.getExternalStorageDirectory(), BaseApplication.DOWNLOAD_PATH);
			name = Uri.parse(info.mUri).getLastPathSegment();
			if (name == null || name.length() == 0) {
				name = "download";
			}
			// Replaces the characters \ / : * ? " < > | with underscores.
			name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
			if ("application/vnd.android.package-archive".equals(info.mMimeType) && !name.endsWith(".apk")) {
				name += ".apk";
			}
		}
		// An existing directory is used as is; when it is missing and mkdirs fails, the caller
		// records a file error (492).
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// dot > 0 leaves a name such as ".cache" whole as its base, with no extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(dir, name);
		// Counts upward from 1 until a free name is found; if game.apk and game-1.apk both exist,
		// the result is game-2.apk.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "-" + i + ext);
		}
		return file;
	}

	/**
	 * 一个下载任务的工作线程. It ends in success (200), paused (193, when the control flag is set),
	 * waiting for Wi-Fi (196), or a failure status (the HTTP status, or 489/492/494/495); when the
	 * row is removed meanwhile it just stops and deletes its file.
	 */
	private class DownloadThread implements Runnable {
		private final DownloadInfo mInfo;
		/**
		 * Set only by stopReason when the row has gone; run then deletes the file instead of
		 * writing a final status.
		 */
		private boolean mRemoved = false;

		DownloadThread(DownloadInfo info) {
			mInfo = info;
		}

		public void run() {
			int reason;
			// IOException and RuntimeException alike end as status 495; the return paths in
			// download set their own status.
			try {
				reason = download();
			} catch (IOException e) {
				Log.w(TAG, "下载出错 " + mInfo.mId, e);
				mInfo.mStatus = Downloads.STATUS_HTTP_DATA_ERROR;
				reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
			} catch (RuntimeException e) {
				Log.w(TAG, "下载出错 " + mInfo.mId, e);
				mInfo.mStatus = Downloads.STATUS_HTTP_DATA_ERROR;
				reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
			}
			if (mRemoved) {
				// The row no longer exists, so only the file and the in-memory entries are
				// removed.
				if (mInfo.mFileName != null) {
					new File(mInfo.mFileName).delete();
				}
				synchronized (sActive) {
					sActive.remove(mInfo.mId);
				}
				synchronized (mDownloads) {
					mDownloads.remove(mInfo.mId);
				}
			} else {
				writeFinal(mInfo, reason);
			}
			Log.i(TAG, "下载结束 " + mInfo.mId + " status=" + mInfo.mStatus);
			updateNotifications();
			// Cancels this id's notification after the refresh, using the same id narrowing as the
			// facade.
			mSystemFacade.cancelNotification(mInfo.mId);
		}

		/**
		 * The reason to stop when the row was removed (0) or paused by the app (PAUSED_UNKNOWN,
		 * status 193); -1 to go on.
		 */
		private int stopReason(DownloadInfo info) {
			// Each check is a provider query; it runs once before connecting and then once per
			// progress interval.
			int control = readControl(info.mId);
			if (control < 0) {
				mRemoved = true;
				return 0;
			} else if (control == Downloads.CONTROL_PAUSED) {
				info.mStatus = Downloads.STATUS_PAUSED_BY_APP;
				return DownloadManager.PAUSED_UNKNOWN;
			}
			return -1;
		}

		/** Sets mInfo.mStatus to the final status and returns the reason. */
		private int download() throws IOException {
			DownloadInfo info = mInfo;
			// 仅允许WIFI时, 等待WIFI
			if ((info.mAllowedNetworkTypes & 1) == 0 && !isWifi()) {
				// Returns before any network access. The default of -1 for allowed network types
				// has this bit set, so by default any network is accepted.
				info.mStatus = Downloads.STATUS_QUEUED_FOR_WIFI;
				return DownloadManager.PAUSED_QUEUED_FOR_WIFI;
			}
			int stop = stopReason(info);
			if (stop >= 0) {
				return stop;
			}
			info.mStatus = Downloads.STATUS_RUNNING;
			ContentValues values = new ContentValues();
			values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
			// Marks the row running before connecting, so it shows as active while the connection
			// is set up.
			getContentResolver().update(getDownloadUri(info.mId), values, null, null);
			File file = info.mFileName == null ? null : new File(info.mFileName);
			// Resuming needs a known file that still exists and a stored byte count above zero;
			// the offset is then the file's real length, not the stored count.
			boolean resume = file != null && file.exists() && info.mCurrentBytes > 0;
			long current = resume ? file.length() : 0;

			HttpURLConnection conn = (HttpURLConnection) new URL(info.mUri).openConnection();
			InputStream in = null;
			OutputStream out = null;
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (resume) {
					// 断点续传
					conn.setRequestProperty("Range", "bytes=" + current + "-");
					if (info.mETag != null) {
						// With the stored ETag, a server whose file has changed answers 412, which
						// becomes status 489 below.
						conn.setRequestProperty("If-Match", info.mETag);
					}
				}
				int code = conn.getResponseCode();
				// A full 200 body replaces the partial file, because the stream below is then
				// opened without append.
				if (code == HttpURLConnection.HTTP_OK) {
					// 服务器不支持断点: start over
					resume = false;
					current = 0;
				} else if (code == HttpURLConnection.HTTP_PRECON_FAILED || code == 416) {
					info.mStatus = Downloads.STATUS_CANNOT_RESUME;
					return DownloadManager.ERROR_CANNOT_RESUME;
				} else if (code >= 400 && code < 600) {
					info.mStatus = code;
					return code;
				} else if (!(resume && code == HttpURLConnection.HTTP_PARTIAL)) {
					info.mStatus = Downloads.STATUS_UNHANDLED_HTTP_CODE;
					return DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
				}
				// -1 when the server gives no length.
				long length = conn.getContentLengthLong();
				if (file == null) {
					file = chooseFile(info);
					if (file == null) {
						info.mStatus = Downloads.STATUS_FILE_ERROR;
						return DownloadManager.ERROR_FILE_ERROR;
					}
				}
				info.mFileName = file.getAbsolutePath();
				info.mCurrentBytes = current;
				// When resuming, the length covers only the remaining part, so 307200 already on
				// disk plus a Content-Length of 700000 gives a total of 1007200.
				info.mTotalBytes = length < 0 ? -1 : current + length;
				if (!resume) {
					// A new ETag is taken only from a full response; a resume keeps the one stored
					// for the earlier part.
					info.mETag = conn.getHeaderField("ETag");
				}
				values = new ContentValues();
				values.put(Downloads._DATA, info.mFileName);
				values.put(Downloads.COLUMN_LOCAL_URI, Uri.fromFile(file).toString());
				values.put(Downloads.COLUMN_TOTAL_BYTES, info.mTotalBytes);
				values.put(Downloads.COLUMN_CURRENT_BYTES, current);
				values.put(Downloads.COLUMN_ETAG, info.mETag);
				values.put(Downloads.COLUMN_REASON, 0);
				// Stores the path, local URI, total and ETag before any data arrives, so a worker
				// stopped mid-stream leaves enough for a later resume; the reason is reset to 0.
				getContentResolver().update(getDownloadUri(info.mId), values, null, null);
				updateNotifications();

				try {
					// Appends only when resuming; otherwise an existing file is truncated.
					out = new FileOutputStream(file, resume);
				} catch (IOException e) {
					info.mStatus = Downloads.STATUS_FILE_ERROR;
					return DownloadManager.ERROR_FILE_ERROR;
				}
				in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				long last = mSystemFacade.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) != -1) {
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						info.mStatus = Downloads.STATUS_FILE_ERROR;
						return DownloadManager.ERROR_FILE_ERROR;
					}
					info.mCurrentBytes += n;
					long now = mSystemFacade.currentTimeMillis();
					// Control checks and progress writes happen at most once per 500 ms rather
					// than once per 8 KB chunk.
					if (now - last >= PROGRESS_INTERVAL) {
						last = now;
						// 暂停: the partial file stays for a later resume
						stop = stopReason(info);
						if (stop >= 0) {
							// Returning here runs the finally block, which closes both streams,
							// and leaves the partial file on disk.
							return stop;
						}
						values = new ContentValues();
						values.put(Downloads.COLUMN_CURRENT_BYTES, info.mCurrentBytes);
						getContentResolver().update(getDownloadUri(info.mId), values, null, null);
						updateNotifications();
					}
				}
				// A stream that ends early against a known length fails; for example total 1007200
				// with 900000 received gives 495.
				if (info.mTotalBytes >= 0 && info.mCurrentBytes != info.mTotalBytes) {
					info.mStatus = Downloads.STATUS_HTTP_DATA_ERROR;
					return DownloadManager.ERROR_HTTP_DATA_ERROR;
				}
				// With an unknown length, the total becomes whatever arrived.
				info.mTotalBytes = info.mCurrentBytes;
				info.mStatus = Downloads.STATUS_SUCCESS;
				// Reason 0 marks success.
				return 0;
			} finally {
				// Close errors are swallowed so they cannot override the status already chosen.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				conn.disconnect();
			}
		}
	}
}
