/*
 * Holds the content provider address of the finished downloads table, under the same authority as
 * the queue.
 */
package com.valvalia.enri.tobba.combs.download;

import android.net.Uri;

/**
 * The finished downloads: a row per song file, with the columns uri, _data, mimetype, lastmod,
 * title, artist, album and lyric.
 */
public class Downloaded {
	public static final Uri CONTENT_URI = Uri.parse("content://com.valvalia.enri.tobba.combs.download/downloaded");
}
