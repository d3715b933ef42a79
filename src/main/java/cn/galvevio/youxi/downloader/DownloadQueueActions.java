/*
 * Integer codes for the commands DownloadQueue accepts and for an empty worker slot, with a name
 * lookup used in log lines.
 */
package cn.galvevio.youxi.downloader;

/**
 * 
 * 定义下载队列相关的常量
 * 
 */
public class DownloadQueueActions {

	public static final int INITIALIZEACTION = 0;
	public static final int STARTDOWNLOADACTION = 1;
	public static final int PAUSEDOWNLOADACTION = 2;
	public static final int RESTARTDOWNLOADACTION = 3;
	public static final int RESUMEDOWNLOADACTION = 4;
	public static final int PENDINGPAUSEACTION = 6;
	public static final int PENDINGRESUMEACTION = 7;
	public static final int CANCELDOWNLOAD = 8;

	/**
	 * Codes without a case, CANCELDOWNLOAD and INITIALIZEACTION among them, all map to
	 * "INITIALIZEACTION", so logs show a cancel under that name.
	 */
	public static String getActionName(int action) {
		String actionname = null;

		switch (action) {
		case STARTDOWNLOADACTION:
			actionname = "STARTDOWNLOADACTION";
			break;
		case PAUSEDOWNLOADACTION:
			actionname = "PAUSEDOWNLOADACTION";
			break;
		case RESTARTDOWNLOADACTION:
			actionname = "RESTARTDOWNLOADACTION";
			break;
		case RESUMEDOWNLOADACTION:
			actionname = "RESUMEDOWNLOADACTION";
			break;
		case PENDINGPAUSEACTION:
			actionname = "PENDINGPAUSEACTION";
			break;
		case PENDINGRESUMEACTION:
			actionname = "PENDINGRESUMEACTION";
			break;
		default:
			actionname = "INITIALIZEACTION";
			break;
		}

		return actionname;
	}

}
