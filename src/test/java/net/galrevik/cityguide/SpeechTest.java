/*
 * Registers a recognizer, triggers speech recognition from the engine and checks that each
 * recognizer result reaches the engine as a speech-recognize command. When no recognizer exists,
 * the test checks for the not-supported result.
 */
package net.galrevik.cityguide;

import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Speech recognition through the system's recognizer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends AppRun {
    /**
     * Each expected call is this prefix followed by a result and ")".
     */
    static final String CMD = "OnExtCommand(cgcmd speechrecognize ";

    @Test
    public void theRecognizersResultsReachTheEngine() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "Voice";
        // Registering this activity makes the recognize-speech intent resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_RECOGNIZE_SPEECH), recognizer);
        start();
        engine("SpeechRecognize");
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49630, asked.requestCode);
        assertEquals(ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        controller.pause();
        // The first result arrives while the activity is paused; it still reaches the engine,
        // since the OK entry leads the expected list.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(EXTRA_RESULTS, new ArrayList<>(Arrays.asList("oslo", "oslo s"))));
        controller.resume();
        engine("OpenGLReady");
        // Cancelled and no-match both map to ERROR_NO_MATCH; the other codes map to their own
        // names.
        for (int code : new int[] {Activity.RESULT_CANCELED, RESULT_NO_MATCH, RESULT_AUDIO_ERROR, RESULT_CLIENT_ERROR,
                RESULT_SERVER_ERROR, RESULT_NETWORK_ERROR}) {
            shadowOf(activity).receiveResult(asked.intent, code, null);
        }
        List<String> sent = Arrays.asList(CMD + "OK\noslo\noslo s)", CMD + "ERROR_NO_MATCH)", CMD + "ERROR_NO_MATCH)",
                CMD + "ERROR_AUDIO)", CMD + "ERROR_CLIENT)", CMD + "ERROR_SERVER)", CMD + "ERROR_NETWORK)");
        assertEquals(sent, engineCalls("OnExtCommand"));
    }

    @Test
    public void withoutARecognizerTheEngineHearsNotSupported() {
        start();
        // With no recognizer installed, only ERROR_NOT_SUPPORTED is sent.
        engine("SpeechRecognize");
        assertEquals(Arrays.asList(CMD + "ERROR_NOT_SUPPORTED)"), engineCalls("OnExtCommand"));
    }
}
