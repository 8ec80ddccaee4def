/*
 * Robolectric tests of the ringtone path: catalog songs are written as 30-second MP3s and scanned
 * into the media store, then either picked from the home screen's share list or cut in
 * RingdroidEditActivity. setUp boots the Host and loads the catalog rows into songs, which song(i)
 * reads by index, so each test depends on the catalog's first rows. The edit helper always saves
 * as a ringtone, and ringtones() reads back the rows the media store flags as ringtones. The tests
 * check one correct cut and one rejected cut that must leave no file.
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.editor.RingdroidEditActivity;
import com.valvalia.enri.tobba.combs.editor.RingdroidSelectActivity;

import host.Host;
import host.Mp3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Catalog rows split on '|' in file order; fields 0, 1 and 2 are the title, artist and album
	 * that song() hands to Mp3.write.
	 */
	private List<String[]> songs = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.boot();
		// Host.boot must run before anything else, since it mounts the storage the songs are
		// written to; the catalog path is relative to the working directory.
		for (String line : Files.readAllLines(Paths.get("stubs/host/catalog.txt"))) {
			// Only lines that hold a separator and do not start with # count as songs, so blank
			// and comment lines are dropped.
			if (line.contains("|") && !line.startsWith("#")) {
				songs.add(line.split("\\|"));
			}
		}
	}

	/** A 30-second MP3 of catalog song i on the storage, added by the media scanner. */
	private File song(int i) {
		String[] s = songs.get(i);
		// The file sits on the storage root and is named after the title; 30 is the length in
		// seconds, which the share test later reads back as 30.0.
		File f = Mp3.write(new File(Environment.getExternalStorageDirectory(), s[0] + ".mp3"), 30,
				s[0], s[1], s[2]);
		// The scan broadcast makes the Host's scanner add the file to the media store, and settle
		// delivers it before the caller queries.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
		Host.settle();
		return f;
	}

	/**
	 * Opens the editor on f, types the start and end seconds, picks the ringtone type and presses
	 * save, then settles so the save, its toast and the media-store insert are done before the
	 * caller asserts.
	 */
	private RingdroidEditActivity edit(File f, String start, String end) {
		// As the song lists' "Make a Ring" does: the raw path as data.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class)
				.setData(Uri.parse(f.getPath()));
		RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent)
				.setup().get();
		((EditText) editor.findViewById(R.id.starttext)).setText(start);
		((EditText) editor.findViewById(R.id.endtext)).setText(end);
		((Spinner) editor.findViewById(R.id.ringtone_type)).setSelection(3); // ringtone
		editor.findViewById(R.id.save).performClick();
		Host.settle();
		return editor;
	}

	/**
	 * External audio rows flagged as ringtones, with the file path and the duration in ms; the
	 * caller must close the cursor.
	 */
	private Cursor ringtones() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, Media.DURATION },
				Media.IS_RINGTONE + "=1", null, null);
	}

	@Test
	public void homeShareListsTheSongsAndOpensTheEditor() {
		song(0);
		song(1);
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<View> share = new ArrayList<>();
		home.getWindow().getDecorView().findViewsWithText(share, home.getString(R.string.home_share),
				View.FIND_VIEWS_WITH_TEXT);
		// The first view carrying the home_share text is taken as the button; its click starts the
		// select screen, which Host.follow then builds.
		share.get(0).performClick();
		Host.settle();
		RingdroidSelectActivity select = (RingdroidSelectActivity) Host.follow(home);
		ListView list = select.getListView();
		// Exactly the two songs scanned above are listed.
		assertEquals(2, list.getCount());
		// Rows may come in either order, so the row of song 0 is found by its title.
		int row = -1;
		for (int i = 0; i < 2; i++) {
			View v = list.getAdapter().getView(i, null, list);
			String title = ((TextView) v.findViewById(R.id.row_title)).getText().toString();
			assertTrue(title.equals(songs.get(0)[0]) || title.equals(songs.get(1)[0]));
			if (title.equals(songs.get(0)[0])) {
				row = i;
			}
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		Host.settle();
		Activity editor = Host.follow(select);
		String info = ((TextView) editor.findViewById(R.id.info)).getText().toString();
		// The editor's info must name song 0 and show its 30-second length as 30.0.
		assertTrue(info, info.contains(songs.get(0)[0]) && info.contains("30.0"));
	}

	@Test
	public void cuttingSecondsTwoToSevenSavesAFiveSecondRingtone() {
		// Start 2 and end 7 give a 7 − 2 = 5 s cut, so 5000 ms is expected both from decoding the
		// file and from the media store's DURATION, each within 60 ms.
		edit(song(0), "2", "7");
		assertEquals(text(R.string.save_success_message), ShadowToast.getTextOfLatestToast());
		Cursor c = ringtones();
		assertTrue(c.moveToFirst());
		File cut = new File(c.getString(0));
		// Cuts are written to a Ringtones folder on the storage root.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Ringtones"), cut.getParentFile());
		assertEquals(5000, Mp3.durationMs(cut), 60);
		assertEquals(5000, c.getLong(1), 60);
		// The cut must be the only ringtone row.
		assertFalse(c.moveToNext());
		c.close();
	}

	@Test
	public void startAfterEndToastsAndWritesNothing() {
		// Start 7 after end 2 gives a negative length: the editor must toast too_small_error, stay
		// open, and create neither the Ringtones folder nor a row.
		RingdroidEditActivity editor = edit(song(0), "7", "2");
		assertEquals(text(R.string.too_small_error), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Ringtones").exists());
		Cursor c = ringtones();
		assertEquals(0, c.getCount());
		c.close();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
