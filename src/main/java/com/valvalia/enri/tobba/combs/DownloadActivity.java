/*
 * Shows the download queue and the finished downloads in one list and acts on a tapped row. A
 * MergeCursor joins the two DownloadProvider tables, and the adapter requeries it whenever the
 * provider notifies a change. bindRow and onListItemClick both tell the tables apart by whether a
 * "status" column exists. Menu choices either write the row through the provider, which wakes the
 * download service when control changes, broadcast to DownloadReceiver, or open EditId3UI.
 * Deleting removes the row, the file and its MediaStore entry.
 */
package com.valvalia.enri.tobba.combs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.download.DownloadQueue;
import com.valvalia.enri.tobba.combs.download.DownloadReceiver;
import com.valvalia.enri.tobba.combs.download.Downloaded;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.File;

/**
 * The download tasks: the queue with progress or error first, then the finished downloads.
 * A tap opens the menu of the row's state.
 */
public class DownloadActivity extends ListActivity {

	/**
	 * Owned by this activity and closed in onDestroy, which also closes both merged cursors.
	 */
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		setTitle(R.string.title_download_tasks);
		// Queue rows have a status column and finished ones do not; the adapter requeries both on
		// each change.
		mCursor = new MergeCursor(new Cursor[] {
				getContentResolver().query(DownloadQueue.CONTENT_URI, null, null, null, "_id"),
				getContentResolver().query(Downloaded.CONTENT_URI, null, null, null, "lastmod DESC") });
		// The true flag makes the adapter requery the cursor on content changes, so progress
		// updates show without a manual refresh.
		setListAdapter(new ResourceCursorAdapter(this, R.layout.download_item, mCursor, true) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				bindRow(view, cursor);
			}
		});
	}

	@Override
	protected void onDestroy() {
		mCursor.close();
		super.onDestroy();
	}

	/**
	 * Fills one row; the visible block depends on whether the row is finished, failed or still
	 * running.
	 */
	private void bindRow(View view, Cursor c) {
		((TextView) view.findViewById(R.id.Title)).setText(Utils.convertGBK(c.getString(c.getColumnIndex("title"))));
		((TextView) view.findViewById(R.id.Artist)).setText(Utils.convertGBK(c.getString(c.getColumnIndex("artist"))));
		((TextView) view.findViewById(R.id.Album)).setText(Utils.convertGBK(c.getString(c.getColumnIndex("album"))));
		View block = view.findViewById(R.id.DownloadingBlock);
		TextView error = (TextView) view.findViewById(R.id.ErrorMsg);
		int statusColumn = c.getColumnIndex("status");
		// A finished row has no status column and is treated as status 200, which falls below the
		// error threshold of 400.
		int status = statusColumn < 0 ? 200 : c.getInt(statusColumn);
		// The progress block shows only for queue rows that have not failed; the error text shows
		// only for statuses of 400 and above.
		block.setVisibility(statusColumn < 0 || status >= 400 ? View.GONE : View.VISIBLE);
		error.setVisibility(status >= 400 ? View.VISIBLE : View.GONE);
		if (status >= 400) {
			error.setText(errorText(status));
		} else if (statusColumn >= 0) {
			long total = c.getLong(c.getColumnIndex("total_bytes"));
			long current = c.getLong(c.getColumnIndex("current_bytes"));
			// For example, total 4000 and current 1000 give 25. The queue's default total of -1
			// means the size is unknown, so the result is 0 and the bar turns indeterminate.
			int percent = total > 0 ? (int) (current * 100 / total) : 0;
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.ProgressBar);
			bar.setIndeterminate(total <= 0);
			bar.setProgress(percent);
			((TextView) view.findViewById(R.id.Percent)).setText(percent + "%");
		}
	}

	/** The text of an error status, by the old Downloads codes. */
	private static int errorText(int status) {
		// Maps an error status to a string resource. An unlisted code such as 404 is below 500 and
		// so gets STATUS_UNKNOWN_ERROR, while 503 gets SERVER_ERROR.
		switch (status) {
		case 400: return R.string.STATUS_BAD_REQUEST;
		case 406: return R.string.STATUS_NOT_ACCEPTABLE;
		case 411: return R.string.STATUS_LENGTH_REQUIRED;
		case 412: return R.string.STATUS_PRECONDITION_FAILED;
		case 490: return R.string.STATUS_CANCELED;
		case 492: return R.string.STATUS_FILE_ERROR;
		case 493: return R.string.STATUS_UNHANDLED_REDIRECT;
		case 494: return R.string.STATUS_UNHANDLED_HTTP_CODE;
		case 495: return R.string.STATUS_HTTP_DATA_ERROR;
		case 496: return R.string.STATUS_HTTP_EXCEPTION;
		case 497: return R.string.STATUS_TOO_MANY_REDIRECTS;
		default: return status >= 500 ? R.string.SERVER_ERROR : R.string.STATUS_UNKNOWN_ERROR;
		}
	}

	/**
	 * Running tasks can be paused, paused ones resumed, failed ones restarted, finished ones
	 * played or tag-edited; every one can be deleted (the last item of each menu).
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cursor adapter returns its cursor already moved to this position, so all the reads
		// below come from the tapped row.
		Cursor c = (Cursor) getListAdapter().getItem(position);
		int statusColumn = c.getColumnIndex("status");
		// The row URI points at the table the row came from, so the later update or delete hits
		// the right table.
		final Uri row = ContentUris.withAppendedId(statusColumn < 0 ? Downloaded.CONTENT_URI
				: DownloadQueue.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
		final String path = c.getString(c.getColumnIndex("_data"));
		final String title = c.getString(c.getColumnIndex("title"));
		final String artist = c.getString(c.getColumnIndex("artist"));
		final String album = c.getString(c.getColumnIndex("album"));
		// A finished row gets DOWNLOADED_MENU, a failed one (status 400 or higher) gets
		// DOWNLOAD_RESTART, and a paused one (control 1) gets DOWNLOAD_RESUME. Anything else is
		// running and gets DOWNLOAD_PAUSE.
		final int menu = statusColumn < 0 ? R.array.DOWNLOADED_MENU
				: c.getInt(statusColumn) >= 400 ? R.array.DOWNLOAD_RESTART
				: c.getInt(c.getColumnIndex("control")) == 1 ? R.array.DOWNLOAD_RESUME : R.array.DOWNLOAD_PAUSE;
		// The item count is needed to find the delete item, which sits at the last index of
		// whichever menu was chosen.
		final int items = getResources().getStringArray(menu).length;
		new AlertDialog.Builder(this)
				.setTitle(Utils.convertGBK(title))
				.setItems(menu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == items - 1) {
							delete(row, path);
						} else if (menu == R.array.DOWNLOADED_MENU) {
							// Item 0 of the finished menu opens the file through DownloadReceiver,
							// with the row URI as the intent data.
							if (which == 0) {
								sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_OPEN", row)
										.setClass(DownloadActivity.this, DownloadReceiver.class));
							} else {
								editTags(path, title, artist, album);
							}
						} else {
							ContentValues values = new ContentValues();
							// A changed control wakes the download service.
							values.put("control", menu == R.array.DOWNLOAD_PAUSE ? 1 : 0);
							if (menu == R.array.DOWNLOAD_RESTART) {
								// A restart puts status back to 190, the queue's default, resets
								// the byte count and deletes the partial file, so the download
								// begins from the start.
								values.put("status", 190);
								values.put("current_bytes", 0);
								if (path != null) new File(path).delete();
							}
							getContentResolver().update(row, values, null, null);
						}
					}
				}).show();
	}

	/** Removes the row, its file and the file's MediaStore entry. */
	private void delete(Uri row, String path) {
		// The provider's change notice makes the list requery, so the row disappears from the
		// list.
		getContentResolver().delete(row, null, null);
		if (path != null) {
			new File(path).delete();
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.DATA + "=?", new String[] { path });
		}
	}

	/** Opens EditId3UI on the file and its MediaStore row. */
	private void editTags(String path, String title, String artist, String album) {
		Intent intent = new Intent(this, EditId3UI.class);
		intent.putExtra("filename", path);
		intent.putExtra("title", title);
		intent.putExtra("artist", artist);
		intent.putExtra("album", album);
		// The MediaStore row is looked up by file path; if none is found, the "uri" extra is
		// simply not added.
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				intent.putExtra("uri", ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString());
			}
			c.close();
		}
		startActivity(intent);
	}
}
