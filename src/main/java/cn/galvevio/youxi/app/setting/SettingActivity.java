/*
 * Builds the settings screen at runtime from groups of drawable and string id pairs, one inflated
 * row per pair, and routes row taps by a tag made from the group index and row index. The SDK-mode
 * flag, read once in onCreate, decides whether the first group has one row or two. That choice
 * shifts the child positions of every later row, and setAccountView depends on it to find the
 * account row. The account row text follows the login state: it is refreshed in onResume, and also
 * whenever the weibo broadcast arrives between onStart and onStop. Taps open web pages, dialogs or
 * the game update screen, submit feedback, or log the user in or out.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.ui.customdialog.FeedbackDialog;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 系统设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "SettingActivity";
	
	private Activity mInstance = null;
	private Context mContext = null;
	private LayoutInflater mInflater;
	private RelativeLayout gamehall_setting_item;
	private LinearLayout container;
	
	/**
	 * Must equal the number of groups added to itemList: the background logic treats group
	 * groupCnt-1 as the single-row account group, so adding or removing a group means updating
	 * this value.
	 */
	private int groupCnt = 4;
	
	boolean isSDKMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_setting);
		mInstance = this;
		mContext = getApplicationContext();
		
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.gamehall_setting_headerview);

		TextView tv = (TextView)findViewById(R.id.gamehall_pagename);
		tv.setText("设置");
		
		ImageButton leftButton = (ImageButton)frameLayout.findViewById(R.id.gamehall_leftBtn);
		leftButton.setOnClickListener(this);
		leftButton.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		leftButton.setVisibility(View.VISIBLE);

		mInflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each entry is one group, and each row within a group is a pair of {drawable id, string
		// id}.
		ArrayList<int[][]> itemList = new ArrayList<int[][]>(groupCnt);
		
		isSDKMode = CommonUtils.isSDKMode(mContext);
		
		// In SDK mode the first group holds only the download row; otherwise it holds the update
		// row and the download row, in that order.
		if(isSDKMode){
			int[][] updateGroup = {{R.drawable.gamehall_icon_download,R.string.gamehall_icon_download}};
			itemList.add(updateGroup);
		}else{
			int[][] updateGroup = {{R.drawable.gamehall_icon_update,R.string.gamehall_icon_update}
			,{R.drawable.gamehall_icon_download,R.string.gamehall_icon_download}
			};
			itemList.add(updateGroup);
		}
		
		int[][] officialGroup =  {{R.drawable.gamehall_icon_weibo,R.string.gamehall_icon_weibo}
		,{R.drawable.gamehall_icon_web,R.string.gamehall_icon_web}
		};
		
		int[][] infoGroup = 
	       {
			   {R.drawable.gamehall_icon_opinion,R.string.gamehall_icon_opinion}
			,{R.drawable.gamehall_icon_cooperation,R.string.gamehall_icon_cooperation}
			,{R.drawable.gamehall_icon_about,R.string.gamehall_icon_about}
	       };
		int[][] accountGroup = {{R.drawable.gamehall_icon_account,R.string.gamehall_icon_account}};
		
		itemList.add(officialGroup);
		itemList.add(infoGroup);
		itemList.add(accountGroup);
		
		container = (LinearLayout)findViewById(R.id.gamehall_settingcontainer);
		// Rows are appended in order, so a row's child index is its running count. Without SDK
		// mode: group 0 is children 0-1, group 1 is 2-3, group 2 is 4-6 and the account row is 7.
		// In SDK mode, every index after the first shifts down by one, so the account row is 6.
		for(int i=0;i<itemList.size();i++){

			int[][] group = itemList.get(i);
			for(int j=0;j<group.length;j++){
				// Inflating with a null parent drops the row's own layout_ attributes. addView
				// then gives it the container's default LinearLayout params, which is why the cast
				// below holds.
				gamehall_setting_item = (RelativeLayout)mInflater.inflate(R.layout.gamehall_setting_item, null);
				container.addView(gamehall_setting_item);
				
				ImageView gamehall_settingimage = (ImageView)gamehall_setting_item.findViewById(R.id.gamehall_settingimage);
				TextView gamehall_settingtext = (TextView)gamehall_setting_item.findViewById(R.id.gamehall_settingtext);
				
				gamehall_settingimage.setBackgroundResource(group[j][0]);
				gamehall_settingtext.setText(getString(group[j][1]));
				
				// params is the object the container holds, so the margins set below take effect
				// at the next layout pass without calling setLayoutParams again.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gamehall_setting_item.getLayoutParams();
				// The first row of each group gets a 20px gap above it. A single-row group,
				// meaning the account group and the first group in SDK mode, uses the account
				// background. Other first rows use bg1, last rows use bg2 and middle rows use bg3.
				// A one-row group always takes this branch, so it never gets bg2.
				if(j==0){
					params.topMargin = 20;
					
					if(i==groupCnt-1){
						gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_accountbg_selector);
					}else if(i==0){
						if(isSDKMode){
							gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_accountbg_selector);
						}else{
							gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_settingbg1_selector);
						}
					}else{
						gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_settingbg1_selector);
					}
				}else if(j==group.length-1){
					gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_settingbg2_selector);
				}else{
					gamehall_setting_item.setBackgroundResource(R.drawable.gamehall_settingbg3_selector);
				}
				
				// For example, group 2 row 1 gets tag "21". onClick matches these strings, which
				// stay unambiguous only while both indices are single digits.
				gamehall_setting_item.setTag(i+""+j);
				gamehall_setting_item.setOnClickListener(this);
				params.leftMargin = 10;
				params.rightMargin = 10;
			}
			
		}
		
	}
	
	private WeiboReceiver weiboReceiver = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is registered on every start and paired with the unregister in onStop,
		// so broadcasts only update the views while the activity is started.
		weiboReceiver = new WeiboReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(AppConfig.BROADCAST_GAMEHALL_WEIBO);
		registerReceiver(weiboReceiver,myIntentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
		// That case is ignored so that stopping never fails.
		try {
			unregisterReceiver(weiboReceiver);
		} catch (IllegalArgumentException e) {}
		
		getBaseApplication().cancelToast();
	}
	
	class WeiboReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			initLoginView();
			setAccountView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoginView();
		setAccountView();
	}
	
	/**
	 * Finds the account row by its fixed child index, 6 in SDK mode or 7 otherwise, matching the
	 * order rows were added. getChildAt returns null for an index out of range, hence the null
	 * check.
	 */
	private void setAccountView(){
		View accountView = null;
		if(isSDKMode){
			accountView = container.getChildAt(6);
		}else{
			accountView = container.getChildAt(7);
		}
		
		if(accountView!=null){
			TextView accountText = (TextView)accountView.findViewById(R.id.gamehall_settingtext);
			if(Wyx.getInstance().isLogin(mContext)){
				accountText.setText("注销微博登录");
			}else{
				accountText.setText("绑定微博帐号");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The header back button is matched by id. Every other click comes from a generated row
		// and is routed by the tag set in onCreate.
		if(v.getId() == R.id.gamehall_leftBtn){
			this.finish();
		}else{
			String tag = v.getTag().toString();
			// Tag "00" means different rows by mode: in SDK mode it is the download row and opens
			// the update screen. Otherwise it is the update check, which runs only when the
			// network is available and shows a toast if it is not.
			if(tag.equals("00")){
				if(isSDKMode){
					Log.e(TAG, "点击了游戏升级");
					Intent intent = new Intent();
					intent.setClass(this, GameUpdateActivity.class);
					startActivity(intent);
				}else{
					Log.e(TAG, "点击了检查更新");
					if(NetWorkHelper.isNetAvailable(mContext)){
						getNewVersions(mInstance);
					}else{
						Toast.makeText(mContext, R.string.gamehall_network_null, Toast.LENGTH_LONG).show();
					}
				}
			}
			// "01" is generated only without SDK mode, where it is the download row.
			if(tag.equals("01")){
				Log.e(TAG, "点击了游戏升级");
				Intent intent = new Intent();
				intent.setClass(this, GameUpdateActivity.class);
				startActivity(intent);
			}
			// Both rows of group 1 start CommonWebViewActivity, passing "title" and "url" extras,
			// which that activity reads in setUrl.
			if(tag.equals("10")){
				Log.e(TAG, "点击了官方微博");
				Intent intent = new Intent();
				intent.putExtra("title", "官方微博");
				intent.putExtra("url", "http://social.example/u/1000000000");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
			}
			if(tag.equals("11")){
				Log.e(TAG, "点击了官方网站");
				
				Intent intent = new Intent();
				intent.putExtra("title", "官方网站");
				intent.putExtra("url", "http://games.example");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
				
			}
			if(tag.equals("20")){

				Log.e(TAG, "点击了意见反馈");
				FeedbackDialog dialog = new FeedbackDialog(SettingActivity.this, new FeedbackDialog.CallBack() {

					@Override
					public boolean isValidated(String input) {
						
						if(StringUtils.isBlank(input)){
							Toast.makeText(mContext, "您好像什么都没有写~", Toast.LENGTH_SHORT).show();
						}else if(input.length()>100){
							Toast.makeText(mContext, "您填写的建议太多了哦~", Toast.LENGTH_SHORT).show();
						}else if(!mWyx.isLogin(mContext)){
							Toast.makeText(mContext, "您还没有登录哦~", Toast.LENGTH_SHORT).show();
							mWyx.authorize(mInstance, new AuthDialogListener());
						}else{
							return true;
						}
						
						return false;
					}

					@Override
					public void onComplete(String input) {
						
						PackageInfo info = PhoneUtils.getPackageInfo(mInstance);
						
						// Spaces are removed from the user text here. The whole message is
						// stripped again below, which also removes spaces from the manufacturer,
						// model and release strings; a model name containing a space is sent with
						// it squeezed out.
						String inputText = input.replaceAll(" ", "");
						
						StringBuffer sb = new StringBuffer();
						sb.append("@手机微游戏");
						sb.append("#微游戏Android版意见反馈#");
						sb.append("版本："+info.versionName);
						sb.append("，"+Build.MANUFACTURER);
						sb.append("、");
						sb.append(Build.MODEL);
						sb.append("，系统：");
						sb.append(Build.VERSION.RELEASE);
						sb.append("————");
						sb.append(inputText);
						
						String feed = sb.toString().replace(" ", "");
						
						// The listener shows its results through runOnUiThread, so it can report
						// from whichever thread calls it back.
						mWyx.sendFeed(feed,0,new WyxAsyncRunner.ResponseListener(){

							@Override
							public void onComplete(String response) {
								
								// A blank response is a failure. A JSON reply with "error_code"
								// shows its "error" text, or the generic failure text if that is
								// blank. Any other reply counts as success.
								if(!StringUtils.isBlank(response)){
									JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
									if(jsonObj.has("error_code")){
										String error = JSONUtils.getString(jsonObj, "error");
										if(StringUtils.isBlank(error)){
											showToast("提交意见反馈失败~");
										}else{
											showToast(error);
										}
									}else{
										showToast("您的意见反馈已提交，谢谢~");
									}
								}else{
									showToast("提交意见反馈失败~");
								}
							}

							@Override
							public void onFail(Exception e) {
								showToast("提交意见反馈失败~");
							}
							
							private void showToast(final String toast){
								SettingActivity.this.mInstance.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
									}
									
								});
							}
							
						});
						
					}

					@Override
					public void onCancel() {}
					
				});
				dialog.show();
				
			}
			// Tag "21" is the cooperation row, which opens an information dialog with no callback.
			if(tag.equals("21")){
				Log.e(TAG, "点击了诚邀合作");
				CommonDialog dialog = new CommonDialog(SettingActivity.this
						,R.layout.gamehall_aboutme_dialog
						,getString(R.string.gamehall_connect_txt)
						,null);
				dialog.show();
			}
			// Tag "22" is the about row: the version string from resources is formatted into the
			// about text.
			if(tag.equals("22") ){ //关于
				String versionName = getString(R.string.gamehall_version_text);

				CommonDialog dialog = new CommonDialog(SettingActivity.this
						,R.layout.gamehall_aboutme_dialog
						,getString(R.string.gamehall_aboutme_txt,versionName)
						,null);
				dialog.show();
			}
			if(tag.equals("23")) {//关于 
				Log.e(TAG, "点击了关于");
				String versionName = getString(R.string.gamehall_version_text);
				CommonDialog dialog = new CommonDialog(SettingActivity.this
						,R.layout.gamehall_aboutme_dialog
						,getString(R.string.gamehall_aboutme_txt,versionName)
						,null);
				dialog.show();
			}if(tag.equals("30")) {
				Log.e(TAG, "点击了账号切换");
				if(Wyx.getInstance().isLogin(mContext)){
					CommonDialog dialog = new CommonDialog(SettingActivity.this
							,R.layout.gamehall_confirm_dialog
							,"是否注销当前帐号？"
							,new CommonDialog.CallBack(){

						@Override
						public void onComplete(String input) {
							// Logging out clears the cookies and every key in the "userInfo"
							// preferences. commit writes synchronously, so the views refreshed
							// next already see the logged-out state.
							WyxUtil.clearCookies(mContext);
							SharedPreferences preferences = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.clear();
							editor.commit();
							initLoginView();
							setAccountView();
						}

						@Override
						public void onCancel() {}
						
					});
					dialog.show();
				}else{
					mWyx.authorize(mInstance, new BaseActivity.AuthDialogListener());
				}
			}
		}
	}



}
