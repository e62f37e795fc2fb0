/*
 * Shows a bottom card that records a spoken note and passes the recognized text to MainActivity.
 * After the microphone permission is granted, readyToRecord picks one of two modes. In the first,
 * pressing and holding the mic pad drives an inline SpeechRecognizer. In the second, a tap opens
 * the system speech screen. Recognizer callbacks and the speech screen's result both write into
 * transcript, which sendToApp trims and forwards, or, if it is empty, resets the card for another
 * try. The touch handler, the recognizer listener and the stop and send methods share the flags
 * recording, locked, finished and listeningActive.
 */
package com.pelrevio.finanzasvip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Flujo de nota de voz:
 * mantener el botón → grabar; deslizar ↑ para fijar; enviar abre la app.
 */
public class VoiceNoteActivity extends AppCompatActivity {
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult ignore callbacks
     * meant for other requests.
     */
    private static final int REQ_MIC = 8301;
    private static final int REQ_SPEECH_UI = 8302;
    /**
     * Upward drag in dp that locks a hold. It is multiplied by density at use, so at density 2.0
     * the finger must rise more than 144 px.
     */
    private static final float LOCK_SLIDE_DP = 72f;

    /**
     * Recognizer for the current inline session. It is recreated on each start and set to null by
     * stopListeningInternal.
     */
    private SpeechRecognizer speech;
    private boolean recording;
    private boolean locked;
    /**
     * Set while sendToApp runs, so that a second call (the delayed post or the send button)
     * returns at once. It also blocks startInlineListening. It is cleared again only when the
     * transcript turns out empty.
     */
    private boolean finished;
    /**
     * True from onReadyForSpeech until end of speech, an error or results. It decides whether
     * stopListening is called before cancel and destroy.
     */
    private boolean listeningActive;
    /**
     * When true, the mic pad works by tap and opens the system speech screen instead of the
     * press-and-hold recognizer.
     */
    private boolean useSystemUi;
    /**
     * Latest top hypothesis. Each partial or final result overwrites it, and each new inline start
     * resets it to empty.
     */
    private String transcript = "";
    /**
     * Raw screen Y at the press, kept to measure how far the finger has slid up.
     */
    private float downY;
    private float density;
    /**
     * Main-thread handler used only for the delayed send after a released hold. onDestroy clears
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView status;
    private TextView hint;
    private View micPad;
    private TextView sendBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Read before buildUi because every dp() call multiplies by it.
        density = getResources().getDisplayMetrics().density;
        try {
            // If building the view throws, a toast is shown and the activity closes without asking
            // for the permission.
            setContentView(buildUi());
        } catch (Exception e) {
            Toast.makeText(this, R.string.voice_note_open_fail, Toast.LENGTH_LONG).show();
            finishSafely();
            return;
        }
        // The status and hint texts stay blank until readyToRecord runs, here or after the
        // permission grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
        } else {
            readyToRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) return;
        // An empty grantResults, as on a cancelled dialog, counts as a denial and closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readyToRecord();
        } else {
            Toast.makeText(this, R.string.voice_need_mic, Toast.LENGTH_LONG).show();
            finishSafely();
        }
    }

    private void readyToRecord() {
        // useSystemUi becomes true when neither a recognition service nor a speech activity is
        // found, and stays true once a failure switched the card to the system screen. Otherwise
        // the hold mode is tried first, and startInlineListening checks availability again on
        // each press.
        useSystemUi = useSystemUi || !canUseInlineRecognizer();
        if (status != null) status.setText(useSystemUi ? R.string.voice_note_tap_system : R.string.voice_note_hold);
        if (hint != null) hint.setText(useSystemUi ? R.string.voice_note_hint_system : R.string.voice_note_hint);
        if (micPad instanceof TextView) {
            ((TextView) micPad).setText(useSystemUi ? R.string.voice_note_tap_mic : R.string.voice_note_mic);
        }
    }

    /**
     * Exceptions from the availability check are swallowed, and the code then falls back to asking
     * whether any activity handles the speech action.
     */
    private boolean canUseInlineRecognizer() {
        try {
            if (SpeechRecognizer.isRecognitionAvailable(this)) return true;
        } catch (Exception ignored) {
        }
        return resolveSpeechIntent() != null;
    }

    /**
     * Returns null when no installed activity answers the speech action. Otherwise it returns a
     * fully built request.
     */
    private @Nullable Intent resolveSpeechIntent() {
        Intent probe = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<?> apps = getPackageManager().queryIntentActivities(probe, 0);
        if (apps == null || apps.isEmpty()) return null;
        return buildSpeechIntent();
    }

