/*
 * Loads the whole MP3 named by the intent's path into memory and measures it by walking its
 * frames. The user then picks a start and end in seconds, a file name and a type. cut serves both
 * steps: with no stream it only sums the kept seconds, giving the length shown; on save it writes
 * the chosen frames straight into a new file. The file lands in the public folder of the chosen
 * type under a unique name and is inserted into MediaStore with only that type's flag set.
 */
package com.valvalia.enri.tobba.combs.editor;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.R;
import com.valvalia.enri.tobba.combs.util.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cuts a range of the MP3 file whose raw path is the intent data into a new file of whole MPEG
 * frames, and adds that file to MediaStore as music, alarm, notification or ringtone.
 */
public class RingdroidEditActivity extends Activity implements View.OnClickListener {
	/** Layer III bitrates in kbps by index: MPEG-1, then MPEG-2 and 2.5. */
	private static final int[][] BITRATES = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	/**
	 * Sample rates by the header's two-bit rate index for MPEG-1; cut halves or quarters them for
	 * MPEG-2 and 2.5.
	 */
	private static final int[] RATES = { 44100, 48000, 32000 };
	/** Folder and MediaStore flag of each type, in the order of R.array.ring_types. */
	private static final String[] FOLDERS = { Environment.DIRECTORY_MUSIC,
			Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_RINGTONES };
	private static final String[] FLAGS = { Media.IS_MUSIC, Media.IS_ALARM,
			Media.IS_NOTIFICATION, Media.IS_RINGTONE };

