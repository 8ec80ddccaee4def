/*
 * Shows every MediaStore song sorted by title, with title and artist per row, through one cursor
 * the activity manages. A tap moves that same cursor to the tapped position and starts the editor
 * with the song's path.
 */
package com.valvalia.enri.tobba.combs.editor;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valvalia.enri.tobba.combs.R;

/**
 * Lists the songs in MediaStore; tapping one opens RingdroidEditActivity with the song's file path
 * as the intent data.
 */
public class RingdroidSelectActivity extends ListActivity {
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ring_picker_title);
		setContentView(R.layout.media_select);
		mCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media._ID, Media.DATA, Media.TITLE, Media.ARTIST }, null, null,
				Media.TITLE);
		// A managed cursor follows the activity's lifecycle, so it is closed with the activity and
		// never closed here.
		startManagingCursor(mCursor);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.media_select_row, mCursor,
				new String[] { Media.TITLE, Media.ARTIST },
				new int[] { R.id.row_title, R.id.row_artist }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list rows come straight from mCursor, so the tapped position is also the cursor row
		// whose path is read.
		mCursor.moveToPosition(position);
		Intent intent = new Intent(this, RingdroidEditActivity.class);
		// The raw file path is the data, as the song lists pass it.
		intent.setData(Uri.parse(mCursor.getString(mCursor.getColumnIndexOrThrow(Media.DATA))));
		startActivity(intent);
	}
}
