/*
 * Checks that the per-sender settings screen changes how later messages from that sender are shown
 * and spoken. A service starts with popups and speech on, and two senders post messages. The front
 * end's spy button then opens UserPref listing both senders. Dialog choices on a row are then
 * checked through the next popup intent, the last spoken text and the row's summary. The helpers
 * read the fields app and prefs, so the test must set them before calling choose or popup.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ws.pomelo.shutapp.PopupTest.clickRow;
import static ws.pomelo.shutapp.ShutAppServiceTest.post;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class UserPrefTest {

	/**
	 * Set by the test before popup is called, since popup posts through it.
	 */
	private Application app;
	/**
	 * The UserPref screen that choose clicks on; set once the spy button has opened it.
	 */
	private Activity prefs;

	@After
	public void tearDown() {
		// Runs after every test, pass or fail, so Host is stopped even when an assertion throws.
		Host.stop();
	}

	/**
	 * Opens the dialog of the second listed sender and picks one item in it; item 2 opens a
	 * further dialog, which the caller then answers itself.
	 */
	private void choose(int item) {
		clickRow(prefs, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private Intent popup(String... lines) {
		// Returns the next activity started after posting, which is the popup intent when one is
		// shown.
		post(app, false, lines);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Reads the text from whichever TextToSpeech instance was created last, so a muted sender
	 * leaves the previous text in place.
	 */
	private String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	@Test
	public void perSenderSettings() {
		app = Host.device();
		ShutAppService.clearData();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accessibility_auth", true)
				.putBoolean("enable_show_popup", true).putString("popup_type", "0").putBoolean("speak", true).commit();
		Host.service();
		// A group message whose line carries the author; the list shows its title with an "@ "
		// prefix, ahead of the plain sender posted next.
		popup("Fam", "none", "Dan: d1");
		popup("Ann", "none", "hi");
		Robolectric.buildActivity(FrontEndActivity.class).setup().get().findViewById(R.id.btn_spy_on).performClick();
		// Lets the work posted by the click run, so the start of UserPref is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(UserPref.class.getName(), i.getComponent().getClassName());
		prefs = Robolectric.buildActivity(UserPref.class, i).setup().get();
		ListView l = prefs.findViewById(android.R.id.list);
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("@ Fam", l.getAdapter().getItem(0));
		assertEquals("Ann", l.getAdapter().getItem(1));

		choose(2);
		// The nested dialog sets the sender's color: the next popup's i1 extra holds red, and
		// speech still reads the message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertArrayEquals(new int[]{Color.RED}, popup("Ann", "none", "c").getIntArrayExtra("i1"));
		assertEquals("c", spoken());

		choose(1);
		// After item 1, the popup still opens but the spoken text stays "c", so only the voice is
		// muted.
		assertNotNull(popup("Ann", "none", "m"));
		assertEquals("c", spoken());

		choose(0);
		popup("Bob", "none", "y");
		// After item 0, a combined message that names both senders lists only the other one in s1,
		// so this sender's popups are off.
		assertArrayEquals(new String[]{"Bob"}, popup("WhatsApp", "none", "Ann: x", "Bob: y").getStringArrayExtra("s1"));

		clickRow(prefs, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The group row is muted the same way: the spoken text stays at the last one from the
		// other sender.
		popup("Fam", "none", "Dan: d2");
		assertEquals("y", spoken());

		View row = l.getAdapter().getView(1, null, l);
		TextView t2 = row.findViewById(R.id.text2);
		// The row summary joins both settings and takes the color chosen earlier.
		assertEquals("Popups off, Voice muted", t2.getText().toString());
		assertEquals(Color.RED, t2.getCurrentTextColor());
	}
}
