package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrator.AndroidApp.TestHost;

import java.util.ArrayList;
import java.util.List;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's own requests reach the stand-in server and its replies parse into the app's models. */
@RunWith(TestHost.Runner.class)
public class StandInServerTest {

	@Test
	public void artistInfoOverHttpAndYoutubeSearchOverHttps() throws Exception {
		Context app = TestHost.app();
		final String[] info = new String[1];
		ApiManager.getArtistInfo(app, new ApiManager.OnResultCallback() {
			public void OnResult(String result) {
				info[0] = result;
			}
		}, "nova reyes");
		final List<ArrayList<Song>> found = new ArrayList<ArrayList<Song>>();
		final String[] nextPage = new String[1];
		ApiManager.searchYoutube(app, new ApiResults.ManageYoutube(new ApiResults.YoutubeSongListHandler() {
			public void updateList(ArrayList<Song> songs, String nextPageToken) {
				found.add(songs);
				nextPage[0] = nextPageToken;
			}
		}), "Nova Reyes", "relevance", "2", null);
		TestHost.waitFor("both replies", () -> info[0] != null && !found.isEmpty());

		JsonArray table = ApiResults.getTable(info[0]);
		assertEquals(1, table.size());
		JsonObject artist = table.get(0).getAsJsonObject();
		assertEquals("Nova Reyes", artist.get("NAME").getAsString());
		assertTrue(artist.get("imgUrl").getAsString().startsWith("http://"));

		ArrayList<Song> songs = found.get(0);
		assertNotNull(songs);
		assertEquals(2, songs.size());
		for (Song song : songs) {
			assertEquals("Nova Reyes", song.getArtistName());
			assertFalse(song.getGuid().isEmpty());
		}
		assertNotNull(nextPage[0]);
	}
}
