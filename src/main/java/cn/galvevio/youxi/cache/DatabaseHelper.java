/*
 * Opens the app's local SQLite database, named AppCache at schema version 2, through one shared
 * SQLiteOpenHelper. Creating it adds the app_cache table used by CacheDBHelper and an
 * app_playgames table, and any version change drops both tables and rebuilds them empty.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper mDatabase = null;

	private DatabaseHelper(Context context) {
		super(context, "AppCache", null, 2);
	}

	/**
	 * The first Context passed opens the helper; later ones are ignored.
	 */
	public synchronized static DatabaseHelper getInstance(Context context) {
		if (mDatabase == null)
			mDatabase = new DatabaseHelper(context);
		return mDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are only printed, so a failed statement leaves that table missing without
		// stopping the database from opening.
		try {
			db.execSQL(TABLE_SQL_CACHE);
			db.execSQL(TABLE_SQL_PLAYED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Every upgrade discards all cached responses and played-game rows rather than
			// migrating them.
			db.execSQL("DROP TABLE IF EXISTS app_cache");
			db.execSQL("DROP TABLE IF EXISTS app_playgames");
		} catch (Exception e) {
			e.printStackTrace();
		}

		onCreate(db);
	}

	/**
	 * Rows are keyed by url and param, so type does not separate them; lastTime defaults to the
	 * local time when a row is written without one.
	 */
	private final String TABLE_SQL_CACHE = new StringBuffer()
			.append("CREATE TABLE IF NOT EXISTS ").append("app_cache(")
			.append("type char(5), ").append("url varchar(30), ")
			.append("param varchar(30), ").append("body text, ")
			.append("lastTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),")
			.append("PRIMARY KEY (url, param));").toString();

	/**
	 * Each played game is keyed by aid, and the other columns are stored as text.
	 */
	private final String TABLE_SQL_PLAYED = new StringBuffer()
			.append("CREATE TABLE IF NOT EXISTS ")
			.append("app_playgames(")
			.append("aid varchar(20) primary key, ")
			.append("bid varchar(20), ")				
			.append("extid varchar(20), ")
			.append("size varchar(20), ")
			.append("name varchar(200), ")
			.append("logo varchar(200), ")
			.append("appidentity varchar(200), ")
			.append("description text, ")
			.append("downloadurl varchar(1024), ")
			.append("kind varchar(20), ")
			.append("score varchar(20), ")
			.append("promoteHelp text, ")
			.append("createtime timestamp").append(");").toString();
}
