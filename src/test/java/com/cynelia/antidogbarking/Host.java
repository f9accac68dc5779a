package com.cynelia.antidogbarking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does what the device does for the app under Robolectric, and nothing of the app's own work: it hands each started
 * intent to a live instance of its service, registers the real binders of the bound services, gives the stand-in
 * media player its media info, mounts external storage, and lets the main looper and the background workers settle.
 */
final class Host {
	/**
	 * Every track the media player prepares reports this length; playToEnd and the 0:03 total
	 * depend on it.
	 */
	static final int MEDIA_DURATION = 3000;
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric also records each bind among the started intents; the device starts none of them. */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/**
	 * Keyed by identity: the same intent object seen twice runs once, while two equal intents
	 * started separately each run.
	 */
	private final Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Each start gets the next id, counting up from 1.
	 */
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bind(AudioService.class, "com.cynelia.antidogbarking.audio.action.START",
				"com.cynelia.antidogbarking.audio.action.PLAY");
		// The (String) null cast gives one null action, so the cache service is bound by an intent
		// with no action.
		bind(AudioCacheService.class, (String) null);
		bindOnly.add(new Intent.FilterComparison(new Intent("com.cynelia.antidogbarking.audio.action.START", null, app,
				AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
	}

	/** Registers the service's own binder for the intents, with these actions, that the app binds it with. */
	private void bind(Class<? extends Service> cls, String... actions) {
		ComponentName component = new ComponentName(app, cls);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
					service(cls).onBind(intent));
		}
	}

	/** The live instance of a service, created the first time it is asked for. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Starts the screen from the manifest's launcher intent and lets it settle. */
	ActivityController<Audio545299> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio545299> controller = Robolectric.buildActivity(Audio545299.class, intent).setup();
		settle();
		return controller;
	}

	/** Runs the main looper and the started services until nothing more happens for a moment. */
	void settle() {
		run(null, 5000);
	}

	/** Settles until the condition holds, for at most the given milliseconds; returns the condition. */
	boolean settleUntil(BooleanSupplier condition, long millis) {
		return run(condition, millis);
	}

	private boolean run(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		// With no condition, run stops after 8 quiet rounds in a row, about 200 ms at 25 ms each;
		// with one, it stops once it holds. The deadline ends it either way.
		while (condition != null ? !condition.getAsBoolean() : quiet < 8) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				start(intent);
				// Idling after each start lets the service's posted work run before the next
				// intent.
				shadowOf(Looper.getMainLooper()).idle();
			}
			quiet = busy ? 0 : quiet + 1;
			if (System.currentTimeMillis() > end) break;
			try {
				// The pause gives background workers time to post their results back to the main
				// looper.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		return condition == null || condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		// An intent that was started and then bound with is recorded twice.
		if (bindOnly.contains(new Intent.FilterComparison(intent)) || !started.add(intent)) return;
		try {
			// The component names the service class; an unknown one fails the test rather than
			// being dropped.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(cls).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
