/*
 * Static helpers for a launch counter that raises a rating dialog, a flag setter that shares that
 * counter's preferences, a storage-mounted check, repair of GBK text that was read as Latin-1, and
 * directory creation. runRating must run first, because only it assigns sPreferences; until then
 * setBoolKey writes nothing.
 */
package com.valvalia.enri.tobba.combs.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class Utils {
	private static SharedPreferences sPreferences;

	/**
	 * Counts the launches of the given activity and raises the rate prompt, dialog 10001, from
	 * launch number {@code launches} on, until the user has rated or declined.
	 */
	public static void runRating(int launches, Activity activity) {
		sPreferences = activity.getSharedPreferences("rating", Context.MODE_PRIVATE);
		int count = sPreferences.getInt("LAUNCH_COUNT", 0) + 1;
		sPreferences.edit().putInt("LAUNCH_COUNT", count).commit();
		// With launches set to 2, the first call stores 1 and shows nothing, and the second stores
		// 2 and shows the dialog. The dialog then appears on every later launch until a true
		// USER_RATING_DONE is stored, which setBoolKey can do.
		if (count >= launches && !sPreferences.getBoolean("USER_RATING_DONE", false)) {
			activity.showDialog(10001);
		}
	}

	/** Sets a flag in the preferences that runRating opened. */
	public static void setBoolKey(String key) {
		if (sPreferences != null) {
			sPreferences.edit().putBoolean(key, true).commit();
		}
	}

	public static boolean isSdCardMounted(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Text that was read as Latin-1 but holds GBK bytes is decoded again as GBK. Any other text
	 * is returned as it is.
	 */
	public static String convertGBK(String text) {
		if (text == null) {
			return null;
		}
		boolean high = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A char above 0xFF cannot come from a Latin-1 read, so such text is already real
			// Unicode.
			if (c > 0xFF) {
				return text;
			}
			high |= c > 0x7F;
		}
		// Pure ASCII decodes the same in both charsets, so nothing needs redoing.
		if (!high) {
			return text;
		}
		try {
			// REPORT makes bytes that are not valid GBK throw, so that text falls back unchanged
			// instead of gaining replacement characters.
			return Charset.forName("GBK").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return text;
		}
	}

	public static void ensureFileExists(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
