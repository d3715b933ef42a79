/*
 * Keeps a local SQLite record of the games the user has played, one row per game, read and written
 * through the shared DatabaseHelper. A single instance is created lazily and reused. isHaving
 * checks for an existing row either by aid or by package name, depending on the game's kind.
 * getAllGames returns the stored games newest first and deletes rows for APK games that are no
 * longer installed. add, update and the delete methods write GameModel fields to the columns named
 * by the FIELD_ constants.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;

/**
 * 玩过的游戏
 */
public class PlayGamesDBHelper {
	
	/**
	 * Shared database helper taken from DatabaseHelper.getInstance; every query and write in this
	 * class goes through it.
	 */
	private DatabaseHelper helper;
	public static final String TABLE_NAME = "app_playgames";
	
	/** 应用ID */
	public static final String FIELD_AID = "aid";
	/** 业务ID */
	public static final String FIELD_BID = "bid";
	/** 应用公共ID */
	public static final String FIELD_EXTID = "extid";
	/** 包大小 */
	public static final String FIELD_SIZE = "size";
	/** 应用名字 */
	public static final String FIELD_NAME = "name";
	/** LOGO */
	public static final String FIELD_LOGO = "logo";
	/** 包名 */
	public static final String FIELD_APPIDENTITY = "appidentity";
	/** 描述 */
	public static final String FIELD_DESRIPTION = "description";
	/** 游戏体验地址*/
	public static final String FIELD_DOWNLOADURL = "downloadurl";
	/** 0 为 标准 apk应用 1为wap应用 */
	public static final String FIELD_KIND = "kind";
	/** 推广指数 */
	public static final String FIELD_SCORE = "score";
	/** 体验人次 */
	public static final String FIELD_PROMOTEHELP = "promoteHelp";
	
	/** 创建时间 */
	public static final String FIELD_CREATED_TIME = "createtime";
	
	
	/**
	 * Lazily created singleton, guarded by the class lock in getInstance.
	 */
	private static PlayGamesDBHelper instance = null;
	
