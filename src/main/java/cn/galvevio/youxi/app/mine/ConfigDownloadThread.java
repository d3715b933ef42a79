/*
 * Refreshes the client configuration off the main thread and reports it. When online it sends the
 * clientconfig command through CacheUtils.saveCache, then reads the stored config and posts its
 * type to the given handler.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.Map;

public class ConfigDownloadThread implements Runnable{
	
	private Handler hanlder;
	
	private Activity mInstance;
	
	private Context mContext;
	
	public ConfigDownloadThread(Activity instance, Handler handler) {
		this.mInstance = instance;
		this.mContext = instance.getApplicationContext();
		this.hanlder = handler;
	}
	
	public void run() {
		// 网络可用时下载配置文件
		if (NetWorkHelper.isNetAvailable(mContext)) {
			Bundle params = new Bundle();
	        params.putString("cmd", "clientconfig");
	        CacheUtils.saveCache(mContext, params);
		}
        //获得文件缓存
        Map<String , Object> clientconfig = ClientConfigUtils.getConfig(mContext);
        // This runs even when offline, so the message carries whatever config was stored before.
        // The value under "type" must be a String or null for the cast to succeed.
        String  clientconfigStr = (String)clientconfig.get("type");
        Message message = new Message();
        Bundle data = new Bundle();
        data.putBoolean("isConfig", true);
        data.putString("clientconfig", clientconfigStr);
        message.setData(data);
        // The handler gets a bundle with isConfig set to true and the type under clientconfig.
        hanlder.sendMessage(message);
	}
}
