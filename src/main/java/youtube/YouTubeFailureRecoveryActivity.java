/*
 * Gives YouTube player screens one shared failure handler. A subclass supplies the provider, and a
 * recoverable failure re-runs that provider's initialization once. Any other failure shows the
 * default error text plus the reason.
 */
package youtube;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.talrator.AndroidApp.R;

import utils.Consts;

/**
 * A YouTube player activity that reports an initialization failure. A failure the user can
 * recover from is retried once.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	/**
	 * This flag is never reset, so a second recoverable failure on the same activity also ends in
	 * the toast.
	 */
	private boolean retried = false;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError() && !retried) {
			retried = true;
			// Passes this activity as the listener again, so a new failure comes back to this same
			// method.
			getYouTubePlayerProvider().initialize(Consts.YOUTUBE_KEY, this);
		} else {
			Toast.makeText(this, getResources().getString(R.string.default_error) + " (" + errorReason + ")", Toast.LENGTH_LONG).show();
		}
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
