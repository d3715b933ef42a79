/*
 * Shows the personal-center page of the game hall: a featured top game with a start button, a grid
 * of recently played games padded with ranking games, a hot-games grid, and, when offline,
 * installed standalone games. Data is built off the UI thread by DataPrepareThread (cache only) or
 * GamesDownload (refresh the cache, then rebuild) on a single-thread pool. Both fill mineGames,
 * topGameModel and hotGames, then post a WHAT_* code to the handler. On the UI thread, the handler
 * picks which sections are visible and pushes the lists into the grid adapters. The first load
 * starts in onCreate and chains into a download; later loads come from the retry button and from a
 * content observer on the played-games URI.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * @ClassName: MineActivity 
 * @Description: 游戏玩过、热玩、单机
 *
 */
public class MineActivity extends BaseActivity{
	
	
	/**
	 * Log tag for this screen's Log.i calls.
	 */
	private static final String TAG = "MineActivity";
	
	/**
	 * Default text for the fallback top game built in SDK mode when no cached package info exists;
	 * it is used as both the promotion text and the description.
	 */
	private static final String PROMOTION_HELP = "2013最好玩的精品单机游戏~";
	
	/**
	 * Message codes posted to the handler, each carried by a worker and sent when it finishes.
	 * WHAT_ININ redraws everything and chains a download, WHAT_UPDATE_NOTIFY redraws everything,
	 * WHAT_RELOAD redraws the top card and played grid, and WHAT_UPDATE_SAVE changes no views.
	 */
	public final static int WHAT_ININ = 1;
	public final static int WHAT_UPDATE_SAVE = 2;
	public final static int WHAT_UPDATE_NOTIFY = 3;
	public final static int WHAT_RELOAD = 4;
	
	/**
	 * Number of played games found by the last setMineGames call, zero when the played cache is
	 * null; it is handed to MineAdapter together with the adapter list.
	 */
	private int playedCounter = 0;
	
	
	
	//热点游戏数据。
	public static ArrayList<GameModel> hotGames = null;
	//置顶游戏
	private GameModel topGameModel = null;
	//玩过的游戏数据
	private ArrayList<GameModel> playedGames = null;
	//排行榜
	private ArrayList<GameModel> bangdanGames = null;
	//单机
	private ArrayList<PackageInfo> standAloneGames = null;
	
	//数据集
	private ArrayList<GameModel> mineGames = null;
	
	private Activity mInstance;	//当前activity
	private ExecutorService mThreadPool = null;
	private Context mContext;
	
	private MineAdapter mPlayedAdapter;	//玩过的游戏Adapter
    private GridView mPlayedGamesView;	//玩过的GridView

    private HotGameAdapter mHotAdapter;
    private GridView mHotGamesView;	//热玩的游戏

	private StandAloneAdapter mStandAloneAdapter;
	private GridView mStandAloneGamesView;	
    
	
    /**
     * Both flags are read once in onCreate and decide the offline layout in setVisibility and
     * where the top game comes from.
     */
    private boolean isSDKMode = false;  	//是否是SDK模式
    private boolean isStandAlone = false;	//是否有精品单机
    private ViewGroup mNetWorkView;
    private Button mRetryBtn;
    private ViewGroup mTopViewWrapper;
    private Button mGameStartBtn;
    private ViewGroup mPlayedGamesWrapper;
    private ViewGroup mHotGamesLabel;

    private ViewGroup mHotGamesWrapper;
    private ViewGroup mStandAloneLabel;
    private ViewGroup mStandAloneWrapper;
    private ViewGroup mTopInfoView;
    private ViewGroup mTopProgressView;
    private ViewGroup mPlayedGamesProgress;
    private ViewGroup mHotGamesProgress;
    private ImageLoader mImageLoader;
    private TextView mTopTitleView;
    private TextView mTopActivity;
    private ImageView mTopLogoView;
    
