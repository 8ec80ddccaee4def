/*
 * Owns one MediaPlayer for its lifetime and plays a song list handed over by open, keeping the
 * list and the index mPos as its state. Each switch goes through openCurrent, which resets the
 * player and prepares it asynchronously. The prepared listener then starts playback and
 * broadcasts, and the completion listener moves on to the next song. Screens bind through
 * LocalBinder, call play, pause, next, prev and seek, and learn of changes only from the action
 * broadcasts.
 */
package com.valvalia.enri.tobba.combs.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.R;

/**
 * The local playback service: plays a list of song files one after the other and tells the
 * player screen about each change by broadcast.
 */
public class MusicService extends Service {

	/**
	 * These are sent as bare intents with no extras; receivers read the details back through the
	 * service's getters.
	 */
	public static final String META_CHANGED = "com.valvalia.enri.tobba.combsmetachanged";
	public static final String PLAYSTATE_CHANGED = "com.valvalia.enri.tobba.combsplaystatechanged";
	public static final String PLAYBACK_COMPLETE = "com.valvalia.enri.tobba.combsplaybackcomplete";
	public static final String ASYNC_OPEN_COMPLETE = "com.valvalia.enri.tobba.combs.asyncopencomplete";

	/**
	 * Static and public, so other classes reach it without binding; it exists only between
	 * onCreate and onDestroy.
	 */
	public static MediaPlayer mediaPlayer = null;

	private final IBinder mBinder = new LocalBinder();
	private String[] mFiles;
	private String[] mTitles;
	private String[] mArtists;
	private String[] mAlbums;
	/**
	 * -1 means no song, and the name getters then return null instead of indexing the arrays.
	 */
	private int mPos = -1;
	// true once the current file is prepared; until then position and duration are unknown
	private boolean mPrepared = false;

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// mPrepared is set before start and the broadcasts, so receivers already see a
				// position and a duration.
				mPrepared = true;
				mp.start();
				notifyChange(META_CHANGED);
				notifyChange(ASYNC_OPEN_COMPLETE);
			}
		});
		// An error also ends here, so a broken file is skipped like a finished one.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// With force false, the end of the last song stops with PLAYBACK_COMPLETE instead
				// of wrapping around.
				next(false);
			}
		});
	}

	@Override
	public void onDestroy() {
		mediaPlayer.release();
		mediaPlayer = null;
		// a screen that still holds this service finds nothing playing
		mPrepared = false;
		mPos = -1;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Hands songs over and plays the one at position. files are file paths (not content uris);
	 * titles, artists and albums run parallel to them. META_CHANGED and ASYNC_OPEN_COMPLETE are
	 * sent once that song is prepared and playing.
	 */
	public void open(String[] files, String[] titles, String[] artists, String[] albums, int position) {
		mFiles = files;
		mTitles = titles;
		mArtists = artists;
		mAlbums = albums;
		mPos = position;
		openCurrent();
	}

	private void openCurrent() {
		// Clearing mPrepared first makes position and duration report -1 and play do nothing until
		// the new song is ready.
		mPrepared = false;
		// The reset returns the player to its idle state, which setDataSource requires when a song
		// was loaded before.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(mFiles[mPos]);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// A song that cannot be opened is not skipped; the screens get PLAYBACK_COMPLETE and
			// playback stops there.
			Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();
			notifyChange(PLAYBACK_COMPLETE);
		}
	}

	public void play() {
		// play only resumes a prepared song; it cannot start one that is still being prepared.
		if (mPrepared && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	/** Goes to the song before, from the first to the last. */
	public void prev() {
		if (mFiles == null) return;
		// Adding the length before the modulo keeps the index from going negative: with 5 songs, 0
		// goes to 4 and 3 goes to 2.
		mPos = (mPos + mFiles.length - 1) % mFiles.length;
		openCurrent();
	}

	/**
	 * Goes to the next song. After the last one a forced next (the user's) starts over at the
	 * first; otherwise (the end of a song) playback is complete.
	 */
	public void next(boolean force) {
		if (mFiles == null) return;
		// With 5 songs, 3 goes to 4; from 4 a forced next goes to 0, and the end of a song
		// completes playback.
		if (mPos + 1 < mFiles.length) {
			mPos++;
		} else if (force) {
			mPos = 0;
		} else {
			notifyChange(PLAYSTATE_CHANGED);
			notifyChange(PLAYBACK_COMPLETE);
			return;
		}
		openCurrent();
	}

	public boolean isPlaying() {
		return mPrepared && mediaPlayer.isPlaying();
	}

	/** @return the position in ms, or -1 while no song is prepared */
	public long position() {
		return mPrepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** @return the length in ms, or -1 while no song is prepared */
	public long duration() {
		return mPrepared ? mediaPlayer.getDuration() : -1;
	}

	public void seek(long pos) {
		if (mPrepared) {
			mediaPlayer.seekTo((int) pos);
		}
	}

	public String getFileName() {
		return mPos < 0 ? null : mFiles[mPos];
	}

	public String getTrackName() {
		return mPos < 0 ? null : mTitles[mPos];
	}

	public String getArtistName() {
		return mPos < 0 ? null : mArtists[mPos];
	}

	public String getAlbumName() {
		return mPos < 0 ? null : mAlbums[mPos];
	}

	private void notifyChange(String what) {
		sendBroadcast(new Intent(what));
	}
}
