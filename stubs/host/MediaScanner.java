/*
 * Turns scan requests into MediaStore audio rows built from each file's tags, path and frame walk,
 * with fewer kinds than the phone's scanner: folders yield only .mp3 files, and every row is typed
 * audio/mpeg whatever the file holds.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's media scanner: on ACTION_MEDIA_SCANNER_SCAN_FILE (file: data) it adds
 * or updates that file's MediaStore audio row from its ID3 tags and frames. ACTION_MEDIA_MOUNTED is
 * a protected broadcast that only the system sends: the phone refuses it from an app with a
 * SecurityException, raised here when it arrives. {@link Requests} answers
 * MediaScannerConnection.scanFile.
 */
public class MediaScanner extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		if (data == null || data.getPath() == null) {
			return;
		}
		File file = new File(data.getPath());
		if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
			scan(context, file);
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			throw new SecurityException("Permission Denial: not allowed to send broadcast "
					+ Intent.ACTION_MEDIA_MOUNTED);
		}
	}

	/**
	 * Stands in for the scanner behind MediaScannerConnection.scanFile: scans each path, a folder
	 * with every .mp3 below it as Android 10 and later do, then calls back with the path (at once,
	 * on the caller's thread; a phone calls back from its own thread).
	 */
	@Implements(MediaScannerConnection.class)
	public static class Requests {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				File file = new File(path);
				if (file.isDirectory()) {
					walk(context, file);
				} else {
					scan(context, file);
				}
				if (callback != null) {
					// The Uri argument is always null here, while MediaScannerConnection passes
					// the scanned file's content Uri and gives null only when the scan fails;
					// mimeTypes is ignored, unlike the platform, which infers a type from the
					// extension only where none is given.
					callback.onScanCompleted(path, null);
				}
			}
		}
	}

	private static void walk(Context context, File dir) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				walk(context, f);
			} else if (f.getName().toLowerCase().endsWith(".mp3")) {
				scan(context, f);
			}
		}
	}

	/** Adds or updates the row of one existing file. */
	static void scan(Context context, File file) {
		if (!file.isFile()) {
			return;
		}
		String path = file.getAbsolutePath(), name = file.getName();
		String title = null, artist = null, album = null;
		try {
			Tag tag = AudioFileIO.read(file).getTag();
			if (tag != null) {
				title = tag.getFirst(FieldKey.TITLE);
				artist = tag.getFirst(FieldKey.ARTIST);
				album = tag.getFirst(FieldKey.ALBUM);
			}
		} catch (Exception e) {
			// no readable tags: names come from the file and its folder, as on a phone
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, empty(title)
				? name.replaceFirst("\\.[^.]*$", "") : title);
		values.put(MediaStore.Audio.Media.ARTIST, empty(artist) ? MediaStore.UNKNOWN_STRING : artist);
		values.put(MediaStore.Audio.Media.ALBUM, empty(album) ? file.getParentFile().getName() : album);
		values.put(MediaStore.Audio.Media.DURATION, Mp3.durationMs(file));
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		ContentResolver resolver = context.getContentResolver();
		Uri volume = MediaStore.Audio.Media.getContentUriForPath(path);
		long id = -1;
		try (Cursor c = resolver.query(volume, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null)) {
			if (c != null && c.moveToFirst()) {
				id = c.getLong(0);
			}
		}
		if (id >= 0) {
			resolver.update(Uri.withAppendedPath(volume, "" + id), values, null, null);
			return;
		}
		// the folder decides the kind, as the phone's scanner does
		String lower = path.toLowerCase();
		boolean ring = lower.contains("/ringtones/"), note = lower.contains("/notifications/"),
				alarm = lower.contains("/alarms/");
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ring);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, note);
		values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
		values.put(MediaStore.Audio.Media.IS_MUSIC, !(ring || note || alarm) || lower.contains("/music/"));
		resolver.insert(volume, values);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
