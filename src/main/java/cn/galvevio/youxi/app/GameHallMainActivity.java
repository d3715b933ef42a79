/*
 * Hosts four tab screens in one container view: each tab's activity is started through the
 * LocalActivityManager under the id "tab" plus its index, and that activity's decor view is
 * swapped into the container. onCreate fills the tab list, chooses the start tab from plugin mode,
 * network and SDK mode, wires up the radio buttons, and submits startup tasks to a one-thread
 * pool. Those tasks report back through the handler, which either offers to install the hall or
 * offers a version update. The static fields let other classes call setTab, focusTab and
 * setContainerView, which work only after onCreate has run. Pressing back twice within two seconds
 * exits the app.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.activity.WelcomeActivity;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.mine.ConfigDownloadThread;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.app.mine.PlayedGameSyncThread;
import cn.galvevio.youxi.app.mine.StatThread;
import cn.galvevio.youxi.app.setting.VersionCheckThread;
import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏大厅主页面
 */
public class GameHallMainActivity extends ActivityGroup {

	/**
	 * Static and public so other classes can reach the tab bar; it is assigned in onCreate.
	 */
	public static RadioGroup mainTab = null;
	private static LocalActivityManager localActivityManager = null;
	private static LinearLayout mainTabContainer = null;
	private static Intent mainTabIntent = null;

	/**
	 * The list is static; fillTabs refills it on each onCreate, so it always holds the four tabs.
	 */
	private static List<Class<?>> mTabActivitys = new ArrayList<Class<?>>();

	// 主页下标
	private int mInitPageIndex = 0;

	// 退出时的时间
	private long mClickTime = 0;
	private Context mContext;
	private Toast toast;
	private int tabSize;

	private boolean isSDKMode = false;

	/**
	 * Static so the static methods have a context; it holds the most recently created instance.
	 */
	private static Activity mInstance;

	/**
	 * A single thread runs the startup tasks one at a time, in the order they were submitted.
	 */
	private ExecutorService mThreadPool = null;

