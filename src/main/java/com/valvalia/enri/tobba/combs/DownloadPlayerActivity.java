/*
 * Runs a playback screen for a track passed in through intent extras, driving the shared playback
 * service and showing the clock, seek bar, title, artist, album art and fetched lyrics.
 * startActivity packs the extras; onCreate reads them, reduces title and artist to a lyric search
 * query, saves the raw values to the "playback" preferences and starts the album-art and lyric
 * tasks. onStart binds to the service through PlaybackServiceHelper and registers a receiver for
 * its broadcasts, and onStop undoes both. A chain of MSG_REFRESH messages, each timed by the delay
 * refreshNow returns, keeps the display current while the activity is started. After a
 * metadata-change broadcast, updateTrackInfo cancels both background tasks and starts new ones for
 * the new track.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.download.Downloaded;
import com.valvalia.enri.tobba.combs.service.MusicService;
import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;
import com.valvalia.enri.tobba.combs.util.AlbumArtTask;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NotFilter;
import org.htmlparser.util.NodeList;

/**
 * Implements AlbumArtTask.Listener so the art task can hand its bitmap back through AAT_OnReady on
 * this activity.
 */
public class DownloadPlayerActivity extends Activity implements AlbumArtTask.Listener {

    /**
     * Current album-art task; it is replaced on each metadata change and cancelled in onDestroy.
     */
    private AlbumArtTask mTask = null;
    /** This player's lyric view, which its lyric tasks write. */
    private TextView lrc_text;

	// Intent extra keys
	private static final String P_SONGURL="url";
	private static final String P_SONG="song";
	private static final String P_ARTIST="artist";
	private static final String P_ALBUM="album";
	private static final String P_POSITION="position";
	private static final String P_LYRICURL="lyricurl";
	private static final String P_ID = "ids";

	private ImageView img_cover;

	private SeekBar mProgress = null;

	private ImageButton mNextBtn;
	private ImageButton mPrevBtn;
	private ImageButton mPauseBtn;
	private ImageButton mPlayBtn;

	/**
	 * Position in milliseconds to show instead of the service's position while the user seeks; -1
	 * means no override.
	 */
	private long mPosOverride = -1;
	/**
	 * True from the start to the end of a touch drag, so seeks made during the drag keep the
	 * override in place.
	 */
	private boolean mFromTouch = false;
	/**
	 * elapsedRealtime of the last seek sent to the service, used to allow at most one seek per 250
	 * ms.
	 */
	private long mLastSeekEventTime;

	private TextView mCurrentTime;
	private TextView mTotalTime;
	/**
	 * Track length in milliseconds, read from the service in updateTrackInfo; refreshNow divides
	 * by it only when it is positive.
	 */
	private long mDuration;
	/**
	 * True from onStop until the next onStart; queueNextRefresh checks it so the refresh chain
	 * ends while stopped.
	 */
	private boolean mbPaused;
	/**
	 * Set by the META_CHANGED broadcast and not cleared in this class, so every updateTrackInfo
	 * call after the first change, including the one in onResume, restarts the art and lyric
	 * tasks.
	 */
	private boolean mMetaChanged = false;

	private final static int MSG_REFRESH = 1;
	private final static int MSG_QUIT = 2;
	private ParserLrcTask mLrcTask = null;

	private Toast mToast;



	// information about the current song
	private String artist ;
	private String title;
	private String album;
	private int ids;
	/**
	 * URL-encoded GBK form of the reduced title, used only to build the first lyric query.
	 */
	private String lrc_title;
	private String lrc_artist;

	/**
	 * Runs on the main thread: MSG_REFRESH redraws and then schedules itself again, which forms
	 * the refresh loop, and MSG_QUIT closes the screen when binding fails.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;
			case MSG_QUIT:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Start Activity
	 */
	public static void startActivity(Context ctx, String url, String song, String artist, String album, String LyricURL, int position, int id )
	{
		// Stores each argument under the P_ key that onCreate reads back from the extras.
		Intent intent = new Intent( ctx, DownloadPlayerActivity.class );

		intent.putExtra(P_SONGURL, url);
		intent.putExtra(P_SONG, song);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRICURL, LyricURL);
		intent.putExtra(P_POSITION, position);
		intent.putExtra(P_ID, id);


