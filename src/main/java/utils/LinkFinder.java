/*
 * Queues song download requests and resolves them one at a time, turning each song into a
 * downloadable link. Each request becomes a StackLinkFinder appended to a static list, and only
 * the head of that list is resolved. The branch that finishes a request removes the head and
 * starts the next one. getIt resolves a request in one of three ways: by the song's YouTube guid
 * through the extractor, by its own data URI, or by a YouTube search on artist and title.
 * Extracted links are cached per guid, so a later request for the same song skips extraction and
 * downloads at once.
 */
package utils;

import CacheManager.CacheManager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.NetworkHelper;

import com.talrator.AndroidApp.R;
import com.talrator.extractor.ExtractedUrl;
import com.talrator.extractor.YoutubeDL;

import db.SaveSongToDB;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import model.Song;

public class LinkFinder {
	/**
	 * Pending requests in arrival order; index 0 is the one being resolved, so an empty list means
	 * nothing is running and the next enqueue must start work itself.
	 */
	private static ArrayList<StackLinkFinder> getLinkStack = new ArrayList<StackLinkFinder>();
	
	/**
	 * Non-silent form: on extraction failure the callback shows an error toast.
	 */
	private static void startYoutubeDL(final Context context, final Song s, final String url) {
		LinkFinder.startYoutubeDL(context, s, url, false);
	}
	
	/**
	 * A cache hit downloads at once and advances the queue here, because no extractor callback
	 * will run. A miss starts the extractor on a new thread and leaves advancing to
	 * YoutubeCallback.
	 */
	private static void startYoutubeDL(final Context context, final Song s, final String url, boolean silence) {
		// The key must match the one written in YoutubeCallback.callback, or cached links are
		// never found.
		String cache = CacheManager.getInstance(context).checkCache("fromYoutubeDL:" + s.getGuid());
		if (cache != null) {
			Log.v("GOT FROM CACHE YOUTUBE DL for download : ", cache);
            Log.i("Downloading song : ", s.toString());
            Log.i("Downloading song url : ", cache);
            if (silence == true)
            	NetworkHelper.DownloadLink(new SaveSongToDB(context, s, silence), context, cache, s.getFileName(), s);
            else
            	NetworkHelper.DownloadLink(new SaveSongToDB(context, s), context, cache, s.getFileName(), s);
			// The finished head is removed before looking at index 0 again; otherwise get(0) would
			// restart the same request. The size guard covers a queue that was already emptied.
			if (getLinkStack.size() > 0) {
				Log.v("link finder", "startYoutubeDL : on se retire de la stack");
				getLinkStack.remove(0);
			}
			// The next request starts synchronously on this call stack, so a run of cached or
			// direct links is worked through recursively in one call.
			if (getLinkStack.size() > 0) {
				Log.v("link finder", "startYoutubeDL : on appelle le suivant");
				getLinkStack.get(0).getIt();
			}
		}
		else {
			Log.v("Extract youtube", "Extract youtube");
			YoutubeDL extractor = new YoutubeDL(context);
	        // The callback is registered before the thread starts, so a fast extraction cannot
	        // finish without a receiver.
	        extractor.extractUrl(url, new YoutubeCallback(context, s, silence));
	
	        Thread extractor_thread = new Thread(extractor);
	        extractor_thread.start();
		}
	}
	
	public static void getLinkAndDownload(Context context, Song s) {
		LinkFinder.finalGetLinkAndDownload(context, s, false);
	}
	
	public static void getLinkAndDownload(Context context, Song s, boolean forPlaylist) {
		LinkFinder.finalGetLinkAndDownload(context, s, forPlaylist);
	}
	
	/**
	 * Enqueues the request and starts it only if nothing was queued. With 0 queued, the new finder
	 * is added and getIt runs on it at once. With 2 queued, it becomes the third entry and waits
	 * for the completions ahead of it to reach it.
	 */
	public static void finalGetLinkAndDownload(Context context, Song s, boolean forPlaylist) {
		StackLinkFinder finder = new StackLinkFinder(context, s, forPlaylist);
		boolean startDownload = false;
		Log.v("link finder", "getLinkAndDownload : rajoute un lien à la stack. la stack est de " + getLinkStack.size());
		// The size is read before the add; checking after it would always see at least one entry.
		if (getLinkStack.size() == 0) {
			startDownload = true;
		}
		getLinkStack.add(finder);
		if (startDownload == true) {
			Log.v("link finder", "getLinkAndDownload : on lance le resolve du lien");
			getLinkStack.get(0).getIt();
		}
	}
	
	/**
	 * One queued request: the song, the context used for toasts and the database, and whether it
	 * belongs to a playlist download (which also silences error toasts).
	 */
	private static class StackLinkFinder {
		private Song s;
		private Context context;
		private boolean forPlaylist;
		StackLinkFinder(Context context, Song s, boolean forPlaylist) {
			this.context = context;
			this.s = s;
			this.forPlaylist = forPlaylist;
		}
		
