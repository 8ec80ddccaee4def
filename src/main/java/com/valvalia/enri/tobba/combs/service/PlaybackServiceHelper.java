/*
 * Starts and binds MusicService on behalf of any number of screens, keeping one connection per
 * context in a map. The connection wrapper stores the bound service in the static mService before
 * calling the screen's own callback. It also formats playback times through one shared buffer.
 */
package com.valvalia.enri.tobba.combs.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvalia.enri.tobba.combs.R;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Starts and binds the local playback service for the screens; mService is set while at least
 * one of them is bound.
 */
public class PlaybackServiceHelper {

	public static MusicService mService = null;

	/**
	 * One connection per context; a second bind from the same context replaces the first entry.
	 */
	private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	/**
	 * The buffer, formatter and argument array are shared by every call, so calls from two threads
	 * at once would mix their output.
	 */
	private static final StringBuilder sFormatBuilder = new StringBuilder();
	private static final Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private static final Object[] sTimeArgs = new Object[5];

	/**
	 * Starts the service so it outlives the screen, binds it and calls callback once connected.
	 * @return false if the service could not be bound
	 */
	public static boolean bindToService(Context context, ServiceConnection callback) {
		// The bind flag is 0, which does not create the service, so this start is what brings it
		// up and keeps it running after every screen unbinds.
		context.startService(new Intent(context, MusicService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		if (context.bindService(new Intent(context, MusicService.class), sb, 0)) {
			sConnectionMap.put(context, sb);
			return true;
		}
		return false;
	}

	public static void unbindFromService(Context context) {
		ServiceBinder sb = sConnectionMap.remove(context);
		if (sb == null) {
			return;
		}
		context.unbindService(sb);
		// mService is cleared only when the last bound context leaves.
		if (sConnectionMap.isEmpty()) {
			mService = null;
		}
	}

	/** Formats seconds as m:ss, or h:mm:ss from an hour on. */
	public static String makeTimeString(Context context, long secs) {
		String durationformat = context.getString(
				secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
		sFormatBuilder.setLength(0);
		// All five values are passed every time and the format string picks the ones it uses; 75 s
		// gives 0, 1, 1, 75, 15 and 3725 s gives 1, 62, 2, 3725, 5.
		sTimeArgs[0] = secs / 3600;
		sTimeArgs[1] = secs / 60;
		sTimeArgs[2] = (secs / 60) % 60;
		sTimeArgs[3] = secs;
		sTimeArgs[4] = secs % 60;
		return sFormatter.format(durationformat, sTimeArgs).toString();
	}

	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// mService is set before the callback runs, so the callback can already use it.
			mService = ((MusicService.LocalBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			// The callback runs before mService is cleared, so it still sees the service.
			mService = null;
		}
	}
}
