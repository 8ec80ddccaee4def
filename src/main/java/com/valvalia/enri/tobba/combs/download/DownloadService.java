/*
 * Runs one worker thread that drains the download queue table. Each start sets a pending flag, and
 * the thread keeps querying for the oldest runnable row until a pass finds none and no start
 * arrived meanwhile. download fetches one row over HTTP, resuming from the bytes already on disk.
 * Every 64 KB it writes progress to the row and the notification and checks whether the row was
 * paused. finish then stores the final status and either announces the file or posts a failure
 * notice. mPending, mThread and mLastStartId are shared between onStart and the thread and are
 * only touched under the service's lock.
 */
package com.valvalia.enri.tobba.combs.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.valvalia.enri.tobba.combs.R;
import com.valvalia.enri.tobba.combs.entity.Constants;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Downloads the queued songs (control 0, status below 200) one by one into the app folder, with
 * a progress notification. A finished file gets status 200, goes to the media scanner and is
 * handed to DownloadReceiver by DOWNLOAD_MOVE; a failed one keeps the status of its error.
 */
public class DownloadService extends Service {

	/**
	 * Queue status values written to the row's status column; 200 also bounds the selection, which
	 * takes only rows with a status below it.
	 */
	private static final int STATUS_RUNNING = 192;
	private static final int STATUS_SUCCESS = 200;
	// Progress is written out and control read back after this many bytes.
	private static final int UPDATE_BYTES = 64 * 1024;

