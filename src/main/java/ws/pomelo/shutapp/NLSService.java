package ws.pomelo.shutapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class NLSService extends NotificationListenerService 
{
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (!sp.getBoolean(getString(R.string.accessibility_auth), true))
			   return;
		if (sbn.getPackageName().contains("com.whatsapp"))
		{
			
			Bundle bundle = sbn.getNotification().extras;
			//print all the datas
			for (String key : bundle.keySet()) 
			{
			 Object value = bundle.get(key);
			 Log.d("HHH", String.format("%s %s (%s)", key,  
			     value != null ? value.toString() : "null",
			     value != null ? value.getClass().getName() : "null"));
			}
			
			try {
				CharSequence[] aa = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
				for (CharSequence a: aa)
					Log.d("HHH", "cazz " + a);
			} catch (Exception e) {}
			
			RemoteViews mainview;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	  mainview  = sbn.getNotification().bigContentView;
	        	
	          } else {
	        	  mainview = sbn.getNotification().contentView;
	          }
	        RemoteViews views = sbn.getNotification().contentView;
	        if (views == null)
	        	return;
	        ArrayList<String> text = new ArrayList<String>();
	        Field[] field = views.getClass().getDeclaredFields();
	        Log.v("HHHH","Notif3:"+field.length);
	    	for (int j=0; j< field.length; j++) {
	    	   Log.v("HHHH","Notif3:"+field[j].getName() + " "+ field[j].getType().getName());
	    	}

	    	Log.v("HHHH",""+sbn);
	        try {
	        	Field f = views.getClass().getDeclaredField("mActions");
	        	

	        	f.setAccessible(true);
		        ArrayList<Parcelable> actions = (ArrayList<Parcelable>) f.get(views);
		        
		        for (Parcelable p : actions) {
		          Parcel parcel = Parcel.obtain();
		          p.writeToParcel(parcel, 0);
		          parcel.setDataPosition(0);
		          // The tag tells which type of action it is
		          int tag = parcel.readInt();
		          int viewId = parcel.readInt();
		          String methodName = parcel.readString();
		          Log.v("HHH", "methodname:"+methodName);
		          if (methodName == null) {
		            parcel.recycle();
		            continue;
		          } 
		          // Save strings
		          if (methodName.equals("setText")) {
		            // Parameter type (10 = Character Sequence)
		            int a = parcel.readInt();

		            // Store the actual string
		            String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
		            text.add(t);
		    		Log.v("HHH", "Notif3:" + t);
		          }

		          // Clean up
		          parcel.recycle();
		        }
			}
	    	catch (Exception e){
	    		Log.e("HHH",""+e);
	    	}

			Intent i=new Intent("shutapp:whatsapp:notif:posted");
			i.putStringArrayListExtra("text", text);
			sendBroadcast(i);
		}
		
		
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) 
	{
		if (sbn.getPackageName().contains("com.whatsapp"))
		{
			 
			Intent i=new Intent("shutapp:whatsapp:notif:removed");
			sendBroadcast(i);
						
		}

	}

}
