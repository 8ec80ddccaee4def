/*
 * Streams a network playlist one track at a time: a background thread downloads the current track
 * into a local file, and growing copies of that file are handed to a fresh MediaPlayer as data
 * arrives, with progress reported through broadcasts. open() loads the playlist and calls
 * StreamingMediaPlayer.startStreaming, whose thread runs downloadAudioIncrement; that loop calls
 * testMediaBuffer, which prepares the first player at 128 KB and later swaps in a new player when
 * playback nears the end of the buffered data. Commands reach the service through broadcast
 * intents, the LocalBinder and phone call states, and drive play, pause, stop, next and prev. The
 * static mPlayer and the volatile mStopStreaming flag link the service and the download thread;
 * next and prev call stop() before startStreaming, so the old thread has ended before the flag is
 * cleared.
 */
package com.valvalia.enri.tobba.combs.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.AppValues;
import com.valvalia.enri.tobba.combs.NetStreamStarterActivity;
import com.valvalia.enri.tobba.combs.R;
import com.valvalia.enri.tobba.combs.entity.Constants;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class StreamingMediaPlaybackService extends Service {

	
	/**
	 * Action whose "command" extra mIntentReceiver compares with the CMD values below.
	 */
	public static final String SERVICECMD = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDSTOP = "stop";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPLAY = "play";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDNEXT = "next";


	/**
	 * mIntentReceiver handles each of these actions the same way as SERVICECMD with the matching
	 * command extra.
	 */
	public static final String TOGGLEPAUSE_ACTION = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand.togglepause";
	public static final String PAUSE_ACTION = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand.pause";
	public static final String PREVIOUS_ACTION = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand.previous";
	public static final String NEXT_ACTION = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand.next";
	public static final String PLAY_ACTION = "com.valvalia.enri.tobba.combs.streamingmusicservicecommand.play";

	// minimum downloaded KB before playback starts
	private static final int INTIAL_KB_BUFFER = 128;
	// Message type
	private static final int TRACK_ENDED = 1;
	/**
	 * Codes handled by mMediaplayerHandler; SERVER_DIED is accepted there but does nothing.
	 */
	private static final int RELEASE_WAKELOCK = 2;
	private static final int SERVER_DIED = 3;
	private static final int FADEIN = 4;
	/**
	 * Notification id: play posts the status notification under it, and onCreate, onDestroy and
	 * gotoIdleState cancel it.
	 */
	public static final int PLAYBACKSERVICE_STATUS = 101;


	/**
	 * startId from the latest onStart, handed to stopSelf in onUnbind; it stays -1 until onStart
	 * runs.
	 */
	private int mServiceStartId = -1;
	private boolean mServiceInUse = false;
	/**
	 * Set when a call pauses playback; it keeps onUnbind from stopping the service and makes the
	 * end of the call fade playback back in.
	 */
	private boolean mResumeAfterCall = false;
	/**
	 * Becomes true only after the complete download has been handed to the player, so the end of a
	 * partial buffer is not announced as the end of the track.
	 */
	private boolean isWholeFile = false;
	/**
	 * Playlist entries, each a map with "url", "size" (KB as a string), "duration" (seconds as a
	 * string), "name" and "artist".
	 */
	private ArrayList<HashMap<String, Object>> mNetMusicList; 
	private int mPlayIndex;
	private String mMediaUrl;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the service; the once-per-second progress updater runs through it.
	 */
	private final Handler handler = new Handler();
	private final IBinder mBinder = new LocalBinder();
	private Context context;
	/**
	 * Play state mirrored into AppValues: 1 after play, 2 after pause.
	 */
	int isplay;
	AppValues mAppValues;
	private Context contx;

	// Broadcast actions
	public static final String STREAMING_META_CHANGED = "com.valvalia.enri.tobba.combsstreaming_metachanged";
	public static final String STREAMING_PLAYSTATE_CHANGED = "com.valvalia.enri.tobba.combsstreaming_playstatechanged";
	public static final String STREAMING_PLAYBACK_COMPLETE = "com.valvalia.enri.tobba.combsstreaming_playbackcomplete";
	public static final String STREAMING_LOADING_DATA = "com.valvalia.enri.tobba.combsstreaming_.loadingdata";
	public static final String STREAMING_ASYNC_OPEN_COMPLETE = "com.valvalia.enri.tobba.combsstreaming_.asyncopencomplete";
	public static final String STREAMING_LOAD_ERROR = "com.valvalia.enri.tobba.combsstreaming_.loaderror";
	public static final String STREAMING_PRELOAD_COMPLETE = "com.valvalia.enri.tobba.combsstreaming_.preloadcomplete";
	public static final String STREAMING_LOAD_COMPLETE = "com.valvalia.enri.tobba.combsstreaming_.loadcomplete";
	public static final String STREAMING_PLAY_PROGRESS = "com.valvalia.enri.tobba.combsstreaming_.playprogress";
	public static final String STREAMING_BUFFER_PERCENT = "com.valvalia.enri.tobba.combsstreaming_.bufferpercent";

	/**
	 * Created in onCreate and set to null in onDestroy; the public control methods check it for
	 * null first.
	 */
	public static StreamingMediaPlayer mPlayer =null;
	/**
	 * Volatile because the main thread writes it and the download thread reads it. stopStreaming
	 * and failed buffer reloads set it; startStreaming clears it.
	 */
	public static volatile boolean mStopStreaming = false;
	/**
	 * Not reference counted, so a single release undoes any number of acquire calls.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Metadata from the last play call, reused by the toggle command and by the fade-in.
	 */
	String mtitle;
	String martist;
	String malbum;


	/**
	 * Creates the player wrapper, registers the storage and command receivers and the call
	 * listener, and builds the wake lock that onCompletion and RELEASE_WAKELOCK use.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new StreamingMediaPlayer(); 

		registerExternalStorageListener();

		mAppValues = (AppValues)getApplicationContext();

		NotificationManager n = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		n.cancel(PLAYBACKSERVICE_STATUS);
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(TOGGLEPAUSE_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(NEXT_ACTION);
		commandFilter.addAction(PREVIOUS_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);


		// listen to phone state, pause music if a call comes in, resume it after the call
		TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() );
		mWakeLock.setReferenceCounted(false);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		mServiceStartId = startId;
	}

	/**
	 * The order matters: release() stops streaming, waiting for the download thread to end, and
	 * releases the MediaPlayer before mPlayer becomes null.
	 */
	@Override
	public void onDestroy() {
		//cancel the status bar display
		NotificationManager n = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		n.cancel(PLAYBACKSERVICE_STATUS);

		if(isPlaying())
		{
			Log.e("StreamingMediaPlaybackService","Service being destroyed while still playing.");
		}

		// release all MediaPlayer resources, including the native player
		release();
		mPlayer = null;
		// A null token removes every pending message; a FADEIN left in the queue would otherwise
		// call setVolume on the null mPlayer.
		mMediaplayerHandler.removeCallbacksAndMessages(null);

		TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);


		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		// make sure there aren't any other messages coming
		unregisterReceiver(mIntentReceiver);

		mWakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e("StreamingMediaPlaybackService", "Rebinding");
		mServiceInUse = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		Log.e("StreamingMediaPlaybackService", "Unbinding");
		// stop only if nothing is playing and no call is waiting to resume playback
		if (!isPlaying() && !mResumeAfterCall) {
			// stopSelf(int) stops the service only if this id is still the most recent one passed
			// to onStart.
			stopSelf(mServiceStartId);
		}
		// Returning true makes the system call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	/**
	 * Registers a receiver for media eject and mount notifications.
	 */
	public void registerExternalStorageListener() {
		// The null check keeps a second call from registering a second receiver.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// On eject, closeExternalStorageFiles stops playback and the download; a mount
					// only broadcasts a metadata change.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						closeExternalStorageFiles(intent.getData().getPath());
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						notifyChange(STREAMING_META_CHANGED);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount and eject broadcasts carry a file: URI, so the filter needs this scheme
			// for them to match.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	/**
	 * Called when we received a ACTION_MEDIA_EJECT notification.
	 * 
	 * @param storagePath
	 *            path to mount point for the removed media
	 */
	public void closeExternalStorageFiles(String storagePath) {
		// stop() waits until the download thread has exited before the metadata broadcast goes
		// out.
		stop();
		notifyChange(STREAMING_META_CHANGED);
	}


	/**
	 * The delay is 10 ms; mMediaplayerHandler then starts playback muted and raises the volume
	 * step by step.
	 */
	private void startAndFadeIn() 
	{
		mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
	}

	private Handler mMediaplayerHandler = new Handler() {

		// Kept in the handler so the level persists across FADEIN messages.
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADEIN:
				// The first FADEIN finds nothing playing: it mutes, calls play and schedules
				// itself again. Later ones add 0.01 every 10 ms, so full volume is reached after
				// about 100 steps, roughly one second. While no MediaPlayer exists yet, isPlaying
				// stays false and this branch repeats every 10 ms, calling play each time.
				if (!isPlaying()) {

					mCurrentVolume = 0f;
					mPlayer.setVolume(mCurrentVolume);
					play(mtitle,martist,malbum);
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
				} else {
					mCurrentVolume += .01f;
					if (mCurrentVolume < 1.0f) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else {
						mCurrentVolume = 1.0f;
					}
					mPlayer.setVolume(mCurrentVolume);
				}
				break;
			case SERVER_DIED:
				break;
			case TRACK_ENDED:
				next();
				break;
			case RELEASE_WAKELOCK:
				mWakeLock.release();
				break; 
			default:
				break;
			}
		}
	};


	private BroadcastReceiver mUnmountReceiver = null;
	// A simple variation of the Mediaplayer class that also handles preparing a buffered file for streaming.
	public class StreamingMediaPlayer {

		/**
		 * Volatile because the download thread assigns it in startMediaPlayer and
		 * transferBufferToMediaPlayer while the main thread reads it; only prepared players are
		 * assigned.
		 */
		public volatile MediaPlayer mediaPlayer = null;
		/**
		 * File the download thread appends to; each handover copies it as it stands.
		 */
		private File downloadingMediaFile;
		/**
		 * Once set by interrupt(), validateNotInterrupted returns false and pauses the player on
		 * every call.
		 */
		private boolean isInterrupted;
		private int mediaLengthInKb, mediaLengthInSeconds;
		/**
		 * File name suffix. For one track: downloadingMedia_0 (counter becomes 1), then
		 * playingMedia1 from startMediaPlayer, then playingMedia2, 3 and so on from each transfer,
		 * each one deleting the copy before it. A stopped download resets it to 0.
		 */
		private int counter = 0;
		private Thread incrementDownloadThread;
		/**
		 * Volatile so stopStreaming, running on another thread, sees the connection it has to
		 * disconnect.
		 */
		private volatile URLConnection connection;
		/**
		 * Whole KB of the current download, truncated: 130,000 bytes gives 126.
		 */
		private int totalKbRead = 0;
		private TextView mTotalTime;
		private ImageButton playButton;
		private ProgressBar progressBar;
		private TextView textStreamed;
		/**
		 * Playback position in ms saved by transferBufferToMediaPlayer; the error listener seeks
		 * back to it after a reload.
		 */
		int curPosition;


		/**
		 * Also fires when the player reaches the end of a partial buffer; the isWholeFile check
		 * filters those out.
		 */
		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Once the whole file has been loaded and played, announce the end of the track.
				if(isWholeFile==true)
				{
					// Keeps the CPU awake for up to 30 seconds while the completion broadcast is
					// handled.
					mWakeLock.acquire(30000);
					Intent i = new Intent(STREAMING_PLAYBACK_COMPLETE);
					sendBroadcast(i);
				}
			}
		};

		/**
		 * Returning true marks the error handled; returning false makes MediaPlayer call the
		 * completion listener as well.
		 */
		MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					// Reloads the data downloaded so far into playingMedia with the current
					// counter, which is not incremented, and seeks to curPosition; it does not
					// call start, so playback stays stopped until play runs. If the reload fails,
					// the stop flag ends the download loop.
					mediaPlayer.reset();

					try {
						// Reload the data downloaded so far and continue from the last position.
						File bufferedFile = new File(Constants.getAppDir(),"playingMedia" + counter + ".dat");
						moveFile(downloadingMediaFile, bufferedFile);

						Log.e("transferBufferToMediaPlayer", "playing: " + bufferedFile.getAbsolutePath());

						mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
						mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnCompletionListener(onCompletionListener);
						mediaPlayer.setOnErrorListener(onErrorListener);
						mediaPlayer.prepare(); 
						mediaPlayer.seekTo(curPosition);
					} catch (Exception e) {
						Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
						mStopStreaming = true;
					}
					return true;
				// Replaces the player with a new one that has no data source and is not prepared.
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
					return true;
				default:
					Log.e("StreamingMediaPlayer", "Error: " + what +","+ extra);
					break;
				}
				return false;
			}
		};

		/**
		 * The lengths come from the playlist entry and serve as denominators for the load and play
		 * progress ratios. Download failures are not thrown to the caller: the thread broadcasts
		 * STREAMING_LOAD_ERROR with an "error_message" extra.
		 */
		public void startStreaming(final String mediaUrl, int lengthInKb, int lengthInSeconds) throws IOException {
			mediaLengthInKb = lengthInKb;
			mediaLengthInSeconds = lengthInSeconds;

			// Must be cleared before the thread starts, or a flag left by stop() would make
			// downloadAudioIncrement return at once.
			mStopStreaming = false;

			// The old player is released and dropped, so the buffer check of the new download
			// builds a fresh player once INTIAL_KB_BUFFER is reached.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			// Network and file I/O run on this new thread, not on the caller's.
			Runnable r = new Runnable() {
				public void run() {
					try {
						downloadAudioIncrement(mediaUrl);
					} catch (IOException e) {
						Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl, e);
						Intent i = new Intent(STREAMING_LOAD_ERROR);
						i.putExtra("error_message", e.getMessage());
						sendBroadcast(i);
						return;
					}
				}
			};
			incrementDownloadThread = new Thread(r);
			incrementDownloadThread.start();
		}

		void stopStreaming() {
			mStopStreaming = true;
			// Closing the connection ends a read that waits for data, so the download thread sees
			// the stop at once. This blocks the caller, polling every second until that thread
			// exits.
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
			// An interrupt of the waiting thread leaves the loop early, while the download thread
			// may still be running.
			while (!isIncrementDownloadThreadEnded()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

		}

		/**
		 * No thread started yet counts as ended.
		 */
		boolean isIncrementDownloadThreadEnded() {
			if (incrementDownloadThread == null) {
				return true;
			}
			return !incrementDownloadThread.isAlive();
		}



		/*
         * Download the url stream to a temporary location and then call the setDataSource
         * for that local file
		 */
		public void downloadAudioIncrement(String mediaUrl) throws IOException 
		{
			// If a stop was requested before this thread ran, nothing is opened and no broadcast
			// is sent.
			if(!mStopStreaming)
			{
				URLConnection cn = null;


				// Kept in the shared field so stopStreaming can disconnect it from another thread.
				connection = cn = new URL(mediaUrl).openConnection();  
				// A server that stalls for 28 seconds makes connect or read throw, which ends the
				// thread through the STREAMING_LOAD_ERROR path.
				cn.setConnectTimeout(28000);
				cn.setReadTimeout(28000);
				cn.setRequestProperty("Cookie", "qqmusic_fromtag=10; qqmusic_sosokey=YOUR_SOSOKEY");
				cn.connect();  

				InputStream stream = cn.getInputStream();
				if (stream == null) {
					Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
				}
				Utils.ensureFileExists(Constants.getAppDir());
				// Post-increment: with counter 0 the file is downloadingMedia_0 and counter
				// becomes 1.
				downloadingMediaFile = new File(Constants.getAppDir(), "downloadingMedia_" + counter++ + ".dat");
				downloadingMediaFile.delete();
				FileOutputStream out = new FileOutputStream(downloadingMediaFile);

				byte buf[] = new byte[32786];
				int totalBytesRead = 0, incrementalBytesRead = 0;
				// Discards up to 8192 bytes from the start of the response; InputStream.skip may
				// discard fewer than requested.
				stream.skip(8*1024);  
				do {
					// Checked at the top of each pass, so a stop takes effect before the next
					// read.
					if(mStopStreaming)
					{
						counter  = 0;
						break;	
					}
					int numread;
					try {
						numread = stream.read(buf);
					} catch (IOException e) {
						// stopStreaming closed the connection: the stop check above ends the loop.
						if (mStopStreaming) {
							continue;
						}
						// Any other read failure propagates, and the Runnable in startStreaming
						// broadcasts STREAMING_LOAD_ERROR.
						throw e;
					}
					// read returns -1 at the end of the stream.
					if (numread <= 0) {
						break;
					}
					out.write(buf, 0, numread);
					totalBytesRead += numread;
					incrementalBytesRead += numread;
					totalKbRead = totalBytesRead/1024;

					// Checks run once more than 840 bytes have arrived since the last check; a
					// single read can return up to the buffer size, so with 4096-byte reads a
					// check follows every read.
					if(incrementalBytesRead>840)
					{
						testMediaBuffer();
						fireDataLoadUpdate();
						incrementalBytesRead = 0;
					}

				} while (validateNotInterrupted());

				stream.close();
				out.close();
				// A stopped or interrupted download never sets isWholeFile and never broadcasts
				// STREAMING_LOAD_COMPLETE.
				if (validateNotInterrupted()) 
				{
					if(!mStopStreaming)
					{
						fireDataFullyLoaded();
					}

				}
			}
		}

		/**
		 * Pausing is a side effect of every call made after an interrupt.
		 */
		private boolean validateNotInterrupted() {
			if (isInterrupted) {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				} 
				return false;
			} else {
				return true;
			}
		}




		/*
         * Test whether we need to transfer buffered data to the MediaPlayer:
         * start the player once enough data is buffered, or reload the buffer
         * when playback is close to the end of the data loaded so far.
		 */
		private void testMediaBuffer() 
		{
					// Runs on the download thread. Without a player it waits for 128 KB (131,072
					// bytes). With one, it reloads when the remaining buffered audio is 2000 ms or
					// less: a duration of 60,000 and a position of 58,500 leave 1,500 ms, so a
					// transfer runs.
					try
					{
					if (mediaPlayer != null) 
					{ 
					}
					if (mediaPlayer == null)
					{
						// Only create the MediaPlayer once we have the minimum buffered data
						if ( totalKbRead >= INTIAL_KB_BUFFER) 
						{
							try 
							{ 
								startMediaPlayer();
							} catch (Exception e) 
							{
								Log.e(getClass().getName(), "Error copying buffered content.", e);
							}
						}
					}
					else if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 2000)
					{
						// NOTE: The media player is within 2 seconds of the end of its data so transfer
						// any existing buffered data
						transferBufferToMediaPlayer();
					}
	
					}
					catch(Exception e)
					{
						// Failures, such as querying a player in a bad state, are logged and the
						// download carries on.
						Log.e(getClass().getName(), "Error in testMediaBuffer.", e);
						e.printStackTrace();
					}
		}

		/**
		 * Copies the download into a new file, prepares it synchronously on the download thread,
		 * then broadcasts the total time. It never calls start, so playback begins only when
		 * play() runs. No completion or error listener is set on this first player; the first
		 * transfer attaches them.
		 */
		private void startMediaPlayer(){
			try {
				File bufferedFile = new File(Constants.getAppDir(),"playingMedia" + counter++ + ".dat");
				moveFile(downloadingMediaFile, bufferedFile);


				Log.e("Player",bufferedFile.length()+" bytes");
				Log.e("Player",bufferedFile.getAbsolutePath());

				// Only a prepared player goes into the field, which other threads read.
				MediaPlayer preparedPlayer = new MediaPlayer();
				preparedPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
				preparedPlayer.setDataSource(bufferedFile.getAbsolutePath());
				preparedPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				preparedPlayer.prepare();
				mediaPlayer = preparedPlayer;

				fireDataPreloadComplete();
			} catch (IOException e) {
				// mediaPlayer stays null, so the next testMediaBuffer call tries again with a
				// larger copy.
				Log.e(getClass().getName(), "Error initializing the MediaPlayer.", e);
				e.printStackTrace(); 
			}
		} 

		private void transferBufferToMediaPlayer() { 
			try 
			{

				// First determine if we need to restart the player after transferring data...e.g. perhaps the user pressed pause
				boolean wasPlaying = mediaPlayer.isPlaying();
				// Both values are saved before the pause so the position can be restored and a
				// user's pause is not undone.
				curPosition = mediaPlayer.getCurrentPosition();
				
				if(mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
				}

				// counter - 1 names the copy made by the previous handover, because counter was
				// incremented after it; with counter 3, playingMedia2 is deleted and playingMedia3
				// is created.
				File oldBufferedFile = new File(Constants.getAppDir(),"playingMedia" + (counter - 1) + ".dat");
				oldBufferedFile.delete();
				
				File bufferedFile = new File(Constants.getAppDir(), "playingMedia" + counter++ + ".dat");

				moveFile(downloadingMediaFile, bufferedFile);

				// Create a new MediaPlayer rather than try to re-prepare the prior one. It goes into
				// the field, which other threads read, only once prepared; then the prior one is
				// released.
				MediaPlayer preparedPlayer = new MediaPlayer();
				preparedPlayer.setWakeMode(StreamingMediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
				preparedPlayer.setDataSource(bufferedFile.getAbsolutePath());
				preparedPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				preparedPlayer.setOnCompletionListener(onCompletionListener);
				preparedPlayer.setOnErrorListener(onErrorListener);
				preparedPlayer.prepare(); 
				preparedPlayer.seekTo(curPosition);
				MediaPlayer priorPlayer = mediaPlayer;
				mediaPlayer = preparedPlayer;
				priorPlayer.release();
				
				if(wasPlaying)
				{
					mediaPlayer.start();		
				}


			} catch (Exception e) {
				// mediaPlayer still refers to the previous player, which stays paused if it was
				// paused above; the stop flag ends the download loop.
				Log.e(getClass().getName(), "Error updating to newly loaded content.", e);

				mStopStreaming = true;
			}
		}

		// *** Broadcasts reporting the loading state ***
		private void fireDataLoadUpdate() {

			Intent i = new Intent(STREAMING_LOADING_DATA);
			// Float division: 512 of 4096 KB gives 0.125. A length of 0 gives Infinity or NaN
			// instead of throwing.
			float loadProgress = (float)totalKbRead/mediaLengthInKb;
			i.putExtra("total_kb_read", totalKbRead);
			i.putExtra("load_progress", loadProgress);
			sendBroadcast(i);
		}

		private void fireDataPreloadComplete() {

			// The progress updater starts first, so its first report uses the player just
			// prepared.
			startPlayProgressUpdater();
			
			Intent i = new Intent(STREAMING_PRELOAD_COMPLETE);
			i.putExtra("total_time", mediaLengthInSeconds);
			sendBroadcast(i);
		}

		private void fireDataFullyLoaded() {

			// Runs on the download thread: the player switches to the complete file first, and
			// only then does isWholeFile let the next completion count as the end of the track.
			transferBufferToMediaPlayer();
			
			isWholeFile = true;
			
			Intent i = new Intent(STREAMING_LOAD_COMPLETE);
			i.putExtra("total_kb_read", totalKbRead);
			sendBroadcast(i);
		}

		public void startPlayProgressUpdater() {

			// Calculate what part of the media has been played and report it every second.
			try
			{
				// Position in seconds over length: 90,000 ms of a 180-second track gives 0.5. If
				// mediaPlayer is null, the exception is thrown before the repost below, so this
				// chain ends.
				float progress = ((float)mediaPlayer.getCurrentPosition()/1000) / mediaLengthInSeconds;

				Runnable notification = new Runnable() {
					public void run() {
						startPlayProgressUpdater();
					}
				};
				// Reposts itself every second through the service's handler and broadcasts only
				// while the player is playing.
				handler.postDelayed(notification,1000);
				if(mediaPlayer.isPlaying())
				{
					Intent i = new Intent(STREAMING_PLAY_PROGRESS);
					i.putExtra("play_progress", progress);

					sendBroadcast(i);
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}



		// *** Standard methods abstracted from a MediaPlayer class ****

		public int duration() {
			// Each wrapper returns 0 while no player exists.
			return  mediaPlayer != null ?  mediaPlayer.getDuration() : 0;
	    }

	    public int position() {
	    	return mediaPlayer != null ?  mediaPlayer.getCurrentPosition() : 0;
	    }

	    /**
	     * The KB length from the playlist, not the amount downloaded.
	     */
	    public int size() {
	    	return mediaLengthInKb;
	    }

	    public void setVolume(float vol) {
	           if(mediaPlayer != null)
	        	   mediaPlayer.setVolume(vol, vol);
	    }

	    public MediaPlayer getMediaPlayer() {
	    	return mediaPlayer;
	    }

	    public void interrupt() {
	    	isInterrupted = true;
	    	validateNotInterrupted();
	    }

	    public float loadingProgress()
	    {
	    	float loadProgress;
	    	try
	    	{
	    		// With a length of 0, float division yields Infinity or NaN rather than an
	    		// exception.
	    		loadProgress = (float)totalKbRead/mediaLengthInKb;
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		loadProgress = 0;
	    	}

	    	return loadProgress;
	    }



		/**
		 * Copies rather than moves: the source stays in place so the download can keep appending
		 * to it, and an existing target is overwritten. A missing source, or a failure while
		 * copying, throws an IOException naming both paths.
		 */
		public void moveFile(File oldLocation, File newLocation) throws IOException {

			if ( oldLocation.exists( )) { 
				BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
				BufferedOutputStream  writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
				try {
					byte[]  buff = new byte[8192];
					int numChars;
					while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
						writer.write( buff, 0, numChars );
					}
				} catch( IOException ex ) {
					throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
				} finally {
					if ( reader != null ){
						try {
							writer.close();
							reader.close();
						} catch( IOException ex ){
							Log.e(getClass().getName(),"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath()); 
						}
					}
				}
			} else {
				throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
			}
		}

	}

	/**
	 * Compares both the "command" extra and the action. Stop is reachable only through the extra,
	 * and toggle and play reuse the metadata from the last play call.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(CMDNAME); 
			Log.e(this.getClass().getName(), "intent received, action: {"
					+ action + "} command: {" + cmd + "}");
			
			if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
				next();
			} else if (CMDPREVIOUS.equals(cmd)
					|| PREVIOUS_ACTION.equals(action)) {
				prev();
			} else if (CMDTOGGLEPAUSE.equals(cmd)
					|| TOGGLEPAUSE_ACTION.equals(action)) {
				if (isPlaying()) {
					pause();
				} else {
					play(mtitle,martist,malbum);
				}
			} else if (CMDPLAY.equals(cmd) || PLAY_ACTION.equals(action)) {
				play(mtitle,martist,malbum);
			} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
				pause();
			} else if (CMDSTOP.equals(cmd)) {
				stop();
			}
		}
	};

	private PhoneStateListener mPhoneStateListener =
			new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			// A ringing phone pauses only when the ring volume is above 0. Flags are OR'ed:
			// playing, then ringing sets true and pauses; going off hook keeps it true though
			// nothing plays; idle fades back in and clears it.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// pause the music while the phone is ringing audibly
				int ringvolume = am.getStreamVolume(AudioManager.STREAM_RING);
				if (ringvolume > 0) {
					mResumeAfterCall = isPlaying() || mResumeAfterCall;
					pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// pause the music while a conversation is in progress
				mResumeAfterCall = isPlaying() || mResumeAfterCall;
				pause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mResumeAfterCall) {
					// resume playback only if music was playing
					// when the call was answered
					startAndFadeIn();
					mResumeAfterCall = false;
				}
			}
		}
	};


	/**
	 * Gives clients in the same process a direct reference to the service.
	 */
	public class LocalBinder extends Binder {
		public StreamingMediaPlaybackService getService() {
			return StreamingMediaPlaybackService.this;
		}
	}



	/**
	 * Loads the network playlist from the bundle and starts streaming its first track.
	 * 
	 * @param bundle Bundle holding the playlist under "arraylist".
	 * @param ctx    The calling context.
	 */
	public void open(Bundle bundle, Context ctx)
	{

		// Stored in a field; other methods here do not read it.
		contx = ctx;
		synchronized (this) {

			//播放网络歌曲列表
			mNetMusicList = (ArrayList<HashMap<String, Object>>)bundle.getSerializable("arraylist");

			// Requires a non-empty "arraylist" entry: a missing one gives a NullPointerException
			// and an empty one an IndexOutOfBoundsException when entry 0 is read.
			for(int i=0;i<mNetMusicList.size();i++)
			{
				Log.e("StreamingMediaPlaybackService", "net music: "+ mNetMusicList.get(i).get("name"));
			}

			mPlayIndex = 0;

			isWholeFile = false;

			// Only the first entry is started. isWholeFile was reset just above, so an early
			// completion of the new track is not reported.
			mMediaUrl = (String)mNetMusicList.get(mPlayIndex).get("url");
			String size = (String)mNetMusicList.get(mPlayIndex).get("size");
			String duration = (String)mNetMusicList.get(mPlayIndex).get("duration");



			try {
				// Non-numeric size or duration throws NumberFormatException, which this catch does
				// not handle, so it reaches the caller.
				mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * stop() blocks until the old download thread has exited, then the index advances and a meta
	 * change is broadcast before streaming starts.
	 */
	public void next()
	{

		//准备播放下一首
		stop();
		isWholeFile = false;

		//播放索引位置
		mPlayIndex++;
		// Wraps around: with 3 entries, index 2 becomes 3 and then 0.
		if(mPlayIndex>=mNetMusicList.size())
			mPlayIndex = 0;

		mMediaUrl = (String)mNetMusicList.get(mPlayIndex).get("url");
		String size = (String)mNetMusicList.get(mPlayIndex).get("size");
		String duration = (String)mNetMusicList.get(mPlayIndex).get("duration");



		try {

			notifyChange(STREAMING_META_CHANGED);

			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void prev()
	{
		//准备播放上一首
		stop();
		isWholeFile = false;

		//播放索引位置
		mPlayIndex--;
		// Clamps at the first entry instead of wrapping to the end.
		if(mPlayIndex<0)
			mPlayIndex = 0;

		mMediaUrl = (String)mNetMusicList.get(mPlayIndex).get("url");
		String size = (String)mNetMusicList.get(mPlayIndex).get("size");
		String duration = (String)mNetMusicList.get(mPlayIndex).get("duration");



		try {

			notifyChange(STREAMING_META_CHANGED);

			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(size), Integer.parseInt(duration));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * False when there is no wrapper, no MediaPlayer, or isPlaying throws, for example on a
	 * released player.
	 */
	public boolean isPlaying() {
		boolean isplay = false;

		try 
		{
			isplay = mPlayer!= null? mPlayer.getMediaPlayer() != null? mPlayer.getMediaPlayer().isPlaying() : false : false;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return isplay;
	}

	/**
	 * Starts or resumes playback. If playback had previously been paused,
	 * playback will continue from where it was paused. If playback had been stopped, 
	 * or never started before, playback will start at the beginning.
	 */
	public void play(String title, String artist, String album) {

		// Saved so that toggle and fade-in can replay with the same metadata.
		mtitle = title;
		martist = artist;
		malbum = album;

		try 
		{
			if(mPlayer!= null)
			{
				// While still buffering there is no MediaPlayer to start, but the play state, the
				// broadcast and the notification are still updated.
				if(mPlayer.getMediaPlayer() != null)
					mPlayer.getMediaPlayer().start();

				isplay = 1;
				mAppValues.setIsPlay(isplay);


				Intent i = new Intent(STREAMING_PLAYSTATE_CHANGED);
				i.putExtra("state", "play");
				sendBroadcast(i);


				setForeground(true);

				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

				RemoteViews views = new RemoteViews(getPackageName(), R.layout.statusbar);
				views.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);

				views.setTextViewText(R.id.trackname, Utils.convertGBK(mtitle));

				// Empty artist or album is replaced by placeholder text and written back into the
				// fields, so later calls show the placeholder; a null value throws, and the outer
				// catch skips the notification.
				if (martist.length()<=0) 
				{
					martist = getString(R.string.UNKNOWN_ARTIST);
				}
				if (malbum.length()<=0)
				{
					malbum = getString(R.string.UNKNOWN_ALBUM);
				}


				views.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, Utils.convertGBK(martist),Utils.convertGBK(malbum)));

				Notification status = new Notification();
				status.contentView = views;
				status.flags = Notification.FLAG_ONGOING_EVENT;
				status.icon = R.drawable.stat_notify_musicplayer; 


				// The PendingIntent to launch our activity if the user selects this notification
				Intent launchIntent = NetStreamStarterActivity.makeIntent(this, getSongURL(), mtitle, martist, malbum, "",true);
				// Required when an activity is started from a context that is not an activity.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
				// request code 0.
				status.contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				nm.notify(PLAYBACKSERVICE_STATUS, status);


				setForeground(true);

			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * Temporarily pauses playback.
	 */
	public void pause() {
		try 
		{ 
			// Does nothing, including the broadcast, when no MediaPlayer exists.
			if(mPlayer!= null && mPlayer.getMediaPlayer() != null)
			{
				mPlayer.getMediaPlayer().pause();

				isplay = 2;
				mAppValues.setIsPlay(isplay);

				setForeground(false);
				Log.e(this.getClass().getName(), "pause");
				gotoIdleState();

				Intent i = new Intent(STREAMING_PLAYSTATE_CHANGED);
				i.putExtra("state", "pause");
				sendBroadcast(i);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();  
		}

	}

	/**
	 * Stops playback.
	 */
	public void stop() {

		try 
		{
			// The download is stopped even without a MediaPlayer, so a track still buffering
			// toward 128 KB is abandoned. After MediaPlayer.stop, the player needs a new prepare
			// before start can play again.
			if(mPlayer!= null)
			{
				if(mPlayer.getMediaPlayer() != null)
				{
					mPlayer.getMediaPlayer().stop();

					setForeground(false);
					Log.e(this.getClass().getName(), "stop");
					gotoIdleState();
				}

				// Blocks the caller until the download thread has exited.
				mPlayer.stopStreaming();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The offset is in milliseconds and is passed through unchanged.
	 */
	public void seek(int offset) {
		try 
		{
			if(mPlayer!= null)
			{
				if(mPlayer.getMediaPlayer() != null)
					mPlayer.getMediaPlayer().seekTo(offset);
			}  
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public int duration() {
		return mPlayer != null ? mPlayer.duration() : 0;
	}

	public int size() {
		return mPlayer != null ? mPlayer.size() : 0;
	}

	public long position() {
		// -1 without a wrapper, 0 without a MediaPlayer.
		return mPlayer != null ? mPlayer.position() : -1;
	}

	/**
	 * stop() runs first, so the download thread has ended before the MediaPlayer is released.
	 */
	public void release() 
	{

		try 
		{
			stop();

			if(mPlayer!= null)
			{
				if(mPlayer.getMediaPlayer() != null)
				{
					mPlayer.getMediaPlayer().release();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public String getTitle()
	{
		String title = "";

		// Requires open() to have set mNetMusicList; an index out of range gives an empty string.
		if(mPlayIndex>=0 && mPlayIndex<mNetMusicList.size())
		{
			title = (String)mNetMusicList.get(mPlayIndex).get("name");
		}

		return title;
	}

	public String getArtistName()
	{
		String artist = "";

		if(mPlayIndex>=0 && mPlayIndex<mNetMusicList.size())
		{
			artist = (String)mNetMusicList.get(mPlayIndex).get("artist");
		}

		return artist;

	}

	public String getSongURL()
	{
		String url = "";

		if(mPlayIndex>=0 && mPlayIndex<mNetMusicList.size())
		{
			url = (String)mNetMusicList.get(mPlayIndex).get("url");
		}

		return url;
	}
	public String getAlbumName()
	{
		// The playlist entries carry no album, so this is always empty.
		return "";

	}

	public float loadingProgress()
	{
		return mPlayer != null ? mPlayer.loadingProgress() : 0;
	}


	/**
	 * Broadcasts the action alone, with no extras.
	 */
	private void notifyChange(String what) 
	{         
		Intent i = new Intent(what);
		sendBroadcast(i);
	}


	/**
	 * Cancels the playback notification and leaves the foreground state.
	 */
	private void gotoIdleState() {
		// Called from pause and stop; it removes the notification that play posted.
		Log.e(this.getClass().getName(), "gotoIdelState");
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(PLAYBACKSERVICE_STATUS);
		setForeground(false);
	}
}
