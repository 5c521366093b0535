package com.P.Squaremusic.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which records started and bound services but runs none:
 * creates the app's services, hands their binders out, delivers each started intent to its
 * service, gives MediaPlayer its media info (every track plays for two seconds) and mounts the
 * shared storage.
 */
public class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric lists bound intents with the started ones; these are only ever bound. */
	private final List<Intent> bindOnly = new ArrayList<>();

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bindable(AudioService.class, "com.P.Squaremusic.sansinternet.audio.action.START", "com.P.Squaremusic.sansinternet.audio.action.PLAY");
		bindable(AudioCacheService.class, (String) null);
	}

	private void bindable(Class<? extends Service> cls, String... actions) {
		Service service = Robolectric.buildService(cls).create().get();
		services.put(cls, service);
		ComponentName name = new ComponentName(app, cls);
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(new Intent()));
		}
		bindOnly.add(new Intent(actions[0]).setComponent(name));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) services.get(cls);
	}

	/**
	 * Runs every started service and posted task until nothing is left, waiting up to 5 s for background work.
	 * A task that ends after the last idle has posted its result by then, so the main looper is checked last.
	 */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (bindOnly.stream().noneMatch(intent::filterEquals)) {
					deliver(intent);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while ((shadowOf(app).peekNextStartedService() != null || busy() || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end);
	}

	/** True while an AsyncTask or worker thread of the app still runs. */
	private boolean busy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getName();
			if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("AsyncTask") || name.startsWith("pool"))) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
		} else {
			Service service = services.get(cls);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
				services.put(cls, service);
			}
			service.onStartCommand(intent, 0, 1);
		}
	}
}
