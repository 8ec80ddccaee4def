/*
 * Shows the local library menu, five rows each with a title and a system icon, and opens the
 * matching screen when a row is tapped. onCreate binds mLibraryList to a SimpleAdapter and then
 * fills it in populateLibraryListView. The click listener maps row positions 0 to 4 to their
 * activities and passes each a bundle_category_code from 40 to 44.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valvalia.enri.tobba.combs.ads.AdsView;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryActivity extends Activity {
	final ArrayList<HashMap<String,Object>> mLibraryList = new ArrayList<HashMap<String,Object>>();
	Context mContext;
	ListView mLibraryListView;
	SimpleAdapter mLibraryListAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = this;
		setContentView(R.layout.library);
		AdsView.createAdWhirl(LibraryActivity.this);
		setTitle(getString(R.string.title_library));
		
		mLibraryListView = (ListView) findViewById(R.id.lv_library);
		// key_row_title fills row_title, and key_row_img, an Integer drawable id, is set as the
		// image of row_img.
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList, R.layout.library_row, new String[] {"key_row_title", "key_row_img"}, new int[] {R.id.row_title, R.id.row_img});
		mLibraryListView.setAdapter(mLibraryListAdapter);
		mLibraryListView.setOnItemClickListener(OnItemClickListener);
		
		populateLibraryListView();
	}

	/**
	 * Branch order must match the row order in populateLibraryListView; a tap at or beyond the
	 * list size does nothing, and each of positions 0 to 4 starts exactly one activity.
	 */
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int list_size;
			list_size = mLibraryList.size();
			
			if (position < list_size) {
				if (0 == position) {
					// All Songs
					Intent intent = new Intent(mContext, SongListActivity.class);
					intent.putExtra("bundle_category_code", 40);
					// Only the All Songs screen also receives bundle_row_title, set here to an
					// empty string.
					intent.putExtra("bundle_row_title", "");
					mContext.startActivity(intent);
				}
				
				if (1 == position) {
					// Artists
					Intent intent = new Intent(mContext, ArtistsActivity.class);
					intent.putExtra("bundle_category_code", 41);
					mContext.startActivity(intent);
				}

				if (2 == position) {
					// AllPlayed
					Intent intent = new Intent(mContext, RecentActivity.class);
					intent.putExtra("bundle_category_code", 42);
					mContext.startActivity(intent);
				}
				
				if (3 == position) {
					// My Favorites
					Intent intent = new Intent(mContext, MyFavoritiesActivity.class);
					intent.putExtra("bundle_category_code", 43);
					mContext.startActivity(intent);
				}
				if (4 == position) {
					// My downloads
					Intent intent = new Intent(mContext, MydownloadUI.class);
					intent.putExtra("bundle_category_code", 44);
					mContext.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * The index of each row equals its click position, so a new row here needs a matching branch
	 * in the listener; a second call would add all five rows again.
	 */
	void populateLibraryListView() {

		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("key_row_title", "All Songs");
		map1.put("key_row_img", android.R.drawable.ic_menu_agenda);
		mLibraryList.add(map1);
		
		HashMap<String,Object> map2 = new HashMap<String,Object>();
		map2.put("key_row_title", "Artists");
		map2.put("key_row_img", android.R.drawable.ic_menu_my_calendar);
		mLibraryList.add(map2);

		HashMap<String,Object> map3 = new HashMap<String,Object>();
		map3.put("key_row_title", "All Played");
		map3.put("key_row_img", android.R.drawable.ic_menu_slideshow);
		mLibraryList.add(map3);
		
		HashMap<String,Object> map4 = new HashMap<String,Object>();
		map4.put("key_row_title", "My Favorites");
		map4.put("key_row_img", android.R.drawable.star_big_off);
		mLibraryList.add(map4);
		
		HashMap<String,Object> map5 = new HashMap<String,Object>();
		map5.put("key_row_title", "My Downloads");
		map5.put("key_row_img", android.R.drawable.ic_menu_upload);
		mLibraryList.add(map5);
		
		// The adapter already wraps mLibraryList, so this refresh is enough to show the five rows.
		mLibraryListAdapter.notifyDataSetChanged();
	}

}
