/*
 * Stores and reads cached HTTP response bodies in the app_cache SQLite table, keyed by request
 * type, URL and parameter string. One process-wide instance wraps DatabaseHelper's database
 * through SQLiteTemplate and a single shared Query builder, which every read, write and delete
 * goes through. getCache fetches one row, and getBody and getBodyJson narrow that row to its body
 * text or a parsed object. add writes a row, while getCacheAll and delAll work on the whole table.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.galvevio.youxi.database.Query;
import cn.galvevio.youxi.database.SQLiteTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDBHelper {
	public static CacheDBHelper instance = null;
	public SQLiteTemplate template;
	public Query query;
	public DatabaseHelper helper;

	public static final String TABLE_NAME = "app_cache";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "url";
	public static final String FIELD_PARAM = "param";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_LAST_TIME = "lastTime";

	private CacheDBHelper(Context context) {
		this.helper = DatabaseHelper.getInstance(context);
		this.template = new SQLiteTemplate(helper);
		// One Query, opened on the writable database, serves every method of the instance.
		this.query = new Query(this.template.getDb(true));
	}

	/**
	 * Only the first caller's Context opens the database; later calls return that same instance
	 * whatever Context they pass.
	 */
	public static CacheDBHelper getInstance(Context context) {
		synchronized (CacheDBHelper.class) {
			if (instance == null) {
				instance = new CacheDBHelper(context);
			}
		}
		return instance;
	}
	

	/**
	 * Returns the empty string rather than null when no row matches or the lookup failed.
	 */
	public String getBody(String type, String url, String param) {
		CacheModel cache = getCache(type, url, param);
		String body = "";
		if (cache != null) {
			body = cache.getBody();
		}
		return body;
	}
	
	/**
	 * A missing row, or a body that is not a JSON object, makes the JSONObject constructor throw
	 * JSONException to the caller.
	 */
	public JSONObject getBodyJson(String type, String url, String param) throws JSONException{
		String body = getBody(type, url, param);
		return new JSONObject(body);
	}

	/**
	 * Any failure in the query or the column reads is printed and swallowed, so callers see null
	 * both for a miss and for an error; only the first matching row is read. The result's type is
	 * the argument, while url and param are read back from the row.
	 */
	public CacheModel getCache(String type, String url, String param) throws RuntimeException {
		CacheModel model = null; 
		try {
			Cursor cursor = query.from(TABLE_NAME).whereEqual(FIELD_TYPE, type).whereEqual(FIELD_URL, url)
					.whereEqual(FIELD_PARAM, param).select();
			if(cursor != null && cursor.moveToFirst()){
				int bodyIndex = cursor.getColumnIndex(FIELD_BODY);
				String body = cursor.getString(bodyIndex);
				int lastTimeIndex = cursor.getColumnIndex(FIELD_LAST_TIME);
				long time = cursor.getLong(lastTimeIndex);
				int urlIndex = cursor.getColumnIndex(FIELD_URL);
				String urlString = cursor.getString(urlIndex);
				int paramIndex = cursor.getColumnIndex(FIELD_PARAM);
				String paramString = cursor.getString(paramIndex);
				model = new CacheModel();
				model.setType(type);
				model.setUrl(urlString);
				model.setParam(paramString);
				model.setBody(body);
				model.setLastTime(time);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	
	/**
	 * Reads every row into a new model; unlike getCache, a failure here is rethrown wrapped in
	 * RuntimeException instead of yielding an empty or partial answer.
	 */
	public List<CacheModel> getCacheAll() {
		List<CacheModel> models = new ArrayList<CacheModel>();
		String body;
		long time;
		int bodyIndex;
		int lastTimeIndex;
		int urlIndex;
		int typeIndex;
		int paramIndex;
		String url;
		String type;
		String param;
		try { 
			Cursor cursor = query.from(TABLE_NAME).select();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				bodyIndex = cursor.getColumnIndex(FIELD_BODY);
				body = cursor.getString(bodyIndex);
				lastTimeIndex = cursor.getColumnIndex(FIELD_LAST_TIME);
				time = cursor.getLong(lastTimeIndex);
				urlIndex = cursor.getColumnIndex(FIELD_URL);
				url = cursor.getString(urlIndex);
				typeIndex = cursor.getColumnIndex(FIELD_TYPE);
				type = cursor.getString(typeIndex);
				paramIndex = cursor.getColumnIndex(FIELD_PARAM);
				param = cursor.getString(paramIndex);
				CacheModel model = new CacheModel();
				model.setType(type);
				model.setUrl(url);
				model.setParam(param);
				model.setBody(body);
				model.setLastTime(time);
				models.add(model);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return models;
	}

	/**
	 * lastTime is not put, so the stored time comes from the column default; the table's key is
	 * url plus param, so type is not part of what identifies the row.
	 */
	public long add(String type, String url, String param, String body) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TYPE, type);
		cv.put(FIELD_URL, url);
		cv.put(FIELD_PARAM, param);
		cv.put(FIELD_BODY, body);

		return query.into(TABLE_NAME).values(cv).replace();
	}

	/**
	 * Removes every cached row and returns the Query's delete result.
	 */
	public long delAll() {
		return query.from(TABLE_NAME).delete();
	}

}
