/*
 * Join row linking a Song to a Playlist with an integer position, so one song can sit in several
 * playlists, each in its own order.
 */
package model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable
public class SongToPlaylist { 
		
	/**
	 * The field initializer gives every new instance, whichever constructor builds it, a fresh
	 * random id.
	 */
	@DatabaseField(columnName = "id",id=true)
	protected String guid = UUID.randomUUID().toString();

	@DatabaseField(columnName = "playlist", foreign = true)
    private Playlist playlist;
	
	@DatabaseField(columnName = "song", foreign = true)
    private Song song;
	
	@DatabaseField
	private int pos;
	
	public SongToPlaylist() {
	}
	
	public SongToPlaylist(Playlist p, Song s){
		this.playlist=p;
		this.song=s;
	}
	
	public Song getSong(){
		return this.song;
	}
	
	public void setPos(int p){
		this.pos=p;
	}
	
	public int getPos(){
		return this.pos;
	}
}
