/*
 * Robolectric tests of the online search. A keyword typed on SearchActivity opens a results screen
 * that loads pages of songs from the Host's music site through the HTTP proxy, and each row's
 * dialog plays, downloads or shares that song. hits() reads the same catalog the site serves, so
 * expected rows and page counts come from that file. Two tests run their own one-shot sockets and
 * point http.proxyPort at them: one checks how the links in a result page are rewritten, the other
 * drives StreamingMediaPlaybackService through a stalled stream. Host.waitFor and settle pump the
 * looper and the services between steps.
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.download.DownloadQueue;
import com.valvalia.enri.tobba.combs.entity.Constants;
import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackService;
import com.valvalia.enri.tobba.combs.service.StreamingMediaPlaybackServiceHelper;

import host.Host;
import host.Mp3;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.datatype.Artwork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Before
	public void boot() {
		Host.boot();
	}

	/** The catalog songs (title, artist, album, seconds, lyric) whose title, artist or album hold w. */
	private static List<String[]> hits(String w) throws Exception {
		List<String[]> hits = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(System.getProperty("basedir", "."), "stubs/host/catalog.txt").toPath(),
				StandardCharsets.UTF_8)) {
			// The -1 limit keeps trailing empty fields, so a row with all five fields counts even
			// when its lyric is empty; shorter lines, such as comments, fail the length check.
			String[] f = line.split("\\|", -1);
			// Title, artist and album are joined with newlines so a match cannot span two fields;
			// only the fields are lowercased, so w must already be lowercase, as "night" is while
			// the search itself types "Night".
			if (f.length > 4 && (f[0] + "\n" + f[1] + "\n" + f[2]).toLowerCase(Locale.ROOT).contains(w)) {
				hits.add(f);
			}
		}
		return hits;
	}

	/** Types the keyword on SearchActivity and taps search; the screen it opened, or null. */
	private static Activity search(String keyword) {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edit_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		Host.settle();
		// Host.follow gives null when the search started no activity of the app, which the
		// refused-keyword test relies on.
		return Host.follow(search);
	}

	/** Waits for the result list to be replaced after old, returns the songs' adapter. */
	private static ListAdapter loaded(Activity results, ListAdapter old) {
		ListView lv = (ListView) results.findViewById(R.id.listResult);
		// The list counts as loaded once its adapter is set and differs from old, within 20 s;
		// passing the previous page's adapter makes the paging steps wait for the new page instead
		// of reading the old one.
		assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter() != old, 20000));
		Host.settle();
		return lv.getAdapter();
	}

	private static int songs(ListAdapter a) {
		// Results are wrapped in a HeaderViewListAdapter because of the paging footer; the wrapped
		// count leaves it out, so 5 songs make 6 list rows.
		return ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
	}

	/** Number, title, artist, album and size of row i as shown. */
	private static String row(Activity results, int i) {
		ListView lv = (ListView) results.findViewById(R.id.listResult);
		View v = lv.getAdapter().getView(i, null, lv);
		// Each field is followed by '|', so the five fields give the same shape that expected()
		// builds.
		String s = "";
		for (int id : new int[] { R.id.txtPosition_result, R.id.txtName_result, R.id.txtArtist_result,
				R.id.txtAlbum_result, R.id.txtSize_result }) {
			s += ((TextView) v.findViewById(id)).getText() + "|";
		}
		return s;
	}

	private static String expected(int n, String[] song) {
		// The size column is the byte length of the song's MP3 frames in MiB with two decimals,
		// and Locale.US keeps the decimal point a dot; for example, 1048576 bytes would read
		// 1.00M.
		return n + "|" + song[0] + "|" + song[1] + "|" + song[2] + "|"
				+ String.format(Locale.US, "%.2fM", Mp3.frames(Integer.parseInt(song[3]) * 1000).length / 1048576.0) + "|";
	}

	/** Taps row i and the dialog's button. */
	private static void tap(Activity results, int i, int button) {
		((ListView) results.findViewById(R.id.listResult)).performItemClick(null, i, i);
		// The row click must open a dialog; the tests press button1 to play now, button2 to
		// download and button3 to share.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
	}

	@Test
	public void searchListsSongsAndPages() throws Exception {
		List<String[]> hits = hits("night");
		Activity results = search("Night");
		ListAdapter page1 = loaded(results, null);
		// A page holds five songs.
		assertEquals(5, songs(page1));
		// Clicking the footer at position 5 must not open another dialog, so the latest dialog
		// before and after is the same one.
		Dialog loading = ShadowDialog.getLatestDialog();
		((ListView) results.findViewById(R.id.listResult)).performItemClick(null, 5, 5); // the paging footer
		assertEquals(loading, ShadowDialog.getLatestDialog());
		// Numbering starts at 1 with the first catalog hit.
		assertEquals(expected(1, hits.get(0)), row(results, 0));
		TextView pageNo = (TextView) results.findViewById(R.id.PageNo);
		results.findViewById(R.id.nextButton).performClick();
		ListAdapter page2 = loaded(results, page1);
		assertEquals("2", pageNo.getText().toString());
		// Page 2 holds the rest of the hits, so the catalog must have between 6 and 10 of them; 8
		// hits, for example, leave 3 rows on page 2.
		assertEquals(hits.size() - 5, songs(page2));
		// Numbering goes on across pages: the last hit shows number hits.size() at row hits.size()
		// − 6, so with 8 hits number 8 sits at row 2, after the rows for hits 6 and 7.
		assertEquals(expected(hits.size(), hits.get(hits.size() - 1)), row(results, hits.size() - 6));
		results.findViewById(R.id.preButton).performClick();
		// Going back loads page 1 again, with numbering restarting at 1.
		assertEquals(5, songs(loaded(results, page2)));
		assertEquals("1", pageNo.getText().toString());
		assertEquals(expected(1, hits.get(0)), row(results, 0));
	}

	@Test
	public void refusedKeywordToastsAndOpensNothing() {
		// "Scandal" is refused: no results screen opens, only a toast.
		assertNull(search("Scandal"));
		assertEquals("No results, Please try other words.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keywordWithoutMatchesListsNoRows() {
		// A keyword with no match still opens the results screen, with an empty song list.
		assertEquals(0, songs(loaded(search("qqqzzz"), null)));
	}

	@Test
	public void playNowStreamsIntoThePlayer() throws Exception {
		String[] song = hits("night").get(0);
		// a local song of the same artist and album holds the cover
		File local = Mp3.write(new File(Environment.getExternalStorageDirectory(), "local.mp3"), 2, "Local", song[1], song[2]);
		// The app icon is written into the local file's artwork tag, so the player has a cover to
		// find for the streamed song.
		AudioFile tagged = AudioFileIO.read(local);
		tagged.getTag().setField(Artwork.createArtworkFromFile(new File(System.getProperty("basedir", "."), "src/main/res/drawable/icon.png")));
		tagged.commit();
		Application app = RuntimeEnvironment.getApplication();
		// The scan puts the local song into the media store, where the app can match it by artist
		// and album.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(local)));
		Activity results = search("night");
		loaded(results, null);
		// Play now on the first hit opens NetStreamStarterActivity, which must start the player
		// within 20 s.
		tap(results, 0, R.id.button1);
		Activity starter = Host.follow(results);
		assertEquals(NetStreamStarterActivity.class, starter.getClass());
		assertTrue(Host.waitFor(() -> shadowOf(starter).peekNextStartedActivity() != null, 20000));
		Activity player = Host.follow(starter);
		assertEquals(SearchMusicPlayerActivity.class, player.getClass());
		assertEquals(song[0], ((TextView) player.findViewById(R.id.tvSongName_search)).getText().toString());
		assertEquals(song[1], ((TextView) player.findViewById(R.id.tvArtist_search)).getText().toString());
		// The service is read from the helper's static field, which is set once the player has
		// bound.
		StreamingMediaPlaybackService service = StreamingMediaPlaybackServiceHelper.mService;
		assertTrue(service.isPlaying());
		// The stream is buffered into downloadingMedia_0.dat in the app directory.
		assertTrue(new File(Constants.getAppDir(), "downloadingMedia_0.dat").exists());
		TextView lyric = (TextView) player.findViewById(R.id.Lyric_search);
		// Catalog lyrics separate lines with " / "; only the first line must show, within 10 s.
		String first = song[4].split(" / ")[0];
		assertTrue(Host.waitFor(() -> lyric.getText().toString().contains(first), 10000));
		ImageView cover = (ImageView) player.findViewById(R.id.AlbumArt_search);
		assertTrue(Host.waitFor(() -> cover.getDrawable() != null, 5000));

		player.findViewById(2).performClick(); // pause
		assertFalse(service.isPlaying());
		// The position is taken after the pause, so the seek can be seen as a move forward.
		long before = service.position();
		SeekBar bar = (SeekBar) player.findViewById(R.id.SeekBar_search);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 80, true);
		drag.onStopTrackingTouch(bar);
		assertTrue(Host.waitFor(() -> service.position() > before, 2000));
		// The seek must land at 80% of the duration within 1000 ms; a 200 s song, for example,
		// would seek to 160000 ms.
		assertEquals(service.duration() * 80 / 100, service.position(), 1000);
		// Playback resumes through the service's command broadcast with command "play", not
		// through the button.
		app.sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", "play"));
		assertTrue(Host.waitFor(service::isPlaying, 2000));

		// a player screen opened before its service is bound plays once it connects
		player.findViewById(2).performClick();
		// Clearing the helper's field makes the new player screen start unbound; once it binds it
		// must resume the same service held in service.
		StreamingMediaPlaybackServiceHelper.mService = null;
		Robolectric.buildActivity(SearchMusicPlayerActivity.class, player.getIntent()).setup();
		assertTrue(Host.waitFor(service::isPlaying, 2000));

		player.findViewById(10).performClick(); // download
		// The player's download must queue the song the same way the dialog's download does.
		assertQueued(results, song[0]);
	}

	/** The toast names the song, and the queue's first row holds its title and web address. */
	private static void assertQueued(Activity results, String title) {
		assertEquals("[" + title + "] is added to the downloads.", ShadowToast.getTextOfLatestToast());
		Cursor c = results.getContentResolver().query(DownloadQueue.CONTENT_URI, new String[] { "title", "uri" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(title + "|http://", c.getString(0) + "|" + c.getString(1).substring(0, 7));
		c.close();
	}

	@Test
	public void downloadQueuesTheSong() throws Exception {
		String[] song = hits("night").get(0);
		Activity results = search("night");
		loaded(results, null);
		tap(results, 0, R.id.button2);
		assertQueued(results, song[0]);
	}

	@Test
	public void shareOffersTheSongText() throws Exception {
		String[] song = hits("night").get(0);
		Activity results = search("night");
		loaded(results, null);
		tap(results, 0, R.id.button3);
		// Share starts a chooser, which Host.follow would leave in place, so it is read straight
		// from Robolectric's list; the wrapped intent's text must name the song and an .mp3 link.
		Intent chooser = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(song[0]) && text.contains(".mp3"));
	}

	/** A result page with qzone and qqmusic .wma links gets the playable links. */
	@Test
	public void parserRewritesQzoneAndWmaLinks() throws Exception {
		// The cells after the link: title, artist, album, six empty columns and the size, closing
		// the row.
		String cells = "<td>t</td><td>a</td><td>b</td><td></td><td></td><td></td><td></td><td></td><td></td><td>1M</td></tr>\n";
		// The page script sets LongTailKey to K7, which the expected qzone link carries as t=K7.
		String page = "<html><script>var LongTailKey = \"K7\";</script><table><tr><th>Song</th></tr>\n"
				+ "<tr><td>1@@http://stream5.music.qzone.qq.com/3/a.mp3;128</td>" + cells
				+ "<tr><td>2@@http://stream3.qqmusic.qq.com/12345.wma</td>" + cells
				+ "<tr><td>3@@http://stream3.qqmusic.qq.com/21456.wma</td>" + cells + "</table></html>";
		// A site on a free loopback port that answers one request with the page and then closes
		// the connection.
		ServerSocket site = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket c = site.accept()) {
				// The request is read once and ignored, so any path gets the page.
				c.getInputStream().read(new byte[4096]);
				OutputStream out = c.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.US_ASCII));
			} catch (Exception e) {
			}
		});
		t.start();
		System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
		// The results screen is built directly with keyword x, skipping SearchActivity.
		Activity results = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
						.putExtra("kw", "x")).setup().get();
		ListAdapter a = loaded(results, null);
		// The site is closed once the page is loaded; no second request is served.
		site.close();
		// The qzone link loses its ";128" and gains t=K7 and fromtag=10, and each .wma link
		// becomes a stream13 .mp3 link with a different number.
		String[] urls = { "http://stream5.music.qzone.qq.com/3/a.mp3?t=K7&fromtag=10",
				"http://stream13.qqmusic.qq.com/30345.mp3", "http://stream13.qqmusic.qq.com/12456.mp3" };
		assertEquals(3, songs(a));
		for (int i = 0; i < 3; i++) {
			// Each item is a map whose musicUrl holds the rewritten link.
			assertEquals(urls[i], ((Map<?, ?>) a.getItem(i)).get("musicUrl"));
		}
	}

	/** How many broadcasts of the action were sent. */
	private static long sent(String action) {
		// Counts every broadcast of the action the app has sent since the test began, including
		// ones already received.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).count();
	}

	/**
	 * After a whole track, next streams a track that arrives in two parts and then stalls: the
	 * buffered parts end without ending the track, and stop does not wait for the stalled read.
	 */
	@Test
	public void nextTrackFromAStalledSite() throws Exception {
		// Holds the second connection after its first part until the test releases it.
		CountDownLatch more = new CountDownLatch(1);
		ServerSocket site = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Two requests are served: the first gets 12 s of frames and closes, a whole track;
			// the second gets 12 s, waits for the latch, gets 12 s more and then blocks reading,
			// never closing.
			for (int i = 0; i < 2; i++) {
				try (Socket c = site.accept()) {
					c.getInputStream().read(new byte[4096]);
					OutputStream out = c.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(Mp3.frames(12000));
					if (i == 1) {
						out.flush();
						more.await();
						out.write(Mp3.frames(12000));
						out.flush();
						c.getInputStream().read(); // stalls until the app hangs up
					}
				} catch (Exception e) {
				}
			}
		}).start();
		System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
		// The service is bound with no connection object and then read from the helper's static
		// field once the bind has run.
		StreamingMediaPlaybackServiceHelper.bindToService(RuntimeEnvironment.getApplication(), null);
		assertTrue(Host.waitFor(() -> StreamingMediaPlaybackServiceHelper.mService != null, 5000));
		StreamingMediaPlaybackService service = StreamingMediaPlaybackServiceHelper.mService;
		// A one-song playlist, with its size and duration given as strings.
		HashMap<String, Object> song = new HashMap<String, Object>();
		song.put("url", "http://x/a.mp3");
		song.put("size", "200");
		song.put("duration", "12");
		Bundle list = new Bundle();
		list.putSerializable("arraylist", new ArrayList<HashMap<String, Object>>(List.of(song)));
		// Opening streams the first request, which ends normally, so load complete must be sent
		// exactly once within 10 s.
		service.open(list, RuntimeEnvironment.getApplication());
		assertTrue(Host.waitFor(() -> sent(StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE) == 1, 10000));
		// The player of the whole track is kept in order to check later that it was released.
		MediaPlayer whole = StreamingMediaPlaybackService.mPlayer.getMediaPlayer();
		service.next();
		// After next, the test waits until preload complete has been sent twice in all.
		assertTrue(Host.waitFor(() -> sent(StreamingMediaPlaybackService.STREAMING_PRELOAD_COMPLETE) == 2, 10000));
		MediaPlayer first = StreamingMediaPlaybackService.mPlayer.getMediaPlayer();
		service.play("t", "a", "b");
		// part is the length of what has arrived so far, the first 12 s of the second track.
		int part = service.duration();
		// The clock moves to one second before that part would end; only then is the second part
		// released, and the duration must grow past part within 5 s.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(part - 1000));
		more.countDown();
		assertTrue(Host.waitFor(() -> service.duration() > part, 5000));
		assertEquals(State.END, shadowOf(whole).getState()); // players left behind are released
		assertEquals(State.END, shadowOf(first).getState());
		// Thirty more seconds of idle time pass the end of both parts, yet no playback-complete
		// broadcast may be sent, because the stream never closed.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(30));
		Host.settle();
		assertEquals(0, sent(StreamingMediaPlaybackService.STREAMING_PLAYBACK_COMPLETE));
		// stop must return within 5 s (5000000000 ns), although the second connection is still
		// blocked reading.
		long start = System.nanoTime();
		service.stop();
		assertTrue(System.nanoTime() - start < 5000000000L);
		site.close();
	}
}
