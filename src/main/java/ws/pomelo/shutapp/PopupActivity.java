/*
 * Shows a borderless list of notification entries passed in the launching intent, plus three image
 * buttons that each close the popup after an action. The list rows come from parallel arrays in
 * extras s1, s2, s3 and i1, and a clicked row's position indexes back into names. When the
 * disable_keyguard preference is on, onCreate lifts the keyguard and onDestroy re-enables it, so
 * both depend on that same preference. The DBAdapter is opened at the end of onCreate and closed
 * in onDestroy, and button b1 uses it in between.
 */
package ws.pomelo.shutapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import ws.pomelo.utils.Commands;
import ws.pomelo.utils.DBAdapter;

public class PopupActivity extends ListActivity {

	/**
	 * Points at the most recently created popup; onDestroy clears it only if it still points at
	 * this instance, so an older popup closing never clears a newer one.
	 */
	public static Activity handle;

	private String[] names, details;

	private TextToSpeech talker;
	private SharedPreferences sp;
	private KeyguardManager.KeyguardLock keyguardLock;
	boolean is_fullscreen;
	private DBAdapter<WMessage> dbAdapter;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar
		is_fullscreen = this.getIntent().getBooleanExtra("is_fullscreen",
				false);
		handle = this;

		setContentView(R.layout.popup_main);
		final ImageView b0 = (ImageView) this.findViewById(R.id.b0);
		final ImageView b1 = (ImageView) this.findViewById(R.id.b1);
		final ImageView b2 = (ImageView) this.findViewById(R.id.b2);

		// KEYGUARD
		if (sp.getBoolean("disable_keyguard", false))
		{
			// Disables the keyguard and sets window flags so the popup turns the screen on and
			// appears over the lock screen.
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("ShutApp");
			keyguardLock.disableKeyguard();
			android.view.WindowManager.LayoutParams attr = this.getWindow()
					.getAttributes();
			attr.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			attr.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			this.getWindow().setAttributes(attr);
		}

		// getExtras() must be non-null here, so callers have to start this activity with these
		// extras; names keeps row order so a clicked position maps back to its entry.
		names = this.getIntent().getExtras().getStringArray("s1");
		details = this.getIntent().getExtras().getStringArray("s2");
		String[] dates = this.getIntent().getExtras().getStringArray("s3");
		int[] colors = this.getIntent().getExtras().getIntArray("i1");
		MyAdapter adapter = new MyAdapter(this, names, details, dates, null,
				colors);
		getListView().setAdapter(adapter);
		this.getListView()
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long id)
					{
						// finish() only schedules teardown, so names can still be read on the
						// following lines. A name containing " @ " opens the app in general
						// instead of a chat with that name.
						finish();
						String name = names[position];
						if (!name.contains(" @ "))
							Commands
									.openWhatsAppByName(
											getApplicationContext(), name);
						else
							Commands.launchWhatsApp(getApplicationContext());
					}

				});

		b0.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Sets the GHOST key through PrefManager's TYPE_BOOL broadcast, which stores it
				// without the auth check that the other keys need.
				sendBroadcast(PrefManager.prepareBool(PrefManager.GHOST, true));
				if (!sp.getBoolean("launch_wa_activation", true))
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.opening_whatsapp_in_2_seconds),
							Toast.LENGTH_SHORT).show();
					// With the launch_wa_activation preference off, data is switched off and the
					// app is launched two seconds later on a background thread, matching the delay
					// the toast announces.
					Commands.setDataEnabled(getApplicationContext(), false);
					new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							Commands.sleep(2000);
							Commands.launchWhatsApp(getApplicationContext());

						}
					}).start();
				}
				finish();
			}
		});
		b1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (is_fullscreen)
				{
					// Only the fullscreen popup clears stored messages; b2 makes the opposite
					// check and broadcasts the discard event only for the non-fullscreen popup.
					dbAdapter.delete(null);
				}
				finish();
			}
		});
		b2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!is_fullscreen)
				{
					Intent intent = new Intent("shutapp:popup:discarded");
					sendBroadcast(intent);
				}
				finish();

			}
		});

		// b0 stays visible only when both the ghost resource flag and the opt:ghost preference
		// (default true) are true.
		if (!this.getResources().getBoolean(R.bool.ghost)
				|| !sp.getBoolean("opt:ghost", true))
			b0.setVisibility(View.GONE);

		// Assigned after the listeners are set; the click listeners read this field only when
		// invoked, after onCreate has returned.
		dbAdapter = new DBAdapter<WMessage>(this, WMessage.class);
		dbAdapter.open();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Collapses the status bar each time the popup comes to the front.
		Commands.collapseStatusBar(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dbAdapter.close();
		if (handle == this)
			handle = null;
		if (sp.getBoolean("disable_keyguard", false))
			keyguardLock.reenableKeyguard();
	}
}
