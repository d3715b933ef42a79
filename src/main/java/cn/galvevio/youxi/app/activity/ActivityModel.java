/*
 * Holds one event's strings and carries them between components as a Parcelable. writeToParcel
 * writes the nine fields in a fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order. No field is checked or converted on either side.
 * id, evttype, validto and awardsJsonStr have setters but no getters.
 */
package cn.galvevio.youxi.app.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动信息: one event of the activity list (ActivityListView.adapterLoadJson), passed to the
 * list handler inside a Bundle ("list"). awardsJsonStr holds the event's raw "awards" JSON array.
 */
public class ActivityModel implements Parcelable {

	/**
	 * Every field starts as an empty string, so a model that was never filled parcels and
	 * unparcels as empty strings rather than nulls. A setter given null keeps null, and that null
	 * survives the parcel round trip.
	 */
	private String id = "";
	private String evttype = "";
	private String evtname = "";
	private String evtdesc = "";
	private String validfrom = "";
	private String validto = "";
	private String status = "";
	private String logo = "";
	private String awardsJsonStr = "";

	public ActivityModel() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field on
	 * only one side shifts every later value into the wrong field.
	 */
	private ActivityModel(Parcel in) {
		id = in.readString();
		evttype = in.readString();
		evtname = in.readString();
		evtdesc = in.readString();
		validfrom = in.readString();
		validto = in.readString();
		status = in.readString();
		logo = in.readString();
		awardsJsonStr = in.readString();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEvttype(String evttype) {
		this.evttype = evttype;
	}

	public String getEvtname() {
		return evtname;
	}

	public void setEvtname(String evtname) {
		this.evtname = evtname;
	}

	public String getEvtdesc() {
		return evtdesc;
	}

	public void setEvtdesc(String evtdesc) {
		this.evtdesc = evtdesc;
	}

	public String getValidfrom() {
		return validfrom;
	}

	public void setValidfrom(String validfrom) {
		this.validfrom = validfrom;
	}

	public void setValidto(String validto) {
		this.validto = validto;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setAwardsJsonStr(String awardsJsonStr) {
		this.awardsJsonStr = awardsJsonStr;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(evttype);
		dest.writeString(evtname);
		dest.writeString(evtdesc);
		dest.writeString(validfrom);
		dest.writeString(validto);
		dest.writeString(status);
		dest.writeString(logo);
		dest.writeString(awardsJsonStr);
	}

	public static final Parcelable.Creator<ActivityModel> CREATOR = new Parcelable.Creator<ActivityModel>() {
		@Override
		public ActivityModel createFromParcel(Parcel source) {
			return new ActivityModel(source);
		}

		@Override
		public ActivityModel[] newArray(int size) {
			return new ActivityModel[size];
		}
	};
}
