package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.content.Intent;

/**
 * 系统服务的封装, so the download code does not talk to the system directly.
 */
interface SystemFacade {

	/**
	 * DownloadService times its progress interval from this clock.
	 */
	long currentTimeMillis();

	void postNotification(long id, Notification notification);

	void cancelNotification(long id);

	void cancelAllNotifications();

	void sendBroadcast(Intent intent);
}
