/*
 * Feeds notifications to the two readers, the accessibility NotificationService and the listener
 * NLSService, and checks the broadcasts they send. posted() filters the application's broadcasts
 * down to the posted action. event() wraps a Notification in an accessibility event, and sbn()
 * wraps one in a StatusBarNotification. Only com.whatsapp notifications produce broadcasts. Each
 * carries a text list of the title, a none entry and the message lines.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannedString;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationReadersTest {

	/**
	 * Initialised per test instance, inside the Robolectric environment the runner sets up.
	 */
	private final Application app = Host.device();

	private List<Intent> posted() {
		List<Intent> l = shadowOf(app).getBroadcastIntents();
		// Drops every other action, so the counts below reflect only posted broadcasts.
		l.removeIf(i -> !"shutapp:whatsapp:notif:posted".equals(i.getAction()));
		return l;
	}

	private void event(NotificationService s, String pkg, Notification n) {
		// The reader gets the package name to filter on and the Notification as the event's
		// parcelable data.
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setParcelableData(n);
		s.onAccessibilityEvent(e);
	}

	@Test
	public void accessibilityServiceBroadcastsWhatsAppLines() {
		NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
		Notification n = new Notification();
		n.extras.putString(Notification.EXTRA_TITLE, "Ann");
		// Inbox-style lines: both entries follow the title and none in a single broadcast.
		n.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"hi", "there"});
		event(s, "com.other", n);
		assertTrue(posted().isEmpty());
		event(s, "com.whatsapp", n);
		Notification one = new Notification();
		one.extras.putString(Notification.EXTRA_TITLE, "Bob");
		one.extras.putString(Notification.EXTRA_TEXT, "yo");
		event(s, "com.whatsapp", one);
		Notification styled = new Notification();
		// SpannedString values must come out as their plain text.
		styled.extras.putCharSequence(Notification.EXTRA_TITLE, new SpannedString("Cy"));
		styled.extras.putCharSequence(Notification.EXTRA_TEXT, new SpannedString("ok"));
		event(s, "com.whatsapp", styled);
		List<Intent> l = posted();
		// Three broadcasts: the com.other event added none.
		assertEquals(3, l.size());
		assertEquals(Arrays.asList("Ann", "none", "hi", "there"), l.get(0).getStringArrayListExtra("text"));
		assertEquals(Arrays.asList("Bob", "none", "yo"), l.get(1).getStringArrayListExtra("text"));
		assertEquals(Arrays.asList("Cy", "none", "ok"), l.get(2).getStringArrayListExtra("text"));
	}

	@SuppressWarnings("deprecation")
	private StatusBarNotification sbn(String pkg) {
		Notification n = new Notification();
		// The notification has only a RemoteViews with text1 set and no extras; the test checks
		// only that some text list is sent.
		n.contentView = new RemoteViews(app.getPackageName(), R.layout.myadapter_main_list);
		n.contentView.setTextViewText(R.id.text1, "Ann");
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
	}

	@Test
	public void listenerBroadcastsForWhatsAppOnlyWhenAllowed() {
		NLSService s = Robolectric.buildService(NLSService.class).create().get();
		s.onNotificationPosted(sbn("com.other"));
		assertTrue(posted().isEmpty());
		s.onNotificationPosted(sbn("com.whatsapp"));
		assertEquals(1, posted().size());
		assertNotNull(posted().get(0).getStringArrayListExtra("text"));
		// With accessibility_auth false in preferences, the listener sends nothing more, so the
		// count stays at one.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.accessibility_auth), false).commit();
		s.onNotificationPosted(sbn("com.whatsapp"));
		assertEquals(1, posted().size());
	}
}
