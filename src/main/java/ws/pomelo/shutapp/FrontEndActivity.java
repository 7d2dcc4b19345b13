/*
 * Acts as the main control panel, where each on/off button pair switches a feature, either by
 * broadcasting an intent built by PrefManager or by writing a boolean preference through a
 * broadcast. Because the activity registers as a shared-preference listener in onCreate, every
 * preference change calls updateViews, and so does onResume, so the buttons follow state that
 * other components set. onCreate also writes first-run defaults, hides the sections that resource
 * flags or stored options switch off, and starts ShutAppService. The hider_running field is
 * refreshed only in updateViews, and the chat button reads it to refuse while pattern protection
 * runs.
 */
package ws.pomelo.shutapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ws.pomelo.utils.Commands;
import ws.pomelo.utils.DBAdapter;
import ws.pomelo.utils.InetUtils;

public class FrontEndActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * One listener serves both pattern buttons, because the broadcast is a plain toggle and
	 * carries no on/off value.
	 */
	private View.OnClickListener pattern_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendBroadcast(PrefManager.prepareIntent("ws.pomelo.shutapp.hider.toggle"));
		}
	};
	private View.OnClickListener settings_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(FrontEndActivity.this, MainActivity.class);
			startActivity(i);
		}
	};
	private View.OnClickListener chat_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Chat history needs the notification-reading permission recorded under the
			// accessibility_auth key. Without it the user is sent to MainActivity to grant it.
			if (!sp.getBoolean(
					getString(R.string.accessibility_auth), false)) {
				Toast.makeText(
						FrontEndActivity.this,
						R.string.you_must_activate_read_notifications_setting_to_use_this_feature,
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(FrontEndActivity.this,
						MainActivity.class);
				startActivity(intent);
			} else if (hider_running) {
				Toast.makeText(FrontEndActivity.this, R.string.disable_pattern_protection_first, Toast.LENGTH_LONG).show();
			}
			else {
				Intent intent = PrefManager.prepareIntent("ws.pomelo.shutapp.last_chats");
				sendBroadcast(intent);
			}
		}
	};
	private View.OnClickListener spy_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendBroadcast(PrefManager.prepareIntent("ws.pomelo.shutapp.spy.toggle"));
		}
	};
	private View.OnClickListener keyb_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendBroadcast(PrefManager.prepareIntent("ws.pomelo.shutapp.keyboard.toggle"));
		}
	};
	private View.OnClickListener voice_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both voice buttons share this listener and the clicked view decides the value: the
			// on button sends true and the off button sends false.
			sendBroadcast(PrefManager.prepareBool("speak", v == btn_voice_on));
		}
	};
	private View.OnClickListener ghost_cb = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			Log.v("QQQ", " Stat: " + (v == btn_ghost_on));
			sendBroadcast(PrefManager.prepareBool("persistent_ghost", v == btn_ghost_on));
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			Log.v("ABA", "ABA1");
		}
	};
	private View.OnClickListener gtalk_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("LLL", "start??");
			// This toggle intent also carries which button was pressed, unlike the spy, keyboard
			// and run toggles.
			sendBroadcast(PrefManager.prepareIntent("ws.pomelo.shutapp.gtalker.toggle", v == btn_gtalk_on));
		}
	};
	private View.OnClickListener popup_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendBroadcast(PrefManager.prepareBool("enable_show_popup", v == btn_popup_on));
		}
	};
	private View.OnClickListener run_cb = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendBroadcast(PrefManager.prepareIntent("ws.pomelo.shutapp.run_status.toggle"));
		}
	};
	/**
	 * Each feature has an on button and an off button, and updateViews shows only one of each pair
	 * at a time.
	 */
	private ImageView btn_settings;
	private ImageView btn_chat;
	private ImageView btn_spy;
	private View btn_keyb_off;
	private View btn_keyb_on;
	private ImageView btn_voice_on;
	private ImageView btn_voice_off;
	private ImageView btn_ghost_on;
	private ImageView btn_ghost_off;
	private ImageView btn_gtalk_on;
	private ImageView btn_gtalk_off;
	private View btn_pattern_off;
	private View btn_pattern_on;
	private View btn_run_off;
	private View btn_run_on;
	private View btn_popup_on;
	private View btn_popup_off;

	private TextView tw_state_voice;
	private TextView tw_state_ghost;
	private TextView tw_state_gtalk;
	private TextView tw_state_run;
	private TextView tw_state_pattern;
	private SharedPreferences sp;
	private DBAdapter<WMessage> dba2;
	/**
	 * Cached by updateViews and read by chat_cb.
	 */
	private boolean hider_running;
	private TextView tw_state_popup;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_frontend);

		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The listener is registered here and removed only in onDestroy, so preference changes
		// redraw the panel even while the activity is paused.
		sp.registerOnSharedPreferenceChangeListener(this);

		btn_settings = (ImageView) findViewById(R.id.btn_menu);
		btn_chat = (ImageView) findViewById(R.id.btn_chat);
		btn_spy = (ImageView) findViewById(R.id.btn_spy_on);
		btn_voice_on = (ImageView) findViewById(R.id.btn_voice_on);
		btn_voice_off = (ImageView) findViewById(R.id.btn_voice_off);
		tw_state_voice = (TextView) findViewById(R.id.tw_state_voice);
		btn_ghost_off = (ImageView) findViewById(R.id.btn_ghost_off);
		btn_ghost_on = (ImageView) findViewById(R.id.btn_ghost_on);
		tw_state_ghost = (TextView) findViewById(R.id.tw_state_ghost);
		btn_gtalk_off = (ImageView) findViewById(R.id.btn_gtalk_off);
		btn_gtalk_on = (ImageView) findViewById(R.id.btn_gtalk_on);
		tw_state_gtalk = (TextView) findViewById(R.id.tw_state_gtalk);
		btn_run_off = findViewById(R.id.btn_run_off);
		btn_run_on = findViewById(R.id.btn_run_on);
		tw_state_run = (TextView) findViewById(R.id.tw_state_run);
		btn_pattern_off = findViewById(R.id.btn_pattern_off);
		btn_pattern_on = findViewById(R.id.btn_pattern_on);
		tw_state_pattern = (TextView) findViewById(R.id.tw_state_pattern);
		btn_popup_off = findViewById(R.id.btn_popup_off);
		btn_popup_on = findViewById(R.id.btn_popup_on);
		tw_state_popup = (TextView) findViewById(R.id.tw_state_popup);
		btn_keyb_off = findViewById(R.id.btn_keyb_off);
		btn_keyb_on = findViewById(R.id.btn_keyb_on);

		// first_exec defaults to true and is set false further down, so this block of defaults
		// runs on the first launch only.
		if (sp.getBoolean("first_exec", true)) {
			sp.edit().putBoolean("gtalk_option", false).commit();
			sp.edit().putBoolean("wa_launcher_ssbar", true).commit();
			sp.edit().putBoolean("startstop_ssbar", false).commit();
			sp.edit().putBoolean("popup_ssbar", false).commit();
			// This reads opt:ghost before it is overwritten with false below, so on the first run
			// ghost_ssbar is the ghost resource flag AND the existing opt:ghost value, which is
			// true if unset.
			sp.edit().putBoolean("ghost_ssbar", getResources().getBoolean(R.bool.ghost) && sp.getBoolean("opt:ghost", true)).commit();
			sp.edit().putBoolean("voice_ssbar", getResources().getBoolean(R.bool.voice)).commit();

			sp.edit().putBoolean("show_notif", true).commit();

			sp.edit().putBoolean("first_exec", false).commit();
			// From here on opt:ghost is false, so the ghost section checked further down stays
			// hidden unless something else sets it true.
			sp.edit().putBoolean("opt:ghost", false).commit();
			// Disables the ghost widget component. Any exception is swallowed so the first launch
			// continues.
			try {
				getPackageManager().setComponentEnabledSetting(
						new ComponentName(FrontEndActivity.this,
								GhostWidgetProvider.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
			} catch (Exception e) {
			}
		}

		// gtalk_option is written false on the first run, so this section stays hidden unless that
		// option is set elsewhere.
		if (!sp.getBoolean("gtalk_option", false)) {
			findViewById(R.id.lay_gtalk).setVisibility(View.GONE);
		}

		// The pattern section needs both the separate hider package installed and the pattern
		// resource flag set.
		if (!Commands.isPackageInstalled(this, "ws.pomelo.shutapp.hider") || !getResources().getBoolean(R.bool.pattern)) {
			findViewById(R.id.lay_pattern).setVisibility(View.GONE);
		}
		
		findViewById(R.id.lay_voice).setVisibility(getResources().getBoolean(R.bool.voice) ? View.VISIBLE : View.GONE);
		findViewById(R.id.lay_startstop).setVisibility(getResources().getBoolean(R.bool.startstop) ? View.VISIBLE :View.GONE);
		// The ghost section shows only when the ghost resource flag and opt:ghost are both true.
		findViewById(R.id.lay_ghost).setVisibility(!getResources().getBoolean(R.bool.ghost) || !sp.getBoolean("opt:ghost", true) ? View.GONE : View.VISIBLE);

		
		TextView tw  = (TextView) findViewById(R.id.tw_get_plugins);
		// The store-search link is wired only when the getplugins resource flag is on; otherwise
		// the text is hidden.
		if (getResources().getBoolean(R.bool.getplugins)) {
			tw.setClickable(true);

			tw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("https://play.google.com/store/search?q=pub%3aExample+Publisher"));
					// Opens the store page as a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		} else {
			tw.setVisibility(View.GONE);
		}

		// Runs on every creation; if the service is already running, startService just delivers
		// another start request to it.
		startService(new Intent(this, ShutAppService.class));
	}

	public static boolean isShutAppKeyboard(Context ctx) {
		// Matches by substring, so any default input method whose id contains "shutapp" counts.
		return Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD).contains("shutapp");
	}
	
	/**
	 * Reads every state first, then rebinds the listeners and sets which button of each pair is
	 * visible, so repeated calls are idempotent.
	 */
	void updateViews() {
		boolean ghost = sp.getBoolean("persistent_ghost", false);
		boolean voice = sp.getBoolean("speak", false);
		// The gtalk, run and pattern states come from running-service checks, not preferences, so
		// only a redraw picks up their changes.
		boolean gtalk = Commands.isServiceClassRunning(this,
				"ws.pomelo.shutapp.gtalker.GtalkerService");
		boolean wa_running = Commands.isServiceRunning(this, "com.whatsapp");
		hider_running = HiderManager.isRunning(this);
		boolean popup = sp.getBoolean("enable_show_popup", false);
		boolean keyb = isShutAppKeyboard(this); 

		btn_settings.setOnClickListener(settings_cb);
		btn_chat.setOnClickListener(chat_cb);
		btn_spy.setOnClickListener(spy_cb);
		btn_voice_on.setOnClickListener(voice_cb);
		btn_voice_off.setOnClickListener(voice_cb);
		// The on button is visible while the feature is off. For example, with voice false
		// btn_voice_on shows, and tapping it broadcasts speak=true.
		btn_voice_on.setVisibility(voice ? View.GONE : View.VISIBLE);
		btn_voice_off.setVisibility(voice ? View.VISIBLE : View.GONE);
		tw_state_voice.setText(voice ? getString(R.string.active) : getString(R.string.inactive));

		btn_ghost_off.setOnClickListener(ghost_cb);
		btn_ghost_on.setOnClickListener(ghost_cb);
		btn_ghost_on.setVisibility(ghost ? View.GONE : View.VISIBLE);
		btn_ghost_off.setVisibility(ghost ? View.VISIBLE : View.GONE);
		tw_state_ghost.setText(ghost ? getString(R.string.active) : getString(R.string.inactive));

		btn_gtalk_off.setOnClickListener(gtalk_cb);
		btn_gtalk_on.setOnClickListener(gtalk_cb);
		btn_gtalk_on.setVisibility(gtalk ? View.GONE : View.VISIBLE);
		btn_gtalk_off.setVisibility(gtalk ? View.VISIBLE : View.GONE);
		tw_state_gtalk.setText(gtalk ? getString(R.string.active)
				: getString(R.string.inactive));
		if (gtalk) {
			// While the service runs, the "active" text is then replaced by the IP address, looked
			// up off the main thread. "Address Unknown" is shown only if the lookup itself returns
			// that.
			new AsyncTask<Void, Void, Void>() {
				String s = "Address Unknown";
				@Override
				protected Void doInBackground(final Void... params) {
					// Runs in the background; onPostExecute then writes the result on the UI
					// thread.
					s = InetUtils.getIPAddress(true);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					tw_state_gtalk.setText(s);
				}
			}.execute();
		}

		btn_run_off.setOnClickListener(run_cb);
		btn_run_on.setOnClickListener(run_cb);
		// Here the pairing is reversed from the other features: btn_run_on is the one shown while
		// the watched service is running.
		btn_run_on.setVisibility(wa_running ? View.VISIBLE : View.GONE);
		btn_run_off.setVisibility(wa_running ? View.GONE : View.VISIBLE);
		tw_state_run.setText(wa_running ? getString(R.string.running_)
				: getString(R.string.stopped));

		btn_pattern_off.setOnClickListener(pattern_cb);
		btn_pattern_on.setOnClickListener(pattern_cb);
		btn_pattern_on.setVisibility(hider_running ? View.GONE
				: View.VISIBLE);
		btn_pattern_off.setVisibility(hider_running ? View.VISIBLE
				: View.GONE);
		tw_state_pattern.setText(hider_running ? getString(R.string.active)
				: getString(R.string.inactive));

		btn_popup_off.setOnClickListener(popup_cb);
		btn_popup_on.setOnClickListener(popup_cb);
		btn_popup_on.setVisibility(popup ? View.GONE
				: View.VISIBLE);
		btn_popup_off.setVisibility(popup ? View.VISIBLE
				: View.GONE);
		tw_state_popup.setText(popup ? getString(R.string.active)
				: getString(R.string.inactive));

		btn_keyb_off.setOnClickListener(keyb_cb);
		btn_keyb_on.setOnClickListener(keyb_cb);
		// The keyboard has no status text; whether the shutapp input method is the default decides
		// which button shows.
		btn_keyb_on.setVisibility(keyb ? View.GONE
				: View.VISIBLE);
		btn_keyb_off.setVisibility(!keyb ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		// Any key change redraws the whole panel, including the service checks.
		updateViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops preference callbacks from reaching the destroyed activity.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Service states can change while the activity is away without any preference change, so
		// the panel is redrawn on each resume.
		updateViews();
	}

}