		ctx.startActivity(intent);
	}


	/**
	 * UI construct
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Window features must be requested before setContentView; after content is set, the
		// request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);

		AdsView.createAdWhirl(this);

		// handling SeekBar
		mProgress = ((SeekBar) findViewById(R.id.SeekBar));
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		// A maximum of 1000 makes the progress value a per-mille fraction of the duration, the
		// scale that refreshNow and the seek listener both use.
		mProgress.setMax(1000);

		// text information
		mCurrentTime = (TextView) findViewById(R.id.CurrentTime);
		mTotalTime = (TextView) findViewById(R.id.TotalTime);
		lrc_text =(TextView)findViewById(R.id.Lyric_download);
		img_cover=(ImageView) findViewById(R.id.AlbumArt);
		
		// receive intent data
		Bundle b = getIntent().getExtras();
		
		// The song, artist and album extras must be present, since each is lowercased at once; the
		// lowercase copies feed only the lyric query, while the display and preferences use the
		// raw extras.
		title = b.getString(P_SONG).toLowerCase();
		artist = b.getString(P_ARTIST).toLowerCase();
		album = b.getString(P_ALBUM).toLowerCase();
		ids= b.getInt(P_ID);
		
		if(album.length() <= 0 || album == null) album = "<unknown>"; 
		// cut off the part starting at " ("
		if( title.contains(" ("))
		{
			// These are else-if branches, so only the first field containing " (" is cut; with
			// title "hello (live)" and artist "x (feat y)", only the title changes, to "hello".
			int index = title.indexOf(" (");
			title = title.substring(0, index);
		}
		else if(artist.contains(" ("))
		{
			int index = artist.indexOf(" (");
			artist = artist.substring(0, index);
		}
		else if(album.contains(" ("))
		{
			int index = album.indexOf(" (");
			album = album.substring(0, index);
		}
		// process _ in title
		if(title.contains("_"))
		{
			title =  title.replace("_", " ");
		}
		// process - in title
		if(title.contains("-"))
		{
			// Underscores are turned into spaces first, then everything from the first hyphen
			// onward is dropped: "my_song - remix" becomes "my song " with its trailing space
			// kept.
			int index = title.indexOf("-");
			title = title.substring(0, index);
		}		 
		// save playback information
		SharedPreferences mPreferences = getSharedPreferences("playback", MODE_PRIVATE);
		// Saves the raw extras, not the reduced forms; each commit is its own synchronous write.
		mPreferences.edit().putString("artist", b.getString(P_ARTIST)).commit();
	    mPreferences.edit().putString("song", b.getString(P_SONG)).commit();
	    mPreferences.edit().putString("album", b.getString(P_ALBUM)).commit();
	    mPreferences.edit().putString("lyricurl", b.getString(P_LYRICURL)).commit();
	    mPreferences.edit().putString("url", b.getString(P_SONGURL)).commit();

	    Log.e("BBB", "------");

		// encode song name and singer

		try {
			// GBK matches the encoding that loadLrc sets on the lyric page parser; a space becomes
			// "+", so "hey jude" becomes "hey+jude".
			lrc_title = URLEncoder.encode(title,"GBK");
			lrc_artist = URLEncoder.encode(artist,"GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mLrcTask = new ParserLrcTask(this);
		// The task's result ends up in lrc_text through onPostExecute.
		mLrcTask.execute(parseSRC(lrc_title, lrc_artist));

		
		Log.e("title--",title);
		Log.e("artist--.---",artist);

		// control buttons
		mPlayBtn = (ImageButton) findViewById(R.id.PlayBtn);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				// mService is held statically by PlaybackServiceHelper and is null until binding
				// completes, so a click before then does nothing.
				if(PlaybackServiceHelper.mService == null)  
				{
					Log.e("PlayerActivity", "playback service is null");
					return;
				}
				else 
				{
					Log.e("PlayerActivity", "playback service play");
					PlaybackServiceHelper.mService.play();
					// Redraws at once, so the clock and buttons show the new state without waiting
					// for the next scheduled refresh.
					refreshNow();
					showPlayPauseButton();
				}
			}
		});
		mPauseBtn = (ImageButton) findViewById(R.id.PauseBtn);
		mPauseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				if(PlaybackServiceHelper.mService == null)
				{
					Log.e("PlayerActivity", "playback service is null");
					return;
				}
				else 
				{
					Log.e("PlayerActivity", "playback service pause");
					PlaybackServiceHelper.mService.pause();
					refreshNow();
					showPlayPauseButton();
				}
			}
		});
		mPrevBtn = (ImageButton) findViewById(R.id.btn_previous);
		mPrevBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(PlaybackServiceHelper.mService == null)
				{
					Log.e("PlayerActivity", "playback service is null");
					return;
				}
				else 
				{
					Log.e("PlayerActivity", "playback service prev");
					PlaybackServiceHelper.mService.prev();
					refreshNow();
					showPlayPauseButton();
				}
			}
		});
		mNextBtn = (ImageButton) findViewById(R.id.btn_next);
		mNextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(PlaybackServiceHelper.mService == null)
				{
					Log.e("PlayerActivity", "playback service is null");
					return;
				}
				else 
				{
					Log.e("PlayerActivity", "playback service next");
					PlaybackServiceHelper.mService.next(true);
					refreshNow();
					showPlayPauseButton();
				}
			}
		});

		((TextView)findViewById(R.id.SongTitle)).setText(Utils.convertGBK(b.getString(P_SONG)));
		((TextView)findViewById(R.id.Artist)).setText(Utils.convertGBK(b.getString(P_ARTIST)));

		// Looks up art from the raw artist and album extras, not from the lowercase, reduced
		// copies.
		mTask = new AlbumArtTask( this, this );
		mTask.execute(new String[] {b.getString(P_ARTIST), b.getString(P_ALBUM)} );

	}

	// share song
	private void shareSong(){
		// Shares the MediaStore audio row whose id is ids as a stream, with text quoting the
		// reduced title; if no app handles ACTION_SEND, a toast is shown instead.
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT,
				"A great Music download tool");
		intentShare.putExtra(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids));
		intentShare.putExtra(Intent.EXTRA_TEXT, 
				"Hi, sweetie, I am enjoying a wonderful song \"" + title
				+ "\" from MP3 Music Download, an excellent tool worth a shot!"
				+ " You won't be disappointed after using it!"
				+" Download Mp3 Music download and Search \"" + title
				+ "\"" + " in search former and download it totally free."
				+" Mp3 Music download Link: "
				+"https://market.android.com/details?id="+getApplication().getPackageName());
		try {
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	/** Build lyric search url **/
	public String parseSRC(String title, String artist){
		// Escapes nothing itself, so the caller must pass already URL-encoded title and artist
		// values.
		String url = "http://mp3.baidu.com/lrc?song="+title+"&singer="+artist+"&album=&appendix=&size=4194304&cat=0&attr=0";
		return url;
	}

	/**
	 * start playback
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Cleared before the first queueNextRefresh below; otherwise the refresh loop would not
		// start after a restart.
		mbPaused = false;

		// start service and bind
		if ( PlaybackServiceHelper.bindToService(this, mOsc) == false ) 
		{
			// MSG_QUIT is handled after onStart returns, so the screen closes through the handler
			// rather than in the middle of this lifecycle call.
			Log.e("PlayerActivity", "playback service is not connected");
			mHandler.sendEmptyMessage(MSG_QUIT);
		}

		IntentFilter f = new IntentFilter();
		f.addAction(MusicService.PLAYSTATE_CHANGED);
		f.addAction(MusicService.META_CHANGED);
		f.addAction(MusicService.PLAYBACK_COMPLETE);
		f.addAction(MusicService.ASYNC_OPEN_COMPLETE);
		// Listens for the four service actions; onStop must unregister this receiver.
		registerReceiver(mStatusListener, new IntentFilter(f));

		try {
			// Binding is asynchronous, so the service may still be null here, in which case
			// updateTrackInfo returns early and mOsc.onServiceConnected repeats the call.
			updateTrackInfo();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// refreshNow returns 500 while the service is null, so the loop polls every half second
		// until the connection is made.
		long next = refreshNow();
		queueNextRefresh(next);

	}
	
	@Override
	public void onStop()
	{
		mbPaused = true;
		// Drops any pending refresh before unbinding, and mbPaused stops a refresh already running
		// from scheduling another.
		mHandler.removeMessages(MSG_REFRESH);
		unregisterReceiver(mStatusListener);
		PlaybackServiceHelper.unbindFromService(this);
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try {
			updateTrackInfo();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		// A task cancelled with cancel(true) does not run onPostExecute, so a late result is not
		// written to this destroyed activity's views.
		if( mTask != null )
			mTask.cancel(true);
		if ( mLrcTask != null )
			mLrcTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public void AAT_OnBegin() {}

	@Override
	public void AAT_OnFinished(boolean bError) {}
	
	/**
	 * Shows the bitmap the art task delivers; after a metadata change, updateTrackInfo has cleared
	 * the view first.
	 */
	@Override
	public void AAT_OnReady(Bitmap bmp) {
		ImageView iv = (ImageView) findViewById(R.id.AlbumArt);
		iv.setImageBitmap(bmp);
	}

	/**
	 * update the position display
	 * @return delay until the next refresh
	 */
	private long refreshNow()
	{
		if( PlaybackServiceHelper.mService == null ) return 500;

		// While a seek is in progress, the override is shown so the clock follows the user's
		// finger.
		long pos = mPosOverride < 0 ? PlaybackServiceHelper.mService.position() : mPosOverride;
		// Delay until the next whole second: at pos 12345 ms it is 1000 − 345 = 655 ms, so each
		// tick lands on a second boundary.
		long remaining = 1000 - (pos % 1000);
		if ((pos >= 0) && (mDuration > 0)) 
		{
			mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this, pos / 1000));

			if (PlaybackServiceHelper.mService.isPlaying()) 
			{
				mCurrentTime.setVisibility(View.VISIBLE);
			} 
			else 
			{
				// blink the counter
				int vis = mCurrentTime.getVisibility();
				// When not playing, visibility flips on every 500 ms tick, so the counter blinks.
				mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				remaining = 500;
			}

			// Per-mille progress: pos 30000 with duration 120000 gives 1000 × 30000 / 120000 =
			// 250.
			mProgress.setProgress((int) (1000 * pos / mDuration));
		} 
		else 
		{
			// An unknown position or duration shows "--:--" with a full bar.
			mCurrentTime.setText("--:--");
			mProgress.setProgress(1000);
		}

		return remaining;
	}

	// schedule the next refresh
	private void queueNextRefresh(long delay) 
	{
		// Removing pending messages before sending keeps at most one refresh queued, and nothing
		// is queued while the activity is stopped.
		if (!mbPaused)
		{
			Message msg = mHandler.obtainMessage(MSG_REFRESH);
			mHandler.removeMessages(MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * get cursor for download database
	 * @param async handler for an asynchronous query, or null to query directly
	 * @return the cursor, or null when queried asynchronously or the track has no file name
	 */
	private Cursor getMyDownloadsCursor(AsyncQueryHandler async) 
	{
		final String[] cols = new String[] 
				{
				"_id",
				"_data",
				"title",
				"artist",
				"lyric",
				"album",
				"lastmod"
				};

		// The where clause matches the exact _data path; sqlEscapeString quotes it and doubles any
		// inner quote, so it's.mp3 becomes 'it''s.mp3'.
		StringBuilder where = new StringBuilder();

		// Dereferences the service, so callers must check it for null first. With no file name
		// there is no row to look up; rows come newest first by lastmod.
		if( PlaybackServiceHelper.mService.getFileName() != null )
		{
			where.append("_data" + "=" + 
					DatabaseUtils.sqlEscapeString(PlaybackServiceHelper.mService.getFileName()));
		}
		else
			return null;

		String sortOrder = "lastmod DESC";
		Cursor ret = null;
		if( async != null )
		{
			// Token 0 with no cookie; the rows arrive in the handler's onQueryComplete, and this
			// method returns null.
			async.startQuery(0, null, Downloaded.CONTENT_URI,
					cols, where.toString(), null, sortOrder);
		}
		else
		{
			// A resolver that rejects the query ends in the catch, leaving the result null.
			try {
				ContentResolver resolver = getContentResolver();
				if( resolver != null )
					ret = resolver.query(Downloaded.CONTENT_URI,
							cols, where.toString(), null, sortOrder);
			} catch (UnsupportedOperationException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * refresh track information
	 * @throws UnsupportedEncodingException 
	 */
	private void updateTrackInfo() throws UnsupportedEncodingException 
	{
		if( PlaybackServiceHelper.mService == null ) return;

		// update text
		TextView tvSongTitle = (TextView)findViewById(R.id.SongTitle);
		TextView tvArtist = (TextView)findViewById(R.id.Artist);

		// get my download files cursor
		boolean isDownloaded = false;
		// Prefers the title and artist stored in the download database for the current file, and
		// falls back to the service's names when no row matches.
		Cursor cursor = getMyDownloadsCursor(null);
		if( cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			tvSongTitle.setText(Utils.convertGBK(cursor.getString(cursor.getColumnIndex( "title" ))));
			tvArtist.setText(Utils.convertGBK(cursor.getString(cursor.getColumnIndex( "artist" ))));
			isDownloaded = true;
		}
		// The cursor is closed whether or not it had rows, so it does not stay open.
		if( cursor != null )
			cursor.close();

		if( isDownloaded == false )
		{
			tvSongTitle.setText(Utils.convertGBK(PlaybackServiceHelper.mService.getTrackName()));
			tvArtist.setText(Utils.convertGBK(PlaybackServiceHelper.mService.getArtistName()));
		}		

		if( mMetaChanged == true )
		{
			ImageView iv = (ImageView) findViewById(R.id.AlbumArt);
			iv.setImageBitmap(null);

			// Cancelling first means the previous track's art or lyrics cannot overwrite the new
			// track's.
			if( mTask != null )
				mTask.cancel(true);
			
			if ( mLrcTask != null )
				mLrcTask.cancel(true);

			mTask = new AlbumArtTask( this, this );
			mTask.execute(new String[] {PlaybackServiceHelper.mService.getArtistName(), PlaybackServiceHelper.mService.getAlbumName()} );

		
            mLrcTask = new ParserLrcTask(this);
            
			// build the lyric query from the new track

			String lrc_title_change = PlaybackServiceHelper.mService.getTrackName().toLowerCase();
			String lrc_artist_change = PlaybackServiceHelper.mService.getArtistName().toLowerCase();

			if( lrc_title_change.contains(" ("))
			{
				int index = lrc_title_change.indexOf(" (");
				lrc_title_change = lrc_title_change.substring(0, index);
			}
			if(lrc_title_change.contains("_"))
			{
				lrc_title_change =  lrc_title_change.replace("_", " ");
			}
			if(lrc_title_change.contains("-"))
			{
				int index = lrc_title_change.indexOf("-");
				lrc_title_change = lrc_title_change.substring(0, index);
			}
			
			if ( lrc_artist_change.contains(" (")) {
				int index = lrc_artist_change.indexOf(" (");
				lrc_artist_change = lrc_artist_change.substring(0, index);
			}


			// If the encoding is unavailable, UnsupportedEncodingException leaves the method here,
			// before the duration is updated, and each caller catches it.
			mLrcTask.execute(parseSRC(URLEncoder.encode(lrc_title_change,"GBK"), URLEncoder.encode(lrc_artist_change,"GBK")));

			Log.e("title...",lrc_title_change);
			Log.e("artist...",lrc_artist_change);
		} 

		mDuration = PlaybackServiceHelper.mService.duration();
		// The total time is shown in whole seconds, so a duration of 185400 ms displays as the
		// string for 185 seconds.
		mTotalTime.setText(PlaybackServiceHelper.makeTimeString(this, mDuration / 1000));
	}

	/**
	 * buttons adjustment
	 */
	private void showPlayPauseButton() 
	{
		// Exactly one of the play and pause buttons is visible; pause shows only while the service
		// reports that it is playing.
		if ( PlaybackServiceHelper.mService != null && PlaybackServiceHelper.mService.isPlaying()) 
		{
			mPlayBtn.setVisibility(ImageButton.GONE);
			mPauseBtn.setVisibility(ImageButton.VISIBLE);
		} 
		else 
		{
			mPlayBtn.setVisibility(ImageButton.VISIBLE);
			mPauseBtn.setVisibility(ImageButton.GONE);
		}
	}

	/**
	 * toast 
	 * @param resid
	 */
	private void showToast(int resid) 
	{
		if (mToast == null)
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(resid);
		mToast.show();
	}

	/**
	 * ServiceConnection
	 */
	private ServiceConnection mOsc = new ServiceConnection() 
	{
		// Called once binding completes, doing the work onStart could not do while the service was
		// still null.
		public void onServiceConnected(ComponentName classname, IBinder service) 
		{
			try {
				updateTrackInfo();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showPlayPauseButton();
		}
		public void onServiceDisconnected(ComponentName classname) {}
	};

	/**
	 * Seek bar event handling
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStartTrackingTouch(SeekBar bar) 
		{
			// Resetting to 0 makes the first movement of the drag seek at once instead of being
			// held back by the 250 ms limit.
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) 
		{
			// Skips changes made by setProgress in refreshNow, so only user input causes a seek.
			if( fromuser == false ) return;
			if (PlaybackServiceHelper.mService == null) return;

			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) 
			{
				mLastSeekEventTime = now;
				// Converts the per-mille progress back to milliseconds: progress 500 on a 200000
				// ms track seeks to 100000.
				mPosOverride = mDuration * progress / 1000;
				PlaybackServiceHelper.mService.seek(mPosOverride);

				// For a user change outside a touch drag, the override is drawn once and cleared;
				// during a drag it stays until onStopTrackingTouch.
				if (!mFromTouch) {
					refreshNow();
					mPosOverride = -1;
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) 
		{
			// With the override cleared, the display goes back to the service's own position.
			mPosOverride = -1;
			mFromTouch = false;
		}
	};

	/**
	 * receiver
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			Log.e("receiver", "action: " + intent.getAction());
			if( action.equals(MusicService.META_CHANGED) ) 
			{
				mMetaChanged = true;
				try {
					updateTrackInfo();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				showPlayPauseButton();
				// A 1 ms delay brings the next redraw forward and replaces whatever refresh was
				// pending.
				queueNextRefresh(1);
			} 
			else if( action.equals(MusicService.PLAYBACK_COMPLETE) ) 
			{
				// The end of playback closes this screen.
				finish();
			}
			else if (action.equals(MusicService.PLAYSTATE_CHANGED)) 
			{
				showPlayPauseButton();
			}
			else if( action.equals(MusicService.ASYNC_OPEN_COMPLETE) )
			{
				showPlayPauseButton();
			}
		}
	};

	// parse lyric to display
	public static String loadLrc(String url) {
		String lrcContent = null;
		try {
			Parser myParser;
			// Fetches the lyric page over an HttpURLConnection and parses it with htmlparser,
			// decoding it as GBK.
			myParser = new Parser((HttpURLConnection) new URL(url)
			.openConnection());
			myParser.setEncoding("GBK");
			// filters
			NodeFilter filterSource = new HasAttributeFilter("class",
			"lyric-source");
			NodeFilter filterNot = new NotFilter(filterSource);
			// Matches nodes whose class is exactly "lyrics-inner ", trailing space included, and
			// which lack the lyric-source class.
			NodeFilter filter = new AndFilter(new NodeFilter[] {
					new HasAttributeFilter("class", "lyrics-inner "), filterNot });
			NodeList nodeList = myParser.extractAllNodesThatMatch(filter);
			Node textnode = null;
			// Keeps only the last matching node; with no match, textnode stays null and the
			// exception from the next line is caught below, so null is returned.
			for (int i = 0; i < nodeList.size(); i++) {
				textnode = nodeList.elementAt(i);
			}
			// transfer to Html
			lrcContent = textnode.toHtml();
			// Turns line breaks into newlines and strips LRC tag openers and every "]", so
			// "[ar:Someone]" becomes "Someone".
			lrcContent = lrcContent.replace("<br />", "\n");
			lrcContent = lrcContent.replace(
			"<div class=\"lyrics-inner \">       [ti:", "");
			lrcContent = lrcContent.replace("<div class=\"lyrics-inner \">       ",
			"");
			lrcContent = lrcContent.replace("[ar:", "");
			lrcContent = lrcContent.replace("[al:", "");
			lrcContent = lrcContent.replace("[al:", "");
			lrcContent = lrcContent.replace("[by:", "");
			lrcContent = lrcContent.replace("]", "");
			// Cuts off the source paragraph; if it is missing, end is -1 and substring throws, so
			// the catch returns the text as it stood after the replacements above.
			int end = lrcContent.lastIndexOf("<p class=\"lyric-source\">");
			System.out.println("end--" + end);
			lrcContent = lrcContent.substring(0, end);
			System.out
			.println(lrcContent);
			System.out.println(textnode.toHtml());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lrcContent;
	}

	//lyric async task for downloading
	public class ParserLrcTask extends
	AsyncTask<String, Integer, String> {

		ProgressDialog pdialog;
		/**
		 * The context is ignored; the task writes to the enclosing activity's lrc_text.
		 */
		public ParserLrcTask(Context context) {

		}

		@Override
		protected String doInBackground(String... params) {
			String lrcContent = null;
			// Only the first URL passed to execute is fetched.
			String url = params[0];
			try {
				lrcContent = loadLrc(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lrcContent;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			lrc_text.setText(result);
			lrc_text.setTextColor(Color.WHITE);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch and clears the previous track's lyrics.
			lrc_text.setText("");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pdialog.setProgress(values[0]);
		}

	} 

}
