/*
 * Follows the chat button from the home screen to the popup that lists stored messages. Two
 * messages go to a running ShutAppService. FrontEndActivity then starts UserList, which forwards
 * to a full-screen popup with the newest message first. Closing with b1 empties the stored
 * messages, and a later UserList shows a single placeholder row.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ws.pomelo.shutapp.ShutAppServiceTest.post;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ws.pomelo.utils.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class LastChatsTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void chatButtonListsStoredMessages() {
		Application app = Host.device();
		// Clears stored service data, so only this test's two messages are counted.
		ShutAppService.clearData();
		// Set before Host.service(), so the service starts with it already on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accessibility_auth", true).commit();
		Host.service();
		post(app, false, "Ann", "none", "hi");
		post(app, false, "Bob", "none", "yo");
		Activity home = Robolectric.buildActivity(FrontEndActivity.class).setup().get();
		home.findViewById(R.id.btn_chat).performClick();
		// The click's work is queued on the main looper; idling it lets the next activity start.
		ShadowLooper.idleMainLooper();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(UserList.class.getName(), list.getComponent().getClassName());
		Robolectric.buildActivity(UserList.class, list).create();
		Intent full = shadowOf(app).getNextStartedActivity();
		assertTrue(full.getBooleanExtra("is_fullscreen", false));
		// Newest first: Bob was posted after Ann.
		assertArrayEquals(new String[]{"Bob", "Ann"}, full.getStringArrayExtra("s1"));
		assertArrayEquals(new String[]{"yo", "hi"}, full.getStringArrayExtra("s2"));
		// s3 and i1 hold one entry per message, like s1 and s2.
		assertEquals(2, full.getStringArrayExtra("s3").length);
		assertEquals(2, full.getIntArrayExtra("i1").length);

		Activity popup = Robolectric.buildActivity(PopupActivity.class, full).setup().get();
		ListView l = popup.findViewById(android.R.id.list);
		assertEquals("Bob", l.getAdapter().getItem(0));
		popup.findViewById(R.id.b1).performClick();
		assertTrue(popup.isFinishing());
		// After b1, the WMessage store is empty.
		assertTrue(new DBAdapter<WMessage>(app, WMessage.class).open().get().isEmpty());

		// Built with no intent once the store is empty, UserList sends one row titled WhatsApp
		// with the no-recent-messages text.
		Robolectric.buildActivity(UserList.class).create();
		full = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(new String[]{"WhatsApp"}, full.getStringArrayExtra("s1"));
		assertArrayEquals(new String[]{app.getString(R.string.no_recent_messages)}, full.getStringArrayExtra("s2"));
	}
}
