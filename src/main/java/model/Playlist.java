/*
 * Playlist entity that ORMLite stores with its id and title, which Gson reads from the JSON keys
 * "playlistID" and "playlistName". Its songs collection is filled by ORMLite from Song rows whose
 * "playlist" column points at this playlist's id, while the image URL and item count have no
 * database annotation and live only in memory.
 */
package model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable
public class Playlist implements Serializable {
	private static final long serialVersionUID = 5476164788121899734L;

	@DatabaseField(columnName = "id",id=true)
	@SerializedName("playlistID")
	protected String guid;

	@DatabaseField
	@SerializedName("playlistName")
	protected String title;
	
	private String imgurl;
	private int nbItems;
	
	@ForeignCollectionField
	private ForeignCollection<Song> songs;
	

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * Replaces any existing id with a random UUID string; call it before the first save, since the
	 * id column is the primary key.
	 */
	public void generateGuid() {
		this.guid = UUID.randomUUID().toString();
	}

	public String toString() {
		String ret = "Song = ";
		ret += " GUID = " + this.getGuid() + " ";
		ret += " Title = " + this.getTitle() + " ";
		return ret;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public ForeignCollection<Song> getSongs() {
		return this.songs;
	}
	
	public void setSongs(ForeignCollection<Song> songs) {
		this.songs = songs;
	}

	public String getImgUrl() {
		return this.imgurl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgurl = imgUrl;
	}

	public int getNbItems() {
		return nbItems;
	}

	public void setNbItems(int nbItems) {
		this.nbItems = nbItems;
	}
}
