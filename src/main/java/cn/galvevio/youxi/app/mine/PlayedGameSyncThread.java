/*
 * Runnable that walks the installed packages and skips this app itself. For each package that
 * CommonUtils marks as a game, it builds that package's played-game provider URI and asks GameHall
 * to sync from it, logging success or failure. After the loop it measures the elapsed
 * milliseconds. If a Handler was supplied, it sends that time under the key "syncTime".
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

/**
 * 已玩游戏同步线程
 */

public class PlayedGameSyncThread implements Runnable {
	private final static String TAG = "PlayedGameSyncThread";
	
	/**
	 * Passed to GameHall for both getInstance and each sync call.
	 */
	private Activity mInstance;
	private Context mContext;
	/**
	 * Null with the one-argument constructor; then no completion message is sent.
	 */
	private Handler handler;
	
	public PlayedGameSyncThread(Activity instance){
		mInstance = instance;
		mContext = instance.getApplicationContext();
	}
	
	public PlayedGameSyncThread(Activity instance,Handler handler){
		mInstance = instance;
		mContext = instance.getApplicationContext();
		this.handler=handler;
	}
	
	@Override
	public void run() {
		long startTime = System.currentTimeMillis(); 
		GameHall mGameHall = GameHall.getInstance(mInstance);
		ArrayList<PackageInfo> localApps = InstalledUtils.getAllApps(mContext);
		// A null or empty package list skips straight to the timing message.
		if (localApps!=null && localApps.size()>0) {
			for (int i = 0; i < localApps.size(); i++) {
				String packageName =localApps.get(i).packageName;
				// Skips this app's own package.
				if (packageName.equals(mContext.getPackageName())) {
					continue;
				}
				// 同步开始
				if(CommonUtils.isSinaGame(packageName)){
				    Log.i(TAG,"PlayedGame Sync Start："+packageName);
				    // 自动同步
				    boolean isSuccess = mGameHall.syncPlayedGames(mInstance,getUri(packageName));
				    if (isSuccess) {
				        // 同步成功
				    	Log.i(TAG,"PlayedGame Sync Success："+getUri(packageName));
				    }else{
				        // 同步失败
				    	Log.i(TAG,"PlayedGame Sync Fail："+getUri(packageName));
				    }
				}
			}
		}
		
		long endTime = System.currentTimeMillis();
		long timeTag  = endTime-startTime;
		// Message carries only the Bundle; what stays at its default of 0.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putLong("syncTime",timeTag );
		msg.setData(bundle);
		Log.i(TAG,"PlayedGame Sync Use Time："+timeTag);
		
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}
	private Uri getUri(String packageName){
		StringBuffer sb = new StringBuffer();
		sb.append("content://").append(packageName+".providers.playedgameprovider")
		.append("/").append("app_playgames");
		return Uri.parse(sb.toString());
	}
}