	/**
	 * The worker, or null when none runs; onStart makes one only when this is null, and the worker
	 * nulls it under the lock just before it stops.
	 */
	private Thread mThread = null;
	// set by each start, so a row queued while the thread runs is still seen
	private boolean mPending = false;
	/**
	 * The id of the newest start, handed to stopSelf(int) when the worker ends.
	 */
	private int mLastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Every start, even one with no new row, makes the worker do at least one more pass over the
	 * queue.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		synchronized (this) {
			mPending = true;
			mLastStartId = startId;
			if (mThread == null) {
				mThread = new Thread(new Runnable() {
					public void run() {
						runQueue();
					}
				}, "DownloadService");
				mThread.start();
			}
		}
	}

	/**
	 * Each pass reads and clears mPending under the lock first, so the query that follows sees
	 * every row queued before that start.
	 */
	private void runQueue() {
		while (true) {
			synchronized (this) {
				if (!mPending) {
					mThread = null;
					// a start after the last one keeps the service
					stopSelf(mLastStartId);
					return;
				}
				mPending = false;
			}
			Cursor c = getContentResolver().query(DownloadQueue.CONTENT_URI, null,
					"control=? AND status<?", new String[] { "0", "200" }, "_id");
			// A null cursor ends the pass; with mPending already cleared, the next check stops the
			// worker unless another start came in.
			if (c == null) continue;
			// Only the first row is taken, the lowest _id with control 0 and status under 200, so
			// rows go in queue order and a paused row (control 1) or one that ended in error
			// (status 200 or more) is passed over.
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndexOrThrow("_id"));
				String url = c.getString(c.getColumnIndexOrThrow("uri"));
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				String hint = c.getString(c.getColumnIndexOrThrow("hint"));
				String data = c.getString(c.getColumnIndexOrThrow("_data"));
				// The cursor is closed before the long download, so it is not held open while the
				// file is fetched.
				c.close();
				// A row that already names a file keeps it, so a paused or interrupted download
				// resumes into the same file.
				download(ContentUris.withAppendedId(DownloadQueue.CONTENT_URI, id), url, title,
						data != null ? new File(data) : newFile(hint));
				synchronized (this) {
					// After each download the queue is queried again, so the worker runs until a
					// query finds no runnable row.
					mPending = true;
				}
			} else {
				c.close();
			}
		}
	}

	/** A file named after the hint that is not there yet. */
	private static File newFile(String hint) {
		// Path separators and the characters : * ? " < > | become _, so the hint "a/b: c" gives
		// "a_b_ c.mp3", then "a_b_ c-1.mp3" if that already exists.
		String name = hint.replaceAll("[\\\\/:*?\"<>|]", "_");
		File f = new File(Constants.getAppDir(), name + ".mp3");
		for (int i = 1; f.exists(); i++) {
			f = new File(Constants.getAppDir(), name + "-" + i + ".mp3");
		}
		return f;
	}

	/**
	 * Fetches one row's file, going on from a part already there. Stops early without a final
	 * status when the row is paused or deleted meanwhile.
	 */
	private void download(Uri row, String url, String title, File file) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The row id doubles as the notification id, so each row has its own progress notice and
		// failure notice.
		int notifyId = (int) ContentUris.parseId(row);
		ContentValues values = new ContentValues();
		// Marking the row running and recording the file path before any network work means a row
		// paused or interrupted from here on resumes into this file.
		values.put("status", STATUS_RUNNING);
		values.put("_data", file.getPath());
		getContentResolver().update(row, values, null, null);
		nm.notify(notifyId, progressNotification(row, title, 0, -1));

		// status starts as success; every early return sets an error code first, except a stop,
		// which skips finish altogether.
		int status = STATUS_SUCCESS;
		boolean stopped = false;
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		try {
			// Bytes already on disk, for example 1,000,000 from an earlier attempt, become the
			// resume point.
			long current = file.exists() ? file.length() : 0;
			long total = -1;
			InputStream in;
			try {
				// The catches below run from MalformedURLException and ProtocolException to
				// IOException, which both of them extend, so the narrower ones must stay first.
				conn = (HttpURLConnection) new URL(url).openConnection();
				// With 1,000,000 bytes on disk this asks for "bytes=1000000-".
				if (current > 0) conn.setRequestProperty("Range", "bytes=" + current + "-");
				int code = conn.getResponseCode();
				// A server that ignores the range sends the whole file again.
				if (code == 200) current = 0;
				// Both 200 and 206 map to success; any other code returns with that code's status,
				// which the finally block writes.
				status = statusFor(code);
				if (status != STATUS_SUCCESS) return;
				// For a 206 with 3,000,000 bytes left and 1,000,000 on disk the total is
				// 4,000,000; an unknown length leaves it at -1.
				if (conn.getContentLength() >= 0) total = current + conn.getContentLength();
				in = conn.getInputStream();
			} catch (MalformedURLException e) {
				status = 400; // STATUS_BAD_REQUEST
				return;
			} catch (ProtocolException e) {
				status = 497; // STATUS_TOO_MANY_REDIRECTS
				return;
			} catch (IOException e) {
				status = 496; // STATUS_HTTP_EXCEPTION
				return;
			}
			try {
				Utils.ensureFileExists(Constants.getAppDir());
				// The stream appends only when resuming; after a 200, current is 0, so the old
				// part is overwritten from the start.
				out = new FileOutputStream(file, current > 0);
			} catch (IOException e) {
				status = 492; // STATUS_FILE_ERROR
				return;
			}
			byte[] buf = new byte[8192];
			// reported holds the byte count at the last update, so updates come every 64 KB, about
			// every 8 reads of 8192 bytes.
			long reported = current;
			while (true) {
				int n;
				try {
					n = in.read(buf);
				} catch (IOException e) {
					// A read failure is a network data error (495), kept apart from a failed disk
					// write (492).
					status = 495; // STATUS_HTTP_DATA_ERROR
					return;
				}
				if (n < 0) break;
				try {
					out.write(buf, 0, n);
				} catch (IOException e) {
					status = 492;
					return;
				}
				current += n;
				if (current - reported >= UPDATE_BYTES) {
					reported = current;
					// A pause or deletion is seen only here, so up to 64 KB more may be written
					// after it. Stopping leaves status 192 and the bytes so far on disk for a
					// later resume.
					stopped = !isRunnable(row);
					if (stopped) return;
					// The same ContentValues is reused; clearing it drops the status and path
					// written at the start.
					values.clear();
					values.put("current_bytes", current);
					values.put("total_bytes", total);
					getContentResolver().update(row, values, null, null);
					nm.notify(notifyId, progressNotification(row, title, current, total));
				}
			}
			// a body cut short
			if (total >= 0 && current != total) status = 495;
			// On a complete body current equals the total, for example 4,000,000, and both columns
			// get it; finish keeps these values only on success.
			values.clear();
			values.put("current_bytes", current);
			values.put("total_bytes", current);
		} catch (RuntimeException e) {
			// Any runtime failure ends as 491, and the finally block still records it instead of
			// leaving the row running.
			status = 491; // STATUS_UNKNOWN_ERROR
		} finally {
			try {
				// A failed close turns even a complete download into 492.
				if (out != null) out.close();
			} catch (IOException e) {
				status = 492;
			}
			if (conn != null) conn.disconnect();
			// The progress notice is removed on every exit, a stop included; a failure posts its
			// own notice under the same id.
			nm.cancel(notifyId);
			if (!stopped) finish(row, title, file, status, values);
		}
	}

	/** Writes the final status; a finished file goes to the media scanner and the downloaded list. */
	private void finish(Uri row, String title, File file, int status, ContentValues values) {
		// On failure the leftover values (running status, path or byte counts) are dropped, so
		// only status and lastmod change and the last progress written stays in the row.
		if (status != STATUS_SUCCESS) values.clear();
		values.put("status", status);
		values.put("lastmod", System.currentTimeMillis());
		getContentResolver().update(row, values, null, null);
		if (status == STATUS_SUCCESS) {
			// The scanner broadcast adds the file to MediaStore; DOWNLOAD_MOVE then goes
			// explicitly to DownloadReceiver, carrying the row's uri.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			Intent move = new Intent("muzilla.intent.action.DOWNLOAD_MOVE", row);
			move.setClass(this, DownloadReceiver.class);
			sendBroadcast(move);
		} else {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify((int) ContentUris.parseId(row), new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle(title)
					.setContentText(getString(R.string.notification_download_failed))
					.setContentIntent(listIntent(row))
					.setAutoCancel(true)
					.build());
		}
	}

	/**
	 * The queue status for an HTTP answer: 200 and 206 succeed, the codes the old Downloads named
	 * and server errors stay as they are, other redirects and codes are unhandled.
	 */
	private static int statusFor(int code) {
		// For example, 206 gives 200, 503 stays 503, 302 gives 493 and 404 gives 494.
		if (code == 200 || code == 206) return STATUS_SUCCESS;
		if (code == 400 || code == 406 || code == 411 || code == 412 || code >= 500) return code;
		if (code >= 300 && code < 400) return 493; // STATUS_UNHANDLED_REDIRECT
		return 494; // STATUS_UNHANDLED_HTTP_CODE
	}

	/** false once the row was paused or deleted */
	private boolean isRunnable(Uri row) {
		// A null cursor or a missing row counts as stopped, so deleting a row ends its download at
		// the next check.
		Cursor c = getContentResolver().query(row, new String[] { "control" }, null, null, null);
		if (c == null) return false;
		boolean run = c.moveToFirst() && c.getInt(0) == 0;
		c.close();
		return run;
	}

	private Notification progressNotification(Uri row, String title, long current, long total) {
		return new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(total > 0 ? (current * 100 / total) + "%" : "")
				.setProgress((int) total, (int) current, total <= 0)
				.setOngoing(true)
				.setContentIntent(listIntent(row))
				.build();
	}

	/** Tapping the notification sends DOWNLOAD_LIST, which opens the download list. */
	private PendingIntent listIntent(Uri row) {
		Intent intent = new Intent("muzilla.intent.action.DOWNLOAD_LIST", row);
		intent.setClass(this, DownloadReceiver.class);
		// Request code and flags are 0 for every row, but the row uri is part of the intent, so
		// each row still gets its own PendingIntent.
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}
}
