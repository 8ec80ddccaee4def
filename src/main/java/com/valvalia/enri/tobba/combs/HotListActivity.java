/*
 * Shows a numbered list of songs, each with title and artist, loaded from a page URL passed in the
 * launching Intent, and starts a song search when a row is tapped. Callers launch it through a
 * startActivite overload. onCreate reads the extras, attaches MP3Adapter and calls ifNet, which
 * uses the KEY extra to choose between the tag loader and the chart loader. The loader callbacks
 * append one row per SearchResultBean, and onDestroy cancels whichever loader is still running.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.entity.SearchResultBean;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class HotListActivity extends Activity implements SgChartAsync.Listener,SgTagAsync.Listener{
	/**
	 * Intent extra keys shared by the startActivite overloads and onCreate; every overload puts
	 * P_URL, which ifNet reads without a check.
	 */
	private static final String P_URL="u";
	private static final String CHART_NAME="chartName";
	private static final String KEY="key";
	/**
	 * KEY value that sends loading to SgTagAsync in ifNet; any other value, including the 0 read
	 * when KEY is absent, sends it to SgChartAsync.
	 */
	static final int FEED_TOPTRACK = 1;
	TextView chartNameTv;
	ListView mTypesList;	
	ArrayAdapter<String> mAdapter;
	ArrayList<String> mStrings = new ArrayList<String>();
	JSONArray mFeedentries;
	int mFeetType=0;
	int key;
	/**
	 * Holds the rows shown in mTypesList; it is filled only through SST_OnDataReady.
	 */
	MP3Adapter mTrackAdapter;

	/**
	 * After ifNet at most one of these is non-null, and both stay null when there is no network,
	 * so onDestroy checks each for null.
	 */
	SgChartAsync mTask = null;
	SgTagAsync mTagTask = null;

	public static void startActivite(Context ctx, String url,String name) {
        final Intent intent = new Intent(ctx, HotListActivity.class);
        intent.putExtra(P_URL, url);
        intent.putExtra(CHART_NAME, name);
        ctx.startActivity(intent);
    }
	/**
	 * Passing FEED_TOPTRACK as key selects the tag loader, as HotMainActivity does for its rows 4
	 * to 19.
	 */
	public static void startActivite(Context ctx, String url,int key) {
        final Intent intent = new Intent(ctx, HotListActivity.class);
        intent.putExtra(P_URL, url);
        intent.putExtra(KEY, key);
        ctx.startActivity(intent);
    }
	public static void startActivite(Context ctx, String url){
		 final Intent intent = new Intent(ctx, HotListActivity.class);
	        intent.putExtra(P_URL, url);
	        ctx.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popular);
        AdsView.createAdWhirl(HotListActivity.this);
        Intent i = getIntent();
        
        i.getExtras().getString(CHART_NAME);
        // getInt returns 0 when KEY was never put, so the URL-only and chart-name overloads both
        // end up on the chart loader.
        key = i.getExtras().getInt(KEY);
        chartNameTv = (TextView) findViewById(R.id.loading);
        mTypesList = (ListView) findViewById(R.id.popular);

        chartNameTv.setText("Loading...");
        
        mTrackAdapter = new MP3Adapter(this);
        mTypesList.setAdapter(mTrackAdapter);
        // The tapped song's name is URL-encoded as GBK and passed to SearchResultActivity; an
        // encoding or lookup failure is only printed, and the screen stays as it is.
        mTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					
				MP3Info mp3 = mTrackAdapter.getItem(position);
				SearchResultActivity.startSearch(HotListActivity.this, URLEncoder.encode(mp3.name,"GBK"));
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});        

        // Loading starts only after the adapter is attached, so results delivered by the loader
        // always have a list to go into.
        ifNet();
    }
	/**
	 * With no available network the activity finishes without loading. Otherwise exactly one
	 * loader starts, with CMD_URL and the page URL as its arguments.
	 */
	public void ifNet() {
        boolean netSataus = false;
        ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);            
        cwjManager.getActiveNetworkInfo();
        if (cwjManager.getActiveNetworkInfo() != null)
        {
            netSataus = cwjManager.getActiveNetworkInfo().isAvailable();            
        }
        // finish() closes the screen without loading anything.
        if(netSataus == false){
        	finish();
        }else{
        	// tag pages are loaded by the tag task, everything else by the chart task
        	if(key == FEED_TOPTRACK){
        		mTagTask = new SgTagAsync(this);
        		mTagTask.execute(new String[]{SgTagAsync.CMD_URL,getIntent().getExtras().getString(P_URL)});
        	}else{
        		mTask = new SgChartAsync(this);
        		mTask.execute(new String[]{SgChartAsync.CMD_URL,getIntent().getExtras().getString(P_URL)});
        	}
        }
        
	}
	@Override
    public void onDestroy()     {
        
        // Only a chart or tag task that has not finished is cancelled; cancel(true) may interrupt
        // its worker thread.
        if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
            mTask.cancel(true);
        if(mTagTask != null && mTagTask.getStatus() != AsyncTask.Status.FINISHED)
            mTagTask.cancel(true);
        super.onDestroy();
    }
	@Override
	public void SST_OnBegin() {
		
	}
	@Override
	public void SST_OnDataReady(SearchResultBean sr) {
		// center_text is hidden on the first delivered result; later calls find it already GONE
		// and skip the change.
		if(findViewById(R.id.center_text).getVisibility() != View.GONE){
			findViewById(R.id.center_text).setVisibility(View.GONE);
		}
		if (null != mTrackAdapter) {
			Log.e("Music","mAdapter.add : "+sr.mSong);
			MP3Info song = new MP3Info();
			song.name = sr.mSong;
			song.artist = sr.mArtist;
			// add calls notifyDataSetChanged, so each result shows up as soon as it arrives rather
			// than after the loader ends.
			mTrackAdapter.add(song);
        }
	}
	@Override
	public void SST_OnFinished(boolean bError) {
		
	}
	
	 /**
	  * Adapter over an in-memory list of MP3Info that only ever grows by appending.
	  */
	 class MP3Adapter extends BaseAdapter {
	        
	        private ArrayList<MP3Info> mMp3Title = new ArrayList<MP3Info>();
	        
	        public MP3Adapter(Context c) {        	
	        	mInflater = LayoutInflater.from(c);
	        }
	        
	        @Override
			public int getCount() {
				return mMp3Title.size();
			}
	        
	        @Override
			public MP3Info getItem(int position) {
				return mMp3Title.get(position);
			}
	        
	        @Override
			public long getItemId(int position) {
				// The id is the position, which stays stable because rows are only appended.
				return position;
			}
	        
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View row = convertView;
	            
	            // A recycled row is reused as it is; all three labels are overwritten below, so no
	            // text from an earlier row remains.
	            if(row == null)
	            {                
	                row = getLayoutInflater().inflate(R.layout.toptracks_item, null);
	            }
	            
	            MP3Info mp3 = mMp3Title.get(position);
	            TextView rank = ((TextView)row.findViewById(R.id.Rank));
	            // Position 0 shows as "1. " and position 9 as "10. ".
	            rank.setText((position + 1)+". ");
	            TextView titleLabel = (TextView)row.findViewById(R.id.Title);
	            titleLabel.setText(mp3.name);
	            TextView artistLabel = (TextView)row.findViewById(R.id.Artist);
	            artistLabel.setText(mp3.artist);            
	            
	        	return row;
	        }
	        
	        private LayoutInflater mInflater = null;
	        
	        public void add(MP3Info mp3) {
	        	mMp3Title.add(mp3);
	        	notifyDataSetChanged();
	        }
	    }
	 
	 /**
	  * Holder for one row; both fields start as empty strings until SST_OnDataReady assigns them.
	  */
	 public class MP3Info {
	    	public String name = "";
	    	public String artist = "";
	    }
}
