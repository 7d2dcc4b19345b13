/*
 * Backs up the "plugins" SharedPreferences file through the platform backup framework.
 */
package ws.pomelo.shutapp;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class TheBackupAgent extends BackupAgentHelper {

	static final String MY_PREFS_BACKUP_KEY = "ws.pomelo.shutapp.ttsap";
	public static final String PREFS_TEST = "plugins";

	@Override
	public void onCreate() {

		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, PREFS_TEST);
		// One helper instance is added under two keys, and both refer to the same "plugins" file.
		addHelper(MY_PREFS_BACKUP_KEY, helper);
		addHelper("sell", helper);
		Log.d("UPDX", "Adding backupagent...");
	}
}
