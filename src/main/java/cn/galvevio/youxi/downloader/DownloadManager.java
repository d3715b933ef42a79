/*
 * Wraps a ContentResolver over the download provider. Request collects a download's settings and
 * turns them into ContentValues, which enqueue inserts. query runs a Query through PROJECTION,
 * whose CASE column rewrites the stored internal status into the public bit values. The pause,
 * resume, restart, remove and mark methods update or delete rows by id; resume and restart also
 * start DownloadService so a worker picks the row up. mAccessAllDownloads picks the URI every read
 * and update goes through, but enqueue always inserts into Downloads.CONTENT_URI.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载管理器 (modelled on android.app.DownloadManager): builds requests and queries over
 * DownloadProvider. Cursors from query() carry the public status values below and the columns
 * AdapterCache reads, and requery as rows change.
 */
public class DownloadManager {

	/**
	 * Each public status is its own bit (1, 2, 4, 8, 16, 32), so callers can OR them into a
	 * setFilterByStatus mask.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;
	/** 已安装 */
	public static final int STATUS_INSTALLED = 32;

	// reason 列的取值
	static final int ERROR_FILE_ERROR = 1001;
	static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
	static final int ERROR_HTTP_DATA_ERROR = 1004;
	static final int ERROR_CANNOT_RESUME = 1008;
	static final int PAUSED_QUEUED_FOR_WIFI = 3;
	static final int PAUSED_UNKNOWN = 4;

	/** 内部状态 -> 公开状态 */
	private static final String STATUS_EXPRESSION = "CASE"
			+ " WHEN status = " + Downloads.STATUS_PENDING + " THEN " + STATUS_PENDING
			+ " WHEN status = " + Downloads.STATUS_RUNNING + " THEN " + STATUS_RUNNING
			+ " WHEN status BETWEEN 193 AND 196 THEN " + STATUS_PAUSED
			+ " WHEN status = " + Downloads.STATUS_INSTALLED + " THEN " + STATUS_INSTALLED
			+ " WHEN status BETWEEN 200 AND 299 THEN " + STATUS_SUCCESSFUL
			+ " ELSE " + STATUS_FAILED + " END AS " + Downloads.COLUMN_STATUS;

	/**
	 * The last column is STATUS_EXPRESSION, so the status column of a query() cursor holds public
	 * values. Internal 194 reads as 4, an internal 2xx other than STATUS_INSTALLED reads as 8, and
	 * a code that matches no WHEN reads as 16. The STATUS_INSTALLED test comes before the 200..299
	 * range, so an installed row reads as 32 even if its code lies in that range. _DATA is not
	 * selected, so these cursors give no file path.
	 */
	private static final String[] PROJECTION = new String[] { Downloads._ID, Downloads.COLUMN_TITLE,
			Downloads.COLUMN_DESCRIPTION, Downloads.COLUMN_URI, Downloads.COLUMN_MIME_TYPE,
			Downloads.COLUMN_TOTAL_BYTES, Downloads.COLUMN_CURRENT_BYTES, Downloads.COLUMN_LOCAL_URI,
			Downloads.COLUMN_REASON, Downloads.COLUMN_VISIBILITY, Downloads.COLUMN_APP_PACKAGE_NAME,
			Downloads.COLUMN_ICON_URL, STATUS_EXPRESSION };

