/*
 * Shows the installed games that have updates, or a no-network page when the device is offline.
 * Each onResume runs checkNetWork, which switches between the two views. When there is a
 * connection and the offline page was the last one shown, it sets the title bar and builds the
 * list request. It then replaces any earlier GameUpdateListView in the container and shows either
 * the new list or a "暂无更新" text. The offline page's refresh button repeats that build once the
 * network is back, and onDestroy releases the list view's loaders.
 */
package cn.galvevio.youxi.app.gameupdate;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;

public class GameUpdateActivity extends BaseActivity implements View.OnClickListener{
	private ViewGroup mNoNetworkView;
	private ViewGroup mWapperView;
	/**
	 * Starts true, so the first resume with a network builds the list; later resumes with a
	 * network find it false and leave the existing list alone.
	 */
	private boolean lasttimeisnonetpage = true; //用于监听页面由无网络切换到有网络的状态
	private RelativeLayout container;
	/**
	 * Replaced on each rebuild and destroyed in onDestroy; it stays null until a rebuild runs.
	 */
	GameUpdateListView gameUpdateListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gamehall_gameupdate);
		mNoNetworkView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		mWapperView = (ViewGroup) findViewById(R.id.gamehall_mainview);
		container = (RelativeLayout) findViewById(R.id.gamehall_gamelist_container);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkNetWork();
	}

	/**
	 * 检测有无网络并切换页面
	 */
	private void checkNetWork() {
		boolean isNetAvailable = NetWorkHelper.isNetAvailable(this);
		if(!isNetAvailable){
			mWapperView.setVisibility(View.GONE);
			mNoNetworkView.setVisibility(View.VISIBLE);
			//设置当前页面是无网络页面,用于按钮监听事件判断
			lasttimeisnonetpage = true;
			//点击无网络页面的刷新按钮
			Button buttn = (Button) mNoNetworkView.findViewById(R.id.button2);
			// Set again on every offline resume; the new listener replaces the earlier one, so a
			// click rebuilds only once.
			buttn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This rebuild repeats the branch taken in checkNetWork when the network comes
					// back, so a change to one must be made to both.
					if(NetWorkHelper.isNetAvailable(GameUpdateActivity.this)){
						mWapperView.setVisibility(View.VISIBLE);
						mNoNetworkView.setVisibility(View.GONE);
										
						//设置当前页面不是无网络页面,用于按钮监听事件判断
						lasttimeisnonetpage = false;
						
						TextView gamehall_pagename =(TextView) findViewById(R.id.gamehall_pagename);
						gamehall_pagename.setText(getString(R.string.gamehall_gameupdate_title));
						
						ImageButton leftButton = (ImageButton) findViewById(R.id.gamehall_leftBtn);
						Button rightButton = (Button) findViewById(R.id.gamehall_rightBtn);
						leftButton.setOnClickListener(GameUpdateActivity.this);
						leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gamehall_title_back_btn));
						leftButton.setVisibility(View.VISIBLE);
						rightButton.setVisibility(View.INVISIBLE);
						
						CacheConfig config = new CacheConfig("http://games.example/appsvc/appsvc.php");
						config.addParams("bid", AppConfig.BID_HALL);
						config.addParams("cmd", "getlist");
						config.addParams("d",WyxUtil.getDeviceId(GameUpdateActivity.this));
						config.addParams("type", AppConfig.GAME_LIST_TYPE_MORDER);
						config.addParams("channel_id", PhoneUtils.getChannelID(GameUpdateActivity.this));
						
						// A list shown before is replaced, not stacked beside the new one.
						if (gameUpdateListView != null) {
							gameUpdateListView.destroy();
						}
						container.removeAllViews();
						gameUpdateListView = new GameUpdateListView(GameUpdateActivity.this,config);
						
						// listIsEmpty is decided in the constructor from the installed packages
						// alone, before any server response, so with no known game installed no
						// request objects are set up and only the text is shown.
						if(gameUpdateListView.listIsEmpty()){
							TextView empty = new TextView(GameUpdateActivity.this);
							empty.setText("暂无更新");
							container.addView(empty);
							// Read after addView because the RelativeLayout supplies default
							// RelativeLayout params at that point; before addView the view has
							// none and this would be null.
							RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) empty.getLayoutParams();
							param.addRule(RelativeLayout.CENTER_IN_PARENT);
							param.topMargin=30;
							
						}else{
							container.addView(gameUpdateListView);				
							}
					}else{
						Toast.makeText(GameUpdateActivity.this, getString(R.string.gamehall_network_null),Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
		}else if(lasttimeisnonetpage){
			mWapperView.setVisibility(View.VISIBLE);
			mNoNetworkView.setVisibility(View.GONE);
			lasttimeisnonetpage = false;
			
			TextView gamehall_pagename =(TextView) findViewById(R.id.gamehall_pagename);
			gamehall_pagename.setText(getString(R.string.gamehall_gameupdate_title));
			
			ImageButton leftButton = (ImageButton) findViewById(R.id.gamehall_leftBtn);
			Button rightButton = (Button) findViewById(R.id.gamehall_rightBtn);
			leftButton.setOnClickListener(this);
			leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gamehall_title_back_btn));
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			
			CacheConfig config = new CacheConfig("http://games.example/appsvc/appsvc.php");
			config.addParams("bid", AppConfig.BID_HALL);
			config.addParams("cmd", "getlist");
			config.addParams("d",WyxUtil.getDeviceId(GameUpdateActivity.this));
			config.addParams("type", AppConfig.GAME_LIST_TYPE_MORDER);
			config.addParams("channel_id", PhoneUtils.getChannelID(this));
			// A list shown before is replaced, not stacked beside the new one.
			if (gameUpdateListView != null) {
				gameUpdateListView.destroy();
			}
			container.removeAllViews();
			gameUpdateListView = new GameUpdateListView(GameUpdateActivity.this,config);
			
			if(gameUpdateListView.listIsEmpty()){
				TextView empty = new TextView(GameUpdateActivity.this);
				empty.setText("暂无更新");
				container.addView(empty);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) empty.getLayoutParams();
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				param.topMargin=30;
				
			}else{
				container.addView(gameUpdateListView);				
				}			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// Null when no list was ever built, for example if the activity stayed on the offline
		// page.
		if(gameUpdateListView!=null){
			gameUpdateListView.destroy();
		}
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The title bar's back button is the only view registered with this listener; it closes
		// the page.
		if(v.getId() == R.id.gamehall_leftBtn){
			GameUpdateActivity.this.finish();
		}
		
	}
}
