/*
 * Provides the device record, compression, upload and URL helpers that the stat agent uses. post
 * reads a log file, deflates it into a sibling ".gz" file through getGzipBytes, and DES-encodes
 * the bytes when encrypt is non-zero. It then sends them with BaseHttpPost and deletes both files
 * only when the JSON reply's "success" field is true. A failure at any step leaves the log file in
 * place, so later events keep appending to it and the next post sends all of it again.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import cn.galvevio.youxi.util.BaseHttpPost;
import cn.galvevio.youxi.util.DesUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MetadataUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.DeflaterOutputStream;

public class StatClickUtils {

	private static final String TAG = "StatClickUtils";

	/**
	 * Writes the device line when the files directory does not exist, or when the file's text has
	 * no "device" substring. An existing device entry therefore prevents a second one in the same
	 * file.
	 */
	public static void addDeviceLog(Context context, String logPath, String logName) {
		String logDir = StatClickAgent.getLogPath(context);
		
		File logFile = new File(logDir);
		if(logFile == null || (logFile != null && !logFile.exists()) || (logFile != null && logFile.exists() && !FileUtils.readString(context, logPath, logName).contains("device"))){
        	LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
        	paramMap.put("type", "device");
        	paramMap.put("imei", PhoneUtils.getIMEI(context));
        	paramMap.put("phoneNumber", PhoneUtils.getMobileNumber(context));
        	paramMap.put("manufacturer", Build.MANUFACTURER);
        	paramMap.put("model", Build.MODEL);
        	paramMap.put("version", Build.VERSION.RELEASE);
        	
        	//get channel
        	String channel = "";
        	// The channel comes from the GAMEHALL_CHANNEL metadata with its "GAMEHALL_" prefix
        	// removed, so "GAMEHALL_abc" becomes "abc". If the substring call throws, channel
        	// keeps whatever getMetadata returned, because that value was assigned first. Channel
        	// stays "" only when getMetadata itself throws.
        	try {
        		channel = MetadataUtils.getMetadata(context, "GAMEHALL_CHANNEL");
				channel = channel.substring("GAMEHALL_".length());
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	//get client version
        	PackageInfo packageInfo = PhoneUtils.getPackageInfo(context);
        	paramMap.put("versionCode", String.valueOf(packageInfo.versionCode));
        	paramMap.put("versionName", packageInfo.versionName);
        	
        	paramMap.put("channel", channel);
        	paramMap.put("package", context.getPackageName());
        	
        	//log current time
        	paramMap.put("currentTime", getCurrentTime());
        	StatClickAgent.onEvent(context, paramMap, logPath, logName);
		}
	}

	/**
	 * Returns null when the log file cannot be opened or any read or write fails. post relies on
	 * this null to skip sending.
	 */
	public static byte[] getGzipBytes(Context context, String logPath, String logName) {
		byte[] output = null;
		
		String gzipPath = getGzipPath(logPath, logName);
        
        try {
        	BufferedReader reader = new BufferedReader(
        			new InputStreamReader(new FileInputStream(logPath + logName), "UTF-8"));
            BufferedOutputStream bos = null;

            try {
            	bos = new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(gzipPath)));
            	
				// Reads the log as UTF-8 characters and writes each one back as UTF-8 bytes into
				// the deflater, so the compressed data holds the file's text.
				while(true){
				    int ch = reader.read();
				    if(ch==-1){
				        break;
				    }
				    bos.write(String.valueOf((char) ch).getBytes("UTF-8"));
				}
				
				// The streams must be closed before the compressed file is read, because closing
				// the deflater writes its final block. Reading earlier could return incomplete
				// data. The finally block below closes the same streams again.
				StreamUtils.close(reader);
				StreamUtils.close(bos);
				
				File gzipFile = new File(gzipPath);
				InputStream in = new FileInputStream(gzipFile);
                
                try {
					output = StreamUtils.toByte(in);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					StreamUtils.close(in);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				StreamUtils.close(reader);
				StreamUtils.close(bos);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return output;
	}

	/**
	 * 
	 * @param encrypt 加密方式：0 无加密，其他 des
	 */
	public static boolean post(Context context, String url, String logPath, String logName, int encrypt) {
		String result;

		//压缩后字节数组
		byte[] output = getGzipBytes(context, logPath, logName);
		// A null result, for example when no log file exists yet, means nothing is sent and the
		// call reports false.
		if (output == null) {
			return false;
		}
		
		// An encrypt value of 0 sends the compressed bytes as they are. Any other value selects
		// DES. Both callers in this document pass 1 here and also 1 to getLogUrl, so the URL's
		// encrypt flag matches the body.
		if(encrypt == 0){
			result = BaseHttpPost.post(url, output);
			
		}else{
			byte[] encryptBytes = null;
			try {
				encryptBytes = DesUtils.encode("YOUR_DES_KEY", output);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = BaseHttpPost.post(url, encryptBytes);
		}
		
		// On a blank reply or a false "success" field, both the log and its compressed copy are
		// kept for the next attempt.
		if(!StringUtils.isBlank(result)){
			boolean success = JSONUtils.getBoolean(JSONUtils.parse2JSONObject(result), "success");
			if(success){
				FileUtils.deleteFiles(logPath + logName);
				FileUtils.deleteFiles(getGzipPath(logPath, logName));
				
				Log.i(TAG, result + ",error log upload success.");
				return true;
			}else{
				Log.e(TAG, result);
				return false;
			}
			
		}else{
			return false;
		}
	}

	/**
	 * The query carries the command, the encrypt flag and the device IMEI as dev. With encrypt 1
	 * it ends in "?cmd=actionlog&encrypt=1&dev=" followed by the IMEI.
	 */
	public static String getLogUrl(Context context, int encrypt){
		StringBuffer log = new StringBuffer();
		log.append("https://stats.example/appsvc/appsvc.php").append("?cmd=actionlog").append("&encrypt=")
			.append(encrypt).append("&dev=").append(PhoneUtils.getIMEI(context));
		return log.toString();
	}
	
	/**
	 * Error upload address on a separate host, using cmd=elog and the encrypt flag but no device
	 * id.
	 */
	public static String getErrorUrl(int encrypt){
		StringBuffer log = new StringBuffer();
		
		log.append("https://stats-test.example/appsvc/appsvc.php").append("?cmd=elog&").append("encrypt=").append(encrypt);
		return log.toString();
	}
	
	/**
	 * get current date & time
	 */
	public static String getCurrentTime() {
		// Creates a new SimpleDateFormat on each call, which lets this run from background threads
		// without sharing a formatter. The output uses 24-hour time in the default time zone.
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(now);
	}
	
	/**
	 * A path ending in "files/" and the name "login" give "files/login.gz", next to the log file
	 * it compresses.
	 */
	public static String getGzipPath(String logPath, String logName){
		StringBuffer log = new StringBuffer();
		log.append(logPath).append(logName).append(".gz");
		return log.toString();
	}
}
