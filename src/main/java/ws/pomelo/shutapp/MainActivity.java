package ws.pomelo.shutapp;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Vector;

import ws.pomelo.utils.Commands;

public class MainActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener
{

	private SharedPreferences sp;
	private PreferenceCategory gtalk_settings;
	private Preference hider;
	protected boolean keep_running = true;
	Vector<String> names = new Vector<String>();
	Vector<String> numbers = new Vector<String>();
	Vector<String> groups = new Vector<String>();
	Vector<String> imgs = new Vector<String>();
	ActivityManager am;
	private CheckBoxPreference acc_auth;
	private Preference acc_access;
	private boolean paused=true;
	private PreferenceCategory ssbar_pc;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		am=(ActivityManager) getSystemService(ACTIVITY_SERVICE);
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen ps = (PreferenceScreen) findPreference("pscreen");
		ssbar_pc = (PreferenceCategory) findPreference("ssbar_pc");
        if(!sp.getBoolean("gtalk_option",false)){
        	ps.removePreference(findPreference("gtalk_settings"));
        	ssbar_pc.removePreference(findPreference("gtalk_ssbar"));
		}

        //remove items if apk not supported
        
		if (!getResources().getBoolean(R.bool.voice)) {
			ssbar_pc.removePreference( findPreference("voice_ssbar"));
			ps.removePreference(findPreference("voice_pc"));
		}
			
		if (!getResources().getBoolean(R.bool.startstop))
			ssbar_pc.removePreference( findPreference("startstop_ssbar"));
		
		if (!getResources().getBoolean(R.bool.ghost) || ! sp.getBoolean("opt:ghost", true)) {
			ps.removePreference(findPreference("ghost_pc"));
			ssbar_pc.removePreference(findPreference("ghost_ssbar"));
		}
			
		if (!getResources().getBoolean(R.bool.shortcut))
			ps.removePreference( findPreference("shortcut_settings"));
		if (!getResources().getBoolean(R.bool.help_translating))
			ps.removePreference( findPreference("help_translating"));
		managePlugins();
	}
	
	@Override
	protected void onResume ()
	{
	    super.onResume();
		acc_auth = (CheckBoxPreference) findPreference(getString(R.string.accessibility_auth));
		acc_access =  findPreference("acc");
		Preference force_popup = findPreference("force_popup");
		force_popup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
        		Intent i=PrefManager.prepareIntent("shutapp:whatsapp:notif:posted");
    			ArrayList<String> text = new ArrayList<String>();
    			text.add("Sample Sender");
    			text.add("");
    			text.add(MainActivity.this.getString(R.string.welcome_to_shutapp_));
    			i.putStringArrayListExtra("text", text);
    			i.putExtra("test", true);
            	MainActivity.this.sendBroadcast(i);
        		return false;
			}
		});
		
		
		sp.registerOnSharedPreferenceChangeListener(MainActivity.this);
		//verify if permission to read WhatsApp notifications has been revoked
		if (!Commands.isAccessibilityEnabled(this, getPackageName()+"/ws.pomelo.shutapp.NotificationService")){
			acc_auth.setChecked(false);
			PrefManager.unset(this, "gtalk");
			PrefManager.unset(this, "enable_show_popup");
			PrefManager.unset(this, "speak");
		}
		paused = false;
	}
	
	protected void onPause() {
		super.onPause();
		paused = true;
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}	

	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
		//verify if accessibility access has been granted
		if (key.equals(getString(R.string.accessibility_auth))){
			if (!Commands.isAccessibilityEnabled(this, getPackageName()+"/ws.pomelo.shutapp.NotificationService") && sp.getBoolean(getString(R.string.accessibility_auth), false)){
				final Intent i=new Intent(MainActivity.this, InfoActivity.class);
				i.putExtra("type", InfoActivity.INFO_NOTIF_ACCESS);
				startActivity(i);
			}
			if (!acc_auth.isChecked()){
				PrefManager.unset(this, "gtalk");
				PrefManager.unset(this, "enable_show_popup");
				PrefManager.unset(this, "speak");
			}
		}
	};
		
		
	void managePlugins(){

		Preference donation;
		donation = new Preference(this);
		donation.setTitle(R.string.donate);
		donation.setSummary(R.string.help_the_developing_donating_to_the_authors);
		Intent intent1 = new Intent(this, BillingActivity.class);
		donation.setIntent(intent1);
		PreferenceCategory donate = (PreferenceCategory) findPreference("donate");
		donate.addPreference(donation);		
		
		if (getResources().getBoolean(R.bool.voice) && Commands.isPackageInstalled(this, "ws.pomelo.shutapp.ttsap")){
			Preference triggers;
			triggers = new Preference(this);
			triggers.setTitle("Triggers");
			triggers.setSummary("Setup triggers to activate TTS");
			Intent intent = new Intent("ws.pomelo.shutapp.ttsap.SETTINGS");
			triggers.setIntent(intent);
			PreferenceCategory prefCat = (PreferenceCategory) findPreference("voice_pc");
			prefCat.addPreference(triggers);	
		}
		if (getResources().getBoolean(R.bool.ghost) && sp.getBoolean("opt:ghost", true) && Commands.isPackageInstalled(this, "ws.pomelo.shutapp.ghap")){
			Preference triggers;
			triggers = new Preference(this);
			triggers.setTitle("Triggers");
			triggers.setSummary("Setup triggers to activate Ghost mode");
			Intent intent = new Intent("ws.pomelo.shutapp.ghap.SETTINGS");
			triggers.setIntent(intent);
			PreferenceCategory prefCat = (PreferenceCategory) findPreference("ghost_pc");
			prefCat.addPreference(triggers);	
		}
	}

}
