/*
 * Opens InfoActivity with each dialog type and checks what its buttons start or broadcast. setUp
 * registers a com.whatsapp package whose main activity answers the launcher filter, which gives
 * the dialogs something to launch. open(type) builds a fresh activity for each type.
 * assertShortcut reads the broadcast list, which keeps growing across opens within one test.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ws.pomelo.utils.Commands;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	Application app;
	InfoActivity a;
	/**
	 * The launcher component that setUp registers and the launch assertions expect back.
	 */
	final ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");

	@Before
	public void setUp() {
		app = Host.device();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wa);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wa, f);
	}

	@Test
	public void launchDialogsStartWhatsApp() {
		// Types 3 and 13 both show a yes/no dialog that starts nothing until yes is clicked.
		for (int type : new int[] { 3, 13 }) {
			open(type);
			assertNotNull(a.findViewById(R.id.btn_no));
			assertNull(shadowOf(app).getNextStartedActivity());
			a.findViewById(R.id.btn_yes).performClick();
			assertEquals(wa, shadowOf(app).getNextStartedActivity().getComponent());
			assertTrue(a.isFinishing());
		}
		// When a com.whatsapp service is reported as running, type 3 launches WhatsApp at once,
		// with no click.
		RunningServiceInfo r = new RunningServiceInfo();
		r.service = new ComponentName("com.whatsapp", "com.whatsapp.S");
		List<RunningServiceInfo> l = Collections.singletonList(r);
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(l);
		// Zeroes Commands.last_checked before opening again; the test relies on this for the new
		// service list to take effect.
		ReflectionHelpers.setStaticField(Commands.class, "last_checked", 0L);
		open(3);
		assertEquals(wa, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(a.isFinishing());
	}

	@Test
	public void shortcutAndAccessibilityDialogs() {
		// With the checkbox cleared, yes saves show_info_shortcut as false and sends the first
		// shortcut broadcast.
		open(4);
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(false);
		a.findViewById(R.id.btn_yes).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_info_shortcut", true));
		assertShortcut(0);
		assertTrue(a.isFinishing());
		// Once the preference is saved as false, opening type 4 again sends a second broadcast
		// (index 1) and finishes without any click.
		open(4);
		assertShortcut(1);
		assertTrue(a.isFinishing());
		// The yes button of type 5 opens the system accessibility settings.
		open(5);
		a.findViewById(R.id.btn_yes).performClick();
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
	}

	/**
	 * Runs the activity through setup with the dialog type in the type extra, so its views exist
	 * before the test looks them up.
	 */
	private void open(int type) {
		a = Robolectric.buildActivity(InfoActivity.class, new Intent(app, InfoActivity.class).putExtra("type", type))
				.setup().get();
	}

	/**
	 * Checks the broadcast at index n and that exactly n + 1 have been sent so far; for example, n
	 * = 1 needs two. The installed shortcut reopens InfoActivity with type 3.
	 */
	private void assertShortcut(int n) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(n + 1, sent.size());
		Intent b = sent.get(n);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", b.getAction());
		assertEquals("WhatsApp", b.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent s = b.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(InfoActivity.class.getName(), s.getComponent().getClassName());
		assertEquals(3, s.getIntExtra("type", 0));
	}
}