	/**
	 * The last checked tab button, recorded by the check-change listener; focusTab clicks it
	 * again.
	 */
	private static RadioButton radioButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gamehall_main_tab_frame);
		// fillTabs must come before initTab, which reads the list's size and classes.
		fillTabs();
		this.mInstance = this;
		mContext = getApplicationContext();

		mThreadPool = Executors.newFixedThreadPool(1);
		// 判断appmarket和游戏模块的模式
		isSDKMode = CommonUtils.isSDKMode(mContext);

		toast = Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);

		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTabContainer = (LinearLayout) findViewById(R.id.main_tab_container);

		// 设置Tab显示内容
		initPageIndex();
		// initPageIndex above reads mContext and isSDKMode, both set earlier. initTab needs
		// mainTab and mInitPageIndex to be set already.
		initTab();

		if (isSDKMode) {
			mThreadPool.submit(new ConfigDownloadThread(this, hanlder));
		}
		mThreadPool.submit(new PlayedGameSyncThread(this));

		// 添加上报数据
		mThreadPool.submit(new StatThread(mContext));

		// 检测更新
		if (!isSDKMode) {
			// The update check is submitted only outside SDK mode, and only if the network is up
			// at creation time.
			if (NetWorkHelper.isNetAvailable(mContext)) {
				mThreadPool.submit(new VersionCheckThread(mContext, hanlder));
			}
		}
	}

	/**
	 * Created on the main thread, so the dialogs are shown there. A message with isConfig true
	 * goes to the install branch; any other message is treated as an update that carries
	 * downloadurl and versionName.
	 */
	private Handler hanlder = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();

			boolean isConfig = bundle.getBoolean("isConfig", false);
			if (isConfig) {
				// 安装插件
				final GameHall mGameHall = GameHall.getInstance(mInstance);
				String type = (String) ClientConfigUtils.getConfig(mContext).get("type");
				// Only config type "1" goes on. The install dialog then appears only if the SD
				// card is mounted and the hall is not installed, and cancelling it does nothing.
				if (type.equals("1")) {
					if (!SDCardUtils.isMounted()) {
						Log.i("GameHall", "sdcard is not mounted.");
						return;
					}
					if (!InstalledUtils.isHallInstalled(mInstance)) {
						final CommonDialog dialog = new CommonDialog(mInstance, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {

							public void onComplete(String result) {
								mGameHall.install();
							}

							public void onCancel() {
							}
						});
						dialog.show();
					}
				}
			} else {
				// 版本更新
				final String downloadurl = bundle.getString("downloadurl");
				String versionName = bundle.getString("versionName");
				final String appName = mContext.getString(R.string.gamehall_app_name);
				String message = GameHallMainActivity.this.getString(R.string.gamehall_version_message, versionName);
				CommonDialog dialog = new CommonDialog(GameHallMainActivity.this, R.layout.gamehall_confirm_dialog, message, "更新", "取消", new CommonDialog.CallBack() {
					public void onComplete(String result) {
						VerUpdateUtils.startDownload(GameHallMainActivity.this, appName, downloadurl);
					}
					public void onCancel() {
						
					}
				});
				dialog.show();
			}
		}
	};

	/**
	 * Assumes the tab bar's first tabSize children are RadioButtons. A click uses the button's
	 * position in the group, not its view id, to pick the tab id, the activity and the page id:
	 * the third button (index 2) starts "tab2" with WelcomeActivity and reports the third entry of
	 * gamehall_pages.
	 */
	private void initTab() {
		tabSize = mTabActivitys.size();
		for (int i = 0; i < tabSize; i++) {
			RadioButton tabView = (RadioButton) mainTab.getChildAt(i);
			tabView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = mainTab.indexOfChild(v);
					setContainerView("tab" + index, mTabActivitys.get(index));
					
					String[] pages = StringUtils.split(getString(R.string.gamehall_pages), ",");
					LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
					itemMap.put("type", "location");
					itemMap.put("pageId", pages[index]);
					itemMap.put("columnId", "");
					itemMap.put("locationId", "");
					itemMap.put("currentTime", DateUtils.getCurrentTime());
					itemMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
					StatClickAgent.onEvent(mContext, itemMap);
					
				}
			});
		}
		((RadioButton) mainTab.getChildAt(mInitPageIndex))
				.setChecked(true);

		// The start tab is checked before this listener is set, so radioButton stays null until a
		// later change, and until then focusTab does nothing.
		mainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				radioButton = (RadioButton) findViewById(checkedId);
			}
		});

		// This must be set before the setContainerView call below, which starts the tab activity
		// through it.
		localActivityManager = getLocalActivityManager();
		setContainerView("tab" + mInitPageIndex, mTabActivitys.get(mInitPageIndex));
	}

	/**
	 * performClick runs the button's click listener again, which reloads that tab and sends its
	 * location event once more.
	 */
	public static void focusTab() {
		if (radioButton != null) {
			radioButton.performClick();
		}
	};

	/**
	 * The container's old view is removed first, so only one tab's decor view is shown at a time.
	 * The LocalActivityManager keys activities by the id passed in.
	 */
	public static void setContainerView(String id, Class<?> activity) {
		mainTabContainer.removeAllViews();
		mainTabIntent = new Intent(mInstance, activity);
		View decorView = localActivityManager.startActivity(id, mainTabIntent)
				.getDecorView();
		decorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mainTabContainer.addView(decorView);
		// This runs after addView, so the new views are attached when the layout is requested.
		relayout(decorView);
	}

	/**
	 * A page that was off the window missed its lists' refreshes (a list stops listening to its
	 * adapter while detached): lays all its views out again so the rows show the downloads as now.
	 */
	private static void relayout(View view) {
		view.requestLayout();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				relayout(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void fillTabs() {
		mTabActivitys.clear();
		// 首页
		mTabActivitys.add(HomeMainActivity.class);
		// 游戏
		mTabActivitys.add(GameMainActivity.class);
		// 插件
		mTabActivitys.add(WelcomeActivity.class);
		// 我的 
		mTabActivitys.add(MineActivity.class);
	}

	/**
	 * Plugin mode opens tab 3. Otherwise, with the network up, SDK mode opens tab 3 and normal
	 * mode opens tab 0; with no network it opens tab 3. So tab 0 is chosen only for non-plugin,
	 * non-SDK starts with the network up.
	 */
	private void initPageIndex() {
		boolean isPluginMode = CommonUtils.isPluginMode(mContext);
		if (isPluginMode) {
			mInitPageIndex = 3;
		} else {
			boolean isNetAvailable = NetWorkHelper.isNetAvailable(mContext);
			if (isNetAvailable) {
				if (isSDKMode) {
					mInitPageIndex = 3;
				} else {
					mInitPageIndex = 0;
				}
			} else {
				mInitPageIndex = 3;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The start tasks' pool ends with the screen that made it.
		mThreadPool.shutdown();
		super.onDestroy();
	}

	/**
	 * Only back-key ACTION_DOWN events count. Because mClickTime starts at 0, the first press
	 * always shows the toast and is consumed. Example: a press at t=0 shows the toast, a press at
	 * 1500 ms calls exit, but a press at 2500 ms would show the toast again. After exit the event
	 * is still passed to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - mClickTime) >= 2000) {
					toast.show();
					mClickTime = currentTime;
					return false;
				}

				// 退出程序
				BaseApplication app = (BaseApplication) getApplication();

				app.exit(this);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * If isopenSetting is true, the no-network toast is shown and settings are opened before the
	 * tab changes. index must be between 0 and 3.
	 */
	public static void setTab(int index, boolean isopenSetting) {

		if (isopenSetting) {
			Toast.makeText(mInstance, mInstance.getString(R.string.gamehall_network_null), Toast.LENGTH_LONG).show();
			CommonUtils.openSetting(mInstance);
		}
		((RadioButton) mainTab.getChildAt(index)).setChecked(true);
		setContainerView("tab" + index, mTabActivitys.get(index));
	}

}
