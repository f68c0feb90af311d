/*
 * Persisted track that adds its artist, duration, data URIs, source name, media type and play
 * statistics to the shared media fields. Gson fills artist and duration from JSON, convertLength
 * turns the duration from seconds into display text, and getSource and getYoutubeUrl supply
 * fallbacks when fields are unset. A song can point at one stored playlist through the "playlist"
 * foreign column, which Playlist's songs collection reads; youtubeUrl, dbid, playlistOpt and
 * albumArtistName are not persisted.
 */
package model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@DatabaseTable
public class Song extends TalratorMedia implements Serializable {
	private static final long serialVersionUID = 7057076796884532086L;

	@DatabaseField
	@SerializedName("artistName")
	private String ArtistName;
	
	/**
	 * Holds the raw JSON trackDuration value until convertLength reformats it.
	 */
	@DatabaseField
	@SerializedName("trackDuration")
	private String lenght; 

	@DatabaseField
	private String dataURI; 
	
	private String youtubeUrl;
	
	@DatabaseField
	private String offlineDataURI;

	@DatabaseField
	private String source;
	
	private String dbid;

	@DatabaseField
	private MediaType type;
	
	@DatabaseField
	private int nbTimesPlayed;
	@DatabaseField
	private Date lastPlayed;
	
	private Playlist playlistOpt;

	@DatabaseField(columnName = "playlist", foreign = true)
    private Playlist playlist;
	
	private String albumArtistName;
	
	public Song() {
		super();
	}
	
	public String toString() {
		String ret = "Song = ";
		ret += " GUID = " + this.getGuid() + " ";
		ret += " Title = " + this.getTitle() + " ";
		ret += " ArtistName = " + this.getArtistName() + " ";
		ret += " DataURI = " + this.getDataURI() + " ";
		ret += " MediaURL = " + this.getmediaUrl() + " ";
		ret += " SOURCE = " + this.getSource() + " ";
		ret += " LENGHT = " + this.getLength() + " ";
		ret += " LOCALSRC = " + this.getOfflineDataURI() + " ";
		return ret;
	}
	
	public Song(String title){
		super.title=title;
	}

	public String getLength() {
		return this.lenght;
	}

	public void setLength(String length) {
		this.lenght = length;
	}
	
	/**
	 * Run it once, on the raw seconds value: "185" becomes "3:05" (3 minutes, 185 - 180 = 5
	 * seconds); a value that does not parse leaves len at 0 and becomes "0:00", so a second call
	 * on "3:05" also yields "0:00".
	 */
	public void convertLength(){
		if( this.lenght != null ){
			int len = 0;
			
			try{
				len = Integer.parseInt(this.lenght);
			}
			catch (java.lang.NumberFormatException e)
			{
				Log.e("LENGHT = ",this.lenght);
			}
			this.lenght = String.format("%d:%02d", 
				    TimeUnit.SECONDS.toMinutes(len),
				    len - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(len))
				);
		}
	}
	
	/**
	 * The file name is the guid plus a ".yzk" suffix, so a null guid gives "null.yzk".
	 */
	public String getFileName() {
		return this.getGuid() + ".yzk";
	}
	
	public String getDataURI() {
		return this.dataURI;
	}

	public void setDataURI(String dataURI) {
		this.dataURI = dataURI;
	}

	public void setYoutubeUrl(String url) {
		this.youtubeUrl = url;
	}
	
	/**
	 * Falls back to dataURI when no YouTube URL has been set.
	 */
	public String getYoutubeUrl() {
		if (this.youtubeUrl == null)
			return this.getDataURI();
		return this.youtubeUrl;
	}
	
	public String getOfflineDataURI() {
		return offlineDataURI;
	}

	public void setOfflineDataURI(String _offlineDataURI) {
		offlineDataURI=_offlineDataURI;
	}
	
	/**
	 * Writes WEB into the field when source is null or empty, so reading it also fills in the
	 * stored value.
	 */
	public String getSource() {
		if (this.source == null || this.source.contentEquals(""))
			this.source = TalratorMedia.WEB;
		return this.source;
	}

	public void setSource(String src) {
		this.source = src;
	}

	/**
	 * Only AUDIO gives "Audio"; VIDEO and an unset null type both give "Video".
	 */
	public String getType() {
		return (this.type == MediaType.AUDIO) ? "Audio" : "Video";
	}

	public void setType(MediaType type) {
		this.type = type;
	}
	
	public int getNbTimesPlayed() {
		return this.nbTimesPlayed;
	}
	
	public void setNbTimesPlayed(int nbTimesPlayed) {
		this.nbTimesPlayed = nbTimesPlayed;
	}

	public Date getLastPlayed() {
		return lastPlayed;
	}

	public void setLastPlayed(Date lastPlayed) {
		this.lastPlayed = lastPlayed;
	}

	public String getArtistName() {
		return ArtistName;
	}

	public void setArtistName(String artistName) {
		ArtistName = artistName;
	}

	public void setPlaylistForOpt(Playlist pl) {
		this.playlistOpt = pl;
	}
	
	public Playlist getPlaylistForOpt() {
		return this.playlistOpt;
	}

	public void setDbId(String id) {
		this.dbid = id;
	}

	public String getDbId() {
		return this.dbid;
	}

	public String getAlbumArtistName() {
		return this.albumArtistName;
	}

	public void setAlbumArtistName(String name) {
		this.albumArtistName = name;
	}
}
