/*
 * Robolectric tests of the chart screens. They cover the 20-entry chart menu, opening a chart or
 * tag row and waiting for its loader, checking that the rows show ranked catalog songs, and
 * tapping a song through to search results. Other tests run SgChartAsync and SgTagAsync directly
 * on temporary GBK HTML files. Rec collects each song the parser hands over and stores the final
 * failure flag. Each test starts from Host.boot().
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.entity.SearchResultBean;

import host.Host;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	@Before
	public void boot() {
		Host.boot();
	}

	/** "title|artist" of each catalog song. */
	private static Set<String> catalog() throws Exception {
		Set<String> songs = new HashSet<String>();
		for (String line : Files.readAllLines(new File(System.getProperty("basedir", "."), "stubs/host/catalog.txt").toPath(),
				StandardCharsets.UTF_8)) {
			// A line needs at least two |-separated fields. Only the title and artist are kept as
			// the key, so extra fields never affect matching.
			String[] f = line.split("\\|");
			if (f.length > 1) {
				songs.add(f[0] + "|" + f[1]);
			}
		}
		return songs;
	}

	/** The texts of every TextView in v. */
	private static String texts(View v) {
		// Each TextView adds its text plus a trailing |, so a row whose views read "1. ", "Song"
		// and "Amp" becomes "1. |Song|Amp|". Nested groups are walked depth-first in child order.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** Each row of the list as its views show it. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// The list's adapter also counts footer rows, which come last, so the bound stops before
		// them and only data rows are read.
		for (int i = 0; a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(texts(a.getView(i, null, list)));
		}
		return rows;
	}

	private static void click(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Opens chart row n of the chart menu and waits until its page is loaded. */
	private static HotListActivity open(int n) {
		HotMainActivity home = Robolectric.buildActivity(HotMainActivity.class).setup().get();
		click((ListView) home.findViewById(R.id.lv_library), n);
		final HotListActivity list = (HotListActivity) Host.follow(home);
		// Whichever of mTask and mTagTask is non-null is the loader the test waits on, for up to
		// 20 seconds, until it is FINISHED.
		final AsyncTask<?, ?, ?> task = list.mTask != null ? list.mTask : list.mTagTask;
		assertTrue(Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
		return list;
	}

	/** Checks the list shows catalog songs ranked 1, 2, ... and returns its rows. */
	private static List<String> ranked(HotListActivity activity) throws Exception {
		assertEquals(View.GONE, activity.findViewById(R.id.center_text).getVisibility());
		List<String> rows = rows((ListView) activity.findViewById(R.id.popular));
		assertTrue(rows.size() > 1);
		Set<String> catalog = catalog();
		for (int i = 0; i < rows.size(); i++) {
			String row = rows.get(i);
			// Row i must start with its rank and "|", for example "3. |". The part after that
			// first |, without the trailing |, must be a "title|artist" key from the catalog.
			assertTrue(row, row.startsWith((i + 1) + ". |"));
			assertTrue(row, catalog.contains(row.substring(row.indexOf('|') + 1, row.length() - 1)));
		}
		return rows;
	}

	@Test
	public void menuShowsTwentyCharts() {
		HotMainActivity home = Robolectric.buildActivity(HotMainActivity.class).setup().get();
		List<String> titles = rows((ListView) home.findViewById(R.id.lv_library));
		// Twenty distinct titles means no chart is listed twice. The first and last entries are
		// checked against their string resources.
		assertEquals(20, new HashSet<String>(titles).size());
		assertEquals(home.getString(R.string.chart_name_om) + "|", titles.get(0));
		assertEquals(home.getString(R.string.chart_name_India) + "|", titles.get(19));
	}

	@Test
	public void chartListsRankedSongsAndTapSearchesTheSong() throws Exception {
		HotListActivity chart = open(0);
		List<String> rows = ranked(chart);
		assertTrue(rows.toString(), rows.toString().contains("&"));
		// Splitting "3. |Title|Artist|" gives ["3. ", "Title", "Artist"], so index 1 is the title
		// of the third row. That title must then appear among the search results.
		String title = rows.get(2).split("\\|")[1];
		click((ListView) chart.findViewById(R.id.popular), 2);
		final SearchResultActivity search = (SearchResultActivity) Host.follow(chart);
		final ListView results = (ListView) search.findViewById(R.id.listResult);
		assertTrue(Host.waitFor(() -> results.getAdapter() != null, 20000));
		assertTrue(rows(results).toString(), rows(results).toString().contains(title + "|"));
	}

	@Test
	public void tagRowListsTheTagPage() throws Exception {
		HotListActivity tag = open(4);
		// Row 4 loads through mTagTask alone, so mTask stays null.
		assertNull(tag.mTask);
		ranked(tag);
	}

	@Test
	public void chartInSecondLayoutIsListed() throws Exception {
		HotListActivity chart = open(1);
		// Row 1 is a chart row, so mTask is its loader.
		assertNotNull(chart.mTask);
		ranked(chart);
	}

	/** Records what a parser hands its listener. */
	static class Rec implements SgChartAsync.Listener, SgTagAsync.Listener {
		final List<String> songs = new ArrayList<String>();
		/**
		 * Stays null until SST_OnFinished runs, so tests poll for a non-null value to know the
		 * parser has ended.
		 */
		Boolean failed;

		public void SST_OnBegin() {
		}

		public void SST_OnDataReady(SearchResultBean song) {
			songs.add(song.mSong + "|" + song.mArtist);
		}

		public void SST_OnFinished(boolean failed) {
			this.failed = failed;
		}
	}

	/** The URL of a GBK page holding body. */
	private static String page(String body) throws Exception {
		File f = File.createTempFile("page", ".html");
		f.deleteOnExit();
		// The body is written as GBK bytes, and the file: URI lets an ordinary URL connection read
		// the file in place of a web page.
		Files.write(f.toPath(), ("<html><body>" + body + "</body></html>").getBytes(Charset.forName("GBK")));
		return f.toURI().toString();
	}

	private static Rec run(AsyncTask<String, Object, Integer> task, Rec rec, String url) {
		task.execute("2", url);
		// Waits up to 20 seconds for the finish callback. The task gets "2" and the URL as its two
		// parameters.
		assertTrue(Host.waitFor(() -> rec.failed != null, 20000));
		return rec;
	}

	private static String tagRow(String title, boolean lyricCell) {
		// Seven cells: rank, a title link with an onClick id, an artist link titled "Amp", a
		// linked cell, two empty cells and a download link. The lyricCell flag adds an eighth,
		// empty cell.
		return "<tr><td>1</td><td><a title=\"" + title + "\" onClick=\"o2('id=1');\">x</a></td><td><a title=\"Amp\">x</a></td>"
				+ "<td><a href=\"/a\" title=\"Live\">x</a></td><td></td><td></td>"
				+ "<td><a onclick=\"window.open('/mp3/1.mp3','_blank')\">d</a></td>" + (lyricCell ? "<td></td>" : "") + "</tr>";
	}

	@Test
	public void tagRowWithoutItsLastCellIsDropped() throws Exception {
		Rec rec = new Rec();
		String url = page("<table id=\"songlist\"><tr><th>Song</th></tr>" + tagRow("One", true) + tagRow("Two", false)
				+ tagRow("Three &amp; Four", true) + "</table>");
		run(new SgTagAsync(rec), rec, url);
		// "Two", built without the eighth cell, is skipped, and &amp; in a title comes back as a
		// plain &.
		assertEquals("[One|Amp, Three & Four|Amp]", rec.songs.toString());
		assertFalse(rec.failed);
	}

	@Test
	public void indentedTagRowsArePublishedOnceAndPercentTitlesKept() throws Exception {
		String rows = tagRow("100%", true);
		for (int i = 0; i < 40; i++) {
			// Forty more rows, each preceded by a newline and tabs, make 41 in all. The exact
			// count shows that no row is published twice or lost to the whitespace, and "100%"
			// shows that a percent sign survives.
			rows += "\n\t\t" + tagRow("Song " + i, true);
		}
		Rec rec = new Rec();
		run(new SgTagAsync(rec), rec, page("<table id=\"songlist\"><tr><th>Song</th></tr>" + rows + "</table>"));
		assertEquals(41, rec.songs.size());
		assertEquals("100%|Amp", rec.songs.get(0));
		assertFalse(rec.failed);
	}

	/** A chart row: one song of three cells (cmtable layout) or two songs of seven cells. */
	private static String chartRow(boolean cm, String title) {
		// The title sits in a t attribute and the artist, always "Amp", in a title attribute.
		String song = "<a t=\"" + title + "\">x</a></td><td class=\"singger\"><a title=\"Amp\">x</a></td>";
		// The cmtable row swaps the singer cell's class for width 89. The other row holds rank,
		// song, five empty cells, song and four empty cells, which is 14 cells carrying two songs.
		return cm ? "<tr  onmouseover=\"x\"><td width=\"30\">1</td><td width=\"153\" class=\"title\">" + song.replace("class=\"singger\"", "width=\"89\"") + "</tr>"
				: "<tr ><td>1</td><td class=\"songname\" width=\"45%\" height=\"30\">" + song + "<td></td>".repeat(5)
						+ "<td class=\"songname\" width=\"45%\">" + song + "<td></td>".repeat(4) + "</tr>";
	}

	@Test
	public void indentedChartRowsArePublishedOnceAndTheLastRowEndsWithoutFailure() throws Exception {
		String rows = "", cm = chartRow(true, "100%");
		for (int i = 0; i < 30; i++) {
			rows += "\n\t\t" + chartRow(false, "Song " + i);
			cm += "\n\t\t" + chartRow(true, "Song " + i);
		}
		Rec rec = new Rec(), second = new Rec();
		run(new SgChartAsync(rec), rec, page("<table style=\"border-bottom: medium none;\"><tbody>" + rows + "</tbody></table>"));
		run(new SgChartAsync(second), second,
				page("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"cmtable\">" + cm + "</table>"));
		// 30 two-song rows give 60 songs. The cmtable page has the "100%" row plus 30 more, which
		// gives 31.
		assertEquals(60, rec.songs.size());
		assertEquals(31, second.songs.size());
		assertEquals("100%|Amp", second.songs.get(0));
		assertFalse(rec.failed || second.failed);
	}

	@Test
	public void pageWithoutSongTableFailsWithNoRows() throws Exception {
		String url = page("<p>No songs here.</p>");
		Rec chart = new Rec(), tag = new Rec();
		run(new SgChartAsync(chart), chart, url);
		run(new SgTagAsync(tag), tag, url);
		// When neither table layout is present, both parsers report failure and hand over no song.
		assertTrue(chart.failed && tag.failed);
		assertTrue(chart.songs.isEmpty() && tag.songs.isEmpty());
	}
}
