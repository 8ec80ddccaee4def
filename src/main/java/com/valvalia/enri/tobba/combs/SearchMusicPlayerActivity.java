/*
 * Plays a song found by search: the launch extras carry a stream URL and the song's title, artist
 * and album, and the screen streams the song through a bound playback service while it shows the
 * tags, cover art, lyrics and a seek bar. onCreate reads the extras, requests playback and starts
 * two background loads, one for cover art and one for the lyrics page. onStart binds the service
 * and registers a broadcast receiver, then a Handler loop calls refreshNow again each time the
 * delay it returns runs out. Progress fractions arrive by broadcast into shared fields that the
 * refresh loop draws. A play requested before binding is held in mPlayPending and replayed when
 * the connection arrives, and the download button adds the song to a download content provider.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.download.DownloadQueue;
import com.valvalia.enri.tobba.combs.entity.LRC;
import com.valvalia.enri.tobba.combs.service.MusicService;
import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;
import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackService;
import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackServiceHelper;
import com.valvalia.enri.tobba.combs.util.AlbumArtTask;
import com.valvalia.enri.tobba.combs.util.HtmlParserUtils;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TreeMap;

public class SearchMusicPlayerActivity extends Activity implements AlbumArtTask.Listener, View.OnClickListener {
	/**
	 * Repeat modes; loop_flag holds one of these three values, and because it is static it is
	 * shared by every instance of this screen and by any other class that reads it.
	 */
	public static final int LOOP_NONE = 0;
	public static final int LOOP_ONE = 1;
	public static final int LOOP_ALL = 2;
	public static int loop_flag = LOOP_NONE;
	public static boolean random_flag = false;
	private static final int MSG_QUIT = 2;

	/**
	 * These values become the buttons' view ids in onCreate, replacing the layout ids, so onClick
	 * can switch on getId().
	 */
	private final static int SEARCH_MUSIC_PLAY = 1;
	private final static int SEARCH_MUSIC_PAUSE = 2;
	private final static int SEARCH_MUSIC_DOWN = 10;
	private final static int SEARCH_LRC_SHOW = 11;
	private final static int SEARCH_LRC_HIDE = 12;

	/**
	 * Intent extra keys: startActivity writes under them and onCreate reads them back, so the two
	 * must use the same keys.
	 */
	private final static String P_SONGURL = "url";
	private final static String P_SONG = "song";
	private final static String P_ARTIST = "artist";
	private final static String P_ALBUM = "album";
	private final static String P_LYRICURL = "lyricurl";

	private String title, artist, album, musicUrl;
	/**
	 * Lowercase, GBK URL-encoded copies of the tags, built in onCreate for the lyrics query
	 * string.
	 */
	private String lrc_title, lrc_artist, lrc_album;

	private final static int MSG_REFRESH = 1;

	public static int randomNum = 0;

	int isplaying;
	private boolean mbPaused;
	private boolean mPlayPending;
	private NotificationManager nm;
	private PendingIntent pd;
	Notification musicPlay;
	private boolean isPlaying;
	private int Notification_MUSIC = 1333;
	ImageView btn_down;

	/**
	 * onCreate calls toLowerCase on song, artist and album, so callers must pass non-null values
	 * for those three.
	 */
	public static void startActivity(Context ctx, String url, String song, String artist, String album,
			String lyricURL) {
		Intent intent = new Intent(ctx, SearchMusicPlayerActivity.class);
		intent.putExtra(P_SONGURL, url);
		intent.putExtra(P_SONG, song);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_LYRICURL, lyricURL);

		ctx.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this screen is in front, the volume keys change the music stream rather than the
		// ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchplayback);
		tv_playerName = (TextView) findViewById(R.id.tvSongName_search);
		tv_playerArtist = (TextView) findViewById(R.id.tvArtist_search);
		tv_playerName.setVisibility(View.VISIBLE);
		tv_playerArtist.setVisibility(View.VISIBLE);
		mCurrentTime = (TextView) findViewById(R.id.CurrentTime_search);
		durationTime = (TextView) findViewById(R.id.TotalTime_search);
		durationTime.setVisibility(View.GONE);
		lrc_text = (TextView) findViewById(R.id.Lyric_search);
		img_cover = (ImageView) findViewById(R.id.AlbumArt_search);
		btn_play = (ImageButton) findViewById(R.id.btn_play_search);
		btn_pause = (ImageButton) findViewById(R.id.btn_pause_search);
		// Playback is requested at once through initControls, so only the pause button starts out
		// visible.
		btn_play.setVisibility(View.GONE);
		mProgress = (SeekBar) findViewById(R.id.SeekBar_search);
		mProgress.setOnSeekBarChangeListener(mSeekListener);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		title = bundle.getString(P_SONG);
		artist = bundle.getString(P_ARTIST);
		musicUrl = bundle.getString(P_SONGURL);
		album = bundle.getString(P_ALBUM);
		// Encoding is only for the query URL; the display and the service use the raw title and
		// artist.
		try {
			lrc_title = URLEncoder.encode(title.toLowerCase(), "GBK");

			lrc_artist = URLEncoder.encode(artist.toLowerCase(), "GBK");
			lrc_album = URLEncoder.encode(album.toLowerCase(), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The original layout ids are lost after these calls, so code that looks these buttons up
		// must use the new ids.
		btn_play.setId(SEARCH_MUSIC_PLAY);
		btn_play.setOnClickListener(this);
		btn_pause.setId(SEARCH_MUSIC_PAUSE);
		btn_pause.setOnClickListener(this);
		btn_down = (ImageView) findViewById(R.id.songs_down);
		btn_down.setId(SEARCH_MUSIC_DOWN);
		btn_down.setOnClickListener(this);

		// initControls calls play() before onStart binds the service; if the service is not bound
		// yet, the request waits in mPlayPending.
		initControls();
		// A cancelled AsyncTask does not run onPostExecute, so an earlier task cannot overwrite
		// the cover or the lyrics.
		if (mTask != null) {
			mTask.cancel(true);
		}
		if (mLrcTask != null) {
			mLrcTask.cancel(true);
		}
		mTask = new AlbumArtTask(SearchMusicPlayerActivity.this, this);
		// The art task reports back through the AAT_ callbacks on this activity.
		mTask.execute(new String[] { artist, album });

		mLrcTask = new ParserLrcTask(SearchMusicPlayerActivity.this);
		// Only the title and the artist go into the lyrics query; the album parameter is sent
		// empty.
		mLrcTask.execute(new String[] { "http://mp3.baidu.com/lrc?song=" + lrc_title + "&singer=" + lrc_artist
				+ "&album=&appendix=&size=4194304&cat=0&attr=0" });

		Log.e("title2", "" + lrc_title);
		Log.e("artist2", "" + lrc_artist);
		AdsView.createAdWhirl(this);
	}

	TextView tv_playerName;
	TextView tv_playerArtist;

	private void initControls(){
		tv_playerName.setText(Utils.convertGBK(title));
		tv_playerArtist.setText(Utils.convertGBK(artist));

		play();
	}

	/**
	 * Converts milliseconds to mm:ss with no hour field, so minutes wrap at 60: 3,725,000 ms is
	 * 3725 s, minute = 62 % 60 = 2, second = 5, giving "02:05".
	 */
	public String toTime(int time) {
		int totalSeconds = time / 1000;
		int hour = totalSeconds / 60 / 60;
		int minute = totalSeconds / 60 % 60;
		int second = totalSeconds % 60;

		return String.format("%02d:%02d", minute, second);
	}

	@Override
	public void onStart() {
		super.onStart();
		mbPaused = false;
		Intent intent = new Intent();
		// If binding fails, MSG_QUIT goes through the handler and the screen finishes.
		if (!StreamingMediaPlaybackServiceHelper.bindToService(this, mOsc)) {
			mHandler.sendEmptyMessage(MSG_QUIT);
		}
		IntentFilter f = new IntentFilter();
		f.addAction(MusicService.PLAYSTATE_CHANGED);
		f.addAction(MusicService.META_CHANGED);
		f.addAction(MusicService.PLAYBACK_COMPLETE);
		f.addAction(StreamingMediaPlaybackService.STREAMING_PLAY_PROGRESS);
		f.addAction(StreamingMediaPlaybackService.STREAMING_META_CHANGED);
		f.addAction(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE);
		f.addAction(StreamingMediaPlaybackService.STREAMING_LOADING_DATA);

		this.registerReceiver(mStatusListener, new IntentFilter(f));
		// refreshNow returns how many milliseconds to wait, and queueNextRefresh starts the loop
		// with that delay.
		updateTrackInfo();
		long next = refreshNow();
		queueNextRefresh(next);
	}

	@Override
	public void onStop() {
		// Setting mbPaused first turns queueNextRefresh into a no-op; the pending tick, the
		// receiver and the binding are then dropped, and onStart restores all three.
		mbPaused = true;
		mHandler.removeMessages(MSG_REFRESH);
		unregisterReceiver(mStatusListener);
		StreamingMediaPlaybackServiceHelper.unbindFromService(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTrackInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the background loads so they do not deliver results to this screen's views after
		// it is destroyed.
		if (mTask != null) {
			mTask.cancel(true);
		}
		if (mLrcTask != null) {
			mLrcTask.cancel(true);
		}
	}

	private AlbumArtTask mTask = null;

	private ParserLrcTask mLrcTask = null;
	private TreeMap<Integer, LRC> lrc_map = new TreeMap<Integer, LRC>();
	private ImageView img_cover;
	private ImageButton btn_play, btn_pause, btn_next, btn_pre;
	private TextView lrc_text;
	private ImageView down_button;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case SEARCH_MUSIC_PLAY:
			play();
			break;
		case SEARCH_MUSIC_PAUSE:
			pause();
			break;
		case SEARCH_MUSIC_DOWN:
			download();
			break;

		}
	}

	/**
	 * Swaps the buttons and asks the service to play these tags; the service comes from the
	 * helper's static field, so this reflects whatever binding the helper currently holds.
	 */
	private void play() {

		Log.e("service.mediaPlayer", "" + MusicService.mediaPlayer);
		btn_play.setVisibility(View.GONE);
		btn_pause.setVisibility(View.VISIBLE);
		// The buttons swap even when no service is bound. The command then waits for the
		// connection.
		mPlayPending = StreamingMediaPlaybackServiceHelper.mService == null;
		if (StreamingMediaPlaybackServiceHelper.mService != null) {
			StreamingMediaPlaybackServiceHelper.mService.play(title, artist, album);
			refreshNow();
		}
	}

	/**
	 * Clearing mPlayPending means a pause pressed before binding cancels a waiting play.
	 */
	public void pause() {

		mPlayPending = false;
		btn_pause.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
		if (StreamingMediaPlaybackServiceHelper.mService != null) {
			StreamingMediaPlaybackServiceHelper.mService.pause();
			refreshNow();
		}
	}

	/**
	 * Each tag is decoded in order; if one decode throws, that tag and the ones after it keep
	 * their raw values, while the ones before stay decoded.
	 */
	public void download() {
		String songTitle = title;
		String songArtist = artist;
		String songAlbum = album;
		try {
			songTitle = URLDecoder.decode(songTitle, "gb2312").toString();
			songArtist = URLDecoder.decode(songArtist, "gb2312").toString();
			songAlbum = URLDecoder.decode(songAlbum, "gb2312").toString();
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {

		}
		Log.e("title", "" + songTitle);
		Log.e("songArtist", "" + songArtist);
		Log.e("DownloadQueue.CONTENT_URI", "" + DownloadQueue.CONTENT_URI);

		// Row for the download queue: control 0, the stream URL as the source and a hint of
		// title-artist, such as "Song-Band".
		ContentValues values = new ContentValues();
		values.put("title", songTitle);
		values.put("artist", songArtist);
		values.put("album", songAlbum);
		values.put("control", 0);
		values.put("uri", musicUrl);
		values.put("mimetype", "audio/mp3");
		values.put("hint", songTitle + "-" + songArtist);
		Log.e("values", "" + values);

		// insert returns null when the provider did not add the row, and that case shows the
		// database error.
		if (getContentResolver().insert(DownloadQueue.CONTENT_URI, values) == null) {

			Toast.makeText(this, R.string.ERR_DATABASE_FAILURE, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "[" + songTitle + "]" + getString(R.string.INFO_DOWNLOAD_STARTED), Toast.LENGTH_LONG)
					.show();
		}
	}


	/**
	 * -1 means no override; during a drag it holds the seek target, so the time shown follows the
	 * thumb instead of the service.
	 */
	private long mPosOverride = -1;
	private boolean mFromTouch = false;
	private long mDuration;
	private TextView mCurrentTime;
	private TextView durationTime;
	private long mLastSeekEventTime;
	private SeekBar mProgress = null;
	/**
	 * Created on the main thread, so refresh ticks and finish() run on the UI thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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

	float progress;
	float secondProgress;

	/**
	 * Returns the delay until the next tick: 500 ms while unbound, otherwise up to the next whole
	 * second, e.g. pos 12,300 gives 1000 - 300 = 700. While paused, the time label toggles
	 * visibility every 500 ms, so it blinks. The bar draws the broadcast fractions scaled by 100
	 * (0.42 becomes 42), not pos/mDuration, so mDuration only decides whether anything is drawn.
	 */
	private long refreshNow() {
		if (StreamingMediaPlaybackServiceHelper.mService == null) {
			return 500;
		}
		long pos = mPosOverride < 0 ? StreamingMediaPlaybackServiceHelper.mService.position() : mPosOverride;
		long remaining = 1000 - (pos % 1000);
		if ((pos >= 0) && (mDuration > 0)) {
			mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this, pos / 1000));
			if (StreamingMediaPlaybackServiceHelper.mService.isPlaying()) {
				mCurrentTime.setVisibility(View.VISIBLE);
			} else {
				int vis = mCurrentTime.getVisibility();
				mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				remaining = 500;
			}
			mProgress.setProgress((int) (100 * progress));
			mProgress.setSecondaryProgress((int) (100 * secondProgress));
		} else {
			// An unknown duration or position shows "--:--" and a full bar.
			mCurrentTime.setText("--:--");
			mProgress.setProgress(100);
		}
		Log.e("mDuration2", "" + mDuration);
		Log.e("pos", "" + pos);
		Log.e("progress", "" + (int) (100 * progress));
		return remaining;
	}

	/**
	 * A play held by play() is replayed here, and the duration is read again because
	 * updateTrackInfo in onStart may have run before the binding existed.
	 */
	private ServiceConnection mOsc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder service) {
			if (mPlayPending) {
				play();
			}
			updateTrackInfo();
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	/**
	 * A meta change rereads the duration and forces a tick 1 ms later; completion closes the
	 * screen; progress broadcasts store fractions that refreshNow draws on its next tick.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(StreamingMediaPlaybackService.STREAMING_META_CHANGED)) {
				updateTrackInfo();
				queueNextRefresh(1);
			}
			if (action.equals(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE)) {
				SearchMusicPlayerActivity.this.finish();
			}
			if (action.equals(StreamingMediaPlaybackService.STREAMING_PLAYSTATE_CHANGED)) {
			}
			if (action.equals(StreamingMediaPlaybackService.STREAMING_PLAY_PROGRESS)) {
				progress = intent.getExtras().getFloat("play_progress");
			}
			if (action.equals(StreamingMediaPlaybackService.STREAMING_LOADING_DATA)) {
				secondProgress = intent.getExtras().getFloat("load_progress");
			}
		}
	};

	/**
	 * Removing the earlier MSG_REFRESH keeps at most one tick pending, so calls from onStart, the
	 * handler and the receiver never stack extra loops.
	 */
	private void queueNextRefresh(long delay) {
		if (!mbPaused) {
			Message msg = mHandler.obtainMessage(MSG_REFRESH);
			mHandler.removeMessages(MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * While unbound, mDuration keeps its last value, starting at 0, which makes refreshNow show
	 * "--:--".
	 */
	private void updateTrackInfo() {

		if (StreamingMediaPlaybackServiceHelper.mService != null) {

			mDuration = StreamingMediaPlaybackServiceHelper.mService.duration();
			Log.e("PlayerNetActivity", "mTotalTime 3: " + mDuration + " ------");
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// Zeroing the timestamp lets the first move of a drag seek at once.
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser || (StreamingMediaPlaybackServiceHelper.mService == null)) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			// Seeks at most once per 250 ms; the target is the percentage of the duration, so 30
			// on a 200,000 ms track gives 60,000 ms.
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				mPosOverride = mDuration * progress / 100;
				StreamingMediaPlaybackServiceHelper.mService.seek((int) mPosOverride);
				// During a drag the override stays set until release; changes not started by
				// touch, such as key presses, refresh once and clear it.
				if (!mFromTouch) {
					refreshNow();
					mPosOverride = -1;
				}
			}
			Log.e("mDuration", "" + mDuration);
			Log.e("mPosOverride", "" + mPosOverride);
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mPosOverride = -1;
			mFromTouch = false;
		}
	};

	@Override
	public void AAT_OnReady(Bitmap bmp) {
		img_cover.setImageBitmap(bmp);
	}

	@Override
	public void AAT_OnBegin() {

	}

	@Override
	public void AAT_OnFinished(boolean bError) {

	}

	/**
	 * Fetches the lyrics off the main thread with loadLrc and shows the result in onPostExecute on
	 * the UI thread; if an exception is thrown the result is null and the view shows empty text.
	 */
	class ParserLrcTask extends AsyncTask<String, Integer, String>
	{

		ProgressDialog pdialog;

		public ParserLrcTask(Context context) {
		}

		@Override
		protected String doInBackground(String... params) {
			String lrcContent = null;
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
		protected void onProgressUpdate(Integer... values) {

			pdialog.setProgress(values[0]);
		}

	}

	/**
	 * Fetches the page, cuts from the lyrics marker to the source paragraph, turns <br /> into
	 * newlines and strips the tag prefixes and every ']', so "[ti:Name]" becomes "Name". Returns
	 * "No Lyric" when the page or the marker is missing, and null when an exception is thrown.
	 */
	public static String loadLrc(String url) {
		String lrcContent = null;
		try {
			String mHtmlContents = "";
			mHtmlContents = HtmlParserUtils.getHtmlContents(url);
			// The marker includes its trailing spaces and must match the page exactly.
			if (mHtmlContents != null && mHtmlContents.contains("<div class=\"lyrics-inner \">       ")) {
				int startPos = mHtmlContents.indexOf("<div class=\"lyrics-inner \">       ");
				mHtmlContents = mHtmlContents.substring(startPos);

			} else {
				mHtmlContents = null;
			}
			if (mHtmlContents != null) {
				lrcContent = getRangeText(mHtmlContents, 0, "<div class=\"lyrics-inner \">       ",
						"<p class=\"lyric-source\">");
				lrcContent = lrcContent.replace("<br />", "\n");
				lrcContent = lrcContent.replace("[ti:", "");
				lrcContent = lrcContent.replace("[ar:", "");
				lrcContent = lrcContent.replace("[al:", "");
				lrcContent = lrcContent.replace("[al:", "");
				lrcContent = lrcContent.replace("[by:", "");
				lrcContent = lrcContent.replace("]", "");
			} else {
				lrcContent = "No Lyric";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return lrcContent;

	}

	/**
	 * Returns the text strictly between the first startTag at or after offset and the next endTag
	 * after it, or null if either is missing: for "a<x>b</x>", startTag is found at 1, the text
	 * starts at 4, "</x>" is found at 5, giving "b".
	 */
	public static String getRangeText(String src, int offset, String startTag, String endTag) {
		int startOffset = src.indexOf(startTag, offset);
		if (startOffset < 0) {
			return null;
		}
		int textStart = startOffset + startTag.length();
		int textEnd = src.indexOf(endTag, textStart);
		if (textEnd < 0) {
			return null;
		}
		return src.substring(textStart, textEnd);
	}

}
