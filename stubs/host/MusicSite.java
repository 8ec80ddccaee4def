/*
 * Fakes the listed music sites with one local HTTP server that keeps to a small part of HTTP.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the music sites: soso search (cgi.music.soso.com), sogou charts (music.sogou.com)
 * and tags (mp3.sogou.com/tag.so), baidu lyrics (mp3.baidu.com/lrc), song files (/mp3/N.mp3 on
 * any host, N = catalog line). One HTTP server on 127.0.0.1, reached as the app's HTTP proxy. It
 * renders each page from catalog.txt (title|artist|album|seconds|lyric, lyric lines split by
 * " / ") in the shape the app's parsers read, GBK encoded, and makes each song as MP3 frames of
 * its length; a song of 0 seconds has no file (404).
 */
public final class MusicSite {
	/** Search results per page; songs per chart or tag page. */
	static final int PAGE = 5, LIST = 10;
	static final String FILES = "http://mp3.sogou.com/mp3/";
	private static final Charset GBK = Charset.forName("GBK");
	private static final byte[] NONE = "Not Found".getBytes(GBK);
	private static final Pattern SONG = Pattern.compile("/mp3/(\\d+)\\.mp3"), CHART = Pattern.compile("/song/(\\w+)_(\\d+)\\.html"),
			HOST = Pattern.compile("(?im)^host:\\s*([^:\\s]+)"), RANGE = Pattern.compile("(?im)^range:\\s*bytes=(\\d+)-"),
			UESC = Pattern.compile("%u([0-9a-fA-F]{4})");
	private static List<String[]> songs;
	private static byte[][] files;
	private static int port;

	/** Starts the server once (reads the catalog); returns its port. */
	public static synchronized int start() {
		if (port == 0) {
			try {
				songs = new ArrayList<>();
				File f = new File(System.getProperty("basedir", "."), "stubs/host/catalog.txt");
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					if (!line.isBlank()) {
						songs.add(line.split("\\|", -1));
					}
				}
				files = new byte[songs.size()][];
				ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				daemon(() -> {
					try {
						while (true) {
							Socket c = server.accept();
							daemon(() -> serve(c));
						}
					} catch (IOException closed) {
					}
				});
				port = server.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return port;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "music-site");
		t.setDaemon(true);
		t.start();
	}

