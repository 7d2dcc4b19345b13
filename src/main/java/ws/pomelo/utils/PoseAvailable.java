/*
 * Callback that receives a Location whenever a new pose is available.
 */
package ws.pomelo.utils;

import android.location.Location;

public interface PoseAvailable {
	void pose(Location l);
	
}
