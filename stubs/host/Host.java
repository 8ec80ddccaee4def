/*
 * Runs the app's surroundings from the test thread. boot resets services and queued events,
 * registers the media provider and scanner, installs the MP3 length decoder and routes HTTP to
 * MusicSite through the proxy properties. Reflection replaces Robolectric's service lists and
 * binder map with Tap and Binds, so each start, stop, bind and unbind is queued in sEvents.
 * waitFor and step then idle the main looper and replay those events against the live services in
 * sServices until both are quiet, and follow builds the activity started last. Unlike a phone,
 * nothing runs between calls to waitFor, settle, follow or step.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the phone around the app, with Robolectric as the Android host: mounts external
 * storage, serves the media provider and media scanner, decodes MP3 lengths for MediaPlayer,
 * points Java's HTTP proxy at the music site, runs the services the app starts or binds
 * (Robolectric only records them) and follows the activities it starts.
 */
public final class Host {
	private static final Logger TAGGER = Logger.getLogger("org.jaudiotagger");
	/** Running services by class name. */
	private static final Map<String, Running> sServices = new HashMap<>();
	/** start, bind, stop and unbind calls, in order, for the next run of the services. */
	private static final Queue<Object[]> sEvents = new ConcurrentLinkedQueue<>();
	private static Object sBinding;
	private static Map<Object, Object> sBinds;

	private static final class Running {
		ServiceController<? extends Service> controller;
		Service service;
		int lastId;
		boolean started, rebind;
		Intent bindIntent;
		final List<Object> conns = new ArrayList<>(), keys = new ArrayList<>();
	}

	private Host() {
	}

