/*
 * Starts and binds StreamingMediaPlaybackService for any number of contexts, keeping one
 * connection per context in a map. Each connection stores the bound service in the static mService
 * before calling the caller's own callback, and mService is cleared when the last context unbinds.
 */
package com.valvalia.enri.tobba.combs.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Binds screens to StreamingMediaPlaybackService and keeps the bound service in mService while
 * any screen is bound.
 */
public class StreamingMediaPlaybackServiceHelper {
	public static StreamingMediaPlaybackService mService = null;
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Starts the service and binds the context to it. The given connection is called once
	 * mService is set.
	 */
	public static boolean bindToService(Context context, ServiceConnection callback) {
		Intent intent = new Intent(context, StreamingMediaPlaybackService.class);
		context.startService(intent);
		ServiceBinder sb = new ServiceBinder(callback);
		// The context is recorded in the map before binding, whatever bindService returns.
		sConnectionMap.put(context, sb);
		// The bind flag is 0, which does not create the service, so the start above is what brings
		// it up.
		return context.bindService(intent, sb, 0);
	}

	public static void unbindFromService(Context context) {
		ServiceBinder sb = sConnectionMap.remove(context);
		if (sb == null) {
			return;
		}
		context.unbindService(sb);
		// mService stays set while any other context is still bound.
		if (sConnectionMap.isEmpty()) {
			mService = null;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		private ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// mService is set before the callback runs, so the callback can already use it.
			mService = ((StreamingMediaPlaybackService.LocalBinder) service).getService();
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
