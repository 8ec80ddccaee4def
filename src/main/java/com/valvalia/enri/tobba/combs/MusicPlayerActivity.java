/*
 * Receives song lists as parallel arrays in intent extras, turns their MediaStore ids into file
 * paths and hands them to the playback service. It then opens DownloadPlayerActivity at the chosen
 * position. The service is bound in onResume and unbound in onPause, and the handover runs only
 * once the connection is up. After that the activity finishes at once. Subclasses change only
 * handOver.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore.Audio.Media;
import android.view.Window;

import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;

/**
 * Hands a library list (extras _ids, _titles, _artists, _albums and position) to the local
 * playback service, starting at position, and shows it in DownloadPlayerActivity. It shows
 * nothing itself.
 */
public class MusicPlayerActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The extras cannot be handed over until the service is connected, so handOver and finish
		// run inside the callback.
		PlaybackServiceHelper.bindToService(this, new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				handOver(getIntent().getExtras());
				finish();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		});
	}

	/** Hands the extras' songs to the bound service and shows the one at position. */
	void handOver(Bundle b) {
		// The four arrays and position come from callers such as ArtistsActivity and
		// RecentActivity. The arrays must have equal lengths, and position must index into all of
		// them.
		int[] ids = b.getIntArray("_ids");
		String[] titles = b.getStringArray("_titles");
		String[] artists = b.getStringArray("_artists");
		String[] albums = b.getStringArray("_albums");
		int position = b.getInt("position");
		String[] files = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// An id that is no longer in MediaStore yields a null path in the files array.
			files[i] = path(ids[i]);
		}
		PlaybackServiceHelper.mService.open(files, titles, artists, albums, position);
		DownloadPlayerActivity.startActivity(this, files[position], titles[position],
				artists[position], albums[position], null, position, ids[position]);
	}

	@Override
	public void onPause() {
		// Pairs with the bind in onResume, so each visit binds and unbinds once.
		PlaybackServiceHelper.unbindFromService(this);
		super.onPause();
	}

	/** The file of a MediaStore song; null if it has none. */
	private String path(int id) {
		String path = null;
		Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA },
				Media._ID + "=?", new String[] { String.valueOf(id) }, null);
		if (c != null) {
			if (c.moveToFirst()) path = c.getString(0);
			c.close();
		}
		return path;
	}
}
