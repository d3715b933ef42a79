/*
 * Each thread gets its own State through the ThreadLocal, so chains built on different threads on
 * one shared Query do not mix. from or into replaces the thread's State, and whereEqual and values
 * fill it. select, replace and delete take the State, install a fresh one and only then call the
 * database, so even a failing call leaves no leftover conditions.
 */
package cn.galvevio.youxi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 简单的 SQL 构造器：from/into 开始一次新的构造，whereEqual 累加 "字段 = ?" 条件，
 * select/replace/delete 执行后清空状态。值都作为绑定参数传入，不拼接进 SQL。
 * 同一个 Query 会被多处共用，构造中的状态按线程分开保存。
 */
public class Query {
	private final SQLiteDatabase db;

	private static class State {
		String table;
		StringBuilder where = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();
		ContentValues values;
	}

	private final ThreadLocal<State> state = new ThreadLocal<State>() {
		@Override
		protected State initialValue() {
			return new State();
		}
	};

	public Query(SQLiteDatabase db) {
		this.db = db;
	}

	private void reset() {
		state.set(new State());
	}

	public Query from(String table) {
		reset();
		state.get().table = table;
		return this;
	}

	public Query into(String table) {
		return from(table);
	}

	/**
	 * A null value matches rows whose field IS NULL.
	 */
	public Query whereEqual(String field, String value) {
		State s = state.get();
		// Conditions join with AND in call order. whereEqual("url","a") then
		// whereEqual("param",null) gives "url = ? AND param IS NULL" with args ["a"].
		if (s.where.length() > 0) {
			s.where.append(" AND ");
		}
		if (value == null) {
			// IS NULL is needed because "= NULL" never matches in SQL.
			s.where.append(field).append(" IS NULL");
		} else {
			s.where.append(field).append(" = ?");
			s.whereArgs.add(value);
		}
		return this;
	}

	public Query values(ContentValues values) {
		state.get().values = values;
		return this;
	}

	public Cursor select() {
		State s = state.get();
		reset();
		return db.query(s.table, null, whereClause(s), whereArgs(s), null, null, null);
	}

	/**
	 * INSERT OR REPLACE; returns the row id, -1 on failure.
	 */
	public long replace() {
		State s = state.get();
		reset();
		return db.replace(s.table, null, s.values);
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public long delete() {
		State s = state.get();
		reset();
		return db.delete(s.table, whereClause(s), whereArgs(s));
	}

	private static String whereClause(State s) {
		// With no condition the clause is null, so select returns every row of the table and
		// delete removes every row.
		return s.where.length() > 0 ? s.where.toString() : null;
	}

	private static String[] whereArgs(State s) {
		return s.whereArgs.isEmpty() ? null : s.whereArgs.toArray(new String[s.whereArgs.size()]);
	}
}
