/*
 * Uploads up to two local log files in turn when the network is available. The action log first
 * gets device entries appended and is then posted; the error log is posted as it is. Each upload
 * runs only if its file exists. Each result is only written to the log, and one upload failing
 * does not stop the other.
 */
package cn.galvevio.youxi.app.mine;

import android.content.Context;

import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.stat.StatClickUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.io.File;

/**
 * 上报本地统计日志：行为日志(StatClickAgent.LOG_NAME，附设备信息)和错误日志(StatClickAgent.ERROR_NAME)。
 * 服务器接收成功后 StatClickUtils.post 删除对应文件；失败则保留，下次启动再传。
 */
public class StatThread implements Runnable {

	private static final String TAG = "StatThread";

	private Context mContext;

	public StatThread(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// Without a network it returns at once and touches no file.
		if (!NetWorkHelper.isNetAvailable(mContext)) {
			return;
		}
		String logPath = StatClickAgent.getLogPath(mContext);

		// 行为日志
		if (new File(logPath, StatClickAgent.LOG_NAME).exists()) {
			StatClickUtils.addDeviceLog(mContext, logPath, StatClickAgent.LOG_NAME);
			boolean success = StatClickUtils.post(mContext, StatClickUtils.getLogUrl(mContext, 1), logPath,
					StatClickAgent.LOG_NAME, 1);
			Log.i(TAG, "action log upload:" + success);
		}

		// 错误日志(每条已带设备信息)
		if (new File(logPath, StatClickAgent.ERROR_NAME).exists()) {
			boolean success = StatClickUtils.post(mContext, StatClickUtils.getErrorUrl(1), logPath,
					StatClickAgent.ERROR_NAME, 1);
			Log.i(TAG, "error log upload:" + success);
		}
	}
}
