/*
 * Follows voice commands from a recognizer result heard by BubbleOverlayService to the activity it
 * starts, and covers the prefs those commands read. listen registers a recognition service and
 * starts the service with LISTEN_ON; hear then feeds a results bundle to the most recent shadow
 * recognizer. The error test also removes that service to check the unavailable path. The last two
 * tests call VoicePhraseMatcher and BubblePrefs directly, with no service running.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Job 13: voice commands, from the heard text to the bubble's shortcut, and the prefs they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BubblePrefs prefs = new BubblePrefs(app);

    private void listen() {
        // Registers a recognition service first so that the service can create a speech
        // recognizer.
        BubbleOverlayServiceTest.addRecognitionService(app);
        startListening();
    }

    private void startListening() {
        Intent intent = new Intent(app, BubbleOverlayService.class).setAction("com.pelrevio.finanzasvip.bubble.LISTEN_ON");
        // Delivers the LISTEN_ON intent through onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(BubbleOverlayService.class, intent).create().startCommand(0, 1);
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Reads the newest recognizer each time, since the service may create more than one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static void hear(String text) {
        Bundle results = new Bundle();
        // The first alternative matches no phrase, so a match in these tests shows that candidates
        // after the first are also tried.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("zzz", text)));
        recognizer().triggerOnResults(results);
    }

    private String notificationText() {
        // 7301 is the id under which the bubble service posts its notification.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aHeardPhraseRunsOneShortcutPerCooldown() throws InterruptedException {
        listen();
        // Case, accents and punctuation do not stop this from matching camera, which starts
        // MainActivity with the camera capture deep link.
        hear("¡Abrir Cámara, ya!");
        assertEquals("https://app.example/?capture=camera",
                shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_DEEP_LINK));
        // Only half a second of looper time passes, so the second command is ignored.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        hear("abrir chat");
        assertNull(shadowOf(app).getNextStartedActivity());

        Thread.sleep(2300); // the cooldown runs on the wall clock
        // After the wall-clock wait the next phrase runs again and starts VoiceNoteActivity.
        hear("anotar gasto");
        assertEquals(VoiceNoteActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyAMissingMicStopsListeningAndNoRecognizerIsReported() {
        listen();
        // A no-match error keeps the recognizer alive and the notification on its listening text.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(recognizer().isDestroyed());
        assertEquals(app.getString(R.string.bubble_notification_listening), notificationText());

        // A missing mic shows the mic toast, destroys the recognizer and puts the notification
        // back to its idle text.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals(app.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        assertTrue(recognizer().isDestroyed());
        assertEquals(app.getString(R.string.bubble_notification_text), notificationText());

        // Removes the recognition service registered under com.speech, so starting to listen again
        // shows voice_unavailable and the notification keeps its idle text.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), "com.speech");
        startListening();
        assertEquals(app.getString(R.string.voice_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.bubble_notification_text), notificationText());
    }

    @Test
    public void phrasesMatchWithoutAccentsInEitherDirectionAndTheLongestWins() {
        // "camara" without its accent still matches camera, and a phrase inside a longer sentence
        // matches debts.
        assertEquals("camera", VoicePhraseMatcher.matchAction("camara", prefs));
        assertEquals("debts", VoicePhraseMatcher.matchAction("ir a inicio y abrir deudas", prefs));
        // Text made only of punctuation and spaces matches nothing, as does text holding no
        // phrase.
        assertNull(VoicePhraseMatcher.matchAction("¿¡ !?", prefs));
        assertNull(VoicePhraseMatcher.matchAction("comprar pan", prefs));

        prefs.setPhrases("chat", Arrays.asList("x", "ok"));
        // With chat phrases x and ok, x alone never matches. ok matches when it starts or ends the
        // text, but not inside "book" or in the middle of "vale ok ya".
        assertNull(VoicePhraseMatcher.matchAction("x", prefs));
        assertEquals("chat", VoicePhraseMatcher.matchAction("OK, gracias", prefs));
        assertEquals("chat", VoicePhraseMatcher.matchAction("gracias ok", prefs));
        assertNull(VoicePhraseMatcher.matchAction("book", prefs));
        assertNull(VoicePhraseMatcher.matchAction("vale ok ya", prefs));
    }

    @Test
    public void fanShortcutsKeepKnownKeysOnceAndNeverGoEmpty() {
        // The stored value is pipe-separated. Unknown keys, including one padded with spaces, are
        // dropped and the repeated camera is kept once, in its first place.
        app.getSharedPreferences("fv_bubble", Context.MODE_PRIVATE).edit()
                .putString("fan_shortcuts", "camera| foo |camera|voice").commit();
        assertEquals(Arrays.asList("camera", "voice"), prefs.getFanShortcuts());
        // When every stored key is unknown, reading falls back to DEFAULT_FAN.
        app.getSharedPreferences("fv_bubble", Context.MODE_PRIVATE).edit()
                .putString("fan_shortcuts", "foo|bar").commit();
        assertEquals(Arrays.asList(BubbleActions.DEFAULT_FAN), prefs.getFanShortcuts());

        // Setting only unknown keys stores assistant alone, not DEFAULT_FAN.
        prefs.setFanShortcuts(Arrays.asList("foo"));
        assertEquals(Arrays.asList("assistant"), prefs.getFanShortcuts());
        // money on, assistant off, then money off would leave nothing, yet the list ends as
        // assistant alone, so it never becomes empty.
        prefs.setFanShortcutEnabled("money", true);
        prefs.setFanShortcutEnabled("assistant", false);
        prefs.setFanShortcutEnabled("money", false);
        assertEquals(Arrays.asList("assistant"), prefs.getFanShortcuts());
    }
}
