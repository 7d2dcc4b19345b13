/*
 * Drives the app's launch path in one test and leaves its result on stdout and in a PNG rather
 * than asserting. The launcher activity is found from the package manager, not named. Services
 * queued during its setup are built and started one by one until none remain, then the main looper
 * is drained so that posted work finishes before the screen is read.
 */
package ws.pomelo.shutapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone. It gives the device a default input method, launches
 * FrontEndActivity as the launcher does, runs the services that the app starts, then prints each
 * dashboard row and writes target/dashboard.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written before the activity is built, so that the setting already exists when the
		// activity is set up.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, as a launch from the home
		// screen would.
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		Intent started;
		// getNextStartedService removes the intent it returns, so the loop ends once every queued
		// start has been consumed, including any that a started service queues in turn.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
					started).create().startCommand(0, 1);
			System.out.println("service started: " + started.getComponent().getShortClassName());
		}
		ShadowLooper.idleMainLooper();

		ViewGroup content = home.findViewById(android.R.id.content);
		// Only the first child of the content frame is printed, which is the activity's inflated
		// root.
		print((ViewGroup) content.getChildAt(0));

		View root = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream throws.
		File png = new File("target/dashboard.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	// One line per visible row: its texts, then the buttons shown, by their descriptions.
	private static void print(ViewGroup screen) {
		// Reads only direct children and their direct children; deeper nesting is skipped. An
		// ImageView without a description prints as "[null]".
		for (int i = 0; i < screen.getChildCount(); i++) {
			View row = screen.getChildAt(i);
			if (row.getVisibility() != View.VISIBLE)
				continue;
			StringBuilder line = new StringBuilder();
			if (row instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
					View v = ((ViewGroup) row).getChildAt(j);
					if (v.getVisibility() != View.VISIBLE)
						continue;
					if (v instanceof TextView)
						line.append(((TextView) v).getText()).append("  ");
					else if (v instanceof ImageView)
						line.append("[").append(v.getContentDescription()).append("]  ");
				}
			} else if (row instanceof TextView) {
				line.append(((TextView) row).getText());
			}
			// trim drops the two trailing spaces added after the last item.
			System.out.println("| " + line.toString().trim());
		}
	}
}
