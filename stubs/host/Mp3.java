/*
 * Makes silent constant-rate MP3 data and measures an MP3's length by counting its frames,
 * ignoring any Xing or VBRI header that a player may read the length from.
 */
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Stands in for real MP3 audio: makes MPEG-1 Layer III frames (128 kbps, 44.1 kHz, mono,
 * silent) and reads an MP3's length the way a decoder does, by walking its frames.
 */
public final class Mp3 {
	private static final int[][] KBPS = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	private static final int[] RATES = { 44100, 48000, 32000 };

	private Mp3() {
	}

	/** MPEG-1 Layer III 128 kbps 44.1 kHz frames lasting about that many milliseconds. */
	public static byte[] frames(int millis) {
		// The count rounds to whole frames of 1152 samples, about 26.12 ms each, so a length
		// differs from real audio of the asked time: 3000 ms gives round(114.84) = 115 frames,
		// which durationMs reads as 3004 ms.
		long count = Math.round(millis * 44.1 / 1152);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rest = 0;
		for (long i = 0; i < count; i++) {
			// 144 * 128000 / 44100 = 417.96 bytes: pad one frame in about 24 of 25, as encoders do
			rest += 18432000 % 44100;
			int pad = rest >= 44100 ? 1 : 0;
			rest -= pad * 44100;
			byte[] frame = new byte[417 + pad];
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) (0x90 | pad << 1);
			frame[3] = (byte) 0xc4;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** Writes {@code seconds} of frames to f with an ID3 tag of title, artist, album; returns f. */
	public static File write(File f, int seconds, String title, String artist, String album) {
		try {
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), frames(seconds * 1000));
			AudioFile audio = AudioFileIO.read(f);
			Tag tag = audio.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.TITLE, title);
			tag.setField(FieldKey.ARTIST, artist);
			tag.setField(FieldKey.ALBUM, album);
			audio.commit();
			return f;
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + f, e);
		}
	}

	/** The length in ms of the whole frames in f (0 if none or unreadable). */
	public static long durationMs(File f) {
		try (InputStream in = new FileInputStream(f)) {
			return durationMs(in);
		} catch (IOException e) {
			return 0;
		}
	}

	/** Walks the stream's MPEG audio frames (after any ID3v2 tag, resyncing on junk). */
	static long durationMs(InputStream stream) throws IOException {
		byte[] d = readAll(stream);
		int pos = 0;
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			pos = 10 + ((d[5] & 0x10) != 0 ? 10 : 0) + (d[6] & 0x7f) * 2097152
					+ (d[7] & 0x7f) * 16384 + (d[8] & 0x7f) * 128 + (d[9] & 0x7f);
		}
		double ms = 0;
		boolean synced = false;
		while (pos + 4 <= d.length) {
			int len = frameLength(d, pos);
			// a frame counts once in sync: first one only if the next header follows it
			if (len > 0 && pos + len <= d.length
					&& (synced || pos + len + 4 > d.length || frameLength(d, pos + len) > 0)) {
				int b1 = d[pos + 1] & 0xff, rate = rate(d, pos);
				ms += ((b1 >> 3 & 3) == 3 ? 1152 : 576) * 1000.0 / rate;
				pos += len;
				synced = true;
			} else if (len > 0 && pos + len > d.length) {
				break;
			} else {
				pos++;
				synced = false;
			}
		}
		return Math.round(ms);
	}

	/** Length of the Layer III frame whose header is at pos, or 0 if none is there. */
	private static int frameLength(byte[] d, int pos) {
		if (pos + 4 > d.length || (d[pos] & 0xff) != 0xff) {
			return 0;
		}
		int b1 = d[pos + 1] & 0xff, b2 = d[pos + 2] & 0xff, version = b1 >> 3 & 3;
		if ((b1 & 0xe6) != 0xe2 || version == 1 || b2 >> 4 == 0 || b2 >> 4 == 15
				|| (b2 >> 2 & 3) == 3) {
			return 0;
		}
		int samples = version == 3 ? 1152 : 576;
		return samples / 8 * KBPS[version == 3 ? 0 : 1][b2 >> 4] * 1000 / rate(d, pos)
				+ (b2 >> 1 & 1);
	}

	private static int rate(byte[] d, int pos) {
		int version = d[pos + 1] >> 3 & 3;
		return RATES[d[pos + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		InputStream in = new BufferedInputStream(stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