	private ContentResolver mResolver;
	private String mPackageName;
	private boolean mAccessAllDownloads = false;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	/** true: 查询全部下载 (all_downloads) instead of this package's (my_downloads). */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
		mAccessAllDownloads = accessAllDownloads;
	}

	private Uri getBaseUri() {
		return mAccessAllDownloads ? Downloads.ALL_DOWNLOADS_CONTENT_URI : Downloads.CONTENT_URI;
	}

	/** 加入下载; the provider starts DownloadService. Returns the new download id. */
	public long enqueue(Request request) {
		ContentValues values = request.toContentValues(mPackageName);
		Uri downloadUri = mResolver.insert(Downloads.CONTENT_URI, values);
		// The new row's id is the last path segment of the URI that the insert returns; a URI
		// ending in /42 gives 42.
		return Long.parseLong(downloadUri.getLastPathSegment());
	}

	public Cursor query(Query query) {
		return query.runQuery(mResolver, PROJECTION, getBaseUri());
	}

	/** Public status of one download, or -1 when there is no such row. */
	private int getStatus(long id) {
		Cursor cursor = query(new Query().setFilterById(id));
		if (cursor == null) {
			return -1;
		}
		try {
			// An empty cursor means there is no row with that id. pause and resume then treat the
			// unknown id as a wrong status and throw.
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS)) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 暂停等待中或下载中的任务; anything else throws IllegalArgumentException
	 * ("Can only pause a running download: " + id).
	 */
	public void pauseDownload(long id) {
		int status = getStatus(id);
		if (status != STATUS_RUNNING && status != STATUS_PENDING) {
			throw new IllegalArgumentException("Can only pause a running download: " + id);
		}
		forcePauseDownload(id);
	}

	/**
	 * 暂停, without checking the status. A live worker sees the control flag and stops itself;
	 * a pending or running row without a worker is marked paused here.
	 */
	public void forcePauseDownload(long id) {
		// The control flag is written first and whatever the status, so even a row whose status is
		// left unchanged below carries the pause request.
		setControl(Downloads.CONTROL_PAUSED, id);
		// The sActive check and the row update both run while holding the sActive monitor. Code
		// that adds to sActive under the same monitor therefore cannot start a worker between the
		// check and the update.
		synchronized (DownloadService.sActive) {
			if (!DownloadService.sActive.contains(id)) {
				ContentValues values = new ContentValues();
				values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PAUSED_BY_APP);
				values.put(Downloads.COLUMN_REASON, PAUSED_UNKNOWN);
				// The IN (?,?) condition limits the status change to rows still pending or
				// running, so a row that finished in the meantime keeps its final status.
				mResolver.update(getDownloadUri(id), values, Downloads.COLUMN_STATUS + " IN (?,?)", new String[] {
						String.valueOf(Downloads.STATUS_PENDING), String.valueOf(Downloads.STATUS_RUNNING) });
			}
		}
	}

	/** 继续已暂停的任务; throws IllegalArgumentException when it is not paused. */
	public void resumeDownload(Context context, long id) {
		if (getStatus(id) != STATUS_PAUSED) {
			throw new IllegalArgumentException("Can only resume a paused download: " + id);
		}
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		// The reason goes back to 0 so a paused reason such as PAUSED_QUEUED_FOR_WIFI does not
		// linger on the pending row. startService then gets a worker to pick the row up.
		values.put(Downloads.COLUMN_REASON, 0);
		mResolver.update(getDownloadUri(id), values, null, null);
		startService(context);
	}

	/**
	 * 重新下载已完成或失败的任务: the old file is deleted and the row goes back to pending.
	 * Throws IllegalArgumentException for a download that has not finished.
	 */
	public void restartDownload(Context context, long... ids) {
		// This cursor has no projection, so its status column holds the raw internal codes that
		// Downloads.isStatusCompleted tests, not the public values from query().
		Cursor cursor = mResolver.query(getBaseUri(), null, getWhereForIds(ids), getWhereArgsForIds(ids), null);
		if (cursor == null) {
			// With no cursor the method returns without touching any row or file.
			return;
		}
		try {
			int statusColumn = cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS);
			int dataColumn = cursor.getColumnIndexOrThrow(Downloads._DATA);
			// All rows are checked before any file is deleted. One unfinished id in the batch
			// therefore throws with every file still in place and no row reset.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				if (!Downloads.isStatusCompleted(cursor.getInt(statusColumn))) {
					throw new IllegalArgumentException("Cannot restart incomplete download: "
							+ cursor.getLong(cursor.getColumnIndexOrThrow(Downloads._ID)));
				}
			}
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String path = cursor.getString(dataColumn);
				if (path != null) {
					new File(path).delete();
				}
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
		// The reset clears progress, size, path, local URI and ETag so the worker starts the file
		// from scratch. It also sets deleted back to 0, so a row hidden by markRowDeleted shows
		// again.
		values.put(Downloads.COLUMN_TOTAL_BYTES, -1);
		values.putNull(Downloads._DATA);
		values.putNull(Downloads.COLUMN_LOCAL_URI);
		values.putNull(Downloads.COLUMN_ETAG);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_REASON, 0);
		values.put(Downloads.COLUMN_DELETED, 0);
		mResolver.update(getBaseUri(), values, getWhereForIds(ids), getWhereArgsForIds(ids));
		startService(context);
	}

	/** 删除任务: the provider deletes the rows and their files; a running worker stops. */
	public int remove(long... ids) {
		return mResolver.delete(getBaseUri(), getWhereForIds(ids), getWhereArgsForIds(ids));
	}

	/** 标记为已删除: the rows stay (file included) but drop out of setFilterByIsWithOutDelete queries. */
	public int markRowDeleted(long... ids) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_DELETED, 1);
		// Returns the number of rows updated; a later restartDownload sets the flag back to 0.
		return mResolver.update(getBaseUri(), values, getWhereForIds(ids), getWhereArgsForIds(ids));
	}

	/** 设为下载成功 (e.g. an installed game was uninstalled but its file is still there). */
	public void setStatusSuccess(long id) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_SUCCESS);
		values.put(Downloads.COLUMN_REASON, 0);
		mResolver.update(getDownloadUri(id), values, null, null);
	}

	/** 设置控制位: Downloads.CONTROL_PAUSED (1) or CONTROL_RUN (0). */
	public void setControl(int control, long id) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CONTROL, control);
		// Only the control column changes and the status stays as it was; forcePauseDownload is
		// what sets the status for rows without a worker.
		mResolver.update(getDownloadUri(id), values, null, null);
	}

	private Uri getDownloadUri(long id) {
		return ContentUris.withAppendedId(getBaseUri(), id);
	}

	private static void startService(Context context) {
		context.startService(new Intent(context, DownloadService.class));
	}

	static String getWhereForIds(long[] ids) {
		// For ids {5, 9} this builds Downloads._ID + " IN (?,?)", and getWhereArgsForIds gives
		// {"5", "9"}. Both must be built from the same array so placeholders and arguments line
		// up.
		StringBuilder where = new StringBuilder(Downloads._ID + " IN (");
		for (int i = 0; i < ids.length; i++) {
			where.append(i > 0 ? ",?" : "?");
		}
		return where.append(")").toString();
	}

	static String[] getWhereArgsForIds(long[] ids) {
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			args[i] = Long.toString(ids[i]);
		}
		return args;
	}

	/**
	 * 查询条件
	 */
	public static class Query {
		/**
		 * null means no id filter, and 0 in mStatusFlags means no status filter.
		 */
		private long[] mIds = null;
		private int mStatusFlags = 0;
		private boolean mWithOutDelete = false;
		private boolean mOnlyIncludeVisibleInDownloadsUi = false;

		Query setFilterById(long... ids) {
			mIds = ids;
			return this;
		}

		/** 按状态过滤: a bit mask of the STATUS_* values, e.g. 3 = pending or running. */
		public Query setFilterByStatus(int flags) {
			mStatusFlags = flags;
			return this;
		}

		/** true: rows marked by markRowDeleted are left out. */
		public Query setFilterByIsWithOutDelete(boolean value) {
			mWithOutDelete = value;
			return this;
		}

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyIncludeVisibleInDownloadsUi = value;
			return this;
		}

		Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
			ArrayList<String> selection = new ArrayList<String>();
			String[] args = null;
			// Only the id filter binds arguments. Every other condition is written with literal
			// numbers, so args stays null when no ids are set.
			if (mIds != null) {
				selection.add(getWhereForIds(mIds));
				args = getWhereArgsForIds(mIds);
			}
			if (mStatusFlags != 0) {
				ArrayList<String> parts = new ArrayList<String>();
				if ((mStatusFlags & STATUS_PENDING) != 0) {
					parts.add("status = " + Downloads.STATUS_PENDING);
				}
				if ((mStatusFlags & STATUS_RUNNING) != 0) {
					parts.add("status = " + Downloads.STATUS_RUNNING);
				}
				if ((mStatusFlags & STATUS_PAUSED) != 0) {
					parts.add("status BETWEEN 193 AND 196");
				}
				if ((mStatusFlags & STATUS_SUCCESSFUL) != 0) {
					parts.add("(status BETWEEN 200 AND 299 AND status <> " + Downloads.STATUS_INSTALLED + ")");
				}
				if ((mStatusFlags & STATUS_FAILED) != 0) {
					parts.add("status BETWEEN 400 AND 599");
				}
				if ((mStatusFlags & STATUS_INSTALLED) != 0) {
					parts.add("status = " + Downloads.STATUS_INSTALLED);
				}
				// The chosen ranges are OR-ed: mask 3 gives (status = pending code OR status =
				// running code). A mask with none of the six bits, such as 64, adds "0", which
				// matches no row.
				selection.add(parts.isEmpty() ? "0" : "(" + join(parts, " OR ") + ")");
			}
			if (mWithOutDelete) {
				selection.add(Downloads.COLUMN_DELETED + " = 0");
			}
			if (mOnlyIncludeVisibleInDownloadsUi) {
				selection.add(Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " != 0");
			}
			// The parts are AND-ed. With no filter at all the selection is null, and every row
			// under the base URI is returned, lowest id first.
			return resolver.query(baseUri, projection, selection.isEmpty() ? null : join(selection, " AND "), args,
					Downloads._ID + " ASC");
		}

		private static String join(ArrayList<String> parts, String separator) {
			StringBuilder sb = new StringBuilder();
			for (String part : parts) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(part);
			}
			return sb.toString();
		}
	}

	/**
	 * 下载请求
	 */
	public static class Request {
		private Uri mUri;
		private Uri mDestinationUri;
		private String mTitle;
		private String mMimeType;
		private String mAppPackageName;
		private String mIconUrl;
		/**
		 * ~0 sets every bit, so by default every network type is allowed.
		 */
		private int mAllowedNetworkTypes = ~0;

		public Request(Uri uri) {
			mUri = uri;
		}

		/**
		 * 保存到外部存储的公共目录: dirType under the external storage root, then subPath. A subPath
		 * ending in "/" is a folder, and the file name comes from the download URL.
		 */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File file = Environment.getExternalStoragePublicDirectory(dirType);
			// The directory is created here, before any download starts. The URI built below is
			// what toContentValues stores as the file name hint.
			file.mkdirs();
			mDestinationUri = Uri.withAppendedPath(Uri.fromFile(file), subPath);
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title == null ? null : title.toString();
			return this;
		}

		public Request setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		/** 1: 移动网络, 2: WIFI (bits, as in android.app.DownloadManager). */
		public Request setAllowedNetworkTypes(int flags) {
			mAllowedNetworkTypes = flags;
			return this;
		}

		/** 所下载游戏的包名 */
		public Request setAppPackAgeName(String appPackageName) {
			mAppPackageName = appPackageName;
			return this;
		}

		public Request setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
			return this;
		}

		ContentValues toContentValues(String packageName) {
			ContentValues values = new ContentValues();
			values.put(Downloads.COLUMN_URI, mUri.toString());
			// Without a destination, no hint column is written.
			if (mDestinationUri != null) {
				values.put(Downloads.COLUMN_FILE_NAME_HINT, mDestinationUri.toString());
			}
			values.put(Downloads.COLUMN_TITLE, mTitle);
			values.put(Downloads.COLUMN_MIME_TYPE, mMimeType);
			values.put(Downloads.COLUMN_ALLOWED_NETWORK_TYPES, mAllowedNetworkTypes);
			values.put(Downloads.COLUMN_APP_PACKAGE_NAME, mAppPackageName);
			values.put(Downloads.COLUMN_ICON_URL, mIconUrl);
			// Every request is made visible and shown in the downloads UI. Notifications go to the
			// package this manager was built with.
			values.put(Downloads.COLUMN_VISIBILITY, Downloads.VISIBILITY_VISIBLE);
			values.put(Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI, 1);
			values.put(Downloads.COLUMN_NOTIFICATION_PACKAGE, packageName);
			return values;
		}
	}
}
