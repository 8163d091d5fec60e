/*
 * Stores two kinds of data in one SQLite file through an inner SQLiteOpenHelper. The first is a
 * set of cached image URLs, keyed by the URL so each is held once. The second is an append-only
 * list of date and text log rows. Every query and write asks the helper for a database when it
 * runs, so openToRead and openToWrite only open the file early, which also makes the helper create
 * both tables on first use. Cursors are closed in finally blocks, so a read that throws leaves
 * none open.
 */
package com.miveto.sdk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: the URLs of the cached images and the dated log rows. Each call takes
 * the database from the helper, so the adapter still answers after close().
 */
public class ASVSQLiteAdapter {

	/**
	 * The file name under the app's database folder; a test opens the log table directly by this
	 * name.
	 */
	private static final String DATABASE_NAME = "asvsdk.db";
	/**
	 * Passed to the helper; a higher value would send an existing file to onUpgrade instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String CACHE_TABLE = "cache";
	private static final String LOG_TABLE = "log";

	/**
	 * Owned by this adapter; close() closes it, and the next call opens it again.
	 */
	private SQLiteHelper sqLiteHelper;

	public ASVSQLiteAdapter(Context context) {
		sqLiteHelper = new SQLiteHelper(context);
	}

	public ASVSQLiteAdapter openToRead() {
		sqLiteHelper.getReadableDatabase();
		return this;
	}

	public ASVSQLiteAdapter openToWrite() {
		sqLiteHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		sqLiteHelper.close();
	}

	public boolean isUrlExist(String url) {
		// SELECT 1 only probes for a row, and the URL is bound as an argument, so quotes or other
		// SQL characters in it are matched as plain text.
		Cursor cursor = sqLiteHelper.getReadableDatabase().rawQuery("SELECT 1 FROM " + CACHE_TABLE + " WHERE url = ?", new String[] { url });
		try {
			// moveToFirst is true exactly when a matching row exists.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when every URL of the list is cached.
	 */
	public boolean isExist(List<String> urls) {
		// Stops at the first URL that is not recorded; an empty list skips the loop and gives
		// true.
		for (String url : urls) {
			if (!isUrlExist(url))
				return false;
		}
		return true;
	}

	public long insert(String date, String log) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("log", log);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the date is
		// stored as the text it is given.
		return sqLiteHelper.getWritableDatabase().insert(LOG_TABLE, null, values);
	}

	public void insertUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		// Because url is the primary key, CONFLICT_IGNORE turns a second insert of the same URL
		// into a no-op rather than an error, so saving an image again never adds a row.
		sqLiteHelper.getWritableDatabase().insertWithOnConflict(CACHE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<String> getUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		// Reads every recorded URL with no filter and no order.
		Cursor cursor = sqLiteHelper.getReadableDatabase().query(CACHE_TABLE, new String[] { "url" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext())
				urls.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return urls;
	}

	public void deleteUrl(String url) {
		// Deleting a URL that is not recorded changes nothing.
		sqLiteHelper.getWritableDatabase().delete(CACHE_TABLE, "url = ?", new String[] { url });
	}

	private static class SQLiteHelper extends SQLiteOpenHelper {

		SQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The primary key gives the uniqueness that insertUrl's conflict rule relies on.
			db.execSQL("CREATE TABLE " + CACHE_TABLE + " (url TEXT PRIMARY KEY)");
			// AUTOINCREMENT ids keep log rows in insertion order.
			db.execSQL("CREATE TABLE " + LOG_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, log TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
