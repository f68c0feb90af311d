/*
 * Keeps one DatabaseHelper for the whole process, created lazily under a lock and built from the
 * application context, so an activity passed in is not retained.
 */
package db;

import android.content.Context;

public class DatabaseManager {
	private static DatabaseManager instance;
	private DatabaseHelper helper;

	private DatabaseManager(Context context) {
		helper = new DatabaseHelper(context);
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseManager(context.getApplicationContext());
		return instance;
	}

	public DatabaseHelper getHelper() {
		return helper;
	}
}
