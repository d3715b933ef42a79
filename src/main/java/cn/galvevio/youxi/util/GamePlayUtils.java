/*
 * Keeps one row per played game in a content provider at a URI built from the package name.
 * addPlayLog looks for an existing row by aid for web games and by appidentity for others; a match
 * is updated in place, otherwise a new row is inserted. Both paths write the same columns and
 * stamp createtime with the current time, so the row records the latest play.
 */
package cn.galvevio.youxi.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.game.GameModel;

public class GamePlayUtils {

	/**
	 * 添加游戏的玩过记录
	 * 
	 */
	public static void addPlayLog(Context context, GameModel gameModel) {
		Uri url = getUri(context);
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();

		// getKind() must be non-null, since equals is called on it.
		if (gameModel.getKind().equals(AppConfig.KIND_WEB)) {
			cursor = cr.query(getUri(context), new String[] { "aid" }, "aid=?",
					new String[] { gameModel.getAid() }, null);
		} else if (!StringUtils.isBlank(gameModel.getAppidentity())) {
			cursor = cr.query(getUri(context),
					new String[] { "appidentity" }, "appidentity=?",
					new String[] { gameModel.getAppidentity() }, null);
		}
		if(cursor != null && cursor.getCount() > 0){
			ContentValues cv = new ContentValues();
			cv.put("aid", gameModel.getAid());
			// The bizid is stored under the column name "bid".
			cv.put("bid", gameModel.getBizid());
			cv.put("extid", gameModel.getExtid());
			cv.put("size", gameModel.getSize());
			cv.put("name", gameModel.getName());
			cv.put("logo", gameModel.getLogo());
			cv.put("appidentity", gameModel.getAppidentity());
			cv.put("description", gameModel.getDescription());
			cv.put("downloadurl", gameModel.getDownloadUrl());
			cv.put("kind", gameModel.getKind());
			cv.put("score", gameModel.getScore());
			cv.put("promoteHelp", gameModel.getPromoteHelp());
			// Refreshed on update too, so the time reflects the most recent play, not the first.
			cv.put("createtime", System.currentTimeMillis());
			if (gameModel.getKind().equals(AppConfig.KIND_WEB)) {
				cr.update(url, cv,"aid=?", new String[]{gameModel.getAid()});
			} else {
				cr.update(url, cv,"appidentity=?", new String[]{gameModel.getAppidentity()});
			}
		}else{
			ContentValues cv = new ContentValues();
			cv.put("aid", gameModel.getAid());
			cv.put("bid", gameModel.getBizid());
			cv.put("extid", gameModel.getExtid());
			cv.put("size", gameModel.getSize());
			cv.put("name", gameModel.getName());
			cv.put("logo", gameModel.getLogo());
			cv.put("appidentity", gameModel.getAppidentity());
			cv.put("description", gameModel.getDescription());
			cv.put("downloadurl", gameModel.getDownloadUrl());
			cv.put("kind", gameModel.getKind());
			cv.put("score", gameModel.getScore());
			cv.put("promoteHelp", gameModel.getPromoteHelp());
			cv.put("createtime", System.currentTimeMillis());
			cr.insert(url, cv);
		}
		if(cursor != null){
			cursor.close();
		}
	}

	public static Uri getUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append("content://").append(context.getPackageName()).append(".providers.playedgameprovider")
				.append("/").append("app_playgames");
		return Uri.parse(sb.toString());
	}

}
