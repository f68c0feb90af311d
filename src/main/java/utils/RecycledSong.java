/*
 * Callback that receives the song picked in RecycleDialog's result list.
 */
package utils;

import model.Song;

public interface RecycledSong {
	void songSelected(Song s);
}
