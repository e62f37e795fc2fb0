/*
 * Runs BubbleOverlayService under Robolectric, starting it with an intent and sending later
 * actions to the same instance. Windows are read from the shadow window manager's list of added
 * views: the bubble comes first and an open fan second. Touch events go straight to the bubble
 * view, so its gesture detector sees taps, long presses and drags, and positions are read back
 * from the view's layout params. Started activities and notifications are checked through the
 * application and NotificationManager shadows, and speech results are injected through the shadow
 * SpeechRecognizer.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 9: the floating bubble service and the actions that its callers send. */
@RunWith(RobolectricTestRunner.class)
public class BubbleOverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final float density = app.getResources().getDisplayMetrics().density;

    @Before
    public void grantOverlay() {
        // Every test starts with overlay permission held. The lock test revokes it to show the
        // bubble then stays hidden.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private ServiceController<BubbleOverlayService> start(String action) {
        Intent intent = new Intent(app, BubbleOverlayService.class)
                .setAction("com.pelrevio.finanzasvip.bubble." + action);
        // create() runs onCreate, and startCommand runs onStartCommand once with startId 1.
        return Robolectric.buildService(BubbleOverlayService.class, intent).create().startCommand(0, 1);
    }

    private static void send(ServiceController<BubbleOverlayService> controller, String action) {
        // Reuses the running instance: withIntent swaps in the new intent and startCommand runs
        // onStartCommand again. The intent carries only an action, which is all the service reads.
        controller.withIntent(new Intent().setAction("com.pelrevio.finanzasvip.bubble." + action)).startCommand(0, 2);
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Views are listed in addView order, so index 0 is the bubble and index 1 an open fan.
        return wm.getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // The last move ends dx and dy from the down point. onScroll measures from there, so the
        // bubble ends at its start plus dx and dy, and the up event makes the service save it.
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /** Taps the bubble, then the fan entry with the given text, and returns the started Intent. */
    private Intent tapFanEntry(String text) {
        View bubble = overlays().get(0);
        // A quick down and up is a single tap, which opens the fan as the second window.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        ViewGroup fan = (ViewGroup) overlays().get(1);
        for (int i = 0; i < fan.getChildCount(); i++) {
            if (((TextView) fan.getChildAt(i)).getText().toString().equals(text)) {
                fan.getChildAt(i).performClick();
                // The fan closes before its action runs, leaving only the bubble.
                assertEquals(1, overlays().size());
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no fan entry " + text);
    }

    /** Makes SpeechRecognizer.isRecognitionAvailable true, as on a phone with a speech service. */
    static void addRecognitionService(Application app) {
        // isRecognitionAvailable looks for a service answering
        // RecognitionService.SERVICE_INTERFACE. Registering one here lets the listening test start
        // the listener.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.speech";
        recognizer.serviceInfo.name = "com.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    private static WindowManager.LayoutParams position(View bubble) {
        // These are the WindowManager params the service added and then updates, so x and y are
        // the bubble's position.
        return (WindowManager.LayoutParams) bubble.getLayoutParams();
    }

    @Test
    public void startShowsTheBubbleWhoseFanOpensTheShortcuts() {
        ServiceController<BubbleOverlayService> controller = start("START");
        assertEquals(1, overlays().size());
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.bubble_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        // The actions are ordered toggle, reset, hide, so index 1 must be reset.
        assertEquals(app.getString(R.string.bubble_notif_reset), n.actions[1].title);

        // Assistant and voice are expected among the default fan shortcuts. Each call reopens the
        // fan, because the previous tap closed it.
        Intent assistant = tapFanEntry(app.getString(R.string.bubble_action_assistant));
        assertEquals(MainActivity.class.getName(), assistant.getComponent().getClassName());
        assertEquals("https://app.example/?open=assistant", assistant.getStringExtra(MainActivity.EXTRA_DEEP_LINK));
        Intent voice = tapFanEntry(app.getString(R.string.bubble_action_voice));
        assertEquals(VoiceNoteActivity.class.getName(), voice.getComponent().getClassName());
        Intent settings = tapFanEntry(app.getString(R.string.fan_settings));
        assertEquals(ShortcutSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void draggedPositionSurvivesARestartUntilResetAndStopRemovesTheBubble() {
        ServiceController<BubbleOverlayService> controller = start("START");
        int defaultX = position(overlays().get(0)).x;
        // The up event saved the new position, and destroy removes the window.
        drag(overlays().get(0), 200, 300);
        controller.destroy();
        assertTrue(overlays().isEmpty());

        controller = start("START");
        // A new instance reads the saved pixels: the default x plus 200, and dp(160) plus 300 for
        // y.
        assertEquals(defaultX + 200, position(overlays().get(0)).x);
        assertEquals(Math.round(160 * density) + 300, position(overlays().get(0)).y);
        send(controller, "RESET_POSITION");
        assertEquals(defaultX, position(overlays().get(0)).x);
        // getY(-1) returns the stored value, which shows the reset wrote dp(160) to BubblePrefs
        // and did not just move the view.
        assertEquals(Math.round(160 * density), new BubblePrefs(app).getY(-1));

        send(controller, "STOP");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void lockStopsDraggingAndTheBubbleNeedsPermissionAndTheEnabledSetting() {
        ServiceController<BubbleOverlayService> controller = start("START");
        View bubble = overlays().get(0);
        int x = position(bubble).x;
        // A long press locks the bubble, so a later drag leaves it in place.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // Advancing the looper one second passes the long-press timeout, so the detector's delayed
        // long press fires while the finger is still down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(new BubblePrefs(app).isLocked());
        drag(bubble, 200, 300);
        assertEquals(x, position(bubble).x);
        controller.destroy();

        new BubblePrefs(app).setEnabled(false);
        // Each start builds a new instance. With the bubble switched off, or permission revoked,
        // showBubble returns before adding a window.
        start("START");
        assertTrue(overlays().isEmpty());
        new BubblePrefs(app).setEnabled(true);
        ShadowSettings.setCanDrawOverlays(false);
        start("START");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void listeningFollowsTheActionsAndAHeardPhraseRunsItsShortcut() {
        addRecognitionService(app);
        // LISTEN_ON stores the setting and applyListen starts the listener. The listener's state
        // change then rewrites notification 7301 with the listening text.
        ServiceController<BubbleOverlayService> controller = start("LISTEN_ON");
        assertTrue(new BubblePrefs(app).isListenActive());
        Notification n = shadowOf(nm).getNotification(7301);
        assertEquals(app.getString(R.string.bubble_notification_listening), n.extras.getString(Notification.EXTRA_TEXT));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("por favor abrir deudas")));
        // A heard phrase naming debts runs that shortcut through onVoiceAction.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://app.example/?open=debts", opened.getStringExtra(MainActivity.EXTRA_DEEP_LINK));

        // The pause stops the running listener, so the text drops back. Sixteen seconds passes the
        // 15 s PAUSE_MS, and the resume restarts listening.
        send(controller, "PAUSE_LISTEN_TEMP");
        n = shadowOf(nm).getNotification(7301);
        assertEquals(app.getString(R.string.bubble_notification_text), n.extras.getString(Notification.EXTRA_TEXT));
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        n = shadowOf(nm).getNotification(7301);
        assertEquals(app.getString(R.string.bubble_notification_listening), n.extras.getString(Notification.EXTRA_TEXT));

        send(controller, "TOGGLE_LISTEN");
        assertFalse(new BubblePrefs(app).isListenActive());
        n = shadowOf(nm).getNotification(7301);
        assertEquals(app.getString(R.string.bubble_notification_text), n.extras.getString(Notification.EXTRA_TEXT));
    }
}
