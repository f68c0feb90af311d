package api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talrator.AndroidApp.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import model.Song;

import utils.LinkFinder;

public class NetworkHelper {
	/**
	 * Guids of the songs being downloaded.
	 */
	private static Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

	public static boolean isInternetAvailable(Context context) {
		return ApiManager.isNetworkAvailable(context);
	}

	/**
	 * Finds the song's link and downloads it. False, with a toast, when the offline cache is full.
	 */
	public static boolean DownloadLink(Context context, Song s) {
		return DownloadLink(context, s, false);
	}

	/**
	 * As DownloadLink(Context, Song); forPlaylist downloads silently.
	 */
	public static boolean DownloadLink(Context context, Song s, boolean forPlaylist) {
		if (!DownloadFileFromLink.enoughSpace(context)) {
			if (!forPlaylist)
				Toast.makeText(context, context.getResources().getString(R.string.limit_cache), Toast.LENGTH_SHORT).show();
			return false;
		}
		LinkFinder.getLinkAndDownload(context, s, forPlaylist);
		return true;
	}

	/**
	 * Downloads url to fileName for the song, then calls cb with the file. The song counts as
	 * downloading until the download is over; each change is broadcast as "downloadStatusChanged".
	 */
	public static boolean DownloadLink(ApiManager.OnResultCallback cb, final Context context, String url, String fileName, Song s) {
		final String guid = s.getGuid();
		if (guid != null)
			downloading.add(guid);
		statusChanged(context, "download started");
		new DownloadFileFromLink(new ApiManager.OnResultCallback() {
			@Override
			public void OnResult(String result) {
				if (guid != null)
					downloading.remove(guid);
				statusChanged(context, "download over");
			}
		}, cb, url, fileName, s).execute();
		return true;
	}

	public static boolean isSongDownloading(Song s) {
		return s != null && s.getGuid() != null && downloading.contains(s.getGuid());
	}

	private static void statusChanged(Context context, String message) {
		Intent intent = new Intent("downloadStatusChanged");
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
