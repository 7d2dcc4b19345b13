/*
 * Runs one long ghost-mode scenario on the Host device, with a launchable com.whatsapp activity,
 * its process listed as cached, Wi-Fi on, and speech and exit_ghost_on_wa_exit enabled. Once the
 * service runs, ongoing notification 102 appears. Setting persistent_ghost turns Wi-Fi and data
 * off and shows a toast, then launches the app later with notification 103. While the process is
 * foreground, the "fake" counter grows. When it drops back to cached, Wi-Fi and data come back on,
 * persistent_ghost is cleared, the package's background processes are killed and 103 is removed,
 * while 102 stays.
 */
package ws.pomelo.shutapp;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GhostModeTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void ghostCutsDataWhileWhatsAppIsOpen() throws Exception {
		Application app = Host.device();
		ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wa);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wa, main);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The importance of this same object is changed later in the test; the list handed to the
		// shadow holds this instance, so those changes are what the service sees.
		RunningAppProcessInfo proc = new RunningAppProcessInfo("com.whatsapp", 2, null);
		proc.importance = IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(proc));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().putBoolean("speak", true).putBoolean("exit_ghost_on_wa_exit", true).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.service();
		// Before ghost mode only ongoing notification 102 is posted, and 103 must be absent.
		await(() -> ongoing(nm, 102));
		assertNull(shadowOf(nm).getNotification(103));

		sp.edit().putBoolean("persistent_ghost", true).commit();
		await(() -> !wifi.isWifiEnabled());
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.opening_whatsapp_in_2_seconds)));
		assertFalse(sp.getBoolean("data_enabled", true));
		// Nothing starts right after the toast; the launch comes later, so await polls for it.
		assertNull(shadowOf(app).peekNextStartedActivity());
		await(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && wa.equals(i.getComponent());
		});
		await(() -> ongoing(nm, 103));

		// The counter is read before the process turns foreground, so the wait checks that it
		// grows from this value.
		int touched = sp.getInt("fake", 0);
		proc.importance = IMPORTANCE_FOREGROUND;
		await(() -> sp.getInt("fake", 0) > touched);
		proc.importance = IMPORTANCE_CACHED;
		await(() -> wifi.isWifiEnabled());
		// getBackgroundPackage returns the package last passed to killBackgroundProcesses.
		assertEquals("com.whatsapp", shadowOf(am).getBackgroundPackage());
		assertTrue(sp.getBoolean("data_enabled", false));
		assertTrue(sp.getBoolean("3g_state", false));
		assertFalse(sp.getBoolean("persistent_ghost", true));
		await(() -> shadowOf(nm).getNotification(103) == null);
		assertTrue(ongoing(nm, 102));
	}

	/**
	 * A notification counts only when it is posted with FLAG_ONGOING_EVENT; a missing one gives
	 * false.
	 */
	private static boolean ongoing(NotificationManager nm, int id) {
		Notification n = shadowOf(nm).getNotification(id);
		return n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
	}

	/**
	 * Checks once, then up to 60 more times, draining the main looper and sleeping 100 ms before
	 * each check (about 6 seconds in all); it is static and package-visible, so other tests in the
	 * package can call it.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		boolean ok = done.call();
		for (int i = 0; i < 60 && !ok; i++, ok = done.call()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(ok);
	}
}
