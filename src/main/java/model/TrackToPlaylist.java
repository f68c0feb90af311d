/*
 * Join row linking a Track to a Playlist through the "playlist" and "track" foreign columns, keyed
 * by a random id.
 */
package model;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

public class TrackToPlaylist { 
		
	@DatabaseField(columnName = "id",id=true)
	protected String guid;

	@DatabaseField(columnName = "playlist", foreign = true)
    private Playlist playlist;
	
	@DatabaseField(columnName = "track", foreign = true)
    private Track track;
	
	/**
	 * Both constructors generate a guid.
	 */
	public TrackToPlaylist() {
		this.guid = UUID.randomUUID().toString();
	}
	public TrackToPlaylist(Playlist p, Track t){
		// Chaining to the no-argument constructor assigns the guid before the links are set.
		this();
		this.playlist=p;
		this.track=t;
	}
}
