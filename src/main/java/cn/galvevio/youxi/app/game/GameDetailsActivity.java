package cn.galvevio.youxi.app.game;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.BitmapUtils;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailsActivity extends BaseActivity {
	private AdapterCacheInfo adapterCacheInfo;
	//上下文
	private BaseActivity mContext ;
	
	/**头部控件*/
	private ImageButton mBackBtn = null;
	private Button mRightBtn = null;
	private ProgressBar mTitleProgressBar = null;
	private TextView mTitleView = null;
	
	/**滚动区域*/
	private ScrollView mScrollView = null;
	private int mScrollY = 0;
	
	/**主要控件*/
	private TextView mGameTitleView = null;
	private GameRankView mGameRankView = null;
	private TextView mGameSizeView = null;
	private TextView mGameDescriptionView = null;
	private ImageView mGameLogoView = null;
	private Button mApkGameBtn = null;
	private Button mStartGameBtn = null;
	private ProgressBar mProgressBar = null;
	private TextView mProgressStatus = null;
	private TextView mProgressRate = null;
	private ViewGroup mProgressView = null;
	//下载队列
	private DownloadQueue downloadQueue ;
	
	private ImageView mGameDescriptionIndicateView = null;
	private Gallery mGameDetialGallery = null;
	private int mGalleryIndex = 0;
	private ViewGroup mGameDetialGalleryWapper = null;
	private GridView mRecommendGridView = null;

	/**适配器*/
	private GameDetailGalleryAdapter mDetailGalleryDapter = null;
	private GameDetailGridViewAdapter mRmdAdapter = null;
	
	/**真实数据*/
	private GameModel mGameModel = null;
	
	/**包名*/
	private String mPackageName;
	
	/**图标加载工具*/
	private ImageLoader mImageLoader = null;
	
	/**逻辑控制*/
	private boolean mIsDesciptionfull = false;
	private boolean mIsLogoLoaded = false;
	
	/**异步加载器*/
	private AsyncLoader mAsyncLoader = null;
	
	/**缓存数据库*/
	private CacheDBHelper mCacheDB = null;
	
	private PlayGamesDBHelper playedDBHelper = null;
	boolean isSDKMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_game_detail);
		Log.i("进入游戏详情页", "进入游戏详情页");
		mContext = this;
		mImageLoader = new ImageLoader(mContext, R.drawable.gamehall_logo_default_80);
		
		mCacheDB = CacheDBHelper.getInstance(mContext);
		playedDBHelper = PlayGamesDBHelper.getInstance(mContext);
		isSDKMode = CommonUtils.isSDKMode(mContext);
		initView();
		String[] pageArr = StringUtils.split(getString(R.string.gamehall_pages), ",");
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();		
		params.put("type", "location");
		params.put("pageId", pageArr[4]);
		params.put("columnId", "");
		params.put("locationId", "");
		params.put("currentTime", DateUtils.getCurrentTime());
		params.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, params);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The handler is unregistered while paused so the queue does not update views in the
		// background. onResume registers it again.
		DownloadQueue.getInstance(mContext).removeAdapter(handler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// The model is read again and the page rebuilt on every resume, so getInitInfo must run
		// before anything else reads mGameModel. If the intent carries no "gameModel", mGameModel
		// stays null and the next lines fail.
		getInitInfo();
		setGameInfo();
		// Web games (kind "1") have no download, so only other kinds register with the download
		// queue. Message 2 then draws the button state right away.
		if(!mGameModel.getKind().equals(AppConfig.KIND_WEB))
		{
			downloadQueue = DownloadQueue.getInstance(mContext);
			DownloadQueue.getInstance(mContext).addAdapter(handler);
			handler.sendEmptyMessage(DownloadQueue.NOTIFYUPDATE);
		}
		if(NetWorkHelper.isNetAvailable(mContext))
		{
			mAsyncLoader = new AsyncLoader();
			mAsyncLoader.execute();
		}
		else
		{
			mTitleProgressBar.setVisibility(View.GONE);
			Toast.makeText(mContext, getString(R.string.gamehall_network_null), Toast.LENGTH_LONG).show();
		}
		// Posted so the scroll runs after layout. Without the post, scrollTo would act on views
		// that have not been measured yet.
		mScrollView.post(new Runnable(){
			public void run(){
				mScrollView.scrollTo(0, 0);
			}
		});
		
		// setDetailGallery shows or hides a gallery it has pictures for; one never filled stays hidden.
		if (mDetailGalleryDapter == null) {
			mGameDetialGallery.setVisibility(View.GONE);
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadQueue.NOTIFYUPDATE://刷新下载按钮状态
				Log.i("进入游戏详情页面的handler执行","进入游戏详情页面的handler执行");
				
				int s_top = (int) mContext.getResources().getDimension(R.dimen.gamehall_btn_top);
				int s_bottom = (int) mContext.getResources().getDimension(R.dimen.gamehall_btn_bottom);
				int s_left = (int) mContext.getResources().getDimension(R.dimen.gamehall_btn_left);
				int s_right = (int) mContext.getResources().getDimension(R.dimen.gamehall_btn_right);
				// The button is made unclickable while it is being rebuilt and is re-enabled at
				// the end. Only status 1 (waiting) leaves it disabled.
				mApkGameBtn.setClickable(false);
				boolean clickable = true;
				// A pending state in the queue takes priority over the cached download status.
				// State 20 means paused by the user and 10 means waiting passively; any other
				// pending value leaves the button's text and listener unchanged.
				if(downloadQueue.shouldShowPendingState(mPackageName))
				{
					if(downloadQueue.getPendingState(mPackageName) == DownloadQueue.PENDINGSTATUS_PAUSED)//被主动暂停的
					{
						mApkGameBtn.setText(mContext.getString(R.string.gamehall_pause_text));
						mProgressView.setVisibility(ViewGroup.GONE);	
						mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_pause);
						mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);
						
						mApkGameBtn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) 
							{
								adapterCacheInfo= AdapterCache.adapterCache.get(mGameModel.getAppidentity());
								if (adapterCacheInfo == null) 
								{
									downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGRESUMEACTION);
								}
								else  
								{
									long downloadId = adapterCacheInfo.downloadId;
									downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGRESUMEACTION, downloadId);
								}
							}
							
						});
					}
					else if(downloadQueue.getPendingState(mPackageName) == DownloadQueue.PENDINGSTATUS_PENDING)//被动等待的
					{
						mApkGameBtn.setText(mContext.getString(R.string.gamehall_waiting_text));
						mProgressView.setVisibility(ViewGroup.GONE);	
						mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
						mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);
						
						mApkGameBtn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) 
							{
								/**主动强制下载*/
								downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGPAUSEACTION);
							}
							
						});
					}
					
				}
				else//正常的状态
				{
					// The cache is keyed by package name here but by getAppidentity() elsewhere.
					// This only works because mPackageName is set from getAppidentity() in
					// setGameInfo.
					adapterCacheInfo = AdapterCache.adapterCache.get(mPackageName);	        			
					if(adapterCacheInfo != null)
					{
						
						long totalBytes = adapterCacheInfo.totalBytes; 			
						long currentBytes = adapterCacheInfo.currentBytes;
						
						final long downloadId = adapterCacheInfo.downloadId;
						// These status codes (1, 2, 4, 8, 16, 32) are matched as plain ints, so
						// they must stay in step with whatever fills AdapterCacheInfo.status. Any
						// other value leaves the button as it was.
						switch(adapterCacheInfo.status)//更新UI进行重画
						{
							case DownloadManager.STATUS_PENDING://等待中
								Log.i("fuckin游戏详情页面的DownloadManager.STATUS_PENDING","fuckin游戏详情页面的DownloadManager.STATUS_PENDING");
								clickable = false;
								break;
							case DownloadManager.STATUS_RUNNING://下载中
							{
								Log.i("fuckin游戏详情页面的DownloadManager.STATUS_RUNNING","fuckin游戏详情页面的DownloadManager.STATUS_RUNNING");
								mApkGameBtn.setText(mContext.getString(R.string.gamehall_pause_text));
								mProgressView.setVisibility(ViewGroup.VISIBLE);
								mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
								mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);
								int currentRate = getProgressValue(totalBytes , currentBytes);
								mProgressBar.setProgress(currentRate);
								
								mProgressRate.setText(String.valueOf(currentRate) + "%");
								mProgressStatus.setText(mContext.getString(R.string.gamehall_downloading_text));
								mApkGameBtn.setOnClickListener(new OnClickListener(){
									public void onClick(View v) 
									{
										Log.i("暂停ID "+downloadId);
										/**主动暂停执行*/
										downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
									}
									
								});
								break;
							}
							case DownloadManager.STATUS_PAUSED://已暂停
							{
								Log.i("fuckin游戏详情页面的DownloadManager.STATUS_PAUSED","fuckin游戏详情页面的DownloadManager.STATUS_PAUSED");
								mApkGameBtn.setText(mContext.getString(R.string.gamehall_resume_text));
								mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
								mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);
								mProgressView.setVisibility(ViewGroup.GONE);
								// 上次操作不是暂停时补发暂停命令
								if(downloadQueue.lastActionMap.containsKey(mGameModel.getAppidentity()))
								{
									if(!downloadQueue.lastActionMap.get(mGameModel.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION))
									{
										downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
									}
								}
								int currentRate = getProgressValue(totalBytes , currentBytes);
								mProgressBar.setProgress(currentRate);							
								mProgressRate.setText(String.valueOf(currentRate) + "%");
								mProgressStatus.setText(mContext.getString(R.string.gamehall_paused_text));
								mApkGameBtn.setOnClickListener(new OnClickListener(){
									public void onClick(View v) 
									{
										Log.i("下载ID "+downloadId);
										/**主动继续下载*/
										downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.RESUMEDOWNLOADACTION, downloadId);
										mProgressView.setVisibility(ViewGroup.VISIBLE);
									}
									
								});					        		
								break;
							}
							case DownloadManager.STATUS_SUCCESSFUL://下载完成
								Log.i("fuckin游戏详情页面的DownloadManager.STATUS_SUCCESSFUL","fuckin游戏详情页面的DownloadManager.STATUS_SUCCESSFUL");
								mApkGameBtn.setText(mContext.getString(R.string.gamehall_install_text));
								mProgressView.setVisibility(ViewGroup.GONE);
								mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
								mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);					        		
								mApkGameBtn.setOnClickListener(new OnClickListener(){
									public void onClick(View v) 
									{
										// If the downloaded package cannot be opened, the download
										// record, the cache entry and the last action are all
										// cleared, so the next refresh falls back to the plain
										// download button.
										if(!GameUtils.openCurrentDownload(mContext, AdapterCache.adapterCache.get(mGameModel.getAppidentity())))
										{
											/**安装包打开失败时清除下载记录*/
											mContext.getBaseApplication().getDownloadManager().remove(downloadId);													
											AdapterCache.adapterCache.remove(mGameModel.getAppidentity());
											downloadQueue.lastActionMap.remove(mGameModel.getAppidentity());
										}
									}
									
								});					        		
								break;
							case DownloadManager.STATUS_FAILED://下载失败
								Log.i("fuckin游戏详情页面的DownloadManager.STATUS_FAILED","fuckin游戏详情页面的DownloadManager.STATUS_FAILED");
								mApkGameBtn.setText(mContext.getString(R.string.gamehall_retry_text));
								mProgressView.setVisibility(ViewGroup.GONE);			    					
								mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
								mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);					        		
								
								mApkGameBtn.setOnClickListener(new OnClickListener(){
									public void onClick(View v) 
									{
										/**主动重试下载*/
										downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.RESTARTDOWNLOADACTION,downloadId);
										mProgressView.setVisibility(ViewGroup.VISIBLE);
									}
									
								});
								break;
							case DownloadManager.STATUS_INSTALLED://已安装,可开始游戏
								Log.e("详情页下载按钮被更新成开始","详情页下载按钮被更新成开始");
								mApkGameBtn.setText(mContext.getString(R.string.gamehall_startgame_text));
								mProgressView.setVisibility(ViewGroup.GONE);
								mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
								mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);
								
								mApkGameBtn.setOnClickListener(new OnClickListener(){
									public void onClick(View v) 
									{
										// The cache says installed, but the app may have been
										// removed since. In that case the downloaded file is
										// checked; if it is missing or cannot be read, the record
										// is cleared so the user downloads again.
										if(InstalledUtils.isInstalled(mContext, mPackageName))
										{
											CommonUtils.openGame(GameDetailsActivity.this, mGameModel.getAid(), mPackageName);
											GamePlayUtils.addPlayLog(mContext, mGameModel);
										}
										else
										{
											/**检查安装包文件是否还在*/
											// A record already dropped since the button was set leaves nothing to probe.
											AdapterCacheInfo cached = AdapterCache.adapterCache.get(mGameModel.getAppidentity());
											if (cached == null) {
												return;
											}
											Uri localUri = Uri.parse(cached.localUriString);
											try {
												mContext.getContentResolver().openFileDescriptor(localUri, "r").close();
											} catch (FileNotFoundException e) {
												mContext.getBaseApplication().getDownloadManager().remove(downloadId);
												AdapterCache.adapterCache.remove(mGameModel.getAppidentity());
												downloadQueue.lastActionMap.remove(mGameModel.getAppidentity());
												Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), 1000).show();
												return;
											} catch (IOException e) {
												mContext.getBaseApplication().getDownloadManager().remove(downloadId);
												AdapterCache.adapterCache.remove(mGameModel.getAppidentity());
												downloadQueue.lastActionMap.remove(mGameModel.getAppidentity());
												Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), 1000).show();
												return;
											}
											Toast.makeText(mContext, mContext.getString(R.string.gamehall_application_already_uninstalled), 1000).show();
											// The file is still there but the app is gone, so the
											// record is put back to successful, which lets the
											// next refresh offer install again.
											mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);
										}
									}
									
								});
								break;
						}//end switch
					}
					else
					{
						mApkGameBtn.setText(mContext.getString(R.string.gamehall_download_text));
						mProgressView.setVisibility(ViewGroup.GONE);			    					
						mApkGameBtn.setBackgroundResource(R.drawable.gamehall_game_download);
						mApkGameBtn.setPadding(s_left, s_top, s_right, s_bottom);		        			
						mApkGameBtn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) 
							{
								// A download is queued only with a non-empty URL ending in ".apk"
								// and a non-empty package id; anything else gets a toast instead.
								if (!TextUtils.isEmpty(mGameModel.getDownloadUrl()) && !TextUtils.isEmpty(mGameModel.getAppidentity()) && mGameModel.getDownloadUrl().endsWith(".apk")) 
								{
									downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.STARTDOWNLOADACTION);
									mProgressView.setVisibility(ViewGroup.VISIBLE);
								}
								else
								{
									Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}//end else
				mApkGameBtn.setClickable(clickable);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from touching views after the activity is gone.
		if (mAsyncLoader != null) {
			if (!mAsyncLoader.isCancelled())
				mAsyncLoader.cancel(true);
		}	
	}
	
	private void initView() {
		
		/**头部控件*/
		mTitleView  = (TextView) findViewById(R.id.gamehall_pagename);
		mTitleView.setText(getString(R.string.gamehall_game_detail));
		mBackBtn    = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		mRightBtn   = (Button) findViewById(R.id.gamehall_rightBtn);
		mRightBtn.setVisibility(View.INVISIBLE);
		mTitleProgressBar = (ProgressBar) findViewById(R.id.gamehall_rightProgress);
		mTitleProgressBar.setVisibility(View.VISIBLE);
		
		/**滚动区域*/
		mScrollView = (ScrollView) findViewById(R.id.view_scrollView);
		mScrollView.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				// The last touch Y is kept so onPostExecute can restore roughly this position
				// after the content reloads. It is a touch coordinate, not a true scroll offset.
				mScrollY = (int) event.getY();
				return false;
			}
			
		});
		
		mGameTitleView			 = (TextView) findViewById(R.id.game_title);
		mGameRankView			 = (GameRankView) findViewById(R.id.game_rank); 
		mGameSizeView			 = (TextView) findViewById(R.id.game_size);
		mGameDescriptionView	 = (TextView) findViewById(R.id.game_description);
		mGameLogoView			 = (ImageView) findViewById(R.id.game_logo); 
		
		mGameDescriptionIndicateView = (ImageView) findViewById(R.id.game_description_indicate);
		mRecommendGridView           = (GridView) findViewById(R.id.game_detail_recommend);
		
		mGameDetialGalleryWapper = (ViewGroup) findViewById(R.id.game_detail_gallery_wrapper);
		mGameDetialGallery       = (Gallery) findViewById(R.id.game_detail_gallery);
		
		/**设置监听器*/
		mBackBtn.setOnClickListener(listener);
		mGameDescriptionIndicateView.setOnClickListener(listener); 
		
		mProgressView = (ViewGroup) findViewById(R.id.game_down_progress_view);
		mProgressBar = (ProgressBar) findViewById(R.id.game_progressbar);
		mProgressRate = (TextView) findViewById(R.id.game_progressate);
		mProgressStatus = (TextView) findViewById(R.id.game_progressstatus);
		mProgressView.setOnClickListener(listener);
		
		mApkGameBtn = (Button) findViewById(R.id.gamehall_apk_btn);
		mStartGameBtn	 = (Button) findViewById(R.id.gamehall_web_btn);
		
		mApkGameBtn.setOnClickListener(listener);
		mStartGameBtn.setOnClickListener(listener);
		
	}
	
	private void getInitInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("gameModel")) {
			mGameModel = bundle.getParcelable("gameModel");
		}
	}
	
	private void setGameInfo() {
		// The start button replaces the download button for web games, for the host app itself in
		// SDK mode, and for installed APK games. The played-database test is already covered by
		// the last clause whenever it is true.
		boolean isWebGame =  mGameModel.getKind().equals(AppConfig.KIND_WEB);
		boolean isAPKGame =  mGameModel.getKind().equals(AppConfig.KIND_APK);
		
		boolean isInstalled = InstalledUtils.isInstalled(mContext, mGameModel.getAppidentity());
		if(isWebGame || (isSDKMode && mGameModel.getAppidentity().equals(mContext.getPackageName())) || (!isSDKMode && isAPKGame && playedDBHelper.isHaving(mGameModel.getAid(), mGameModel.getAppidentity(), mGameModel.getKind()) && isInstalled) || (isAPKGame && isInstalled) )	{
			mApkGameBtn.setVisibility(View.GONE);
			mStartGameBtn.setVisibility(View.VISIBLE);
		}else{
			mApkGameBtn.setVisibility(View.VISIBLE);
			mStartGameBtn.setVisibility(View.GONE);
		}

		
		mGameTitleView.setText(mGameModel.getName());
		mGameSizeView.setText(CommonUtils.getGameSizeText(mGameModel.getKind(), mGameModel.getSize()));
		mGameRankView.setRanks(CommonUtils.getGameRank(mGameModel.getScore()));
		// mIsLogoLoaded is never set to true in this class, so the first branch is always taken.
		if (!mIsLogoLoaded) {
			mImageLoader.displayImage(mGameModel.getAid(), mGameModel.getLogo(), mGameLogoView, true);	
		} else {
			mImageLoader.displayImage(mGameModel.getAid(), mGameModel.getLogo(), mGameLogoView, false);	
		}
		
		mPackageName = mGameModel.getAppidentity();
		// Set once; a later resume keeps the excerpt or full text the user chose.
		if (mGameDescriptionView.getText().length() == 0) {
			setGameDescription();
		}
		setDetailGallery();
		setRecommendView();
	}
	
	private void setGameDescription() {
		// This toggles between the full text and an 80-character excerpt. The flag records what
		// the next call will show, not what is on screen now.
		if (mIsDesciptionfull) {
			mGameDescriptionView.setText(mGameModel.getDescription());
			mGameDescriptionIndicateView.setImageResource(R.drawable.ghallhall_detail_description_less);
			mIsDesciptionfull = false;
		} else {
			mGameDescriptionView.setText(StringUtils.subString(mGameModel.getDescription(), 80));
			mGameDescriptionIndicateView.setImageResource(R.drawable.ghallhall_detail_description_more);
			mIsDesciptionfull = true;	
		}
		
	}
	
	private void setDetailGallery() {
		Bundle params = new Bundle();
		params.putString("cmd", "appinfo");
		params.putString("ver", "1");
		params.putString("bid", mGameModel.getBizid());
		params.putString("apid", mGameModel.getAid());
		params.putString("d", PhoneUtils.getIMEI(mContext));
		String paramStr = CommonUtils.encodeUrl(params);
		// Only the cached body is read here. The network request in AsyncLoader fills the cache,
		// and this runs again in onPostExecute.
		String json = mCacheDB.getBody("get", "", paramStr);
		JSONObject obj = JSONUtils.parse2JSONObject(json);
		JSONArray resources = null;
		if (obj != null) {
			try {
				resources = obj.getJSONArray("resources");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (resources != null && resources.length() != 0) {
				mGameDetialGallery.setVisibility(View.VISIBLE);
				// The adapter is created only once. Later refreshes swap its data and restore the
				// last selected picture through mGalleryIndex.
				if (mDetailGalleryDapter == null) {
					mDetailGalleryDapter = new GameDetailGalleryAdapter(this);
					mDetailGalleryDapter.setData(resources);
					mGameDetialGallery.setAdapter(mDetailGalleryDapter);
					mGameDetialGallery.setSelection(0);
					mGalleryIndex  = 0;
				} else {
					mDetailGalleryDapter.setData(resources);
					mDetailGalleryDapter.notifyDataSetChanged();
					mGameDetialGallery.setSelection(mGalleryIndex);
				}

				mGameDetialGalleryWapper.setBackgroundDrawable(BitmapUtils.createRepeater(this, R.drawable.ghallhall_detail_gallery_bg));
				mGameDetialGallery.setBackgroundDrawable(BitmapUtils.createRepeater(this, R.drawable.ghallhall_detail_gallery_bg));
				mGameDetialGallery.setOnItemSelectedListener(new OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						mGalleryIndex = position;
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}});
			} else {
				mGameDetialGallery.setVisibility(View.GONE);
			}
		}
	}
	
	private void setRecommendView() {
		Bundle params = new Bundle();
		params.putString("cmd", "recommend");
		params.putString("bid", mGameModel.getBizid());
		params.putString("apid", mGameModel.getAid());
		
		String json = CacheUtils.getCache(mContext, params);
		JSONArray arr = JSONUtils.parse2JSONArray(json);
		ArrayList<GameModel> rmdArr = GameUtils.parse2List(mContext, arr);
		if(mRmdAdapter == null) {
			mRmdAdapter = new GameDetailGridViewAdapter(mContext, rmdArr);
			mRecommendGridView.setAdapter(mRmdAdapter);
			mRecommendGridView.setOnTouchListener(forbidenScroll());
		} else {
			mRmdAdapter.setData(rmdArr);
			mRmdAdapter.notifyDataSetChanged();
		}
	}
	
	private View.OnTouchListener forbidenScroll(){
		return new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Move events are consumed so the grid never scrolls itself and the outer
				// ScrollView handles scrolling. Taps still reach the grid.
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				else
					return false;
			}		
		};
	}
	
	private OnClickListener listener = new OnClickListener(){
		public void onClick(View view) {
			if (view.getId() == R.id.gamehall_leftBtn) {
				GameDetailsActivity.this.finish();
			} else if (view.getId() == R.id.game_description_indicate) {
				setGameDescription();
			} else if( view.getId() == R.id.gamehall_web_btn){
					// The checks are tried in the same order as in setGameInfo. Only when none of
					// them applies is the game opened as a web game, which needs a login first.
					if((isSDKMode && mGameModel.getAppidentity().equals(mContext.getPackageName()))){	
						CommonUtils.openGame(GameDetailsActivity.this, mGameModel.getAid(), mGameModel.getAppidentity());
						GamePlayUtils.addPlayLog(mContext, mGameModel);
					}else if(!isSDKMode && (playedDBHelper.isHaving(mGameModel.getAid(), mGameModel.getAppidentity(), mGameModel.getKind())) && mGameModel.getKind().equals(AppConfig.KIND_APK) && InstalledUtils.isInstalled(mContext, mGameModel.getAppidentity())){
						CommonUtils.openGame(GameDetailsActivity.this, mGameModel.getAid(), mGameModel.getAppidentity());
						GamePlayUtils.addPlayLog(mContext, mGameModel);
					}else if(mGameModel.getKind().equals(AppConfig.KIND_APK) && InstalledUtils.isInstalled(mContext, mGameModel.getAppidentity())){
						CommonUtils.openGame(GameDetailsActivity.this, mGameModel.getAid(), mGameModel.getAppidentity());
						GamePlayUtils.addPlayLog(mContext, mGameModel);
						
					}else{	
						
						if(Wyx.getInstance().isLogin(mContext))
						{
							nextPage(WebGameActivity.class, mGameModel, "webgamemodel");
							GamePlayUtils.addPlayLog(mContext, mGameModel);
						}
						else
						{
							/**未登录时先授权,成功后再进入网页游戏*/
							mContext.authorize(new AuthCallBack(){

								@Override
								public void authSuccess() {									
									nextPage(WebGameActivity.class, mGameModel, "webgamemodel");
									GamePlayUtils.addPlayLog(mContext, mGameModel);
								}
								
							});
						}
					}
			}
		}
	};


	/*******************************************************
	 * 				异步加载
	 ******************************************************/
	class AsyncLoader extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			requestAppinfo();
			requestRecommendGames();
			return null;
		}
		
		private void requestAppinfo() {
			Bundle params = new Bundle();
			params.putString("cmd", "appinfo");
			params.putString("ver", "1");
			params.putString("bid", mGameModel.getBizid());
			params.putString("apid", mGameModel.getAid());
			// These parameters must match the ones in setDetailGallery exactly, or the cached body
			// will not be found under the same key.
			params.putString("d", PhoneUtils.getIMEI(mContext));
			
			CacheUtils.saveCache(mContext, params);
		} 
		
		private void requestRecommendGames() {
			Bundle params = new Bundle();
			params.putString("cmd", "recommend");
			params.putString("bid", mGameModel.getBizid());
			params.putString("apid", mGameModel.getAid());
			
			CacheUtils.saveCache(mContext, params);
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			setDetailGallery();
			setRecommendView();
			mTitleProgressBar.setVisibility(View.GONE);
			mScrollView.post(new Runnable(){
				public void run(){
					mScrollView.scrollTo(0, mScrollY);
				}
			});
		}
	}

	/**下载或更新进行中百分比
	 */
	private int getProgressValue(long totalBytes , long currentBytes)
	{
		// Percentage of the download done, from 0 to 100. If the total size is unknown (zero or
		// negative), it returns 0 so nothing divides by zero. Example: 3,000,000 of 12,000,000
		// bytes gives 3,000,000 * 100 / 12,000,000 = 25. The multiply is done in long before the
		// int cast, so large byte counts do not overflow while multiplying.
		int mprogress = -1;
		if(totalBytes <= 0)//总大小未知
		{
			mprogress = 0;
		}
		else mprogress = (int)(currentBytes * 100 / totalBytes);
		//当前已下载／总大小＝百分比
		return mprogress;
	}
	
}
