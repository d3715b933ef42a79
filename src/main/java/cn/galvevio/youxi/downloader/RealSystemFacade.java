/*
 * Implements SystemFacade on top of the system clock, NotificationManager and
 * Context.sendBroadcast, with no state beyond the two references taken in the constructor.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * SystemFacade over the real clock, NotificationManager and broadcasts.
 */
public class RealSystemFacade implements SystemFacade {
	private Context mContext;
	private NotificationManager mNotificationManager;

	public RealSystemFacade(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** The download id, narrowed to int, is the notification id. */
	public void postNotification(long id, Notification notification) {
		// The cast keeps only the low 32 bits; for example id 4294967297 becomes 1.
		mNotificationManager.notify((int) id, notification);
	}

	public void cancelNotification(long id) {
		// Narrowed the same way as in postNotification, so it cancels what was posted for the same
		// id.
		mNotificationManager.cancel((int) id);
	}

	public void cancelAllNotifications() {
		mNotificationManager.cancelAll();
	}

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}
}
