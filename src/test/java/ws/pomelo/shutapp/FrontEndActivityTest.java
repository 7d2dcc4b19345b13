/*
 * Exercises the dashboard FrontEndActivity on the Host test device: first-run defaults, the state
 * shown on a later run, the preference toggles, the buttons that open other apps or settings, the
 * gate on notification access, and the gtalk address row. Each test builds a fresh activity with
 * open() and acts through tap() or send(), both of which drain the main looper so that handlers
 * run before the asserts. state() and shown() expect one button of each on/off pair visible and
 * the other gone. running() and install() fake services and packages, and waitFor() polls for
 * changes that arrive later.
 */
package ws.pomelo.shutapp;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ws.pomelo.shutapp.R.id.*;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ws.pomelo.utils.Commands;
import ws.pomelo.utils.InetUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontEndActivityTest.Picker.class)
public class FrontEndActivityTest {

	/**
	 * Replaces the real keyboard picker so that a tap can be checked: shown becomes true when the
	 * dashboard asks for the picker.
	 */
	@Implements(InputMethodManager.class)
	public static class Picker extends ShadowInputMethodManager {
		static boolean shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown = true;
		}
	}

	Application app;
	SharedPreferences sp;
	/**
	 * Replaced on every open(); app and sp are fetched again before each test.
	 */
	FrontEndActivity a;

	@Before
	public void setUp() {
		app = Host.device();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void firstRunStoresDefaultsShowsStatesAndStartsService() {
		open();
		// Each lookup passes the opposite of the expected value as its default, so a key that was
		// never written fails too.
		for (String k : new String[] { "wa_launcher_ssbar", "ghost_ssbar", "voice_ssbar", "show_notif" })
			assertTrue(k, sp.getBoolean(k, false));
		for (String k : new String[] { "gtalk_option", "startstop_ssbar", "popup_ssbar", "first_exec", "opt:ghost" })
			assertFalse(k, sp.getBoolean(k, true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, GhostWidgetProvider.class)));
		assertEquals(ShutAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Every state starts off: voice and popup inactive, the app stopped, and the keyboard's
		// on-button shown.
		state(tw_state_voice, "Inactive", btn_voice_on, btn_voice_off);
		state(tw_state_popup, "Inactive", btn_popup_on, btn_popup_off);
		state(tw_state_run, "Stopped", btn_run_off, btn_run_on);
		shown(btn_keyb_on, btn_keyb_off);
		for (int row : new int[] { lay_gtalk, lay_ghost, lay_pattern })
			assertEquals(GONE, a.findViewById(row).getVisibility());
	}

	@Test
	public void laterRunKeepsSettingsAndShowsRunningState() {
		// first_exec false marks a later run; opt:ghost, speak and persistent_ghost are stored
		// true and must survive the launch.
		sp.edit().putBoolean("first_exec", false).putBoolean("opt:ghost", true).putBoolean("speak", true)
				.putBoolean("persistent_ghost", true).commit();
		// With the hider package installed and its service listed as running, the pattern row
		// appears and shows active; with the default input method set to a component of this
		// package, the keyboard's off-button shows.
		install("ws.pomelo.shutapp.hider");
		running("com.whatsapp/.S", "ws.pomelo.shutapp.hider/.H");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "ws.pomelo.shutapp/.K");
		open();
		assertTrue(sp.getBoolean("opt:ghost", false));
		assertEquals(VISIBLE, a.findViewById(lay_ghost).getVisibility());
		assertEquals(VISIBLE, a.findViewById(lay_pattern).getVisibility());
		state(tw_state_voice, "Active", btn_voice_off, btn_voice_on);
		state(tw_state_ghost, "Active", btn_ghost_off, btn_ghost_on);
		state(tw_state_run, "Running", btn_run_on, btn_run_off);
		state(tw_state_pattern, "Active", btn_pattern_off, btn_pattern_on);
		shown(btn_keyb_off, btn_keyb_on);
	}

	@Test
	public void preferenceTogglesSetThePreferenceAndRedraw() {
		Host.service();
		// accessibility_auth true lets the voice and popup toggles through; without it they are
		// refused, as gatedFeaturesNeedNotificationAccess shows.
		sp.edit().putBoolean("accessibility_auth", true).commit();
		open();
		// Each row pairs a preference key with its on button, off button and state text.
		Object[][] pairs = { { "speak", btn_voice_on, btn_voice_off, tw_state_voice },
				{ "enable_show_popup", btn_popup_on, btn_popup_off, tw_state_popup },
				{ "persistent_ghost", btn_ghost_on, btn_ghost_off, tw_state_ghost } };
		for (Object[] p : pairs) {
			int on = (Integer) p[1], off = (Integer) p[2], tw = (Integer) p[3];
			// Tapping on writes true and swaps in the off button; tapping off writes false and
			// swaps back.
			tap(on);
			assertTrue(sp.getBoolean((String) p[0], false));
			state(tw, "Active", off, on);
			tap(off);
			assertFalse(sp.getBoolean((String) p[0], true));
			state(tw, "Inactive", on, off);
		}
	}

	@Test
	public void intentTogglesStartTheOtherApps() throws Exception {
		Host.service();
		open();
		// Discards the service start queued by open(), so the next getNextStartedService returns
		// only the hider start.
		shadowOf(app).getNextStartedService();
		// Without the hider package, the pattern button opens its market page; once the package is
		// installed, the same tap starts its service by action.
		tap(btn_pattern_on);
		assertEquals("market://details?id=ws.pomelo.shutapp.hider", next().getDataString());
		install("ws.pomelo.shutapp.hider");
		tap(btn_pattern_on);
		assertEquals("ws.pomelo.shutapp.hider.start", shadowOf(app).getNextStartedService().getAction());
		// The gtalker package is never installed, so its button also opens a market page.
		tap(btn_gtalk_on);
		assertEquals("market://details?id=ws.pomelo.shutapp.gtalker", next().getDataString());
		tap(btn_keyb_on);
		assertTrue(Picker.shown);
		// For the stopped app's button to launch it, the package, its activity and a MAIN/LAUNCHER
		// filter are registered by hand.
		install("com.whatsapp");
		ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wa);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wa, f);
		tap(btn_run_off);
		assertEquals(wa, next().getComponent());
		// The state text changes only after the activity checks the services again, so waitFor
		// polls for it.
		running("com.whatsapp/.S");
		waitFor(() -> "Running".equals(text(tw_state_run)));
		shown(btn_run_on, btn_run_off);
		// Once the app is running, the run button opens the system app-details screen for the
		// package instead of launching it.
		tap(btn_run_on);
		Intent i = next();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:com.whatsapp", i.getDataString());
	}

	@Test
	public void gatedFeaturesNeedNotificationAccess() {
		Host.service();
		open();
		refused(() -> tap(btn_voice_on));
		refused(() -> tap(btn_popup_on));
		refused(() -> tap(btn_chat));
		refused(() -> send(PrefManager.prepareBool("gtalk", true)));
		for (String k : new String[] { "speak", "enable_show_popup", "gtalk" })
			assertFalse(k, sp.contains(k));
		send(PrefManager.prepareBool("persistent_ghost", true));
		assertTrue(sp.getBoolean("persistent_ghost", false));
		sp.edit().putBoolean("accessibility_auth", true).commit();
		send(PrefManager.prepareBool("gtalk", true));
		assertTrue(sp.getBoolean("gtalk", false));
		// Neither a broadcast setting accessibility_auth to false nor a TYPE_BOOL intent without
		// extras leaves it false.
		send(PrefManager.prepareBool("accessibility_auth", false));
		send(new Intent(PrefManager.TYPE_BOOL));
		assertTrue(sp.getBoolean("accessibility_auth", false));
	}

	@Test
	public void gtalkRowShowsDeviceAddressWhileGtalkerRuns() throws Exception {
		// The test needs a non-loopback IPv4 address on the machine that runs it, and fails at
		// once when there is none.
		String ip = InetUtils.getIPAddress(true);
		assertFalse(ip.isEmpty());
		// The gtalker entry uses the full class name, as isServiceClassRunning is given in
		// WidgetIntentReceiver.
		running("ws.pomelo.shutapp.gtalker/ws.pomelo.shutapp.gtalker.GtalkerService");
		open();
		shown(btn_gtalk_off, btn_gtalk_on);
		waitFor(() -> ip.equals(text(tw_state_gtalk)));
	}

	private void open() {
		a = Robolectric.buildActivity(FrontEndActivity.class).setup().get();
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void send(Intent i) {
		app.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Removes and returns the oldest started activity, or null when none is left.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void shown(int visible, int gone) {
		assertEquals(VISIBLE, a.findViewById(visible).getVisibility());
		assertEquals(GONE, a.findViewById(gone).getVisibility());
	}

	private void state(int tw, String s, int visible, int gone) {
		assertEquals(s, text(tw));
		shown(visible, gone);
	}

	/**
	 * Toasts are reset first so that an earlier toast cannot satisfy the check; the action must
	 * both toast and start MainActivity.
	 */
	private void refused(Runnable r) {
		ShadowToast.reset();
		r.run();
		assertEquals(app.getString(R.string.you_must_activate_read_notifications_setting_to_use_this_feature),
				ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	/**
	 * A PackageInfo with only the package name is enough for the package to count as installed.
	 */
	private void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/**
	 * Replaces the whole running-service list; each entry is a flattened component such as
	 * "pkg/.Cls" or "pkg/full.Class".
	 */
	private void running(String... services) {
		List<RunningServiceInfo> l = new ArrayList<>();
		for (String s : services) {
			RunningServiceInfo r = new RunningServiceInfo();
			r.service = ComponentName.unflattenFromString(s);
			l.add(r);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(l);
		// Commands.last_checked is reset to 0 by reflection with each new service list, so that a
		// check made earlier in the test does not stand for the new list.
		ReflectionHelpers.setStaticField(Commands.class, "last_checked", 0L);
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about 5 seconds), draining the main looper each time so
	 * that posted updates land; the final assert checks the condition once more.
	 */
	private void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 50 && !c.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(c.getAsBoolean());
	}
}
