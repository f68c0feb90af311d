/*
 * Plays a song's video fullscreen with the YouTube Android player, then hands the playback
 * position back to the activity that launched it. onCreate reads the song and start offset from
 * the launching intent and initializes the player view. On success, the player goes fullscreen,
 * loads the video at that offset and starts it once loaded. Leaving fullscreen during playback,
 * pausing the activity or pressing back all lead to returnToAudio, which reports the current time
 * as the activity result and finishes.
 */
package youtube;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;
import com.talrator.AndroidApp.R;

import model.Song;

import player.PlayerService;

import utils.Consts;

public class FullscreenYoutube extends YouTubeFailureRecoveryActivity{

	private YouTubePlayerView playerView;
	private YouTubePlayer player;
	/**
	 * Start offset in milliseconds, passed as the start time to loadVideo.
	 */
	private int seek;
	private Song song;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		Log.v("YOUTUBE FULLSCREEN : ", "CREATED");
		
		//get the song, go back to audio if it isn't set
		song = (Song) this.getIntent().getSerializableExtra("song");
		// Without a guid there is no video id to load, so the activity closes before any layout or
		// player exists.
		if(song == null || song.getGuid() == null){
			returnToAudio();
			return;
		}
		
		//get the seek info, defaults to 100 if it isn't set
		seek = this.getIntent().getExtras().getInt("seek", 100);
		Log.v("YOUTUBE FULLSCREEN : ", "SEEK = "+seek);
        
		
		setContentView(R.layout.youtube_fullscreen);
        playerView = (YouTubePlayerView) findViewById(R.id.player);
        // This activity is the listener, so onInitializationSuccess runs later, once the player is
        // ready.
        playerView.initialize(Consts.YOUTUBE_KEY, FullscreenYoutube.this);
    }
	
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        player.setFullscreen(true);
        
        player.setOnFullscreenListener(new OnFullscreenListener(){
			public void onFullscreen(boolean isFullscreen) {
				// Only leaving fullscreen while playing returns to audio; leaving it while paused
				// keeps the activity open.
				if(FullscreenYoutube.this.player.isPlaying() && !isFullscreen){
					returnToAudio();
				}
			}
        });
        
        player.setPlayerStateChangeListener(new PlayerStateChangeListener() {
			public void onVideoStarted() {}

			public void onVideoEnded() {}

			public void onLoading() {}

			public void onLoaded(String videoId) {
				Log.v("FULLSCREEN YOUTUBE", "VIDEO LOADED");
				if(!FullscreenYoutube.this.player.isPlaying()){
					FullscreenYoutube.this.player.play();
				}

			}
			public void onError(ErrorReason reason) {
				if (ErrorReason.BLOCKED_FOR_APP.equals(reason)) {
		        }else if (ErrorReason.EMBEDDING_DISABLED.equals(reason)) {
		        }
			}
			public void onAdStarted() {}
		});
        
        // A restored player keeps its own video and position, so the video is loaded only on a
        // fresh initialization.
        if (!wasRestored) {
        	try{
        		player.loadVideo(song.getGuid(), seek);
        	}catch(IllegalStateException e){
        		
        	}
        }
    }

    @Override
    protected Provider getYouTubePlayerProvider(){
        return playerView;
    }
	
	@Override
	public void onPause(){
		super.onPause();
		// Any pause, such as switching apps, ends the video session and returns the position.
		returnToAudio();
    }
	
	@Override
	public void onBackPressed(){
		returnToAudio();
	}
	
	private void returnToAudio(){
		PlayerService.getInstance(getApplicationContext()).getService();
		Intent returnIntent = new Intent();
		// player is null if initialization never succeeded, so the "time" extra can be absent even
		// though the result is RESULT_OK.
		if(player != null){
			int time = player.getCurrentTimeMillis();
			returnIntent.putExtra("time", time);
			Log.v("RETURN TO SERVICE : ", "time = "+time);
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
