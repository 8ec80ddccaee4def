/*
 * Wraps one SQLite table that holds two kinds of row: favourites, keyed by music_id with an islove
 * flag, and play records, keyed by play_id with clicks and latest. Each kind leaves the other's
 * columns empty, and the queries tell them apart by which key is not null. Callers open a new
 * helper with the same name and version for each use and close it afterwards.
 */
package com.valvalia.enri.tobba.combs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table for the library's own data: favourite rows (music_id, islove) and play rows (play_id,
 * clicks, latest), each keyed by the song's MediaStore id. A query_play row holds clicks at
 * column 2.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Both kinds of row live in this single table.
	 */
	private static final String TABLE = "music";

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Favourite rows fill only music_id and islove, and play rows fill only play_id, clicks
		// and latest.
		db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, play_id integer,"
				+ " clicks integer, latest text, music_id integer, islove integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, so all favourites and play counts are lost.
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}

	/** Adds a row; empty values add nothing. */
	public void insert(ContentValues values) {
		// Without this check, insert would be called with no values at all.
		if (values.size() > 0) {
			getWritableDatabase().insert(TABLE, null, values);
		}
	}

	/** Writes values into the favourite rows of music_id; empty values change nothing. */
	public void update(ContentValues values, int music_id) {
		if (values.size() > 0) {
			// Changes every row with this music_id; play rows are untouched because their music_id
			// is null.
			getWritableDatabase().update(TABLE, values, "music_id=?", new String[] { String.valueOf(music_id) });
		}
	}

	/** Clears the favourite flag of music_id. */
	public void updateislove(int music_id) {
		ContentValues values = new ContentValues();
		values.put("islove", 0);
		// The row is kept with islove set to 0, so queryIsLove stops returning it.
		getWritableDatabase().update(TABLE, values, "music_id=?", new String[] { String.valueOf(music_id) });
	}

	/** The favourite rows of music_id. */
	public Cursor query(int music_id) {
		return getReadableDatabase().query(TABLE, null, "music_id=?", new String[] { String.valueOf(music_id) },
				null, null, null);
	}

	/** The favourite songs: rows whose music_id is flagged islove. */
	public Cursor queryIsLove() {
		// Requires islove to equal exactly 1, so rows cleared by updateislove drop out.
		return getReadableDatabase().query(TABLE, null, "music_id is not null and islove=1", null, null, null,
				null);
	}

	/** The play row of play_id: _id, play_id, clicks, latest. */
	public Cursor query_play(int play_id) {
		// With this projection, column 0 is _id, 1 is play_id, 2 is clicks and 3 is latest.
		return getReadableDatabase().query(TABLE, new String[] { "_id", "play_id", "clicks", "latest" },
				"play_id=?", new String[] { String.valueOf(play_id) }, null, null, null);
	}

	public void update_play(ContentValues values, int play_id) {
		// Updates every play row of this play_id; unlike update, empty values are not screened
		// out.
		getWritableDatabase().update(TABLE, values, "play_id=?", new String[] { String.valueOf(play_id) });
	}

	/** All play rows, the latest played first. */
	public Cursor queryPlayed() {
		// latest is text and is compared as text. Ties fall back to the newer _id, so rows
		// inserted later come first.
		return getReadableDatabase().query(TABLE, new String[] { "_id", "play_id", "clicks", "latest" },
				"play_id is not null", null, null, null, "latest DESC, _id DESC");
	}
}
