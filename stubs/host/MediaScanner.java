package host;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Stands in for the phone's media scanner: on ACTION_MEDIA_SCANNER_SCAN_FILE (file: data) it adds
 * or updates that file's MediaStore audio row from its ID3 tags and frames; on ACTION_MEDIA_MOUNTED
 * of the storage root it sends SCANNER_STARTED, adds every .mp3 below the root, sends
 * SCANNER_FINISHED.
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
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
				&& file.getAbsoluteFile().equals(Environment.getExternalStorageDirectory().getAbsoluteFile())) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, data));
			walk(context, file);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, data));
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
