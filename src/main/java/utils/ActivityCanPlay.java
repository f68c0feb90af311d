/*
 * Lets content ask its activity to play a song list from a position, report carousel clicks, and
 * show or hide the bottom bar.
 */
package utils;

import java.util.ArrayList;

import model.Song;

public interface ActivityCanPlay {
	public void tellActivityToPlayMusic(ArrayList<Song> source, int pos);
	public void tellActivityToPlayMusicFromPlaylist(
			ArrayList<Song> lpa_songs, int pos, String playlistId);
	public void tellActivityCarouselClicked(int carouselNb, int offsetCarouselTop,
			int carouselPos);
	public void showBottomBar();
	public void hideBottomBar();
}
