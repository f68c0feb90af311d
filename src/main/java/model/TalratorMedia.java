/*
 * Base for persisted media items: it holds the id, title and two image URLs, which ORMLite stores
 * and Gson maps from the JSON keys "id", "trackName", "ImgMedium" and "ImgBig". The string
 * constants name the places a media item can come from, and Song.getSource falls back to WEB.
 */
package model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable
public abstract class TalratorMedia implements Serializable  {
	public static final String YOUTUBE = "youtube";
	public static final String SOUNDCLOUD = "soundcloud";
	public static final String WEBMP3 = "webmp3";
	public static final String WEB = "web";
	public static final String LOCAL = "local";

	public static final String DROPBOX = "DropBox";
	public static final String SKYDRIVE = "SkyDrive";
	public static final String GOOGLE_DRIVE = "GoogleDrive";
	
	public enum MediaType {AUDIO, VIDEO};
	
	private static final long serialVersionUID = -8866188441289641584L;

	@DatabaseField(columnName = "id",id=true)
	@SerializedName("id")
	protected String guid;


	@DatabaseField
	@SerializedName("trackName")
	protected String title;
	
	@DatabaseField
	@SerializedName("ImgMedium")
	protected String mediumMediaUrl;
	
	@DatabaseField
	@SerializedName("ImgBig")
	protected String mediaUrl;

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void generateGuid() {
		this.guid = UUID.randomUUID().toString();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getmediaUrl() {
		return this.mediaUrl;
	}

	/**
	 * Stores the placeholder "images/album_empty.png" as an empty string, so callers see ""
	 * instead of that path; null and every other value are stored as given.
	 */
	public void setmediaUrl(String mediaUrl) {
		if( mediaUrl != null && mediaUrl.contentEquals("images/album_empty.png") )
			this.mediaUrl = "";
		else
			this.mediaUrl=mediaUrl;
	}
	
}
