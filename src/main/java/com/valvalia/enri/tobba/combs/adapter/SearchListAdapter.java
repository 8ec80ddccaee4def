/*
 * Binds a list of result maps to search_item rows and numbers each row by its page and position.
 * The caller supplies the rows and the 1-based page number. Recycled views are reused, and each
 * field is rewritten on every bind.
 */
package com.valvalia.enri.tobba.combs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.R;

import java.util.List;
import java.util.Map;

/**
 * The rows of one search result page: number, title, artist, album and size. Rows are numbered
 * across pages, so the first row of page 2 follows the last row of a full page 1.
 */
public class SearchListAdapter extends BaseAdapter {
	/** Songs on a full result page of the site. */
	private static final int PAGE_SIZE = 5;

	private LayoutInflater mInflater;
	private List<Map<String, Object>> mRows;
	/**
	 * The 1-based page number of these rows, used only to compute the shown row number.
	 */
	private int mPage;

	public SearchListAdapter(Context context, List<Map<String, Object>> rows, int page) {
		mInflater = LayoutInflater.from(context);
		mRows = rows;
		mPage = page;
	}

	public int getCount() {
		return mRows.size();
	}

	public Object getItem(int position) {
		return mRows.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled view is offered.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_item, parent, false);
		}
		Map<String, Object> row = mRows.get(position);
		((TextView) convertView.findViewById(R.id.txtPosition_result))
				.setText(String.valueOf((mPage - 1) * PAGE_SIZE + position + 1));
		((TextView) convertView.findViewById(R.id.txtName_result)).setText(String.valueOf(row.get("title")));
		((TextView) convertView.findViewById(R.id.txtArtist_result)).setText(String.valueOf(row.get("artists")));
		((TextView) convertView.findViewById(R.id.txtAlbum_result)).setText(String.valueOf(row.get("album")));
		((TextView) convertView.findViewById(R.id.txtSize_result)).setText(String.valueOf(row.get("size")));
		return convertView;
	}
}
