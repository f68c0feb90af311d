/*
 * Receives the result of an ApiManager request and stores the song for offline use. A non-null
 * string becomes the song's offline data URI, and the song is saved through the Song DAO. After a
 * successful save, an optional toast, button icon and spinner show success. A null result or a
 * failed save shows the failure state on the same views instead.
 */
package db;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import api.ApiManager;

import com.j256.ormlite.dao.Dao;
import com.talrator.AndroidApp.R;

import java.sql.SQLException;

import model.Song;

public class SaveSongToDB implements ApiManager.OnResultCallback {

    private Context context;
    private Song song;
    private ImageView button;
    private ProgressBar spinner;
    private boolean silence;

    public SaveSongToDB(Context c, Song s) {
        context = c;
        song = s;
        silence = false;
    }
    /**
     * Leaves silence at its default of false, so toasts still appear alongside the button and
     * spinner updates.
     */
    public SaveSongToDB(Context c, Song s,ImageView btn,ProgressBar spinner) {
        context = c;
        song = s;
        button = btn;
        this.spinner = spinner;
    }
    /**
     * The flag becomes silence: when true, neither the success toast nor the failure toast
     * appears. Button and spinner stay null here, so no view is touched.
     */
    public SaveSongToDB(Context c, Song s, boolean forPlaylist) {
        context = c;
        song = s;
        silence = forPlaylist;
    }
    public SaveSongToDB(Context c, Song s, ImageView btn, ProgressBar spinner, boolean silence) {
        context = c;
        song = s;
        button = btn;
        this.spinner = spinner;
        this.silence = silence;
    }

    @Override
    public void OnResult(String json) {
        if (json == null) {
            if (!silence) {
                String error_synchro = context.getResources().getString(R.string.adding_song_error);
                Toast.makeText(context, error_synchro, Toast.LENGTH_LONG).show();
            }
            if (button != null) {
                button.setImageResource(R.drawable.ic_action_airplane_mode_off);
                button.setVisibility(View.VISIBLE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
        } else {
            DatabaseHelper databaseHelper = DatabaseManager.getInstance(context.getApplicationContext()).getHelper();
            Dao<Song, String> songDao = databaseHelper.getSongDao();
            // The GUID is generated only when missing, so a song that already has one keeps it.
            // createOrUpdate updates the row when one with the same id exists and inserts one
            // otherwise.
            song.setOfflineDataURI(json);
            if (song.getGuid() == null) {
                song.generateGuid();
            }
            try {
                // A save error takes the failure path: error toast and the "not offline" icon.
                songDao.createOrUpdate(song);
            } catch (SQLException e) {
                e.printStackTrace();
                OnResult(null);
                return;
            }

            if (!silence) {
                String synchro = context.getResources().getString(R.string.adding_song_success);
                Toast.makeText(context, song.getTitle() + " " + synchro, Toast.LENGTH_SHORT).show();
            }

            if (button != null) {
                button.setImageResource(R.drawable.ic_action_airplane_mode_on_bleu);
                button.setVisibility(View.VISIBLE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
        }
    }
}
