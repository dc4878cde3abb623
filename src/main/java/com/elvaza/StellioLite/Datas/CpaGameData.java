/*
 * Holds one immutable offer, built either from a server JSON object through fromJson or from a
 * Parcel through CREATOR, and exposes it through plain getters.
 */
package com.elvaza.StellioLite.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer from the ad server: type "mail", "browser" or anything else (install), with the
 * texts, image URL and action URL that CpaGameDialog shows and opens.
 */
public class CpaGameData implements Parcelable {

	private final int id;
	private final String type;
	private final String title;
	private final String description;
	private final String image;
	private final String action;

	public CpaGameData(int id, String type, String title, String description, String image, String action) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.description = description;
		this.image = image;
		this.action = action;
	}

	/**
	 * Every key is required: getInt and getString throw JSONException when a key is missing, so
	 * one absent field rejects the whole offer instead of leaving a field null.
	 */
	public static CpaGameData fromJson(JSONObject json) throws JSONException {
		return new CpaGameData(json.getInt("id"), json.getString("type"), json.getString("title"),
				json.getString("description"), json.getString("image"), json.getString("action"));
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return image;
	}

	public String getAction() {
		return action;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order (id, then type, title, description, image, action) must match
		// createFromParcel; the five strings share a type, so a swapped pair would not fail and
		// would only show the wrong text.
		dest.writeInt(id);
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(image);
		dest.writeString(action);
	}

	public static final Creator<CpaGameData> CREATOR = new Creator<CpaGameData>() {
		@Override
		public CpaGameData createFromParcel(Parcel in) {
			return new CpaGameData(in.readInt(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString());
		}

		@Override
		public CpaGameData[] newArray(int size) {
			return new CpaGameData[size];
		}
	};
}
