/*
 * Shows the device's external audio library as a list and offers per-song actions: play, favorite,
 * delete, set as ringtone, notification or alarm, edit tags, and make a ring. refreshView queries
 * MediaStore and fills parallel arrays (_ids, _titles, _artists, _albums, fPath), where index i is
 * list position i. A row tap stores that index in pos and opens a dialog whose buttons read the
 * arrays at pos. The cursor field c backs the adapter, so it stays open until the next refresh or
 * onDestroy. Plays and favorites are recorded in a local SQLite database through DBHelper, and a
 * menu action rescans storage and refreshes the list when the scan completes.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SongListActivity extends Activity {

	private final String TAG = "songListActivity";

	/**
	 * Parallel arrays rebuilt on each refreshView, one slot per cursor row in descending _id
	 * order; the same index in each refers to the same song.
	 */
	private String[] _artists;
	private String[] _titles;
	private String[] _albums;
	private int[] album_ids;
	private int[] _ids;

	private ListView listview;
	// for set ringtones
	private CheckBox chkFavorite;
	/**
	 * The song last tapped, set in onItemClick; the three set-as methods and the edit-tags button
	 * act on whatever this holds when they run.
	 */
	File file;
	/**
	 * Absolute path (Media.DATA column) of each song, indexed like _ids.
	 */
	String[] fPath;
	TextView tv_musicName;

	// for listView
	ProgressDialog pdialog;
	/**
	 * Replaced on each refreshView; onItemClick reads its checkbox map and favorite flags.
	 */
	SongListAdapter adapter;

	/**
	 * Registered by scanSdCard and unregistered in onDestroy; holding the instance lets a repeat
	 * scan unregister the old one first.
	 */
	private ScanSdReceiver scanSdReceiver = null;

	private AlertDialog ad = null;
	/**
	 * Cursor handed to the adapter; it must stay open while the list shows it, so it is closed
	 * only before a requery replaces it and in onDestroy.
	 */
	Cursor c;

	// My Favorite implement
	HashMap<Integer, Boolean> isSelected;
	private AlertDialog.Builder builder = null;

	private final int MENU_SCAN = Menu.FIRST;
	private final int MENU_PLAYALL = MENU_SCAN + 1;

	/**
	 * Reset on each row tap; Play now appends the song's MediaStore id and a comma, e.g. id 42
	 * gives "42,".
	 */
	StringBuffer sbs; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songs);
		// The list view must be found before refreshView, which sets the adapter and scroll
		// position on it.
		listview = (ListView) findViewById(R.id.lv_song);
		listview.setOnScrollListener(ScrollLis);
		refreshView();
		// 广告
		AdsView.createAdWhirl(this);
		listview.setOnItemClickListener(new ListItemClickListener());
		Log.e(TAG,"iccc.chkFavorite()eeee"+ chkFavorite);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeries on return so deletions, tag edits or scans made elsewhere appear; on first
		// launch this runs right after onCreate's refresh, so the query happens twice.
		refreshView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/* initialize PopOutMenu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* PopOutMenu item selected action */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Play all sends the full arrays plus pos, the last tapped row; before any tap pos is
		// still the int default 0, so playback starts at the first (newest) song.
		switch (item.getItemId()) {
			case R.id.SCANSDCARD:
				scanSdCard();
				break;
			case R.id.PLAYALL:
				Intent intent = new Intent(this, MusicPlayerActivity.class);
				intent.putExtra("_ids", _ids);
				intent.putExtra("_titles", _titles);
				intent.putExtra("_artists", _artists);
				intent.putExtra("_albums", _albums);
				intent.putExtra("position", pos);
				startActivity(intent);
				// Must follow startActivity directly for the fade animation to apply to that
				// transition.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 

				break;
		}
		return true;
	}

	/**
	 * First visible row, saved whenever scrolling stops; refreshView passes it to setSelection so
	 * a requery keeps the list's place.
	 */
	int ListPos;

	private OnScrollListener ScrollLis = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				ListPos = listview.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

	// 删除音乐文件
	private void deleteSongItems(int pos) {
		// Deletion proceeds only if the external audio table has at least one row; the file is
		// removed first, falling back to deleteOnExit if delete returns false, and the MediaStore
		// row is removed whether or not the file existed.
		Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (c != null) {
			try {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					String filePath = fPath[pos];
					File f = new File(filePath);
					if (f.exists() && f.isFile()) {
						if (f.delete() == false) {
							f.deleteOnExit();
						}
					}
					// The id is embedded in the where clause, e.g. _ids[pos] of 42 gives "_id=42".
					getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, "_id=" + _ids[pos], null);
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Removes only the MediaStore row, leaving the file on disk, then requeries so the arrays and
	 * list drop the entry.
	 */
	private void deleteListMusic(int position) {
		getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, "_id=" + _ids[position], null);
		refreshView();
	}

	/**
	 * Removes only the file; the MediaStore row and the list are left unchanged.
	 */
	private void deleteMusicFile(int position) {
		System.out.println(fPath[position]);
		String filePath = fPath[position];
		File f = new File(filePath);
		if (f.exists() && f.isFile()) {
			if (f.delete() == false) {
				f.deleteOnExit();
			}
		}
		Log.e("fw", "" + file);
	}

	/**
	 * Last tapped list position, shared by the dialog buttons, the Play all menu item and delAsy;
	 * a later tap overwrites it.
	 */
	int pos;

	/**
	 * Builds a custom action dialog for the tapped row; the button handlers are closures over the
	 * dialog and read the shared fields when clicked.
	 */
	class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private HashMap<Integer, CheckBox> map;

		// 点击列表中的每个音乐播放
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
			sbs = new StringBuffer();
			pos = postion;
			map = adapter.getMap();
			// chkFavorite is replaced only when the adapter's map holds a checkbox for this
			// position; otherwise the one from an earlier tap is kept.
			if (map.containsKey(pos)) {
				chkFavorite = map.get(pos);
			}
			isSelected = adapter.getSelected();
			// The favorite state is captured once here; both the label of button2 and the state it
			// writes come from this snapshot.
			boolean islove = isSelected.get(pos).booleanValue();
			chkFavorite.setChecked(islove);
			file = new File(fPath[pos]);
			Intent intent = getIntent();
			// The tapped file is also stored on this activity's own launch intent under
			// "filename".
			intent.putExtra("filename", file);
			LayoutInflater inflater = getLayoutInflater();
			// layout名字
			View layout = inflater.inflate(R.layout.song_dialog, null);
			// style名字
			final Dialog alert = new Dialog(SongListActivity.this, R.style.dialog);
			alert.setCancelable(false);
			alert.setContentView(layout);
			alert.show();
			TextView tv_musicTitle = (TextView) layout.findViewById(R.id.title);
			// Titles over 15 characters are cut to 12 plus "...", e.g. a 20-character title shows
			// as 15 characters; titles of 13 to 15 characters are shown whole.
			if (_titles[pos].length() > 15) {
				tv_musicTitle.setText(Utils.convertGBK(_titles[pos].substring(0, 12) + "..."));
			} else {
				tv_musicTitle.setText(Utils.convertGBK(_titles[pos]));
			}

			Button button1 = (Button) layout.findViewById(R.id.button1);
			Button button2 = (Button) layout.findViewById(R.id.button2);
			Button button3 = (Button) layout.findViewById(R.id.button3);
			Button button4 = (Button) layout.findViewById(R.id.button4);
			Button button5 = (Button) layout.findViewById(R.id.button5);
			Button button6 = (Button) layout.findViewById(R.id.button6);

			button1.setText("Play now");// button名字

			// 判断按钮显示的文字
			if (islove) {
				button2.setText("Remove from My Favorites");
			} else {
				button2.setText("Add to My Favorites");
			}
			button3.setText("Delete");
			button4.setText("Set as");
			button5.setText("Edit tags");
			button6.setText("Make a Ring");

			if (!file.exists()) {// file missing: only Delete stays visible
				button1.setVisibility(view.GONE);
				button2.setVisibility(view.GONE);
				button4.setVisibility(view.GONE);
				button5.setVisibility(view.GONE);
				button6.setVisibility(view.GONE);
				Toast.makeText(SongListActivity.this, "No Songs,Please Delete", Toast.LENGTH_SHORT).show();

			}
			button1.setOnClickListener(new OnClickListener() {// 计入数据库
				@Override
				public void onClick(View v) {
					// Records the played position; mpos1 stays -1 until Play now is pressed.
					mpos1 = pos;
					Log.i("LW",""+_ids[pos]);
					// DBplay receives the MediaStore id, not the list position.
					DBplay(_ids[pos]);
					sbs.append(_ids[pos] + ",");
					Log.e("sbs",""+sbs);
					Log.e("LW",""+_ids[pos]);
					
					
					
					// Same extras as Play all: the full lists and the tapped index.
					Intent intent = new Intent(SongListActivity.this, MusicPlayerActivity.class);
					intent.putExtra("_ids", _ids);
					intent.putExtra("_titles", _titles);
					intent.putExtra("_artists", _artists);
					intent.putExtra("_albums", _albums);
					intent.putExtra("position", pos);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
					alert.dismiss();
					Log.e("idsss",""+_ids[pos]);
					
				
				
				
				}
			});
			// My Favorite implementation
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The checkbox and isSelected are updated before DBenjoy, because DBenjoy
					// reads isSelected to decide between clearing and setting the favorite.
					if (islove) {
						chkFavorite.setChecked(false);
					} else {
						chkFavorite.setChecked(true);
					}
					isSelected.put(pos, !islove);
					Log.e(TAG,"iccc.chkFavorite()eeee"+ String.valueOf(chkFavorite));
					
					// Takes the list position, not the MediaStore id as DBplay does; DBenjoy looks
					// up _ids itself.
					DBenjoy(pos);
					Log.e("positon------", pos + "");
					alert.cancel();
				}
			});
			button3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Yes handler reads the field pos when pressed, not when the dialog is
					// built.
					Dialog dialog = new AlertDialog.Builder(SongListActivity.this).setTitle("Delete").setMessage(
							"Really want to delete from sd card?").setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After the delete, refreshView rebuilds the arrays, so
									// positions of later rows shift down by one.
									deleteSongItems(pos);
									Log.e("pos[position]", "" + _ids[pos]);
									refreshView();
								}
							}).setNegativeButton("No", null).create();
					dialog.show();
					alert.cancel();
				}
			});
			// 设置为铃声、闹钟、通知动作监听
			button4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Item index selects the action: 0 ringtone, 1 notification, 2 alarm, 3 shows
					// "Not Set".
					final CharSequence[] items = { "Set as Ringtone", "Set as Notification", "Set as Alarm", "Cancel" };
					Dialog dialog = new AlertDialog.Builder(SongListActivity.this).setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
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
											Toast.makeText(SongListActivity.this, "Not Set", Toast.LENGTH_SHORT).show();
											break;
									}
								}
							}).create();

					dialog.show();
					alert.cancel();
				}
			});
			// 编辑标签
			button5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag editor opens only for an existing regular file; the action dialog is
					// dismissed either way.
					if (fPath != null && file.exists() && file.isFile()) {
						Intent intent = new Intent(SongListActivity.this, EditActivity.class);
						intent.putExtra("_ids", _ids);
						intent.putExtra("_titles", _titles);
						intent.putExtra("_artists", _artists);
						intent.putExtra("_albums", _albums);
						intent.putExtra("filename", file);
						intent.putExtra("position", pos);
						intent.putExtra("_fpath", fPath);
						// The song's MediaStore URI, the external audio content URI with its id
						// appended, sent as a string.
						intent.putExtra("uri", ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, _ids[pos])
								.toString());
						listview.setOnScrollListener(ScrollLis);
						startActivity(intent);
						Log.e(TAG,"ddddddddddddddddddddddd"+ file);
					}
					alert.dismiss();
				}
			});
			// 制作铃声
			button6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SongListActivity.this, RingdroidEditActivity.class);
					// The editor receives the raw file path parsed as a Uri, not a content URI.
					intent.setData(Uri.parse(fPath[pos]));
					startActivity(intent);
					alert.cancel();
				}
			});

			alert.setCanceledOnTouchOutside(true);// touching outside the dialog closes it
		}
	}

	/* Ringtone set */
	public void setMyRingtone() {
		// Flags the song's MediaStore row as ringtone only, clearing notification, alarm and
		// music, then makes it the default ringtone; a null result from updateRingtoneMedia shows
		// "Not Set" and changes nothing.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri newUri = updateRingtoneMedia(getContentResolver(), file.getAbsolutePath(), values);
		if (newUri == null) {
			Toast.makeText(this, "Not Set", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getApplicationContext(), "Set as Ringtone Success", Toast.LENGTH_SHORT).show();
		System.out.println("setMyRingtone()-------------");
	}

	/* Notification set */
	public void setMyNotification() {
		// Same steps as setMyRingtone, with only the notification flag true and the notification
		// default set.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri newUri = updateRingtoneMedia(getContentResolver(), file.getAbsolutePath(), values);
		if (newUri == null) {
			Toast.makeText(this, "Not Set", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
		Toast.makeText(getApplicationContext(), "Set as Notification Success", Toast.LENGTH_SHORT).show();
		Log.e(TAG,"setMyNOTIFICATION-------------"+ file);
	}

	/* Alarm set */
	public void setMyAlarm() {
		// Same steps as setMyRingtone, with only the alarm flag true and the alarm default set.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri newUri = updateRingtoneMedia(getContentResolver(), file.getAbsolutePath(), values);
		if (newUri == null) {
			Toast.makeText(this, "Not Set", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);
		Toast.makeText(getApplicationContext(), "Set as Alarm Success", Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");
	}

	/**
	 * Looks up the row by exact DATA path and requires exactly one match, so 0 or 2 rows return
	 * null; the update by _ID must also change exactly one row. Any exception, including from a
	 * null cursor, returns null, and the cursor is closed in every case.
	 */
	private static Uri updateRingtoneMedia(ContentResolver cv, String path, ContentValues values) {
		Cursor c = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
			c = cv
					.query(MediaStore.Audio.Media.getContentUriForPath(path), new String[] { Media._ID }, Media.DATA
							+ "=?", new String[] { path }, null);
			if (1 != c.getCount()) {
				return null;
			}
			c.moveToFirst();
			int rowID = c.getInt(c.getColumnIndex(Media._ID));
			if (1 != cv.update(uri, values, Media._ID + "=" + rowID, null)) {
				return null;
			}
			// Appends the row id to the table URI, e.g. row 42 gives that URI followed by "/42".
			return Uri.parse(uri.toString() + "/" + rowID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (null != c) {
				c.close();
			}
		}

	}

	/* 刷新列表，显示歌曲列表 */
	public void refreshView() {
		// With external storage not mounted nothing is requeried and the previous arrays and
		// adapter stay as they were.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// the list's previous cursor goes with its adapter
			if (c != null) {
				c.close();
			}
			// Column order matters: 0 TITLE, 2 ARTIST, 3 _ID, 5 ALBUM, 6 DATA are read by index
			// below, so reordering this projection breaks the loop. Rows without a path are
			// excluded and newest ids come first.
			c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Media.TITLE, Media.DURATION, Media.ARTIST, Media._ID, Media.DISPLAY_NAME,
							Media.ALBUM, Media.DATA }, Media.DATA + " is not null", null, Media._ID + " DESC");

			// 没有歌
			if (c == null || c.getCount() == 0) {
				// An empty result shows a notice but does not return, so zero-length arrays and an
				// empty adapter are still built.
				builder = new AlertDialog.Builder(SongListActivity.this);
				builder.setMessage("No Songs...").setPositiveButton("Confirm", null);
				ad = builder.create();
				ad.show();
			}

			if (c != null) {
				c.moveToFirst();
			}
			// Each loop pass reads the current row then advances, so array index i matches cursor
			// row i.
			_ids = new int[c.getCount()];
			_titles = new String[c.getCount()];
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			fPath = new String[c.getCount()];

			for (int i = 0; i < c.getCount(); i++) {
				_ids[i] = c.getInt(3);
				_titles[i] = c.getString(0);
				_artists[i] = c.getString(2);
				_albums[i] = c.getString(5);
				fPath[i] = c.getString(6);
				// Missing album or artist becomes "unknown"; titles are stored as returned.
				if (_albums[i] == null) {
					_albums[i] = "unknown";
				}
				if (_artists[i] == null) {
					_artists[i] = "unknown";
				}

				// The file check only gates logging; rows whose file is missing or empty are still
				// listed.
				File files = new File(fPath[i]);
				if (files.length() > 0) {
					Log.i("fw", "start2.......");
					Log.i("filesexist2", "" + files.exists());
					Log.i("files.length()2", "" + files.length());
					Log.i("filespath2", "" + files);
					Log.i("c.getcount1", "" + c.getCount());
				}
				c.moveToNext();
				Log.i("c.getcount2", "" + c.getCount());
			}
			// The adapter receives the open cursor, left past its last row by the loop, together
			// with the id array.
			adapter = new SongListAdapter(SongListActivity.this, c, _ids);
			listview.setAdapter(adapter);
			listview.setSelection(ListPos);
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(SongListActivity.this, "sdcard is not exist,please insert.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a cancellable spinner, listens for scanner start and finish broadcasts on the file
	 * scheme, and asks MediaScannerConnection to scan the external storage root; either the
	 * receiver or the scan callback can close the spinner.
	 */
	private void scanSdCard() {
		pdialog = new ProgressDialog(this);
		pdialog.setCancelable(true);

		pdialog.setMessage("Scanning......");
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.show();

		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentfilter.addDataScheme("file");
		// Unregistering the previous receiver prevents a second registration when Scan is chosen
		// again.
		if (scanSdReceiver != null) {
			unregisterReceiver(scanSdReceiver);
		}
		scanSdReceiver = new ScanSdReceiver();
		registerReceiver(scanSdReceiver, intentfilter);

		// Only the system may send ACTION_MEDIA_MOUNTED (an app gets a SecurityException). A scan
		// request sends no SCANNER_FINISHED but calls back when done, off the UI thread.
		MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory()
				.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// refreshView, the toast and the dialog touch views, so they are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshView();
						Toast.makeText(SongListActivity.this, "scan finished!", Toast.LENGTH_SHORT).show();
						pdialog.cancel();
					}
				});
			}
		});
		Log.e("filepathhhhhhh", "file://" + Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/**
	 * Runs on the main thread as a context-registered receiver: a scan start refreshes the list, a
	 * scan finish shows a toast and closes the spinner.
	 */
	class ScanSdReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				System.out.println("scanning sdcard...");
				refreshView();
			} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				System.out.println("scan finished!");
				Toast.makeText(SongListActivity.this, "scan finished!", Toast.LENGTH_SHORT).show();
				pdialog.cancel();
			}
		}
	}

	/**
	 * Shares the song's MediaStore content URI and a text naming its title through a chooser; with
	 * no app able to handle it, a toast is shown instead.
	 */
	private void shareSong(Cursor c, int position) {
		final Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT, "A great Music download tool");
		intentShare.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
				_ids[position]));

		intentShare.putExtra(Intent.EXTRA_TEXT,
				"Hi, sweetie, I am enjoying a wonderful song \"" + _titles[position]
						+ "\" from MP3 Music Download, an excellent tool worth a shot!"
						+ " You won't be disappointed after using it!"
						+ " Download Mp3 Music download and Search \"" + _titles[position]
						+ "\" in search former and download it totally free."
						+ " Mp3 Music download Link: https://market.android.com/details?id="+this.getApplication().getPackageName());

		try {
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs deleteSongItems for the current pos off the UI thread; it has no onPostExecute, so the
	 * list is not requeried by it.
	 */
	class delAsy extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			deleteSongItems(pos);
			return null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	int mpos1 = -1;
	
	// 我喜欢的歌曲标识符

	public void DBenjoy(int pos) {
		// Opens "music_free001.db" at version 2 and looks up the song's MediaStore id. With the
		// flag false it calls updateislove and passes empty values on; with it true the values
		// carry music_id and islove 1. No row means insert, an existing row means update, e.g.
		// adding id 42 with no row inserts music_id 42, islove 1.
		DBHelper dbHelper = new DBHelper(this, "music_free001.db", null, 2);
		Cursor c = dbHelper.query(_ids[pos]);

		// 数据库里没有存此pos值的信息
		if (c == null || c.getCount() == 0) {
			ContentValues values = new ContentValues();
			if (isSelected.get(pos).booleanValue() == false) {
				dbHelper.updateislove(_ids[pos]);
			}

			else {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper.insert(values);
		}
		// 数据里有此pos值的信息
		else {
			// Moves from before the first row onto it; no column of that row is read.
			c.moveToNext();

			ContentValues values = new ContentValues();
			if (isSelected.get(pos).booleanValue() == false) {
				dbHelper.updateislove(_ids[pos]);
			}

			else {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper.update(values, _ids[pos]);

		}
		// 释放掉游标，删除掉引用的句柄
		// 释放资源
		if (c != null) {
			c.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void DBplay(int playId) {
		// Counts plays per MediaStore id and stores the last play time: the first play of id 42
		// inserts clicks 1, the next reads 1, writes 2 and refreshes the time.
		DBHelper dbHelper = new DBHelper(this, "music_free001.db", null, 2);
		Cursor c = dbHelper.query_play(playId);
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Local time to the second in "yyyy-MM-dd HH:mm:ss" form.
		String dateString = formatter.format(currentTime);

		Log.e("LW","aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		// 数据库里没有存此playId值的信息
		if (c == null || c.getCount() == 0) {
			Log.e("LW","bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
			ContentValues values = new ContentValues();
			// 点那个音乐，那个id就被记录，选中状态，被存入数据库的是新值
			values.put("play_id", playId);
			values.put("clicks", 1);
			values.put("latest", dateString);
			dbHelper.insert(values);
		}
		// 数据里有此playId值的信息
		else {
			Log.e("LW","ccccccccccccccccccccccccccccccccccccccccccccccc");
			// A new cursor starts before the first row, so this move is needed before getInt.
			c.moveToNext();
			// Column index 2 of the query_play cursor is taken as the current click count.
			int clicks = c.getInt(2);
			clicks++;
			ContentValues values = new ContentValues();
			values.put("play_id", playId);
			values.put("clicks", clicks);
			values.put("latest", dateString);
			dbHelper.update_play(values, playId);
		}
		// 释放掉游标，删除掉引用的句柄
		if (c != null) {
			c.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * The receiver is unregistered and the adapter's cursor closed as the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanSdReceiver != null) {
			unregisterReceiver(scanSdReceiver);
		}
		if (c != null) {
			c.close();
		}
	}

}
