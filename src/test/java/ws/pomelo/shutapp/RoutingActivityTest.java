package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

	/** The phone's contacts: Marco, +39 333 123, with a WhatsApp data row 42. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			boolean phones = uri.getPath().endsWith("/phones");
			if (args[0].equalsIgnoreCase(phones ? "Marco" : "39333123@s.whatsapp.net"))
				c.addRow(new Object[] {phones ? "+39333123" : "42"});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private RoutingActivity activity;

	@Test
	public void messageIsSentOnlyAfterYes() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ComponentName rec = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(rec);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(rec,
				new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		activity = Robolectric.buildActivity(RoutingActivity.class, new Intent().putExtra("status", 0)).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		assertEquals("Dimmi il nome del contatto", spoken());
		assertEquals("O non ho capito bene o il contatto Luca non ha whatsapp. Ripeti per favore.", say("Luca"));
		assertEquals("Dimmi il nome del contatto", say(""));
		assertEquals("Il contatto è Marco. È corretto?", say("Marco"));
		assertEquals("Dimmi il messaggio", say("sì"));
		assertEquals("Il messaggio è ciao. È corretto?", say("ciao"));
		assertEquals("Dimmi il messaggio", say("no"));
		assertEquals("Il messaggio è a domani. È corretto?", say("a domani"));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("Invío il messaggio", say("sì"));

		Intent chat = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(chat.getAction()))
			chat = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("content://com.android.contacts/data/42"), chat.getData());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("ws.pomelo.shutext.text", sent.getAction());
		assertEquals("a domani", sent.getStringExtra("text"));
	}

	private String say(String words) {
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(words))));
		ShadowLooper.idleMainLooper();
		return spoken();
	}

	private static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}
}
