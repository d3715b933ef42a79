package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles the updating of the Notification Manager for the cases
 * where there is an ongoing download.
 */
class DownloadNotification {
	Context mContext;
	private SystemFacade mSystemFacade;
	private LazyImageLoader loader;

	/**
	 * This inner class is used to collate downloads that are owned by the same
	 * application. This is so that only one notification line item is used for
	 * all downloads of a given application.
	 * 
	 */
	static class NotificationItem {
		/**
		 * Package name of the downloaded app. Set from the first DownloadInfo added.
		 */
		String mAppPackageName;
		String mDescription;
		/**
		 * Application Package Name. Set from the first DownloadInfo added.
		 */
		String mPackageName;
		/**
		 * combined total size Compute on the fly as downloads are added.
		 */
		long mTotalCurrent = 0;
		/**
		 * Sum of known sizes, or -1 once any added download reported a total of zero or less.
		 * After that it stays -1, and the progress bar becomes indeterminate.
		 */
		long mTotalTotal = 0;

		/**
		 * ID used to update the notification manager. Set from the first
		 * DownloadInfo added.
		 */
		int mId;
		/**
		 * Array of the Download titles. First DownloadInfo sets the first slot,
		 * and if there is another item, set the second slot.
		 */
		String[] mTitles = new String[2];
		/**
		 * Number of files being downloaded. Starts at 0 and increments with
		 * each added DownloadInfo.
		 */
		int mTitleCount = 0;

		/**
		 * Non-null when a download in this group has status 196. In that case the ongoing
		 * notification gets no progress bar.
		 */
		String mPausedText = null;

		/**
		 * Add the file onto the notification record.
		 * 
		 * @param filename
		 *            Filename of the download
		 * @param current
		 *            number of bytes downloaded
		 * @param total
		 *            size of the download
		 */
		void addItem(String filename, long current, long total) {
			// Current bytes always accumulate, even after the total has become unknown.
			mTotalCurrent += current;
			if (total > 0 && mTotalTotal != -1) {
				/*
				 * only add to total if it's valid (and we didn't encounter an
				 * unknown one earlier)
				 */
				mTotalTotal += total;
			} else {
				mTotalTotal = -1;
			}
			/*
			 * Keep the first two filenames we get.
			 */
			if (mTitleCount < 2) {
				// Only the first two titles are stored. mTitleCount keeps counting past two so the
				// extras count can be shown.
				mTitles[mTitleCount] = filename;
			}
			mTitleCount++;
		}
	}

	/**
	 * Collection of notification records as indexed by the application's
	 * package name
	 */
	HashMap<String, NotificationItem> mNotifications;

	static final String LOGTAG = "DownloadNotification";
	static final String WHERE_COMPLETED = "status >= '200' AND visibility == '1'";
	static final String WHERE_RUNNING = "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')";

	DownloadNotification(Context ctx, SystemFacade systemFacade) {
		mContext = ctx;
		mSystemFacade = systemFacade;
		mNotifications = new HashMap<String, NotificationItem>();
		// ctx must be a DownloadService whose application is a BaseApplication; otherwise the
		// casts throw ClassCastException.
		loader = ((BaseApplication) ((DownloadService) ctx).getApplication()).getImageLoader();
	}

	/**
	 * Active notifications are refreshed first, then finished and paused downloads are sent hide
	 * broadcasts.
	 */
	public void updateNotification(Collection<DownloadInfo> downloads) {
		updateActiveNotification(downloads);
		updateCompletedNotification(downloads);
	}

