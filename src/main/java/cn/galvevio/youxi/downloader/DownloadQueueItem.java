/*
 * Changeable record of one queued command: the game, its current action, the action restored by a
 * pending resume, and the download id, which is -1 when none was given.
 */
package cn.galvevio.youxi.downloader;

import cn.galvevio.youxi.app.game.GameModel;

/**
 * 
 * 描述:下载队列的队列成员
 * 
 */
public class DownloadQueueItem {

	/**
	 * 是一款游戏的详情的模型数据
	 */
	public GameModel gameModel;

	/**
	 * 每个命令的Action
	 */
	public int action;

	/**
	 * 每个命令的extra Action
	 */
	public int extraAction;

	/**
	 * 该Item对应的下载任务的ID
	 */
	public long downloadId;

	public DownloadQueueItem(GameModel gameModel, int action, int extraAction,
			long downloadId) {
		this.gameModel = gameModel;
		this.action = action;
		this.downloadId = downloadId;
		this.extraAction = extraAction;
	}
}
