/*
 * Checks two pieces of app wiring on the Host test device. The backup agent named in the manifest
 * must back up only the "plugins" preference group. With speech and silence on shake enabled, a
 * strong shake after a message arrives must drop the music volume to zero, while a gentle one
 * leaves it. Host.stop runs after every test.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAndShakeTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void hostBacksUpPluginsPreferences() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = app.getApplicationInfo().backupAgentName;
		BackupAgentHelper agent = Robolectric.buildBackupAgent(Class.forName(name).asSubclass(BackupAgentHelper.class))
				.create().get();
		// mHelpers and mPrefGroups are private framework fields, read by reflection.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		// An empty map would let the loop below pass without checking anything, so emptiness is
		// ruled out first.
		assertFalse(helpers.isEmpty());
		for (BackupHelper h : helpers.values())
			assertArrayEquals(new String[] {"plugins"}, ReflectionHelpers.getField(h, "mPrefGroups"));
	}

	@Test
	public void strongShakeWhileSpeakingMutesMusic() throws Exception {
		Application app = Host.device();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 10 is the level that the gentle shake must keep and the strong one must clear.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// The accessibility_auth key is taken from a string resource; all three flags are stored
		// before the service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("speak", true)
				.putBoolean("silence_on_shake", true).putBoolean(app.getString(R.string.accessibility_auth), true).commit();
		Host.service();
		// A posted-message broadcast with three texts gives the service something to speak before
		// the shakes.
		app.sendBroadcast(new Intent(PrefManager.MESSAGE_POSTED).putStringArrayListExtra("text",
				new ArrayList<>(Arrays.asList("Marco", "1 message", "hola"))));
		ShadowLooper.idleMainLooper();
		shake(sm, acc, 0, 0, 9.8f);
		// The second reading differs from the first only by 0.5 on x, which leaves the volume at
		// 10. The third, with a magnitude of about 107.7 against 9.8 before, mutes the stream.
		shake(sm, acc, 0.5f, 0, 9.8f);
		assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		shake(sm, acc, 60, -40, 80);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static void shake(SensorManager sm, Sensor acc, float... xyz) throws Exception {
		// Waits 150 ms of real time before each reading is sent to the listeners.
		Thread.sleep(150);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, xyz).build());
	}
}
