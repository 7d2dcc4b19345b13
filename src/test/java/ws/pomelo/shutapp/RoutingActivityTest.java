/*
 * Plays through RoutingActivity's spoken dialogue with a fake speech recogniser and shadowed
 * text-to-speech. start() registers the Contacts provider from PopupTest and a recogniser
 * activity, opens the activity with a status extra and reports the speech engine as ready. say()
 * answers the pending recognition request with one phrase and returns what is spoken next, so each
 * assertion pairs a reply with the prompt that follows it. Status 0 asks for a contact first;
 * status 100 starts by offering a reply.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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

	private RoutingActivity activity;

	/**
	 * Taken directly rather than through Host.device(), so no default input method is written
	 * here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void messageIsSentOnlyAfterYes() {
		start(0);
		assertEquals("Dimmi il nome del contatto", spoken());
		// Contacts has no row for Bob, so the name is rejected and asked for again.
		assertEquals("O non ho capito bene o il contatto Bob non ha whatsapp. Ripeti per favore.", say("Bob"));
		// An empty answer goes back to the contact question.
		assertEquals("Dimmi il nome del contatto", say(""));
		assertEquals("Il contatto è Ann. È corretto?", say("Ann"));
		assertEquals("Dimmi il messaggio", say("sì"));
		assertEquals("Il messaggio è ciao. È corretto?", say("ciao"));
		// Answering no drops ciao and asks for the message again.
		assertEquals("Dimmi il messaggio", say("no"));
		assertEquals("Il messaggio è a domani. È corretto?", say("a domani"));
		// Nothing is broadcast until the final yes.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("Invío il messaggio", say("sì"));

		// Other activities can start before the chat, so this skips ahead to the first ACTION_VIEW
		// intent.
		Intent chat = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(chat.getAction()))
			chat = shadowOf(app).getNextStartedActivity();
		// Contacts gives data row 7 for Ann, as in PopupTest.
		assertEquals(Uri.parse("content://com.android.contacts/data/7"), chat.getData());
		// Index 0 holds because this is the only broadcast sent in the test.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("ws.pomelo.shutext.text", sent.getAction());
		assertEquals("a domani", sent.getStringExtra("text"));
	}

	@Test
	public void replyModeTakesTheMessageAndSendsIt() {
		// Status 100 never asks for a contact before taking and sending the message.
		start(100);
		assertEquals("Vuoi Rispondere?", spoken());
		assertEquals("Dimmi il messaggio", say("sì"));
		assertEquals("Il messaggio è ok a dopo. È corretto?", say("ok a dopo"));
		assertEquals("Invío il messaggio", say("sì"));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("ws.pomelo.shutext.text", sent.getAction());
		assertEquals("ok a dopo", sent.getStringExtra("text"));
	}

	private void start(int status) {
		Robolectric.setupContentProvider(PopupTest.Contacts.class, "com.android.contacts");
		ComponentName rec = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(rec);
		// Gives ACTION_RECOGNIZE_SPEECH a handler, so say() can find the recognition requests the
		// activity starts.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(rec,
				new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		activity = Robolectric.buildActivity(RoutingActivity.class, new Intent().putExtra("status", status)).setup().get();
		// Calls the stored init listener with SUCCESS by hand, then idles the looper so the first
		// prompt is spoken before the test reads it.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
	}

	private String say(String words) {
		// Takes the oldest unanswered request and checks that it asks for speech recognition.
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The result holds a single candidate: the given words.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(words))));
		ShadowLooper.idleMainLooper();
		return spoken();
	}

	private static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}
}
