/*
 * Shows one web page inside the app, with a back button that closes the screen, a progress
 * indicator and a title bar. onCreate finds the header views and then calls setUrl before
 * setWebView, because setUrl fills the url and title fields from the launching Intent and
 * setWebView loads that url. While the page loads, the title bar shows a loading percentage. When
 * progress reaches 100, the WebView is made visible, the progress bar is removed and the passed
 * title replaces the percentage. Links tapped in the page open in the same WebView.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.R;

public class CommonWebViewActivity extends Activity {
	private Activity mInstance = null;
	private Context mContext = null;
	
	private WebView webview = null;
	private ImageButton leftBtn = null;
	private Button rightBtn = null; 
	private TextView titleText = null;
	private ProgressBar progressBar = null;
	
	private String url = null;
	private String title = null;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_common_webview);
		mInstance = this;
		mContext = this.getApplicationContext();
	
		webview = (WebView)findViewById(R.id.webView);
		
		rightBtn = (Button)findViewById(R.id.gamehall_rightBtn);
		// INVISIBLE hides the right button but keeps its space in the header, so the title stays
		// where the layout puts it.
		rightBtn.setVisibility(View.INVISIBLE);
		
		leftBtn = (ImageButton)findViewById(R.id.gamehall_leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				CommonWebViewActivity.this.finish();
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.gamehall_rightProgress);
		titleText = (TextView)findViewById(R.id.gamehall_pagename);
		
		// Order matters: setWebView calls loadUrl with the url field, which is still null until
		// setUrl has run.
		setUrl();
		setWebView();
	}

	/**
	 * 获取参数
	 */
	private void setUrl(){
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Each extra is read on its own and becomes null when there are no extras or its key is
		// absent, so a caller may pass a url without a title.
		url = bundle!=null && bundle.containsKey("url")?bundle.getString("url"):null;
		title = bundle!=null && bundle.containsKey("title")?bundle.getString("title"):null;
	}
	/**
	 * 设置WebView
	 */
	private void setWebView(){
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);//开启本地DOM存储
		// createInstance must be called before getInstance, or there is no sync manager to start.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		webview.loadUrl(url);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		
		// 触摸时让webview获取焦点
		webview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				webview.requestFocus();
				// Returning false means the touch is not consumed, so the WebView still scrolls
				// and handles taps after taking focus.
				return false;
			}
		});
		
		//显示加载进度，加载完成后显示标题
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// For example, progress 40 shows the loading label followed by "40%"; every update
				// overwrites the previous text.
				titleText.setText("加载中.."+progress+"%");
				if(progress == 100){
					webview.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					// A null title leaves the header text empty once loading completes.
					titleText.setText(title);
				}
			}
		});
		
		//在当前webview中打开链接
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the link to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

}