	private void updateActiveNotification(Collection<DownloadInfo> downloads) {

		// found working downloads
		mNotifications.clear();
		for (DownloadInfo download : downloads) {
			if (isActiveAndVisible(download)) {
				// Paused downloads are left out here. updateCompletedNotification sends them a
				// hide broadcast instead.
				if (!Downloads.isStatusPaused(download.mStatus)) {
					String packageName = download.mAppPackAgeName;
					long total = download.mTotalBytes;
					long progress = download.mCurrentBytes;
					long id = download.mId;
					String title = download.mTitle;
					if (title == null || title.length() == 0) {
						title = mContext.getResources().getString(R.string.download_unknown_title);
					}
					NotificationItem item;

					// Downloads with the same package name share one item. The first one supplies
					// the id, the description and the package name.
					if (mNotifications.containsKey(packageName)) {
						item = mNotifications.get(packageName);
						item.addItem(title, progress, total);
					} else {
						item = new NotificationItem();
						// The long download id is narrowed to int and used as the notification id.
						item.mId = (int) id;
						item.mPackageName = packageName;
						item.mAppPackageName = download.mAppPackAgeName;
						item.mDescription = download.mDescription;
						item.addItem(title, progress, total);
						mNotifications.put(packageName, item);
					}
					// 196: queued until a wifi connection is available
					if (download.mStatus == Downloads.STATUS_QUEUED_FOR_WIFI && item.mPausedText == null) {
						item.mPausedText = mContext.getResources().getString(
								R.string.notification_need_wifi_for_size);
					}
				}
			}

		}
		// Add the records we found below, one per application
		for (NotificationItem item : mNotifications.values()) {
			Notification n = new Notification();
			Intent intent = new Intent();
			boolean hasPausedText = false;
			// items with a paused text get no progress bar
			if (item.mPausedText != null) {
				hasPausedText = true;
			}
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
					R.layout.download_status_bar_ongoing_event_progress_bar);

			/*
			 * Format the first title and possibly a second one, followed by
			 * a count of any further downloads.
			 */
			StringBuilder title = new StringBuilder(item.mTitles[0]);
			// Example: three titles "A", "B", "C" give "A", the separator, "B", then the extras
			// text for 1, with number set to 3.
			if (item.mTitleCount > 1) {
				title.append(mContext.getString(R.string.notification_filename_separator));
				title.append(item.mTitles[1]);
				n.number = item.mTitleCount;
				if (item.mTitleCount > 2) {
					title.append(mContext.getString(R.string.notification_filename_extras,
							Integer.valueOf(item.mTitleCount - 2)));
				}
			}
			contentView.setTextViewText(R.id.gamehall_notification_title, title);

			if (!hasPausedText) {
				// Sizes are narrowed to int for the progress bar. A total of -1 makes the bar
				// indeterminate.
				contentView.setProgressBar(R.id.gamehall_notification_progress_bar, (int) item.mTotalTotal,
						(int) item.mTotalCurrent, item.mTotalTotal == -1);
			}
			// Example: 250 of 1000 bytes shows "25%". An unknown total shows an empty string.
			contentView.setTextViewText(R.id.gamehall_notification_progress_text,
					getDownloadingText(item.mTotalTotal, item.mTotalCurrent));
			n.contentView = contentView;
			// set the notification flags
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			// look up the game model in the home list, the game lists and the hot games
			GameModel gameModel = null;
			// The game is looked up in the home list, then the game list views, then the hot
			// games. The first match by package name wins.
			if ((HomeMainActivity.getTotalList() != null) && gameModel == null) {
				List<GameModel> gamelist = HomeMainActivity.getTotalList();
				for (int i = 0; i < gamelist.size(); i++) {
					if (gamelist.get(i).getAppidentity().equals(item.mAppPackageName)) {
						if (!TextUtils.isEmpty(gamelist.get(i).getAppidentity())) {
							Log.e("bingo1", gamelist.get(i).getName() + "==" + gamelist.get(i).getAppidentity());
							gameModel = gamelist.get(i);
							break;
						}
					}
				}
			}
			// getGameListView() must not return null, because size() is called on it without a
			// check.
			ArrayList<GameListView> gamelist = GameMainActivity.getGameListView();
			for (int m = 0; m < gamelist.size(); m++) {
				if ((GameMainActivity.getGameListView().get(m) != null) && gameModel == null) {
					List<GameModel> list = GameMainActivity.getGameListView().get(m).getAdapter().getDataSource();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getAppidentity().equals(item.mAppPackageName)) {
							if (!TextUtils.isEmpty(list.get(i).getAppidentity())) {
								Log.e("bingo2", list.get(i).getAppidentity());
								Log.e("bingo2", list.get(i).getName());
								gameModel = list.get(i);
								break;
							}
						}
					}
				}
			}
			if ((MineActivity.hotGames != null) && gameModel == null) {
				for (int j = 0; j < MineActivity.hotGames.size(); j++) {
					if (MineActivity.hotGames.get(j).getAppidentity().equals(item.mAppPackageName)) {
						if (!TextUtils.isEmpty(MineActivity.hotGames.get(j).getAppidentity())) {

							gameModel = MineActivity.hotGames.get(j);
							break;

						}

					}

				}
			}

			n.icon = R.drawable.gamehall_notification_logo;
			// A notification is posted only when a matching game model was found. Downloads with
			// no match show nothing.
			if (gameModel != null) {
				Log.e("现在通知栏里面的gamemodel的描述", gameModel.getName());
				Bundle data = new Bundle();
				data.putParcelable("gameModel", gameModel);
				intent.putExtras(data);
				Bitmap bitmap = loader.getImageManager().get(gameModel.getLogo());
				contentView.setImageViewBitmap(R.id.gamehall_notification_appIcon, bitmap);
				intent.setClass(mContext, GameDetailsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The download's own URI makes each download's pending intent a separate one.
				intent.setData(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, item.mId));
				intent.putExtra("multiple", item.mTitleCount > 1);
				// Tapping the notification opens the game details screen with the found model
				// attached as "gameModel".
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				n.contentIntent = contentIntent;
				Log.i("发送系统通知到状态栏", "发送系统通知到状态栏");
				mSystemFacade.postNotification(item.mId, n);
			}

		}
	}

	private void updateCompletedNotification(Collection<DownloadInfo> downloads) {

		for (DownloadInfo download : downloads) {
			// Completed or paused downloads with visibility 1 get a DOWNLOAD_HIDE broadcast
			// carrying their content URI.
			if (isCompleteAndVisible(download) || isPausedAndVisible(download)) {
				Log.i("isCompleteAndVisible 验证成功", "isCompleteAndVisible 验证成功");
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DOWNLOAD_HIDE");
				long id = download.mId;
				Uri contentUri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
				intent.setData(contentUri);
				Log.i("发送 Constants.ACTION_HIDE 以取消通知", "发送 Constants.ACTION_HIDE 以取消通知");
				mSystemFacade.sendBroadcast(intent);
			}
		}
	}

	private boolean isActiveAndVisible(DownloadInfo download) {
		// Status 100 to 199 counts as active. Every visibility value except 2 is shown.
		return (100 <= download.mStatus && download.mStatus < 200) && (download.mVisibility != 2);
	}

	private boolean isCompleteAndVisible(DownloadInfo download) {

		return (Downloads.isStatusCompleted(download.mStatus) && download.mVisibility == 1);
	}

	private boolean isPausedAndVisible(DownloadInfo download) {
		return (Downloads.isStatusPaused(download.mStatus) && (download.mVisibility == 1));
	}

	/**
	 * Multiplying by 100 before dividing keeps integer precision. The result is a whole percentage
	 * with no rounding up.
	 */
	private String getDownloadingText(long totalBytes, long currentBytes) {
		 if (totalBytes <= 0) { 
			 return ""; 
			 }
		 long progress = currentBytes * 100 / totalBytes;

		return progress+"%";
	}

}
