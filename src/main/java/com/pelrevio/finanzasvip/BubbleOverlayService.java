/*
 * Foreground service behind the floating bubble. Every start posts the ongoing notification,
 * whose actions toggle listening, reset the position and hide the bubble. START shows the bubble
 * in an overlay window when it is enabled in BubblePrefs and the overlay permission is held. A
 * drag moves the bubble unless it is locked, and a long press toggles the lock; the position is
 * saved when a drag ends. A tap opens or closes the fan: the BubblePrefs shortcuts, the listen
 * toggle and the settings entry. A shortcut, tapped or heard by VoiceCommandListener, opens
 * MainActivity with its deep link, or VoiceNoteActivity for voice. PAUSE_LISTEN_TEMP stops
 * listening for PAUSE_MS so MainActivity's own capture can use the mic. STOP removes the bubble
 * and ends the service.
 */
package com.pelrevio.finanzasvip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class BubbleOverlayService extends Service implements VoiceCommandListener.Callback {
    /**
     * Intent actions handled in onStartCommand. A missing or unknown action is handled like START:
     * listening is reapplied from BubblePrefs and the bubble is shown.
     */
    static final String ACTION_START = "com.pelrevio.finanzasvip.bubble.START";
    static final String ACTION_STOP = "com.pelrevio.finanzasvip.bubble.STOP";
    static final String ACTION_TOGGLE_LISTEN = "com.pelrevio.finanzasvip.bubble.TOGGLE_LISTEN";
    static final String ACTION_PAUSE_LISTEN_TEMP = "com.pelrevio.finanzasvip.bubble.PAUSE_LISTEN_TEMP";
    static final String ACTION_RESET_POSITION = "com.pelrevio.finanzasvip.bubble.RESET_POSITION";
    static final String ACTION_LISTEN_ON = "com.pelrevio.finanzasvip.bubble.LISTEN_ON";
    static final String ACTION_LISTEN_OFF = "com.pelrevio.finanzasvip.bubble.LISTEN_OFF";

    private static final String CHANNEL_ID = "fv_bubble";
    /**
     * The same id is used for startForeground and for the later notify calls, so each listening
     * change replaces the ongoing notification instead of adding another.
     */
    private static final int NOTIF_ID = 7301;
    /**
     * Fifteen seconds. The delayed resume goes through applyListen, which rechecks BubblePrefs.
     * Any other action during the pause runs applyListen at once, and that cancels the timer.
     */
    private static final long PAUSE_MS = 15000L;
    /**
     * Sizes are in dp and are turned into pixels by dp(). The position stored in BubblePrefs is in
     * pixels.
     */
    private static final int BUBBLE_DP = 56;
    private static final int DEFAULT_X_DP = 8;
    private static final int DEFAULT_Y_DP = 160;

    /**
     * Main-thread handler that only carries the delayed resume. onDestroy clears every callback on
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single fixed Runnable instance, so removeCallbacks in applyListen can find and cancel a
     * pending resume.
     */
    private final Runnable resumeListen = this::applyListen;
    private WindowManager wm;
    private BubblePrefs prefs;
    private VoiceCommandListener listener;
    /**
     * Mirrors the listener's own state and is set only by onListeningChanged. It chooses the
     * notification texts and the fan's listen label. During a pause it can differ from the stored
     * preference.
     */
    private boolean listening;
    /**
     * Null while no bubble is shown. showBubble checks it so a second window is never added.
     */
    private View bubble;
    private WindowManager.LayoutParams bubbleParams;
    /**
     * Null while the fan is closed. A tap on the bubble opens or closes the fan by testing this
     * field.
     */
    private View fan;

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = new BubblePrefs(this);
        // The service passes itself as the callback, so recognized shortcuts, errors and state
        // changes come back through the three overrides below.
        listener = new VoiceCommandListener(this, prefs, this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Every start comes from startForegroundService, so each one must reach startForeground.
        startForeground(NOTIF_ID, buildNotification());
        // The system restarts a START_STICKY service with a null intent, and that restart is
        // handled as START.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after this stop. onDestroy
            // removes the windows.
            return START_NOT_STICKY;
        }
        if (ACTION_RESET_POSITION.equals(action)) {
            // The position is saved even when no bubble is shown, so the reset holds for the next
            // show. At density 2.0 the defaults are 16 and 320 pixels.
            prefs.savePosition(dp(DEFAULT_X_DP), dp(DEFAULT_Y_DP));
            // Only a shown bubble has bubbleParams and a window to move live.
            if (bubble != null) {
                bubbleParams.x = dp(DEFAULT_X_DP);
                bubbleParams.y = dp(DEFAULT_Y_DP);
                wm.updateViewLayout(bubble, bubbleParams);
            }
            Toast.makeText(this, R.string.bubble_position_reset, Toast.LENGTH_SHORT).show();
        } else if (ACTION_TOGGLE_LISTEN.equals(action)) {
            // This only flips the stored setting. applyListen below starts or stops the listener
            // to match it.
            prefs.setListenActive(!prefs.isListenActive());
        } else if (ACTION_LISTEN_ON.equals(action) || ACTION_LISTEN_OFF.equals(action)) {
            prefs.setListenActive(ACTION_LISTEN_ON.equals(action));
        }
        // The pause acts only on a running listener. If the listener is already stopped, as during
        // an earlier pause, nothing changes and any pending resume keeps its time.
        if (ACTION_PAUSE_LISTEN_TEMP.equals(action)) {
            if (listener.isRunning()) {
                listener.stop();
                main.postDelayed(resumeListen, PAUSE_MS);
            }
        } else {
            // Every action except the pause brings the listener in line with BubblePrefs. This
            // also cancels a pending resume.
            applyListen();
        }
        // Runs for every action except STOP, so any start brings the bubble back when it is
        // allowed. It returns at once when a bubble already exists.
        showBubble();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback, including the resume timer, so nothing
        // restarts the listener after destruction.
        main.removeCallbacksAndMessages(null);
        listener.stop();
        stopForeground(true);
        // The fan is removed before the bubble. Each window is removed only when present, so
        // destroying with no bubble shown skips removeView.
        hideFan();
        if (bubble != null) {
            wm.removeView(bubble);
            bubble = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onVoiceAction(@NonNull String action) {
        openShortcut(action);
    }

    @Override
    public void onVoiceError(@NonNull String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onListeningChanged(boolean listening) {
        this.listening = listening;
        // Reposts under NOTIF_ID so the text and the toggle label follow the new state. A null
        // manager skips the update.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    }

    private void applyListen() {
        main.removeCallbacks(resumeListen);
        if (prefs.isListenActive()) {
            listener.start();
        } else if (listener.isRunning()) {
            listener.stop();
        }
    }

    private Notification buildNotification() {
        // Channels exist from Android 8.0 on. Creating the same id again on every build updates
        // its name and description and does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.bubble_channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.bubble_channel_desc));
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // The actions are added in the order toggle, reset, hide, so they sit at indexes 0, 1 and
        // 2.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bubble_notification)
                .setContentTitle(getString(R.string.bubble_notification_title))
                .setContentText(getString(listening
                        ? R.string.bubble_notification_listening : R.string.bubble_notification_text))
                .setOngoing(true)
                .addAction(0, getString(listening
                        ? R.string.voice_notif_listen_off : R.string.voice_notif_listen_on),
                        serviceIntent(1, ACTION_TOGGLE_LISTEN))
                .addAction(0, getString(R.string.bubble_notif_reset), serviceIntent(2, ACTION_RESET_POSITION))
                .addAction(0, getString(R.string.bubble_notif_hide), serviceIntent(3, ACTION_STOP))
                .build();
    }

    /**
     * Each action gets its own request code. FLAG_IMMUTABLE is required for PendingIntents on
     * Android 12 and later, and these intents never need changing.
     */
    private PendingIntent serviceIntent(int requestCode, String action) {
        Intent i = new Intent(this, BubbleOverlayService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showBubble() {
        // Does nothing if a bubble exists, if the bubble is switched off in BubblePrefs, or if
        // overlay permission is missing. A later start tries again.
        if (bubble != null || !prefs.isEnabled() || !Settings.canDrawOverlays(this)) {
            return;
        }
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.fv_bubble_core);
        bubbleParams = overlayParams(dp(BUBBLE_DP), dp(BUBBLE_DP));
        // Uses the saved pixel position, or the dp default converted to pixels when nothing is
        // stored.
        bubbleParams.x = prefs.getX(dp(DEFAULT_X_DP));
        bubbleParams.y = prefs.getY(dp(DEFAULT_Y_DP));
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // The bubble position at the down event. Scrolls are measured from it using raw screen
            // coordinates, so moving the window under the finger does not skew the offset.
            private int startX;
            private int startY;

            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                startX = bubbleParams.x;
                startY = bubbleParams.y;
                // Returning true on down is what lets GestureDetector go on to report taps, long
                // presses and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                if (fan != null) hideFan(); else showFan();
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                // Flips the lock. The toast reads the new value.
                prefs.setLocked(!prefs.isLocked());
                Toast.makeText(BubbleOverlayService.this,
                        prefs.isLocked() ? R.string.bubble_lock_on : R.string.bubble_lock_off,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float dx, float dy) {
                // A locked bubble ignores scrolls. When e1 is null the down event is unknown and
                // there is no start point to measure from.
                if (e1 == null || prefs.isLocked()) return false;
                // Example: the start x is 16 and the finger moves from raw x 100 to 300, so x
                // becomes 16 + 200 = 216.
                bubbleParams.x = startX + (int) (e2.getRawX() - e1.getRawX());
                bubbleParams.y = startY + (int) (e2.getRawY() - e1.getRawY());
                wm.updateViewLayout(bubble, bubbleParams);
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> {
            gestures.onTouchEvent(event);
            // Saves on every finger lift. This includes taps, long presses and drags of a locked
            // bubble, where the position has not changed.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                prefs.savePosition(bubbleParams.x, bubbleParams.y);
            }
            // Consumes every event so the gesture detector receives the whole sequence.
            return true;
        });
        bubble = view;
        wm.addView(bubble, bubbleParams);
    }

    private void showFan() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // One entry per stored shortcut, in stored order, followed by the listen toggle and the
        // settings entry.
        for (String action : prefs.getFanShortcuts()) {
            addFanEntry(list, BubbleActions.label(this, action), () -> openShortcut(action));
        }
        addFanEntry(list, getString(listening ? R.string.voice_fan_listen_off : R.string.voice_fan_listen_on),
                () -> {
                    // This uses the live state, not the setting. During a pause listening is
                    // false, so a tap stores true and applyListen restarts the listener at once
                    // and cancels the timer.
                    prefs.setListenActive(!listening);
                    applyListen();
                });
        addFanEntry(list, getString(R.string.fan_settings), () -> startActivity(
                new Intent(this, ShortcutSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        WindowManager.LayoutParams params = overlayParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The fan is placed one bubble width to the right, at the same top. It is its own window
        // and does not follow later drags.
        params.x = bubbleParams.x + dp(BUBBLE_DP);
        params.y = bubbleParams.y;
        fan = list;
        wm.addView(fan, params);
    }

    private void addFanEntry(LinearLayout list, String text, Runnable onTap) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setTextColor(0xFFFFFFFF);
        item.setBackgroundResource(R.drawable.fv_bubble_action);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setOnClickListener(v -> {
            // The fan closes before the action runs, so after opening an activity or toggling
            // listening it is always gone.
            hideFan();
            onTap.run();
        });
        list.addView(item);
    }

    private void hideFan() {
        if (fan != null) {
            wm.removeView(fan);
            fan = null;
        }
    }

    private void openShortcut(String action) {
        // VOICE opens VoiceNoteActivity with no extra. Every other action opens MainActivity with
        // the URL from BubbleActions.deepLinkUrl.
        Intent i = new Intent(this, BubbleActions.VOICE.equals(action) ? VoiceNoteActivity.class : MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP lets a
        // MainActivity already on top receive the intent instead of starting a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!BubbleActions.VOICE.equals(action)) {
            i.putExtra(MainActivity.EXTRA_DEEP_LINK, BubbleActions.deepLinkUrl(action));
        }
        startActivity(i);
    }

    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // TYPE_APPLICATION_OVERLAY is required for overlays from Android 8.0 on. TYPE_PHONE is the
        // type for older versions.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the top-left corner, which the saved
        // position and the drag math assume.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, 56 dp at density 2.625 is 147 px, and 8 dp at
        // 1.5 is 12 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
