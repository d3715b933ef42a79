/*
 * Shows the splash layout while a background thread waits one second and then opens the main hall
 * screen. Outside plugin mode, it adds a home-screen shortcut if one is missing.
 */
package cn.galvevio.youxi.app;

import android.content.Intent;
import android.os.Bundle;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.CommonUtils;

public class LauncherActivity extends BaseActivity {

	private final static long SLEEP_TIME = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加载欢迎页
		setContentView(R.layout.gamehall_launcher);

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// This runs in finally, so the main screen opens even if the sleep is
					// interrupted. It is called on the background thread.
					nexePage();
				}
			}
		};
		thread.start();

		// 非插件模式
		boolean mIsPluginMode = CommonUtils.isPluginMode(this);
		if (!mIsPluginMode) {
			// 是否有快捷方式
			boolean exist = CommonUtils.hasShortcut(this);
			if (!exist) {
				CommonUtils.addShortcut(this);
			}
		}
	}

	private void nexePage() {
		finish();
		Intent intent = new Intent();
		intent.setClass(this, GameHallMainActivity.class);
		startActivity(intent);
	}
}
