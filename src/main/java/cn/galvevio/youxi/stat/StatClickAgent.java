/*
 * Records statistics events as pipe-separated lines appended to files in the app's internal files
 * directory, and starts uploads of those files. Each event is a LinkedHashMap whose values, in
 * insertion order, become one line; the keys are not written. The register and login paths first
 * add a device line through StatClickUtils.addDeviceLog, then append their own line to the
 * "register" or "login" file, then hand that file to StatClickUtils.post.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.Base64;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatClickAgent {

    /**
     * Default event and error file names, stored in their Base64-encoded form rather than as the
     * plain words.
     */
    public static final String LOG_NAME = encodeFileName("log");
    public static final String ERROR_NAME = encodeFileName("error");

	public static String encodeFileName(String name){
		return Base64.encode(name.getBytes(), 0, name.length());
	}
			
	/**
	 * Writes the parameter line to the error file first, then appends logString after it; no line
	 * terminator is added to logString here.
	 */
	public static void onError(Context context, LinkedHashMap<String, String> paramMap, String logString){
		onEvent(context, paramMap, getLogPath(context), ERROR_NAME);
    	FileUtils.appendFile(logString, getLogPath(context), ERROR_NAME);
	}
	
	public static void onEvent(Context context, LinkedHashMap<String, String> paramMap){
		onEvent(context, paramMap, getLogPath(context), LOG_NAME);
	}
	
	/**
	 * Builds one line as value|value|...\r\n, and trimTail removes the last separator, so values
	 * "enter", "7" give "enter|7". A null value is appended as the text "null".
	 */
	public static void onEvent(Context context, LinkedHashMap<String, String> paramMap, String logPath, String logName) {
		StringBuffer log = new StringBuffer();
		
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			String value = entry.getValue();
			
			log.append(value).append("|");
		} 
		
		StringUtils.trimTail(log, '|');
		log.append("\r\n");
    	
    	FileUtils.appendFile(log.toString(), logPath, logName);
    }

	/**
	 * Returns at once when no network is reported, so nothing is logged offline. Otherwise the
	 * logging and the upload run on a new thread, because post does network I/O.
	 */
	public static void onRegister(final Context context) {
		if(!NetWorkHelper.isNetAvailable(context)){
			return;
		}
		
	    Thread thread = new Thread(new Runnable() {
	    	@Override  
	        public void run() {
	    		String logPath = getLogPath(context);
	    		String logName = "register";
	    		
	    		//add device log
	    		StatClickUtils.addDeviceLog(context, logPath, logName);
	    		
	    		//add enter log
            	LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
            	paramMap.put("type", "enter");
            	paramMap.put("currentTime", DateUtils.getCurrentTime());
            	paramMap.put("uid", Wyx.getInstance().getLoginUID(context));
            	StatClickAgent.onEvent(context, paramMap, logPath, logName);
        		
        		StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), logPath, logName, 1);
	        }
	    });
	    thread.start();
	}

	/**
	 * 记录登录成功的日志
	 */
	public static boolean onLoginSuccess(Context context){
		String logPath = getLogPath(context);
		String logName = "login";
		
		StatClickUtils.addDeviceLog(context, logPath, logName);
		
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
    	paramMap.put("type", "loginsuccess");
    	paramMap.put("currentTime", StatClickUtils.getCurrentTime());
    	paramMap.put("uid", Wyx.getInstance().getLoginUID(context));
    	StatClickAgent.onEvent(context, paramMap, logPath, logName);
    	
    	return StatClickUtils.post(context, StatClickUtils.getLogUrl(context, 1), logPath, logName, 1);
	}
	
	/**
	 * Joins the files directory and a trailing separator, so callers can append a file name
	 * directly.
	 */
	public static String getLogPath(Context context){
		StringBuffer log = new StringBuffer();
		log.append(context.getFilesDir()).append(File.separator);
		return log.toString();
	}
}
