/*
 * Keeps speech recognition running by starting one SpeechRecognizer session after another and
 * turning each result list into at most one bubble action through VoicePhraseMatcher. start checks
 * that recognition is available, sets running and opens the first session. Every result, and every
 * error except missing mic permission, schedules the next session RESTART_MS later on a
 * main-looper handler. running and sessionActive keep sessions from overlapping. stop clears both
 * flags, drops pending restarts and destroys the recognizer, so the next start creates a fresh
 * one.
 */
package com.pelrevio.finanzasvip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/** Continuous speech-to-text for floating-bubble voice commands. */
final class VoiceCommandListener {
    interface Callback {
        void onVoiceAction(@NonNull String action);
        void onVoiceError(@NonNull String message);
        void onListeningChanged(boolean listening);
    }

    private static final String TAG = "FvVoice";
    /**
     * Pause between the end of one session and the start of the next.
     */
    private static final long RESTART_MS = 450L;
    /**
     * After a match, results are dropped until this much time has passed; a match at t=10000
     * ignores results until t=12200.
     */
    private static final long COOLDOWN_MS = 2200L;

    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BubblePrefs prefs;
    private final Callback callback;

    /**
     * Created lazily by ensureRecognizer and set back to null by stop.
     */
    private SpeechRecognizer recognizer;
    private boolean running;
    /**
     * True from startListening until onResults or onError, or until startListening throws.
     */
    private boolean sessionActive;
    /**
     * Wall-clock millis; 0 until the first match, so no results are blocked before then.
     */
    private long cooldownUntil;

    /**
     * The running check turns a restart into a no-op once listening has been turned off.
     */
    private final Runnable restartRunnable = () -> {
        if (running) {
            beginListening();
        }
    };

    VoiceCommandListener(@NonNull Context context,
                         @NonNull BubblePrefs prefs,
                         @NonNull Callback callback) {
        this.appContext = context.getApplicationContext();
        this.prefs = prefs;
        this.callback = callback;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * A second start while running does nothing. When recognition is unavailable, only
     * onVoiceError fires and onListeningChanged is never called.
     */
    void start() {
        if (running) {
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(appContext)) {
            callback.onVoiceError(appContext.getString(R.string.voice_unavailable));
            return;
        }
        running = true;
        callback.onListeningChanged(true);
        ensureRecognizer();
        beginListening();
    }

    /**
     * Also works when not running; cancel and destroy failures are swallowed so the listener
     * always ends stopped and reports false.
     */
    void stop() {
        running = false;
        sessionActive = false;
        main.removeCallbacksAndMessages(null);
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        callback.onListeningChanged(false);
    }

    private void ensureRecognizer() {
        if (recognizer != null) {
            return;
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(appContext);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}

            @Override
            public void onError(int error) {
                // Cleared first so the scheduled beginListening is not blocked by a stale session.
                sessionActive = false;
                if (!running) {
                    return;
                }
                // Missing mic permission is the only error that ends listening; other errors, such
                // as no match or timeout, retry after RESTART_MS.
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    callback.onVoiceError(appContext.getString(R.string.voice_need_mic));
                    stop();
                    return;
                }
                scheduleRestart();
            }

            @Override
            public void onResults(Bundle results) {
                sessionActive = false;
                // Results are matched before the running check; a new session is scheduled only
                // while running.
                handleResults(results);
                if (running) {
                    scheduleRestart();
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {}

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
    }

    /**
     * Walks the alternatives (at most 3, as requested) in recognizer order, and the first one that
     * maps to an action wins. A null bundle, an empty list or no match sets no cooldown.
     */
    private void handleResults(@Nullable Bundle results) {
        if (results == null) {
            return;
        }
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < cooldownUntil) {
            return;
        }
        for (String spoken : matches) {
            String action = VoicePhraseMatcher.matchAction(spoken, prefs);
            if (action != null) {
                cooldownUntil = now + COOLDOWN_MS;
                Log.d(TAG, "match \"" + spoken + "\" → " + action);
                callback.onVoiceAction(action);
                return;
            }
        }
    }

    private void scheduleRestart() {
        // Removing before posting keeps at most one restart pending, so bursts of errors do not
        // stack sessions.
        main.removeCallbacks(restartRunnable);
        main.postDelayed(restartRunnable, RESTART_MS);
    }

    private void beginListening() {
        // Refuses to start over a session that has not yet produced a result or error.
        if (!running || sessionActive) {
            return;
        }
        ensureRecognizer();
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, BubblePrefs.speechLocale().toLanguageTag());
            // Only final results are used, since onPartialResults ignores its input.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.getPackageName());
            // Set before the call; if startListening throws, the flag is reset and a retry is
            // scheduled, so a failing start keeps retrying while running.
            sessionActive = true;
            recognizer.startListening(intent);
        } catch (Exception e) {
            sessionActive = false;
            Log.w(TAG, "startListening failed", e);
            scheduleRestart();
        }
    }
}
