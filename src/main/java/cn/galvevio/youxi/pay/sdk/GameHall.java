/*
 * Guides the user to install an APK bundled in assets, and separately syncs played-game rows from
 * a content provider into the local game database. A single shared instance holds the current
 * activity, the root check and the activity state. onCreate counts entries in SharedPreferences
 * and, depending on the config "type", shows an install dialog immediately, after a number of
 * entries, or after a delay on a Timer. Confirming the dialog calls install(), which runs
 * InstallTask off the main thread. InstallTask copies the APK, installs it through su on rooted
 * phones, and otherwise opens the system installer. onPause clears mIsActive and cancels the
 * timer, so a pending delayed dialog is dropped.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.RootUtils;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏大厅安装引导
 * 
 */
public class GameHall {

	/**
	 * Name used for every copy of the APK: the external-storage copy, and on rooted phones the
	 * private copy as well. InstallTask rebuilds the external path from this name for the
	 * installer intent.
	 */
	private static final String FILENAME = "temp.apk";
	/**
	 * Asset read by copyInstallAPK; if it cannot be opened, an IOException makes the copy report
	 * false.
	 */
	private static final String ASSETNAME = "GameHall.apk";
	/**
	 * Evaluated once, when the class loads, and reused for every copy and installer intent.
	 */
	private static final String FILEPATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	private static final String TAG = "GameHall";
	/** 判断安装环境 */
	private boolean mIsRoot = false;

	/**
	 * Single shared instance, so mIsRoot, mIsActive and mTimer are shared by every caller of
	 * getInstance.
	 */
	private static GameHall mGameHall = null;
	/** 上下文 */
	private Activity mInstance = null;
	/** 是否处于活跃状态 */
	private boolean mIsActive = false;
	/**
	 * A fresh Timer is created on each onCreate and cancelled in onPause; only config type "4"
	 * schedules work on it.
	 */
	private Timer mTimer = null;

	/**
	 * 获取GameHall单例对象
	 * 
	 * @param instance
	 * @return
	 */
	public static GameHall getInstance(Activity instance) {
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both saw null from each building an instance.
		if (mGameHall == null) {
			synchronized (GameHall.class) {
				if (mGameHall == null) {
					mGameHall = new GameHall(instance);
				}
			}
		}
		// The installer starts from the latest activity, not from one that may be gone.
		mGameHall.mInstance = instance;
		return mGameHall;
	}

	/**
	 * Private so that instances come only from getInstance; the root check therefore runs once per
	 * process.
	 */
	private GameHall(Activity instance) {
		mInstance = instance;

		// 判断手机是不是root，不同的root采取不同的解决办法
		mIsRoot = RootUtils.isRootSystem();
	}

	/**
	 * 安装功能
	 */
	public void install() {
		// 如果没有安装
		if (!InstalledUtils.isInstalled(mInstance.getApplicationContext(), "cn.galvevio.youxi")) {

			// Root is only logged here; copyInstallAPK decides between the su install and the
			// plain installer.
			if (mIsRoot) {
				Log.i(TAG, "cn.galvevio.youxi" + ", is installing, " + "the phone is rooted.");
			}

			// 防止ANR产生，用异步任务来做
			InstallTask installTask = new InstallTask();
			// A new task is built on each call because an AsyncTask instance can be executed only
			// once.
			installTask.execute();

		} else {
			Log.i(TAG, "cn.galvevio.youxi" + ", is installed.");
		}
	}

