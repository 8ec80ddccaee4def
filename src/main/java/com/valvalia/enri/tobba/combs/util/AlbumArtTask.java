/*
 * Runs a MediaStore query off the main thread for songs with exactly this artist and album. It
 * reads each file's tag with jaudiotagger until one yields a decodable picture. The listener hears
 * of the start on the main thread, then of the bitmap if one was found, and always of the end with
 * an error flag.
 */
package com.valvalia.enri.tobba.combs.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

/**
 * Finds the cover of an album: the picture embedded in a song on the SD card with the given
 * artist and album. Run with execute(artist, album).
 */
public class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {
	public interface Listener {
		void AAT_OnBegin();

		void AAT_OnReady(Bitmap bmp);

		/** bError is true when no cover was found. */
		void AAT_OnFinished(boolean bError);
	}

	private Context mContext;
	private Listener mListener;

	public AlbumArtTask(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.AAT_OnBegin();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// A missing artist or album skips the query; onPostExecute then reports an error.
		if (params[0] == null || params[1] == null) {
			return null;
		}
		// Both names must match exactly; songs of the album filed under another artist are not
		// searched.
		Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.ARTIST + "=? AND " + MediaStore.Audio.Media.ALBUM + "=?",
				new String[] { params[0], params[1] }, null);
		if (c == null) {
			return null;
		}
		try {
			// Cancelling stops the search between files; a cancelled AsyncTask calls onCancelled
			// rather than onPostExecute, so the listener hears nothing more.
			while (c.moveToNext() && !isCancelled()) {
				try {
					Tag tag = AudioFileIO.read(new File(c.getString(0))).getTag();
					// Only the first picture in a tag is tried, and files without a tag are passed
					// over.
					Artwork art = tag == null ? null : tag.getFirstArtwork();
					if (art != null) {
						byte[] data = art.getBinaryData();
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						// Bytes that BitmapFactory cannot decode give null, and the search moves
						// on to the next song.
						if (bmp != null) {
							return bmp;
						}
					}
				} catch (Exception e) {
					// an unreadable file has no cover; try the next song
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			mListener.AAT_OnReady(bmp);
		}
		// AAT_OnFinished always follows, with true when no bitmap was found.
		mListener.AAT_OnFinished(bmp == null);
	}
}