	/**
	 * Call first in every test: mounts storage, registers the media provider and scanner,
	 * installs the MP3 decoder, starts the music site and routes HTTP through it.
	 */
	public static void boot() {
		for (Running r : new ArrayList<>(sServices.values())) {
			try {
				r.controller.destroy(); // left by the last test
			} catch (Throwable e) {
				// its application is gone
			}
		}
		sServices.clear();
		sEvents.clear();
		TAGGER.setLevel(Level.SEVERE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		app().registerReceiver(new MediaScanner(), filter);
		ShadowMediaPlayer.setMediaInfoProvider(Host::decode);
		int port = MusicSite.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// as on a phone, unbinding does not call the connection's onServiceDisconnected
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		try {
			tap();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Robolectric changed its service records", e);
		}
	}

	/**
	 * Runs the host until done is true or millis pass, returning done's last value: delivers the
	 * main looper's messages and broadcasts, lets the clock follow real time (delayed messages,
	 * MediaPlayer position), runs started, stopped and bound services.
	 */
	public static boolean waitFor(BooleanSupplier done, long millis) {
		long last = System.nanoTime(), end = last + millis * 1000000;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.nanoTime() - end >= 0) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return done.getAsBoolean();
			}
			long ms = (System.nanoTime() - last) / 1000000;
			last += ms * 1000000;
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
		}
	}

	/** Lets things quiet down: runs the host for half a second. */
	public static void settle() {
		waitFor(() -> false, 500);
	}

	/**
	 * The activity that from (or, if null, the app) started last, built from its intent and
	 * created, started, resumed and visible; null if none was started. A chooser
	 * (ACTION_CHOOSER) or an intent for no activity of the app gives null and stays in
	 * Robolectric's list, for the caller to read with getNextStartedActivity().
	 */
	public static Activity follow(Activity from) {
		ShadowContextWrapper who = shadowOf(from != null ? (ContextWrapper) from : app());
		Intent intent = who.peekNextStartedActivity();
		Class<?> cls = intent == null || Intent.ACTION_CHOOSER.equals(intent.getAction()) ? null
				: type(intent, Activity.class);
		if (cls == null) {
			return null;
		}
		who.getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent)
				.setup().get();
		step();
		return activity;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's class (a kind) that the intent names or resolves to, or null. */
	private static Class<?> type(Intent intent, Class<?> kind) {
		ComponentName name = intent.getComponent();
		if (name == null) {
			boolean service = kind == Service.class;
			ResolveInfo info = service ? app().getPackageManager().resolveService(intent, 0)
					: app().getPackageManager().resolveActivity(intent, 0);
			ComponentInfo c = info == null ? null : service ? info.serviceInfo : info.activityInfo;
			name = c == null ? null : new ComponentName(c.packageName, c.name);
		}
		try {
			Class<?> cls = name != null && name.getPackageName().equals(app().getPackageName())
					? Class.forName(name.getClassName()) : null;
			return cls != null && kind.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Idles the main looper and runs the services until neither has anything left. */
	private static void step() {
		do {
			ShadowLooper.shadowMainLooper().idle();
		} while (runServices());
	}

	/** The field, made accessible. */
	private static Field field(Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException("Robolectric changed: no " + name, e);
		}
	}

	// ---- services ----

	/**
	 * Taps Robolectric's records of startService, stopService, bindService and unbindService,
	 * and makes a bind to one of the app's services create it and hand out its real binder.
	 */
	@SuppressWarnings("unchecked")
	private static void tap() throws ReflectiveOperationException {
		Method m = ShadowContextWrapper.class.getDeclaredMethod("getShadowInstrumentation");
		m.setAccessible(true);
		Object si = m.invoke(null);
		Field f = field(si.getClass(), "serviceConnectionDataForIntent");
		if (f.get(si) instanceof Binds) {
			return; // booted twice
		}
		f.set(si, sBinds = new Binds((Map<Object, Object>) f.get(si)));
		for (String list : new String[] { "startedServices", "stoppedServices",
				"boundServiceConnections", "unboundServiceConnections" }) {
			f = field(si.getClass(), list);
			f.set(si, new Tap(list, (Collection<Object>) f.get(si)));
		}
	}

	/** One of Robolectric's service lists, telling the host of each call it records. */
	private static final class Tap extends Vector<Object> {
		private final String list;

		Tap(String list, Collection<Object> old) {
			super(old);
			this.list = list;
		}

		@Override
		public synchronized boolean add(Object o) {
			if (list.equals("boundServiceConnections")) {
				sBinding = o; // the bind's intent follows into startedServices
			} else if (list.equals("unboundServiceConnections")) {
				sEvents.add(new Object[] { "unbind", null, o });
			} else {
				boolean bind = StackWalker.getInstance()
						.walk(s -> s.skip(1).findFirst().get().getMethodName().equals("bindService"));
				sEvents.add(new Object[] { list.equals("stoppedServices") ? "stop" : bind ? "bind"
						: "start", ((Intent.FilterComparison) o).getIntent(), bind ? sBinding : null });
			}
			return super.add(o);
		}
	}

	/** Robolectric's binders by intent: a bind to an app service gets that service's binder. */
	private static final class Binds extends HashMap<Object, Object> {
		Binds(Map<Object, Object> old) {
			super(old);
		}

		@Override
		public Object getOrDefault(Object key, Object fallback) {
			Intent intent = ((Intent.FilterComparison) key).getIntent();
			Running r = containsKey(key) ? null : running(intent, true);
			if (r != null) {
				r.keys.add(key);
				shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(app(), r.service.getClass()), r.service.onBind(intent));
			}
			return super.getOrDefault(key, fallback);
		}
	}

	/** The running instance of the intent's app service (created if asked); null if none. */
	private static Running running(Intent intent, boolean create) {
		Class<?> cls = type(intent, Service.class);
		Running r = cls == null ? null : sServices.get(cls.getName());
		if (r == null && cls != null && create) {
			r = new Running();
			r.controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
			r.service = r.controller.get();
			sServices.put(cls.getName(), r);
		}
		return r;
	}

	/** Runs the recorded service calls and stopSelf()s; true if there was any. */
	private static boolean runServices() {
		boolean ran = false;
		for (Object[] e; (e = sEvents.poll()) != null; ran = true) {
			if (e[0].equals("unbind")) {
				for (Running r : new ArrayList<>(sServices.values())) {
					if (r.conns.remove(e[2]) && r.conns.isEmpty()) {
						r.rebind = r.service.onUnbind(r.bindIntent);
						if (!r.started) {
							destroy(r);
						}
					}
				}
				continue;
			}
			Intent intent = (Intent) e[1];
			Running r = running(intent, !e[0].equals("stop"));
			if (r == null) {
				continue;
			}
			if (e[0].equals("start")) {
				r.started = true;
				r.service.onStartCommand(intent, 0, ++r.lastId);
			} else if (e[0].equals("bind")) {
				r.bindIntent = intent;
				r.conns.add(e[2]);
				if (r.conns.size() == 1 && r.rebind) {
					r.rebind = false;
					r.service.onRebind(intent);
				}
			} else {
				r.started = false;
				if (r.conns.isEmpty()) {
					destroy(r);
				}
			}
		}
		for (Running r : new ArrayList<>(sServices.values())) {
			ShadowService shadow = shadowOf(r.service);
			int id = shadow.getStopSelfId();
			// stopSelf() or stopSelf(-1) always stops; stopSelf(id) only after the last start
			if (shadow.isStoppedBySelf() && r.started && (id <= 0 || id == r.lastId)) {
				ran = true;
				r.started = false;
				try {
					field(ShadowService.class, "selfStopped").setBoolean(shadow, false);
				} catch (IllegalAccessException x) {
					throw new IllegalStateException(x);
				}
				if (r.conns.isEmpty()) {
					destroy(r);
				}
			}
		}
		return ran;
	}

	private static void destroy(Running r) {
		sServices.remove(r.service.getClass().getName());
		sBinds.keySet().removeAll(r.keys);
		r.controller.destroy();
	}

	// ---- audio decoder ----

	/** MediaPlayer's view of a data source (path, file:, content: or http: URL): its MP3 length. */
	private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		try {
			String s = (String) field(DataSource.class, "dataSource").get(source);
			long ms;
			try (InputStream in = s.startsWith("http:") || s.startsWith("https:")
					? new URL(s).openStream()
					: s.startsWith("content:") ? app().getContentResolver().openInputStream(Uri.parse(s))
					: new FileInputStream(s.startsWith("file:") ? Uri.parse(s).getPath() : s)) {
				ms = Mp3.durationMs(in);
			}
			if (ms == 0) {
				throw new IOException("setDataSource failed: no audio in " + s);
			}
			// The preparation delay is 0, so prepare finishes at once instead of taking the time a
			// real MediaPlayer may need.
			return new ShadowMediaPlayer.MediaInfo((int) ms, 0);
		} catch (IOException e) {
			throw Host.<RuntimeException>sneak(e); // MediaPlayer.setDataSource throws it on
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneak(Throwable e) throws T {
		throw (T) e;
	}
}
