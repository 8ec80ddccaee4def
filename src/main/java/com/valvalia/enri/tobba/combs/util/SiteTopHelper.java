/*
 * Builds a music search URL whose query is the keyword percent-encoded from its GBK bytes.
 */
package com.valvalia.enri.tobba.combs.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SiteTopHelper {
	/** The music search page of the site for the keyword, sent GBK-encoded. */
	public static String getSearchLink(String keyword) {
		try {
			// A space becomes + and each non-ASCII character becomes its GBK bytes as %XX.
			return "http://mp3.sogou.com/music.so?query=" + URLEncoder.encode(keyword, "GBK");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