    /**
     * The same request feeds both the inline recognizer and the system screen. Partial results
     * enable onPartialResults updates. Up to three hypotheses may come back, but the code only
     * reads the first.
     */
    private Intent buildSpeechIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, BubblePrefs.speechLocale().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_note_prompt));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        return intent;
    }

    /**
     * Builds the views in code and stores status, hint, micPad and sendBtn in fields for the later
     * state changes.
     */
    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xCC0B0B0B);
        // Clickable with no listener, so touches on the dimmed backdrop and on the card are
        // consumed there.
        root.setClickable(true);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.setBackgroundColor(0xFF1A1F26);
        card.setClickable(true);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.BOTTOM;
        cardLp.setMargins(dp(16), dp(16), dp(16), dp(32));
        card.setLayoutParams(cardLp);

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(status);

        hint = new TextView(this);
        hint.setTextColor(0xFFAAB0B8);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setPadding(0, dp(8), 0, dp(16));
        card.addView(hint);

        micPad = new TextView(this);
        TextView mic = (TextView) micPad;
        mic.setText(R.string.voice_note_mic);
        mic.setTextColor(0xFF0B0B0B);
        mic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mic.setTypeface(Typeface.DEFAULT_BOLD);
        mic.setGravity(Gravity.CENTER);
        mic.setBackgroundColor(0xFFC9A227);
        mic.setPadding(dp(16), dp(18), dp(16), dp(18));
        card.addView(mic);

        sendBtn = new TextView(this);
        sendBtn.setText(R.string.voice_note_send);
        sendBtn.setTextColor(0xFF0B0B0B);
        sendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sendBtn.setTypeface(Typeface.DEFAULT_BOLD);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackgroundColor(0xFFC9A227);
        sendBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Hidden until a hold is locked. sendToApp hides it again on an empty transcript.
        sendBtn.setVisibility(View.GONE);
        sendBtn.setOnClickListener(v -> sendToApp());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sendLp.topMargin = dp(10);
        card.addView(sendBtn, sendLp);

        TextView cancel = new TextView(this);
        cancel.setText(R.string.voice_note_cancel);
        cancel.setTextColor(0xFFAAB0B8);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dp(14), 0, 0);
        cancel.setOnClickListener(v -> {
            stopListening();
            finishSafely();
        });
        card.addView(cancel);

        // Every event is consumed except unknown actions. In hold mode, DOWN starts, MOVE may
        // lock, and UP or CANCEL either keeps recording or stops and sends.
        micPad.setOnTouchListener((v, event) -> {
            // In system mode only the finger lifting opens the speech screen, so one tap opens it
            // once.
            if (useSystemUi) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) launchSystemSpeechUi();
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    // Each new press starts unlocked, even if the last hold was locked.
                    locked = false;
                    startInlineListening();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (recording && !locked) {
                        // Raw Y grows downward, so dy is positive when the finger moves up. For
                        // example, down at 900 and now at 750 gives dy 150, which exceeds 144 at
                        // density 2.0 and locks.
                        float dy = downY - event.getRawY();
                        if (dy > LOCK_SLIDE_DP * density) {
                            locked = true;
                            status.setText(R.string.voice_note_locked);
                            hint.setText(R.string.voice_note_locked_hint);
                            sendBtn.setVisibility(View.VISIBLE);
                            mic.setText(R.string.voice_note_recording);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (recording) {
                        // A locked hold keeps the recognizer running after release, and the user
                        // finishes with the send button.
                        if (locked) {
                            sendBtn.setVisibility(View.VISIBLE);
                            mic.setText(R.string.voice_note_recording);
                        } else {
                            // An unlocked release only stops the microphone, so the final
                            // result can still arrive; recording stays true, so a new press
                            // waits for the send. The transcript is sent 280 ms later.
                            if (speech != null && listeningActive) speech.stopListening();
                            handler.postDelayed(this::sendToApp, 280);
                        }
                    }
                    return true;
                default:
                    return false;
            }
        });

        root.addView(card);
        return root;
    }

    /**
     * Shows the help toast if no activity resolves or if starting it throws. The card stays open
     * either way.
     */
    private void launchSystemSpeechUi() {
        Intent intent = resolveSpeechIntent();
        if (intent == null) {
            Toast.makeText(this, R.string.voice_unavailable_help, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivityForResult(intent, REQ_SPEECH_UI);
        } catch (Exception e) {
            Toast.makeText(this, R.string.voice_unavailable_help, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_SPEECH_UI) return;
        // Only the first hypothesis is used. A cancel, missing data or an empty list shows the
        // empty toast and leaves the card open.
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                transcript = results.get(0);
                if (hint != null) hint.setText(transcript);
                sendToApp();
                return;
            }
        }
        Toast.makeText(this, R.string.voice_note_empty, Toast.LENGTH_SHORT).show();
    }

    private void startInlineListening() {
        // Ignores a press while a session is running or a send is under way.
        if (recording || finished) return;
        boolean available = false;
        try {
            available = SpeechRecognizer.isRecognitionAvailable(this);
        } catch (Exception ignored) {
        }
        // Without a recognition service the card switches to tap mode for the rest of its life and
        // opens the system screen at once.
        if (!available) {
            useSystemUi = true;
            launchSystemSpeechUi();
            return;
        }
        recording = true;
        finished = false;
        transcript = "";
        status.setText(R.string.voice_note_listening);
        hint.setText(R.string.voice_note_slide_lock);

        try {
            // Any leftover recognizer is released before a new one is created.
            stopListeningInternal();
            speech = SpeechRecognizer.createSpeechRecognizer(this);
            speech.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    listeningActive = true;
                }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float rmsdB) { }
                @Override public void onBufferReceived(byte[] buffer) { }
                @Override public void onEndOfSpeech() {
                    listeningActive = false;
                }

                // The permission toast appears even during a locked hold.
                @Override public void onError(int error) {
                    listeningActive = false;
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        Toast.makeText(VoiceNoteActivity.this, R.string.voice_need_mic, Toast.LENGTH_LONG).show();
                    }
                    // A locked hold ignores errors and keeps recording true, so the send button
                    // can still forward the partial transcript.
                    if (!locked && recording) {
                        recording = false;
                        // Client, busy and server errors switch to the system screen and relabel
                        // the card through readyToRecord. Any other error asks the user to hold
                        // again.
                        if (error == SpeechRecognizer.ERROR_CLIENT
                                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                || error == SpeechRecognizer.ERROR_SERVER) {
                            useSystemUi = true;
                            readyToRecord();
                            launchSystemSpeechUi();
                        } else {
                            status.setText(R.string.voice_note_hold);
                            hint.setText(R.string.voice_note_retry);
                        }
                    }
                }

                @Override public void onResults(Bundle results) {
                    listeningActive = false;
                    ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (list != null && !list.isEmpty()) {
                        transcript = list.get(0);
                        if (hint != null) hint.setText(transcript);
                    }
                }

                // Each partial update replaces the transcript, so an early release still has the
                // newest hypothesis.
                @Override public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (list != null && !list.isEmpty()) {
                        transcript = list.get(0);
                        if (hint != null) hint.setText(transcript);
                    }
                }

                @Override public void onEvent(int eventType, Bundle params) { }
            });
            speech.startListening(buildSpeechIntent());
        } catch (Exception e) {
            recording = false;
            useSystemUi = true;
            launchSystemSpeechUi();
        }
    }

    /**
     * Only this wrapper clears recording. stopListeningInternal leaves it alone, so
     * startInlineListening can set recording before releasing an old recognizer.
     */
    private void stopListening() {
        recording = false;
        stopListeningInternal();
    }

    /**
     * Calls stopListening only while the recognizer is ready, then always cancels and destroys.
     * Exceptions are swallowed so that speech is still reset to null.
     */
    private void stopListeningInternal() {
        try {
            if (speech != null) {
                if (listeningActive) speech.stopListening();
                speech.cancel();
                speech.destroy();
            }
        } catch (Exception ignored) { }
        speech = null;
        listeningActive = false;
    }

    private void sendToApp() {
        if (finished) return;
        // Set before stopListening so that no re-entry can send twice.
        finished = true;
        stopListening();
        String text = transcript == null ? "" : transcript.trim();
        // With an empty text the flag is cleared, the labels are restored and the send button is
        // hidden. The card stays open for a new attempt.
        if (text.isEmpty()) {
            finished = false;
            Toast.makeText(this, R.string.voice_note_empty, Toast.LENGTH_SHORT).show();
            readyToRecord();
            if (sendBtn != null) sendBtn.setVisibility(View.GONE);
            if (micPad instanceof TextView) {
                ((TextView) micPad).setText(useSystemUi ? R.string.voice_note_tap_mic : R.string.voice_note_mic);
            }
            return;
        }
        try {
            Intent open = new Intent(this, MainActivity.class);
            // Starts in a new task when needed and brings an existing MainActivity forward instead
            // of stacking another one.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            open.putExtra(MainActivity.EXTRA_DEEP_LINK, "https://app.example/?capture=voice");
            open.putExtra(MainActivity.EXTRA_NATIVE_TRANSCRIPT, text);
            startActivity(open);
        } catch (Exception e) {
            Toast.makeText(this, R.string.voice_note_open_fail, Toast.LENGTH_LONG).show();
        }
        // The card closes whether or not MainActivity could be started.
        finishSafely();
    }

    private void finishSafely() {
        try {
            finish();
        } catch (Exception ignored) { }
    }

    /**
     * Rounds to the nearest pixel. For example, 20 dp at density 2.625 is 52.5, which becomes 53.
     */
    private int dp(int v) {
        return Math.round(v * density);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed send so that it cannot run after destroy, then releases the
        // recognizer.
        handler.removeCallbacksAndMessages(null);
        stopListeningInternal();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel: it stops recording and closes without sending.
        stopListening();
        finishSafely();
    }
}
