/*
 * Lists the MediaStore songs grouped by artist, with one row per artist showing its song count,
 * and sends a tapped artist's songs to MusicPlayerActivity. refreshView runs on every resume and
 * rebuilds two parallel structures: mArtists, which maps each artist to its songs, and mRows, the
 * adapter rows. Both are filled in the same key order, so a list position always names the artist
 * whose songs play uses. The list stays empty while the card is unmounted.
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
import com.valvalia.enri.tobba.combs.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The artists of the MediaStore songs, each with its song count. Tapping one plays its songs.
 */
public class ArtistsActivity extends Activity {
	private ListView listview;
	// artist -> its songs, each { _id, title, album }
	private final LinkedHashMap<String, ArrayList<String[]>> mArtists = new LinkedHashMap<String, ArrayList<String[]>>();
	/**
	 * Adapter rows keyed "artist" and "count", in the same order as the keys of mArtists.
	 */
	private final ArrayList<HashMap<String, Object>> mRows = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist);
		setTitle(getString(R.string.title_artists));
		AdsView.createAdWhirl(this);
		listview = (ListView) findViewById(R.id.lv_artist);
		listview.setAdapter(new SimpleAdapter(this, mRows, R.layout.artist_item, new String[] { "artist", "count" },
				new int[] { R.id.txtArtist, R.id.txtSongCount }));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play((String) mRows.get(position).get("artist"));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume lets the list pick up songs that were added or removed while
		// the screen was away.
		refreshView();
	}

	/** Groups the songs by artist, in artist order. */
	void refreshView() {
		// Both structures are cleared first because each refresh rebuilds them from scratch;
		// without this, rows would pile up on every resume.
		mArtists.clear();
		mRows.clear();
		if (Utils.isSdCardMounted(this)) {
			// Sorting by artist and then title, together with the LinkedHashMap's insertion order,
			// puts the groups in artist order and each group's songs in title order.
			Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM }, Media.DATA + " is not null", null,
					Media.ARTIST + ", " + Media.TITLE);
			if (c != null) {
				while (c.moveToNext()) {
					// Songs with a null artist share the "unknown" key, so they land in one group
					// with any artist actually named "unknown".
					String artist = c.getString(2) == null ? "unknown" : c.getString(2);
					if (!mArtists.containsKey(artist)) {
						mArtists.put(artist, new ArrayList<String[]>());
					}
					mArtists.get(artist).add(new String[] { c.getString(0), c.getString(1),
							c.getString(3) == null ? "unknown" : c.getString(3) });
				}
				c.close();
			}
		}
		for (String artist : mArtists.keySet()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("artist", artist);
			// The count text comes from a format string that takes the group size, for example 3
			// for an artist with three songs.
			row.put("count", getString(R.string.artist_list_song, mArtists.get(artist).size()));
			mRows.add(row);
		}
		((SimpleAdapter) listview.getAdapter()).notifyDataSetChanged();
	}

	/** Hands the artist's songs to the player, from the first. */
	void play(String artist) {
		// The group is the one built by the last refreshView, so the song order matches the title
		// order the list was built with.
		ArrayList<String[]> songs = mArtists.get(artist);
		int n = songs.size();
		int[] ids = new int[n];
		String[] titles = new String[n];
		String[] artists = new String[n];
		String[] albums = new String[n];
		for (int i = 0; i < n; i++) {
			// The MediaStore _id was read as a string and is turned back into the int the player's
			// "_ids" extra expects.
			ids[i] = Integer.parseInt(songs.get(i)[0]);
			titles[i] = songs.get(i)[1];
			artists[i] = artist;
			albums[i] = songs.get(i)[2];
		}
		Intent intent = new Intent(this, MusicPlayerActivity.class);
		intent.putExtra("_ids", ids);
		intent.putExtra("_titles", titles);
		intent.putExtra("_artists", artists);
		intent.putExtra("_albums", albums);
		intent.putExtra("position", 0);
		startActivity(intent);
	}
}
