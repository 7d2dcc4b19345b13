/*
 * Makes the Robolectric application look like a phone to the app and starts ShutAppService the way
 * the host would. Each service's loop thread goes into one shared static list, so stop() can end
 * it. Tests call device() or service() during setup and stop() during teardown; without stop(), a
 * loop keeps running into the following tests.
 */
package ws.pomelo.shutapp;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests: what a phone gives the app, and the services it runs. ShutAppService's
 * loop thread never ends by itself, so each test stops the ones it started (see stop()).
 */
class Host {

	/**
	 * Static, so it gathers threads from every service() call until stop() clears it.
	 */
	private static final List<Thread> loops = new ArrayList<Thread>();

	static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		// Written on every call, so each test starts with a default input method in the secure
		// settings.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		return app;
	}

	/** Creates ShutAppService as the host does when the app starts it. */
	static ShutAppService service() {
		device();
		ShutAppService s = Robolectric.buildService(ShutAppService.class).create().get();
		// Reads the private field th by reflection; the cast fails unless that field holds a
		// Thread.
		loops.add((Thread) ReflectionHelpers.getField(s, "th"));
		return s;
	}

	@SuppressWarnings("deprecation")
	static void stop() {
		for (Thread t : loops)
			t.stop();
		loops.clear();
	}
}
