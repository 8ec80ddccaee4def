/*
 * Shows the songs of a MediaStore cursor with a favourite checkbox for each. The constructor reads
 * the favourite ids once from DBHelper and stores a flag for each list position by matching the
 * ids array, which must follow cursor order. getView moves the cursor to the position and checks
 * the box from that flag. It also records which box currently shows each position, so callers can
 * reach the visible boxes through getMap and read or change the flags through getSelected.
 */
package com.valvalia.enri.tobba.combs.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.R;
import com.valvalia.enri.tobba.combs.db.DBHelper;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A row per song of a MediaStore cursor (title, artist) with a favourite box. ids holds the
 * songs' MediaStore ids in cursor order; their favourite flags are read from DBHelper.
 */
public class SongListAdapter extends BaseAdapter {
	private final Context mContext;
	private final Cursor mCursor;
	/**
	 * At most one entry per box, because getView removes a box's old position before adding the
	 * new one.
	 */
	private final HashMap<Integer, CheckBox> mMap = new HashMap<Integer, CheckBox>();
	/**
	 * Filled once in the constructor. Every position below the cursor's count needs an entry, or
	 * the unboxing in getView throws.
	 */
	private final HashMap<Integer, Boolean> mSelected = new HashMap<Integer, Boolean>();

	public SongListAdapter(Context context, Cursor c, int[] ids) {
		mContext = context;
		mCursor = c;
		// A set gives quick membership checks; a song listed twice as favourite still counts once.
		HashSet<Integer> loved = new HashSet<Integer>();
		DBHelper dbHelper = new DBHelper(context, "music_free001.db", null, 2);
		Cursor love = dbHelper.queryIsLove();
		while (love.moveToNext()) {
			loved.add(love.getInt(love.getColumnIndex("music_id")));
		}
		love.close();
		dbHelper.close();
		for (int i = 0; i < ids.length; i++) {
			// Index i of ids is taken to be cursor row i, so the flag is keyed by the list
			// position, not by the song id.
			mSelected.put(i, loved.contains(ids[i]));
		}
	}

	/** List position -> the favourite box of the row last shown there. */
	public HashMap<Integer, CheckBox> getMap() {
		return mMap;
	}

	/** List position -> favourite flag. */
	public HashMap<Integer, Boolean> getSelected() {
		return mSelected;
	}

	public int getCount() {
		return mCursor.getCount();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.songs_row, parent, false);
		}
		// The cursor is shared across rows, so it must be moved before each read.
		mCursor.moveToPosition(position);
		((TextView) convertView.findViewById(R.id.txtName)).setText(Utils.convertGBK(mCursor.getString(mCursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE))));
		((TextView) convertView.findViewById(R.id.txtArtist)).setText(Utils.convertGBK(mCursor.getString(mCursor
				.getColumnIndex(MediaStore.Audio.Media.ARTIST))));
		CheckBox chk = (CheckBox) convertView.findViewById(R.id.chkFavorite);
		chk.setChecked(mSelected.get(position));
		// a recycled row's box no longer stands for its old position
		mMap.values().remove(chk);
		// Maps this position to the box that now shows it.
		mMap.put(position, chk);
		return convertView;
	}
}
