/*
 * Handles the hall's own updates: a version-code comparison against an installed PackageInfo, a
 * Downloader started under AppConfig.GAMEHALL_ID for the new apk, and an intent that opens a
 * downloaded apk in the package installer.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;

/**
 * 大厅自身的版本更新：比较版本、下载新版本、打开安装
 */
public class VerUpdateUtils {

	/**
	 * 服务端版本号是否比本机安装的高
	 */
	public static boolean isHighVersionExists(int version, PackageInfo info) {
		// Example: server 12 against installed 11 gives true; equal codes or a null info give
		// false.
		return info != null && version > info.versionCode;
	}

	/**
	 * 在通知栏下载新版本，下完打开安装界面
	 * @param appName 通知显示的标题
	 * @param url 新版本apk地址
	 */
	public static void startDownload(Activity instance, String appName, String url) {
		// Downloader 的临时文件在本应用自己的 files 目录下
		DownloadInfo info = new DownloadInfo(AppConfig.GAMEHALL_ID, appName, url);
		new Downloader(instance, info).start();
	}

	/**
	 * 打开系统安装界面安装apk
	 */
	public static void openFile(Activity instance, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The apk MIME type routes the view intent to the package installer; NEW_TASK above lets
		// the installer start as its own task.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		instance.startActivity(intent);
	}
}
