package cn.galvevio.youxi.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏列表工具: reads the game lists that CacheUtils.saveCache stored (chart, hot list), the played
 * games, and merges them for the home grid.
 * Each reader rebuilds exactly the Bundle its saveCache caller stores (HomeMainActivity,
 * MineActivity), because the cache row is keyed by those parameters.
 */
public class GameUtils {

	private static final String TAG = "GameUtils";

	/**
	 * 玩过的游戏, newest first. Never null: empty when nothing was played.
	 */
	public static ArrayList<GameModel> getCachePlayGames(Context context) {
		return PlayGamesDBHelper.getInstance(context).getAllGames(context);
	}

	/**
	 * 缓存的榜单游戏 of chart lid (cmd=listinbiz, p=1, s=16, detail=1). Empty when not cached.
	 */
	public static ArrayList<GameModel> getCachBangdanGames(Context context, int lid) {
		Bundle params = new Bundle();
		params.putString("cmd", "listinbiz");
		// Every value is put as a String. A missing or extra key would look up a different row
		// than the one saveCache wrote.
		params.putString("lid", String.valueOf(lid));
		params.putString("p", String.valueOf(1));
		params.putString("s", String.valueOf(16));
		params.putString("detail", String.valueOf(1));
		String json = CacheUtils.getCache(context, params);
		return parse2List(context, JSONUtils.parse2JSONArray(json));
	}

	/**
	 * 缓存的热玩游戏 (cmd=getlist, type=hot, p=1, s=3, for this device). Empty when not cached.
	 */
	public static ArrayList<GameModel> getCacheHotListGames(Context context) {
		Bundle params = new Bundle();
		params.putString("cmd", "getlist");
		params.putString("ver", "1");
		params.putString("bid", String.valueOf(AppConfig.BID_HALL));
		// The device id is part of the key, so a different getIMEI result finds a different row.
		params.putString("d", PhoneUtils.getIMEI(context));
		params.putString("type", AppConfig.GAME_LIST_TYPE_HOT);
		params.putString("p", String.valueOf(1));
		params.putString("s", String.valueOf(3));
		// getlist answers {"total_number":..,"apps":[..]}, as GameUpdateListView reads it
		JSONObject root = JSONUtils.parse2JSONObject(CacheUtils.getCache(context, params));
		return parse2List(context, root == null ? null : root.optJSONArray("apps"));
	}

	/**
	 * 首页全部数据: the played games first (newest first), then the chart games, each game once
	 * (by aid). Either list may be null. Never returns null.
	 */
	public static ArrayList<GameModel> getInitList(Context context, ArrayList<GameModel> bangdanGames,
			ArrayList<GameModel> playedGames) {
		// The first occurrence wins. Played [A,B] plus chart [B,C] gives [A,B,C], with B taken
		// from the played list.
		ArrayList<GameModel> totalList = new ArrayList<GameModel>();
		if (playedGames != null) {
			for (GameModel item : playedGames) {
				// contains is false for a null aid, so every game without an aid is kept.
				if (!contains(totalList, item.getAid())) {
					totalList.add(item);
				}
			}
		}
		if (bangdanGames != null) {
			for (GameModel item : bangdanGames) {
				if (!contains(totalList, item.getAid())) {
					totalList.add(item);
				}
			}
		}
		return totalList;
	}

	/**
	 * Whether a game with this aid is in the list.
	 */
	public static boolean contains(ArrayList<GameModel> list, String aid) {
		if (list == null || aid == null) {
			return false;
		}
		for (GameModel item : list) {
			if (aid.equals(item.getAid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a game list array from the app server. A listinbiz item keeps its game inside "info"
	 * (GameInfoUtils.getGameModelFromInfo); other lists (getlist, recommend) carry the game fields on
	 * the item itself (GameInfoUtils.getGameModel). Null array gives an empty list.
	 */
	public static ArrayList<GameModel> parse2List(Context context, JSONArray array) {
		ArrayList<GameModel> list = new ArrayList<GameModel>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects are skipped.
			if (item == null) {
				continue;
			}
			// "info" must be an object. A string "info" is parsed as a flat item.
			if (item.optJSONObject("info") != null) {
				list.add(GameInfoUtils.getGameModelFromInfo(context, item));
			} else {
				list.add(GameInfoUtils.getGameModel(context, item));
			}
		}
		return list;
	}

	/**
	 * The address a game starts from. An apk game keeps its download url. A web game keeps its
	 * url too, and only without one starts from the platform's page for its aid
	 * (AppConfig.BASEURL).
	 */
	public static String getDownloadUrl(Context context, long aid, long bizid, String kind, String url) {
		if (AppConfig.KIND_WEB.equals(kind) && StringUtils.isBlank(url)) {
			// With aid 12 and bizid 3, this gives BASEURL + "?aid=12&bizid=3". A non-web kind
			// returns its url even when blank.
			return AppConfig.BASEURL + "?aid=" + aid + "&bizid=" + bizid;
		}
		return url;
	}

	/**
	 * 打开下载完成的安装包: opens the downloaded file (local_uri) with its media type, which for an
	 * apk starts the installer. Returns false when there is no download, the file is gone or no
	 * application can open it; the callers then drop the download record.
	 */
	public static boolean openCurrentDownload(Context context, AdapterCacheInfo info) {
		if (info == null || StringUtils.isBlank(info.localUriString)) {
			return false;
		}
		Uri localUri = Uri.parse(info.localUriString);
		try {
			// 检查下载的文件是否仍然存在
			context.getContentResolver().openFileDescriptor(localUri, "r").close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "downloaded file missing: " + localUri);
			Toast.makeText(context, context.getString(R.string.dialog_file_missing_body),
					Toast.LENGTH_SHORT).show();
			return false;
		} catch (IOException e) {
			// the file opened, only close failed
		}

		// A blank media type is treated as an apk.
		String mediaType = StringUtils.isBlank(info.mediaType) ? "application/vnd.android.package-archive"
				: info.mediaType;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(localUri, mediaType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no activity to open " + localUri + " (" + mediaType + ")");
			Toast.makeText(context, context.getString(R.string.download_no_application_title),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

}
