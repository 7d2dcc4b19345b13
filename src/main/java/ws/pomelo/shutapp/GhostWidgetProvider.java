/*
 * On each widget update, runs WidgetIntentReceiver directly with an UPDATE_WIDGET intent, which
 * redraws every widget of this provider rather than only the appWidgetIds passed in.
 */
package ws.pomelo.shutapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: layout widget, filled by WidgetIntentReceiver.
 */
public class GhostWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		new WidgetIntentReceiver().onReceive(context, new Intent("ws.pomelo.action.UPDATE_WIDGET"));
	}
}
