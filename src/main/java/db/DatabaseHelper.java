/*
 * Manages the app's SQLite database through ORMLite: it opens or creates the file, creates seven
 * tables, empties groups of them and hands out one cached DAO per entity. The constructor computes
 * a preferred path on external storage, then opens the database through the overridden
 * getWritableDatabase and runs onCreate, so the tables exist before any DAO is used.
 * getWritableDatabase falls back from the external path to the app's internal database path.
 * getReadableDatabase uses only the external path. Errors from table work and DAO creation are
 * logged and swallowed, so callers can get a null DAO.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talrator.AndroidApp.MyApplication;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;

import model.Cache;
import model.Playlist;
import model.Song;
import model.SongToPlaylist;
import model.Track;
import model.TrackToPlaylist;
import model.TalratorMedia;

import utils.Utils;

/**
 * Database helper class used to manage the creation and upgrading of your
 * database
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application
    private static final String DATABASE_NAME = "talrator.sqlite";

    // any time you make changes to your database objects, you
    // may have to increase the database version
    private static final int DATABASE_VERSION = 1;
    /**
     * Preferred file on external storage; the directory string is joined directly to the file
     * name, so it has to end with a path separator.
     */
    private String dbPath;

    // lazily created DAOs, one per table
    private Dao<TalratorMedia, String> talratorMediaDao = null;
    private Dao<Playlist, String> playlistDao = null;
    private Dao<Song, String> songDao = null;
    private Dao<Track, String> trackDao = null;
    private Dao<Cache, String> cacheDao = null;
    private Dao<SongToPlaylist, String> songToPlaylistDao = null;
    private Dao<TrackToPlaylist, String> trackToPlaylistDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Assigned before the getWritableDatabase call below, which reads it; with the order
        // reversed, openDatabase would get a null path.
        dbPath = Utils.GetRealExternalPath(MyApplication.getAppContext()) + DATABASE_NAME;

        SQLiteDatabase db = null;
        try {
            // Creates any missing tables at construction. If no file can be opened, the tables are
            // created in an in-memory database (create(null)) instead, and that data is lost when
            // it closes, right after.
            onCreate(db = getWritableDatabase());
        } catch (SQLiteCantOpenDatabaseException e) {
            onCreate(db = SQLiteDatabase.create(null));
        } catch (Exception e) {
            onCreate(db = SQLiteDatabase.create(null));
        }
        if (db != null) db.close();

        Log.i(DatabaseHelper.class.getSimpleName(), "Constructor");
    }

    /**
     * Opens a new handle on each call instead of reusing one. It tries three targets in order: the
     * external path, then the internal database path, then the internal path again after deleting
     * the file there. synchronized stops two callers from running the delete-and-recreate step at
     * once. If that last open fails, its exception reaches the caller.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        SQLiteDatabase myDb = null;
        try {
            myDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLiteCantOpenDatabaseException e) {

            try {
               myDb = SQLiteDatabase.openDatabase(MyApplication.getAppContext().getDatabasePath(DATABASE_NAME).toString(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (SQLiteCantOpenDatabaseException e1) {
                // internal database is unusable: report it, delete the file and recreate it
                String path = MyApplication.getAppContext().getDatabasePath(DATABASE_NAME).toString();
                StringWriter sw = new StringWriter();
                e1.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                Crashlytics.log(Log.ERROR, "DB Error " + exceptionAsString, path);
                File file = new File(path);
                file.delete();
                myDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }
        return myDb;
    }

    /**
     * Opens only the external path, read-only; without CREATE_IF_NECESSARY a missing file makes
     * the open throw instead of creating it, and none of getWritableDatabase's fallbacks apply.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase()
    {
        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    }


    /**
     * Empties the table mapped by the given entity class without dropping it; a failure is printed
     * and swallowed.
     */
    public <T>  void clearTable(Class<T> table) {
        try {
            TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties every table except Song, which clearOfflineSongs handles on its own. All six calls
     * share one try, so one failure stops the rest: if clearing Cache throws, TalratorMedia,
     * Playlist and both join tables keep their rows.
     */
    public void clearCache() {
        try {
            TableUtils.clearTable(connectionSource, Track.class);
            TableUtils.clearTable(connectionSource, Cache.class);
            TableUtils.clearTable(connectionSource, TalratorMedia.class);
            TableUtils.clearTable(connectionSource, Playlist.class);
            TableUtils.clearTable(connectionSource, SongToPlaylist.class);
            TableUtils.clearTable(connectionSource, TrackToPlaylist.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearOfflineSongs() {
        try {
            TableUtils.clearTable(connectionSource, Song.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createTableIfNotExists leaves existing tables and rows alone. That matters because the
     * constructor runs this method each time a helper is built, not only when the file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        Log.i(DatabaseHelper.class.getSimpleName(), "onCreate");

        try {
            TableUtils.createTableIfNotExists(connectionSource, TalratorMedia.class);
            TableUtils.createTableIfNotExists(connectionSource, Playlist.class);
            TableUtils.createTableIfNotExists(connectionSource, Song.class);
            TableUtils.createTableIfNotExists(connectionSource, Track.class);
            TableUtils.createTableIfNotExists(connectionSource, Cache.class);
            TableUtils.createTableIfNotExists(connectionSource, SongToPlaylist.class);
            TableUtils.createTableIfNotExists(connectionSource, TrackToPlaylist.class);


            Log.i(DatabaseHelper.class.getSimpleName(), "Database created");
        } catch (java.sql.SQLException e) {
            // Any SQL error lands here and skips the creations after the one that failed.
            Log.e(DatabaseHelper.class.getName(), "Database is alreadyCreated", e);
        } catch (SQLiteDatabaseLockedException e) {
            Log.e(DatabaseHelper.class.getName(), "Database is locked", e);
        }
    }

    /**
     * Gathers migration statements by old version and runs them in order; the switch has no cases,
     * so the list stays empty and an upgrade executes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {

        ArrayList<String> allSql = new ArrayList<String>();
        switch (oldVersion) {
        }
        for (String sql : allSql) {
            database.execSQL(sql);
        }
    }

    /**
     * Builds the DAO on the first call and keeps it. If getDao throws, the error is logged, the
     * field stays null and null is returned, so the next call tries again. Each getter below works
     * the same way.
     */
    public Dao<TalratorMedia, String> getTalratorMediaDao() {
        if (null == talratorMediaDao) {
            try {
                talratorMediaDao = getDao(TalratorMedia.class);
            } catch (SQLException e) {
                Log.e("getEntityDao()", "SQLException", e);
            }
        }
        return talratorMediaDao;
    }

    public Dao<Playlist, String> getPlaylistDao() {
        if (null == playlistDao) {
            try {
                playlistDao = getDao(Playlist.class);
            } catch (SQLException e) {
                Log.e("getDocDao()", "SQLException", e);
            }
        }
        return playlistDao;
    }

    public Dao<Song, String> getSongDao() {
        if (null == songDao) {
            try {
                songDao = getDao(Song.class);
            } catch (SQLException e) {
                Log.e("getSongDao()", "SQLException", e);
            }
        }
        return songDao;
    }

    public Dao<Track, String> getTrackDao() {
        if (null == trackDao) {
            try {
                trackDao = getDao(Track.class);
            } catch (SQLException e) {
                Log.e("getTrackDao()", "SQLException", e);
            }
        }
        return trackDao;
    }

    public Dao<Cache, String> getCacheDao() {
        if (null == cacheDao) {
            try {
                cacheDao = getDao(Cache.class);
            } catch (SQLException e) {
                Log.e("getCacheDao()", "SQLException", e);
            }
        }
        return cacheDao;
    }
    public Dao<SongToPlaylist, String> getSongToPlaylistDao() {
        if (null == songToPlaylistDao) {
            try {
                songToPlaylistDao = getDao(SongToPlaylist.class);
            } catch (SQLException e) {
                Log.e("getSongToPlaylistDao()", "SQLException", e);
            }
        }
        return songToPlaylistDao;
    }
    public Dao<TrackToPlaylist, String> getTrackToPlaylistDao() {
        if (null == trackToPlaylistDao) {
            try {
                trackToPlaylistDao = getDao(TrackToPlaylist.class);
            } catch (SQLException e) {
                Log.e("getTrackToPlaylistDao()", "SQLException", e);
            }
        }
        return trackToPlaylistDao;
    }
}
