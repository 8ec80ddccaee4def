/*
 * Lists the songs recorded as played in DBHelper, in the order queryPlayed returns them, and plays
 * the list from the tapped song. refreshView runs on each resume. It looks up each play_id in
 * MediaStore, skips ids that are no longer found, and fills the row list and four parallel arrays
 * from the same song list. The click handler sends those arrays, with the tapped position, to
 * MusicPlayerActivity.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.db.DBHelper;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The songs played from the library, as DBHelper counted them, the latest played first. Songs no
 * longer in MediaStore are left out. Tapping one plays the list from there.
 */
public class RecentActivity extends Activity {
	private ListView listview;
	private final ArrayList<HashMap<String, Object>> mRows = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rebuilt by every refreshView in the same order as mRows, so a row position indexes the
	 * matching song in every array.
	 */
	private int[] _ids;
	private String[] _titles, _artists, _albums;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_play);
		setTitle(getString(R.string.title_all_played));
		AdsView.createAdWhirl(this);
		listview = (ListView) findViewById(R.id.lv_allplayed);
		listview.setAdapter(new SimpleAdapter(this, mRows, R.layout.song_item, new String[] { "title", "artist" },
				new int[] { R.id.tv_song_name, R.id.tv_artist_name }));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(RecentActivity.this, MusicPlayerActivity.class);
				intent.putExtra("_ids", _ids);
				intent.putExtra("_titles", _titles);
				intent.putExtra("_artists", _artists);
				intent.putExtra("_albums", _albums);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}

	void refreshView() {
		ArrayList<String[]> songs = new ArrayList<String[]>();
		// Uses the same database name and version as SongListAdapter, so both read the same table.
		DBHelper dbHelper = new DBHelper(this, "music_free001.db", null, 2);
		Cursor played = dbHelper.queryPlayed();
		// The card check is repeated on every pass, so an unmount stops the loop and the songs
		// gathered so far are kept. Column 1 of the queryPlayed projection is play_id.
		while (Utils.isSdCardMounted(this) && played.moveToNext()) {
			Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM }, Media._ID + "=?",
					new String[] { played.getString(1) }, null);
			if (c != null) {
				// A play_id with no MediaStore row adds nothing, so the positions stay dense and
				// aligned with the arrays.
				if (c.moveToFirst()) {
					songs.add(new String[] { c.getString(0), c.getString(1),
							c.getString(2) == null ? "unknown" : c.getString(2),
							c.getString(3) == null ? "unknown" : c.getString(3) });
				}
				c.close();
			}
		}
		played.close();
		dbHelper.close();

		int n = songs.size();
		_ids = new int[n];
		_titles = new String[n];
		_artists = new String[n];
		_albums = new String[n];
		mRows.clear();
		for (int i = 0; i < n; i++) {
			String[] s = songs.get(i);
			_ids[i] = Integer.parseInt(s[0]);
			_titles[i] = s[1];
			_artists[i] = s[2];
			_albums[i] = s[3];
			HashMap<String, Object> row = new HashMap<String, Object>();
			// The GBK conversion applies only to the shown text; the arrays keep the raw strings
			// for the player.
			row.put("title", Utils.convertGBK(s[1]));
			row.put("artist", Utils.convertGBK(s[2]));
			mRows.add(row);
		}
		((SimpleAdapter) listview.getAdapter()).notifyDataSetChanged();
	}
}
