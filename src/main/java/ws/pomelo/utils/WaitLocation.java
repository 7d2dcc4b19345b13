/*
 * Tracks the device position from the GPS and network providers and stores the latest accepted fix
 * in the default shared preferences, so a new instance starts from the last saved location before
 * any fix arrives. The constructors load that value and fetch the LocationManager; onResume must
 * come after construction to register for updates, and onPause removes them. Each accepted fix
 * replaces loc, is saved, and is passed to the PoseAvailable callback when one was given.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class WaitLocation implements LocationListener {
	private LocationManager lm;
	Location loc = null;
	PoseAvailable pa = null;
	private SharedPreferences sp;
	private Context ctx;
	
	public WaitLocation(Context ctx) {
		sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.ctx = ctx;
		run();
	}
	
	public WaitLocation(Context ctx, PoseAvailable poseAvailable) {
		sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.ctx = ctx;
		pa = poseAvailable;
		run();
	}
	
	public void onPause() {
		lm.removeUpdates(this);
	}

	
	void run() {	
		loc = getSavedLocation();
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void onResume() {
		// Both providers are registered with a 1000 ms minimum interval and a 50 m minimum
		// distance between updates.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, this);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 50, this);
	}
	
	Location getSavedLocation( ) {
		Location loc = null;
		
		if (sp.contains("@lat") && sp.contains("@lon")) {
			loc = new Location("SAVED");
			// Stored as integer microdegrees: 45.123456 is saved as 45123456 and read back by
			// dividing by 1000000, and the cast in saveLocation drops digits past the sixth
			// decimal.
			loc.setLatitude(((double) sp.getInt("@lat", 0)) / 1000000 );
			loc.setLongitude(((double) sp.getInt("@lon", 0)) / 1000000 );
		}
		
		return loc;		
	}
	
	void saveLocation(Location loc) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("@lat", (int) (loc.getLatitude() * 1000000));
		ed.putInt("@lon", (int) (loc.getLongitude() * 1000000));
		ed.commit();
	}
	
	public Location getLastKnownLocation() {
		return loc;
	}
	
	public boolean isAvailable() {
		return loc != null;
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean update = false;
		
		if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			update = true;
		} else 
		if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			// A network fix never replaces a GPS fix already held; fixes from any other provider
			// are ignored because update stays false.
			if(loc != null && loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				update = false;
			}
			else {
				update = true;
			}
		} 
		
		if (update) {
			loc = location;
			saveLocation(loc);
			if(pa != null) pa.pose(loc);
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
}
