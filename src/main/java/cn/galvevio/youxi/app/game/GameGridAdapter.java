/*
 * Fills a grid of game cells, capped at sixteen, with each cell showing a logo, a name and a
 * status badge. getView picks the status by testing branches in a fixed order: installed APK, web
 * game, a pending entry in the download queue, a download record in the shared AdapterCache, a
 * previously played APK outside SDK mode, and otherwise an offer to download. Taps and long
 * presses on a cell mostly send commands to the DownloadQueue singleton, which the constructor
 * hands this adapter to. Most taps then call addStatLog with the cell position. The field
 * adapterCacheInfo is written both while drawing and inside the paused-queue tap handler, so it
 * holds the last record looked up rather than one tied to a cell.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseActivity.AuthCallBack;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.ui.customdialog.CommonDialog.CallBack;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Cells are recycled through GameViewHolder, and every listener and badge is attached to the root
 * view the holder keeps.
 */
public class GameGridAdapter extends BaseAdapter {

	/**
	 * Activity used for install checks, authorization, page navigation, dialogs, toasts and
	 * reaching the download manager.
	 */
	private BaseActivity mInstance = null;
	
	/**
	 * Application context taken from the activity, used for strings, the content resolver, login
	 * checks and stat events.
	 */
	private Context mContext = null;

	/**
	 * Shared queue that answers pending-state questions, exposes lastActionMap and accepts every
	 * download command sent from the cells.
	 */
	private DownloadQueue downloadQueue;

	private LayoutInflater layoutInflater = null;

	/**
	 * May be null: getCount then reports zero. setGameList swaps this reference without copying
	 * the list.
	 */
	private ArrayList<GameModel> totalList = null;

	private ImageLoader mImageLoader = null;

	/**
	 * Upper bound on the number of cells, whatever the list size.
	 */
	private static final int MAX_COUNTER = 16;
	
	private PlayGamesDBHelper playedDBHelper = null;
	
	/**
	 * Last AdapterCache record looked up. The cached-download branch copies the values it needs
	 * into locals before building listeners, so later overwrites do not change those listeners.
	 */
	private AdapterCacheInfo adapterCacheInfo;
	
	public GameGridAdapter(BaseActivity instance, ArrayList<GameModel> gameModels) {
		mInstance = instance;
		mContext = instance.getApplicationContext();
		
		// The queue receives a reference to this adapter before the game list is stored.
		downloadQueue = DownloadQueue.getInstance(instance);
		downloadQueue.addAdapter(this);
		
		layoutInflater = LayoutInflater.from(instance);

		totalList = gameModels;

		mImageLoader = new ImageLoader(instance
				.getApplicationContext());
		
		// Played-games store consulted only by the played-APK branch of getView.
		playedDBHelper = PlayGamesDBHelper.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// Returns the list size capped at MAX_COUNTER: 20 games give 16, 5 give 5, and a null list
		// gives 0.
		return (totalList != null ? totalList.size() : 0) > MAX_COUNTER ? MAX_COUNTER
				: (totalList != null ? totalList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end of the list yields null instead of an element.
		return totalList.size() > 0 && position < totalList.size() ? totalList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The if/else chain below stops at the first matching branch, so an installed APK shows
		// "start" even if a download record for it still exists.
		GameViewHolder holder = null;
		final int pos = position;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.gamehall_game_gridview_item, null);
			holder = new GameViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.logo = (ImageView) convertView.findViewById(R.id.logo);
			holder.statusView = (ViewGroup) convertView.findViewById(R.id.game_status_view);
			holder.statusText = (TextView) convertView.findViewById(R.id.game_status_text);
			holder.statusLogo = (ImageView) convertView.findViewById(R.id.game_status_logo);
			// The root view is stored so that listeners and clickability can be set on it in every
			// branch.
			holder.convertView = convertView;
			convertView.setTag(holder);
		} else {
			holder = (GameViewHolder) convertView.getTag();
			// A recycled row hides its status and drops its listeners first, so neither a status
			// nor a tap or long press left from another game carries over to branches that set
			// none, such as case 1 or the played-game branch for long clicks.
			holder.statusView.setVisibility(View.GONE);
			holder.convertView.setOnClickListener(null);
			holder.convertView.setOnLongClickListener(null);
		}
		
		// Clickability is switched off here and set again at the end from hasListener. The final
		// call overrides the clickable flag that setOnClickListener turns on.
		holder.convertView.setClickable(false);
		
