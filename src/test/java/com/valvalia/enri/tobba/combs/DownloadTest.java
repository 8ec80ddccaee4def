/*
 * Robolectric tests of the download flow. Songs are queued from search results, and the tests wait
 * for rows to move from DownloadQueue into Downloaded. They then check the saved files, MediaStore
 * rows and notifications, the task list's pause, resume, play and tag-edit menu entries, and how
 * the move broadcast treats finished and failed queue rows. The app and cr fields are set again by
 * boot before each test, and the helpers query through cr.
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.download.DownloadQueue;
import com.valvalia.enri.tobba.combs.download.DownloadReceiver;
import com.valvalia.enri.tobba.combs.download.Downloaded;
import com.valvalia.enri.tobba.combs.entity.Constants;
import com.valvalia.enri.tobba.combs.service.PlaybackServiceHelper;

import host.Host;
import host.Mp3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Context app;
	private ContentResolver cr;

	@Before
	public void boot() {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	/** Taps row of the search results for keyword and "Download" in its dialog. */
	private void queue(String keyword, int row) {
		Intent i = new Intent(app, SearchResultActivity.class).putExtra("kw", keyword);
		Activity results = Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
		ListView list = (ListView) results.findViewById(R.id.listResult);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 10000));
		// The row is tapped by position with a null view. The dialog's button2 is the Download
		// button named in the comment above.
		list.performItemClick(null, row, row);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
	}

	private int count(Uri uri, String where) {
		// A null where counts every row of the table.
		Cursor c = cr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String column(Uri uri, String column, String where, String... args) {
		Cursor c = cr.query(uri, new String[] { column }, where, args, null);
		// Returns the requested column from the first matching row, or null when no row matches.
		// where and args are passed on as the selection and its arguments.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** Catalog line of the song with that title. */
	private static String[] song(String title) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/host/catalog.txt"))) {
			// The trailing | keeps a title from matching a longer title that starts with it. The
			// method returns that line's fields, or null when no line matches.
			if (line.startsWith(title + "|")) return line.split("\\|");
		}
		return null;
	}

	private List<Notification> notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private DownloadActivity tasks() {
		return Robolectric.buildActivity(DownloadActivity.class).setup().get();
	}

	/** Taps row of the task list and item of its menu. */
	private void menu(DownloadActivity tasks, int row, int item) {
		ListView list = tasks.getListView();
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// Picks an entry of the row's list dialog by index. The call sites note which index means
		// Pause, Resume, Play or Edit tags.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private File downloadOne() {
		queue("night", 0);
		assertTrue(Host.waitFor(() -> count(Downloaded.CONTENT_URI, null) == 1, 20000));
		Host.settle();
		// With exactly one Downloaded row, the first _data value is that download's path.
		return new File(column(Downloaded.CONTENT_URI, "_data", null));
	}

	@Test
	public void twoQueuedSongsEndAsDownloadedFiles() throws Exception {
		queue("night", 0);
		queue("night", 1);
		assertTrue(Host.waitFor(() -> count(Downloaded.CONTENT_URI, null) == 2, 20000));
		Host.settle();
		// Once both songs are done, nothing remains in DownloadQueue.
		assertEquals(0, count(DownloadQueue.CONTENT_URI, null));
		Cursor c = cr.query(Downloaded.CONTENT_URI, null, null, null, null);
		List<Notification> notes = notes();
		assertEquals(2, notes.size());
		while (c.moveToNext()) {
			File f = new File(c.getString(c.getColumnIndex("_data")));
			String title = c.getString(c.getColumnIndex("title"));
			assertEquals(Constants.getAppDir(), f.getParentFile());
			// Catalog field 3 times 1000 must match the measured length within 100 ms. For
			// example, a value of 200 expects about 200000 ms.
			assertEquals(Integer.parseInt(song(title)[3]) * 1000, Mp3.durationMs(f), 100);
			// Each saved file must also have exactly one MediaStore row.
			Cursor m = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { f.getPath() }, null);
			assertEquals(1, m.getCount());
			m.close();
			// Each title needs its own notification whose text is the download-complete string.
			assertTrue(notes.stream().anyMatch(n -> title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					&& app.getString(R.string.notification_download_complete).equals(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
		}
		c.close();
	}

	@Test
	public void missingFileShowsItsError() throws Exception {
		String lost = null;
		for (String line : Files.readAllLines(Paths.get("stubs/host/catalog.txt"))) {
			// Keeps the title of the last catalog line whose field 3 is "0". Queuing row 0 of its
			// search then ends with an HTTP error status, as the wait below expects.
			if (line.split("\\|")[3].equals("0")) lost = line.split("\\|")[0];
		}
		queue(lost, 0);
		// the service writes the status, then posts its notification
		assertTrue(Host.waitFor(() -> count(DownloadQueue.CONTENT_URI, "status>=400") == 1 && !notes().isEmpty(), 10000));
		// tapping the "Download failed" notification opens the task list
		notes().get(0).contentIntent.send();
		Host.settle();
		DownloadActivity tasks = (DownloadActivity) Host.follow(null);
		TextView error = (TextView) tasks.getListView().getChildAt(0).findViewById(R.id.ErrorMsg);
		// The row shows the unhandled-HTTP-code text, and nothing reaches Downloaded.
		assertEquals(tasks.getString(R.string.STATUS_UNHANDLED_HTTP_CODE), error.getText().toString());
		assertEquals(0, count(Downloaded.CONTENT_URI, null));
	}

	@Test
	public void pauseThenResumeFinishes() {
		queue("night", 0);
		DownloadActivity tasks = tasks();
		menu(tasks, 0, 0); // Pause
		Host.settle();
		// After Pause, the queue row has control=1 and a status below 200, so it is still
		// unfinished. Resume is the same menu entry, 0.
		assertEquals(1, count(DownloadQueue.CONTENT_URI, "control=1 AND status<200"));
		assertEquals(0, count(Downloaded.CONTENT_URI, null));
		menu(tasks, 0, 0); // Resume
		assertTrue(Host.waitFor(() -> count(Downloaded.CONTENT_URI, null) == 1, 20000));
	}

	@Test
	public void openingADownloadPlaysIt() throws Exception {
		downloadOne();
		String title = column(Downloaded.CONTENT_URI, "title", null);
		menu(tasks(), 0, 0); // Play
		Host.settle();
		// Play first starts an intermediate activity. The test waits until that activity starts
		// the player, then follows it.
		Activity starter = Host.follow(null);
		assertTrue(Host.waitFor(() -> shadowOf(starter).peekNextStartedActivity() != null, 5000));
		Activity player = Host.follow(starter);
		TextView lyric = (TextView) player.findViewById(R.id.Lyric_download);
		assertTrue(Host.waitFor(() -> lyric.getText().length() > 0
				&& PlaybackServiceHelper.mService != null && PlaybackServiceHelper.mService.isPlaying(), 10000));
		assertEquals(title, ((TextView) player.findViewById(R.id.SongTitle)).getText().toString());
		// Catalog field 4 is split on " / ", and the lyric must contain the first part.
		assertTrue(lyric.getText().toString().contains(song(title)[4].split(" / ")[0]));
	}

	@Test
	public void editTagsSavesFileAndMediaStore() throws Exception {
		File f = downloadOne();
		DownloadActivity tasks = tasks();
		menu(tasks, 0, 1); // Edit tags
		Activity edit = Host.follow(tasks);
		((EditText) edit.findViewById(R.id.et_title)).setText("New Title");
		edit.findViewById(R.id.btn_save_download).performClick();
		// The MediaStore title is updated asynchronously, so it is polled.
		assertTrue(Host.waitFor(() -> "New Title".equals(column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				"title", "_data=?", f.getPath())), 10000));
		assertEquals("New Title", AudioFileIO.read(f).getTag().getFirst(FieldKey.TITLE));
		// a file gone before Save keeps its row, and the screen stays usable
		assertTrue(f.delete());
		((EditText) edit.findViewById(R.id.et_title)).setText("Lost Title");
		edit.findViewById(R.id.btn_save_download).performClick();
		// The closed dialog marks the end of the second save, after which the title in MediaStore
		// must still be "New Title".
		assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertEquals("New Title", column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "_data=?", f.getPath()));
	}

	@Test
	public void onlyFinishedRowsMoveOnePerUriAndErrorsShowTheirText() {
		// One ContentValues is reused, so each insert carries the fields set so far. The second
		// row is therefore 2.mp3, titled Old, with status 503.
		ContentValues v = new ContentValues();
		v.put("uri", "http://x/1.mp3");
		v.put("title", "Old");
		v.put("status", 200);
		cr.insert(DownloadQueue.CONTENT_URI, v);
		v.put("uri", "http://x/2.mp3");
		v.put("status", 503);
		cr.insert(DownloadQueue.CONTENT_URI, v);
		Intent move = new Intent("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI)
				.setClass(app, DownloadReceiver.class);
		// The first move takes only the status-200 row into Downloaded. The 503 row stays queued.
		app.sendBroadcast(move);
		Host.settle();
		v.put("uri", "http://x/1.mp3");
		v.put("title", "New");
		v.put("status", 200);
		cr.insert(DownloadQueue.CONTENT_URI, v);
		// A second 200 row for the same 1.mp3 uri, now titled New, is moved. Downloaded still
		// holds one row for that uri, with the new title, and only the 503 row stays in the queue.
		app.sendBroadcast(move);
		Host.settle();
		assertEquals(1, count(Downloaded.CONTENT_URI, null));
		assertEquals("New", column(Downloaded.CONTENT_URI, "title", null));
		assertEquals(1, count(DownloadQueue.CONTENT_URI, null));
		DownloadActivity tasks = tasks();
		TextView error = (TextView) tasks.getListView().getChildAt(0).findViewById(R.id.ErrorMsg);
		assertEquals(tasks.getString(R.string.SERVER_ERROR), error.getText().toString());
		assertFalse(tasks.getListView().getChildAt(1).findViewById(R.id.DownloadingBlock).isShown());
	}
}
