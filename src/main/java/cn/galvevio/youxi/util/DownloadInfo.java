/*
 * Holds the state of one download in plain fields: the ID, title and URL are fixed at
 * construction, and the ETag, end position and total size are filled in later through setters.
 */
package cn.galvevio.youxi.util;

/**
 * 大厅自身更新包的下载信息(Downloader 用)
 */
public class DownloadInfo {

	/** 也作通知的id */
	private int gameID;
	private String gameTitle;
	private String gameUrl;
	private String eTag;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private int gameSize;

	/**
	 * 从头开始下载：startPos、compeleteSize 为0
	 */
	public DownloadInfo(int gameID, String gameTitle, String gameUrl) {
		this.gameID = gameID;
		this.gameTitle = gameTitle;
		this.gameUrl = gameUrl;
	}

	public int getGameID() {
		return gameID;
	}

	public String getGameTitle() {
		return gameTitle;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public int getGameSize() {
		return gameSize;
	}

	public void setGameSize(int gameSize) {
		this.gameSize = gameSize;
	}
}
