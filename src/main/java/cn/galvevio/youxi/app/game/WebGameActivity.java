/*
 * Plays a web game. It reads the GameModel from the intent, logs a start event, then loads the
 * game's URL in a WebView with JavaScript turned on. Three panels take turns: a loading view with
 * a progress bar, the WebView, and a network error view. The page is shown only when progress
 * reaches 100, and the error panel takes over whenever the network is gone. The order in onCreate
 * matters: initView finds the views the other steps use, and getUrl sets mGameModel before
 * setWebView reads its download URL.
 */
package cn.galvevio.youxi.app.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.LinkedHashMap;

public class WebGameActivity extends Activity{

    private WebView mWebview;
    private GameModel mGameModel;
    private ProgressBar mProgressBar;
    private Context mContext;
    private ViewGroup mNetworkErrorView;
    private ViewGroup mLoadingView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gamehall_webgame);

        // Application context, used for network checks, stats and toasts.
        mContext = getApplicationContext();

        initView();
        getUrl();
        setWebView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNetWork();
    }

    /**
     * 检查网络是否可用
     */
    private void checkNetWork() {
        // With a network nothing changes, so the panels stay as setWebView's progress callback
        // leaves them.
        if(!NetWorkHelper.isNetAvailable(mContext)){
            mLoadingView.setVisibility(View.GONE);
            mWebview.setVisibility(View.GONE);
            mNetworkErrorView.setVisibility(View.VISIBLE);
            Button button = (Button)mNetworkErrorView.findViewById(R.id.button2);
            button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(NetWorkHelper.isNetAvailable(mContext)){
                        mLoadingView.setVisibility(View.VISIBLE);
                        mWebview.setVisibility(View.GONE);
                        mNetworkErrorView.setVisibility(View.GONE);
                        // Runs setWebView again, which reapplies the settings and reloads the game
                        // URL.
                        setWebView();
                    }else{
                        Toast.makeText(mContext, mContext.getString(R.string.gamehall_network_null),Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void initView(){
        mNetworkErrorView = (ViewGroup)this.findViewById(R.id.networkErrorView);
        mLoadingView= (ViewGroup)this.findViewById(R.id.loadingView);
        mWebview = (WebView) findViewById(R.id.webView1);
        mProgressBar = (ProgressBar) findViewById(R.id.game_progress);
    }

    private void getUrl(){

        final Intent intent = getIntent();
        // The intent must carry this extra; if it is missing, mGameModel is null and getAid
        // throws.
        mGameModel = intent.getParcelableExtra("webgamemodel");
        // 游戏启动统计(点击启动按钮)
        LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
        itemMap.put("type", "start");
        itemMap.put("aid", mGameModel.getAid());
        // 游戏包名:网页游戏没有包名，传空串
        itemMap.put("packageName", "");
        itemMap.put("currentTime", DateUtils.getCurrentTime());
        itemMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
        StatClickAgent.onEvent(mContext, itemMap);

    }

    @SuppressWarnings("deprecation")
    private void setWebView(){
        // 设定支持 javascript
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Passwords are not saved; form data and DOM storage are kept for the game page.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        // Creates and starts the cookie sync so the page's cookies are kept; these calls are
        // deprecated, hence the suppression above.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        String url=CommonUtils.getWebGameUrl(mContext,mGameModel.getDownloadUrl());
        // 调用 loadUrl 方法时能自动连接到网络并加载网页
        mWebview.loadUrl(url);

        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(false);

        // Gives the page focus on each touch; returning false lets the WebView still handle the
        // touch.
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mWebview.requestFocus();
                return false;
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient() {
            // Each update checks the network again. For example, progress 60 only moves the bar,
            // while 100 swaps the loading view for the page.
            public void onProgressChanged(WebView view, int progress)   {
                if(!NetWorkHelper.isNetAvailable(mContext)){
                    mLoadingView.setVisibility(View.GONE);
                    mWebview.setVisibility(View.GONE);
                    mNetworkErrorView.setVisibility(View.VISIBLE);
                }else{
                    mProgressBar.setProgress(progress);
                    if(progress == 100){
                        mLoadingView.setVisibility(View.GONE);
                        mWebview.setVisibility(View.VISIBLE);
                        mNetworkErrorView.setVisibility(View.GONE);
                    }
                }
            }
        });

        mWebview.setWebViewClient(new WebViewClient(){
            // Loads every link in this same WebView; returning true marks it as handled, so
            // nothing else opens it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
    }

}
