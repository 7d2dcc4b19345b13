/*
 * Static helpers that an Android app calls with a Context. They query device state (calls, screen,
 * network, running processes, tasks and services, accessibility settings), launch system screens
 * or a hard-coded package, look up contacts, toggle Wi-Fi and mobile data, geocode a location, and
 * store string sets in SharedPreferences. The contact helpers turn a display name into a number
 * through getPhoneNumber and then search the contacts Data table for it. The service checks share
 * a static cached list that retrieve refreshes at most once per second. The data toggles save
 * radio states in default preferences when switching off, so that switching on can restore them.
 */
package ws.pomelo.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Commands {
	
	/**
	 * Starts the launcher home screen; NEW_TASK is required because the given Context need not be
	 * an Activity.
	 */
	public static void openHome(Context c){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}
	
	public static void detailsWhatsApp(Context c){
	     // Opens the system app-details screen for the hard-coded package; CLEAR_TOP drops
	     // activities above an existing instance of that screen.
	     final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	     intent.setData(Uri.parse("package:com.whatsapp"));
	     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     c.startActivity(intent);
	}
	
	public static void changeInputMethod(Context c){
		// Shows the system dialog where the user picks the active keyboard.
		InputMethodManager imeManager =(InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imeManager.showInputMethodPicker();
	}
	
	/**
	 * Compares each running process name to packagename exactly and case-sensitively; a process
	 * running under any other name is not matched.
	 */
	public static boolean isAppRunning(Context c, String packagename){
		ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	    for (int i = 0; i < procInfos.size(); i++) {
	        if (procInfos.get(i).processName.equals(packagename)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Sleeps in the thread.
	 * 
	 * @param delay
	 *            Delay in milliseconds.
	 */
	public static void sleep(int delay) {
		try {
			// An interrupt is caught and its stack trace printed, so the method returns early
			// without rethrowing.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean isUserInCall(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both count as being in a call; only CALL_STATE_IDLE returns false.
		return (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}
	
	public static String getForeground2(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Up to five tasks are requested, but only element 0, the task on top, is read.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
		// The name of the package which is running on the top.
		return taskInfo.get(0).topActivity.getPackageName();
	}

	public static boolean isForeground(Context context, String targetPackage) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Both conditions must hold: importance exactly IMPORTANCE_FOREGROUND and a process
			// name exactly equal to targetPackage.
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(targetPackage)) {
				return true;
			}
		}
		return false;
	}

	public static String getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// The class name of the activity which is running on the top
		return taskInfo.get(0).topActivity.getClassName();
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// When there is no active network the null check yields false before isConnected is
		// reached.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static void launchWhatsApp(Context c) {
		PackageManager packageManager = c.getPackageManager();
		try {
			Intent it = packageManager.getLaunchIntentForPackage("com.whatsapp");
			// A null launch intent means the package is absent or has no launcher entry; throwing
			// sends that case to the same empty catch as any other failure, so the method just
			// does nothing.
			if (it == null) {
				throw new NameNotFoundException();
			}
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(it);
		} catch (Exception e) {

		}
	}

	public static boolean isScreenOn(Context context) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		return pm.isScreenOn();
	}

	public static boolean isPackageInstalled(Context c, String targetPackage) {
		PackageManager pm = c.getPackageManager();
		try {
			// Only the exception matters here: the returned PackageInfo is discarded, and
			// NameNotFoundException means not installed.
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public static boolean isServiceRunningNoCache(Context ctx, String packagename){
		 ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		 if (am != null) {
	            for (RunningServiceInfo pi : am.getRunningServices(1000)) {
	                if (pi.service.getPackageName().equalsIgnoreCase(packagename)) {
	                    return true;
	                }
	            }
	        }
	       return false;
	}
	/**
	 * Cache shared by isServiceRunning and isServiceClassRunning; it stays null until retrieve
	 * first runs.
	 */
	static List<ActivityManager.RunningServiceInfo> running_services;
	/**
	 * Time in ms of the last refresh; starting at 0 makes the first retrieve always refresh, since
	 * now minus 0 exceeds 1000.
	 */
	static long last_checked = 0; 
	// Refreshes the cached list of running services at most once per second.
	public static void retrieve(Context ctx){
		long now = System.currentTimeMillis();
		// Example: after a refresh at 5000 ms, a call at 5800 ms gives 800, so the old list is
		// reused; a call at 6001 ms gives 1001 and refreshes. Results can therefore be up to a
		// second stale.
		if(now - last_checked > 1000){
			 ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			 running_services = am.getRunningServices(1000);
			 last_checked = now;
		}
	}
	
	
	public static boolean isServiceRunning(Context ctx, String packagename){
		// Must run before the loop so running_services is filled; any service whose package equals
		// packagename, ignoring case, counts.
		retrieve(ctx);
        for (RunningServiceInfo pi : running_services) {
            if (pi.service.getPackageName().equalsIgnoreCase(packagename)) {
                return true;
            }
        }
	    return false;
	}
	

	public static boolean isServiceClassRunning(Context ctx, String classname){
		// Same cached scan, but compares the component's class name, ignoring case.
		retrieve(ctx);
        for (RunningServiceInfo pi : running_services) {
            if (pi.service.getClassName().equalsIgnoreCase(classname)) {
                return true;
            }
        }
	    return false;
	}

	public static boolean openWhatsAppByName(Context c, String name) {

		// If no contact matches, getPhoneNumber returns "Unsaved". That string passes the cleanup
		// unchanged, finds no Data row, and the method returns false.
		String phone = getPhoneNumber(c, name);
		// Example: "+39 333 123" becomes "39333123", and "00 39 333" becomes "0039333" before the
		// loop below.
		phone = phone.replace("+", "").replaceAll(" ", "");

		// Strips leading zeros, so "0039333" ends as "39333".
		while (phone.charAt(0) == '0') {
			phone = phone.substring(1);
		}

		// Looks for Data rows whose NUMBER column equals the cleaned number plus the fixed suffix,
		// projecting only the row _ID.
		Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { phone + "@s.whatsapp.net" }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The first matching row's _ID forms a contacts data URI, and ACTION_VIEW hands it to
			// whichever app handles that row.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + cursor.getString(0)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(intent);
			// The cursor is closed on both branches before returning.
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Same flow as openWhatsAppByName plus a verbose log of the matched row id; groupName is
	 * looked up as an ordinary contact display name.
	 */
	public static boolean openWhatsAppGroup(Context c, String groupName) {

		String phone = getPhoneNumber(c, groupName);
		phone = phone.replace("+", "").replaceAll(" ", "");

		while (phone.charAt(0) == '0') {
			phone = phone.substring(1);
		}

		Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",new String[] { phone + "@s.whatsapp.net" }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Log.v("HJHJ", "-> "+cursor.getString(0));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + cursor.getString(0)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(intent);
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static String getPhoneNumber(Context context, String name) {
		// From API 16 this delegates to getPhoneNumberJB; older versions scan every phone row.
		// Both paths return "Unsaved" when nothing matches.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){ // For Jelly bean
			return getPhoneNumberJB(context, name);
		} else {
			String ret = "Unsaved";
			Uri myContacts = Phone.CONTENT_URI;
			Cursor mqCur = context.getContentResolver().query(myContacts, null, null, null, null);
			if (mqCur.moveToFirst()) {
				do {
					String myname = mqCur.getString(mqCur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					// Only dashes are removed here; callers strip plus signs and spaces
					// themselves.
					String myphoneNumber = mqCur.getString(mqCur.getColumnIndexOrThrow(Phone.NUMBER)).replace("-", "");
					// The first row whose display name equals name exactly, case included, wins,
					// and the loop stops.
					if (myname.equals(name)) {
						ret = myphoneNumber;
						break;
					}
				} while (mqCur.moveToNext());
			}
			mqCur.close();
			return ret;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String getPhoneNumberJB(Context cntx, String name) {
		String ret = null;
		// SQLite LIKE ignores ASCII case and treats % and _ in name as wildcards; only the first
		// returned row is used.
		String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? ";
		String[] projection = new String[] { Phone.NORMALIZED_NUMBER };
		String[] selctArgs = { name };
		Cursor c = cntx.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selctArgs, null);
		if (c.moveToFirst()) {
			ret = c.getString(0);
		}
		c.close();
		// Covers both the case of no matching row and a matching row whose normalized number is
		// null.
		if (ret == null){
			ret = "Unsaved";
		}
		return ret;
	}
	
	
	/**
	 * Returns {normalized number, display name} from the first LIKE match, or two empty strings
	 * when nothing matches; the number can be null if the row has no normalized form.
	 */
	public static String[] getPhoneNumberAndName(Context cntx, String name) {
		String[] ret = new String[]{"",""};
		String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? ";
		String[] projection = new String[] { Phone.NORMALIZED_NUMBER, Phone.DISPLAY_NAME };
		String[] selctArgs = { name };
		Cursor c = cntx.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selctArgs, null);
		if (c.moveToFirst()) {
			ret = new String[]{c.getString(0), c.getString(1)};
		}
		c.close();
		return ret;
	}
	
	public static void collapseStatusBar(Context ctx) { 
        // Calls the hidden StatusBarManager through reflection on the "statusbar" service:
        // collapse() up to API 16, collapsePanels() above that. Any reflection failure is printed
        // and ignored.
        int currentApiVersion = android.os.Build.VERSION.SDK_INT; 
        Object sbservice = ctx.getSystemService("statusbar"); 
        try { 
          Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
          if(currentApiVersion <= Build.VERSION_CODES.JELLY_BEAN) { 
            Method collapse = statusbarManager.getMethod("collapse");  
            collapse.invoke(sbservice);  
          } else { 
            Method collapse = statusbarManager.getMethod("collapsePanels");
            collapse.invoke(sbservice);  
          } 
        } catch (Exception ex) { 
        	ex.printStackTrace();
        } 
    }
	
	public static boolean hasWhatsApp(Context c, String name){
		
		// Same cleanup and query as openWhatsAppByName, but it only reports whether a matching
		// Data row exists and starts nothing.
		String phone = getPhoneNumber(c, name);
		phone = phone.replace("+", "").replaceAll(" ", "");

		while (phone.charAt(0) == '0') {
			phone = phone.substring(1);
		}

		Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { phone + "@s.whatsapp.net" }, null);

		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static void setDataEnabledRaw(Context context, boolean enabled) {
				// Applies a state without reading or writing data_enabled and without saving
				// current states. Off disables both radios; on restores wifi_state and 3g_state,
				// each defaulting to true.
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				if(!enabled){
					wifiManager.setWifiEnabled(false);
					setMobileDataEnabled(context, false);
				} else {
					wifiManager.setWifiEnabled(sp.getBoolean("wifi_state", true));
					setMobileDataEnabled(context, sp.getBoolean("3g_state", true));
				}
	}

	public static void setDataEnabled(Context context, boolean enabled) {
		
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Acts only when the request differs from the stored data_enabled flag (default true),
			// so repeated calls with the same value do nothing.
			if(sp.getBoolean("data_enabled", true) != enabled){
				sp.edit().putBoolean("data_enabled", enabled).commit();
				if(!enabled){
					// Current states must be saved before the radios are switched off, or
					// isWifiEnabled would read false; the enable branches here and in
					// setDataEnabledRaw read these keys back.
					sp.edit().putBoolean("wifi_state", wifiManager.isWifiEnabled()).commit();
					ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo inf = conman.getActiveNetworkInfo();
					boolean threeGConnected = (inf != null && inf.isConnectedOrConnecting());
					sp.edit().putBoolean("3g_state", threeGConnected).commit();
					wifiManager.setWifiEnabled(false);
					setMobileDataEnabled(context, false);
				} else {
					// Restores the saved states; if no disable has ever run, both default to true.
					wifiManager.setWifiEnabled(sp.getBoolean("wifi_state", true));
					setMobileDataEnabled(context, sp.getBoolean("3g_state", true));
				}
		}
	}

	// Toggles mobile data through the hidden IConnectivityManager service.
	private static void setMobileDataEnabled(Context context, boolean enabled) {

		// Reads the ConnectivityManager's private mService field and invokes
		// setMobileDataEnabled(boolean) on it. A missing field or method, or a denied call, lands
		// in the empty catch, so the call then has no effect.
		try {

			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> conmanClass = Class.forName(conman.getClass().getName());
			// getDeclaredField sees only fields declared on the exact runtime class, not on its
			// superclasses.
			Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");

			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conman);
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());

			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);

		} catch (Exception e) {
		}

	}
	
	

	public static boolean isAccessibilityEnabled(Context context, String id) {

	    // Starts at 0, so a missing setting counts as accessibility off and the method returns
	    // false.
	    int accessibilityEnabled = 0;

	    try {
	        accessibilityEnabled = Settings.Secure.getInt(
	                context.getContentResolver(),
	                Settings.Secure.ACCESSIBILITY_ENABLED);
	    } catch (SettingNotFoundException e) {
	    }

	    SimpleStringSplitter mStringColonSplitter = new SimpleStringSplitter(':');

	    if (accessibilityEnabled == 1) {

	        String settingValue = Settings.Secure.getString(
	                context.getContentResolver(),
	                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

	        if (settingValue != null) {

	            // The setting is a colon-separated list of component names; id must equal one
	            // whole entry, ignoring case, such as "pkg/pkg.MyService".
	            SimpleStringSplitter splitter = mStringColonSplitter;
	            splitter.setString(settingValue);

	            while (splitter.hasNext()) {

	                String accessabilityService = splitter.next();

	                if (accessabilityService.equalsIgnoreCase(id)) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	public static String getAppNameFromPackageName(Context c, String packageName) {
        final PackageManager pm = c.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final NameNotFoundException e) {
            
        }
        // Returns "(unknown)" when the package is not installed; otherwise returns the label the
        // PackageManager reports.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }
	
	public static String getAppIconUri(Context c, String packageName) {
        final PackageManager pm = c.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
        	appInfo = pm.getApplicationInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        if(appInfo != null && appInfo.icon != 0) {
        	return "android.resource://" + packageName + "/" + appInfo.icon;
        } else {
        	return "(unknown)";
        }
    }
	
	public static void put(SharedPreferences sp, String key, String val) {
		// commit() writes synchronously and blocks until the value is stored.
		sp.edit().putString(key, val).commit();
	}

	public static void put(SharedPreferences sp, String key, long val) {
		sp.edit().putLong(key, val).commit();
	}
	
	
	public static String getStreetNameFromLocation(Context c, Location location){
		
		Geocoder gcd = new Geocoder(c, Locale.getDefault());
		List<Address> addresses;
		try {
			// Asks for at most one address; an exception from the geocoder or a null list falls to
			// the catch and yields "Unknown".
			addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				String sta = "";
				int i = 0;
				String nsta = "";
				// Collects address lines from index 0 until getAddressLine returns null, each
				// followed by <br/>. Example: "Main St 1" and "Springfield" give "Main St
				// 1<br/>Springfield<br/>".
				do {
					nsta = addresses.get(0).getAddressLine(i);
					if(nsta != null) sta += nsta + "<br/>";
					i++;
				} while (nsta != null);
				if(sta.contains("<br/>")) {
					// Cuts the five-character trailing <br/>; an address with no lines returns an
					// empty string.
					sta = sta.substring(0, sta.length() - 5);
				}
				return sta;
			}
		} catch (Exception e) {
			
		}
		return "Unknown";
		
		
	}
	
	// String sets are stored as a count under "#name" and entries under "#<index>name".
	public static Set<String> getStringSet(SharedPreferences sp, String name){
		
		// Example: for name "tags" with a count of 2, this reads "#0tags" and "#1tags". A missing
		// entry reads as "", and equal stored values merge into one element.
		int count = sp.getInt("#"+name, 0);
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < count;i++){
			set.add(sp.getString("#"+i+name, ""));
		}
		return set;
	}
	
	public static void addToStringSet(SharedPreferences sp, String name, String value, boolean removeDuplicates){
		Set<String> ss = getStringSet(sp, name);
		if(removeDuplicates && ss.contains(value)){
			ss.remove(value);
		}
		ss.add(value);
		Editor ed = sp.edit();
		int i = 0;
		// Rewrites entries at indices 0 to size-1 in HashSet iteration order, so a value's index
		// can change. Slots past the new count stay in preferences but are not read, since reads
		// stop at the count.
		for(String s : ss){
			ed.putString("#"+i+name, s);
			i++;
		}
		// The count and the entries are written in one commit.
		ed.putInt("#"+name, ss.size()).commit();
	}
	
	public static void removeFromStringSet(SharedPreferences sp, String name, String value){
		Set<String> ss = getStringSet(sp, name);
		// Removing an absent value leaves the set unchanged, but it is still rewritten.
		ss.remove(value);
		Editor ed = sp.edit();
		int i = 0;
		for(String s : ss){
			ed.putString("#"+i+name, s);
			i++;
		}
		ed.putInt("#"+name, ss.size()).commit();
	}
	
	public static boolean existInStringSet(SharedPreferences sp, String name, String value){
		Set<String> ss = getStringSet(sp, name);
		return ss.contains(value);
	}
	
	public static void clearStringSet(SharedPreferences sp, String name){
		// Only the count is reset; old indexed entries stay stored but are no longer read, and
		// later adds overwrite them from index 0.
		sp.edit().putInt("#"+name, 0).commit();
	}
}
