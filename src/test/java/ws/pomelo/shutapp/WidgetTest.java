/*
 * Checks that the ongoing notification with id 100 and the home screen widget show only the
 * buttons enabled by the *_ssbar preferences. It also checks that their on/off images follow the
 * preference state, including after a tap on the voice button. Updates arrive asynchronously, so
 * each check polls with await. The helper bar() rebuilds the notification's view on each poll and
 * leaves the last result in the fields bar and notification.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ws.pomelo.shutapp.GhostModeTest.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Written by the assignment inside the await at 145; the checks that follow read the view from
	 * the last successful poll.
	 */
	private View bar;
	/**
	 * Set as a side effect of every bar() call; it is read only after an await has seen a non-null
	 * view.
	 */
	private Notification notification;

	@Test
	public void barAndWidgetShowChosenButtonsWithStates() throws Exception {
		Application app = Host.device();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().putBoolean("wa_launcher_ssbar", false).putBoolean("startstop_ssbar", true)
				.putBoolean("popup_ssbar", true).putBoolean("ghost_ssbar", false).putBoolean("gtalk_ssbar", true)
				.putBoolean(app.getString(R.string.accessibility_auth), true).commit();
		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		int widget = awm.createWidget(GhostWidgetProvider.class, R.layout.widget);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.service();
		// The popup preference is not set yet, so the bar first shows the popup button as off.
		await(() -> image(bar(app, nm), R.id.w_popup) == R.drawable.btn_off);

		sp.edit().putBoolean("enable_show_popup", true).commit();
		// Setting the preference must redraw the bar; the poll keeps both fields pointing at the
		// redrawn view.
		await(() -> image(bar = bar(app, nm), R.id.w_popup) == R.drawable.btn_on);
		int[] lays = {R.id.w_wa_launcher_lay, R.id.w_startstop_lay, R.id.w_popup_lay, R.id.w_ghost_lay,
				R.id.w_voice_lay, R.id.w_gtalk_lay};
		// Launcher and ghost are switched off in the preferences and hidden. The voice button has
		// no *_ssbar preference here and is still shown.
		int[] shown = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
		for (int i = 0; i < lays.length; i++)
			assertEquals(shown[i], bar.findViewById(lays[i]).getVisibility());
		assertEquals(R.drawable.btn_off, image(bar, R.id.w_voice));
		// The widget shows the same voice state as the bar.
		assertEquals(R.drawable.btn_off, image(awm.getViewFor(widget), R.id.w_voice));
		// The bar notification must be ongoing.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		bar.findViewById(R.id.w_voice_lay).performClick();
		// The click updates the speak preference once the main looper has run. The images of the
		// bar and widget follow later, hence the awaits.
		ShadowLooper.idleMainLooper();
		assertTrue(sp.getBoolean("speak", false));
		await(() -> image(bar(app, nm), R.id.w_voice) == R.drawable.btn_on);
		await(() -> image(awm.getViewFor(widget), R.id.w_voice) == R.drawable.btn_on);
	}

	// The loop cancels and posts id 100 again on each change: null while it is away.
	private View bar(Application app, NotificationManager nm) {
		notification = shadowOf(nm).getNotification(100);
		// Inflates the RemoteViews into a fresh parent so its images can be inspected.
		return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
	}

	private static int image(View root, int id) {
		// Returns 0 for a missing view, so an await keeps polling until the notification is back.
		// Otherwise it returns the resource id the image's drawable was built from.
		return root == null ? 0 : shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
