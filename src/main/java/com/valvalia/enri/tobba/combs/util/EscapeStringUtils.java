/*
 * Decodes HTML character references by handing the text to the HTML Parser library's Translate
 * class.
 */
package com.valvalia.enri.tobba.combs.util;

import org.htmlparser.util.Translate;

public class EscapeStringUtils {
	/** Turns HTML character references (&amp;amp;, &amp;#39;, ...) into the characters they name. */
	public static String unescapeHtml(String text) {
		return Translate.decode(text);
	}
}