	private PlayGamesDBHelper(Context context) {
		this.helper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * Only the first caller's context builds the instance; later contexts are ignored and the same
	 * object is returned.
	 */
	public static PlayGamesDBHelper getInstance(Context context) {
		synchronized(PlayGamesDBHelper.class) {
			if(null == instance) {
				instance = new PlayGamesDBHelper(context);
			}
			return instance;
		}
	}
	
	public DatabaseHelper getDatabaseHelper() {
		return this.helper;
	}
	
	/**
	 * Kind "1" (a wap game) is looked up by aid, since it has no installed package; any other kind
	 * is looked up by its package name.
	 */
	public boolean isHaving(String aid, String packageName, String kind) {
		if(kind.equals("1")){
			return isHavingWeb(aid);
		}else{
			return isHavingAPK(packageName);
		}
		
	}
	
	/**
	 * Returns true when at least one row has this aid; a query error is printed and reported as
	 * false.
	 */
	private boolean isHavingWeb(String aid) throws RuntimeException {
		SQLiteDatabase database = this.helper.getReadableDatabase(); 
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(TABLE_NAME).append(" where ").append(FIELD_AID).append(" =?");
			cursor = database.rawQuery(sql.toString(), new String[]{aid});
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return false;//TRUE代表已经存在
	}
	/**
	 * Same as isHavingWeb but matches the appidentity column, so an APK game counts as played once
	 * its package name is stored.
	 */
	private boolean isHavingAPK(String packageName) throws RuntimeException {
		SQLiteDatabase database = this.helper.getReadableDatabase(); 
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(TABLE_NAME).append(" where ").append(FIELD_APPIDENTITY).append(" =?");
			cursor = database.rawQuery(sql.toString(), new String[]{packageName});
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return false;//TRUE代表已经存在
	}
	
	/**
	 * The context is needed only to ask InstalledUtils whether an APK game's package is still on
	 * the device.
	 */
	public ArrayList<GameModel> getAllGames(Context context) {
		ArrayList<GameModel> datas = new ArrayList<GameModel>();
		SQLiteDatabase database = this.helper.getReadableDatabase(); 
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Sorting by createtime descending puts the most recent game first, e.g. a row stamped
			// 200 comes before one stamped 100.
			sql.append("select * from ").append(TABLE_NAME).append(" order by ").append(FIELD_CREATED_TIME).append(" desc");
			cursor = database.rawQuery(sql.toString(), null);
			// An empty table gives an empty list, never null; errors during reading also fall
			// through to the list built so far.
			if(cursor == null || cursor.getCount() <= 0) {
				return datas;
			} else {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {

						GameModel gameModel = null;
						long createTime = cursor.getLong(cursor.getColumnIndex(FIELD_CREATED_TIME));
						String aid= cursor.getString(cursor.getColumnIndex(FIELD_AID));
						String bid = cursor.getString(cursor.getColumnIndex(FIELD_BID));
						String extid = cursor.getString(cursor.getColumnIndex(FIELD_EXTID));
						String size = cursor.getString(cursor.getColumnIndex(FIELD_SIZE));
						String name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
						String logo = cursor.getString(cursor.getColumnIndex(FIELD_LOGO));
						String appidentity = cursor.getString(cursor.getColumnIndex(FIELD_APPIDENTITY));
						String description = cursor.getString(cursor.getColumnIndex(FIELD_DESRIPTION));
						String downloadurl = cursor.getString(cursor.getColumnIndex(FIELD_DOWNLOADURL));
						String kind = cursor.getString(cursor.getColumnIndex(FIELD_KIND));
						String score = cursor.getString(cursor.getColumnIndex(FIELD_SCORE));
						String promoteHelp = cursor.getString(cursor.getColumnIndex(FIELD_PROMOTEHELP));
						if(!StringUtils.isBlank(aid)){
							// Rows whose aid is blank, "0" or "1" are skipped and never returned,
							// though they stay in the table.
							if(aid.equals("1")||aid.equals("0")){
							}else{
								boolean isInstalled = true;
								// Only kind "0" (standard APK) rows are checked against installed
								// packages; other kinds are always treated as present.
								if(kind.equals("0")){
									// uninstalled apk games are dropped from the table
									isInstalled = InstalledUtils.isInstalled(context, appidentity);
									if(!isInstalled){
										// The stale row is removed as it is found, so the next
										// call no longer sees it; the game is also left out of
										// this result.
										deletebyPackage(appidentity);
									}
								}
								if(isInstalled){
									gameModel = new GameModel();
									gameModel.setAid(aid);
									gameModel.setBizid(bid);
									gameModel.setExtid(extid);
									gameModel.setSize(size);
									gameModel.setName(name);
									gameModel.setLogo(logo);
									gameModel.setAppidentity(appidentity);
									gameModel.setDescription(description);
									gameModel.setDownloadUrl(downloadurl);
									gameModel.setKind(kind);
									gameModel.setScore(score);
									gameModel.setPromoteHelp(promoteHelp);
									gameModel.setCreateTime(createTime);
									datas.add(gameModel);
								}
							}
						}
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return datas;
	}
	
	/**
	 * Inserts a new row from every GameModel field; it does not check isHaving first.
	 */
	public void add(GameModel gameModel) {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, gameModel.getAid());
		cv.put(FIELD_BID, gameModel.getBizid());
		cv.put(FIELD_EXTID, gameModel.getExtid());
		cv.put(FIELD_SIZE, gameModel.getSize());
		cv.put(FIELD_NAME, gameModel.getName());
		cv.put(FIELD_LOGO, gameModel.getLogo());
		cv.put(FIELD_APPIDENTITY, gameModel.getAppidentity());
		cv.put(FIELD_DESRIPTION, gameModel.getDescription());
		cv.put(FIELD_DOWNLOADURL, gameModel.getDownloadUrl());
		cv.put(FIELD_KIND, gameModel.getKind());
		cv.put(FIELD_SCORE, gameModel.getScore());
		cv.put(FIELD_PROMOTEHELP, gameModel.getPromoteHelp());
		cv.put(FIELD_CREATED_TIME, gameModel.getCreateTime());
		database.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * Overwrites every column, aid included, on the rows whose aid equals the model's aid; a model
	 * whose aid is not stored changes nothing.
	 */
	public void update(GameModel gameModel) {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, gameModel.getAid());
		cv.put(FIELD_BID, gameModel.getBizid());
		cv.put(FIELD_EXTID, gameModel.getExtid());
		cv.put(FIELD_SIZE, gameModel.getSize());
		cv.put(FIELD_NAME, gameModel.getName());
		cv.put(FIELD_LOGO, gameModel.getLogo());
		cv.put(FIELD_APPIDENTITY, gameModel.getAppidentity());
		cv.put(FIELD_DESRIPTION, gameModel.getDescription());
		cv.put(FIELD_DOWNLOADURL, gameModel.getDownloadUrl());
		cv.put(FIELD_KIND, gameModel.getKind());
		cv.put(FIELD_SCORE, gameModel.getScore());
		cv.put(FIELD_PROMOTEHELP, gameModel.getPromoteHelp());
		cv.put(FIELD_CREATED_TIME, gameModel.getCreateTime());
		String where = FIELD_AID + " = ?";
		String[] whereValues = {gameModel.getAid()};
		database.update(TABLE_NAME, cv, where, whereValues);
	}
	
	/**
	 * Removes every row with this aid, which is how wap games are identified.
	 */
	public void deletebyAid(String aid) {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_AID).append(" = ?");
		database.execSQL(sql.toString(), new String[]{aid});
	}
	
	/**
	 * Removes every row with this package name; getAllGames calls this for uninstalled APK games.
	 */
	public void deletebyPackage(String appidentity) {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_APPIDENTITY).append(" =?");
		database.execSQL(sql.toString(), new String[]{appidentity});
	}
	
	/**
	 * Empties the table but keeps its structure.
	 */
	public void delAll() {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME);
		database.execSQL(sql.toString());
	}

}
