/*
 * Drives VoiceNoteActivity through touch events on its mic pad and fake recognizer callbacks. It
 * checks when the screen sends the transcript to MainActivity and finishes. open grants the mic
 * before building, find walks the view tree for a TextView by its text, and touch sends a single
 * MotionEvent at a chosen y. The tests cover hold to talk, sliding up to lock, falling back to the
 * system speech screen when no recognition service exists, and having neither kind of speech at
 * all.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Job 12: the voice note screen, from the mic pad to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pixels per dp, used to turn the slide distances into touch coordinates.
     */
    private final float density = app.getResources().getDisplayMetrics().density;

    private VoiceNoteActivity open() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(VoiceNoteActivity.class).setup().get();
    }

    /**
     * Depth-first walk that returns the first TextView whose text equals the given string, or null
     * when none does.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks a view up by the text of a string resource, so a null result shows that a label is not
     * on screen.
     */
    private TextView view(Activity activity, int text) {
        return find(activity.getWindow().getDecorView(), app.getString(text));
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; x is fixed at 10 and no meta state is set.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    private static Bundle results(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    private static void hear(String text) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(results(text));
    }

    private Intent assertSentToApp(Activity activity, String transcript) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        // The transcript goes to MainActivity as extras beside the voice capture deep link, and
        // the note screen finishes once it has sent.
        assertEquals("https://app.example/?capture=voice", sent.getStringExtra("fv_deep_link"));
        assertEquals(transcript, sent.getStringExtra("fv_native_transcript"));
        assertTrue(activity.isFinishing());
        return sent;
    }

    @Test
    public void holdingThePadSendsTheTranscriptAndAnEmptyOneKeepsTheCardOpen() {
        BubbleOverlayServiceTest.addRecognitionService(app);
        VoiceNoteActivity activity = open();
        TextView pad = view(activity, R.string.voice_note_mic);

        // A press and release with nothing heard shows the empty toast, keeps the screen open and
        // starts nothing.
        touch(pad, MotionEvent.ACTION_DOWN, 500);
        touch(pad, MotionEvent.ACTION_UP, 500);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.voice_note_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        touch(pad, MotionEvent.ACTION_DOWN, 500);
        // A padded partial result is sent trimmed once the pad is released.
        hear("  pagar la luz ");
        touch(pad, MotionEvent.ACTION_UP, 500);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent sent = assertSentToApp(activity, "pagar la luz");

        // A MainActivity that the note starts loads the capture page, then hands it the transcript.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        ShadowWebView web = shadowOf(main.getBridge().getWebView());
        assertEquals("https://app.example/?capture=voice", web.getLastLoadedUrl());
        // Only after a second of looper time does the transcript show up in the JavaScript the
        // WebView evaluated.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(web.getLastEvaluatedJavascript().contains("pagar la luz"));

        // With no partial results, the final result that comes after the release is sent.
        activity = open();
        pad = view(activity, R.string.voice_note_mic);
        touch(pad, MotionEvent.ACTION_DOWN, 500);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Released after ready-for-speech but before any result, the recognizer is kept alive to
        // wait for the final result.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        touch(pad, MotionEvent.ACTION_UP, 500);
        assertFalse(recognizer.isDestroyed());
        recognizer.triggerOnResults(results("cena"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertSentToApp(activity, "cena");
        // The final result is sent, and the recognizer is destroyed after that.
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void slidingUpLocksTheRecordingUntilSendAndErrorsAskToHoldAgain() {
        BubbleOverlayServiceTest.addRecognitionService(app);
        VoiceNoteActivity activity = open();
        TextView pad = view(activity, R.string.voice_note_mic);

        touch(pad, MotionEvent.ACTION_DOWN, 500);
        // A mic error while holding shows the mic toast. The hint switches to the retry text and
        // the pad label to the hold text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals(app.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        TextView hint = view(activity, R.string.voice_note_retry);
        assertEquals(app.getString(R.string.voice_note_hold), view(activity, R.string.voice_note_hold).getText().toString());
        // Releasing after an error sends nothing and leaves the screen open.
        touch(pad, MotionEvent.ACTION_UP, 500);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());

        touch(pad, MotionEvent.ACTION_DOWN, 500);
        // A 60 dp slide up does not lock, while 80 dp does, so the threshold lies between the two.
        touch(pad, MotionEvent.ACTION_MOVE, 500 - 60 * density);
        assertNull(view(activity, R.string.voice_note_locked));
        touch(pad, MotionEvent.ACTION_MOVE, 500 - 80 * density);
        assertEquals(app.getString(R.string.voice_note_locked_hint), hint.getText().toString());
        hear("ahorro del mes");
        // Releasing while locked sends nothing; the send button appears, and tapping it sends the
        // heard text.
        touch(pad, MotionEvent.ACTION_UP, 500 - 80 * density);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        TextView send = view(activity, R.string.voice_note_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertSentToApp(activity, "ahorro del mes");
    }

    @Test
    public void withoutARecognitionServiceThePadOpensTheSystemSpeechScreen() {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.speech";
        screen.activityInfo.name = "com.speech.SpeechScreen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), screen);
        VoiceNoteActivity activity = open();
        TextView pad = view(activity, R.string.voice_note_mic);

        touch(pad, MotionEvent.ACTION_DOWN, 500);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // A cancelled result shows the empty toast, and releasing the pad starts another request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.voice_note_empty), ShadowToast.getTextOfLatestToast());

        touch(pad, MotionEvent.ACTION_UP, 500);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("gasto de comida", "gasto de comida s")));
        // Of the two alternatives returned, the first is the one sent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        assertSentToApp(activity, "gasto de comida");
    }

    @Test
    public void withNoSpeechAtAllATapShowsHelpAndARefusedMicClosesTheScreen() {
        VoiceNoteActivity activity = open();
        TextView pad = view(activity, R.string.voice_note_tap_mic);
        touch(pad, MotionEvent.ACTION_DOWN, 500);
        touch(pad, MotionEvent.ACTION_UP, 500);
        assertEquals(app.getString(R.string.voice_unavailable_help), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The mic is denied before building, so setup asks for it with code 8301; answering with a
        // denial shows the mic toast and finishes the screen.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(VoiceNoteActivity.class).setup().get();
        assertEquals(8301, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(8301, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
