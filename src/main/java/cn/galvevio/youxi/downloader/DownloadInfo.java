/*
 * Copies one downloads row into plain mutable fields when constructed. Nothing re-reads the row,
 * so the copy goes stale as the provider changes it. mStatus keeps the raw internal code, such as
 * 193..196 for the paused states, not DownloadManager's public bit values.
 */
package cn.galvevio.youxi.downloader;

import android.database.Cursor;

/**
 * 一个下载任务在内存中的副本 (one row of the downloads table, internal status codes), used by
 * DownloadService's workers and DownloadNotification.
 */
class DownloadInfo {
	long mId;
	String mUri;
	String mHint;
	String mFileName;
	String mMimeType;
	String mTitle;
	String mDescription;
	String mAppPackAgeName;
	String mETag;
	int mStatus;
	int mControl;
	int mVisibility;
	int mAllowedNetworkTypes;
	int mDeleted;
	long mTotalBytes;
	long mCurrentBytes;

	/** Reads the current row of a cursor over all the table's columns. */
	DownloadInfo(Cursor c) {
		// Columns are found by name with getColumnIndexOrThrow, so a cursor missing any of them
		// throws IllegalArgumentException here. One built from DownloadManager's PROJECTION is
		// such a cursor, since it has no _DATA, ETag, control or deleted column.
		mId = c.getLong(c.getColumnIndexOrThrow(Downloads._ID));
		mUri = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_URI));
		mHint = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_FILE_NAME_HINT));
		mFileName = c.getString(c.getColumnIndexOrThrow(Downloads._DATA));
		mMimeType = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_MIME_TYPE));
		mTitle = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_TITLE));
		mDescription = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_DESCRIPTION));
		mAppPackAgeName = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_APP_PACKAGE_NAME));
		mETag = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_ETAG));
		mStatus = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
		mControl = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_CONTROL));
		mVisibility = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_VISIBILITY));
		mAllowedNetworkTypes = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_ALLOWED_NETWORK_TYPES));
		mDeleted = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_DELETED));
		mTotalBytes = c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_TOTAL_BYTES));
		mCurrentBytes = c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES));
	}
}
