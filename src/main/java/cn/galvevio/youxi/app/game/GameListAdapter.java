/*
 * Binds a list of game entries to reusable row views, each showing a logo, name, description, size
 * and a download button whose look and tap action follow the game's current state. getView checks
 * the states in a fixed order: an installed APK (skipped in update-list mode), a web game, a
 * paused or waiting entry held by the shared DownloadQueue, a download record in AdapterCache
 * keyed by app identity, and finally no record at all. Download-related taps enqueue commands on
 * the queue singleton, which the constructor registers this adapter with. While drawing, the
 * adapter also writes progress text and values back into each GameModel.
 */
package cn.galvevio.youxi.app.game;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.loader.ImageManager;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private BaseActivity mContext;
	/**
	 * setDataSource keeps the caller's list itself, so a later addDataSource appends into that
	 * same list.
	 */
	private List<GameModel> dataSource;
	
	private LazyImageLoader loader;
	private DownloadQueue downloadQueue;
	/**
	 * Shared by all rows: each getView pass and some button taps overwrite it, so it only holds
	 * the most recent cache lookup.
	 */
	private AdapterCacheInfo adapterCacheInfo;

	public GameListAdapter(BaseActivity context) {
		mContext = context;
		downloadQueue = DownloadQueue.getInstance(context);
		downloadQueue.addAdapter(this);
		layoutInflater = LayoutInflater.from(context);
		dataSource = new ArrayList<GameModel>();
		loader = context.getBaseApplication().getImageLoader();
	}

	public List<GameModel> getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(List<GameModel> dataSource) {
		this.dataSource = dataSource;
		notifyDataSetChanged();
	}
	
	public void addDataSource(List<GameModel> dataSource) {
		this.dataSource.addAll(dataSource);
		notifyDataSetChanged();
	}

	public int getCount() {
		return dataSource.size();
	}

	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing; an empty list gives null
		// for every position.
		return dataSource.size() > 0 && position < dataSource.size() ? dataSource.get(position):null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * When true, the installed-APK shortcut is skipped, and finished or installed records count as
	 * not downloaded. Rows then offer a fresh download, which is how an update list offers the
	 * newer version.
	 */
	boolean isUpdateListView = false;
	public void setIsUpdateListView(boolean isUpdateListView) {
		this.isUpdateListView = isUpdateListView;
	}
	
	/**
	 * 获取当前列表的下载进度值，这个值无论当前是什么下载状态他都会返回当前进度值，
	 * 如果总大小未知（-1）就返回 0
	 * @param totalBytes
	 * @param currentBytes
	 * @return
	 */
	public int getProgressValue(long totalBytes,long currentBytes){
		int progress = 0;
		if(totalBytes == -1) {
			progress = 0;
		}else {
			// Multiplying before dividing keeps integer precision; e.g. total 2,000,000 and
			// current 500,000 give 50,000,000 / 2,000,000 = 25.
			progress = (int)((currentBytes * 100)/totalBytes);
		}
		return progress;
	}
	/**
	 * True only for a file: URI whose path lies under the external storage root. A null local URI
	 * and any other scheme give false.
	 */
	private boolean isOnExternalStorage(AdapterCacheInfo adapterCacheInfo) {
		String localUri = adapterCacheInfo.localUriString;
		if (localUri == null) {
			return false;
		}
		Uri uri = Uri.parse(localUri);
		if (uri.getScheme().equals("file")) {
			String path = uri.getPath();
			String externalRoot = Environment.getExternalStorageDirectory().getPath();
			return path.startsWith(externalRoot);
		} 
		return false;
	}
	private String getErrorMessage(AdapterCacheInfo adapterCacheInfo) {
		// Reason 1006 picks one of two space messages, depending on where the file was stored.
		// Reason 1009 gets its own message only for external files and otherwise falls through to
		// the generic failure text.
		switch (adapterCacheInfo.reasonId) {
		case 1006:
			return isOnExternalStorage(adapterCacheInfo)?
				mContext.getString(R.string.dialog_insufficient_space_on_external):
				mContext.getString(R.string.dialog_insufficient_space_on_cache);
		case 1007:
			return mContext.getString(R.string.dialog_media_not_found);
		case 1008:
			return mContext.getString(R.string.dialog_cannot_resume);
		case 1009:
			if (isOnExternalStorage(adapterCacheInfo)) {
				return mContext.getString(R.string.dialog_file_already_exists);
			}
			// fall through
		default:
			return getUnknownErrorMessage();
		}
	}

	private String getUnknownErrorMessage() {
		return mContext.getString(R.string.dialog_failed_body);
	}
	
	
	private void openWebGame(GameModel gameModel){
		mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		// Read straight from the list, so the position must be in range here, unlike in getItem.
		final GameModel model = dataSource.get(position);

		GameViewHolder holder = null;
		// A view-holder pattern: views are looked up once and kept in the tag. A recycled row
		// keeps its old text, background and listeners, so each branch below must set all of them
		// again.
		if(null == convertView){

			holder = new GameViewHolder();
			convertView = layoutInflater.inflate(R.layout.gamehall_gamepage_item,null);
			holder.logo = (ImageView) convertView.findViewById(R.id.gamehall_logo);
			holder.name = (TextView) convertView.findViewById(R.id.gamehall_name);
			holder.description = (TextView) convertView.findViewById(R.id.gamehall_description);
			holder.size = (TextView) convertView.findViewById(R.id.gamehall_size);
			holder.downloadButtonView = (DownloadButtonView) convertView.findViewById(R.id.gamehall_download_btn_view);
			convertView.setTag(holder);
		}else{

			holder = (GameViewHolder)convertView.getTag();
		}

		holder.name.setText(model.getName());
		holder.description.setText(model.getDescription());
		holder.size.setText(CommonUtils.getGameSizeText(model.getKind(),model.getSize()));
		// Copied per draw so the failure branch can tell whether this model's error toast was
		// already shown.
		holder.msgSent = model.isMsgSent();
		ImageManager manager = loader.getImageManager();
		Bitmap map = manager.get(model.getLogo());
		// Set unconditionally so a recycled row never keeps another game's logo.
		holder.logo.setImageBitmap(map);

		//如果是本地应用
		if(!isUpdateListView && model.getKind().equals(AppConfig.KIND_APK) && InstalledUtils.isInstalled(mContext, model.getAppidentity())){

			// Progress 100 with the start text renders the button as a full bar labelled to
			// launch.
			model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
			model.setProgress(100);
			holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
			holder.downloadButtonView.setButtonText("开始");

			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
					GamePlayUtils.addPlayLog(mContext, model);
				}
			});

		}else if(model.getKind().equals(AppConfig.KIND_WEB)){

			model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
			model.setProgress(100);
			holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
			holder.downloadButtonView.setButtonText("开始");
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Web games need a logged-in session; otherwise authorization runs first, and
					// the game opens and is logged only from its success callback.
					if(Wyx.getInstance().isLogin(mContext)){
						openWebGame(model);
						GamePlayUtils.addPlayLog(mContext, model);
					}else{
						mContext.authorize(new BaseActivity.AuthCallBack(){

							public void authSuccess() {
								openWebGame(model);
								GamePlayUtils.addPlayLog(mContext, model);
							}
							
						});
					}
				}
			});

		}else if (downloadQueue.shouldShowPendingState(model.getAppidentity())) {

			// A paused entry the queue still holds. At tap time, the resume command carries the
			// download id if a cache record exists by then, and goes without one otherwise.
			if(downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PAUSED){
				model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
				holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_continue);
				holder.downloadButtonView.setButtonText("继续");
				holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
						if(null == adapterCacheInfo){
							downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION);
						}else{
							long downloadId = adapterCacheInfo.downloadId;
							downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION, downloadId);
						}
					}
				});
			}else if(downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PENDING){
				// A queued entry that has not started yet; tapping it sends a pending-pause
				// command instead.
				model.setProgressbartext(mContext.getString(R.string.gamehall_waiting_text));
				holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_watting);
				holder.downloadButtonView.setButtonText("等待中");
				holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGPAUSEACTION);
					}
				});
			}
			// Applies to both pending states; any other pending state changes only this value and
			// leaves the button as it was.
			model.setProgress(100);
		}else {

			adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
			// 升级列表里已完成(8、32)的下载是已装的旧版本，按未下载处理，提供新版本下载
			if(adapterCacheInfo != null && !(isUpdateListView && (adapterCacheInfo.status == DownloadManager.STATUS_SUCCESSFUL || adapterCacheInfo.status == DownloadManager.STATUS_INSTALLED))){

				// Reached only with a record, and, in update mode, only when its status is neither
				// successful nor installed.
				long totalBytes = adapterCacheInfo.totalBytes;
				long currentBytes = adapterCacheInfo.currentBytes;
				// Final so every listener below captures the id of this draw's record.
				final long downloadId = adapterCacheInfo.downloadId;

				switch (adapterCacheInfo.status) {

				case DownloadManager.STATUS_PENDING:{
					// 等待中
					holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_watting);
					holder.downloadButtonView.setButtonText("等待中");
					// A waiting download takes no tap; a recycled row's listener must not act for it.
					holder.downloadButtonView.mButtonView.setOnClickListener(null);
					break;
				}
				case DownloadManager.STATUS_PAUSED:{
					// 已暂停
					model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
					// Re-syncs the queue. If the manager reports paused but the last action
					// recorded for this game was not a pause, a pause command is enqueued again.
					// Nothing happens when no action is recorded.
					if(downloadQueue.lastActionMap.containsKey(model.getAppidentity()) && !downloadQueue.lastActionMap.get(model.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)){
						Log.e("现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION", "现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION");
						downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
					}

					int progress = getProgressValue(totalBytes, currentBytes);
					model.setProgress(progress);
					holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_continue);
					holder.downloadButtonView.setButtonText("继续");
					holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							Log.i("下载ID " + downloadId);
							downloadQueue.enqueueCmd(model, DownloadQueueActions.RESUMEDOWNLOADACTION, downloadId);
						}
					});

					break;
				}
				case DownloadManager.STATUS_RUNNING:{
					// 下载中
					int progress = getProgressValue(totalBytes, currentBytes);
					model.setProgress(progress);
					// E.g. progress 37 gives the label "37%"; the pause tap is bound to the
					// progress view, not the button.
					model.setProgressbartext(String.valueOf(progress)+"%");
					holder.downloadButtonView.setProgressText(progress);
					holder.downloadButtonView.mProgressView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							Log.i("暂停ID " + downloadId);
							downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
						}
					});
					break;
				}
				case DownloadManager.STATUS_FAILED:{
					// 下载失败
					model.setProgressbartext(mContext.getString(R.string.gamehall_retry_text));
					int progress = getProgressValue(totalBytes, currentBytes);
					model.setProgress(progress);
					holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_download);
					holder.downloadButtonView.setButtonText("重试");
					holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							downloadQueue.enqueueCmd(model, DownloadQueueActions.RESTARTDOWNLOADACTION, downloadId);
						}
					});

					// The toast shows once per model: the flag set on the model is copied into the
					// holder on the next draw and suppresses the repeat.
					if (!holder.msgSent) {
						mContext.getBaseApplication().showToast(getErrorMessage(adapterCacheInfo));
						model.setMsgSent(true);
					}
					break;
				}
				case DownloadManager.STATUS_SUCCESSFUL:{
					// 下载完成，待安装
					model.setProgressbartext(mContext.getString(R.string.gamehall_install_text));
					model.setProgress(100);
					holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_install);
					holder.downloadButtonView.setButtonText("安装");
					holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// Reads the cache again at tap time rather than using this draw's
							// record. If opening fails, the download and both map entries are
							// removed, so the next draw offers a fresh download.
							boolean result = GameUtils.openCurrentDownload(mContext, AdapterCache.adapterCache.get(model.getAppidentity()));
							if(!result){
								mContext.getBaseApplication().getDownloadManager().remove(downloadId);
								AdapterCache.adapterCache.remove(model.getAppidentity());
								downloadQueue.lastActionMap.remove(model.getAppidentity());
							}
						}
					});
					break;
				}
				case DownloadManager.STATUS_INSTALLED:{
					// 已安装
					model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
					model.setProgress(100);
					holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
					holder.downloadButtonView.setButtonText("开始");
					holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The status says installed but the package may have been removed
							// since, so the downloaded file is checked before anything else.
							if (InstalledUtils.isInstalled(mContext, model.getAppidentity())) {

								CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
								GamePlayUtils.addPlayLog(mContext, model);

							} else {

								// Opening and closing a descriptor only probes whether the
								// downloaded file still exists; if it does not, all download
								// records are dropped so the game can be fetched again. A record
								// already dropped since the row was drawn leaves nothing to probe.
								AdapterCacheInfo cached = AdapterCache.adapterCache.get(model.getAppidentity());
								// A record already dropped since the row was drawn leaves nothing
								// to probe.
								if (cached == null) {
									return;
								}
								Uri localUri = Uri.parse(cached.localUriString);
								try {

									mContext.getContentResolver().openFileDescriptor(localUri, "r").close();
								} catch (FileNotFoundException exc) {
									// A missing file drops every record for this game so it can be
									// downloaded again.
									mContext.getBaseApplication().getDownloadManager().remove(downloadId);
									AdapterCache.adapterCache.remove(model.getAppidentity());
									downloadQueue.lastActionMap.remove(model.getAppidentity());
									Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), Toast.LENGTH_LONG).show();
									return;
								} catch (IOException exc) {
									// Any other read failure is treated the same as a missing
									// file.
									mContext.getBaseApplication().getDownloadManager().remove(downloadId);
									AdapterCache.adapterCache.remove(model.getAppidentity());
									downloadQueue.lastActionMap.remove(model.getAppidentity());
									Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), Toast.LENGTH_LONG).show();
									return;
								}

								// The file is still there, so the record is set back to
								// successful; the row then offers install again instead of start.
								Toast.makeText(mContext, mContext.getString(R.string.gamehall_application_already_uninstalled), Toast.LENGTH_LONG).show();
								mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);
							}
						}
					});

					break;
				}
				// Any other status leaves the button as the recycled row had it.
				default:
					break;
				}

			}else {
				//等待下载
				model.setProgressbartext(mContext.getString(R.string.gamehall_download_text));
				model.setProgress(100);
				holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_download);
				holder.downloadButtonView.setButtonText("下载");

				holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Only a non-empty identity and a URL ending in ".apk" can start a
						// download; e.g. a URL ending in ".zip" only shows the cannot-download
						// toast.
						if (TextUtils.isEmpty(model.getDownloadUrl()) || TextUtils.isEmpty(model.getAppidentity()) || !model.getDownloadUrl().endsWith(".apk")) {

							Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG).show();

						} else {
							
							downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
						}
					}
				});
				
			}

		}
		// The same view that came in is returned whenever a recycled one was supplied.
		return convertView;
	}

}
