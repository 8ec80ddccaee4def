/*
 * Robolectric tests of the library screens. Before each test, three catalog songs are written as
 * tagged MP3s under storage/music and scanned into MediaStore. The tests cover all songs, artists,
 * favourites, all played and my downloads, as well as the per-song dialog (play, favourite,
 * delete, set as ringtone, edit tags), the scan menu and DBHelper's play counter. The library row
 * index chooses the screen, which is built from the intent the library starts.
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.db.DBHelper;
import com.valvalia.enri.tobba.combs.entity.Constants;
import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;

import host.Host;
import host.Mp3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Context app;
	/**
	 * Catalog lines split on |, where field 0 is the title and field 1 the artist.
	 */
	private final List<String[]> songs = new ArrayList<>();
	/**
	 * The three MP3s written in setUp, indexed like songs.
	 */
	private final File[] files = new File[3];

	/** Catalog songs 0-2 as tagged MP3s in <storage>/music, added by the media scanner. */
	@Before
	public void setUp() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		for (String line : Files.readAllLines(Paths.get("stubs/host/catalog.txt"))) {
			songs.add(line.split("\\|"));
		}
		for (int i = 0; i < 3; i++) {
			files[i] = write(new File(Environment.getExternalStorageDirectory(), "music"), i);
			// Each file is announced with a scan broadcast so it gets a MediaStore row before any
			// list is opened.
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(files[i])));
		}
		Host.settle();
	}

	private File write(File dir, int i) {
		String[] s = songs.get(i);
		// The file is named songN.mp3. Mp3.write gets catalog field 3 as an int along with fields
		// 0 to 2.
		return Mp3.write(new File(dir, "song" + i + ".mp3"), Integer.parseInt(s[3]), s[0], s[1], s[2]);
	}

	private String title(int i) {
		return songs.get(i)[0];
	}

	/** Taps row of the library and opens the screen it starts. */
	private ActivityController<? extends Activity> open(int row) throws Exception {
		Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		((ListView) library.findViewById(R.id.lv_library)).performItemClick(null, row, row);
		Intent i = shadowOf(library).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
		Host.settle();
		return screen;
	}

	/** The texts of view text in each row of a list. */
	private static List<String> texts(Activity a, int list, int text) {
		ListView lv = a.findViewById(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) {
			// getView with a null convertView builds a fresh row each time, so rows off screen are
			// read too.
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(text)).getText().toString());
		}
		return out;
	}

	private static List<String> titles(Activity songList) {
		return texts(songList, R.id.lv_song, R.id.txtName);
	}

	/** Taps the song row with that title and presses button of its dialog. */
	private static void press(Activity a, int list, String title, int button) {
		ListView lv = a.findViewById(list);
		// RecentActivity's rows name the title view tv_song_name, while the other lists use
		// txtName.
		int row = texts(a, list, a instanceof RecentActivity ? R.id.tv_song_name : R.id.txtName).indexOf(title);
		lv.performItemClick(lv.getChildAt(row), row, row);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Host.settle();
	}

	private long id(File f) {
		try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
				Media.DATA + "=?", new String[] { f.getPath() }, null)) {
			// Returns -1 when the path has no MediaStore row.
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	@Test
	public void allSongsListsTheSongsNewestFirst() throws Exception {
		// The files are written in order 0, 1, 2, so the newest-first list shows 2, 1, 0.
		assertEquals(Arrays.asList(title(2), title(1), title(0)), titles(open(0).get()));
	}

	/** Also DBHelper's favourite rule: each song keeps its own row, a second favourite the first. */
	@Test
	public void favouritesShowInMyFavoritesAndClearAgain() throws Exception {
		Activity list = open(0).get();
		press(list, R.id.lv_song, title(0), R.id.button2);
		press(list, R.id.lv_song, title(1), R.id.button2);
		// Favouriting 0 and then 1 lists 1 first.
		assertEquals(Arrays.asList(title(1), title(0)), texts(open(3).get(), R.id.lv_favorite, R.id.txtName));
		ListView lv = list.findViewById(R.id.lv_song);
		// Row 2 of the newest-first list is title(0), whose dialog now offers removal.
		lv.performItemClick(null, 2, 2);
		Button button2 = ShadowDialog.getLatestDialog().findViewById(R.id.button2);
		assertEquals("Remove from My Favorites", button2.getText().toString());
		button2.performClick();
		assertEquals(Arrays.asList(title(1)), texts(open(3).get(), R.id.lv_favorite, R.id.txtName));
	}

	@Test
	public void playNowShowsThePlayerAndAllPlayedListsTheSong() throws Exception {
		Activity list = open(0).get();
		press(list, R.id.lv_song, title(1), R.id.button1);
		// Play now passes through an intermediate activity before the player, so both hops are
		// followed.
		Activity player = Host.follow(Host.follow(list));
		assertEquals(DownloadPlayerActivity.class, player.getClass());
		assertTrue(Host.waitFor(() -> PlaybackServiceHelper.mService.isPlaying(), 5000));
		assertEquals(files[1].getPath(), PlaybackServiceHelper.mService.getFileName());
		assertEquals(title(1), ((TextView) player.findViewById(R.id.SongTitle)).getText().toString());
		// Playing a song adds it to the all-played list.
		assertEquals(Arrays.asList(title(1)), texts(open(2).get(), R.id.lv_allplayed, R.id.tv_song_name));
	}

	@Test
	public void playAllPlaysTheWholeList() throws Exception {
		Activity list = open(0).get();
		shadowOf(list).clickMenuItem(R.id.PLAYALL);
		Host.follow(Host.follow(list));
		assertTrue(Host.waitFor(() -> PlaybackServiceHelper.mService.isPlaying(), 5000));
		// Play all starts at the top row, title(2), and next(true) moves on to the row below it.
		assertEquals(title(2), PlaybackServiceHelper.mService.getTrackName());
		PlaybackServiceHelper.mService.next(true);
		assertEquals(title(1), PlaybackServiceHelper.mService.getTrackName());
	}

	@Test
	public void artistsShowTheirSongCountsAndPlayTheirSongs() throws Exception {
		TreeMap<String, Integer> counts = new TreeMap<>();
		for (int i = 0; i < 3; i++) {
			// The TreeMap sorts artists by name and counts their songs, matching the list's
			// alphabetical order. For example, artists B, A, B give A:1 and B:2, shown as "1
			// songs" and "2 songs".
			counts.merge(songs.get(i)[1], 1, Integer::sum);
		}
		Activity artists = open(1).get();
		assertEquals(new ArrayList<>(counts.keySet()), texts(artists, R.id.lv_artist, R.id.txtArtist));
		List<String> shown = new ArrayList<>();
		for (int n : counts.values()) {
			shown.add(n + " songs");
		}
		assertEquals(shown, texts(artists, R.id.lv_artist, R.id.txtSongCount));
		((ListView) artists.findViewById(R.id.lv_artist)).performItemClick(null, 1, 1);
		Host.settle();
		Host.follow(Host.follow(artists));
		assertTrue(Host.waitFor(() -> PlaybackServiceHelper.mService.isPlaying(), 5000));
		assertEquals(counts.lastKey(), PlaybackServiceHelper.mService.getArtistName());
	}

	@Test
	public void deleteRemovesTheFileAndItsRow() throws Exception {
		Activity list = open(0).get();
		press(list, R.id.lv_song, title(1), R.id.button3);
		// button3 asks for confirmation, and the positive answer deletes both the file and its
		// MediaStore row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(files[1].exists());
		assertEquals(-1, id(files[1]));
		assertEquals(Arrays.asList(title(2), title(0)), titles(list));
	}

	@Test
	public void setAsRingtoneMakesItTheDefaultRingtone() throws Exception {
		Activity list = open(0).get();
		press(list, R.id.lv_song, title(0), R.id.button4);
		// Entry 0 of the set-as dialog makes the song the default ringtone. Its MediaStore row
		// must then have IS_RINGTONE set to 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.settle();
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(id(files[0]), ContentUris.parseId(uri));
		try (Cursor c = app.getContentResolver().query(uri, new String[] { Media.IS_RINGTONE }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}
	}

	/** A song whose MediaStore row went after its list was shown sets no tone, in each list. */
	@Test
	public void setAsWithoutAMediaRowKeepsTheTone() throws Exception {
		// A fourth song in the app folder is favourited so that it shows in the song, favourite
		// and download lists alike.
		File mine = write(Constants.getAppDir(), 3);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mine)));
		Host.settle();
		Activity songs = open(0).get();
		press(songs, R.id.lv_song, title(3), R.id.button2);
		Activity[] screens = { songs, open(3).get(), open(4).get() };
		int[] lists = { R.id.lv_song, R.id.lv_favorite, R.id.lv_allplayed };
		Uri tone = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id(files[0]));
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
		// The default ringtone is set to files[0] first. Then the fourth song's MediaStore row is
		// deleted while all three screens still list it.
		app.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, Media._ID + "=?", new String[] { "" + id(mine) });
		for (int i = 0; i < screens.length; i++) {
			press(screens[i], lists[i], title(3), R.id.button4);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			// Each attempt must leave the ringtone unchanged and show a toast such as "Not set" or
			// "Not Set!".
			assertTrue(ShadowToast.getTextOfLatestToast().matches("Not [Ss]et!?"));
		}
	}

	/** Also: a file gone before Save leaves its row as it was. */
	@Test
	public void editTagsWritesTheFileAndTheList() throws Exception {
		ActivityController<? extends Activity> screen = open(0);
		press(screen.get(), R.id.lv_song, title(0), R.id.button5);
		Activity edit = Host.follow(screen.get());
		String renamed = title(0) + " Remix";
		((EditText) edit.findViewById(R.id.et_title)).setText(renamed);
		((EditText) edit.findViewById(R.id.et_artist)).setText(songs.get(2)[1]);
		// The list is paused before Save and resumed after it, so the resume reloads the rows and
		// picks up the edited title.
		screen.pause();
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(Host.waitFor(edit::isFinishing, 5000));
		assertEquals(renamed, AudioFileIO.read(files[0]).getTag().getFirst(FieldKey.TITLE));
		assertEquals(songs.get(2)[1], AudioFileIO.read(files[0]).getTag().getFirst(FieldKey.ARTIST));
		screen.resume();
		assertEquals(Arrays.asList(title(2), title(1), renamed), titles(screen.get()));
		press(screen.get(), R.id.lv_song, title(1), R.id.button5);
		Activity lost = Host.follow(screen.get());
		// files[1] is deleted after the edit screen opens. Save must still finish the screen, and
		// the list stays as it was.
		assertTrue(files[1].delete());
		((EditText) lost.findViewById(R.id.et_title)).setText("Lost");
		screen.pause();
		lost.findViewById(R.id.btn_save).performClick();
		assertTrue(Host.waitFor(lost::isFinishing, 5000));
		screen.resume();
		assertEquals(Arrays.asList(title(2), title(1), renamed), titles(screen.get()));
	}

	/** Also: the screen keeps one scan receiver however often it scans, and none once closed. */
	@Test
	public void scanSdCardPicksUpACopiedFile() throws Exception {
		ActivityController<? extends Activity> screen = open(0);
		Activity list = screen.get();
		// The file is written to a new folder without a scan broadcast, so only the menu scan can
		// find it. It is listed first as the newest.
		write(new File(Environment.getExternalStorageDirectory(), "copied"), 3);
		assertEquals("Scan SD card", shadowOf(list).getOptionsMenu().findItem(R.id.SCANSDCARD).getTitle());
		shadowOf(list).clickMenuItem(R.id.SCANSDCARD);
		Host.settle();
		assertEquals("scan finished!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(title(3), title(2), title(1), title(0)), titles(list));
		shadowOf(list).clickMenuItem(R.id.SCANSDCARD);
		Host.settle();
		// Scanning twice still leaves one ScanSdReceiver registered, and destroying the screen
		// removes it.
		assertEquals(1, scanReceivers());
		screen.pause().stop().destroy();
		assertEquals(0, scanReceivers());
	}

	private long scanReceivers() {
		// Counts the receivers registered with the application whose class is ScanSdReceiver.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver() instanceof SongListActivity.ScanSdReceiver).count();
	}

	/** Also: a refresh closes the list's previous cursor. */
	@Test
	public void myDownloadsListsOnlyTheAppFolder() throws Exception {
		File mine = write(Constants.getAppDir(), 3);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mine)));
		Host.settle();
		ActivityController<? extends Activity> screen = open(4);
		// Only the app-folder file shows in My Downloads, not the three files under music.
		assertEquals(Arrays.asList(title(3)), texts(screen.get(), R.id.lv_allplayed, R.id.txtName));
		Cursor shown = ((MydownloadUI) screen.get()).c;
		screen.pause().resume();
		// The cursor held before pause must be closed once resume has reloaded the list.
		assertTrue(shown.isClosed());
	}

	@Test
	public void everyPlayAddsOneClickToTheSongsRow() throws Exception {
		SongListActivity list = (SongListActivity) open(0).get();
		int id = (int) id(files[0]);
		// Two plays of one song id must leave a single row whose column 2 holds 2.
		list.DBplay(id);
		list.DBplay(id);
		DBHelper db = new DBHelper(app, "music_free001.db", null, 2);
		try (Cursor c = db.query_play(id)) {
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(2));
			assertFalse(c.moveToNext());
		}
	}
}
