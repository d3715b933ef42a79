/*
 * Shows a help page in a WebView, and swaps in an error panel with a retry button when there is no
 * network. onCreate finds the views and loads the page through setWebView. onResume checks the
 * network again each time the screen comes back and may refocus the main tab. setWebView
 * configures the WebView, keeps link navigation inside it, and hides the progress panel once
 * loading is done.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.util.NetWorkHelper;

public class WelcomeActivity extends BaseActivity {

	private Context mContext = null;
	private ViewGroup welcomeView = null;
	private ViewGroup netErrorView = null;
	private ViewGroup progressView = null;
	private WebView webview = null;
	private String url="http://test.gamehall.example/help/nav.html";
	private Toast mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_welcome);

		// The application context is used for network checks, so they do not hold on to this
		// activity.
		this.mContext = this.getApplicationContext();
		// One Toast is reused, so repeated retry taps update the same message instead of queuing
		// new ones.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		TextView gamehall_pagename = (TextView) findViewById(R.id.gamehall_pagename);
		gamehall_pagename.setText(getString(R.string.gamehall_activitylist_title));

		welcomeView = (ViewGroup) findViewById(R.id.welcomeView);
		netErrorView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		progressView = (ViewGroup) findViewById(R.id.progressView);
		webview = (WebView) findViewById(R.id.webView);
		setWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
        initLoginView(); 	    	   
	    checkNetWork();
		// focusTab is called only when the main tab bar is not on tab3; the static mainTab must
		// already be set when this screen resumes.
		if(GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab3
        		) GameHallMainActivity.focusTab();
	}

	private void checkNetWork() {
		if (!NetWorkHelper.isNetAvailable(mContext)){
			welcomeView.setVisibility(View.GONE);
			netErrorView.setVisibility(View.VISIBLE);
			Button button = (Button) netErrorView.findViewById(R.id.button2);
			// A new listener is set on each failed check; on a successful retry it shows the page
			// and reloads through setWebView, otherwise it shows the no-network message.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetWorkHelper.isNetAvailable(mContext)) {
						welcomeView.setVisibility(View.VISIBLE);
						netErrorView.setVisibility(View.GONE);
						setWebView();
					}else {
						mToast.setText(getString(R.string.gamehall_network_null));
						mToast.show();
					}
				}
			});

		}else{
			welcomeView.setVisibility(View.VISIBLE);
			netErrorView.setVisibility(View.GONE);
		}		
	}

	private void setWebView(){
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // js需要启用
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);
        // createInstance has to run before getInstance.
        android.webkit.CookieSyncManager.createInstance(this);  
        android.webkit.CookieSyncManager.getInstance().startSync();
		webview.loadUrl(url);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setOnTouchListener(new View.OnTouchListener() {
			
			// Takes focus first; returning false lets the WebView still handle the touch itself.
			public boolean onTouch(View v, MotionEvent event) {
				webview.requestFocus();
				return false;
			}
		});
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// progressView stays visible until the page reports 100 percent.
				if (newProgress == 100){
					webview.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
			}
		});
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
		});

	}

}
