/*
 * Shared constants; the playlist titles identify the play queue and, with a number appended, each
 * carousel.
 */
package utils;

public class Consts {
	public static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";
	
	public static final String TALRATOR_QUEUE = "YZ_PLAY_QUEUE";
	public static final String CAROUSEL_PLAYLIST = "YZ_CAROUSEL_PL_";
	
}
