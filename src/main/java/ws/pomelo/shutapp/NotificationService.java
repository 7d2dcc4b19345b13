package ws.pomelo.shutapp;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationService extends AccessibilityService {

  private SharedPreferences sp;

  @Override
  @SuppressLint("NewApi")
  public void onAccessibilityEvent(AccessibilityEvent event) {
    // Check if a notification is received
    if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
      return;

    // Check if the data is present and a notification
    Parcelable data = event.getParcelableData();
    if (!(data instanceof Notification))
      return;

    Notification notification = (Notification) data;

    // Only process the WhatsApp ones
    if (!event.getPackageName().equals("com.whatsapp"))
      return;

  
    ArrayList<String> text = new ArrayList<String>();
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Bundle bundle = notification.extras;
      try {
    	  String name = bundle.getCharSequence(Notification.EXTRA_TITLE, "").toString();
    	  text.add(name);
    	  text.add("none");
    	  CharSequence[] aa = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    	  if (aa == null)
    		  text.add(bundle.getCharSequence(Notification.EXTRA_TEXT, "").toString());
		  else
		      for (CharSequence a: aa)
		    	  text.add(a.toString());    	  
      } catch (Exception e) {Log.v("ERROR", ""+e);}
    } else {

      RemoteViews views;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        views = notification.bigContentView;
      } else {
        views = notification.contentView;
        text.add("" +notification.tickerText);
      }

      if (views == null)
        return;
  
      try {
        Field f = views.getClass().getDeclaredField("mActions");
        f.setAccessible(true);
        ArrayList<Parcelable> actions = (ArrayList<Parcelable>) f.get(views);
  
        for (Parcelable p : actions) {
          Parcel parcel = Parcel.obtain();
          p.writeToParcel(parcel, 0);
          parcel.setDataPosition(0);
  
          // The tag tells which type of action it is (2 is ReflectionAction)
          int tag = parcel.readInt();
          if (tag != 2) {
            parcel.recycle();
            continue;
          }
  
          // View ID
          int viewId = parcel.readInt();
  
          String methodName = parcel.readString();
          if (methodName == null) {
            parcel.recycle();
            continue;
            
          // Save strings
          } else if (methodName.equals("setText")) {
            // Parameter type (10 = Character Sequence)
            int a = parcel.readInt();
  
            // Store the actual string
            String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
            text.add(t);
          }
  
          // Clean up
          parcel.recycle();
        }
  
      } catch (Exception e) {
        Log.e("NotificationClassifier", e.toString());
      }
    }
    Intent i=new Intent("shutapp:whatsapp:notif:posted");
    i.putStringArrayListExtra("text", text);
	sendBroadcast(i);
  }

  @Override
  protected void onServiceConnected() {
    // Set the type of events that this service wants to listen to. 
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
    info.notificationTimeout = 100;
    sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    setServiceInfo(info);
  }

  @Override
  public void onInterrupt() {
    System.out.println("onInterrupt");
  }

}
