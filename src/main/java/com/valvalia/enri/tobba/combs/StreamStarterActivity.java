/*
 * Plays one downloaded file by reusing MusicPlayerActivity's bind, hand over and finish cycle. The
 * static starter packs path, title, artist, album and lyric into extras, and the overridden
 * handOver opens a one-song list at position 0. It then passes the file's MediaStore id, when one
 * exists, to DownloadPlayerActivity.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;

/**
 * Hands one downloaded song to the local playback service and shows it in
 * DownloadPlayerActivity, the way MusicPlayerActivity does a library list.
 */
public class StreamStarterActivity extends MusicPlayerActivity {

	/**
	 * Starts this activity with the song's fields as extras.
	 */
	public static void startActivity(Context ctx, String path, String title, String artist,
			String album, String lyric) {
		Intent intent = new Intent(ctx, StreamStarterActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("title", title);
		intent.putExtra("artist", artist);
		intent.putExtra("album", album);
		intent.putExtra("lyric", lyric);
		// DownloadReceiver starts it from a receiver's context, which has no task of its own.
		if (!(ctx instanceof Activity)) {
			// An activity started from a context that is not an Activity needs its own task, or
			// startActivity fails.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/** The song of the extras path, title, artist, album and lyric, as the only one. */
	@Override
	void handOver(Bundle b) {
		// The lyric goes only to DownloadPlayerActivity; the service receives single-element
		// arrays.
		String path = b.getString("path");
		PlaybackServiceHelper.mService.open(new String[] { path },
				new String[] { b.getString("title") }, new String[] { b.getString("artist") },
				new String[] { b.getString("album") }, 0);
		DownloadPlayerActivity.startActivity(this, path, b.getString("title"),
				b.getString("artist"), b.getString("album"), b.getString("lyric"), 0, mediaId(path));
	}

	/** The file's MediaStore id, which the player shares the song by; 0 if it has none. */
	private int mediaId(String path) {
		// Matches the DATA column exactly against the path; if there is no match or the cursor is
		// null, the result is 0.
		int id = 0;
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) id = c.getInt(0);
			c.close();
		}
		return id;
	}
}