		// Only the STATUS_PENDING case of the cached-download branch clears this flag, which
		// leaves that cell without taps.
		boolean hasListener = true;
		
		// Reads the list directly. Positions stay within the first MAX_COUNTER entries because
		// getCount caps them.
		final GameModel model = totalList.get(position);
		
		mImageLoader.displayImage(model.getAid(), model
				.getLogo(), holder.logo);
		holder.name.setText(model.getName());
		
		// Installed APK: a tap opens the game, records a play and logs the stat event. No long
		// press is set, so the recycled reset leaves none.
		if (model.getKind().equals(AppConfig.KIND_APK) && InstalledUtils.isInstalled(mInstance, model.getAppidentity())) {
			
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setText("开始");
			holder.statusLogo.setVisibility(View.VISIBLE);
			holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);
			
			holder.convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.openGame(mInstance,model.getAid(), model.getAppidentity());
					GamePlayUtils.addPlayLog(mInstance,model);
					
					addStatLog(pos);
				}
				
			});
		} else if (isWebGame(model)) {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setText("开始");
			holder.statusLogo.setVisibility(View.VISIBLE);
			holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);
			
			// Web game: a logged-in user goes straight to the game page. Otherwise the same three
			// steps run only from the authorization success callback.
			holder.convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Wyx.getInstance().isLogin(mContext)) {
						openWebGame(model);
						GamePlayUtils.addPlayLog(mInstance,model);
						
						addStatLog(pos);
					} else {
						// Only authSuccess is implemented, so a failed authorization opens nothing
						// and logs nothing.
						mInstance.authorize(new AuthCallBack() {
							@Override
							public void authSuccess() {
								openWebGame(model);
								GamePlayUtils.addPlayLog(mInstance,model);
								
								addStatLog(pos);
							}
						});
					}
					
				}
				
			});
		} else if (downloadQueue.shouldShowPendingState(model.getAppidentity())) { // 在后台队列中
			// Only the paused and pending queue states are handled. Any other value sets no badge
			// or listener, so the recycled reset decides what shows.
			if (downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PAUSED) { // 已暂停
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText("已暂停");
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);
				

				holder.convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Assigns the shared field. With a system record the resume carries its
						// download id. Without one, the queue gets the resume command alone.
						adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
						
						if (adapterCacheInfo == null) {
							downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION);
						} else {
							long id = adapterCacheInfo.downloadId;
							downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION, id);
						}
						
						addStatLog(pos);
					}
				});

				// A long press asks for confirmation, and only the positive button enqueues the
				// cancel. The negative handler is empty.
				holder.convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否取消下载？", "是", "否", new CallBack() {
							
							@Override
							public void onComplete(String result) {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						dialog.show();
						
						// Returning true consumes the long press, so no tap fires after the dialog
						// opens.
						return true;
					}
				});
				
			} else if (downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PENDING){ // 排队中
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(mContext.getString(R.string.gamehall_waiting_text));
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);
				

				holder.convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tap on a queued item pauses it in the queue instead of starting it.
						downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGPAUSEACTION);
						
						addStatLog(pos);
					}
				});

				holder.convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否取消下载？", "是", "否", new CallBack() {
							
							@Override
							public void onComplete(String result) {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						dialog.show();
						
						return true;
					}
				});
			}
		} else if ((adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity())) != null) { // 在系统中
			long all = adapterCacheInfo.totalBytes;
			long current = adapterCacheInfo.currentBytes;
			// Captured by the listeners below as a final local, so each cell keeps its own id even
			// after the shared field changes.
			final long downloadId = adapterCacheInfo.downloadId;
			int status = adapterCacheInfo.status;
			
			switch(status) {
			case DownloadManager.STATUS_PENDING:
				// A pending system download gets no badge and no listeners, and the final
				// setClickable(false) makes the cell inert.
				hasListener = false;
				holder.statusView.setVisibility(View.GONE);
				break;
				
			case DownloadManager.STATUS_RUNNING: // 下载中
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusLogo.setVisibility(View.VISIBLE);
				
				// Shows a truncated percent: 500 of 2000 bytes displays "25%", and an unknown
				// total displays "0%".
				holder.statusText.setText(getProgressValue(all, current) + "%");
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_downloading);				
				holder.convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("暂停ID " + downloadId);
						// A tap while running pauses this specific download by id.
						downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);					
						
						addStatLog(pos);
					}
				});

				holder.convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否取消下载？", "是", "否", new CallBack() {
							
							@Override
							public void onComplete(String result) {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						dialog.show();
						
						return true;
					}
				});
				
				break;
			case DownloadManager.STATUS_PAUSED: // 已暂停
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText("已暂停");
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);
				
				// Drawing a system-paused cell re-sends a pause when the queue's last recorded
				// action for this app exists and is not a pause. With no recorded action, nothing
				// is sent.
				if (downloadQueue.lastActionMap.containsKey(model.getAppidentity())
						&& !downloadQueue.lastActionMap.get(model.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)) {
					
					downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
				}
				
				holder.convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("下载ID " + downloadId);
						// A tap on a paused system download resumes it by id.
						downloadQueue.enqueueCmd(model, DownloadQueueActions.RESUMEDOWNLOADACTION, downloadId);
						
						addStatLog(pos);
					}
				});
				holder.convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否取消下载？", "是", "否", new CallBack() {
							
							@Override
							public void onComplete(String result) {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						dialog.show();
						
						return true;
					}
				});
				break;
				
			case DownloadManager.STATUS_SUCCESSFUL: // 下载完成，待安装
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText("安装");
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);
				
				holder.convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The record is fetched again at tap time instead of reusing the captured
						// fields. If opening the download fails, the download, its cache entry and
						// its last action are all dropped, so the next draw falls through to a
						// later branch.
						if (!GameUtils.openCurrentDownload(mInstance, AdapterCache.adapterCache.get(model.getAppidentity()))) {
							mInstance.getBaseApplication()
									.getDownloadManager().remove(downloadId);
							AdapterCache.adapterCache.remove(model.getAppidentity());
							downloadQueue.lastActionMap.remove(model.getAppidentity());
						}
						
						addStatLog(pos);
					}
				});
				
				break;
				
			case DownloadManager.STATUS_FAILED: // 下载失败
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText("重试");
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_refresh);
				holder.convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tap on a failed download restarts it under the same id.
						downloadQueue.enqueueCmd(model, DownloadQueueActions.RESTARTDOWNLOADACTION, downloadId);
						
						addStatLog(pos);
					}
				});
				holder.convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否取消下载？", "是", "否", new CallBack() {
							
							@Override
							public void onComplete(String result) {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						dialog.show();
						
						return true;
					}
				});
				break;
				
			case DownloadManager.STATUS_INSTALLED: // 已安装
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText("开始");
				holder.statusLogo.setVisibility(View.VISIBLE);
				holder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);
				
				holder.convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The installed status is rechecked against the device at tap time,
						// because the app may have been removed since the record was written.
						if (InstalledUtils.isInstalled(mInstance, model.getAppidentity())) {
							CommonUtils.openGame(mInstance, model.getAid(), model.getAppidentity());
							GamePlayUtils.addPlayLog(mInstance, model);
							
							addStatLog(pos);
						} else {
							// If the download is marked installed but the app is no longer
							// present, the downloaded file is probed first. A missing or
							// unreadable file removes the download, its cache entry and its last
							// action before returning. If the file still exists, the download is
							// reset to success so it can be installed again. A record already
							// dropped since the cell was drawn leaves nothing to probe.
							AdapterCacheInfo cached = AdapterCache.adapterCache.get(model.getAppidentity());
							if (cached == null) {
								return;
							}
							Uri localUri = Uri.parse(cached.localUriString);

							// 检查下载的文件是否仍然存在
							try {
								// Opening and immediately closing a read descriptor serves only to
								// prove that the file is still reachable through the resolver.
								mContext.getContentResolver()
										.openFileDescriptor(localUri, "r")
										.close();
							} catch (FileNotFoundException e) {
								mInstance.getBaseApplication()
										.getDownloadManager().remove(downloadId);
								AdapterCache.adapterCache.remove(model.getAppidentity());
								downloadQueue.lastActionMap.remove(model.getAppidentity());
								Toast.makeText(mInstance, mInstance.getString(R.string.dialog_file_missing_body),
										1000).show();
								return;
							} catch (IOException e) {
								mInstance.getBaseApplication()
										.getDownloadManager().remove(downloadId);
								AdapterCache.adapterCache.remove(model.getAppidentity());
								downloadQueue.lastActionMap.remove(model.getAppidentity());
								Toast.makeText(mInstance, mInstance.getString(R.string.dialog_file_missing_body),
										1000).show();
								return;
							}
							
							Toast.makeText(mInstance, mInstance.getString(R.string.gamehall_application_already_uninstalled),
									1000).show();
							mInstance.getBaseApplication()
									.getDownloadManager().setStatusSuccess(downloadId);
						}
					}
				});
				
				break;
				
			default:
				break;
			} // end switch
			
		// 非SDK模式下已玩过的游戏
		} else if (!CommonUtils.isSDKMode(mContext)
				&& playedDBHelper.isHaving(model.getAid(), model.getAppidentity(), model.getKind())
				&& model.getKind().equals(AppConfig.KIND_APK)) { 
			holder.convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtils.openGame(mInstance, model.getAid(), model.getAppidentity());
					
					addStatLog(pos);
				}
			});
		} else {
			// Fallback for everything else: a tap starts a download only if the URL and app
			// identity are non-empty and the URL ends in ".apk". Otherwise it shows a toast.
			holder.convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(TextUtils.isEmpty(model.getDownloadUrl())||TextUtils.isEmpty(model.getAppidentity())||!model.getDownloadUrl().endsWith(".apk")){
						Toast.makeText(mContext,mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG).show();
					} else {
						// No download id exists yet, so the start command carries only the model.
						downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
						
						addStatLog(pos);
					}
				}
			});
			
			holder.convertView.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A long press offers the same download behind a confirmation. It repeats the
					// URL checks but logs no stat event.
					CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_confirm_dialog, "是否开始下载游戏？", "下载", "取消", new CallBack() {
						
						@Override
						public void onComplete(String result) {
							if(TextUtils.isEmpty(model.getDownloadUrl())||TextUtils.isEmpty(model.getAppidentity())||!model.getDownloadUrl().endsWith(".apk")){
								Toast.makeText(mContext,mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG).show();
							} else {
								downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
							}
						}
						
						@Override
						public void onCancel() {
							
						}
					});
					dialog.show();
								
					return true;
				}
			});
		}
		
		// A listener attached in any branch has already made the view clickable, so this line
		// decides the final state. The result is false only for a pending system download.
		holder.convertView.setClickable(hasListener);
		return convertView;
	}

	/**
	 * description and size are never assigned in getView, so they remain null in every holder.
	 */
	class GameViewHolder {
		public TextView name;

		public ImageView logo;

		public TextView description;

		public TextView size;
		
		public View convertView;
		
		public ViewGroup statusView;
		private TextView statusText;
		private ImageView statusLogo;
	}

	/**
	 * Replaces the backing list without refreshing the grid itself, and getCount applies the cap
	 * to the new list.
	 */
	public void setGameList(ArrayList<GameModel> totalList) {
		this.totalList = totalList;
	}

	/**
	 * 是否是HTML5游戏
	 */
	private boolean isWebGame(GameModel gameModel ) {
		// Compares the model kind with the web kind constant, calling equals on the model's value.
		return gameModel.getKind().equals(AppConfig.KIND_WEB);
	}
	
    private void openWebGame(GameModel gameModel) {
    	// Hands the model to the web game page under the key "webgamemodel".
    	mInstance.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
	}
	
	
	/**
	 * Builds an ordered parameter map for one click event. The cell position indexes the
	 * comma-separated location list, so position 3 reports its fourth entry, and that list needs
	 * an entry for every shown cell, up to sixteen.
	 */
	private void addStatLog(int currentPosition) {
		String[] pages = StringUtils.split(mContext.getString(R.string.gamehall_pages), ",");
		String columnID = mContext.getString(R.string.gamehall_columns_rmd);
		String[] locations = StringUtils.split(mContext.getString(R.string.gamehall_location_rmd), ",");
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "location");
		
		// Only the first entry of the pages list is used as the page id.
		params.put("pageId", pages[0]);
		
		params.put("columnId", columnID);
		
		params.put("locationId", locations[currentPosition]);
		params.put("currentTime", DateUtils.getCurrentTime());
		
		// The login id is read at click time, so a user who has just authorized is reported.
		params.put("uid", Wyx.getInstance().getLoginUID(mContext));
		
		StatClickAgent.onEvent(mContext, params);
	}
	
	/**
	 * Returns the integer percent done, truncated. For example, totalBytes=2000 and currentBytes=500
	 * gives 25. The product currentBytes*100 overflows long only for sizes far beyond real files.
	 */
	public int getProgressValue (long totalBytes, long currentBytes) {
		// 总大小未知时不显示进度
		if (totalBytes <= 0) {
			// A zero or negative total means the size is unknown, so no progress is shown instead
			// of dividing by zero.
			return 0;
		} else {
			return (int)((currentBytes * 100)/totalBytes);
		}
	}
}