    private Toast mToast = null;
    private PlayedContentObserver contentObserver;
    private Button mLoadMoreBtn;
    private TextView mStandAloneText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_mine);
        getBaseApplication().initializeGlobalCursor();
        mInstance = this;
        mContext = getApplicationContext();
        // A single worker thread runs every DataPrepareThread and GamesDownload submitted here in
        // order, so their writes to mineGames, topGameModel and hotGames never overlap each other;
        // the retry button's GamesDownload is queued here too.
        mThreadPool  = Executors.newFixedThreadPool(1);
        mImageLoader = new ImageLoader(mContext, R.drawable.gamehall_logo_default_80, 120);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        isSDKMode = CommonUtils.isSDKMode(mContext);
        isStandAlone = CommonUtils.isStandAlone(mContext);
        mineGames = new ArrayList<GameModel>();	//初始化这个
        initView();
        TextView pageNameTextView = (TextView) findViewById(R.id.gamehall_pagename);
        pageNameTextView.setText("个人中心");
        ImageButton leftButton = (ImageButton) findViewById(R.id.gamehall_leftBtn);// 标题栏左边按钮
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.gamehall_title_setting_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, SettingActivity.class);
                        startActivity(intent);
                    }
        });
        
        // Until the first worker message arrives, the top card, played grid and hot grid show
        // their progress views instead of content.
        mTopInfoView.setVisibility(View.GONE);
        mTopProgressView.setVisibility(View.VISIBLE);
        mPlayedGamesProgress.setVisibility(View.VISIBLE);
        mPlayedGamesView.setVisibility(View.GONE);
        mHotGamesProgress.setVisibility(View.VISIBLE);
        mHotGamesView.setVisibility(View.GONE);
        
      //注册监听玩过游戏是否变化的监听器。
		contentObserver = new PlayedContentObserver(new Handler());
		Uri url = GamePlayUtils.getUri(mContext);
		// The observer is built with a main-thread Handler, so onChange runs on the UI thread and
		// only queues work on mThreadPool; onDestroy unregisters it.
		getContentResolver().registerContentObserver(url, true, contentObserver);
        
        // The first load reads only cached data so the page fills quickly; its WHAT_ININ message
        // then decides which download follows.
        mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_ININ)));
    }

    @Override
    protected void onDestroy() {
    	// The closed screen takes no more played-game changes.
    	getContentResolver().unregisterContentObserver(contentObserver);
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
    	// Runs on every return to the page, so the login view and the layout are recomputed
    	// against the current network state each time.
    	super.onResume();
    	initLoginView();
		checkNetWork();
		//更改TAB的状态。
		if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab4) {
			GameHallMainActivity.focusTab();
		}
    }
    
    /**
     * 设置各个UI显示与否。
     */
    private void setVisibility(){
    	//有网络 和无网络是不同
    	if(NetWorkHelper.isNetAvailable(mContext)){//有网络
    		// Online: the top card, played and hot sections are shown and the error page,
    		// standalone section and load-more button are hidden. Progress views are hidden even
    		// if the lists are still empty; the WHAT_ININ branch of the handler shows them again
    		// for empty lists.
    		mNetWorkView.setVisibility(View.GONE);
    		mTopViewWrapper.setVisibility(View.VISIBLE);
    		mTopInfoView.setVisibility(View.VISIBLE);
    		mTopProgressView.setVisibility(View.GONE);
    		
    		mPlayedGamesWrapper.setVisibility(View.VISIBLE);
    		mPlayedGamesView.setVisibility(View.VISIBLE);
    		mPlayedGamesProgress.setVisibility(View.GONE);
    		
    		mHotGamesLabel.setVisibility(View.VISIBLE);
    		mHotGamesWrapper.setVisibility(View.VISIBLE);
    		mHotGamesView.setVisibility(View.VISIBLE);
    		mHotGamesProgress.setVisibility(View.GONE);
    		
    		mStandAloneLabel.setVisibility(View.GONE);
    		mStandAloneWrapper.setVisibility(View.GONE);
    		
    		mLoadMoreBtn.setVisibility(View.GONE);
    	}else if(isSDKMode){	//SDK 模式 无网时
    		if(isStandAlone){	//有精品单机
    			// SDK mode offline with the standalone flag: the top card stays, since it can come
    			// from the cache or the local default. Played and hot sections are hidden,
    			// installed standalone games are listed under a fixed heading, and the load-more
    			// button is shown.
    			mNetWorkView.setVisibility(View.GONE);
    			
        		mTopViewWrapper.setVisibility(View.VISIBLE);
        		mTopInfoView.setVisibility(View.VISIBLE);
        		mTopProgressView.setVisibility(View.GONE);
    			//这里 玩过 和 热玩是不显示的。
    			mPlayedGamesWrapper.setVisibility(View.GONE);
    			
    			mHotGamesLabel.setVisibility(View.GONE);
    			mHotGamesWrapper.setVisibility(View.GONE);
    			
    			mStandAloneLabel.setVisibility(View.VISIBLE);
    			mStandAloneText.setText("精品单机");
    			mStandAloneWrapper.setVisibility(View.VISIBLE);
    			
    			mLoadMoreBtn.setVisibility(View.VISIBLE);
    			
    			setStandAloneGames();
    		}else{
    			// SDK mode offline without the flag uses the same layout as integrated mode
    			// offline: the error page plus local standalone games, with no load-more button.
    			mNetWorkView.setVisibility(View.VISIBLE);
    			mTopViewWrapper.setVisibility(View.GONE);
    			mPlayedGamesWrapper.setVisibility(View.GONE);
    			mHotGamesLabel.setVisibility(View.GONE);
    			mHotGamesWrapper.setVisibility(View.GONE);
    			
    			mStandAloneLabel.setVisibility(View.VISIBLE);
    			mStandAloneText.setText("您也可以试试本地这些单机游戏~");
    			mStandAloneWrapper.setVisibility(View.VISIBLE);
    			
    			setStandAloneGames();
    			
    			mLoadMoreBtn.setVisibility(View.GONE);
    		}
    		
    	}else{	//集成模式 无网络时 显示网络错误页和本地单机。
    		
    		// Integrated mode offline: the network error page with its retry button replaces the
    		// online sections. setStandAloneGames may hide the standalone section again if no
    		// matching apps are installed.
    		mNetWorkView.setVisibility(View.VISIBLE);
    		mTopViewWrapper.setVisibility(View.GONE);
    		mPlayedGamesWrapper.setVisibility(View.GONE);
    		mHotGamesLabel.setVisibility(View.GONE);
    		mHotGamesWrapper.setVisibility(View.GONE);
    		
    		mStandAloneLabel.setVisibility(View.VISIBLE);
			mStandAloneText.setText("您也可以试试本地这些单机游戏~");
			mStandAloneWrapper.setVisibility(View.VISIBLE);
			
			mLoadMoreBtn.setVisibility(View.GONE);
			
    		setStandAloneGames();
    	}
    }

    /**
     * Re-binds the retry handler on each resume and then applies setVisibility, so the layout
     * always follows the network state at resume time.
     */
    private void checkNetWork() {
    	
    	mRetryBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The network is checked again at click time; an offline click only shows a toast
				// and leaves the error page up.
				if (NetWorkHelper.isNetAvailable(mContext)) {
					mNetWorkView.setVisibility(View.GONE);
					mTopViewWrapper.setVisibility(View.VISIBLE);
					mPlayedGamesWrapper.setVisibility(View.VISIBLE);
					mHotGamesLabel.setVisibility(View.VISIBLE);
					mHotGamesWrapper.setVisibility(View.VISIBLE);
					
					mStandAloneLabel.setVisibility(View.GONE);
					mStandAloneWrapper.setVisibility(View.GONE);
					
					mLoadMoreBtn.setVisibility(View.GONE);
					
					// Queued on mThreadPool like every other load, so it never overlaps one.
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));
				}else{
					mToast.setText(getString(R.string.gamehall_network_null));
					mToast.show();
				}
			}
		});
		
		//按上面的所有流程走吧
		setVisibility();
    }
    
    /**
     * 设置置顶游戏
     */
    private void setTopGame(){
    	// In SDK mode the top game is this app itself, read from the cache with the same
    	// packageinfo parameters that downTopGame uses to fill it.
    	if(isSDKMode){
    		Bundle params = new Bundle();
    		params.putString("cmd", "packageinfo");
    		params.putString("bid", String.valueOf(AppConfig.BID_HALL));
    		params.putString("package", mContext.getPackageName());
    		
    		String jsonString = CacheUtils.getCache(mContext ,params);
    		JSONObject itemObj = JSONUtils.parse2JSONObject(jsonString);
    		if(itemObj != null){
    			topGameModel = GameInfoUtils.getGameModel(mContext, itemObj);
    		}else{
    			//缓存中没有该游戏的信息，使用本地默认信息
    			topGameModel = new GameModel();
    			// Aid "1" marks this local fallback; setTopView checks for it to draw the app's
    			// own icon instead of loading a remote logo.
    			topGameModel.setAid("1");
    			topGameModel.setAppidentity(mContext.getPackageName());
    			topGameModel.setName(CommonUtils.getAppName(mInstance));
    			
    			topGameModel.setPromoteHelp(PROMOTION_HELP);
    			topGameModel.setDescription(PROMOTION_HELP);
    			topGameModel.setKind(AppConfig.KIND_APK);
    		}
    	}else{
    		// Integrated mode: the first entry of mineGames becomes the top game, which is why
    		// getAdapterList skips index 0 in this mode. An empty list leaves it null, so the top
    		// card keeps showing progress.
    		topGameModel =  ((mineGames!=null && mineGames.size()>0) ? mineGames.get(0) : null);
    	}
    }
    
    /**
     * 设置置顶游戏UI
     */
    private void setTopView(){
    	// A null top game keeps the card in its loading state; a non-null one fills the title,
    	// description and logo.
    	if(topGameModel != null){
    		
    		
    		mTopInfoView.setVisibility(View.VISIBLE);
    		mTopProgressView.setVisibility(View.GONE);
    		mTopTitleView.setText(topGameModel.getName());
    		mTopActivity.setText(topGameModel.getDescription());
    		
    		String promoteHelp = topGameModel.getPromoteHelp();
    		// The text finally shown is the promotion help, falling back to the description when
    		// that is blank, so it replaces the plain description set just above.
    		if( StringUtils.isBlank(promoteHelp)){
    			promoteHelp = topGameModel.getDescription();
    		}
    		CommonUtils.setGameDescription(mTopActivity ,promoteHelp );
    		
    		if(topGameModel.getAid().equals("1")){
    			mTopLogoView.setImageDrawable(CommonUtils.getAppIcon(mInstance));
    			
    		}else{
    			mImageLoader.displayImage(topGameModel.getAid(), topGameModel.getLogo(), mTopLogoView);
    		}
    	}else{
    		mTopInfoView.setVisibility(View.GONE);
    		mTopProgressView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * 获取最近玩过的游戏Adapter的Data
     * @return
     */
    private ArrayList<GameModel> getAdapterList(){
    	// One list throughout, even if a worker swaps in a new one meanwhile.
    	ArrayList<GameModel> mineGames = this.mineGames;
    	ArrayList<GameModel> games = new ArrayList<GameModel>();
    	// SDK mode filters by identity: any APK-kind entry whose package identity equals the top
    	// game's is left out wherever it sits, so the app itself never repeats in the grid.
    	if(isSDKMode){
    		for (int i = 0; i < mineGames.size(); i++) {
    			//第一个固定的应用不需要展示。
				GameModel current = mineGames.get(i);
				if(current.getKind().equals(AppConfig.KIND_APK) && current.getAppidentity().equals(topGameModel.getAppidentity())){
					//说明是置顶的应用。 不展示
				}else{
					games.add(mineGames.get(i));
				}
			}
    		return games;
    	}else{
    		// Integrated mode: the first game is already on the top card. For example, five
    		// entries give a grid of four, and a single entry gives an empty grid.
    		if(mineGames == null || mineGames.size() < 1){
    			//一个都没有。不需要展示。
    			return games;
    		}
    		
    		// subList is only a view on the local list; copying into games gives the adapter a
    		// list of its own.
    		List<GameModel> temp = mineGames.subList(1, mineGames.size());
    		for (int i = 0; i < temp.size(); i++) {
				games.add(temp.get(i));
			}
    		return games;
    	}
    }
    
    /**
     * Returns a touch listener that consumes ACTION_MOVE, so a grid never scrolls by dragging,
     * while down and up events still reach it and items stay clickable. Each grid gets this
     * listener when its adapter is first set.
     */
    private android.view.View.OnTouchListener forbidenScroll(){
	    	return new View.OnTouchListener() { 
		    	public boolean onTouch(View v, MotionEvent event) { 
		    		if (event.getAction() == MotionEvent.ACTION_MOVE) { 
		    			return true; 
		    			} 
		    		return false; 
		    	} 
		    }; 
    }
    
    /**
     * Looks up every view once; the visibility and handler code later uses these fields without
     * null checks. The listener field is set by its initializer at construction, so it is ready
     * for both buttons here.
     */
    private void initView(){
    	mNetWorkView = (ViewGroup) findViewById(R.id.mine_network_error);
    	mRetryBtn = (Button) findViewById(R.id.gamehall_netpage_retry_btn);
    	mGameStartBtn = (Button)findViewById(R.id.mine_game_start_btn);
    	mGameStartBtn.setOnClickListener(listener);
    	
    	mPlayedGamesWrapper = (ViewGroup) findViewById(R.id.played_games_wrapper);
    	mPlayedGamesView = (GridView)findViewById(R.id.played_games_view);
    	
    	mTopViewWrapper = (ViewGroup) findViewById(R.id.gamehall_mine_top_view);
    	mTopInfoView = (ViewGroup)findViewById(R.id.top_info_view);
    	mTopProgressView = (ViewGroup)findViewById(R.id.top_progress_view);
    	
    	mTopTitleView = (TextView)findViewById(R.id.game_title);
    	mTopActivity = (TextView)findViewById(R.id.game_activity);
    	mTopLogoView = (ImageView)findViewById(R.id.game_logo);
    	
    	mPlayedGamesProgress = (ViewGroup)findViewById(R.id.played_games_progress_view);
    	
    	mHotGamesLabel = (ViewGroup) findViewById(R.id.hot_games_label);
    	
    	mHotGamesWrapper = (ViewGroup) findViewById(R.id.hot_games_wrapper);
    	mHotGamesView = (GridView)findViewById(R.id.hot_games_view);
    	
    	mHotGamesProgress = (ViewGroup)findViewById(R.id.hot_games_progress_view);
    	
    	
    	mStandAloneLabel = (ViewGroup) findViewById(R.id.standalone_games_label);
    	mStandAloneText = (TextView) findViewById(R.id.standalone_games_label_text);
    	mStandAloneWrapper = (ViewGroup) findViewById(R.id.standalone_games_wrapper);
    	mStandAloneGamesView = (GridView)findViewById(R.id.standalone_games_view);
    	
    	mLoadMoreBtn = (Button)findViewById(R.id.mine_load_more_btn);
    	mLoadMoreBtn.setOnClickListener(listener);
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v.getId() == R.id.mine_game_start_btn){
		    	// Without a top game, the start button does nothing.
		    	if (topGameModel != null) {
		    		//网游
					if(topGameModel.getKind().equals(AppConfig.KIND_WEB)){
						// Web games need a logged-in Wyx user; otherwise authorize is asked, and
						// the web game opens only from its success callback.
						if(Wyx.getInstance().isLogin(mContext)){
							Intent intent =new Intent();
							intent.putExtra("webgamemodel", topGameModel);
							intent.setClass(mInstance,WebGameActivity.class);
							startActivity(intent);
						}else{
							authorize(new AuthCallBack() {
								
								@Override
								public void authSuccess() {
									Intent intent =new Intent();
									intent.putExtra("webgamemodel", topGameModel);
									intent.setClass(mInstance,WebGameActivity.class);
									startActivity(intent);
								}
							});
						}
					}else{	//单机
		    			// Other kinds launch the installed package by its identity, or open the
		    			// details page with the model when it is not installed.
		    			if (InstalledUtils.isInstalled(mContext, topGameModel.getAppidentity())) {
		    				CommonUtils.openGame(mInstance, topGameModel.getAid(),topGameModel.getAppidentity());
		    			}else{
		    				 //启动本地的游戏详情页面
		    				Intent intent = new Intent();
	    					Bundle bundle = new Bundle();
	    					bundle.putParcelable("gameModel", topGameModel);
	    					intent.putExtras(bundle);
		    				intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
		    				mInstance.startActivity(intent);
		    			}
					}
		    		// The play log and statistic are written as soon as the click is handled,
		    		// whether or not a pending login later succeeds.
		    		GamePlayUtils.addPlayLog(mInstance, topGameModel);
		    		
		    		/**
		    		 * 添加统计功能。
		    		 */
		    		addStatLog(0);
		    	}
			}
			// Load more switches the main activity to the tab at index 0.
			if (v.getId() == R.id.mine_load_more_btn) {
				GameHallMainActivity.setTab(0,true);
			}
		}
	};
    
    /**
     * 加载玩过的游戏，不足时用排行榜游戏补足
     */
    private void setMineGames(){
    	// Played games always come first, up to five; ranking games only fill the remaining slots,
    	// skipping any whose aid is already listed. For example, played A, B, C and ranking B, D,
    	// E, F give A, B, C, D, E: B is skipped and the list stops at five.
    	int MAX_COUNTER = 5;
    	// Called from worker threads while the UI thread may read mineGames: the new list is
    	// filled aside and swapped in whole at the end, so the UI never sees it half built.
    	ArrayList<GameModel> mineGames = new ArrayList<GameModel>();
    	playedGames = GameUtils.getCachePlayGames(mContext);
    	bangdanGames = GameUtils.getCachBangdanGames(mContext,AppConfig.LID_MINE_RMD);
    	// Taken before any ranking games are added, so it counts played games only, including any
    	// beyond the first five.
    	playedCounter = (playedGames != null ? playedGames.size() : 0);
    	
    	if(playedCounter > 0){	//玩过几个
    		// With seven played games, only the first five are kept and no ranking game is
    		// consulted.
    		if(playedCounter >= MAX_COUNTER){	//玩过文件大于等于5个
    			for(int i = 0; i < MAX_COUNTER; i++){
    				mineGames.add(playedGames.get(i));
    			}
    		}else{	//玩过文件小于5个
    			mineGames.addAll(playedGames);
    			if(bangdanGames != null && bangdanGames.size() >0){
    				for(int i = 0; i < bangdanGames.size() && mineGames.size() < MAX_COUNTER ; i++){
    					GameModel item = bangdanGames.get(i);
    					if(!GameUtils.contains(mineGames, item.getAid())){
    						mineGames.add(item);
    					}else{
    						Log.i(TAG, "list里已经有这个游戏了。。" + item.getName());
    					}
    				}
    			}
    		}
    	}else if(bangdanGames != null){//没有玩过游戏， 使用排行榜游戏。
    		// With nothing played, every cached ranking game is used and the five-entry cap does
    		// not apply. If both caches are null, the list stays empty.
    		mineGames.addAll(bangdanGames);
    	}
    	this.mineGames = mineGames;
    }
    
    /**
     * 读取缓存的热玩游戏数据
     */
    private void setHotGames(){
    	// Reads the cache only; GamesDownload refreshes it first. The field is static, so its
    	// value is shared across instances of this activity.
    	hotGames = GameUtils.getCacheHotListGames(mContext);
    }
    
    /**
     * 加载本地安装的单机游戏，没有时隐藏单机区域。
     */
    private void setStandAloneGames(){
    	//加载包名以_sinas结尾的已安装应用
    	standAloneGames = InstalledUtils.getFilteredApps(getApplicationContext(),"_sinas");
    	// A null or empty result hides the whole standalone section, overriding what setVisibility
    	// just set.
    	if(standAloneGames != null && standAloneGames.size() > 0){
    		mStandAloneLabel.setVisibility(View.VISIBLE);
    		mStandAloneWrapper.setVisibility(View.VISIBLE);
    		// The adapter and the no-scroll listener are attached once; later calls only swap in
    		// the new package list.
    		if(mStandAloneAdapter == null){
    			mStandAloneAdapter = new StandAloneAdapter(this,standAloneGames);
    			mStandAloneGamesView.setAdapter(mStandAloneAdapter);
    			mStandAloneGamesView.setOnTouchListener(forbidenScroll());
    		}else{
    			mStandAloneAdapter.setData(standAloneGames);
    			mStandAloneAdapter.notifyDataSetChanged();
    		}
    	}else{
    		
    		mStandAloneLabel.setVisibility(View.GONE);
    		mStandAloneWrapper.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Cache-only load: rebuilds the three data fields from what is already cached, with no network
     * request, and reports with the given message code.
     */
    private class DataPrepareThread implements Runnable{
    	private int type = WHAT_ININ;
    	
    	public DataPrepareThread(int type){
    		this.type = type;
    	}

		public void run() {
			
			setMineGames();
	    	setTopGame();
			setHotGames();
			// Posting to the handler moves the view work back to the UI thread; by then the fields
			// are already set.
			handler.sendEmptyMessage(type);
		}
		
    }
    
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so messages are handled on the main thread.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//最近玩过游戏的Views
			switch (msg.what) {
			// First load: draws everything from the cache, and for an empty list keeps that
			// section's progress view up instead of an empty grid.
			case WHAT_ININ:
				setVisibility();
				setTopView();
				if(mineGames != null && mineGames.size() > 0){
					if(mPlayedAdapter == null){
						mPlayedAdapter = new MineAdapter(mInstance,getAdapterList(),playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedGamesView.setOnTouchListener(forbidenScroll());
					}else{
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),playedCounter);
					}
				}else{
					mPlayedGamesView.setVisibility(View.GONE);
					mPlayedGamesProgress.setVisibility(View.VISIBLE);
				}
				//热玩游戏的views
				if(hotGames != null && hotGames.size()>0){
					if(mHotAdapter == null){
						mHotAdapter = new HotGameAdapter(mInstance,hotGames);
						mHotGamesView.setAdapter(mHotAdapter);
						mHotGamesView.setOnTouchListener(forbidenScroll());
					}else{
						mHotAdapter.updateData(hotGames);
					}
				}else{
					//显示加载中
					mHotGamesView.setVisibility(View.GONE);
					mHotGamesProgress.setVisibility(View.VISIBLE);
				}
				// When the top game, played list and hot list are all present, the queued download
				// ends with WHAT_UPDATE_SAVE: the fields are refreshed, but the views keep their
				// content until a later redraw. Otherwise the download ends with
				// WHAT_UPDATE_NOTIFY and redraws with whatever it fetched.
				if(topGameModel != null
						&& mineGames != null && mineGames.size() != 0
						&& hotGames != null && hotGames.size() != 0){
					//后台下载更新并保存，不刷新界面
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_SAVE));
				}else{
					//假如第一次取不到数据。。再来一次
					//全部重新下载一次、更新界面
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));
				}
				break;
			//只更新界面
			case WHAT_UPDATE_NOTIFY:
				// Same redraw as the first load, except that empty lists leave the grids untouched
				// and no further download is queued, so a failed download is not repeated.
				setVisibility();
				setTopView();
				if(mineGames != null && mineGames.size() > 0){
					if(mPlayedAdapter == null){
						mPlayedAdapter = new MineAdapter(mInstance,getAdapterList(),playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedGamesView.setOnTouchListener(forbidenScroll());
					}else{
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),playedCounter);
					}
				}
				//热玩游戏的views
				if(hotGames != null && hotGames.size()>0){
					if(mHotAdapter == null){
						mHotAdapter = new HotGameAdapter(mInstance,hotGames);
						mHotGamesView.setAdapter(mHotAdapter);
						mHotGamesView.setOnTouchListener(forbidenScroll());
					}else{
						mHotAdapter.updateData(hotGames);
					}
				}
				break;
			// GamesDownload already refreshed the data fields; no view changes here.
			case WHAT_UPDATE_SAVE:
				
				break;
			// A played-games change redraws only the top card and the played grid; the hot grid
			// keeps its content.
			case WHAT_RELOAD:
				Log.i(TAG, "just notifychange the data.");
				setVisibility();
				setTopView();
				if(mineGames != null && mineGames.size() > 0){
					if(mPlayedAdapter == null){
						mPlayedAdapter = new MineAdapter(mInstance,getAdapterList(),playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedGamesView.setOnTouchListener(forbidenScroll());
					}else{
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),playedCounter);
					}
				}
				break;
			}
		}
    	
    };
    
    /**
     * 下载置顶、热玩和排行榜游戏
     */
    class GamesDownload implements Runnable {
    
    	/**
    	 * Message code posted when the download finishes; it defaults to WHAT_ININ, but every
    	 * construction here passes one.
    	 */
    	private int what = WHAT_ININ;
    	
    	public GamesDownload(int what){
    		this.what = what;
    	}

		/**
		 * Each fetch runs before the fields are rebuilt from the cache, so the rebuild sees the
		 * newest data that could be saved. Offline, the fetches are skipped and the rebuild uses
		 * the old cache.
		 */
		public void run() {
			downTopGame();
			downHotGames();
			downBangdanGames();
			
			setMineGames();
			setTopGame();
			setHotGames();
			handler.sendEmptyMessage(what);
		}

		
		/**
		 * Saves the hot-list request through CacheUtils.saveCache, only when a network is
		 * available.
		 */
		private void downHotGames(){
			if(NetWorkHelper.isNetAvailable(mContext)){
				Bundle params = new Bundle();
				params.putString("cmd","getlist");
				params.putString("ver", "1");
				params.putString("bid", String.valueOf(AppConfig.BID_HALL));
				params.putString("d", PhoneUtils.getIMEI(mContext));
				params.putString("type", AppConfig.GAME_LIST_TYPE_HOT);
				params.putString("p", String.valueOf(1));
				params.putString("s", String.valueOf(3));
				CacheUtils.saveCache(mContext, params);
			}
		}
		
		/**
		 * Same for the ranking list under LID_MINE_RMD, which setMineGames reads back through
		 * getCachBangdanGames.
		 */
		private void downBangdanGames(){
			if(NetWorkHelper.isNetAvailable(mContext)){
				
				Bundle params = new Bundle();
				params.putString("cmd", "listinbiz");
				params.putString("lid", String.valueOf(AppConfig.LID_MINE_RMD));
				params.putString("p", String.valueOf(1));
				params.putString("s", String.valueOf(16));
				params.putString("detail", String.valueOf(1));
				CacheUtils.saveCache(mContext,params);
			}
		}
		/**
		 * 下载置顶游戏
		 */
		private void downTopGame(){
			// Only SDK mode has a package-specific top game; in integrated mode, setTopGame takes
			// the top game from mineGames.
			if(isSDKMode){
				Bundle params = new Bundle();
				params.putString("cmd", "packageinfo");
	    		params.putString("bid", String.valueOf(AppConfig.BID_HALL));
	    		params.putString("package", mContext.getPackageName());
				if(NetWorkHelper.isNetAvailable(mContext)){
					CacheUtils.saveCache(mContext, params);
				}
				// The cache is read even when offline, so an earlier saved entry is still used;
				// with none, the same local default as in setTopGame is built.
				String jsonString = CacheUtils.getCache(mContext ,params);
				JSONObject itemObj = JSONUtils.parse2JSONObject(jsonString);
				if(itemObj != null){
					topGameModel = GameInfoUtils.getGameModel(mContext, itemObj);
				}else{
	    			//缓存中没有该游戏的信息，使用本地默认信息
					topGameModel = new GameModel();
					topGameModel.setAid("1");
					topGameModel.setAppidentity(mContext.getPackageName());
					topGameModel.setName(CommonUtils.getAppName(mInstance));
					
					topGameModel.setPromoteHelp(PROMOTION_HELP);
					topGameModel.setDescription(PROMOTION_HELP);
					topGameModel.setKind(AppConfig.KIND_APK);
	    		}
				
			}
		}
    	
    }
    
    /**
     * Watches the played-games URI from GamePlayUtils, including its descendants, and schedules a
     * cache-only reload for each change.
     */
    private class PlayedContentObserver extends ContentObserver {
    	
		public PlayedContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(TAG, "update played games.");
			// Queued behind any running load on the single worker, so a reload never runs
			// alongside a download.
			mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_RELOAD)));
		}
	}
    
    /**
     * Sends a click statistic for the top-game card. position indexes the list from
     * gamehall_location_mine_top, and the only call passes 0. The page list must have at least
     * four comma-separated entries, since the fourth is used as pageId.
     */
    private void addStatLog(int position){
		String[] pageArr = StringUtils.split(mContext.getString(R.string.gamehall_pages),",");
		String columnId = mContext.getString(R.string.gamehall_columns_mine_top);//计算列ID
		String[] locationArr = StringUtils.split(mContext.getString(R.string.gamehall_location_mine_top),",");//计算各列位置ID
		
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "location");	//固定填写该内容
		paramMap.put("pageId",pageArr[3]);
		paramMap.put("columnId", columnId);
		paramMap.put("locationId", locationArr[position]);
		// Each event also carries the current time and the Wyx login uid.
		paramMap.put("currentTime",DateUtils.getCurrentTime());
		//添加登录用户的uid
		paramMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, paramMap);
	}
}
