/*
 * Plain data holder with getters and setters and no logic. The Parcelable part copies the thirteen
 * string fields and createTime in one fixed order, through writeToParcel, the private Parcel
 * constructor and CREATOR. The three row-state fields live only in memory: a model rebuilt from a
 * parcel has progressbartext null, progress 0 and msgSent false, whatever the sender held.
 * progressbartext and progress have setters only, and category has no getter.
 */
package cn.galvevio.youxi.app.game;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏信息. Filled from the app server's JSON (GameInfoUtils) or from the played-games table
 * (PlayGamesDBHelper), and handed between pages as a Parcelable (extras "gameModel",
 * "webgamemodel", bundle list "list").
 * String fields start as "" so callers may call equals() on them; kind "0" is an apk game,
 * kind "1" a web game.
 * progressbartext, progress and msgSent are the list row's download-button state
 * (app.game.GameListAdapter) and are not parcelled.
 */
public class GameModel implements Parcelable {

	/**
	 * The "" defaults hold only until a setter is called. A null passed to a setter stays null and
	 * comes back as null after parcelling, so equals() on a field is sure to work only when every
	 * setter got a non-null value.
	 */
	private String aid = "";
	private String bizid = "";
	private String extid = "";
	private String name = "";
	private String logo = "";
	private String size = "";
	private String description = "";
	private String appidentity = "";
	private String downloadUrl = "";
	private String kind = "";
	private String score = "";
	private String promoteHelp = "";
	private String category = "";
	/**
	 * Starts at 0. It is the one numeric field parcelled: written with writeLong and read back
	 * with readLong as the last value.
	 */
	private long createTime;

	// list row state, not parcelled
	private String progressbartext;
	private int progress;
	private boolean msgSent;

	public GameModel() {
	}

	/**
	 * Must read in the same order writeToParcel writes, strings first and the long last. A
	 * mismatch shifts values into the wrong fields without any error.
	 */
	private GameModel(Parcel in) {
		aid = in.readString();
		bizid = in.readString();
		extid = in.readString();
		name = in.readString();
		logo = in.readString();
		size = in.readString();
		description = in.readString();
		appidentity = in.readString();
		downloadUrl = in.readString();
		kind = in.readString();
		score = in.readString();
		promoteHelp = in.readString();
		category = in.readString();
		createTime = in.readLong();
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getBizid() {
		return bizid;
	}

	public void setBizid(String bizid) {
		this.bizid = bizid;
	}

	public String getExtid() {
		return extid;
	}

	public void setExtid(String extid) {
		this.extid = extid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAppidentity() {
		return appidentity;
	}

	public void setAppidentity(String appidentity) {
		this.appidentity = appidentity;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPromoteHelp() {
		return promoteHelp;
	}

	public void setPromoteHelp(String promoteHelp) {
		this.promoteHelp = promoteHelp;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setProgressbartext(String progressbartext) {
		this.progressbartext = progressbartext;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Row-state flag read back by the list. Because it is not parcelled, a model passed to another
	 * page starts with it false.
	 */
	public boolean isMsgSent() {
		return msgSent;
	}

	public void setMsgSent(boolean msgSent) {
		this.msgSent = msgSent;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aid);
		dest.writeString(bizid);
		dest.writeString(extid);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(size);
		dest.writeString(description);
		dest.writeString(appidentity);
		dest.writeString(downloadUrl);
		dest.writeString(kind);
		dest.writeString(score);
		dest.writeString(promoteHelp);
		dest.writeString(category);
		dest.writeLong(createTime);
	}

	public static final Parcelable.Creator<GameModel> CREATOR = new Parcelable.Creator<GameModel>() {
		@Override
		public GameModel createFromParcel(Parcel source) {
			return new GameModel(source);
		}

		@Override
		public GameModel[] newArray(int size) {
			return new GameModel[size];
		}
	};
}
