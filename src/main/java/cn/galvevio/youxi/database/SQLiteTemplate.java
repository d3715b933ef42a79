/*
 * A thin switch over the helper. getReadableDatabase itself opens a writable database unless that
 * fails, so getDb(false) usually returns a writable one too.
 */
package cn.galvevio.youxi.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 持有 SQLiteOpenHelper（cache.DatabaseHelper），按需给出可写或只读的数据库。
 */
public class SQLiteTemplate {
	private SQLiteOpenHelper helper;

	public SQLiteTemplate(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public SQLiteDatabase getDb(boolean writable) {
		if (writable) {
			return helper.getWritableDatabase();
		}
		return helper.getReadableDatabase();
	}
}
