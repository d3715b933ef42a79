/*
 * Keeps download rows in one SQLite table that both base URIs read and write. A URI whose path has
 * a second segment is narrowed to that row by whereWithId and argsWithId, which must be applied as
 * a pair so the id placeholder gets its value. insert forces a fresh row's state and starts
 * DownloadService. update stamps the modification time on every write. delete removes each row's
 * local file before the row itself. Any call that changes rows broadcasts the change through
 * notifyChanged.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

/**
 * 下载任务的 ContentProvider, one SQLite table behind content://&lt;authority&gt;/my_downloads and
 * /all_downloads (both show the same rows). Every change is announced on both base URIs, so
 * cursors from DownloadManager.query requery themselves.
 */
public class DownloadProvider extends ContentProvider {

	/** Set by BaseApplication.onCreate, after providers are created; read it when used. */
	public static Uri[] BASE_URIS;

	/**
	 * Database file name and schema version; raising the version makes onUpgrade drop and rebuild
	 * the table.
	 */
	private static final String DB_NAME = "downloads.db";
	private static final int DB_VERSION = 1;
	static final String DB_TABLE = "downloads";

	/**
	 * Created in onCreate; the database itself is opened lazily on the first get*Database call.
	 */
	private SQLiteOpenHelper mOpenHelper;

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Defaults here fill columns a caller leaves out: total -1 (size unknown), allowed
			// network types -1 (every bit set), UI visibility 1, and 0 for control, reason, bytes,
			// visibility and deleted.
			db.execSQL("CREATE TABLE " + DB_TABLE + "(" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Downloads.COLUMN_URI + " TEXT," + Downloads.COLUMN_FILE_NAME_HINT + " TEXT,"
					+ Downloads._DATA + " TEXT," + Downloads.COLUMN_LOCAL_URI + " TEXT,"
					+ Downloads.COLUMN_MIME_TYPE + " TEXT," + Downloads.COLUMN_TITLE + " TEXT,"
					+ Downloads.COLUMN_DESCRIPTION + " TEXT," + Downloads.COLUMN_STATUS + " INTEGER,"
					+ Downloads.COLUMN_CONTROL + " INTEGER DEFAULT 0," + Downloads.COLUMN_REASON + " INTEGER DEFAULT 0,"
					+ Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1,"
					+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0," + Downloads.COLUMN_ETAG + " TEXT,"
					+ Downloads.COLUMN_VISIBILITY + " INTEGER DEFAULT 0,"
					+ Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " INTEGER DEFAULT 1,"
					+ Downloads.COLUMN_DELETED + " INTEGER DEFAULT 0,"
					+ Downloads.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER DEFAULT -1,"
					+ Downloads.COLUMN_APP_PACKAGE_NAME + " TEXT," + Downloads.COLUMN_ICON_URL + " TEXT,"
					+ Downloads.COLUMN_NOTIFICATION_PACKAGE + " TEXT," + Downloads.COLUMN_LAST_MODIFICATION
					+ " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every existing row is lost on a version change, because the table is dropped rather
			// than migrated.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Returns true without touching the database, so a bad schema only surfaces on the first
		// query or write.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Two or more segments means a single row; for example /my_downloads/5 has segments
		// "my_downloads" and "5", so it gets the item type.
		return uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
	}

	/** content://auth/xx_downloads/ID limits the selection to that row. */
	private static String whereWithId(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
		// match beyond the id; for example "status = ? OR deleted = 1" becomes "_id = ? AND
		// (status = ? OR deleted = 1)".
		return selection == null ? Downloads._ID + " = ?" : Downloads._ID + " = ? AND (" + selection + ")";
	}

	private static String[] argsWithId(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// The id goes first because its placeholder comes first in whereWithId's clause; for
		// .../all_downloads/7 with args {"190"} the result is {"7", "190"}.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// ContentUris.parseId reads the last segment as a number and throws NumberFormatException
		// when it is not one.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private void notifyChanged() {
		ContentResolver resolver = getContext().getContentResolver();
		// BASE_URIS stays null until BaseApplication.onCreate sets it, so changes made before that
		// are not announced.
		if (BASE_URIS != null) {
			for (Uri uri : BASE_URIS) {
				resolver.notifyChange(uri, null);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE, projection, whereWithId(uri, selection), argsWithId(uri, selectionArgs), null,
				null, sortOrder);
		if (cursor != null) {
			// The cursor watches the URI the caller asked with, while notifyChanged announces on
			// the base URIs.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	/** 新任务: status pending, then DownloadService is started to run it. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Works on a copy so the caller's ContentValues are left unchanged; any status, control,
		// byte counts or deleted flag the caller passed are overwritten.
		ContentValues filtered = new ContentValues(values);
		filtered.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		filtered.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		filtered.put(Downloads.COLUMN_CURRENT_BYTES, 0);
		filtered.put(Downloads.COLUMN_TOTAL_BYTES, -1);
		filtered.put(Downloads.COLUMN_DELETED, 0);
		filtered.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		long rowId = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, filtered);
		// A failed insert returns null and neither announces a change nor starts the service.
		if (rowId == -1) {
			return null;
		}
		notifyChanged();
		Context context = getContext();
		// Each insert starts the service, whose onStartCommand rescans the table and picks up this
		// pending row.
		context.startService(new Intent(context, DownloadService.class));
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues filtered = new ContentValues(values);
		// Any last-modification value passed by the caller is replaced with the current time.
		filtered.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, filtered, whereWithId(uri, selection),
				argsWithId(uri, selectionArgs));
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	/** 删除任务及其文件 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = whereWithId(uri, selection);
		String[] args = argsWithId(uri, selectionArgs);
		// Paths are read before the rows are deleted, since afterwards the _data values are gone;
		// a file that cannot be deleted is skipped without error.
		Cursor cursor = db.query(DB_TABLE, new String[] { Downloads._DATA }, where, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null) {
					new File(path).delete();
				}
			}
		} finally {
			cursor.close();
		}
		// Uses the same where clause and arguments as the path query above, so exactly the rows
		// whose files were removed are deleted.
		int count = db.delete(DB_TABLE, where, args);
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}
}
