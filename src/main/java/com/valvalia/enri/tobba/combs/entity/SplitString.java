/*
 * Splits a string on a literal separator without regular expressions, walking the indexOf matches
 * from left to right.
 */
package com.valvalia.enri.tobba.combs.entity;

import java.util.ArrayList;
import java.util.List;

public class SplitString {
	/**
	 * Splits text on each occurrence of the literal separator, keeping empty parts. Text without
	 * the separator gives one part, the whole text.
	 */
	public static String[] split(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, end));
			// The search resumes after the whole separator, so "a,,b" on "," gives "a", "" and
			// "b", and "a," gives "a" and "".
			start = end + separator.length();
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
