/*
 * Static helpers that control a separate hider package through intents. toggle stops it by
 * broadcast when its service is running and starts its service otherwise, or opens the store page
 * for that package if it is not installed. Every method returns true whatever happens. Unlike
 * start(), toggle sets the target package on its start intent.
 */
package ws.pomelo.shutapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import ws.pomelo.utils.Commands;

public class HiderManager {
	static boolean toggle(Context ctx) {
		Log.v("JJJ", "a1");
		if (Commands.isPackageInstalled(ctx, "ws.pomelo.shutapp.hider")) {
			if (isRunning(ctx)) {
				Log.v("JJJ", "a2");
				Intent i = new Intent("ws.pomelo.shutapp.hider.stop");
				ctx.sendBroadcast(i);
			} else {
				Log.v("JJJ", "a3");
				Intent i = new Intent("ws.pomelo.shutapp.hider.start").setPackage("ws.pomelo.shutapp.hider");
				ctx.startService(i);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=ws.pomelo.shutapp.hider"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
		return true;
	}

	static boolean stop(Context ctx) {
		Intent i = new Intent("ws.pomelo.shutapp.hider.stop");
		Log.v("JJJ", "a4");
		ctx.sendBroadcast(i);
		return true;
	}

	static boolean start(Context ctx) {
		Intent i = new Intent("ws.pomelo.shutapp.hider.start");
		ctx.startService(i);
		return true;
	}

	static boolean isRunning(Context ctx) {
		return Commands.isServiceRunning(ctx, "ws.pomelo.shutapp.hider");
	}

}
