/*
 * Turns a game entry from server JSON into a GameModel. Two entry shapes exist:
 * getGameModelFromInfo takes aid and bizid from the outer item and the rest from its nested "info"
 * object, while getGameModel reads everything, plus promote_help, from the item itself. Both hand
 * that same object to getGameInfo, which takes kind, download URL and appidentity from the first
 * "apks" entry. The URL is then rebuilt by GameUtils.getDownloadUrl from aid, bizid and kind.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.game.GameModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoUtils {
	
	public static GameModel getGameModelFromInfo(Context context, JSONObject itemObj){
		// Null when "info" is missing or not an object; getGameInfo then returns an empty model.
		JSONObject jsonObject=itemObj.optJSONObject("info");
		
		int aid = JSONUtils.getInt(itemObj, "aid");
		int bizid = JSONUtils.getInt(itemObj, "bizid");
		String score = JSONUtils.getString(jsonObject, "score");
		String extid = JSONUtils.getString(jsonObject, "extid");
		
		String size = JSONUtils.getString(jsonObject, "size");
		String name = JSONUtils.getString(jsonObject, "name");
		String logo = JSONUtils.getString(jsonObject, "logo");
		String description = JSONUtils.getString(jsonObject, "description");
		
		GameModel gameInfo = getGameInfo(context, jsonObject);
		String gameUrl = gameInfo.getDownloadUrl();
		String appidentity = gameInfo.getAppidentity();
		// Kind, URL and appidentity come from the apks entry; the size used below comes from the
		// entry itself, not from the apk.
		String kind = gameInfo.getKind();
		
		GameModel gameModel = new GameModel();
		gameModel.setAid(String.valueOf(aid));
		gameModel.setBizid(String.valueOf(bizid));
		gameModel.setExtid(extid);
		gameModel.setSize(size);
		gameModel.setName(name);
		gameModel.setLogo(logo);
		gameModel.setAppidentity(appidentity);
		gameModel.setDescription(description);
		gameModel.setDownloadUrl(GameUtils.getDownloadUrl(context, aid, bizid,
				kind, gameUrl));
		// If kind is null, String.valueOf stores the text "null".
		gameModel.setKind(String.valueOf(kind));
		gameModel.setScore(score);
		
		return gameModel;
		
	}
	
	public static GameModel getGameModel(Context context, JSONObject itemObj){
		int aid = JSONUtils.getInt(itemObj, "aid");
		int bizid = JSONUtils.getInt(itemObj, "bizid");
		String score = JSONUtils.getString(itemObj, "score");
		String extid = JSONUtils.getString(itemObj, "extid");
		String size = JSONUtils.getString(itemObj, "size");
		String name = JSONUtils.getString(itemObj, "name");
		String logo = JSONUtils.getString(itemObj, "logo");
		String description = JSONUtils.getString(itemObj, "description");
		// This field is read only in this shape, not in getGameModelFromInfo.
		String promoteHelp = JSONUtils.getString(itemObj, "promote_help");
		
		GameModel gameInfo = getGameInfo(context, itemObj);
		String gameUrl = gameInfo.getDownloadUrl();
		String appidentity = gameInfo.getAppidentity();
		String kind = gameInfo.getKind();

		
		GameModel gameModel = new GameModel();
		gameModel.setAid(String.valueOf(aid));
		gameModel.setBizid(String.valueOf(bizid));
		gameModel.setExtid(extid);
		gameModel.setSize(size);
		gameModel.setName(name);
		gameModel.setLogo(logo);
		gameModel.setAppidentity(appidentity);
		gameModel.setDescription(description);
		gameModel.setPromoteHelp(promoteHelp);
		gameModel.setDownloadUrl(GameUtils.getDownloadUrl(context, aid, bizid,
				kind, gameUrl));
		gameModel.setKind(String.valueOf(kind));
		gameModel.setScore(score);
		
		return gameModel;
	}
	
	/**
	 * Returns a model holding only kind, download URL, appidentity and size, taken from the first
	 * element of "apks"; with a null object, no "apks" key or an empty array, no field is set.
	 */
	public static GameModel getGameInfo(Context context, JSONObject itemObj){
		GameModel gameModel = new GameModel();
		JSONArray jsonArray = null;
		try {
			if (itemObj != null && itemObj.has("apks")) {

				jsonArray = (JSONArray) itemObj.get("apks");
			}
			if (jsonArray != null && jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				String kind=JSONUtils.getString(jsonObject, "kind");
				String downloadurl = JSONUtils.getString(jsonObject, "downloadurl");
				String appidentity = JSONUtils.getString(jsonObject, "appidentity");
				// The raw downloadurl goes through CommonUtils.addFCode4GameUrl before it is
				// stored.
				String gameUrl = CommonUtils.addFCode4GameUrl(context, downloadurl);
				
				gameModel.setKind(kind);
				gameModel.setDownloadUrl(gameUrl);
				gameModel.setAppidentity(appidentity);
				gameModel.setSize(JSONUtils.getString(jsonObject, "size"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameModel;
	}

}
