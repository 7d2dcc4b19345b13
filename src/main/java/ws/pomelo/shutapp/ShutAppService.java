/*
 * Runs in the background, watches WhatsApp and turns the text of its notifications into popups, an
 * overlay, spoken messages and a stored history. A worker thread started from onCreate checks once
 * a second whether WhatsApp is running or in front. It switches mobile data for the persistent
 * ghost preference and rebuilds the ongoing notifications whenever a preference has changed. The
 * notifPosted receiver parses the posted chat lines into the static data and time lists and
 * filters them against per-contact records in dba. It then speaks, stores, forwards or displays
 * the newest line. Preference changes, overlay buttons and plugin broadcasts reach the loop again
 * through the shared preferences.
 */
package ws.pomelo.shutapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import ws.pomelo.utils.Commands;
import ws.pomelo.utils.DBAdapter;
import ws.pomelo.utils.Utils;

/**
 * Implements the speech-engine init callback and the preference listener, so both talker setup and
 * preference changes report back to this instance.
 */
public class ShutAppService extends Service implements TextToSpeech.OnInitListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Package name checked for running and foreground state, and the target of the process kills
     * when WhatsApp leaves the front in ghost mode.
     */
    private static final String foreground_app = "com.whatsapp";

    /**
     * Stamps each newly merged message with a wall-clock time such as 14:05:09; it is static, so
     * every instance shares it.
     */
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

    /**
     * Identity of the running worker. The loop keeps going only while this field still points at
     * its own thread, so setting it to null in onDestroy, or assigning a new thread in start(),
     * makes the old thread exit after its current sleep.
     */
    private volatile Thread th;

    SensorManager sensorMgr;

    /**
     * Used both to mute music on a shake and to save and restore the music volume around speech.
     */
    AudioManager am;

    /**
     * Posted to mHandler, so toasts requested from the worker thread or from receivers run on the
     * thread that created the service's handler.
     */
    private class ToastRunnable implements Runnable {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Set in start() and queried in notifPosted to tell whether the keyguard is up when choosing
     * between popup and overlay.
     */
    KeyguardManager km;

    /**
     * The message overlay currently attached to the window manager, if any; it is replaced on
     * every showOverlay and removed by its own buttons or by the next notification.
     */
    private View mview;
    /**
     * Separate banner added and removed by showOverlayOver; it is independent of mview, so both
     * can be on screen at once.
     */
    View band;

    // ------------------------------------------ //

    private TextToSpeech talker;

    // ------------------------------------------ //

    private PrefManager prefm;
    /**
     * Per-contact and per-group records (color, image, language, popup flag), looked up by the
     * sender name, or for groups by the '@ group' part.
     */
    private DBAdapter<Test> dba;
    /**
     * History store that receives one WMessage for every notification that passes the filters.
     */
    private DBAdapter<WMessage> dba2;

    private SharedPreferences sp;
    /**
     * Parallel to data: time[i] is the HH:mm:ss stamp of data[i]. markRead blanks entries here
     * instead of removing them, so the texts in data still block the same line from being added
     * again.
     */
    private final static ArrayList<String> time = new ArrayList<String>();
    /**
     * Every message line seen since the last clear, in the order appended, in the form 'sender:
     * text' or 'user @ group: text'; the contains() check on this list keeps out duplicates.
     */
    private final static ArrayList<String> data = new ArrayList<String>();

    // ------------------------------------------ //

    int idx = 1500;

    /**
     * Posts and cancels the fixed ids 100 (main notification), 102 (speech active) and 103 (ghost
     * active).
     */
    NotificationManager mNotificationManager;

    /**
     * Set by onSharedPreferenceChanged and read-and-cleared at the top of each loop pass; it
     * starts true, so the first pass posts the notifications and refreshes the widget.
     */
    private volatile boolean pref_changed = true;

    /**
     * Body of the worker thread; its transition flags live inside this runnable and are touched
     * only from that thread.
     */
    private Runnable loop = new Runnable() {

        // True from the moment WhatsApp comes to the front while ghost mode is on until it leaves;
        // it gates the exit-ghost-on-exit preference.
        private boolean in_wa = false;

        // Each tracker's put() returns whether the new sample made a difference, and the branches
        // below also read its changed() and getValue(); hr, si, gt and spy are built with false,
        // the others with the no-argument constructor.
        private Changed<Boolean> sh = new Changed<Boolean>();
        private Changed<Boolean> iw = new Changed<Boolean>();
        private Changed<Boolean> pg = new Changed<Boolean>();
        private Changed<Boolean> ir = new Changed<Boolean>();
        private Changed<Boolean> hr = new Changed<Boolean>(false);
        private Changed<Boolean> si = new Changed<Boolean>(false);
        private Changed<Boolean> gt = new Changed<Boolean>(false);
        private Changed<Boolean> spy = new Changed<Boolean>(false);

        @Override
        public void run() {

            // Gives this thread a Looper, which calls made from it may need in order to create
            // handlers.
            Looper.prepare();

            while (th == Thread.currentThread()) {

                // One second between passes; every state probe below runs once per pass.
                int delay = 1000; // ms to sleep
                // The flag is read and then cleared at once, so a preference change that lands
                // while this pass runs sets it again and is seen on the next pass instead of being
                // lost.
                boolean changed = pref_changed;
                pref_changed = false;

                // Preferences are read again on every pass, so a change takes effect within about
                // a second.
                boolean show_notif = sp.getBoolean("show_notif", true);
                boolean ghost = sp.getBoolean("persistent_ghost", false);
                boolean voice = sp.getBoolean("speak", false);
                // Checks on other services, processes and the input method; their results feed the
                // trackers and the gt_running preference.
                boolean isGtalkerRunning = Commands.isServiceClassRunning(ShutAppService.this, "ws.pomelo.shutapp.gtalker.GtalkerService");
                boolean disable_on_exit = sp.getBoolean("exit_ghost_on_wa_exit", false);
                boolean isWhatsAppRunning = Commands.isServiceRunning(getApplicationContext(), foreground_app);
                boolean isWhatsAppFG = Commands.isForeground(getApplicationContext(), foreground_app);
                boolean hiIsRunning = HiderManager.isRunning(ShutAppService.this);
                boolean isShutappInput = FrontEndActivity.isShutAppKeyboard(ShutAppService.this);

                // Each put is OR-assigned with |=, not short-circuited, so all five trackers take
                // this pass's sample.
                boolean smtg_changed = false;
                smtg_changed |= hr.put(hiIsRunning);
                smtg_changed |= si.put(isShutappInput);
                smtg_changed |= iw.put(isWhatsAppFG);
                smtg_changed |= pg.put(ghost);
                smtg_changed |= ir.put(isWhatsAppRunning);

                // The non-short-circuit | makes gt.put run on every pass even when an earlier
                // tracker already changed, which keeps the gtalker tracker current; any change
                // touches prefm once.
                if (smtg_changed | gt.put(isGtalkerRunning)) {
                    prefm.touch(ShutAppService.this);
                }

                // Written on every pass so notifPosted can decide whether to hand messages to the
                // gtalker service instead of showing a popup.
                sp.edit()
                        .putBoolean("gt_running", isGtalkerRunning)
                        .commit();

                // The widget and the ongoing notifications are rebuilt only on passes that follow
                // a preference change.
                if (changed) {
                    updateWidget();

                    if (voice) {
                        // Speech and ghost mode each get an ongoing notification whose tap sends
                        // the prepareBool broadcast that turns that preference off; ids 102 and
                        // 103 are cancelled when the preference is off.
                        putSimpleNotification(R.drawable.voice64, getString(R.string.speak_messages_active), PrefManager.prepareBool("speak", false), 102);
                    } else {
                        mNotificationManager.cancel(102);
                    }

                    if (ghost) {
                        putSimpleNotification(R.drawable.pghost_on_64, getString(R.string.ghost_mode_active), PrefManager.prepareBool("persistent_ghost", false), 103);
                    } else {
                        mNotificationManager.cancel(103);
                    }

                    if (show_notif) {
                        // Cancelled first, so the main notification is posted again with the
                        // current RemoteViews.
                        mNotificationManager.cancel(100);
                        putNotification();
                    } else {
                        mNotificationManager.cancel(100);
                    }
                }

                // Ghost mode has just switched off: mobile data is restored and any WhatsApp
                // session is forgotten.
                if (pg.changed() && !pg.getValue()) {
                    Commands.setDataEnabled(getApplicationContext(), true);
                    in_wa = false;
                }

                // Ghost mode has just switched on: data is cut, then WhatsApp opens on a separate
                // thread after two seconds, so the one-second loop is not held up.
                if (pg.changed() && pg.getValue()
                        && sp.getBoolean("launch_wa_activation", true)) { // wa on
                    notiToast(getString(R.string.opening_whatsapp_in_2_seconds));
                    Commands.setDataEnabled(getApplicationContext(), false);
                    complain_3g();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Commands.sleep(2 * 1000);
                            Commands.launchWhatsApp(getApplicationContext());
                        }
                    }).start();
                }

                // Must run before the block below, which also resets in_wa; placed after it, this
                // exit check would never see in_wa true. Clearing persistent_ghost here reaches
                // the ghost tracker only on a later pass, through the preference listener.
                if (in_wa && iw.changed() && !iw.getValue()) {
                    in_wa = false;
                    if (disable_on_exit) {
                        sp.edit()
                                .putBoolean("persistent_ghost", false)
                                .commit();
                    }
                }

                // While ghost mode is on, WhatsApp coming to the front cuts data. When it leaves,
                // its background processes are killed, retrying every 100 ms while it is still
                // running for at most 20 tries (about two seconds), and only then is data turned
                // back on.
                if (iw.changed() && ghost) {
                    if (iw.getValue()) {
                        Commands.setDataEnabled(getApplicationContext(), false);
                        complain_3g();
                        in_wa = true;
                    } else {
                        ActivityManager am =
                                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        am.killBackgroundProcesses(foreground_app);
                        int cnt = 0;
                        while (Commands.isAppRunning(ShutAppService.this, "com.whatsapp") && cnt < 20) { // killall
                            am.killBackgroundProcesses(foreground_app);
                            Utils.sleep(100);
                            cnt++;
                        }
                        Commands.setDataEnabled(getApplicationContext(), true);
                        in_wa = false;
                    }
                }

                // One-shot request: the flag is cleared before SpyActivity starts, so the activity
                // opens only once, on the first pass with WhatsApp in front.
                if (sp.getBoolean("spying", false) && isWhatsAppFG) {
                    sp.edit().putBoolean("spying", false).commit();
                    Intent gi = new Intent(getApplicationContext(), SpyActivity.class);
                    gi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    gi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(gi);
                }

                // Same one-shot pattern for reopening the settings screen; starting an activity
                // from the service's context needs FLAG_ACTIVITY_NEW_TASK.
                if (sp.getBoolean("relaunch", false)) {
                    sp.edit().putBoolean("relaunch", false).commit();
                    Intent in = new Intent(getApplicationContext(), UserPref.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }

                Commands.sleep(delay);
            }
        }
    };

    // SHAKE TO MUTE. //

    private Handler mHandler = new Handler();

    /**
     * Registered only while speaking with silence_on_shake on; a hard shake sets the music stream
     * volume to zero.
     */
    SensorEventListener shakeListener = new SensorEventListener() {

        private float last_x;
        private float last_y;
        private float last_z;
        // Starts at 0, so the first sample's interval is the whole epoch time and its speed is
        // near zero; that sample only seeds the last_* values.
        private long lastUpdate;

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;

                long curTime = System.currentTimeMillis();

                // Samples closer together than 100 ms are dropped; lastUpdate and the last_*
                // values move only on accepted samples.
                if ((curTime - lastUpdate) > 100) {
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;

                    float x = values[SensorManager.DATA_X];
                    float y = values[SensorManager.DATA_Y];
                    float z = values[SensorManager.DATA_Z];

                    // Change in the summed axes per millisecond, scaled by 10000. Example: a sum
                    // moving from 9.8 to 19.8 over 120 ms gives 10 / 120 * 10000 ≈ 833, which is
                    // above 800, so the volume is zeroed.
                    float speed = Math.abs(x + y + z - last_x - last_y - last_z)
                            / diffTime * 10000;

                    if (speed > 800) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }

                    last_x = x;
                    last_y = y;
                    last_z = z;
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    /**
     * Sends the widget update action through a PendingIntent with request code 120; a cancelled
     * intent is ignored.
     */
    void updateWidget() {
        Intent intent = new Intent();
        intent.setAction("ws.pomelo.action.UPDATE_WIDGET");
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 120, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /**
     * Broadcasts to the bb receiver registered in onCreate, which shows or removes the band
     * overlay.
     */
    void setGhostOverlay(boolean active) {
        Intent ih = new Intent("ws.pomelo.shutapp.band");
        ih.putExtra("value", active);
        sendBroadcast(ih);
    }

    private void complain_3g() {
        // On API 20 and above a toast is shown; the callers still call setDataEnabled either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notiToast(
                    "Since Android KitKat, Google does not allow to disable 3G data anymore. Ghost mode won't work if your 3g connection is configured.");
        }
    }

    /**
     * Order matters: the preferences and the notification manager must exist before start()
     * launches the loop, which reads sp and mNotificationManager on its first pass.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sp.registerOnSharedPreferenceChangeListener(this);

        // onInit, called back later, installs the listener that restores the volume after each
        // utterance.
        talker = new TextToSpeech(getApplicationContext(), this);

        registerReceiver(bb, new IntentFilter("ws.pomelo.shutapp.band"));
        registerReceiver(plugins, new IntentFilter("ws.pomelo.shutapp.plugins"));

        am = (AudioManager) (getSystemService(AUDIO_SERVICE));
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Both stores stay open for the service's lifetime and are closed in onDestroy.
        dba = new DBAdapter<Test>(this, Test.class);
        dba.open();

        dba2 = new DBAdapter<WMessage>(this, WMessage.class);
        dba2.open();

        start();

    }

    @Override
    public void onDestroy() {
        // Clearing th ends the worker after its current sleep; receivers registered in both
        // onCreate and start() are unregistered here.
        th = null;
        unregisterReceiver(bb);
        unregisterReceiver(plugins);
        unregisterReceiver(notifPosted);
        unregisterReceiver(popupDiscarded);
        unregisterReceiver(prefm);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        talker.shutdown();
        dba.close();
        dba2.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, which runs onCreate and
        // start() again.
        return START_STICKY;
    }

    /**
     * Called from onCreate; it registers the notification and popup-discard receivers and prefm,
     * then launches the loop thread.
     */
    public void start() {
        km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        IntentFilter if1 = new IntentFilter(
                "shutapp:whatsapp:notif:posted");
        IntentFilter if3 = new IntentFilter(
                "shutapp:popup:discarded");

        registerReceiver(notifPosted, if1);
        registerReceiver(popupDiscarded, if3);
        prefm = new PrefManager();
        prefm.registerAll(this);

        th = new Thread(loop);
        th.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }


    /**
     * Callable from the worker thread and from receivers, because the toast itself runs where
     * mHandler was created.
     */
    private void notiToast(String text) {
        mHandler.post(new ToastRunnable(text));
    }

    /**
     * Enabling is skipped while a wired headset is plugged in, and disabling always unregisters.
     * Example: active=true with a headset on does nothing, so shakes do not mute speech heard
     * through the headset.
     */
    void checkShake(boolean active) {
        if (!active || !am.isWiredHeadsetOn()) {
            if (active) {
                sensorMgr.registerListener(shakeListener,
                        sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorMgr.unregisterListener(shakeListener);
            }
        }
    }

    /**
     * Entry point for WhatsApp notification text: it merges new lines into data and time, filters
     * unwanted senders, then speaks, stores and displays the latest line.
     */
    BroadcastReceiver notifPosted = new BroadcastReceiver() {

        // The sender last announced, and when; a repeat from the same sender within 30 seconds is
        // spoken without the name.
        private String last_tts = "";
        private long last_tts_time = 0;

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing is processed until the accessibility authorization preference is set.
            if (!sp.getBoolean(getString(R.string.accessibility_auth), false)) return;

            if (intent.hasExtra("text")) { // Posted a message in some chat

                ArrayList<String> text = intent
                        .getStringArrayListExtra("text");

                // On Jelly Bean and later, a three-element list resets the accumulated history
                // before the new lines are merged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && text.size() == 3) {
                    clearData();
                }

                // When the first element equals the WhatsApp label, the notification covers
                // several chats and its lines already carry their senders; otherwise the first
                // element is the chat name. In both cases the first two elements are dropped as
                // headers.
                boolean multiple = text.get(0).trim()
                        .equals(getString(R.string.whatsapp));
                Log.v("caca", "" + text.get(0).trim());

                List<String> msgs;
                int i;

                if (multiple) { // Multiple chats
                    text.remove(0);
                    text.remove(0);
                    msgs = new ArrayList<String>(text);
                } else { // One chat
                    String name = text.get(0);
                    text.remove(0);
                    text.remove(0);
                    msgs = new ArrayList<String>();
                    // Lines containing ': ' come from a group member, so 'Ann: hi' in chat Family
                    // becomes 'Ann @ Family: hi'; any other line becomes 'Family: hello'.
                    for (i = 0; i < text.size(); i++) {
                        String s = text.get(i);
                        if (s.contains(": ")) {
                            String user = s.substring(0, s.indexOf(":"));
                            String msg = s.substring(s.indexOf(":") + 2);
                            msgs.add(user + " @ " + name + ": " + msg);
                        } else {
                            msgs.add(name + ": " + s);
                        }
                    }
                }

                // A sender part containing ' @ ' marks a group. Its key is the text from '@' on,
                // e.g. '@ Family', which is recorded once in sp and in dba as type 2, with a
                // toast.
                for (i = 0; i < msgs.size(); i++) {

                    if (msgs.get(i).contains(":")) {

                        String s = msgs.get(i).substring(0,
                                msgs.get(i).indexOf(":"));
                        if (s.contains(" @ ")) {
                            String g_name = s.substring(s.indexOf("@"))
                                    .trim();
                            if (!sp.contains(g_name)) {
                                sp.edit().putBoolean(g_name, true).commit();
                                Test t = new Test(g_name);
                                t._type = 2;
                                dba.put(t);
                                notiToast("Added new group among known "
                                        + g_name);
                            }

                        }

                    }

                }

                // Reversed before merging, so lines are appended to data in the reverse of their
                // order in the extra. Lines already in data are skipped, so each line keeps its
                // first timestamp.
                Collections.reverse(msgs);
                for (i = 0; i < msgs.size(); i++) {
                    if (!data.contains(msgs.get(i))) {
                        String date = df.format(Calendar.getInstance()
                                .getTime());
                        data.add(msgs.get(i));
                        time.add(date);
                    }
                }

            }

            // Everything below works on copies, so filtering and reordering never alter the shared
            // lists.
            boolean isNewGroup;
            ArrayList<String> al = new ArrayList<String>(data);
            ArrayList<String> at = new ArrayList<String>(time);

            // Leading entries whose time was blanked by markRead have been read, so they are
            // dropped from the copies; new entries are always appended after them.
            while (at.size() > 0 && at.get(0).equals("")) {
                at.remove(0);
                al.remove(0);
            }

            // ordering 1 reverses both copies together, so each time stays aligned with its text;
            // any other value keeps data's order.
            int ordering = Integer.parseInt(sp.getString("ordering", "0"));

            if (ordering == 1) {
                Collections.reverse(al);
                Collections.reverse(at);
            }

            // Drops entries from senders whose record has _popup 255, and entries with no colon. A
            // dropped entry at index 0 ends the whole handler; after any other removal the scan
            // starts again from index 0.
            int j = 0;
            while (j < al.size()) {

                String s = al.get(j);

                int tp = s.indexOf(":");
                if (tp > 0)
                    s = s.substring(0, tp);

                isNewGroup = tp == -1;

                boolean isGroup = s.contains(" @ ");

                Test t;

                if (!isGroup) {
                    t = new Test(s);
                } else {
                    // Groups are looked up by the '@ name' key built above, contacts by the full
                    // sender text.
                    t = new Test(s.substring(s.indexOf("@")));
                }

                Test t1 = dba.get(t);

                boolean removeContact = t1 != null && !isGroup
                        && t1._popup == 255;
                boolean removeGroup = t1 != null && isGroup
                        && t1._popup == 255;

                if (removeContact || removeGroup || isNewGroup) {
                    if (j == 0)
                        return;
                    al.remove(j);
                    at.remove(j);
                    j = 0;
                } else {
                    j++;
                }

            }

            // Any open popup activity and the current overlay are closed before deciding what to
            // show; failures, such as no popup or no attached view, are ignored.
            try {
                PopupActivity.handle.finish();
            } catch (Exception e) {
            }
            try {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .removeView(mview);
            } catch (Exception e) {
            }

            if (al.size() != 0) {

                String[] s1 = new String[al.size()], s2 = new String[al.size()], s3 = new String[al.size()], s4;

                int[] i1 = new int[al.size()];

                s4 = new String[al.size()];

                // Each entry is split at its first colon only: 'Ann @ Family: at 10:30' gives
                // sender 'Ann @ Family' and text 'at 10:30'.
                for (int i = 0; i < s1.length; i++) {

                    String s = al.get(i);

                    s = s.replaceFirst(":", "~:~");
                    String[] sp = s.split("~:~");
                    s1[i] = sp[0].trim();
                    s2[i] = sp[1].trim();
                    s3[i] = at.get(i);
                    // -1 is Color.WHITE as an ARGB int, so entries without a stored color render
                    // in white in the overlay; a stored _color of 0 also keeps white.
                    i1[i] = -1; // Por las dudas...
                    Test q;
                    if (s1[i].contains(" @ ")) {
                        q = new Test(s1[i].substring(s1[i].indexOf("@")));
                    } else {
                        q = new Test(s1[i]);
                    }
                    Test res = dba.get(q);
                    // Unknown senders keep i1 at -1 and s4 at null.
                    if (res != null) {
                        Integer color = res._color;
                        if (color != 0)
                            i1[i] = color;
                        s4[i] = res._img;

                    }

                }

                // A popup activity is used when popup_type is 0, or when disable_keyguard is set
                // and the screen is off or locked. The overlay is used only when popup_type is 1
                // and no popup was chosen, so any other type shows neither.
                boolean isScreenOff = !Commands.isScreenOn(ShutAppService.this);

                boolean isScreenLocked = km.inKeyguardRestrictedInputMode();

                boolean popup = Integer.parseInt(sp.getString("popup_type", "1")) == 0
                        || (sp.getBoolean("disable_keyguard", false) && (isScreenOff || isScreenLocked));

                boolean overlay = Integer.parseInt(sp.getString("popup_type", "1")) == 1
                        && !popup;

                // pnt picks the entry appended last: index length-1 with ordering 0, and index 0
                // after the reversal for ordering 1, which is the same message either way.
                int pnt = 0;
                if (ordering == 0) {
                    pnt = s1.length - 1;
                }

                // Speech is skipped during a call. The language comes from the sender's record,
                // and a stored language of 'mute' silences that sender entirely.
                if (sp.getBoolean("speak", false)
                        && !Commands.isUserInCall(ShutAppService.this)) {
                    boolean authorized = true;
                    Locale locale;
                    // Below API 18 the engine's default language cannot be queried, so the device
                    // locale is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        locale = talker.getDefaultLanguage();
                    } else {
                        locale = Locale.getDefault();
                    }
                    Test q = new Test(s1[pnt].contains(" @ ") ? s1[pnt].substring(s1[pnt].indexOf("@")) : s1[pnt]);

                    Vector<Test> res = dba.find(q, "=");
                    if (res.size() > 0) {
                        String lang = res.elementAt(0)._lang;
                        // A null language goes into new Locale(null); the resulting exception is
                        // swallowed and the default locale stays.
                        if (lang == null || !lang.equals("mute")) {
                            try {
                                locale = new Locale(lang);
                            } catch (Exception e) {
                            }
                        } else {
                            authorized = false;
                        }
                    }
                    talker.setLanguage(locale);
                    if (authorized) {
                        long elapsed = System.currentTimeMillis()
                                - last_tts_time;
                        // Example: two messages from Ann 10 s apart are spoken first as name,
                        // separator and text, then as text only; after 30 s the name is spoken
                        // again.
                        if (!s1[pnt].equals(last_tts)
                                || elapsed > 30 * 1000) {
                            speak(s1[pnt] + context.getString(R.string._dice_)
                                    + s2[pnt]);
                            last_tts = s1[pnt];
                        } else {
                            speak(s2[pnt]);
                        }
                        last_tts_time = System.currentTimeMillis();
                    }
                }

                // Every notification that passes the filters is stored, and the chat list is told
                // to refresh, whether or not a popup follows.
                dba2.put(new WMessage(s1[pnt], s2[pnt], s3[pnt],
                        i1[pnt], s4[pnt]));
                Intent mp = new Intent("ws.pomelo.shutapp.last_chats_refresh");
                sendBroadcast(mp);

                // When the gtalker service is running, the latest message is handed to it and no
                // popup or overlay is shown.
                if (sp.getBoolean("gt_running", false)) {
                    Intent mp1 = new Intent();
                    mp1.setAction("ws.pomelo.shutapp.message_posted");
                    mp1.putExtra("s1", s1[pnt]);
                    mp1.putExtra("s2", s2[pnt]);
                    getBaseContext().sendBroadcast(mp1);
                } else {

                    // Popups need enable_show_popup or a test extra. With the limits resource on,
                    // each display spends one count through checkLimits, and an exhausted count
                    // stops here.
                    if (sp.getBoolean("enable_show_popup", false) || intent.hasExtra("test")) {
                        if (getResources().getBoolean(R.bool.limits)) {
                            if (!checkLimits("Popup")) {
                                return;
                            }
                        }
                    } else {
                        return;
                    }

                    if (popup) {
                        // The activity receives all filtered entries, not only the latest; the s4
                        // images are not passed.
                        Intent intent1 = new Intent(getApplicationContext(), PopupActivity.class);
                        intent1.putExtra("s1", s1);
                        intent1.putExtra("s2", s2);
                        intent1.putExtra("s3", s3);
                        intent1.putExtra("i1", i1);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    } else if (overlay) {
                        // Collapses the status bar, then adds the overlay at the top of the
                        // screen.
                        Commands.collapseStatusBar(getApplicationContext());
                        showOverlay(s1, s2, s3, i1);
                    }
                }


            } else {

                String[] s1, s2, s3;
                int[] i1;

                s1 = new String[]{getString(R.string.whatsapp)};
                s2 = new String[]{getString(R.string.no_recent_messages)};
                s3 = new String[]{getString(R.string.now)};
                s3 = new String[]{getString(R.string.now)};
                i1 = new int[]{Color.WHITE};

            }
        }
    };

    /**
     * Builds the ongoing main notification (id 100). On Jelly Bean and later it carries the widget
     * layout; earlier versions get a plain title and text that open FrontEndActivity.
     */
    @SuppressLint("InlinedApi")
    void putNotification() {
        @SuppressWarnings("deprecation")
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.widget);
        WidgetIntentReceiver.configureLargeView(getApplicationContext(),
                remoteViews);
        WidgetIntentReceiver.setViews(this, remoteViews);
        // A stored prio of 0 is replaced by PRIORITY_MIN (-2); other stored values are used as
        // they are.
        int prio = sp.getInt("prio", 0);
        if (prio == 0)
            prio = Notification.PRIORITY_MIN;
        int icon = R.drawable.ic_launcher_white;
        Notification not;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setContent(remoteViews);
            not = mBuilder.setPriority(prio).build();

        } else {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon);

            Intent i1 = new Intent(this, FrontEndActivity.class);
            // idx++ gives each call a new request code, starting at 1500.
            PendingIntent pi1 = PendingIntent.getActivity(this, idx++, i1,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            not = mBuilder.setContentIntent(pi1).setPriority(prio).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.tap_to_open)).build();
        }

        // Replaces all flags with the ongoing flag, so the user cannot swipe the notification
        // away.
        not.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(100, not);
    }

    /**
     * Ongoing notification whose tap broadcasts i. id is both the PendingIntent request code and
     * the notification id, so each id keeps its own intent; both API branches build the same
     * notification.
     */
    void putSimpleNotification(int icon, String text, Intent i, int id) {
        PendingIntent pi = PendingIntent.getBroadcast(this, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String subtext = getString(R.string.touch_to_disable);

        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon);
            not = mBuilder.setContentTitle(text).setContentIntent(pi).setContentText(subtext).build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon);
            not = mBuilder.setContentTitle(text).setContentIntent(pi).setContentText(subtext).build();
        }
        not.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(id, not);

    }

    /**
     * Builds and attaches a top-right, unfocusable system-alert overlay listing every entry; the
     * previous overlay is removed first, and the failure when none is attached is ignored.
     */
    void showOverlay(String[] s1, String[] s2, String[] s3, int[] i1) {

        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .removeView(mview);
        } catch (Exception e) {
        }

        // @formatter:off
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        // @formatter:on

        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // Drawn at 85% opacity.
        params.alpha = 0.85f;
        params.setTitle("Load Average");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mview = inflater.inflate(R.layout.overlay_main, null);

        mview.setBackgroundColor(getResources().getColor(android.R.color.black));
        final LinearLayout lay_attach = (LinearLayout) mview
                .findViewById(R.id.lay_attach);
        final ScrollView sw_overlay = (ScrollView) mview.findViewById(R.id.sw_overlay);
        // Each row is followed by a one-pixel gray divider, and text2 takes the row's color from
        // i1.
        for (int i = 0; i < s1.length; i++) {

            View mview2 = inflater
                    .inflate(R.layout.myadapter_main_list, null);

            TextView text1 = ((TextView) mview2.findViewById(R.id.text1));
            text1.setText(s1[i]);

            TextView text2 = ((TextView) mview2.findViewById(R.id.text2));
            text2.setText(s2[i]);

            TextView text3 = ((TextView) mview2.findViewById(R.id.text3));
            text3.setText(s3[i]);

            text2.setTextColor(i1[i]);

            View v = new View(getApplicationContext());

            v.setBackgroundColor(Color.GRAY);
            v.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, 1));

            lay_attach.addView(mview2);
            lay_attach.addView(v);

            // After layout, the scroll area is resized to the list height capped at
            // overlay_height; e.g. a 740 px list with the default cap shows 500 px, and a
            // non-numeric setting keeps 500. The listener removes itself after its first run.
            sw_overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    sw_overlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int heigh = lay_attach.getHeight();
                    int maxh = 500;
                    try {
                        maxh = Integer.parseInt(sp.getString("overlay_height", "500"));
                    } catch (Exception e) {
                    }
                    if (heigh > maxh)
                        heigh = maxh;
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, heigh);
                    p.addRule(RelativeLayout.BELOW, R.id.lay_top);

                    sw_overlay.setLayoutParams(p);
                }
            });

            // Rows without ' @ ' are contacts: the overlay closes and the chat is opened by name
            // with any 'Mensaje de ' prefix removed. Group rows just open WhatsApp.
            mview2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TextView tw1 = (TextView) v.findViewById(R.id.text1);
                    String s = (String) tw1.getText();
                    if (!s.contains(" @ ")) {
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                                .removeView(mview);
                        Commands.openWhatsAppByName(getApplicationContext(), s.replace("Mensaje de ", ""));
                    } else {
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                                .removeView(mview);
                        Commands.launchWhatsApp(getApplicationContext());
                    }
                }
            });

        }

        ImageView iw0 = (ImageView) mview.findViewById(R.id.b0);
        ImageView iw1 = (ImageView) mview.findViewById(R.id.b1);
        ImageView iw2 = (ImageView) mview.findViewById(R.id.b2);
        ImageView iw3 = (ImageView) mview.findViewById(R.id.icon_sx);

        // Ghost button: turns persistent ghost on through a PrefManager broadcast. When
        // launch_wa_activation is true the loop opens WhatsApp itself on the ghost transition, so
        // this button does it only when that preference is false.
        iw0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mview);
                sendBroadcast(PrefManager.prepareBool("persistent_ghost", true));
                if (!sp.getBoolean("launch_wa_activation", true)) {
                    notiToast(getString(R.string.opening_whatsapp_in_2_seconds));
                    Commands.setDataEnabled(getApplicationContext(), false);
                    complain_3g();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Commands.sleep(2 * 1000);
                            Commands.launchWhatsApp(getApplicationContext());
                        }
                    }).start();
                }

            }
        });

        iw1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mview);
            }
        });

        // Closes the overlay and marks everything read; iw1 above only closes it.
        iw2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mview);
                markRead();
            }
        });

        // Closes the overlay and opens the main screen.
        iw3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mview);
                Intent i = new Intent(ShutAppService.this,
                        FrontEndActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // The ghost button is hidden when either the ghost resource flag or the opt:ghost
        // preference is off.
        if (!getResources().getBoolean(R.bool.ghost) || !sp.getBoolean("opt:ghost", true))
            iw0.setVisibility(View.GONE);

        wm.addView(mview, params);
    }

    /**
     * A discarded popup marks everything read, like the overlay's read button.
     */
    private BroadcastReceiver popupDiscarded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            markRead();
        }

    };

    /**
     * From Jelly Bean on, the times are blanked but the texts stay in data, so the same lines in
     * later notifications are not added again as unread; on earlier versions both lists are
     * cleared.
     */
    void markRead() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (int i = 0; i < time.size(); i++) {
                time.set(i, "");
            }
        } else {
            clearData();
        }
    }

    /**
     * Static because data and time are static; notifPosted also calls it.
     */
    static void clearData() {
        data.clear();
        time.clear();
    }

    /**
     * Receiver for setGhostOverlay broadcasts; a missing extra counts as false and removes the
     * band.
     */
    BroadcastReceiver bb = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean val = intent.getBooleanExtra("value", false);
            showOverlayOver(val);

        }
    };

    /**
     * Until the plugins preference sell is true, each call spends one use of the named counter,
     * which starts at 250. The first call stores 249 and returns true; at 0 it returns false. With
     * sell true it always returns true.
     */
    boolean checkLimits(String param) {
        SharedPreferences psp = getSharedPreferences("plugins", MODE_PRIVATE);
        if (psp.getBoolean("sell", false) == false) {
            int val = psp.getInt(param, 250);
            if (val > 0) {
                val--;
                psp.edit().putInt(param, val).commit();
                notiToast("" + val + " " + param + " activations remaining");
                return true;
            } else {
                notiToast("You have used " + param + " more than 250 times. Please, donate something to continue using it");
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the TTS plugin toggle. A request that matches the current speak value is ignored.
     * Otherwise, with sell set, it is applied directly; without it, one of 50 uses is spent first.
     */
    BroadcastReceiver plugins = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Intent i;
            SharedPreferences psp = getSharedPreferences("plugins", MODE_PRIVATE);
            BackupManager backupManager = new BackupManager(context);

            String name = intent.getStringExtra("name");

            if (name.equals("ws.pomelo.shutapp.ttsap")) {
                boolean value = intent.getBooleanExtra("value", false);
                if (value == PrefManager.getBool(sp, "speak", false)) {
                    return;
                }
                if (psp.getBoolean("sell", false) == true) {
                    i = PrefManager.prepareBool("speak", value);
                    sendBroadcast(i);
                    return;
                }
                int val = psp.getInt(name, 50);
                if (val > 0) {
                    val--;
                    psp.edit().putInt(name, val).commit();
                    notiToast("" + val + " TTS activations remaining");
                    i = PrefManager.prepareBool("speak", value);
                    sendBroadcast(i);
                } else {
                    notiToast("You have used the TTS activation plugin more than 50 times. Please, donate something to continue using it");
                }
            }
            // Reached for unrecognised names and after the counted TTS path; the early returns
            // above skip it.
            backupManager.dataChanged();
        }
    };

    /**
     * Removes the band when val is false, ignoring a band that is not attached. Otherwise it
     * inflates and adds a new band 48 dp below the top, e.g. 96 px at density 2.
     */
    void showOverlayOver(boolean val) {
        if (!val) {
            try {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .removeView(band);
            } catch (Exception e) {
            }
        } else {
            // @formatter:off
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            // @formatter:on

            params.y = (int) (getResources().getDisplayMetrics().density * 48);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.setTitle("Load Average");
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            band = inflater.inflate(R.layout.overlay_spy, null);

            band.setBackgroundColor(getResources().getColor(
                    android.R.color.black));

            ImageView iw0 = (ImageView) band.findViewById(R.id.b0);
            ImageView iw2 = (ImageView) band.findViewById(R.id.b2);

            // Opens SpyActivity and leaves the band on screen.
            iw0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent gi = new Intent(ShutAppService.this, SpyActivity.class);
                    gi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    gi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(gi);

                }
            });

            // Closes the band and marks all messages read.
            iw2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                            .removeView(band);
                    markRead();
                }
            });

            wm.addView(band, params);

        }
    }

    /**
     * Installs the completion callback that fits the API level. After each utterance, the shake
     * listener is removed if silence_on_shake is on and the music volume goes back to
     * stream_volume; on newer APIs audio focus is also released when stop_playing is set. The
     * status argument is not checked.
     */
    @Override
    public @SuppressLint("NewApi")
    void onInit(int status) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            talker.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    if (sp.getBoolean("silence_on_shake", false)) {
                        checkShake(false);
                    }
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, stream_volume, 0);
                }
            });
        } else {
            talker.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onError(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    if (sp.getBoolean("silence_on_shake", false)) {
                        checkShake(false);
                    }
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, stream_volume, 0);
                    if (sp.getBoolean("stop_playing", false)) {
                        am.abandonAudioFocus(afl);
                    }
                }
            });

        }
    }

    /**
     * Posts speech to the thread that created the service, so talker calls and volume changes
     * happen on that thread.
     */
    private Handler sHandler = new Handler();
    /**
     * Music volume saved before speech starts and restored when each utterance finishes.
     */
    public int stream_volume = 0;

    /**
     * The focus listener serves only as the key for requesting and abandoning focus; focus changes
     * are ignored.
     */
    AudioManager.OnAudioFocusChangeListener afl = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Queued through sHandler, so receivers and callbacks can ask for speech from any thread.
     */
    private void speak(String text) {
        sHandler.post(new SpeakRunnable(text));
    }

    @SuppressWarnings("deprecation")
    private class SpeakRunnable implements Runnable {

        String mText;

        public SpeakRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {

            // The volume is saved only when nothing is being spoken, so an utterance queued behind
            // another does not save the already raised volume as the one to restore.
            if (!talker.isSpeaking())
                stream_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Transient focus asks other players to pause while the message is read.
            if (sp.getBoolean("stop_playing", false)) {
                am.requestAudioFocus(afl, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // speak_vol 1 copies the ring volume, 2 uses the music maximum, 3 uses half of it (a
            // maximum of 15 gives 7), and 4 sets 1; 0 or any other value leaves the volume alone.
            int speak_vol = Integer.parseInt(sp.getString("speak_vol", "0"));

            if (speak_vol == 1) {
                int vol = am.getStreamVolume(AudioManager.STREAM_RING);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            } else if (speak_vol == 2) {
                int vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            } else if (speak_vol == 3) {
                int vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vol / 2, 0);
            } else if (speak_vol == 4) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            }

            // An utterance id is needed for the completion callbacks installed in onInit to fire;
            // every utterance shares this one.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    "stringId");
            if (sp.getBoolean("silence_on_shake", false)) {
                checkShake(true);
            }
            // QUEUE_ADD appends, so messages that arrive during speech are read in turn.
            talker.speak(mText, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * Runs for any key, including keys this service writes itself, and only raises the flag that
     * the loop consumes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        pref_changed = true;
    }
}