	/** Answers one request, in proxy form ("GET http://host/path?query HTTP/1.1") or not, and closes. */
	private static void serve(Socket c) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			// Only the request line's target and the headers are read, so every method, HEAD and
			// POST included, gets a full GET answer with a body, where HTTP allows no body in a
			// HEAD response.
			String target = (in.readLine() + " /").split(" ")[1].replaceFirst("^http://[^/]*", ""), headers = "", h;
			while ((h = in.readLine()) != null && !h.isEmpty()) {
				headers += h + "\n";
			}
			Matcher m = HOST.matcher(headers);
			// The host comes from the Host header even when the request line carries an absolute
			// URI, whereas HTTP has a proxy ignore Host in that case; any port is dropped, and
			// /mp3/N.mp3 is answered on every host.
			String host = m.find() ? m.group(1) : "";
			int qm = target.indexOf('?');
			String path = qm < 0 ? target : target.substring(0, qm);
			Map<String, String> q = query(qm < 0 ? "" : target.substring(qm + 1));
			OutputStream out = c.getOutputStream();
			if ((m = SONG.matcher(path)).matches()) {
				Matcher r = RANGE.matcher(headers);
				song(out, Integer.parseInt(m.group(1)), r.find() ? Integer.parseInt(r.group(1)) : 0);
			} else if (host.equals("cgi.music.soso.com") && path.equals("/fcgi-bin/m.q")) {
				page(out, "gb2312", search(q.getOrDefault("w", ""), num(q.get("p"))));
			} else if (host.equals("mp3.baidu.com") && path.equals("/lrc")) {
				page(out, "gbk", lyric(q.getOrDefault("song", ""), q.getOrDefault("singer", "")));
			} else if (host.equals("music.sogou.com") && (m = CHART.matcher(path)).matches()) {
				page(out, "gbk", chart(m.group(1), num(m.group(2))));
			} else if (host.equals("mp3.sogou.com") && path.equals("/tag.so")) {
				page(out, "gbk", tag(q.getOrDefault("query", ""), num(q.get("page"))));
			} else {
				send(out, "404 Not Found", "text/plain", "", NONE);
			}
		} catch (IOException | RuntimeException bad) {
			// a client gone, or a request no page answers
		}
	}

	/** The song file, from the byte a "Range: bytes=N-" asks for; 404 when there is none. */
	private static void song(OutputStream out, int id, int from) throws IOException {
		byte[] b = file(id);
		if (b == null) {
			send(out, "404 Not Found", "text/plain", "", NONE);
		} else if (from > 0 && from < b.length) {
			send(out, "206 Partial Content", "audio/mpeg", "Content-Range: bytes " + from + "-" + (b.length - 1) + "/" + b.length
					+ "\r\n", Arrays.copyOfRange(b, from, b.length));
		} else {
			send(out, "200 OK", "audio/mpeg", "", b);
		}
	}

	/** The MP3 file of catalog song id, null for no such song or one without a file. */
	static synchronized byte[] file(int id) {
		if (id < 1 || id > songs.size() || secs(id) == 0) {
			return null;
		}
		if (files[id - 1] == null) {
			files[id - 1] = Mp3.frames(secs(id) * 1000);
		}
		return files[id - 1];
	}

	/** soso result page: one table, a header row, then 11 cells a song (data, title, artist, album,
	 * time, format, rate, lyric, listen, download, size) for the songs whose title, artist or album
	 * hold the keyword, PAGE a page, with prev/next links. */
	private static String search(String w, int p) {
		String k = w.trim().toLowerCase(Locale.ROOT);
		List<Integer> hits = new ArrayList<>();
		for (int i = 1; i <= songs.size(); i++) {
			if ((s(i, 0) + "\n" + s(i, 1) + "\n" + s(i, 2)).toLowerCase(Locale.ROOT).contains(k)) {
				hits.add(i);
			}
		}
		int pages = Math.max(1, (hits.size() + PAGE - 1) / PAGE);
		StringBuilder b = head("Music search: " + w, "gb2312").append("<script>var LongTailKey = \"")
				.append(Integer.toHexString(k.hashCode())).append("\";</script>\n<div id='zoom'>").append(hits.size())
				.append(" songs found for ").append(esc(w)).append("</div>\n<table class=\"result\" width=\"100%\">\n<tr><th></th><th>Song</th>"
						+ "<th>Artist</th><th>Album</th><th>Time</th><th colspan=\"5\"></th><th>Size</th></tr>\n");
		for (int id : slice(hits, p, PAGE)) {
			String url = FILES + id + ".mp3";
			byte[] f = file(id);
			b.append("<tr><td style=\"display:none\">").append(id).append("@@").append(url).append(";128;mp3</td><td>")
					.append(esc(s(id, 0))).append("</td><td>").append(esc(s(id, 1))).append("</td><td>").append(esc(s(id, 2)))
					.append("</td><td>").append(time(id)).append("</td><td>mp3</td><td>128K</td><td><a href=\"").append(lrc(id))
					.append("\">Lyric</a></td><td><a href=\"").append(url).append("\">Listen</a></td><td><a href=\"").append(url)
					.append("\">Download</a></td><td>").append(String.format(Locale.US, "%.2fM", (f == null ? 0 : f.length) / 1048576.0))
					.append("</td></tr>\n");
		}
		b.append("</table>\n<div>Page ").append(p).append(" of ").append(pages).append("</div>\n<div class=\"page\">");
		String link = "<a href=\"http://cgi.music.soso.com/fcgi-bin/m.q?w=" + URLEncoder.encode(w, GBK) + "&p=";
		if (p > 1) {
			b.append(link).append(p - 1).append("\">Previous</a> ");
		}
		if (p < pages) {
			b.append(link).append(p + 1).append("\">Next</a>");
		}
		return b.append("</div>\n</body></html>").toString();
	}

	/** baidu lyric page of the first song whose title and artist hold the asked ones (any case). */
	private static String lyric(String song, String singer) {
		String t = song.trim().toLowerCase(Locale.ROOT), a = singer.trim().toLowerCase(Locale.ROOT);
		for (int i = 1; i <= songs.size(); i++) {
			if (!t.isEmpty() && !s(i, 4).isEmpty() && like(s(i, 0), t) && like(s(i, 1), a)) {
				StringBuilder b = head(s(i, 0) + " lyrics", "gbk").append("<div class=\"lyrics-inner \">       [ti:")
						.append(esc(s(i, 0))).append("]<br />[ar:").append(esc(s(i, 1))).append("]<br />[al:").append(esc(s(i, 2)))
						.append("]<br />");
				for (String line : s(i, 4).split(" / ")) {
					b.append(esc(line)).append("<br />");
				}
				return b.append("<p class=\"lyric-source\">Lyrics: mp3.baidu.com</p></div>\n</body></html>").toString();
			}
		}
		return head("Lyrics", "gbk").append("<p>No lyrics found.</p>\n</body></html>").toString();
	}

	/** sogou chart page, LIST songs: chinese* charts in the cmtable layout (a song a row), the
	 * others two songs a row, seven cells each. */
	private static String chart(String name, int p) {
		List<Integer> ids = slice(ring(name), p, LIST);
		boolean cmtable = name.startsWith("chinese");
		StringBuilder b = head(name + " chart", "gbk").append(cmtable
				? "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"cmtable\">\n"
				: "<table style=\"border-bottom: medium none;\" width=\"100%\" class=\"chart\">\n<tbody>\n");
		for (int n = 0; n < ids.size(); n++) {
			int id = ids.get(n), no = (p - 1) * LIST + n + 1;
			String t = esc(s(id, 0)), song = "<a href=\"" + FILES + id + ".mp3\" t=\"" + t + "\" target=\"_blank\">" + t + "</a></td>",
					singer = link("#", s(id, 1)), lrc = "<a href=\"" + lrc(id) + "\">Lyric</a></td>";
			if (cmtable) {
				b.append("<tr  onmouseover=\"this.className='over'\" onmouseout=\"this.className=''\"><td width=\"30\">").append(no)
						.append("</td><td width=\"153\" class=\"title\">").append(song).append("<td width=\"89\">").append(singer)
						.append("<td width=\"120\">").append(esc(s(id, 2))).append("</td><td width=\"50\">").append(time(id))
						.append("</td><td width=\"60\">").append(lrc).append("</tr>\n");
			} else {
				b.append(n % 2 == 0 ? "<tr >" : "").append("<td class=\"no\">").append(no).append("</td><td class=\"songname\" width=\"45%\"")
						.append(n % 2 == 0 ? " height=\"30\">" : ">").append(song).append("<td class=\"singger\">").append(singer)
						.append("<td class=\"album\">").append(esc(s(id, 2))).append("</td><td class=\"time\">").append(time(id))
						.append("</td><td class=\"play\"><a href=\"").append(FILES).append(id).append(".mp3\">Listen</a></td><td class=\"lrc\">")
						.append(lrc).append(n % 2 == 1 || n == ids.size() - 1 ? "</tr>\n" : "");
			}
		}
		return b.append(cmtable ? "" : "</tbody>\n").append("</table>\n</body></html>").toString();
	}

	/** sogou tag page: table songlist (header, then eight cells a song), LIST a page, then the
	 * pager div with unquoted prev/next links. */
	private static String tag(String tag, int p) {
		List<Integer> all = ring(tag), ids = slice(all, p, LIST);
		StringBuilder b = head("Tag: " + tag, "gbk").append("<table id=\"songlist\" class=\"songlist\">\n<tr><th>No.</th>"
				+ "<th>Song</th><th>Artist</th><th>Album</th><th>Listen</th><th>Add</th><th>Download</th><th>Lyric</th></tr>\n");
		for (int n = 0; n < ids.size(); n++) {
			int id = ids.get(n);
			String t = esc(s(id, 0));
			b.append("<tr><td>").append((p - 1) * LIST + n + 1).append("</td><td><a href=\"#\" title=\"").append(t)
					.append("\" onClick=\"o2('id=").append(id).append("');return false;\">").append(t).append("</a></td><td>")
					.append(link("#", s(id, 1))).append("<td>").append(link("/album.so?query=" + URLEncoder.encode(s(id, 2), GBK), s(id, 2)))
					.append("<td><a href=\"").append(FILES).append(id).append(".mp3\">Listen</a></td><td><a href=\"#\">Add</a></td><td>"
							+ "<a href=\"#\" onclick=\"window.open('/mp3/").append(id).append(".mp3','_blank');return false;\">Download</a></td><td>")
					.append(s(id, 4).isEmpty() ? "" : "<a href=\"/lrc.so?id=" + id + "\">Lyric</a>").append("</td></tr>\n");
		}
		String link = "<a href=?query=" + URLEncoder.encode(tag, GBK) + "&page=";
		b.append("</table>\n<div class=\"p\">").append(p > 1 ? link + (p - 1) + ">上一页</a> " : "")
				.append(p * LIST < all.size() ? link + (p + 1) + " class=music_page_down>下一页</a>" : "");
		return b.append("</div>\n</body></html>").toString();
	}

	/** All catalog songs, starting at one that the name picks. */
	private static List<Integer> ring(String name) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0, n = songs.size(), o = Math.floorMod(name.hashCode(), n); i < n; i++) {
			ids.add((o + i) % n + 1);
		}
		return ids;
	}

	/** A cell's link whose title attribute and text are the given text. */
	private static String link(String href, String text) {
		return "<a href=\"" + href + "\" title=\"" + esc(text) + "\">" + esc(text) + "</a></td>";
	}

	private static List<Integer> slice(List<Integer> ids, int p, int size) {
		int from = Math.min((p - 1) * size, ids.size());
		return ids.subList(from, Math.min(from + size, ids.size()));
	}

	private static boolean like(String field, String q) {
		String f = field.toLowerCase(Locale.ROOT);
		return f.contains(q) || esc(f).contains(q);
	}

	private static String lrc(int id) {
		return "http://mp3.baidu.com/lrc?song=" + URLEncoder.encode(s(id, 0), GBK) + "&singer=" + URLEncoder.encode(s(id, 1), GBK);
	}

	private static String time(int id) {
		return secs(id) / 60 + ":" + String.format("%02d", secs(id) % 60);
	}

	/** Field of catalog song id (1-based line). */
	private static String s(int id, int field) {
		return songs.get(id - 1)[field];
	}

	private static int secs(int id) {
		return Integer.parseInt(s(id, 3).trim());
	}

	private static int num(String v) {
		return v != null && v.matches("\\d+") ? Math.max(1, Integer.parseInt(v)) : 1;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Query values: GBK %XX escapes, and the %uXXXX escapes of script-made links. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw.split("&")) {
			String v = kv.substring(kv.indexOf('=') + 1);
			for (Matcher m = UESC.matcher(v); m.find(); m = UESC.matcher(v)) {
				v = v.replace(m.group(), String.valueOf((char) Integer.parseInt(m.group(1), 16)));
			}
			q.put(kv.substring(0, Math.max(kv.indexOf('='), 0)), URLDecoder.decode(v, GBK));
		}
		return q;
	}

	private static StringBuilder head(String title, String charset) {
		return new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charset)
				.append("\"><title>").append(esc(title)).append("</title></head><body>\n");
	}

	private static void page(OutputStream out, String charset, String html) throws IOException {
		// The body is always GBK bytes, so a page labelled gb2312 still carries GBK bytes for any
		// character outside GB2312.
		send(out, "200 OK", "text/html; charset=" + charset, "", html.getBytes(GBK));
	}

	private static void send(OutputStream out, String status, String type, String more, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n" + more
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
