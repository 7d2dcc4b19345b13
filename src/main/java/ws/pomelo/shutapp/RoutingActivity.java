/*
 * Runs a spoken dialogue that picks a contact, takes a message and hands it off, alternating
 * text-to-speech prompts with the speech recognizer. The status field holds the dialogue state.
 * onActivityResult reads a recognition result, speaks the next prompt and moves status on, then
 * the utterance listener's onDone starts the next recognition. The dialogue begins when the TTS
 * engine's onInit feeds the launching intent into onActivityResult, so the "status" extra picks
 * the entry point: 0 starts by asking for a contact, 100 asks whether to reply, and any other
 * value does nothing. State 5 ends the loop by opening the chat and broadcasting the confirmed
 * text.
 */
package ws.pomelo.shutapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.pomelo.utils.Commands;

@SuppressLint("NewApi")
public class RoutingActivity extends Activity implements TextToSpeech.OnInitListener{

    /**
     * Request code that onActivityResult checks; onInit also passes it directly to start the
     * dialogue.
     */
    static final int VOICE_RECOGNITION = 11;
    private TextToSpeech talker;
    private ImageView button;
    private int status;
    private String text;
    private Handler sHandler = new Handler();
    
    /**
     * Set once a recognized name passes Commands.hasWhatsApp, and read when state 5 opens the
     * chat.
     */
    private String current_chat_user = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routing_layout);

        talker = new TextToSpeech(getApplicationContext(), this);

        // Defaults to -1, which matches no branch in onActivityResult or onDone, so without the
        // extra nothing is spoken.
        status = getIntent().getIntExtra("status", -1);

        button = (ImageView) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Restarts the dialogue. The activity finishes, and after one second the same
            	// intent is started again, so the new instance reads its own status extra and not
            	// this 0.
            	status=0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        RoutingActivity.this.finish();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        RoutingActivity.this.startActivity(RoutingActivity.this.getIntent());
                    }
                }).start();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the TTS engine created in onCreate.
        talker.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.routing_layout, menu);
        return true;
    }

    /**
     * Fire an intent to start the voice recognition activity.
     */
    private void startVoiceRecognitionActivity() {
        // Checks that some activity handles the recognize intent. With none, a toast appears and
        // no result comes back, so the dialogue stops in its current state.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            Toast.makeText(this, "Speech recognition not installed",
                    Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Recognition language is fixed to it_IT, and the three timing extras are each 100 ms.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it_IT");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Reply");
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(100));
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, new Long(100));
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(100));
            startActivityForResult(intent, VOICE_RECOGNITION);
        }
    }

    private void speak(String s) {
        // Posts to sHandler, which was created along with the activity and so runs the speech on
        // the main thread's looper.
        sHandler.post(new SpeakRunnable(s));
    }

    @Override
    @SuppressLint("NewApi")
    public void onInit(int status) {


            talker.setOnUtteranceProgressListener(callback);

        // Treats the launching intent as a successful recognition so the state machine takes its
        // first step; states 0 and 100 ignore the data, so no result extras are needed.
        onActivityResult(VOICE_RECOGNITION, RESULT_OK, this.getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed recognitions, and other request codes, leave status unchanged and
        // speak nothing, so the dialogue halts.
        if (resultCode == RESULT_OK && requestCode == VOICE_RECOGNITION) {

            // Example path: 0 speaks the name prompt and becomes 1. At 1, a name that hasWhatsApp
            // accepts moves to 2 for confirmation, and any other name goes back to 0. A yes at 2
            // moves to 3, a no returns to 1. At 3 the text is stored and read back, moving to 4. A
            // yes at 4 moves to 5, a no returns to 3.
            if(status == 0) {
                status = 1;
                speak("Dimmi il nome del contatto");
            }
            else if(status == 1) {
                String name = getText(data);
                if(Commands.hasWhatsApp(this, name)) {
                    speak("Il contatto è "+ name + ". È corretto?");
                    current_chat_user = name;
                    status = 2;
                }
                else {
                    speak("O non ho capito bene o il contatto "+ name +" non ha whatsapp. Ripeti per favore.");
                    status = 0;
                }
            }
            else if(status == 2) {
                String res = getText(data);
                // Only "si" or "sì", ignoring case, count as yes; an empty result from getText
                // counts as no.
                if(res.equalsIgnoreCase("si") || res.equalsIgnoreCase("sì")) {
                    status = 3;
                    speak("Dimmi il messaggio");
                }
                else {
                    status = 1;
                    speak("Dimmi il nome del contatto");
                }
            }
            else if(status == 3) {
                String s = getText(data);
                text = s;
                speak("Il messaggio è " + s + ". È corretto?");

                status = 4;
            }
            else if(status == 4) {
                String res = getText(data);
                if(res.equalsIgnoreCase("si") || res.equalsIgnoreCase("sì")) {
                    status = 5;
                    speak("Invío il messaggio");
                }
                else {
                    status = 3;
                    speak("Dimmi il messaggio");
                }
            }
            else if(status == 100) {
                status = 101;
                speak("Vuoi Rispondere?");
            }
            else if(status == 101) {
                String res = getText(data);
                if(res.equalsIgnoreCase("si") || res.equalsIgnoreCase("sì")) {
                    status = 3;
                    speak("Dimmi il messaggio");
                }
            }
        }
    }


    /**
     * Returns the recognizer's first, highest-ranked match, or "" when the extra is missing or
     * empty.
     */
    private String getText(Intent data) {
        ArrayList<String> matches = data.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS);
        String ret = "";
        if(matches!=null && matches.size()>0)
            ret = matches.get(0);
        return ret;
    }


    UtteranceProgressListener callback = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onError(String utteranceId) {

        }


        @Override
        public void onDone(String utteranceId) {

            // States 0 to 4, 100 and 101 all just start listening again; the status already set in
            // onActivityResult decides what the next answer will mean.
            if(status == 100) {
                startVoiceRecognitionActivity();
            }
            else if(status == 101) {
                startVoiceRecognitionActivity();
            }
            else if(status == 0) {
                startVoiceRecognitionActivity();
            }
            else if(status == 1) {
                startVoiceRecognitionActivity();
            }
            if(status == 2) {
                startVoiceRecognitionActivity();
            }
            if(status == 3) {
                startVoiceRecognitionActivity();
            }
            if(status == 4) {
                startVoiceRecognitionActivity();
            }
            // Final state: opens the chosen chat, waits 1.5 s inside this callback, then
            // broadcasts the stored text in extra "text". Status stays 5.
            if(status == 5) {
                Log.v("XXX", "Abreeeee");

                Commands.openWhatsAppByName(RoutingActivity.this.getApplicationContext(), current_chat_user);
                Commands.sleep(1500);
                Intent i = new Intent("ws.pomelo.shutext.text");
                i.putExtra("text", text);
                RoutingActivity.this.sendBroadcast(i);
            }

        }
    };


    private class SpeakRunnable implements Runnable {

        String mText;

        public SpeakRunnable(String s) {
            mText = s;
        }

        @Override
        public void run() {
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            // Plays on the alarm stream. The utterance id is what makes the engine report progress
            // to callback, and QUEUE_FLUSH drops any prompt still queued.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SOME MESSAGE");
            talker.speak(mText, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }
}
