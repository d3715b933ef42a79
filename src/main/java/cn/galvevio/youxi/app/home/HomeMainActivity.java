/*
 * Shows the recommended-games grid, built from cached ranking games and the player's played games,
 * and keeps it up to date. onCreate queues a cache load on a one-thread executor. Each worker
 * fills bangdanGames, playedGames and the static totalList, then sends a what code to the handler.
 * The handler runs on the main thread and decides whether to show the progress view, build a new
 * GameGridAdapter, refresh the current one or start a download. Because the executor has a single
 * thread, loads, downloads and reloads run one after another in the order they were queued.
 */
package cn.galvevio.youxi.app.home;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameGridAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏主页
 */
public class HomeMainActivity extends BaseActivity {

    private static final String TAG = "HomeMainActivity";

    /**
     *  网格控件
     */
    private GridView mGridView;
    /**
     *  进度条view
     */
    private ViewGroup mProgressView,mNoNetworkView,mWapperView;
    /**
     * 游戏adapter
     */
    private GameGridAdapter adapter;
    /**
     * 榜单数据
     */
    private ArrayList<GameModel> bangdanGames = null;
    /**
     * 玩过的游戏
     */
    private ArrayList<GameModel> playedGames = null;
    /**
     * 游戏adapter的全部数据
     */
    private static ArrayList<GameModel> totalList = null;

    /**
     * Application context, used by the worker runnables and the network checks so they do not hold
     * on to the activity itself.
     */
    private Context mContext;
    /**
     * Holds exactly one worker thread, so the jobs submitted below never overlap, and each one
     * sees the fields left by the job before it.
     */
    private ExecutorService mThreadPool = null;
    /** Registered in onCreate, unregistered in onDestroy. */
    private PlayedContentObserver mPlayedContentObserver;

    /**
     * Static, so other classes can read the last combined list built by any worker; it stays null
     * until the first load finishes.
     */
    public static ArrayList<GameModel> getTotalList() {
        return totalList;
    }

    /**
     * The what codes travel from each worker to the handler: WHAT_ININ follows the first cache
     * load, WHAT_UPDATE_NOTIFY rebuilds the grid after a download, WHAT_UPDATE_SAVE follows a
     * background download that leaves the grid alone, and WHAT_RELOAD refreshes the current
     * adapter after play records change.
     */
    public static final int WHAT_ININ = 1;

    public static final int WHAT_UPDATE_SAVE = 2;

    public static final int WHAT_UPDATE_NOTIFY = 3;

    public static final int WHAT_RELOAD = 4;

    /**
     * toast
     */
    private Toast mToast = null;

