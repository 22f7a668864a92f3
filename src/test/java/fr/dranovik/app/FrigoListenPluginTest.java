/*
 * Drives the FrigoListen plugin through Host's page-side bridge under Robolectric and reads each
 * reply back by its callback id. The tests check that availability depends on an activity
 * answering the speech-recognition intent, that listen opens that activity with the given language
 * and prompt and answers with the first result, that a blank result is rejected, and that stop
 * succeeds.
 */
package fr.dranovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrigoListenPluginTest {

    /**
     * Each test builds its own activity in start(), so a recogniser registered by one test is not
     * there for the next.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Host.start().get();
    }

    /**
     * Registers an activity for ACTION_RECOGNIZE_SPEECH in the shadow package manager, so a lookup
     * for that intent finds a handler; the package and class names only need to be non-empty.
     */
    private void installRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.activityInfo.name = "VoiceSearchActivity";
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    /**
     * Sends the call and waits up to Host's 10 s for the first reply, so it suits only methods
     * that answer without a recogniser result being delivered.
     */
    private JSONObject ask(String method, String options) throws Exception {
        return Host.answer(activity, Host.call(activity, "FrigoListen", method, options));
    }

    /** Waits for the plugin, on Capacitor's thread, to open the recogniser. */
    private ShadowActivity.IntentForResult recognizerOpened() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Polls every 20 ms, at most 500 times (about 10 s), because the plugin starts the
        // recogniser from Capacitor's thread; peek leaves the launch queued, then get removes it,
        // so a second call in the same test sees only the newer launch.
        for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) Thread.sleep(20);
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void isAvailableOnlyWithARecognizer() throws Exception {
        // Nothing is registered yet, so the first answer must be false.
        assertFalse(ask("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        installRecognizer();
        assertTrue(ask("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void listenAnswersTheBestPhraseOrNothingHeard() throws Exception {
        installRecognizer();
        // Sent without waiting, because no answer can arrive until a recogniser result is
        // delivered below.
        String heard = Host.call(activity, "FrigoListen", "listen", "{\"prompt\":\"Dites un aliment\",\"lang\":\"en-GB\"}");
        ShadowActivity.IntentForResult opened = recognizerOpened();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, opened.intent.getAction());
        assertEquals("en-GB", opened.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Dites un aliment", opened.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // Two candidates, best first; the test expects the first one back unchanged.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("deux yaourts", "deux yaourt")));
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals("deux yaourts", Host.answer(activity, heard).getJSONObject("data").getString("text"));

        // Empty options leave out the language and prompt; the only result is a single space,
        // which must be rejected as nothing heard.
        String nothing = Host.call(activity, "FrigoListen", "listen", "{}");
        opened = recognizerOpened();
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" "))));
        JSONObject answer = Host.answer(activity, nothing);
        // A rejected call reaches the page as success false with error.message.
        assertFalse(answer.getBoolean("success"));
        assertEquals("Rien entendu.", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void stopAnswers() throws Exception {
        // Even with nothing listening, stop is expected to resolve.
        assertTrue(ask("stop", "{}").getBoolean("success"));
    }
}
