/*
 * On an UPDATE_WIDGET broadcast, builds one RemoteViews from layout widget and fills it in two
 * passes. configureLargeView sets which button layouts are visible from the ssbar preferences, and
 * setViews paints each on or off image and attaches each click broadcast. The result is then
 * pushed to every GhostWidgetProvider widget. Both passes are public and static, so the same
 * filling can serve the ongoing notification.
 */
package ws.pomelo.shutapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import ws.pomelo.utils.Commands;

/**
 * Fills layout widget, for the ongoing notification and the home-screen widgets. Each button sends
 * the same broadcast as its dashboard pair.
 */
public class WidgetIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored, so GhostWidgetProvider must pass exactly this action
		// string.
		if (!"ws.pomelo.action.UPDATE_WIDGET".equals(intent.getAction()))
			return;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		configureLargeView(context, views);
		setViews(context, views);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		// Every widget of this provider gets the same views in one call.
		awm.updateAppWidget(awm.getAppWidgetIds(new ComponentName(context, GhostWidgetProvider.class)), views);
	}

	/**
	 * Shows the buttons that the ssbar_pc settings ask for, with FrontEndActivity's first-run
	 * defaults.
	 */
	public static void configureLargeView(Context context, RemoteViews views) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The ghost button is shown by default only when both the R.bool.ghost resource and
		// opt:ghost (default true) are true; a stored ghost_ssbar value overrides that default.
		boolean ghost = context.getResources().getBoolean(R.bool.ghost) && sp.getBoolean("opt:ghost", true);
		show(views, R.id.w_wa_launcher_lay, sp.getBoolean("wa_launcher_ssbar", true));
		show(views, R.id.w_startstop_lay, sp.getBoolean("startstop_ssbar", false));
		show(views, R.id.w_popup_lay, sp.getBoolean("popup_ssbar", false));
		show(views, R.id.w_ghost_lay, sp.getBoolean("ghost_ssbar", ghost));
		// The voice button's default follows the R.bool.voice resource unless voice_ssbar has been
		// stored.
		show(views, R.id.w_voice_lay, sp.getBoolean("voice_ssbar", context.getResources().getBoolean(R.bool.voice)));
		show(views, R.id.w_gtalk_lay, sp.getBoolean("gtalk_ssbar", false));
	}

	private static void show(RemoteViews views, int id, boolean visible) {
		views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
	}

	public static void setViews(Context context, RemoteViews views) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The run and gtalk states come from running services checked through Commands; popup,
		// ghost and voice come from preferences.
		boolean wa_running = Commands.isServiceRunning(context, "com.whatsapp");
		boolean popup = sp.getBoolean(PrefManager.POPUP, false);
		boolean ghost = sp.getBoolean(PrefManager.GHOST, false);
		boolean voice = sp.getBoolean(PrefManager.VOICE, false);
		boolean gtalk = Commands.isServiceClassRunning(context, "ws.pomelo.shutapp.gtalker.GtalkerService");

		views.setImageViewResource(R.id.w_wa_launcher, R.drawable.ic_launcher_green);
		// The launcher button has no on or off image; it always shows the green icon set just
		// above.
		button(context, views, R.id.w_wa_launcher_lay, 0, PrefManager.prepareIntent(PrefManager.LAUNCH_WA));
		state(views, R.id.w_startstop, wa_running);
		button(context, views, R.id.w_startstop_lay, 1, PrefManager.prepareIntent(PrefManager.RUN_STATUS_TOGGLE));
		state(views, R.id.w_popup, popup);
		// Each toggle's intent carries the opposite of the current value, so a tap while on sends
		// off. The views must be rebuilt after every change, or the next tap sends the same value
		// again.
		button(context, views, R.id.w_popup_lay, 2, PrefManager.prepareBool(PrefManager.POPUP, !popup));
		state(views, R.id.w_ghost, ghost);
		button(context, views, R.id.w_ghost_lay, 3, PrefManager.prepareBool(PrefManager.GHOST, !ghost));
		state(views, R.id.w_voice, voice);
		button(context, views, R.id.w_voice_lay, 4, PrefManager.prepareBool(PrefManager.VOICE, !voice));
		state(views, R.id.w_gtalk, gtalk);
		button(context, views, R.id.w_gtalk_lay, 5, PrefManager.prepareIntent(PrefManager.GTALKER_TOGGLE, !gtalk));

		Intent app = new Intent(context, FrontEndActivity.class);
		// NEW_TASK is needed to start an activity from a context that is not an activity.
		app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.w_app, PendingIntent.getActivity(context, 6, app, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private static void state(RemoteViews views, int id, boolean on) {
		views.setImageViewResource(id, on ? R.drawable.btn_on : R.drawable.btn_off);
	}

	// Each button has its own request code: intents of the same action differ only in extras.
	private static void button(Context context, RemoteViews views, int id, int code, Intent intent) {
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
		// so a redraw swaps in the new toggle value.
		views.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
