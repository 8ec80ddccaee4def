/*
 * Shows a buffering screen while a streaming playback service opens one network song, then hands
 * off to SearchMusicPlayerActivity. Callers pass the URL, title, artist, album and an optional
 * lyric URL as extras, and onCreate turns them into a one-entry list in the static mNetMusicList.
 * Each onResume binds to the service; once it connects, the activity registers a receiver for the
 * service's broadcasts and opens the list on a background task. The receiver finishes this screen
 * on a load error or a playback-complete broadcast, and otherwise starts the player screen,
 * calling play first when preloading has completed. onPause and a back press unregister the
 * receiver and unbind.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackService;
import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NetStreamStarterActivity extends Activity {
    private boolean runThread;
    private long startTime;
    private int longtime;
    private Context ctx;
    
    /**
     * Extra keys used by the builders below and read back from the intent by onCreate and the
     * receiver.
     */
    private static final String P_SONGURL = "url";
    private static final String P_SONG = "song";
    private static final String P_LYRICURL = "lyricurl";
    private static final String P_ARTIST = "artist";
    private static final String P_ALBUM = "album";
    private static final String P_NOTIFICATION = "notification";

    public static void startActivity(Context ctx,String url, String song, String artist, String album, String lyricURL)
    {
        Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
        intent.putExtra(P_SONGURL, url);
        intent.putExtra(P_SONG, song);
        intent.putExtra(P_ARTIST, artist);
        intent.putExtra(P_ALBUM, album);
        intent.putExtra(P_LYRICURL, lyricURL);
        intent.putExtra(P_NOTIFICATION, false);
        ctx.startActivity(intent);
    }
    /**
     * Same as the method above without a lyric URL, so reading that extra later yields null.
     */
    public static void startActivity(Context ctx,String url, String song, String artist, String album)
    {
        Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
        intent.putExtra(P_SONGURL, url);
        intent.putExtra(P_SONG, song);
        intent.putExtra(P_ARTIST, artist);
        intent.putExtra(P_ALBUM, album);
        intent.putExtra(P_NOTIFICATION, false);
        ctx.startActivity(intent);
    }
    /**
     * Builds the intent without starting it; when bNotification is true, onCreate forwards it
     * straight to the player screen.
     */
    public static Intent makeIntent(Context ctx, String url, String song, String artist, 
            String album, String lyricURL, boolean bNotification) 
    {
        Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
        intent.putExtra(P_SONGURL, url);
        intent.putExtra(P_SONG, song);
        intent.putExtra(P_ARTIST, artist);
        intent.putExtra(P_ALBUM, album);
        intent.putExtra(P_LYRICURL, lyricURL);
        intent.putExtra(P_NOTIFICATION, bNotification);
        return intent;
    }
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle bundle = getIntent().getExtras();
        if (bundle.getBoolean(P_NOTIFICATION))
        {
            // The copy keeps every extra, so the player screen gets the same song data.
            Intent i = new Intent(getIntent());
            i.setClass(this, SearchMusicPlayerActivity.class);
            startActivity(i);
            // finish() does not end onCreate, so the rest of it still runs on this path.
            finish();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.streamstarter);
        TextView tv = (TextView) findViewById(R.id.streamloading);
        // A URL with no host leaves the window invisible instead of showing the buffering text.
        Uri uri = Uri.parse(bundle.getString(P_SONGURL));
        String hostName = uri.getHost();
        if (hostName == null) {
            setVisible(false); // Don't show anything
        } else {
            String msg = getString(R.string.streambuffuring);
            tv.setText(msg);
        }
        // Size and duration are fixed strings. Each create replaces the static list, so the open
        // task always uses the latest song.
        mNetMusicList = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("name", bundle.getString(P_SONG));
        entry.put("artist", bundle.getString(P_ARTIST));
        entry.put("url", bundle.getString(P_SONGURL));
        entry.put("size", "100");
        entry.put("duration", "200");
        mNetMusicList.add(entry);
    }
    
    /**
     * Registered only after the service connects, and the four actions it listens for are listed
     * in onResume.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        public void onReceive(Context pContext, Intent intent) {
            String action = intent.getAction();
            if (action.equals(StreamingMediaPlaybackService.STREAMING_LOAD_ERROR)) {
                intent.getStringExtra("error_message");
                Toast mt = Toast.makeText(NetStreamStarterActivity.this, "Link failed", Toast.LENGTH_LONG);
                mt.show();
                Log.e(getClass().getName(), "about to quit 4");
                finish();
            } else {
                if (action.equals(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE)) {
                    String msg = getString(R.string.fail_to_start_stream);
                    Toast mt = Toast.makeText(NetStreamStarterActivity.this, msg, Toast.LENGTH_SHORT);
                    mt.show();
                    Log.e(getClass().getName(), "about to quit 5");
                    finish();
                } else {

                    // The remaining actions, async-open-complete and preload-complete, both end
                    // here and lead to the player screen.
                    Bundle bundle = getIntent().getExtras();
                    if (action.equals(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE))
                    {
                        // Playback starts from here only after preloading completes and while the
                        // service is bound.
                        if( StreamingMediaPlaybackServiceHelper.mService != null )
                        {
                            StreamingMediaPlaybackServiceHelper.mService.play(
                                    bundle.getString(P_SONG), bundle.getString(P_ARTIST),
                                    bundle.getString(P_ALBUM)
                                    );
                        }
                    }
                    SearchMusicPlayerActivity.startActivity(
                            NetStreamStarterActivity.this,
                            bundle.getString(P_SONGURL), bundle.getString(P_SONG), bundle.getString(P_ARTIST),
                            bundle.getString(P_ALBUM), bundle.getString(P_LYRICURL)
                            );
                    finish();
                }
            }

        }
    };
    openAsync openAsync;
    
    int isplays;
  
    
    /**
     * Static, so it outlives this activity instance; the background task reads it.
     */
    static ArrayList<HashMap<String, Object>> mNetMusicList;
    @Override
    public void onResume() 
    {
        super.onResume();
        // Binding is repeated on each resume because onPause unbinds. The receiver is registered
        // inside the callback, so no broadcast is handled before the service connects.
        StreamingMediaPlaybackServiceHelper.bindToService(this, new ServiceConnection() {
            public void onServiceConnected(ComponentName pClassName, IBinder pService){
                IntentFilter lFilter = new IntentFilter();
                lFilter.addAction(StreamingMediaPlaybackService.STREAMING_ASYNC_OPEN_COMPLETE);
                lFilter.addAction(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE);
                lFilter.addAction(StreamingMediaPlaybackService.STREAMING_LOAD_ERROR);
                lFilter.addAction(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE);
                registerReceiver(mStatusListener, new IntentFilter(lFilter));

                // Stops any stream that is already playing before this one is opened.
                if (StreamingMediaPlaybackServiceHelper.mService != null && StreamingMediaPlaybackServiceHelper.mService.isPlaying())
                    StreamingMediaPlaybackServiceHelper.mService.stop();
                
                // open is called from doInBackground, off the main thread.
                openAsync = new openAsync();
        		openAsync.execute();
                if(!StreamingMediaPlaybackService.mStopStreaming)
                	isplays = 1;
            }
            public void onServiceDisconnected(ComponentName pClassName) {
            }
        });
    }
    
    
    @Override
    public void onPause()
    {
    	// Stops the service only when it is not playing, so a stream that has started keeps going
    	// after the player screen takes over.
    	if( StreamingMediaPlaybackServiceHelper.mService != null 
    			&& !StreamingMediaPlaybackServiceHelper.mService.isPlaying() )
    		StreamingMediaPlaybackServiceHelper.mService.stop();
        // Exceptions are swallowed because the receiver is not registered if the service never
        // connected, and unregistering it would then throw.
        try { unregisterReceiver(mStatusListener); } catch (Exception e) {}
        
        try { StreamingMediaPlaybackServiceHelper.unbindFromService(this); } catch (Exception e) {}
        super.onPause();
    }
    class openAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			 // The list is passed as a Serializable under the key arraylist.
			 Bundle bb = new Bundle();
			 bb.putSerializable("arraylist", mNetMusicList);
			StreamingMediaPlaybackServiceHelper.mService.open(bb, NetStreamStarterActivity.this);
			return null;
		}

	}

    @Override
	public void onBackPressed() {
    	// cancel(true) asks the running open to be interrupted, and the field is cleared so the
    	// task is not referenced again.
    	if (openAsync != null) {
    			Log.e("async", "async");
    			openAsync.cancel(true);
    			openAsync = null;
    		}
    	Log.e("onpress1", "-----");
        // This repeats the cleanup in onPause, which still runs afterwards; its try blocks absorb
        // the second attempt.
        try { unregisterReceiver(mStatusListener); } catch (Exception e) {}
        try { StreamingMediaPlaybackServiceHelper.unbindFromService(this); } catch (Exception e) {}
    	super.onBackPressed();
    }
}
