/*
 * Checks the settings screen that MainActivity builds from preferences and installed plugin
 * packages. install() registers a bare package by name, open() builds the activity, and assertRows
 * tests by key whether preference rows exist. The last test switches the system accessibility
 * settings between two opens. Without notification access the gated options are turned off; with
 * it they are kept.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app;
	SharedPreferences sp;
	MainActivity m;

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
	public void menuOpensSettingsWithRowsPerFlagsAndSamplePopup() {
		install("ws.pomelo.shutapp.ghap"); // its row goes to ghost_pc, which a first run removes
		FrontEndActivity a = Robolectric.buildActivity(FrontEndActivity.class).setup().get();
		a.findViewById(R.id.btn_menu).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// gtalk_option and opt:ghost are unset, so their rows are absent; the second test sets
		// both and the rows appear.
		assertRows(false, "help_translating", "gtalk_settings", "gtalk_ssbar", "ghost_pc", "ghost_ssbar");
		assertRows(true, "shortcut_settings", "voice_pc", "startstop_ssbar", "donate");
		// force_popup sends a sample posted broadcast flagged with test. Its text list holds a
		// sender, an empty entry and the welcome string.
		m.findPreference("force_popup").performClick(m.getPreferenceScreen());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Takes the last broadcast, because earlier ones may have been sent while the screens were
		// built.
		Intent b = sent.get(sent.size() - 1);
		assertEquals("shutapp:whatsapp:notif:posted", b.getAction());
		assertEquals(Arrays.asList("Sample Sender", "", app.getString(R.string.welcome_to_shutapp_)),
				b.getStringArrayListExtra("text"));
		assertTrue(b.getBooleanExtra("test", false));
	}

	@Test
	public void optionsAndPluginsKeepTheirRows() {
		// Both options on and both plugins installed keep all four rows.
		sp.edit().putBoolean("gtalk_option", true).putBoolean("opt:ghost", true).commit();
		for (String p : new String[] { "ws.pomelo.shutapp.ttsap", "ws.pomelo.shutapp.ghap" })
			install(p);
		open();
		assertRows(true, "gtalk_settings", "gtalk_ssbar", "ghost_pc", "ghost_ssbar");
		// The voice and ghost categories each end with a row titled Triggers.
		for (String c : new String[] { "voice_pc", "ghost_pc" }) {
			PreferenceCategory pc = (PreferenceCategory) m.findPreference(c);
			assertEquals("Triggers", pc.getPreference(pc.getPreferenceCount() - 1).getTitle());
		}
	}

	@Test
	public void notificationAccessIsCheckedOnResumeAndWhenTurnedOn() {
		// Options that need notification access.
		String[] gated = { "gtalk", "enable_show_popup", "speak" };
		setAll(gated);
		// The accessibility service is not enabled yet, so opening resets every gated key to
		// false, even though setAll stored true.
		open();
		for (String k : gated)
			assertFalse(k, sp.getBoolean(k, true));
		CheckBoxPreference c = (CheckBoxPreference) m.findPreference("accessibility_auth");
		assertFalse(c.isChecked());
		// Turning accessibility_auth on starts InfoActivity with type 5, the dialog whose yes
		// opens the accessibility settings.
		c.performClick(m.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(5, i.getIntExtra("type", 0));

		// Enables the app's NotificationService as an accessibility service. The next open then
		// keeps the gated keys true and shows accessibility_auth checked.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"ws.pomelo.shutapp/ws.pomelo.shutapp.NotificationService");
		setAll(gated);
		open();
		for (String k : gated)
			assertTrue(k, sp.getBoolean(k, false));
		assertTrue(((CheckBoxPreference) m.findPreference("accessibility_auth")).isChecked());
	}

	private void install(String p) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = p;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	private void open() {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void setAll(String[] keys) {
		// Stores accessibility_auth as true together with the given keys, all in one commit.
		SharedPreferences.Editor e = sp.edit().putBoolean("accessibility_auth", true);
		for (String k : keys)
			e.putBoolean(k, true);
		e.commit();
	}

	/**
	 * The key is the assertion message, so a failure names the row.
	 */
	private void assertRows(boolean present, String... keys) {
		for (String k : keys)
			assertEquals(k, present, m.findPreference(k) != null);
	}
}
