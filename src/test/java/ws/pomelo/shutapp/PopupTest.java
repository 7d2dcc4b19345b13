/*
 * Checks the actions offered once a message reaches the user, in the popup activity, the overlay
 * window and the band overlay. setUp clears data, enables the popup and ghost options, registers a
 * fake contacts provider and a WhatsApp launcher, then starts ShutAppService; tearDown stops its
 * loop. post() from ShutAppServiceTest delivers a message, next() takes the next started activity,
 * and top() returns the newest window view. Every helper that opens a popup or an overlay posts
 * the same two-sender summary.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ws.pomelo.shutapp.ShutAppServiceTest.post;
import static ws.pomelo.shutapp.ShutAppServiceTest.top;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Columns are whatever projection the caller asked for, and each row carries a single
			// value, so only one-column queries match.
			MatrixCursor c = new MatrixCursor(p);
			if (a[0].equals("Ann"))
				c.addRow(new Object[]{"+49151"});
			if (a[0].equals("49151@s.whatsapp.net"))
				c.addRow(new Object[]{"7"});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		app = Host.device();
		ShutAppService.clearData();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// popup_type 0 selects the popup activity; the overlay tests switch it to 1.
		sp.edit().putBoolean("accessibility_auth", true).putBoolean("enable_show_popup", true)
				.putBoolean("opt:ghost", true).putString("popup_type", "0").commit();
		// Registered under the com.android.contacts authority, so contact queries reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.whatsapp";
		ri.activityInfo.name = "com.whatsapp.Main";
		// Resolves the WhatsApp launcher intent to com.whatsapp.Main, which assertWhatsApp
		// expects.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, ri);
		// Started after the preferences and providers above are in place.
		Host.service();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertChat(Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Contacts returns data row 7 for Ann's number, so the chat opened is Ann's.
		assertEquals("content://com.android.contacts/data/7", i.getDataString());
	}

	private void assertWhatsApp(Intent i) {
		assertEquals("com.whatsapp.Main", i.getComponent().getClassName());
	}

	private Activity popup() {
		// A WhatsApp summary with a direct line from Ann and a group line from Dan in Fam.
		post(app, false, "WhatsApp", "none", "Ann: a1", "Dan @ Fam: d1");
		return Robolectric.buildActivity(PopupActivity.class, next()).setup().get();
	}

	/**
	 * Clicks the item using the row's own view, with the row index as both position and id.
	 */
	static void clickRow(Activity a, int row) {
		ListView l = a.findViewById(android.R.id.list);
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
	}

	@Test
	public void popupActions() {
		Activity a = popup();
		// Row 1, Ann's line, opens her chat and finishes the popup; row 0, the group line,
		// launches WhatsApp.
		clickRow(a, 1);
		assertTrue(a.isFinishing());
		assertChat(next());
		clickRow(popup(), 0);
		assertWhatsApp(next());

		a = popup();
		a.findViewById(R.id.b1).performClick();
		assertTrue(a.isFinishing());

		a = popup();
		// After b2, reposting Ann: a1 together with Bob: b1 shows only Bob, so lines seen before
		// b2 do not come back.
		a.findViewById(R.id.b2).performClick();
		post(app, false, "WhatsApp", "none", "Ann: a1", "Bob: b1");
		assertArrayEquals(new String[]{"Bob"}, next().getStringArrayExtra("s1"));

		a = popup();
		// b0 sets persistent_ghost; the change lands only after the main looper runs.
		a.findViewById(R.id.b0).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(sp.getBoolean("persistent_ghost", false));
		assertTrue(a.isFinishing());
	}

	private View overlay() {
		// popup_type 1 shows the message as a window instead of an activity.
		sp.edit().putString("popup_type", "1").commit();
		post(app, false, "WhatsApp", "none", "Ann: a1", "Dan @ Fam: d1");
		return top(app);
	}

	@Test
	public void overlayActions() {
		// Child 2 opens Ann's chat and child 0 launches WhatsApp, the same targets as popup rows 1
		// and 0.
		ViewGroup rows = overlay().findViewById(R.id.lay_attach);
		rows.getChildAt(2).performClick();
		// Opening a chat removes the overlay window.
		assertNull(top(app));
		assertChat(next());
		rows = overlay().findViewById(R.id.lay_attach);
		rows.getChildAt(0).performClick();
		assertWhatsApp(next());

		overlay().findViewById(R.id.b1).performClick();
		assertNull(top(app));

		overlay().findViewById(R.id.b2).performClick();
		assertNull(top(app));
		post(app, false, "WhatsApp", "none", "Ann: a1", "Bob: b1");
		// After b2, only Bob's line is shown, which gives lay_attach two children.
		assertEquals(2, ((ViewGroup) top(app).findViewById(R.id.lay_attach)).getChildCount());

		overlay().findViewById(R.id.b0).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNull(top(app));
		assertTrue(sp.getBoolean("persistent_ghost", false));
	}

	@Test
	public void bandOverlay() {
		// A plain message first gives the spy screen a1 to show; next() discards the popup it
		// starts.
		post(app, false, "Ann", "none", "a1");
		next();
		// The band broadcast with value true adds the band window; value false, sent at the end,
		// removes it.
		app.sendBroadcast(new Intent("ws.pomelo.shutapp.band").putExtra("value", true));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		View band = top(app);
		assertNotNull(band.findViewById(R.id.b0));
		// b0 starts SpyActivity, which forwards to a full-screen popup of the stored text.
		band.findViewById(R.id.b0).performClick();
		Intent spy = next();
		assertEquals(SpyActivity.class.getName(), spy.getComponent().getClassName());
		Robolectric.buildActivity(SpyActivity.class, spy).create();
		Intent full = next();
		assertTrue(full.getBooleanExtra("is_fullscreen", false));
		assertArrayEquals(new String[]{"a1"}, full.getStringArrayExtra("s2"));

		// b2 acts as it does on the popup: the window closes and lines seen before are not shown
		// again.
		band.findViewById(R.id.b2).performClick();
		assertNull(top(app));
		post(app, false, "WhatsApp", "none", "Ann: a1", "Bob: b1");
		assertArrayEquals(new String[]{"Bob"}, next().getStringArrayExtra("s1"));

		app.sendBroadcast(new Intent("ws.pomelo.shutapp.band").putExtra("value", true));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNotNull(top(app));
		app.sendBroadcast(new Intent("ws.pomelo.shutapp.band").putExtra("value", false));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNull(top(app));
	}
}
