/*
 * Fetches a page as text by passing the address straight to NetUtils.loadStringAsPCZH, with no
 * work of its own.
 */
package com.valvalia.enri.tobba.combs.util;

public class HtmlParserUtils {
	/**
	 * The text of the page at url, read as a desktop browser in Chinese would get it; null when
	 * it cannot be loaded.
	 */
	public static String getHtmlContents(String url) {
		return NetUtils.loadStringAsPCZH(url);
	}
}
