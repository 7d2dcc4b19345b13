package ws.pomelo.shutapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import ws.pomelo.utils.Commands;

public class InfoActivity extends Activity{

	public static final int INFO_SHORTCUT = 4;
	static final int LAUNCH_WHATSAPP = 3;
	static final int PLEASE_DONATE = 13;
	static final int INFO_NOTIF_ACCESS = 5;
	private static SharedPreferences sp;

	void createShortcutIcon(Context ctx) {
		Intent shortcutIntent = new Intent(ctx, InfoActivity.class); // Intent
																		// che
																		// verrà
																		// lanciato
																		// dopo
																		// aver
																		// cliccato
																		// sul
																		// bottone
																		// dell'icona
																		// in
																		// home
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra("type", LAUNCH_WHATSAPP);
		Intent addIntent;

		addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); // Intent
																			// che
																			// verrà
																			// lanciato

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				ctx.getString(R.string.whatsapp)); // Il nome con cui mostro il
													// widget
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, R.drawable.ic_launcher_green));

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		ctx.sendBroadcast(addIntent);
	}
	

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    int type = getIntent().getIntExtra("type", 0);
	    Log.v("ASA", "A%12 "+type);

	    if (type == INFO_SHORTCUT){
	    	 if(sp.getBoolean("show_info_shortcut", true) ){
				    requestWindowFeature(Window.FEATURE_LEFT_ICON);
				    setContentView(R.layout.dialog_info_shortcut);
				    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				        R.drawable.ic_launcher);
				    final CheckBox cb=(CheckBox)findViewById(R.id.checkBox1);
				    Button btn_yes= (Button) findViewById(R.id.btn_yes);
				    btn_yes.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							sp.edit().putBoolean("show_info_shortcut", cb.isChecked()).commit();
							createShortcutIcon(InfoActivity.this);
							Toast.makeText(InfoActivity.this, R.string.shortcut_created, Toast.LENGTH_LONG).show();
							finish();
							
						}
					});
			
	    	 }
	    	 else{
				createShortcutIcon(this);
				Toast.makeText(this, R.string.shortcut_created, Toast.LENGTH_LONG).show();
				finish();
	    	 }
	    } else if (type == INFO_NOTIF_ACCESS){
	    	
	    	if(sp.getBoolean("show_info_notif_access", true) ){
			    requestWindowFeature(Window.FEATURE_LEFT_ICON);
			    setContentView(R.layout.dialog_info_notif_access);
			    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
			        R.drawable.ic_launcher);
			    final CheckBox cb=(CheckBox)findViewById(R.id.checkBox1);
			    Button btn_yes= (Button) findViewById(R.id.btn_yes);
			    btn_yes.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						sp.edit().putBoolean("show_info_notif_access", cb.isChecked()).commit();
				        setResult(RESULT_OK);
						Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
						startActivity(intent);
						finish();
						
					}
				});	    	 }
	    	 else{
				Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
				startActivity(intent);
				finish();
	    	 }
	    }else if (type == LAUNCH_WHATSAPP){
		    if(Commands.isServiceRunning(getApplicationContext(), "com.whatsapp")){
		    	Commands.launchWhatsApp(getApplicationContext());
		    	finish();
		    }else{
		    	super.setTheme(android.R.style.Theme_Dialog);
				    requestWindowFeature(Window.FEATURE_LEFT_ICON);
				    setContentView(R.layout.dialog_main);
				    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				        R.drawable.ic_launcher);
				    Button btn_yes= (Button) findViewById(R.id.btn_yes);
					Button btn_no= (Button) findViewById(R.id.btn_no);
				    btn_yes.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							Commands.launchWhatsApp(getApplicationContext());
							finish();
							
						}
					});
				    btn_no.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							finish();
							
						}
					});		    	
		    }
		}else if (type == PLEASE_DONATE){
		    if(Commands.isServiceRunning(getApplicationContext(), "com.whatsapp")){
		    	Commands.launchWhatsApp(getApplicationContext());
		    	finish();
		    }else{
		    	super.setTheme(android.R.style.Theme_Dialog);
				    requestWindowFeature(Window.FEATURE_LEFT_ICON);
				    setContentView(R.layout.dialog_main);
				    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				        R.drawable.ic_launcher);
				    Button btn_yes= (Button) findViewById(R.id.btn_yes);
					Button btn_no= (Button) findViewById(R.id.btn_no);
				    btn_yes.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							Commands.launchWhatsApp(getApplicationContext());
							finish();
							
						}
					});
				    btn_no.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							finish();
							
						}
					});		    	
		    }
		}
	}
	

	@Override
	protected void onResume ()
	{
	    super.onResume();
	    
	}
}
