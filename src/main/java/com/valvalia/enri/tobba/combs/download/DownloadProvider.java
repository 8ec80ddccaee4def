/*
 * Serves the download tables "queue" and "downloaded" from one SQLite database through four URI
 * patterns, each table reachable whole or by row id. Every method resolves the URI to a table and,
 * for row URIs, adds an _id condition in front of the caller's selection. Every write notifies
 * observers of the URI, which is what DownloadActivity's cursors listen for. Inserting a queue
 * row, or changing a queue row's control, also sends a wake-up broadcast to DownloadReceiver.
 */
package com.valvalia.enri.tobba.combs.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds the two download tables, DownloadQueue and Downloaded, in one database. A new queue row,
 * or a changed control of one, wakes the download service.
 */
public class DownloadProvider extends ContentProvider {

	/**
	 * Every content URI in this provider starts with this authority.
	 */
	private static final String AUTHORITY = "com.valvalia.enri.tobba.combs.download";
	private static final int QUEUE = 1;
	private static final int QUEUE_ID = 2;
	private static final int DOWNLOADED = 3;
	private static final int DOWNLOADED_ID = 4;
	/**
	 * URIs that match no pattern resolve to NO_MATCH, which table rejects.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "queue", QUEUE);
		// The "#" wildcard matches only a numeric last segment, which becomes the row id.
		sMatcher.addURI(AUTHORITY, "queue/#", QUEUE_ID);
		sMatcher.addURI(AUTHORITY, "downloaded", DOWNLOADED);
		sMatcher.addURI(AUTHORITY, "downloaded/#", DOWNLOADED_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Database version 1; onUpgrade is empty, so the schema is never migrated.
			super(context, "downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The queue defaults are control 0, status 190, total_bytes -1 for an unknown size,
			// and current_bytes 0. DownloadActivity reads -1 as an indeterminate size.
			db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
					+ " artist TEXT, album TEXT, lyric TEXT, hint TEXT, mimetype TEXT,"
					+ " control INTEGER DEFAULT 0, status INTEGER DEFAULT 190, _data TEXT, lastmod INTEGER,"
					+ " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0)");
			// Finished rows have no status or byte columns, which is how DownloadActivity tells
			// them apart.
			db.execSQL("CREATE TABLE downloaded (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
					+ " _data TEXT, mimetype TEXT, lastmod INTEGER, title TEXT, artist TEXT, album TEXT,"
					+ " lyric TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Any unmatched URI throws IllegalArgumentException here, before the database is touched.
	 */
	private static String table(int match, Uri uri) {
		if (match == QUEUE || match == QUEUE_ID) return "queue";
		if (match == DOWNLOADED || match == DOWNLOADED_ID) return "downloaded";
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** A row uri narrows the selection to its _id. */
	private static String where(int match, String selection) {
		if (match != QUEUE_ID && match != DOWNLOADED_ID) return selection;
		// For example, "queue/7" with the selection "status>=400" becomes "_id=? AND
		// (status>=400)". The parentheses keep an OR in the caller's selection from escaping the
		// _id check.
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (match != QUEUE_ID && match != DOWNLOADED_ID) return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id goes first because the "_id=?" placeholder comes before any placeholders in the
		// caller's selection.
		args[0] = uri.getLastPathSegment();
		if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = sMatcher.match(uri);
		Cursor c = mOpenHelper.getReadableDatabase().query(table(match, uri), projection,
				where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
		// Registering the notification URI lets notifyChange in the write methods trigger
		// requeries of open cursors.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		int match = sMatcher.match(uri);
		// A row URI gets the item type and a table URI gets the dir type; an unknown URI throws
		// from table.
		return (match == QUEUE_ID || match == DOWNLOADED_ID ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
				+ table(match, uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = sMatcher.match(uri);
		// Rows can be inserted only through table URIs, never through row URIs.
		if (match != QUEUE && match != DOWNLOADED) throw new IllegalArgumentException("Unknown URI " + uri);
		// Works on a copy, so the caller's values are left unchanged when lastmod is added.
		ContentValues values = new ContentValues(initialValues);
		if (!values.containsKey("lastmod")) values.put("lastmod", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(table(match, uri), null, values);
		// A failed insert returns null and sends neither a notification nor a wake-up.
		if (id < 0) return null;
		getContext().getContentResolver().notifyChange(uri, null);
		// Only new queue rows wake the service; rows added to "downloaded" do not.
		if (match == QUEUE) wakeService();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		int count = mOpenHelper.getWritableDatabase().update(table(match, uri), values,
				where(match, selection), whereArgs(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		// A wake-up needs at least one changed queue row and a control value among the written
		// values; progress-only updates do not wake the service.
		if (count > 0 && "queue".equals(table(match, uri)) && values.containsKey("control")) wakeService();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		int count = mOpenHelper.getWritableDatabase().delete(table(match, uri),
				where(match, selection), whereArgs(match, uri, selectionArgs));
		// Deleting never wakes the service.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private void wakeService() {
		// An explicit broadcast to DownloadReceiver, which takes the wake-up action from here.
		Intent intent = new Intent("muzilla.intent.action.DOWNLOAD_WAKEUP");
		intent.setClass(getContext(), DownloadReceiver.class);
		getContext().sendBroadcast(intent);
	}
}
