/*
 * Lists the songs marked as favorite in a local database, using rows read from the media store,
 * and offers actions on each song. onCreate reads the favorite music ids through DBHelper into the
 * comma-separated idString. refreshView then queries MediaStore audio for those ids and copies
 * each row into the parallel arrays _ids, _titles, _artists, _albums and _path, which every click
 * handler indexes by list position. Tapping a row opens a dialog whose buttons play, delete, set
 * as ringtone, notification or alarm, edit tags, or open the ring editor, each working on the
 * shared file field set by that tap. refreshView runs again on each resume and after a delete,
 * replacing the cursor and all the arrays.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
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

public class MyFavoritiesActivity extends Activity {
	/**
	 * First visible row, saved by ScrollLis when scrolling stops; refreshView restores it so that
	 * a reload keeps the user's place.
	 */
	int ListPos;
	/**
	 * Cursor backing the current adapter; it is closed only when refreshView replaces it or in
	 * onDestroy, because the list reads from it while shown.
	 */
	Cursor c;
	private String[] _artists, _path, _titles, _albums;
	private SongListAdapter adapter;
	private int[] _ids;
	private ListView listview;
	HashMap<Integer, Boolean> isSelected;
	private int pos;
	Cursor cursor = null;
	int[] music_id;
	private DBHelper dbHelper = null;
	private String artistName;
	int isLove;
	/**
	 * Favorite ids joined by commas, e.g. "4,9", and pasted into the IN clause of refreshView; it
	 * is built only in onCreate, so later resumes query the same set of ids.
	 */
	String idString = "";
	DBHelper dbHelper_fav;
	private CheckBox chkFavorite;
	/**
	 * Set to the tapped row's path in onItemClick; the set-as methods and the edit button read it
	 * later, so they act on the last song tapped.
	 */
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavorities);
		Intent intent = getIntent();
		// getExtras() is dereferenced with no check, so the starting intent must carry an extras
		// bundle.
		artistName = intent.getExtras().getString("_artists");
		listview = (ListView) findViewById(R.id.lv_favorite);
		listview.setOnScrollListener(ScrollLis);
		// A cache color hint of 0 (transparent) keeps the list from painting a solid color behind
		// rows while it scrolls.
		listview.setCacheColorHint(0);
		AdsView.createAdWhirl(this);

		// collect the ids of the songs marked as favorite
		dbHelper = new DBHelper(this, "music_free001.db", null,
				2);
		cursor = dbHelper.queryIsLove();
		cursor.moveToFirst();
		if (cursor != null) {
			int num = cursor.getCount();
			for (int i = 0; i < num; i++) {
				music_id = new int[num];
				music_id[i] = cursor.getInt(cursor
						.getColumnIndex("music_id"));

				// The separator is left off the last id so the IN clause stays well formed: ids 4
				// and 9 give "4,9", not "4,9,".
				if (i < num - 1) {
					idString += music_id[i] + ",";
				} else {
					idString += music_id[i];
				}

				cursor.moveToNext();
				Log.e("music_id[i]", music_id[i] + "");
			}
			// close resources
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}

			refreshView();
			listview.setOnItemClickListener(new ListItemClickListener());
		}
	}

	/**
	 * Refresh View: gathering audio from sdcard
	 */
	public void refreshView() {

		// The query runs only while external storage is mounted; otherwise a toast is shown and
		// the old arrays and adapter stay in place.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// The favorite ids are inlined into the selection, and rows come back newest _ID
			// first. The arrays below are filled in this same row order, so an array index equals
			// a list position, which every click handler relies on. The previous cursor goes with
			// its adapter.
			if (c != null) {
				c.close();
			}
			c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns.TITLE,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.MediaColumns._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DATA },
					MediaStore.Audio.Media._ID + " in (" + idString
							+ ")", null, MediaStore.Audio.Media._ID + " DESC");

			c.moveToFirst();
			_ids = new int[c.getCount()];

			_titles = new String[c.getCount()];
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			_path = new String[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {

				// Columns are read by their index in the projection above (0 title, 2 artist, 3
				// _ID, 5 album, 6 data path), so reordering that projection means changing these
				// indexes.
				_ids[i] = c.getInt(3);
				_titles[i] = c.getString(0);
				_artists[i] = c.getString(2);
				_albums[i] = c.getString(5);
				_path[i] = c.getString(6);

				c.moveToNext();
			}
			// At this point c sits after its last row, because the copy loop advanced it past
			// every row.
			adapter = new SongListAdapter(this, c, _ids);

			listview.setAdapter(adapter);
			// On first load ListPos is 0, so the list opens at the top.
			listview.setSelection(ListPos);
			Log.e("c.getCount()", c.getCount() + "");
			Log.e("idString", idString + "");
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, "sdcard is not exist,please insert.", Toast.LENGTH_SHORT).show();
		}
	}

	// keep listview position changing
	private AbsListView.OnScrollListener ScrollLis = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The position is saved only when scrolling stops, not on every onScroll call, so a
			// fling records where it settles.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // stop
				ListPos = listview.getFirstVisiblePosition(); // the first
																// position in
																// the page
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so on first start refreshView runs twice, and the second call
		// closes the first cursor.
		refreshView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The last cursor handed to the adapter is closed here, because refreshView closes only
		// the cursor it replaces.
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Stores or clears the favorite flag for the song at list position pos: dbHelper_fav.query
	 * receives the position itself, while updateislove, update and insert use the media id
	 * _ids[pos].
	 */
	public void DBenjoy(int pos) {

		dbHelper_fav = new DBHelper(this, "music_free001.db", null,
				2);
		Cursor c = dbHelper_fav.query(pos);

		// not null and 'music_id' equal new 'music_id' then update
		if (c != null && c.getCount() != 0) {
			c.moveToNext();
			ContentValues values = new ContentValues();
			// The == false test unboxes the map value, so isSelected must hold an entry for every
			// position passed in.
			if (isSelected.get(pos) == false) {
				dbHelper_fav.updateislove(_ids[pos]);
			} else {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper_fav.update(values, _ids[pos]);
		} else {
			// null and insert data into database
			ContentValues values = new ContentValues();
			if (isSelected.get(pos) == false) {
				dbHelper_fav.updateislove(_ids[pos]);
			} else {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper_fav.insert(values);
		}

		if (c != null) {
			c.close();
		}
		if (dbHelper_fav != null) {
			dbHelper_fav.close();
			dbHelper_fav = null;
		}

	}

	/**
	 * delete item
	 * 
	 * @param pos
	 */
	private void deleteSongItems(int pos) {
		// The rows of this query are never read; a non-empty result only lets the loop body run,
		// and the break ends it after one pass. That pass removes the file at _path[pos] and then
		// the media row whose _ID is _ids[pos].
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);

		if (c != null) {
			try {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					String filePath = _path[pos];
					File f = new File(filePath);
					if (f.exists() && f.isFile()) {
						// When the file cannot be deleted now, deleteOnExit queues it for deletion
						// when the virtual machine shuts down.
						if (!f.delete()) {
							f.deleteOnExit();
						}
					}
					// The media row is removed even when the file was already gone, so the store
					// stops listing a song that has no file.
					getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Media._ID + "=" + _ids[pos], null);
					break;
				}
			} finally {
				c.close();
			}
		}
	}

	// share mp3 tracks which had loaded.
	private void shareSong(Cursor c, int position) {
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT,
				"A great Music download tool");

		Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _ids[position]);
		intentShare.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		intentShare
				.putExtra(
						Intent.EXTRA_TEXT,
						"Hi, sweetie, I am enjoying a wonderful song \""
								+ _titles[position]
								+ "\" from MP3 Music Download, an excellent tool worth a shot! You won't be disappointed after using it! Download Mp3 Music download and Search \""
								+ _titles[position]
								+ "\" in search former and download it totally free. Mp3 Music download Link: https://market.android.com/details?id="
								+ getApplication().getPackageName());
		try {
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the media row for file as a ringtone only and then makes it the default ringtone;
	 * setMyNotification and setMyAlarm follow the same steps with a different flag and
	 * RingtoneManager type.
	 */
	public void setMyRingtone() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		// Exactly one of the four category flags is true, so the entry is tagged for this single
		// use.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Update its entry in the media database
		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		// A null uri means the path matched no media row, matched more than one, or the update
		// failed; the default ringtone is then left unchanged.
		if (uri == null) {
			Toast.makeText(this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE, uri);
		Toast.makeText(getApplicationContext(), "Set as Ringtone Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyRingtone()-------------");

	}

	/**
	 * Same steps as setMyRingtone, but only IS_NOTIFICATION is true and the default notification
	 * sound is the one replaced.
	 */
	public void setMyNotification() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Update its entry in the media database
		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_NOTIFICATION, uri);
		Toast.makeText(getApplicationContext(), "Set as Notification Success",
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Same steps as setMyRingtone, but only IS_ALARM is true and the default alarm sound is the
	 * one replaced.
	 */
	public void setMyAlarm() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Update its entry in the media database
		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(this, "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_ALARM, uri);
		Toast.makeText(getApplicationContext(), "Set as Alarm Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");

	}

	/**
	 * Looks up the media row whose DATA column equals path, in the table that getContentUriForPath
	 * picks for that path, and applies values to that row. It returns the table URI with the row
	 * id appended, e.g. "/42" for row 42, or null on any other outcome.
	 */
	private static Uri updateRingtoneMedia(ContentResolver cv, String path,
			ContentValues values) {
		Cursor c = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);

			c = cv.query(MediaStore.Audio.Media.getContentUriForPath(path),
					new String[] { BaseColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { path },
					null);
			// Exactly one match is required, so a path with no row or with duplicate rows is
			// refused rather than updating an arbitrary entry.
			if (c.getCount() != 1) {
				return null;
			}
			c.moveToFirst();
			int rowID = c.getInt(c.getColumnIndex(BaseColumns._ID));

			// The update must report exactly one changed row; any other count makes the method
			// return null.
			if (1 != cv.update(uri, values, BaseColumns._ID + "=" + rowID, null)) {
				return null;
			}
			return Uri.parse(uri.toString() + "/" + rowID);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * Content item click listener
	 * 
	 */
	class ListItemClickListener implements AdapterView.OnItemClickListener {

		private HashMap<Integer, CheckBox> map;

		/**
		 * Builds a new action dialog for each tap. The button handlers capture position and index
		 * the parallel arrays with it, so those arrays must still match the list when a button is
		 * pressed.
		 */
		public void onItemClick(AdapterView<?> parent, final View v,
				final int position, long id) {

			// file is shared with the set-as methods, which run later from a sub-dialog, so it has
			// to be assigned here before any button can act.
			file = new File(_path[position]);
			LayoutInflater factory = getLayoutInflater();
			View layout = factory.inflate(R.layout.song_dialog, null);
			final Dialog alert = new Dialog(MyFavoritiesActivity.this,
					R.style.dialog);
			alert.setCancelable(false);
			alert.setContentView(layout);
			alert.show();
			TextView tv_musicTitle = (TextView) layout.findViewById(R.id.title);

			// Titles longer than 15 characters are cut to their first 12 plus "...", so a
			// 20-character title shows as 15 characters; titles of 13 to 15 characters are shown
			// whole.
			if (_titles[position].length() > 15) {

				tv_musicTitle.setText(Utils.convertGBK(_titles[position]
						.substring(0, 12) + "..."));
			} else {
				tv_musicTitle.setText(Utils.convertGBK(_titles[position]));
			}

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
			button2.setVisibility(View.GONE);
			// When the file is missing on disk, Delete is the only visible button, since every
			// other action needs the file itself.
			if (!file.exists()) {
				button1.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				button6.setVisibility(View.GONE);
			}

			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("LW", _ids[position] + "");
					Intent intent = new Intent(MyFavoritiesActivity.this,
							MusicPlayerActivity.class);
					// The player receives the full arrays together with the index, not just the
					// one tapped song.
					intent.putExtra("_ids", _ids);
					intent.putExtra("_titles", _titles);
					intent.putExtra("_artists", _artists);
					intent.putExtra("_albums", _albums);
					intent.putExtra("position", position);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					alert.dismiss();
					Log.e("myfavoriteIds", _ids[position] + "");

				}
			});
			button3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Dialog dialog = new AlertDialog.Builder(
							MyFavoritiesActivity.this)
							.setTitle("delete")
							// 设置标题
							.setMessage("Really want to delete!")
							// 设置Message
							.setPositiveButton("yes",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

											// refreshView rebuilds the arrays so that positions
											// match the shortened list; the deleted id is still in
											// idString but matches no row once its media entry is
											// gone.
											deleteSongItems(position);
											refreshView();

										}
									})
							// 设置确定按钮
							.setNegativeButton("no", null)

							.create();
					dialog.show();
					// The action dialog closes while the confirmation stays open; the yes handler
					// then uses the position captured from this tap.
					alert.cancel();

				}
			});
			button4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final CharSequence[] items = { "set as Ringtone",
							"set as notification", "set as alarm", "cancel" };
					Dialog dialog = new AlertDialog.Builder(
							MyFavoritiesActivity.this)

							.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int item) {
											// Item indexes follow the order of the items array: 0
											// ringtone, 1 notification, 2 alarm, 3 cancel.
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

												Toast.makeText(
														MyFavoritiesActivity.this,
														"Not set!",
														Toast.LENGTH_SHORT)
														.show();
												break;

											}

										}

									}).create();

					dialog.show();
					alert.cancel();
				}
			});
			button5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (_path != null) {

						// The tag editor opens only for an existing regular file, and the action
						// dialog is dismissed whether it opens or not.
						if (file.exists() && file.isFile()) {

							Intent intent = new Intent(
									MyFavoritiesActivity.this,
									EditActivity.class);
							intent.putExtra("_ids", _ids);
							intent.putExtra("_titles", _titles);

							intent.putExtra("_artists", _artists);
							intent.putExtra("_albums", _albums);
							intent.putExtra("filename", file);
							intent.putExtra("position", position);
							intent.putExtra("_fpath", _path);
							intent.putExtra(
									"uri",
									ContentUris
											.withAppendedId(
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													_ids[position]).toString());
							startActivity(intent);
						}
					}
					alert.dismiss();

				}
			});
			button6.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(MyFavoritiesActivity.this,
							RingdroidEditActivity.class);
					// The ring editor is given the raw file path as intent data, not a content
					// URI.
					intent.setData(Uri.parse(_path[position]));
					startActivity(intent);
					alert.cancel();

				}
			});
			alert.setCanceledOnTouchOutside(true);
		}

		/**
		 * Play music
		 * 
		 * @param position
		 */
		private void play(int position) {
			Intent intent = new Intent(MyFavoritiesActivity.this,
					MusicPlayerActivity.class);
			intent.putExtra("_ids", _ids);
			intent.putExtra("_titles", _titles);
			intent.putExtra("position", position);
			intent.putExtra("_artists", _artists);
			intent.putExtra("_albums", _albums);
			startActivity(intent);
			finish();
		}
	}

}
