/*
 * Checks how ShutAppService handles posted WhatsApp messages: popup intents, speech, storage,
 * filtering by known senders and groups, overlays and usage limits. setUp clears data, turns on
 * the popup, opens the store of known senders and starts the service. tearDown stops the service
 * loop and resets Commands.last_checked. post() and top() are shared with the other tests; post()
 * idles the main looper, so handling has finished when it returns.
 */
package ws.pomelo.shutapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.pomelo.utils.Commands;
import ws.pomelo.utils.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class ShutAppServiceTest {

	private Application app;
	/**
	 * sp holds the app settings; plugins holds one counter per feature name and the sell flag.
	 */
	private SharedPreferences sp, plugins;
	private DBAdapter<ws.pomelo.shutapp.Test> known;

	@Before
	public void setUp() {
		app = Host.device();
		ShutAppService.clearData();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		plugins = app.getSharedPreferences("plugins", Context.MODE_PRIVATE);
		sp.edit().putBoolean("accessibility_auth", true).putBoolean("enable_show_popup", true)
				.putString("popup_type", "0").commit();
		// The store of Test records for known senders and groups; known() adds one.
		known = new DBAdapter<ws.pomelo.shutapp.Test>(app, ws.pomelo.shutapp.Test.class).open();
		Host.service();
		idleMainLooper();
	}

	@After
	public void tearDown() {
		Host.stop();
		ReflectionHelpers.setStaticField(Commands.class, "last_checked", 0L);
	}

	/**
	 * lines are the notification text entries: the sender or summary title, a none entry, then the
	 * message lines. sample adds the test extra that force_popup also sets.
	 */
	static void post(Context c, boolean sample, String... lines) {
		Intent i = new Intent("shutapp:whatsapp:notif:posted").putStringArrayListExtra("text", new ArrayList<String>(asList(lines)));
		if (sample)
			i.putExtra("test", true);
		c.sendBroadcast(i);
		idleMainLooper();
	}

	private Intent popup() {
		Intent i = shadowOf(app).getNextStartedActivity();
		// Passes null as the class name when nothing started, so a missing popup fails the
		// assertion instead of throwing.
		assertEquals(PopupActivity.class.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	private void known(String name, Integer popup, String lang) {
		ws.pomelo.shutapp.Test t = new ws.pomelo.shutapp.Test(name);
		t._popup = popup;
		t._lang = lang;
		known.put(t);
	}

	/**
	 * Returns the latest matching broadcast, or null when none was sent.
	 */
	private Intent sent(String action) {
		Intent r = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				r = i;
		return r;
	}

	static View top(Context c) {
		List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The window added most recently is last in the list; returns null when no window is
		// showing.
		return v.isEmpty() ? null : v.get(v.size() - 1);
	}

	private String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	@Test
	public void handlesMessage() throws Exception {
		sp.edit().putBoolean("speak", true).commit();
		post(app, false, "Ann", "none", "hi");
		Intent p = popup();
		assertArrayEquals(new String[]{"Ann"}, p.getStringArrayExtra("s1"));
		assertArrayEquals(new String[]{"hi"}, p.getStringArrayExtra("s2"));
		assertEquals(1, p.getStringArrayExtra("s3").length);
		// Ann has no record in known here, and i1 holds -1 for her line.
		assertArrayEquals(new int[]{-1}, p.getIntArrayExtra("i1"));
		assertEquals("Ann says: hi", spoken());
		Vector<WMessage> m = new DBAdapter<WMessage>(app, WMessage.class).open().get();
		assertEquals("Ann", m.get(0).name);
		assertEquals("hi", m.get(0).text);
		// The message sends last_chats_refresh but not message_posted while gtalker is not
		// running.
		assertNotNull(sent("ws.pomelo.shutapp.last_chats_refresh"));
		assertNull(sent("ws.pomelo.shutapp.message_posted"));

		// A known sender with language mute still gets a popup but is not spoken: the last spoken
		// text is still Ann's.
		known("Bob", null, "mute");
		post(app, false, "Bob", "none", "psst");
		assertEquals("Ann says: hi", spoken());
		assertNotNull(popup());

		ActivityManager.RunningServiceInfo gt = new ActivityManager.RunningServiceInfo();
		gt.service = new ComponentName("ws.pomelo.shutapp.gtalker", "ws.pomelo.shutapp.gtalker.GtalkerService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(asList(gt));
		// Resetting last_checked lets the running gtalker service be noticed. The loop then waits
		// at most 50 × 100 ms = 5 s for the service thread to set gt_running.
		ReflectionHelpers.setStaticField(Commands.class, "last_checked", 0L);
		for (int k = 0; k < 50 && !sp.getBoolean("gt_running", false); k++)
			Thread.sleep(100);
		post(app, false, "Cy", "none", "yo");
		// With gtalker running, no popup starts; the message goes out as message_posted, with the
		// sender in s1 and the text in s2.
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent f = sent("ws.pomelo.shutapp.message_posted");
		assertEquals("Cy", f.getStringExtra("s1"));
		assertEquals("yo", f.getStringExtra("s2"));
	}

	@Test
	public void parsesChatsGroupsAndExclusions() {
		// Cy is known with popup value 255; his line is dropped from the summary popup.
		known("Cy", 255, null);
		post(app, false, "WhatsApp", "none", "Ann: a1", "Cy: c1", "Bob: b1");
		Intent p = popup();
		// Order is the reverse of the posted lines, without Cy.
		assertArrayEquals(new String[]{"Bob", "Ann"}, p.getStringArrayExtra("s1"));
		assertArrayEquals(new String[]{"b1", "a1"}, p.getStringArrayExtra("s2"));

		post(app, false, "Cy", "none", "c2");
		// Cy's own later message starts no popup, and the store still holds a single WMessage.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, new DBAdapter<WMessage>(app, WMessage.class).open().get().size());

		// A Dan: d1 line under the title Fam shows as Dan @ Fam; the group is added to known with
		// _type 2 and a toast is shown.
		post(app, false, "Fam", "none", "Dan: d1");
		assertArrayEquals(new String[]{"Dan @ Fam"}, popup().getStringArrayExtra("s1"));
		assertTrue(ShadowToast.showedToast("Added new group among known @ Fam"));
		ws.pomelo.shutapp.Test g = known.get(new ws.pomelo.shutapp.Test("@ Fam"));
		assertEquals(2, (int) g._type);

		// With ordering 1 and the overlay type, no activity starts. The overlay lists Ann first,
		// and lay_attach has 6 children.
		sp.edit().putString("ordering", "1").putString("popup_type", "1").commit();
		post(app, false, "WhatsApp", "none", "Ann: a2", "Bob: b2");
		assertNull(shadowOf(app).getNextStartedActivity());
		ViewGroup rows = top(app).findViewById(R.id.lay_attach);
		assertEquals(6, rows.getChildCount());
		assertEquals("Ann", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.text1)).getText());

		sp.edit().putBoolean("enable_show_popup", false).putString("popup_type", "0").commit();
		// With the popup option off, a normal message shows nothing, but a sample one with the
		// test extra still opens the popup.
		post(app, false, "Eve", "none", "e1");
		assertNull(shadowOf(app).getNextStartedActivity());
		post(app, true, "Eve", "none", "e2");
		assertArrayEquals(new String[]{"e2"}, popup().getStringArrayExtra("s2"));
	}

	@Test
	public void limitsWithAndWithoutSell() {
		// After one popup, the Popup counter reads 249.
		post(app, false, "Ann", "none", "hi");
		popup();
		assertEquals(249, plugins.getInt("Popup", 0));
		// With the counter at zero, the next message shows no popup, only the donate toast.
		plugins.edit().putInt("Popup", 0).commit();
		post(app, false, "Ann", "none", "again");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("You have used Popup more than 250 times. Please, donate something to continue using it",
				ShadowToast.getTextOfLatestToast());

		// Turning the ttsap plugin on sets speak and leaves its counter at 49.
		Intent tts = new Intent("ws.pomelo.shutapp.plugins").putExtra("name", "ws.pomelo.shutapp.ttsap").putExtra("value", true);
		app.sendBroadcast(tts);
		idleMainLooper();
		assertTrue(sp.getBoolean("speak", false));
		assertEquals(49, plugins.getInt("ws.pomelo.shutapp.ttsap", 0));
		plugins.edit().putInt("ws.pomelo.shutapp.ttsap", 0).commit();
		// With its counter at zero, turning it off is refused: speak stays true and a donate toast
		// shows.
		app.sendBroadcast(new Intent(tts).putExtra("value", false));
		idleMainLooper();
		assertTrue(sp.getBoolean("speak", false));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("donate"));

		// With sell true, the limits no longer block anything. The off request goes through, and
		// the popup shows even at zero. Neither counter moves from zero.
		plugins.edit().putBoolean("sell", true).commit();
		app.sendBroadcast(new Intent(tts).putExtra("value", false));
		idleMainLooper();
		assertFalse(sp.getBoolean("speak", false));
		post(app, false, "Ann", "none", "paid");
		popup();
		assertEquals(0, plugins.getInt("Popup", -1));
		assertEquals(0, plugins.getInt("ws.pomelo.shutapp.ttsap", -1));
	}
}
