/*
 * Holds the content provider address of the download queue table, which DownloadService queries
 * and updates one row at a time through ContentUris.
 */
package com.valvalia.enri.tobba.combs.download;

import android.net.Uri;

/**
 * The download queue: a row per song to fetch, with the columns uri, title, artist, album, lyric,
 * hint, mimetype, control (0 run, 1 paused), status (190 pending, 192 running, 200 done, else an
 * error code), _data, lastmod, total_bytes and current_bytes.
 */
public class DownloadQueue {
	public static final Uri CONTENT_URI = Uri.parse("content://com.valvalia.enri.tobba.combs.download/queue");
}