	/**
	 * The whole file, read once in onCreate; cut walks it both to measure and to save.
	 */
	private byte[] mData;
	/**
	 * Seconds of whole frames in the file; 0 means unreadable and closes the screen.
	 */
	private double mLength;
	private String mTitle;
	private String mArtist;
	private EditText mStart;
	private EditText mEnd;
	private EditText mName;
	private Spinner mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_editor);
		setContentView(R.layout.editor);
		String path = getIntent().getData().toString();
		File file = new File(path);
		// Without a MediaStore row, the title is the file name minus its last extension, so
		// "song.live.mp3" gives "song.live".
		mTitle = file.getName().replaceFirst("\\.[^.]*$", "");
		Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.TITLE, Media.ARTIST }, Media.DATA + "=?",
				new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				mTitle = c.getString(0);
				mArtist = c.getString(1);
			}
			c.close();
		}
		try {
			mData = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(mData);
			} finally {
				in.close();
			}
			// Cutting with no stream from 0 to Double.MAX_VALUE keeps every frame, so the result
			// is the file's length in seconds.
			mLength = cut(null, 0, Double.MAX_VALUE);
		} catch (IOException e) {
			mLength = 0;
		}
		if (mLength == 0) {
			Toast.makeText(this, R.string.read_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.info)).setText(getString(R.string.time_seconds, mTitle,
				mLength));
		mStart = (EditText) findViewById(R.id.starttext);
		mEnd = (EditText) findViewById(R.id.endtext);
		mName = (EditText) findViewById(R.id.filename);
		mName.setText(mTitle);
		mType = (Spinner) findViewById(R.id.ringtone_type);
		ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(this,
				R.array.ring_types, android.R.layout.simple_spinner_item);
		types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mType.setAdapter(types);
		// The spinner starts on the last type, which FOLDERS and FLAGS list as ringtone.
		mType.setSelection(FLAGS.length - 1);
		findViewById(R.id.save).setOnClickListener(this);
	}

	/**
	 * Walks the MPEG-1/2/2.5 Layer III frames of the file after its ID3v2 tag and writes to out
	 * (when not null) those lying wholly from start to end seconds. Returns their seconds.
	 */
	private double cut(OutputStream out, double start, double end) throws IOException {
		byte[] d = mData;
		int pos = 0;
		// An ID3v2 tag is skipped. Its size is four 7-bit bytes, so 0, 0, 2, 1 gives 257 and the
		// search starts at 267, with 10 more when bit 0x10 of the flags byte is set.
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			pos = 10 + ((d[5] & 0x10) != 0 ? 10 : 0) + ((d[6] & 0x7f) << 21
					| (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | d[9] & 0x7f);
		}
		double time = 0, kept = 0;
		// pos moves one byte at a time until a header is found, then jumps a whole frame.
		for (; pos + 4 <= d.length; pos++) {
			int b1 = d[pos + 1] & 0xff, b2 = d[pos + 2] & 0xff, version = b1 >> 3 & 3;
			// A bitrate index of 0 or 15 or a rate index of 3 is rejected before the table
			// lookups, whose rows have 15 entries and RATES 3.
			if ((d[pos] & 0xff) != 0xff || (b1 & 0xe6) != 0xe2 || version == 1
					|| b2 >> 4 == 0 || b2 >> 4 == 15 || (b2 >> 2 & 3) == 3) {
				continue; // no frame header here: resync
			}
			// For example, rate index 0 gives 44100 Hz for MPEG-1, 22050 for version 2 and 11025
			// otherwise.
			int rate = RATES[b2 >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int samples = version == 3 ? 1152 : 576;
			// Frame bytes: an MPEG-1 frame at 128 kbps and 44100 Hz is 144 * 128 * 1000 / 44100 =
			// 417 in integer math, or 418 with the padding bit.
			int length = samples / 8 * BITRATES[version == 3 ? 0 : 1][b2 >> 4] * 1000 / rate
					+ (b2 >> 1 & 1);
			// A frame that runs past the end of the data ends the walk, so a cut-off last frame is
			// never written.
			if (pos + length > d.length) {
				break;
			}
			// Each frame lasts samples / rate seconds, for example 1152 / 44100, about 0.026 s.
			double next = time + (double) samples / rate;
			// Only frames lying wholly inside the range are kept, so the result can be up to one
			// frame shorter at each edge.
			if (time >= start && next <= end) {
				kept += next - time;
				if (out != null) {
					out.write(d, pos, length);
				}
			}
			time = next;
			// Together with the loop's pos++, this lands on the byte just after the frame.
			pos += length - 1;
		}
		return kept;
	}

	private static double number(EditText text) {
		try {
			return Double.parseDouble(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			// NaN fails every comparison in onClick, so text that is not a number is refused
			// there.
			return Double.NaN;
		}
	}

	/** Save: checks the range, writes the cut into the type's folder and adds it to MediaStore. */
	@Override
	public void onClick(View v) {
		double start = number(mStart), end = number(mEnd);
		// The end may reach the length rounded to tenths: for 30.04 s the limit is 30.0, for 30.06
		// s it is 30.1, and cut then keeps only the frames that exist.
		if (!(start >= 0 && start < end && end <= Math.round(mLength * 10) / 10.0)) {
			Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
			return;
		}
		int type = mType.getSelectedItemPosition();
		String name = mName.getText().toString().trim();
		// An empty name falls back to the title; path and reserved characters become _.
		name = (name.length() > 0 ? name : mTitle).replaceAll("[/\\\\:*?\"<>|]", "_");
		File dir = new File(Environment.getExternalStorageDirectory(), FOLDERS[type]);
		Utils.ensureFileExists(dir);
		File file = new File(dir, name + ".mp3");
		// Clashing names get a counter: "tone.mp3", then "tone 2.mp3", then "tone 3.mp3".
		for (int i = 2; file.exists(); i++) {
			file = new File(dir, name + " " + i + ".mp3");
		}
		double seconds;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				seconds = cut(out, start, end);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partly written file is removed so no broken copy stays behind.
			file.delete();
			Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getAbsolutePath());
		values.put(Media.TITLE, name);
		values.put(Media.ARTIST, mArtist);
		values.put(Media.MIME_TYPE, "audio/mpeg");
		// The duration comes from the frames actually written, for example 12.5 s stored as 12500
		// ms, not from end minus start.
		values.put(Media.DURATION, (long) (seconds * 1000));
		for (int i = 0; i < FLAGS.length; i++) {
			// Every flag is written, true only for the chosen type, so the file is never filed
			// under two types.
			values.put(FLAGS[i], i == type);
		}
		getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
		finish();
	}
}
