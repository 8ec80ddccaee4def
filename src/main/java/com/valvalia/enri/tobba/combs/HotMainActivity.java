/*
 * Shows a fixed menu of twenty chart and genre titles and opens HotListActivity with the page URL
 * that belongs to the tapped row. populateLibraryListView fills mLibraryList with one title per
 * row in the order the click listener expects, and SimpleAdapter binds each row's key_row_title to
 * its row_title view. Rows 0 to 3 open chart pages with no key, so HotListActivity loads them with
 * its chart task; rows 4 to 19 pass key and go to the tag task. onResume also clears a
 * first-import preference flag once it finds the SD card mounted.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class HotMainActivity extends Activity {
	/**
	 * Backing data for mLibraryListAdapter; each map holds one key_row_title entry, and the index
	 * in this list is the position the click listener tests.
	 */
	final ArrayList<HashMap<String,Object>> mLibraryList = new ArrayList<HashMap<String,Object>>();
	Context mContext;
	ListView mLibraryListView;
	TextView mPageText;
	SimpleAdapter mLibraryListAdapter;
	/**
	 * Rows that pass key are loaded by the tag task.
	 */
	int key = HotListActivity.FEED_TOPTRACK;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = this;
		setContentView(R.layout.chart);
		AdsView.createAdWhirl(HotMainActivity.this);
		
		mLibraryListView = (ListView) findViewById(R.id.lv_library);
		// Only key_row_title is bound, to R.id.row_title in chart_row; any other key put in a map
		// would not be shown.
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList, R.layout.chart_row, new String[] {"key_row_title"}, new int[] {R.id.row_title});
		mLibraryListView.setAdapter(mLibraryListAdapter);
		mLibraryListView.setOnItemClickListener(OnItemClickListener);
		
		populateLibraryListView();
	}

	/**
	 * Created as a field initialiser, so it already exists when onCreate registers it. The
	 * position-to-URL mapping here and the title order in populateLibraryListView must change
	 * together; inserting a title without a matching branch would shift every later row onto the
	 * wrong page.
	 */
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int list_size;
			list_size = mLibraryList.size();
			// Positions at or beyond the list size do nothing; with twenty titles, positions 0 to
			// 19 each match exactly one branch below.
			if (position < list_size) {
				if(position == 0){
					// Chart rows use the URL-only overload, so HotListActivity reads key as 0 and
					// loads the page with its chart task.
					HotListActivity.startActivite(HotMainActivity.this, "http://music.sogou.com/song/enpop_1.html?w=02013000&dr=1");
				}
				if(position == 1){
					HotListActivity.startActivite(HotMainActivity.this, "http://music.sogou.com/song/chinesep_1.html?w=02013000&dr=1");
				}
				if(position == 2){
					HotListActivity.startActivite(HotMainActivity.this, "http://music.sogou.com/song/webbillboardp_1.html?w=02013000&dr=1");
				}
				if(position == 3){
					HotListActivity.startActivite(HotMainActivity.this, "http://music.sogou.com/song/ukp_1.html?w=02013000&dr=1");
				}
				if(position == 4){
					// From row 4 on, key is passed as its own extra, which makes HotListActivity
					// start its tag task; the URL is passed on unchanged, with its query already
					// escaped.
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u4E61%u6751&w=02200000",key);
				}
				if(position == 5){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u62C9%u4E01&w=02200000&dr=1",key);
				}
				if(position == 6){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u7235%u58EB%u84DD%u8C03&w=02200000&dr=1",key);
				}
				if(position == 7){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u8BF4%u5531&w=02200000&dr=1",key);
				}
				if(position == 8){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u6447%u6EDA&w=02200000&dr=1",key);
				}
				if(position == 9){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u7535%u5B50%u97F3%u4E50&w=02200000&dr=1",key);
				}
				if(position == 10){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u563B%u54C8&w=02200000&dr=1",key);
				}
				if(position == 11){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u53E4%u5178%u97F3%u4E50&w=02200000&dr=1",key);
				}
				if(position == 12){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u82F1%u8BED&w=02200000&dr=1",key);
				}
				if(position == 13){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u6CD5%u8BED&w=02200000&dr=1",key);
				}
				if(position == 14){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u5FB7%u8BED&w=02200000&dr=1",key);
				}
				if(position == 15){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u897F%u73ED%u7259%u8BED&w=02200000&dr=1",key);
				}
				if(position == 16){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u610F%u5927%u5229%u8BED&w=02200000&dr=1",key);
				}
				if(position == 17){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u97E9%u8BED&w=02200000&dr=1",key);
				}
				if(position == 18){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u4FC4%u8BED&w=02200000&dr=1",key);
				}
				if(position == 19){
					HotListActivity.startActivite(HotMainActivity.this, "http://mp3.sogou.com/tag.so?query=%u5370%u5EA6%u8BED&w=02200000&dr=1",key);
				}
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		
		// The preferences file is opened in private mode; is_first_import defaults to true, so a
		// fresh install enters this branch.
		SharedPreferences preferences = getSharedPreferences("prefs_gml", MODE_PRIVATE);
		if (preferences.getBoolean("is_first_import", true)) {
			// The flag is cleared only when the SD card is mounted; otherwise the check runs again
			// on every resume until one finds the card.
			if (Utils.isSdCardMounted(HotMainActivity.this)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("is_first_import", false);
				// commit writes synchronously, so the cleared flag is stored before onResume
				// returns.
				editor.commit();
			}
		}
	}	
	
	/**
	 * Called once from onCreate after the adapter is attached; the list is never cleared, so a
	 * second call would add all twenty titles again. Titles come from string resources, so their
	 * text follows the device language while their order, which the click listener relies on,
	 * stays fixed.
	 */
	void populateLibraryListView() {
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("key_row_title", getString(R.string.chart_name_om));
		mLibraryList.add(map1);
		
		HashMap<String,Object> map2 = new HashMap<String,Object>();
		map2.put("key_row_title", getString(R.string.chart_name_zg));
		mLibraryList.add(map2);

		HashMap<String,Object> map3 = new HashMap<String,Object>();
		map3.put("key_row_title", getString(R.string.chart_name_bb));
		mLibraryList.add(map3);
		
		HashMap<String,Object> map4 = new HashMap<String,Object>();
		map4.put("key_row_title", getString(R.string.chart_name_uk));
		mLibraryList.add(map4);
		
		HashMap<String,Object> map5 = new HashMap<String,Object>();
		map5.put("key_row_title", getString(R.string.chart_name_country));
		mLibraryList.add(map5);
		
		HashMap<String,Object> map6 = new HashMap<String,Object>();
		map6.put("key_row_title", getString(R.string.chart_name_Latin));
		mLibraryList.add(map6);
		
		HashMap<String,Object> map7 = new HashMap<String,Object>();
		map7.put("key_row_title", getString(R.string.chart_name_Jazz));
		mLibraryList.add(map7);
		
		HashMap<String,Object> map8 = new HashMap<String,Object>();
		map8.put("key_row_title", getString(R.string.chart_name_Rap));
		mLibraryList.add(map8);
		
		HashMap<String,Object> map9 = new HashMap<String,Object>();
		map9.put("key_row_title", getString(R.string.chart_name_Rock));
		mLibraryList.add(map9);
		
		HashMap<String,Object> map10 = new HashMap<String,Object>();
		map10.put("key_row_title", getString(R.string.chart_name_Electronic));
		mLibraryList.add(map10);
		
		HashMap<String,Object> map11 = new HashMap<String,Object>();
		map11.put("key_row_title", getString(R.string.chart_name_Hip_Hop));
		mLibraryList.add(map11);
		
		HashMap<String,Object> map12 = new HashMap<String,Object>();
		map12.put("key_row_title", getString(R.string.chart_name_Classic));
		mLibraryList.add(map12);
		
		HashMap<String,Object> map13 = new HashMap<String,Object>();
		map13.put("key_row_title", getString(R.string.chart_name_English));
		mLibraryList.add(map13);
		
		HashMap<String,Object> map14 = new HashMap<String,Object>();
		map14.put("key_row_title", getString(R.string.chart_name_French));
		mLibraryList.add(map14);
		
		HashMap<String,Object> map15 = new HashMap<String,Object>();
		map15.put("key_row_title", getString(R.string.chart_name_German));
		mLibraryList.add(map15);
		
		HashMap<String,Object> map16 = new HashMap<String,Object>();
		map16.put("key_row_title", getString(R.string.chart_name_Spanish));
		mLibraryList.add(map16);
		
		HashMap<String,Object> map17 = new HashMap<String,Object>();
		map17.put("key_row_title", getString(R.string.chart_name_Italian));
		mLibraryList.add(map17);
		
		HashMap<String,Object> map18 = new HashMap<String,Object>();
		map18.put("key_row_title", getString(R.string.chart_name_SK));
		mLibraryList.add(map18);
		
		HashMap<String,Object> map19 = new HashMap<String,Object>();
		map19.put("key_row_title", getString(R.string.chart_name_Russian));
		mLibraryList.add(map19);
		
		HashMap<String,Object> map20 = new HashMap<String,Object>();
		map20.put("key_row_title", getString(R.string.chart_name_India));
		mLibraryList.add(map20);
		// The adapter already wraps mLibraryList, so this one refresh shows all the rows added
		// above.
		mLibraryListAdapter.notifyDataSetChanged();
	}

}
