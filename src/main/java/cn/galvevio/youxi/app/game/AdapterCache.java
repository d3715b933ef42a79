/*
 * Keeps a static, per-package snapshot of download rows so adapters can read progress without
 * querying the cursor again. initialize resolves each column index from the cursor into static
 * fields. generateHashMapCacheForAdapter then walks every row and copies its values into
 * AdapterCacheInfo entries keyed by package name. The row reads rely on initialize having run with
 * a non-null cursor that has the same column layout.
 */
package cn.galvevio.youxi.app.game;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

public class AdapterCache {
	/**
	 * Null until the first initialize call, so readers must check before use.
	 */
	public static HashMap<String,AdapterCacheInfo> adapterCache;

	/**
	 * Column positions shared by all calls; they stay 0 until a non-null cursor is resolved.
	 */
	private static int mStatusColumnId;
	private static int mTotalBytesColumnId;
	private static int mCurrentBytesColumnId;
	private static int mReasonColumndId;
	private static int mLocalUriColumnId;
	private static int mPackageNameColumnId;
	private static int mUriColumnId;
	private static int mIdColumnId;
	private static int mMediaTypeColumnId;
	private static int mVisibilityColumnId;

	/**
	 * Always replaces the map with a new empty one and drops every cached entry, even when the
	 * cursor is null.
	 */
	public static void initialize(Cursor mDateSortedCursor){
	    adapterCache = new HashMap<String , AdapterCacheInfo>();

	    if(mDateSortedCursor != null)
	    {
	      // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
	      // cursor lacking any of these fails here.
	      mStatusColumnId = mDateSortedCursor.getColumnIndexOrThrow("status");
	      mPackageNameColumnId = mDateSortedCursor.getColumnIndex("app_package_name");
	      mLocalUriColumnId = mDateSortedCursor.getColumnIndexOrThrow("local_uri");
	      mTotalBytesColumnId = mDateSortedCursor.getColumnIndexOrThrow("total_size");
	      mCurrentBytesColumnId = mDateSortedCursor.getColumnIndexOrThrow("bytes_so_far");
	      mReasonColumndId = mDateSortedCursor.getColumnIndexOrThrow("reason");
	      mUriColumnId = mDateSortedCursor.getColumnIndexOrThrow("uri");
	      mIdColumnId = mDateSortedCursor.getColumnIndexOrThrow("_id");
	      mMediaTypeColumnId = mDateSortedCursor.getColumnIndexOrThrow("media_type");
	      mVisibilityColumnId = mDateSortedCursor.getColumnIndexOrThrow("visibility");
	    }
	}
	
	/**
	 * Builds the map lazily, and resolves the column indexes again while it is empty (a first call
	 * with a null cursor resolves none); later calls reuse it and only overwrite or add entries,
	 * so packages no longer in the cursor keep their old entries.
	 */
	public static void generateHashMapCacheForAdapter(Cursor mDateSortedCursor){
		if(adapterCache == null || adapterCache.isEmpty())
			initialize(mDateSortedCursor);
		
		// getCount()>0 skips empty cursors before moveToFirst. The do-while reads the first row
		// before it advances.
		if(mDateSortedCursor != null && mDateSortedCursor.getCount()>0
				&&mDateSortedCursor.moveToFirst()){
			do{
				//从数据库Cursor中读出游戏包名，总大小，当前已下载大小
				String pname = mDateSortedCursor.getString(mPackageNameColumnId);
				long totalBytes = mDateSortedCursor.getLong(mTotalBytesColumnId);
				long currentBytes = mDateSortedCursor.getLong(mCurrentBytesColumnId);
				long downloadId = mDateSortedCursor.getLong(mIdColumnId);
				int status = mDateSortedCursor.getInt(mStatusColumnId);
				String localUriString = mDateSortedCursor.getString(mLocalUriColumnId);
                int reasonId = mDateSortedCursor.getInt(mReasonColumndId);
                String mediaType = mDateSortedCursor.getString(mMediaTypeColumnId);
                int visibility = mDateSortedCursor.getInt(mVisibilityColumnId);

				// Rows sharing a package name update the same entry, so the last such row in
				// cursor order wins. An existing object is changed in place rather than replaced.
				AdapterCacheInfo cacheInfo = adapterCache.get(pname);
				if(cacheInfo == null){
					cacheInfo = new AdapterCacheInfo();
				}
				cacheInfo.currentBytes = currentBytes;
				cacheInfo.totalBytes = totalBytes;
				cacheInfo.downloadId = downloadId;
				cacheInfo.status = status;
				cacheInfo.localUriString = localUriString;
				cacheInfo.reasonId = reasonId;
				cacheInfo.mediaType = mediaType;
				cacheInfo.visibility = visibility;
				Log.i("该下载的可见性为cacheInfo.visibility",String.valueOf(cacheInfo.visibility));
				adapterCache.put(pname, cacheInfo);
			}while(mDateSortedCursor.moveToNext());
		}
	}
}