	/**
	 * 静默执行命令
	 * 
	 * @param cmd
	 * @return
	 */
	private int execRootCmdSilent(String cmd) {
		// Stays -1 if su cannot be started or any step throws, and the caller treats any value
		// other than 0 as failure.
		int result = -1;
		DataOutputStream dos = null;

		try {
			// Starts a root shell and sends it commands on its standard input rather than as
			// arguments.
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());

			dos.writeBytes(cmd + "\n");
			dos.flush();
			// Ends the shell so that waitFor returns; without this line the shell would wait for
			// more input and waitFor would block.
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			// A shell's bare "exit" returns the status of its last command, so this is the exit
			// code of the pm install command.
			result = p.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the shell's input even when exec or waitFor threw.
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 复制APK，并安装
	 * 
	 * @return
	 */
	private boolean copyInstallAPK() {
		boolean flag = false;
		AssetManager assets = mInstance.getAssets();
		try {
			// 将asset目录下的apk文件从输入流转换成字节数组
			byte[] buffer = FileUtils.toBytes(assets.open(ASSETNAME));
			// 将字节数组写入到指定的文件中去
			FileUtils.writeFile(buffer, FILEPATH, FILENAME);

			if (mIsRoot) {
				// pm installs a copy in this app's own folder, which no other app can swap.
				String privatePath = mInstance.getFilesDir().getAbsolutePath();
				FileUtils.writeFile(buffer, privatePath, FILENAME);
				String apkfile = privatePath + File.separator + FILENAME;
				String cmd = "pm install -r " + apkfile;
				// A nonzero result returns false; InstallTask then falls back to the system
				// installer, which uses the external copy.
				int result = execRootCmdSilent(cmd);
				if (result != 0) {
					Log.e(TAG, "root 下 install失败，尝试正常安装~");
					return flag;
				}
			}
			// True covers two cases: a non-rooted phone once the copy is written (the system
			// installer finishes the job), or a rooted phone whose pm install returned 0.
			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException, copyAPK error:" + ASSETNAME);
		}

		return flag;
	}

	/**
	 * 当前手机中的单机游戏和云游戏是否包含了同步过来的游戏，包含了，返回本地的该游戏；若没有包含返回null
	 * 
	 * @param localGames
	 * @param newAid
	 * @return GameModel
	 */
	private GameModel contains(ArrayList<GameModel> localGames, String newAid) {
		// A null list or a blank aid gives null, which the caller treats as a game that has not
		// been saved yet.
		if (localGames == null || StringUtils.isBlank(newAid)) {
			return null;
		}

		for (int i = 0; i < localGames.size(); i++) {
			// Linear scan that returns the first match, so each sync costs cursor rows times local
			// games.
			if (localGames.get(i).getAid().equals(newAid)) {
				// 当前手机已经保存了同步过来的游戏
				return localGames.get(i);
			}
		}

		return null;
	}

	/**
	 * 同步玩过的游戏
	 * <p>
	 * 1，本地已保存的游戏，同步过来的createTime较新时更新
	 * <p>
	 * 2，本地没有保存的游戏写入数据库（单机游戏未安装的不写入）
	 * 
	 * @param instance
	 * @param uri
	 * @return true 同步成功；false 同步失败
	 */
	public boolean syncPlayedGames(Activity instance, Uri uri) {
		// Becomes false only when the cursor is null or empty; rows skipped inside the loop still
		// leave the result true.
		boolean flag = true;
		Context context = instance.getApplicationContext();
		PlayGamesDBHelper playGamesDBHelper = PlayGamesDBHelper.getInstance(instance);

		// Rows come back newest first, ordered by createtime.
		Cursor cursor = instance.getContentResolver().query(uri, null, null, null, "createtime desc");
		if (cursor != null && cursor.getCount() > 0) {
			// 本地保存（单机游戏和云游戏）的游戏
			ArrayList<GameModel> localGameList = playGamesDBHelper.getAllGames(context);

			while (cursor.moveToNext()) {
				long createTime = 0;
				String aid = "";
				String bizid = "";
				String extid = "";
				String size = "";
				String name = "";
				String logo = "";
				String appidentity = "";
				String description = "";
				String downloadurl = "";
				String kind = "";
				String score = "";
				String promoteHelp = "";

				// If any column read throws, the fields read before it keep their values and the
				// rest keep their defaults; an aid left at "" is then skipped below.
				try {
					createTime = cursor.getLong(cursor.getColumnIndex("createtime"));
					aid = cursor.getString(cursor.getColumnIndex("aid"));
					bizid = cursor.getString(cursor.getColumnIndex("bid"));
					extid = cursor.getString(cursor.getColumnIndex("extid"));
					size = cursor.getString(cursor.getColumnIndex("size"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					logo = cursor.getString(cursor.getColumnIndex("logo"));
					appidentity = cursor.getString(cursor.getColumnIndex("appidentity"));
					description = cursor.getString(cursor.getColumnIndex("description"));
					downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
					kind = cursor.getString(cursor.getColumnIndex("kind"));
					score = cursor.getString(cursor.getColumnIndex("score"));
					promoteHelp = cursor.getString(cursor.getColumnIndex("promoteHelp"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Rows with a blank aid, or an aid of "1" or "0", are never synced.
				if (StringUtils.isBlank(aid) || "1".equals(aid) || "0".equals(aid)) {
					continue;
				}
				// 没有类型的游戏分不出单机或网游，本地表也要求类型，不同步
				if (kind == null) {
					continue;
				}

				// 判断本地是否保存了要同步的游戏
				GameModel gameModel = contains(localGameList, aid);

				// 本地已保存该游戏，比较createTime决定是否更新
				if (gameModel != null) {
					// The row updates the local copy only if its createTime is strictly newer. For
					// example, 2000 against a local 1500 updates; 1500 against 1500 only logs.
					long thereCreateTime = createTime;
					long hereCreateTime = gameModel.getCreateTime();

					// 同步过来的 createTime大于本地的
					if (thereCreateTime > hereCreateTime) {
						// An update copies score as well, while the add branch below leaves score
						// unset.
						GameModel entity = new GameModel();
						entity.setAid(aid);
						entity.setBizid(bizid);
						entity.setExtid(extid);
						entity.setSize(size);
						entity.setName(name);
						entity.setLogo(logo);
						entity.setAppidentity(appidentity);
						entity.setDescription(description);
						entity.setDownloadUrl(downloadurl);
						entity.setKind(kind);
						entity.setScore(score);
						entity.setPromoteHelp(promoteHelp);

						entity.setCreateTime(createTime);

						// 将该条数据更新
						playGamesDBHelper.update(entity);
					} else {
						Log.i(TAG, "游戏 " + name + "，当前数据库中的createTime比较新，无需同步。");
					}
				} else {
					// kind "0" is added only when the package named by appidentity is installed;
					// any other kind is always added. localGameList is read once before the loop,
					// so contains does not see a row added here when a later row has the same aid.
					if (kind.equals("0") && !InstalledUtils.isInstalled(instance.getApplicationContext(), appidentity)) {// 单机游戏没有安装
						Log.i(TAG, "游戏 " + name + "已卸载,无需同步，appidentity：" + appidentity);
						continue;
					}

					GameModel entity = new GameModel();
					entity.setAid(aid);
					entity.setBizid(bizid);
					entity.setExtid(extid);
					entity.setSize(size);
					entity.setName(name);
					entity.setLogo(logo);
					entity.setAppidentity(appidentity);
					entity.setDescription(description);
					entity.setDownloadUrl(downloadurl);
					entity.setKind(kind);
					// 新增时不保存分数
					entity.setPromoteHelp(promoteHelp);
					entity.setCreateTime(createTime);

					// 将该条数据添加到数据库中
					playGamesDBHelper.add(entity);
				}
			}

			// 释放
			cursor.close();
		} else {
			// A null or empty cursor returns false; a non-null empty cursor is still closed.
			flag = false;
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	/**
	 * Cancel does nothing; confirming starts install() on the shared instance.
	 */
	private void openDialog(final Activity instance) {
		// 弹出对话框，让用户更加主动选择
		CommonDialog dialog = new CommonDialog(instance, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete(String content) {
				// install() works through mInstance, the activity last passed to getInstance, not
				// the instance parameter of openDialog.
				mGameHall.install();
			}
		});
		dialog.show();
	}

	/**
	 * 应用程序进入该Activity，做相关处理
	 */
	public void onCreate(final Activity instance) {
		// Marks the screen active so that a delayed dialog (type "4") is allowed to show.
		this.mIsActive = true;
		this.mTimer = new Timer();

		Context context = instance.getApplicationContext();
		SharedPreferences preferences = instance.getSharedPreferences("gamehall_Config", Context.MODE_PRIVATE);
		// Counts every call to onCreate; commit writes the new value synchronously before the
		// config is checked.
		int counter = preferences.getInt("enterCounter", 0);
		final SharedPreferences.Editor editor = preferences.edit();
		counter++;
		editor.putInt("enterCounter", counter);
		editor.commit();

		// 配置文件
		HashMap<String, String> map = ClientConfigUtils.getConfig(context);
		// The config must contain "type"; values other than "2", "3" and "4" show nothing.
		String type = map.get("type");

		// Type "2" shows the dialog on every entry while storage is mounted and the hall app is
		// not installed.
		if (type.equals("2")) {// 立即安装
			if (!SDCardUtils.isMounted()) {// SDCard是否可用
				Log.i(TAG, "sdcard is not mounted.");
			} else if (!InstalledUtils.isHallInstalled(instance)) {
				this.openDialog(instance);
			}
		} else if (type.equals("3")) {// 参数配置
			// 游戏大厅是否安装
			if (!InstalledUtils.isHallInstalled(instance)) {
				if (!SDCardUtils.isMounted()) {// SDCard是否可用
					Log.i(TAG, "sdcard is not mounted.");
				} else {
					String extra = map.get("extra");

					long times = 0;
					try {
						// extra is the entry threshold; if it is blank or not a number the
						// threshold is 0, so the dialog shows on every entry. With extra "3", the
						// first two entries show nothing and the third shows the dialog.
						times = StringUtils.isBlank(extra) ? 0 : Integer.parseInt(extra);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// This value already includes the current entry, which was counted above.
					int current = preferences.getInt("enterCounter", 0);
					if (current >= times && !InstalledUtils.isHallInstalled(instance)) {
						// 弹出对话框，让用户更加主动选择
						CommonDialog dialog = new CommonDialog(instance, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {
							@Override
							public void onCancel() {
							}

							@Override
							public void onComplete(String content) {
								mGameHall.install();

								// 开始安装，计数器置为0
								editor.putInt("enterCounter", 0);
								editor.commit();
							}
						});
						dialog.show();
					}
				}
			}
		} else if (type.equals("4")) {// 延时弹出安装提示
			if (!InstalledUtils.isHallInstalled(instance)) {
				if (!SDCardUtils.isMounted()) {// SDCard是否可用
					Log.i(TAG, "sdcard is not mounted.");
				} else {
					String extra = map.get("extra");

					long time = 0;
					try {
						// extra is given in seconds and converted to milliseconds, so "5" becomes
						// 5000. A blank or invalid value gives 0, which shows the dialog at once.
						time = StringUtils.isBlank(extra) ? 0 : Long.parseLong(extra) * 1000;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A Handler built without arguments binds to the Looper of the thread that
					// calls onCreate, so the dialog is built there instead of on the Timer's
					// background thread.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// If the screen was paused when the delay ended, the dialog is skipped
							// for good; onResume does not schedule it again.
							if (!mIsActive) {
								Log.i(TAG, "现在是onPause()状态啊！！！");
							} else {
								openDialog(instance);
							}
						}
					};

					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// Only the arrival of the message matters; its what value of -1 is
							// never read.
							handler.sendEmptyMessage(-1);
						}
					};

					// Runs once after the delay; onPause cancelling mTimer drops the task if it
					// has not fired yet.
					mTimer.schedule(task, time);
				}
			}
		}
	}

	/**
	 * 应用程序回到前台
	 */
	public void onResume() {
		// Only restores the flag; any delayed dialog that was cancelled stays cancelled.
		mIsActive = true;
	}

	/**
	 * 应用程序离开/处于等待状态
	 */
	public void onPause() {
		this.mIsActive = false;

		// Cancelling makes this Timer unusable, so the next onCreate creates a new one.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * 安装流程需要的时间较长，所以采用异步任务
	 */
	private class InstallTask extends AsyncTask<Void, Void, Void> {

		/** 拷贝插件是否成功 */
		private boolean copyInstallFlag = false;

		/**
		 * Runs on a worker thread, keeping the file copy and the su wait off the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			copyInstallFlag = copyInstallAPK();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. Four outcomes: success on a rooted phone shows a toast;
			// success otherwise opens the installer; failure on a rooted phone opens the
			// installer; failure on a non-rooted phone does nothing.
			super.onPostExecute(result);

			if (copyInstallFlag) {
				if (mIsRoot) {
					Toast.makeText(mInstance, "插件安装成功", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Points the system package installer at the external copy written in
					// copyInstallAPK.
					intent.setDataAndType(Uri.fromFile(new File(FILEPATH, FILENAME)), "application/vnd.android.package-archive");
					mInstance.startActivity(intent);
				}
			} else {
				if (mIsRoot) {
					// 静默安装失败，采取另一种方式，正常安装
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(FILEPATH, FILENAME)), "application/vnd.android.package-archive");
					mInstance.startActivity(intent);
				}
			}
		}
	}

}
