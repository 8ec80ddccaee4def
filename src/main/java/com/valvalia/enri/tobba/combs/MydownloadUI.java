/*
 * Lists the audio files the media store indexes under the Music_Audio folder of external storage,
 * highest media ID first, and offers per-song actions from a custom dialog: play, delete, set as
 * ringtone, notification or alarm, edit tags, or open in the ring editor. refreshView queries the
 * store and copies each row into parallel arrays (_ids, _titles, _artists, _albums, _path). These
 * arrays share one index with the list position, so every action finds its song by that position.
 * A tap stores the chosen file in the file field, and the three setter methods read it later.
 * updateRingtoneMedia rewrites the song's media row before the matching system default is pointed
 * at it.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.adapter.SongListAdapter;
import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.db.DBHelper;
import com.valvalia.enri.tobba.combs.editor.RingdroidEditActivity;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.File;
import java.util.HashMap;

/** 本地音乐 */
public class MydownloadUI extends Activity {

	private ListView listview;
	Cursor cursor = null;
	private DBHelper dbHelper = null;	
	private String[] _titles, _artists, _path,_albums;
	private int[] _ids;
	private String artistName;
	/**
	 * Cursor that backs the current adapter; refreshView closes it before each new query and
	 * onDestroy closes the last one.
	 */
	Cursor c;
	int click;
	int islove;
	String idString = "";
	int[] album_id,play_id;
	int[] clicks;
	private int pos;
	/**
	 * Song chosen by the latest tap; the setter methods read it, so they act on whichever item was
	 * opened last.
	 */
	File file;
	private SongListAdapter adapter;
	/**
	 * First visible row, saved when scrolling stops; refreshView restores it so a reload keeps the
	 * list where the user left it.
	 */
	int ListPos;
	
