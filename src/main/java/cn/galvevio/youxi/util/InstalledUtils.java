/*
 * Answers questions about installed apps through the PackageManager: whether a package is present,
 * which packages are not system apps, which of those end with a given suffix, and whether the hall
 * package from AppConfig is installed.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.galvevio.youxi.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机已安装应用的查询
 */
public class InstalledUtils {

	/**
	 * 应用是否已安装
	 * @param packageName 包名，为空时返回false
	 */
	public static boolean isInstalled(Context context, String packageName) {
		if (StringUtils.isBlank(packageName)) {
			return false;
		}
		try {
			// Flags 0 fetch only the basic info, since only existence matters;
			// NameNotFoundException is the not-installed answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 用户安装的应用(不含系统应用)
	 */
	public static ArrayList<PackageInfo> getAllApps(Context context) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		// A package with no applicationInfo is kept, because its system flag cannot be read.
		for (PackageInfo info : packages) {
			// 系统应用不是游戏，跳过
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			apps.add(info);
		}
		return apps;
	}

	/**
	 * 包名以suffix结尾的用户应用，如单机游戏("_sinas")
	 */
	public static ArrayList<PackageInfo> getFilteredApps(Context context, String suffix) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		for (PackageInfo info : getAllApps(context)) {
			// suffix must not be null; an empty suffix matches every user app.
			if (info.packageName.endsWith(suffix)) {
				apps.add(info);
			}
		}
		return apps;
	}

	/**
	 * 游戏大厅(AppConfig.PACKAGENAME)是否已安装
	 */
	public static boolean isHallInstalled(Activity instance) {
		return isInstalled(instance.getApplicationContext(), AppConfig.PACKAGENAME);
	}
}