		/**
		 * Picks the first branch that applies. YouTube songs with a guid go to the extractor,
		 * songs with a named source and a data URI download directly, and anything else is
		 * searched on YouTube.
		 */
		void getIt() {
			try {
				Log.v("download", "source is " + this.s.getSource());
				// compareToIgnoreCase means "YouTube" or "YOUTUBE" also matches; a YouTube song
				// without a guid falls through to the later branches.
				if (this.s.getSource().compareToIgnoreCase("youtube") == 0 && this.s.getGuid() != null) {
					if (this.forPlaylist == true)
						LinkFinder.startYoutubeDL(this.context, s, String.format("www.youtube.com/watch?v=%s", this.s.getGuid()), true);
					else
						LinkFinder.startYoutubeDL(this.context, s, String.format("www.youtube.com/watch?v=%s", this.s.getGuid()));
				}
				else if (this.s.getSource().isEmpty() == false && this.s.getDataURI() != null && this.s.getDataURI().isEmpty() == false) {
					// A direct link needs no extraction, so the download starts and the queue
					// advances right here.
					Log.v("link finder", "getIt : on envoie le lien à télécharger : " + this.s.getDataURI());
					if (this.forPlaylist == true)
		                NetworkHelper.DownloadLink(new SaveSongToDB(this.context, this.s, this.forPlaylist), this.context, this.s.getDataURI(), s.getFileName(), s);
					else
						NetworkHelper.DownloadLink(new SaveSongToDB(this.context, this.s), this.context, this.s.getDataURI(), s.getFileName(), s);
					if (getLinkStack.size() > 0) {
						Log.v("link finder", "getIt : on se retire de la stack");
						getLinkStack.remove(0);
					}
					if (getLinkStack.size() > 0) {
						Log.v("link finder", "getIt : il y'a des liens dans la stack, on les envoie à dl");
						getLinkStack.get(0).getIt();
					}
				}
				else {
					// The search result arrives in updateList, which feeds the first hit's guid to
					// the extractor. The query is "artist - title".
					ApiManager.searchYoutube(
			            this.context,
			            new ApiResults.ManageYoutube(
			                new ApiResults.SongListHandler() {
				                public void updateList(ArrayList<Song> list) {
				                    // Only the first result is used. An empty or null result
				                    // toasts for single downloads and skips to the next request.
				                    if (list != null && list.isEmpty() == false) {
				                    	Log.v("link finder", "getIt : on envoie le lien à resolve pour youtubedl");
				                    	if (forPlaylist == true)
											LinkFinder.startYoutubeDL(context, s, String.format("www.youtube.com/watch?v=%s", list.get(0).getGuid()), true);
				                    	else
				                    		LinkFinder.startYoutubeDL(context, s, String.format("www.youtube.com/watch?v=%s", list.get(0).getGuid()));
				                    }
				                    else {
				                    	if (forPlaylist == false) {
											String default_error = context.getResources().getString(R.string.default_error) + " " + context.getResources().getString(R.string.adding_song_error);
											Toast.makeText(context, default_error, Toast.LENGTH_SHORT).show();
				                    	}
				                    	// The failed request is dropped so the queue does not
				                    	// stall on it.
				                    	if (getLinkStack.size() > 0)
				                    		getLinkStack.remove(0);
				                    	if (getLinkStack.size() > 0)
				                    		getLinkStack.get(0).getIt();
				                    }
				                }
			                }
			            ),
			            s.getArtistName() + " - " + s.getTitle(),
			            null,
			            "1",
			            null
			        );
				}
			} catch (UnsupportedEncodingException e) {
				// Playlist downloads stay silent on this error, so one bad song does not toast for
				// every track.
				if (this.forPlaylist == false) {
					String default_error = this.context.getResources().getString(R.string.default_error) + " " + this.context.getResources().getString(R.string.adding_song_error);
					Toast.makeText(this.context, default_error, Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives the extractor's result on the extractor thread. It caches and downloads a found
	 * link, reports failure on the UI thread, then advances the queue on the main thread.
	 */
	private static class YoutubeCallback implements ExtractedUrl {
        private Context context;
        private ProgressBar spinner;
        private ImageView offlineBtn;
        private Song song;
        /**
         * When true, failures show no toast; the flag is also passed to SaveSongToDB.
         */
        private boolean silence;

        public YoutubeCallback(Context c, Song s, boolean silence) {
            this.context = c;
            this.song = s;
            this.silence = silence;
        }
        public YoutubeCallback(Context c, Song s) {
            this.context = c;
            this.song = s;
            this.silence = false;
        }

        public void callback(String youtubeLink) {
            if (youtubeLink != null) {
                Log.v("youtube-dl-extractor", String.format("URL EXTRACTED : %s", youtubeLink));
                // Caching before the download lets a retry of the same guid skip extraction even
                // if this download fails.
                CacheManager.getInstance(context).addToCache("fromYoutubeDL:"+this.song.getGuid(), youtubeLink);
                NetworkHelper.DownloadLink(new SaveSongToDB(context, this.song, this.offlineBtn, this.spinner, this.silence),
                        context,
                        youtubeLink,
                        this.song.getFileName(),
                        this.song
                );
            } else {
                // The context must be an Activity here; any other Context makes this cast throw.
                Activity a = (Activity)context;
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        if (silence != true) {
                            String error_str = context.getResources().getString(R.string.default_error);
                            Toast.makeText(context, error_str, Toast.LENGTH_SHORT).show();
                        }
                        if (offlineBtn != null)
                        	offlineBtn.setVisibility(View.VISIBLE);
	            		if (spinner != null)
	            			spinner.setVisibility(View.GONE);
                    }
                });

                Log.v("youtube-dl-extractor", "Unable to get the link");
            }
            
            // This runs on the extractor's thread; the stack is read and changed on the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
            	public void run() {
            // Runs after either outcome, so a failed extraction still releases the queue for the
            // next song.
            if (getLinkStack.size() > 0) {
    			Log.v("link finder", "callback(youtube) : on se retire de la stack");
    			getLinkStack.remove(0);
    		}
            if (getLinkStack.size() > 0) {
    			Log.v("link finder", "callback(youtube) : on appelle le suivant");
    			getLinkStack.get(0).getIt();
    		}
            	}
            });
        }

    }
}
