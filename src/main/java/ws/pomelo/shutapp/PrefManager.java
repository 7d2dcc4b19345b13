/*
 * Receives the app's own control broadcasts and turns each one into a preference write, an
 * activity launch or a broadcast to a companion package. registerAll subscribes this one receiver
 * to eight actions on the service, and onReceive dispatches on the intent action through an
 * if/else chain. prepareBool and prepareIntent build the intents that senders use, and the
 * TYPE_BOOL branch reads back the "name" and "value" extras that prepareBool writes. All
 * preference access goes through the default SharedPreferences with synchronous commit().
 */
package ws.pomelo.shutapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ws.pomelo.utils.Commands;

public class PrefManager extends BroadcastReceiver {

	public static final String STOP_REQ = "stop_req";
	public static final String PATTERN_REQ = "pattern_req";

	/**
	 * Increments the FAKE counter by one and treats a missing value as 0, so the first call stores
	 * 1 and every later call changes the stored value.
	 */
	public void touch(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(PrefManager.FAKE, sp.getInt(PrefManager.FAKE, 0) + 1)
				.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("QQQ", " RECEIVED");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Runs before the action is checked, so the status bar collapses even for a TYPE_BOOL
		// broadcast whose name is then ignored.
		Commands.collapseStatusBar(context);

		if (intent.getAction().equals(PrefManager.TYPE_BOOL)) {
			String name = intent.getStringExtra("name");
			// Only the four known keys can be written this way; a broadcast with any other name is
			// dropped and sets no preference.
			if (!GHOST.equals(name) && !GTALK.equals(name) && !VOICE.equals(name) && !POPUP.equals(name))
				return;
			// GTALK, VOICE and POPUP need the accessibility_auth preference to be set. Without it
			// the user sees a toast, MainActivity opens and nothing is stored. GHOST skips this
			// check.
			if ((name.equals(GTALK) || name.equals(VOICE) || name
					.equals(POPUP))
					&& !sp.getBoolean(context
							.getString(R.string.accessibility_auth), false)) {
				Toast.makeText(
						context,
						R.string.you_must_activate_read_notifications_setting_to_use_this_feature,
						Toast.LENGTH_SHORT).show();
				Intent settings = new Intent(context, MainActivity.class);
				settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(settings);
				return;
			}
			// A missing "value" extra writes false. Example: prepareBool(GHOST, true) arrives here
			// and stores persistent_ghost = true.
			boolean value = intent.getBooleanExtra("value", false);
			sp.edit().putBoolean(name, value).commit();
		} else if (intent.getAction().equals(PrefManager.HIDER_TOGGLE)) {
			HiderManager.toggle(context);
		} else if (intent.getAction().equals(PrefManager.KEYBOARD_TOGGLE)) {
			Commands.changeInputMethod(context);
		} else if (intent.getAction().equals(PrefManager.LAUNCH_WA)) {
			Intent info = new Intent(context, InfoActivity.class);
			info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			info.putExtra("type", InfoActivity.LAUNCH_WHATSAPP);
			context.startActivity(info);
		} else if (intent.getAction().equals(PrefManager.RUN_STATUS_TOGGLE)) {
			// Shows the details screen or launches the app, depending on whether
			// Commands.isServiceRunning reports a service of that package running.
			if (Commands.isServiceRunning(context, "com.whatsapp"))
				Commands.detailsWhatsApp(context);
			else
				Commands.launchWhatsApp(context);
		} else if (intent.getAction().equals(PrefManager.GTALKER_TOGGLE)) {
			// The order matters here. A missing companion package opens its store listing, then
			// the auth check runs, and only after that does the value extra choose the start or
			// stop broadcast.
			if (!Commands.isPackageInstalled(context,
					"ws.pomelo.shutapp.gtalker")) {
				Intent intentWM = new Intent(Intent.ACTION_VIEW);
				// With this tag, uri is used to open Play app
				intentWM.setData(Uri
						.parse("market://details?id=ws.pomelo.shutapp.gtalker"));
				intentWM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentWM);
			} else if (!sp.getBoolean(context
					.getString(R.string.accessibility_auth), false)) {
				Toast.makeText(
						context,
						R.string.you_must_activate_read_notifications_setting_to_use_this_feature,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (intent.getBooleanExtra("value", false)) {
				Intent toggleGtalker = new Intent("ws.pomelo.shutapp.gtalker.start");
				context.sendBroadcast(toggleGtalker);
			} else {
				Intent toggleGtalker = new Intent("ws.pomelo.shutapp.gtalker.stop");
				context.sendBroadcast(toggleGtalker);
			}
		} else if (intent.getAction().equals(PrefManager.SPY)) {
			Intent info = new Intent(context, UserPref.class);
			info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			info.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(info);
		} else if (intent.getAction().equals(PrefManager.LAST_CHATS)) {

			Intent list = new Intent(context, UserList.class);
			list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(list);
		}
	}

	/**
	 * Pairs with the TYPE_BOOL branch of onReceive: the key goes in "name" and the flag in
	 * "value".
	 */
	public static Intent prepareBool(String key, boolean value) {
		return (new Intent(TYPE_BOOL)).putExtra("name", key).putExtra("value",
				value);
	}

	public static boolean getBool(SharedPreferences sp, String name,
			boolean defaultValue) {
		return sp.getBoolean(name, defaultValue);
	}

	public static Intent prepareIntent(String action) {
		return new Intent(action);
	}

	public static Intent prepareIntent(String action, boolean value) {
		return new Intent(action).putExtra("value", value);
	}

	/**
	 * Writes false instead of removing the key, so later reads get false and not their own
	 * default.
	 */
	public static void unset(Context c, String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(c);
		sp.edit().putBoolean(key, false).commit();
	}

	public static final String TYPE_BOOL = "ws.pomelo.pref.boolean";
	public static final String HIDER_TOGGLE = "ws.pomelo.shutapp.hider.toggle";
	public static final String KEYBOARD_TOGGLE = "ws.pomelo.shutapp.keyboard.toggle";
	public static final String RUN_STATUS_TOGGLE = "ws.pomelo.shutapp.run_status.toggle";
	public static final String GTALKER_TOGGLE = "ws.pomelo.shutapp.gtalker.toggle";
	public static final String LAUNCH_WA = "ws.pomelo.shutapp.run_wa";
	public static final String SPY = "ws.pomelo.shutapp.spy.toggle";
	protected static final String LAST_CHATS = "ws.pomelo.shutapp.last_chats";

	/**
	 * Keys that the TYPE_BOOL branch accepts are VOICE, GHOST, GTALK and POPUP; FAKE, WA_RUNNING
	 * and HR_RUNNING are not among them and can't be set through that branch.
	 */
	public static final String VOICE = "speak";
	public static final String GHOST = "persistent_ghost";
	public static final String GTALK = "gtalk";
	public static final String POPUP = "enable_show_popup";
	public static final String FAKE = "fake";
	public static final String WA_RUNNING = "wa_running";
	public static final String HR_RUNNING = "hr_running";

	protected static final String MESSAGE_POSTED = "shutapp:whatsapp:notif:posted";

	/**
	 * Registers the same instance once per action. STOP_REQ, PATTERN_REQ and MESSAGE_POSTED get no
	 * filter here, so registerAll does not subscribe this receiver to them.
	 */
	public void registerAll(ShutAppService shutAppService) {
		shutAppService.registerReceiver(this, new IntentFilter(TYPE_BOOL));
		shutAppService.registerReceiver(this, new IntentFilter(HIDER_TOGGLE));
		shutAppService.registerReceiver(this, new IntentFilter(
				KEYBOARD_TOGGLE));
		shutAppService.registerReceiver(this, new IntentFilter(
				RUN_STATUS_TOGGLE));
		shutAppService.registerReceiver(this, new IntentFilter(LAUNCH_WA));
		shutAppService.registerReceiver(this, new IntentFilter(GTALKER_TOGGLE));
		shutAppService.registerReceiver(this, new IntentFilter(SPY));
		shutAppService.registerReceiver(this, new IntentFilter(LAST_CHATS));
	}

}