    /**
     * The activity itself, kept so the anonymous handler can pass it to GameGridAdapter, since
     * inside the handler "this" is the handler.
     */
    private BaseActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_main_home);
        this.getBaseApplication().initializeGlobalCursor();
        context = this;
        mContext = getApplicationContext();
        // The pool runs each submitted Thread object only as a Runnable on its own worker; the
        // Thread is never started separately.
        mThreadPool = Executors.newFixedThreadPool(1);
        mNoNetworkView = (ViewGroup)findViewById(R.id.gamehall_network_error_view);
        mWapperView = (ViewGroup)findViewById(R.id.gamehall_main_view);
        // One Toast is reused, so repeated network messages replace its text instead of queuing
        // several toasts.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mProgressView = (ViewGroup) findViewById(R.id.progress_view);
        TextView titleText = (TextView)findViewById(R.id.gamehall_pagename);
        titleText.setText("推荐游戏");
        // Spacing depends only on screen and dimension resources, so it is set once, before any
        // data arrives.
        this.setVerticalSpacing();
        // 注册监听
        mPlayedContentObserver = new PlayedContentObserver(new Handler());
        // The true flag also delivers changes made under child URIs of the played-games URI. The
        // Handler passed to the observer is created here on the main thread, so onChange runs
        // there.
        this.getContentResolver().registerContentObserver(GamePlayUtils.getUri(mContext), true, mPlayedContentObserver);
        // 加载数据
        mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_ININ)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        initLoginView();
        this.checkNetWork();
        // If another tab is checked when this page resumes, the tab bar is brought back to focus
        // this page.
        if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab1) {
            GameHallMainActivity.focusTab();
        }
    }

    @Override
    protected void onDestroy() {
        // The closed screen takes no more played-game changes.
        getContentResolver().unregisterContentObserver(mPlayedContentObserver);
        super.onDestroy();
    }

    /**
     * 网络状态检测
     */
    private void checkNetWork() {
        /**
         * 网络不可用，显示网络错误页
         */
        if (!NetWorkHelper.isNetAvailable(mContext)) {
            // When offline, the main content is hidden and the error page is shown in its place
            // until the retry button finds a connection.
            mWapperView.setVisibility(View.GONE);
            mNoNetworkView.setVisibility(View.VISIBLE);
            // A new listener is set every time onResume finds no network, and each one replaces
            // the last.
            Button networkBtn = (Button)mNoNetworkView.findViewById(R.id.button2);
            networkBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 重新检查网络是否异常
                    if (NetWorkHelper.isNetAvailable(mContext)) {
                        mWapperView.setVisibility(View.VISIBLE);
                        mNoNetworkView.setVisibility(View.GONE);
                        if (NetWorkHelper.isNetAvailable(mContext)) {
                            // Uses WHAT_UPDATE_NOTIFY so the grid is rebuilt with a new adapter
                            // once the download and the cache reads finish.
                            mThreadPool.submit(new Thread(new HomeGamesDownload(WHAT_UPDATE_NOTIFY)));
                        }
                    }else {
                        mToast.setText(getString(R.string.gamehall_network_null));
                        mToast.show();
                    }
                }
            });
        }else {
            mWapperView.setVisibility(View.VISIBLE);
            mNoNetworkView.setVisibility(View.GONE);
        }
    }

    /**
     * Spreads the space left below four grid rows evenly into four gaps. Example: screen 1280,
     * title 100, tab 120, bottom 40, status bar 50, rows 4 × 200 = 800 leaves 170, and 170 / 4.0 =
     * 42.5 is cut to a spacing of 42.
     */
    private void setVerticalSpacing() {
        int statusBarHeight = PhoneUtils.getStatusBarHeight(this);
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        int itemHeight = (int) getResources().getDimension(R.dimen.gamehall_gridview_item_height);
        int tabHeight = (int) getResources().getDimension(R.dimen.gamehall_gridview_tab);
        int titleHeight = (int) getResources().getDimension(R.dimen.gamehall_gridview_title);
        int gridviewBottom = (int) getResources().getDimension(R.dimen.gamehall_gridview_bottom);
        int remainHeight = screenHeight -
                titleHeight - tabHeight - gridviewBottom - statusBarHeight - itemHeight * 4;
        // The cast truncates toward zero, so a negative remainder gives a negative spacing.
        int verticalSpacing = (int) ((remainHeight) / 4.0);
        mGridView.setVerticalSpacing(verticalSpacing);
    }

    /**
     * 设置进度条的状态
     */
    private void setVisiable(boolean bln) {
        // true shows the grid and hides the progress view; false does the reverse.
        if (bln) {
            mGridView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }else {
            mGridView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 内容观察者，主要用于更新玩过的游戏的时间排序
     */
    private class PlayedContentObserver extends ContentObserver {

        public PlayedContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "update gridview");
            // 更新GridView
            mThreadPool.submit(new Thread(new DataUpdateThread(WHAT_RELOAD)));
        }
    }

    /**
     * Rereads played games on each run but keeps the ranking list already in memory. It reads the
     * ranking from cache only when that list is null or empty, because play changes do not alter
     * the ranking.
     */
    private class DataUpdateThread implements Runnable {

        public int what = WHAT_ININ;

        public DataUpdateThread(int what) {
            super();
            this.what = what;
        }

        @Override
        public void run() {
            // 获得所有缓存的游戏
            playedGames = GameUtils.getCachePlayGames(mContext);
            // An empty list counts as missing, so an earlier load that found no ranking gets
            // another cache read.
            if (bangdanGames == null || bangdanGames.size() == 0) {
                bangdanGames = GameUtils.getCachBangdanGames(mContext, AppConfig.LID_HOME_RMD);
            }
            totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
            handler.sendEmptyMessage(what);
        }

    }

    /**
     * Rereads both the played games and the ranking from cache on each run; onCreate uses it for
     * the first load.
     */
    private class DataPrepareThread implements Runnable {

        public int what = WHAT_ININ;

        public DataPrepareThread(int what) {
            super();
            this.what = what;
        }

        @Override
        public void run() {
            // 获得所有缓存的游戏
            playedGames = GameUtils.getCachePlayGames(mContext);
            // 榜单
            bangdanGames = GameUtils.getCachBangdanGames(mContext, AppConfig.LID_HOME_RMD);
            // 全部数据
            totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Asks for a fresh ranking first, then rebuilds all three lists from cache exactly as
     * DataPrepareThread does, so the handler sees the downloaded data.
     */
    private class HomeGamesDownload implements Runnable {

        private int what;

        public HomeGamesDownload(int what) {
            this.what = what;
        }

        @Override
        public void run() {
            // 榜单下载
            downBangdanGames();
            // 获得所有缓存的游戏
            playedGames = GameUtils.getCachePlayGames(mContext);
            // 榜单
            bangdanGames = GameUtils.getCachBangdanGames(mContext, AppConfig.LID_HOME_RMD);
            // 全部数据
            totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
            handler.sendEmptyMessage(what);
        }

        /**
         * Builds the request for the home ranking: cmd listinbiz, lid AppConfig.LID_HOME_RMD, p 1,
         * s 16 and detail 1, all as strings, and hands the bundle to CacheUtils.saveCache.
         */
        private void downBangdanGames() {
            Bundle params = new Bundle();
            params.putString("cmd", "listinbiz");
            params.putString("lid", String.valueOf(AppConfig.LID_HOME_RMD));
            params.putString("p", String.valueOf(1));
            params.putString("s", String.valueOf(16));
            params.putString("detail", String.valueOf(1));
            CacheUtils.saveCache(mContext, params);
        }

    }

    /**
     * 加载数据的handler
     */
    private Handler handler = new Handler(){
        // Runs on the main thread, because the handler is created with the activity, so it can
        // touch views that the worker threads must not touch.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_ININ:
                    // 判断缓存的榜单是否存在
                    if (bangdanGames == null || bangdanGames.size() == 0) {
                        Log.i(TAG, "dont't existing cache data in the local. start to download");
                        // 加载进度条
                        setVisiable(false);
                        if (NetWorkHelper.isNetAvailable(mContext)) {
                            mThreadPool.submit(new Thread(new HomeGamesDownload(WHAT_UPDATE_NOTIFY)));
                        }else {
                            // Offline with nothing cached, the spinner is swapped back for the
                            // grid, which stays empty because no adapter is set yet.
                            setVisiable(true);
                            Log.i(TAG, "the network is bad,no data.");
                        }
                    }else {
                        Log.i(TAG, "existing cache data in the local, load it.");
                        // 更新GridView
                        setVisiable(true);
                        adapter = new GameGridAdapter(context, totalList);
                        mGridView.setAdapter(adapter);
                        if (NetWorkHelper.isNetAvailable(mContext)) {
                            // WHAT_UPDATE_SAVE means the new data only updates the fields and the
                            // cache, so the grid the user is looking at is not reset.
                            mThreadPool.submit(new Thread(new HomeGamesDownload(WHAT_UPDATE_SAVE)));
                        }
                    }
                    break;
                case WHAT_UPDATE_NOTIFY:
                    Log.i(TAG, "download data from server, update.");
                    // 更新GridView
                    setVisiable(true);
                    adapter = new GameGridAdapter(context, totalList);
                    mGridView.setAdapter(adapter);
                    break;
                case WHAT_UPDATE_SAVE:
                    // The adapter keeps the list it was given, so the fresh data shows up only
                    // when a later reload or rebuild happens.
                    Log.i(TAG, "download data from server, dont't update.");
                    break;
                // Reuses the current adapter instead of replacing it, so the grid keeps its scroll
                // position. Without one yet (offline, nothing cached) it makes the first.
                case WHAT_RELOAD:
                    Log.i(TAG, "just notifychange the data.");
                    // 更新GridView
                    setVisiable(true);
                    if (adapter == null) {
                        adapter = new GameGridAdapter(context, totalList);
                        mGridView.setAdapter(adapter);
                    }
                    // Hands the adapter the newest totalList before notifying, because the workers
                    // build that list again on each run.
                    adapter.setGameList(totalList);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;

            }
        }
    };
}
