/*
 * Runs one version check against the server and reports an available update to the caller's
 * Handler. run posts the channel, command, package name and device id, then parses the JSON reply
 * for success, version number, version name and download URL. A message is sent only when the
 * reply reports success and VerUpdateUtils finds the version higher than the installed one. The
 * network work runs inside run, so the caller chooses the thread, and the Handler delivers the
 * result on its own looper.
 */
package cn.galvevio.youxi.app.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VersionCheckThread implements Runnable {
	
	private Context mContext;
	private Handler hanlder;
	
	public VersionCheckThread(Context context,Handler hanlder){
		mContext = context;
		this.hanlder = hanlder;
	}

	@Override
	public void run() {
		
		PackageInfo info = PhoneUtils.getPackageInfo(mContext);
		HttpClient client = new HttpClient();
		Response response = null;
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The channel comes from the application's meta-data; "di" carries the installed
			// package name and "d" carries the id from PhoneUtils.getIMEI.
			params.add(new BasicNameValuePair("channel", WyxUtil.getApplicationMetaData(mContext, "GAMEHALL_CHANNEL")));
			params.add(new BasicNameValuePair("cmd", "checkver"));
			params.add(new BasicNameValuePair("di", info.packageName));//平台标识
			params.add(new BasicNameValuePair("d", PhoneUtils.getIMEI(mContext)));
			response = client.post ("https://api.games.example/appsvc/appsvc.php", params);
			String responseStr = response.asString();
			
			JSONObject json = JSONUtils.parse2JSONObject(responseStr);
	    	String downloadurl = JSONUtils.getString(json, "downloadurl");//新版本下载url
			boolean success = JSONUtils.getBoolean(json,"success");//是否请求成功
	    	int version = JSONUtils.getInt(json, "version");//新版本版本号
	    	String versionname = JSONUtils.getString(json,"versionname");//新版本版本名
	    	
	    	
			// The message sets no what code; the receiver reads the "downloadurl" and
			// "versionName" keys from its data bundle.
			if(success && VerUpdateUtils.isHighVersionExists(version, info)){
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("downloadurl", downloadurl);
				bundle.putString("versionName", versionname);
				msg.setData(bundle);
				hanlder.sendMessage(msg);
			}
			
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}

}