	private AbsListView.OnScrollListener ScrollLis = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is recorded, so the saved row is where scrolling ended rather
			// than a passing frame.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				ListPos = listview.getFirstVisiblePosition();
			}
			
		}
	};

	/**
	 * Builds an explicit intent for this screen; the caller is responsible for starting it.
	 */
	public static Intent makeIntent(Context ctx) {
		return new Intent(ctx, MydownloadUI.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_play);
		listview = (ListView) findViewById(R.id.lv_allplayed);
		listview.setOnScrollListener(ScrollLis);
		// A zero (transparent) cache colour hint stops the list from painting a solid background
		// behind rows while it scrolls.
		listview.setCacheColorHint(0);
		AdsView.createAdWhirl(this);
		// The list is filled again in onResume, which runs right after onCreate.
		refreshView();		
		listview.setOnItemClickListener(new ListItemClickListener());
	}

	/**
	 * Reloads the song list when external storage is mounted; otherwise it shows a toast and
	 * leaves the current list untouched.
	 */
	public void refreshView() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The LIKE pattern is the folder path followed by %, so any file whose stored path
			// starts with that prefix matches, including files in subfolders.
			String selection =  MediaStore.Audio.Media.DATA + " like ?";
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Music_Audio";
			 String[] selectionArgs = {path+"%"}; 
			// the list's previous cursor goes with its adapter
			if (c != null) {
				c.close();
			}
			c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DATA},
							selection,
						selectionArgs, MediaStore.Audio.Media._ID+" DESC");
			// Rows are copied in cursor order, and projection indexes 3, 0, 2, 5 and 6 are _ID,
			// TITLE, ARTIST, ALBUM and DATA; with three matches, index 0 holds the highest ID.
			c.moveToFirst();
			_ids = new int[c.getCount()];
			_titles = new String[c.getCount()];
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			_path = new String[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				_ids[i] = c.getInt(3);
				_titles[i] = c.getString(0);
				_artists[i] = c.getString(2);
				_albums[i] = c.getString(5);
				_path[i] = c.getString(6);
				c.moveToNext();
			}
			// The adapter reads its rows from the cursor and also gets the ID array, so the cursor
			// must stay open for as long as this adapter is shown.
			adapter = new SongListAdapter(MydownloadUI.this, c, _ids);
			listview.setAdapter(adapter);
			listview.setSelection(ListPos);
			adapter.notifyDataSetChanged();
			Log.e("c.getCount()", "" + c.getCount());
			Log.e("play_id", play_id + "");
			Log.e("idString", idString + "");
		} else {
			Toast.makeText(MydownloadUI.this, "sdcard is not exist,please insert.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Opens an action dialog for the tapped row; position indexes the parallel arrays filled by
	 * the latest refreshView.
	 */
	class ListItemClickListener implements AdapterView.OnItemClickListener {

		private HashMap<Integer, CheckBox> map;

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
				
				// Kept in the field rather than a local because the ringtone, notification and
				// alarm setters read it after this dialog has closed.
				file = new File(_path[position]);
				final View layout = getLayoutInflater().inflate(
						R.layout.song_dialog, null);  
				final Dialog alert = new Dialog(MydownloadUI.this,R.style.dialog);
				
				// Back does not close the dialog, but the setCanceledOnTouchOutside call at the
				// end of this method lets a tap outside it close it.
				alert.setCancelable(false);
				alert.setContentView(layout);
				alert.show();

				TextView tv_musicTitle = (TextView) layout.findViewById(R.id.title);
				// Titles longer than 15 characters are cut to their first 12 plus three dots, so a
				// 20-character title is shown as 15 characters.
				if(_titles[position].length()>15)
				tv_musicTitle.setText(Utils.convertGBK(_titles[position].substring(0, 12)+"..."));
				else tv_musicTitle.setText(Utils.convertGBK(_titles[position]));
				Button button1 = (Button) layout.findViewById(R.id.button1);
				Button button2 = (Button) layout.findViewById(R.id.button2);
				Button button3 = (Button) layout.findViewById(R.id.button3);
				Button button4 = (Button) layout.findViewById(R.id.button4);
				Button button5 = (Button) layout.findViewById(R.id.button5);
				Button button6 = (Button) layout.findViewById(R.id.button6);
				button1.setText("Play now");
				button3.setText("Delete");
				button4.setText("Set as");
				button5.setText("Edit tags");
				button6.setText("Make a Ring");
				// button2 is always hidden; when the file no longer exists on disk only Delete
				// remains, so a media row without a file can still be removed.
				button2.setVisibility(View.GONE);
				if(!file.exists()){
					button1.setVisibility(View.GONE);
				
					button4.setVisibility(View.GONE);
					button5.setVisibility(View.GONE);
					button6.setVisibility(View.GONE);
				}
				// Passes every song's IDs, titles, artists and albums together with the tapped
				// index, so the player gets the whole list and not only the tapped song.
				button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.i("LW", _ids[position]+"");
						Intent intent = new Intent(MydownloadUI.this, MusicPlayerActivity.class);
						intent.putExtra("_ids", _ids);
						intent.putExtra("_titles", _titles);
						intent.putExtra("_artists", _artists);
						intent.putExtra("_albums", _albums);
						intent.putExtra("position", position);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						alert.dismiss();
						Log.e("idsss",_ids[position]+"");
					}
				});

				// The action dialog closes at once; answering yes removes the file and its media
				// row, then reloads the list.
				button3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Dialog dialog = new AlertDialog.Builder(MydownloadUI.this)
								.setTitle("delete").setMessage(
										"Really want to delete!").setPositiveButton("yes",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										deleteSongItems(position);
										// refreshView builds a new adapter from a fresh query, so
										// the remaining rows shift into the freed positions.
										refreshView();
										adapter.notifyDataSetChanged();
									}
								}).setNegativeButton("no", null).create();
						dialog.show();
						alert.cancel();
					}
				});

				button4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The chosen item's index picks the branch below: 0 ringtone, 1
						// notification, 2 alarm, and 3 only shows a toast.
						final CharSequence[] items = { "set as Ringtone",
								"set as notification", "set as alarm",
								"cancel" };

						Dialog dialog = new AlertDialog.Builder(MydownloadUI.this)
								.setItems(items,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										switch (item) {
										case 0:

											setMyRingtone();

											break;

										case 1:
											setMyNotification();
											break;

										case 2:
											setMyAlarm();
											break;
										case 3:
											Toast.makeText(MydownloadUI.this,
													"Not set!", Toast.LENGTH_SHORT)
													.show();
											break;
										default:

											break;
										}
									}
								}).create();
						dialog.show();
						alert.cancel();
					}
				});

				button5.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// edit
						if(_path != null && file.exists()&&file.isFile()){
							Intent intent = new Intent(MydownloadUI.this, EditActivity.class);
							intent.putExtra("_ids", _ids);
							intent.putExtra("_titles", _titles);
							intent.putExtra("_artists", _artists);
							intent.putExtra("_albums", _albums);
							intent.putExtra("filename", file);
							intent.putExtra("position", position);
							intent.putExtra("_fpath", _path);
							// The content URI is the external audio URI with the song's ID
							// appended, so ID 42 gives that URI followed by /42.
							intent.putExtra("uri",ContentUris.withAppendedId(
									android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,_ids[position]).toString());
							startActivity(intent);
						}
						 
						
						alert.dismiss();
					}
				});

				button6.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						Intent intent = new Intent(MydownloadUI.this,
								RingdroidEditActivity.class);
						// The ring editor receives the raw file path parsed as a URI that has no
						// scheme.
						intent.setData(Uri.parse(_path[position]));
						startActivity(intent);
						alert.cancel();
					}
				});
				alert.setCanceledOnTouchOutside(true);
			
		}

		/**
		 * Starts the player with the list and the index, then finishes this screen, unlike the
		 * Play now button, which leaves it on the back stack.
		 */
		private void play(int position) {
			Intent intent = new Intent(MydownloadUI.this, MusicPlayerActivity.class);
			intent.putExtra("_ids", _ids);
			intent.putExtra("_titles", _titles);
			intent.putExtra("position", position);
			intent.putExtra("_artists", _artists);
			intent.putExtra("_albums", _albums);
			startActivity(intent);
			MydownloadUI.this.finish();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the foreground, so the list matches the media
		// store after other screens have run.
		refreshView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Deletes the file at pos and its media row by ID. It acts only when a query over all external
	 * audio rows returns at least one row, and returns quietly when that query yields null.
	 */
	private void deleteSongItems(int pos) {

		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (c == null) {

			return;
		}
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				String filePath = _path[pos];
				File f = new File(filePath);
				if (f.exists() && f.isFile()) {
					// A file that cannot be deleted now is queued for removal when the virtual
					// machine exits; the media row is removed either way.
					if (!f.delete())
						f.deleteOnExit();
				}
			
				// The row is matched by _ID alone, so the entry disappears from the list even if
				// the file was already gone.
				this.getContentResolver().delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media._ID + "=" + _ids[pos], null);

			}

		} finally {
			c.close();
		}
	}

	/**
	 * Sends the song's content URI through a share chooser, with a text that names the title twice
	 * and includes the app's package name; a toast appears when no app can receive it.
	 */
	private void shareSong(Cursor c,int position) {
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT,
				"A great Music download tool");
		intentShare.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _ids[position]));
		intentShare
				.putExtra(
						Intent.EXTRA_TEXT,
						"Hi, sweetie, I am enjoying a wonderful song "
								+ "\""
								+ _titles[position]
								+ "\""
								+ " from MP3 Music Download, an excellent tool worth a shot! "
								+ "You won't be disappointed after using it! "
								+ "Download Mp3 Music download and Search \""
								+ _titles[position]
								+ "\""
								+ " in search former and download it totally free. "
								+ "Mp3 Music download Link: https://market.android.com/details?id="
								+ getApplication().getPackageName());
		try {
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(MydownloadUI.this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the tapped file's media row as a ringtone only (not music, notification or alarm),
	 * then makes it the default ringtone.
	 */
	public void setMyRingtone() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Audio.Media.TITLE, file.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(), file
				.getAbsolutePath(), values);
		// uri is null when updateRingtoneMedia fails: the tone stays as it was.
		if (uri == null) {
			Toast.makeText(MydownloadUI.this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(MydownloadUI.this,
				RingtoneManager.TYPE_RINGTONE, uri);

		Toast.makeText(getApplicationContext(), "Set as Ringtone Success",
				Toast.LENGTH_SHORT).show();

		System.out.println("setMyRingtone()-------------");
	}

	/**
	 * Same steps as setMyRingtone, but only the notification flag is set and the default
	 * notification sound is the target.
	 */
	public void setMyNotification() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Audio.Media.TITLE, file.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(), file
				.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(MydownloadUI.this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(MydownloadUI.this,
				RingtoneManager.TYPE_NOTIFICATION, uri);

		Toast.makeText(getApplicationContext(),
				"Set as Notification Success", Toast.LENGTH_SHORT)
				.show();
	
	}

	/**
	 * Same steps as setMyRingtone, but only the alarm flag is set and the default alarm sound is
	 * the target.
	 */
	public void setMyAlarm() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Audio.Media.TITLE, file.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(), file
				.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(MydownloadUI.this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(MydownloadUI.this,
				RingtoneManager.TYPE_ALARM, uri);
		Toast.makeText(getApplicationContext(), "Set as Alarm Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");
	}

	/**
	 * Finds the media row whose DATA equals filePath in the table the platform picks for that
	 * path, updates it with values, and returns that row's URI. It returns null when zero or
	 * several rows match, when the update changes any number of rows other than one, or when an
	 * exception is thrown.
	 */
	private static Uri updateRingtoneMedia(ContentResolver cv, String filePath,
			ContentValues values) {
		Cursor c = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
			c = cv.query(
					MediaStore.Audio.Media.getContentUriForPath(filePath),
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.DATA + "=?", new String[] { filePath },
					null);
			if (c.getCount() != 1) {
				return null;
			} else {
				c.moveToFirst();
				int rowID = c.getInt(c
						.getColumnIndex(MediaStore.Audio.Media._ID));
				if (1 != cv.update(uri, values,
						MediaStore.Audio.Media._ID + "=" + rowID, null)) {
					return null;
				} else {
					// The row URI is the table URI plus a slash and the ID, so row 42 ends in /42.
					return Uri.parse(uri.toString() + "/" + rowID);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns, so the lookup cursor is always
			// closed.
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
