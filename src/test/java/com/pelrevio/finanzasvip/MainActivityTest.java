/*
 * Drives MainActivity under Robolectric through deep links, the volume-down shortcut, native voice
 * capture, the permission prompts and every bridge method the page can call. Effects are read from
 * shadows: the WebView's last loaded URL and last evaluated JavaScript, started activities and
 * services, requested permissions, dialogs, toasts, alarms and notifications. Work that
 * MainActivity posts to the main looper is run by idling the looper before the next check.
 * Requests sent to BubbleOverlayService are checked only by their action strings.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 2 to 6: deep links, volume shortcut, native voice capture, permission prompts, NativeBridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch(boolean overlay) {
        // Overlay permission is set on each call. Granting notification permission here leaves the
        // notification prompt to the one test that builds the activity without this helper.
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static MainActivity.NativeBridge nativeBridge(MainActivity activity) {
        // This is the object registered as FinanzasVipNative, cast so its methods can be called
        // directly, as the page would call them.
        return (MainActivity.NativeBridge) web(activity).getJavascriptInterface("FinanzasVipNative");
    }

    /** The action of the last service started, dropping the ones before it. */
    private String lastServiceAction() {
        String action = null;
        // Drains the started-service queue so earlier starts, such as those made during setup,
        // cannot hide the one just sent. Returns null when nothing was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            action = i.getAction();
        }
        return action;
    }

    private Intent deepLink(String url) {
        return new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_DEEP_LINK, url);
    }

    @Test
    public void sameOriginAvisoLinkLoadsStoresTheAvisoAndTellsThePage() {
        ActivityController<MainActivity> controller = launch(false);
        // newIntent delivers the link to the running activity the way a repeat launch would.
        controller.newIntent(deepLink("https://app.example/?aviso=hecho&id=7"));
        ShadowWebView web = web(controller.get());
        assertEquals("https://app.example/?aviso=hecho&id=7", web.getLastLoadedUrl());
        // The aviso and id parameters are stored together as "hecho|7" until the page confirms
        // them.
        assertEquals("hecho|7", app.getSharedPreferences("fv_agenda", Context.MODE_PRIVATE)
                .getString("pendiente", null));
        // The page is told only after a delay, so one second of looper time passes before the
        // script is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(web.getLastEvaluatedJavascript().contains("fv-aviso-nativo"));

        // avisoAplicado is the page's confirmation, and it clears the stored aviso.
        nativeBridge(controller.get()).avisoAplicado();
        assertNull(app.getSharedPreferences("fv_agenda", Context.MODE_PRIVATE).getString("pendiente", null));
    }

    @Test
    public void foreignLinksAreDroppedButPendingDataStillReachesThePage() {
        ActivityController<MainActivity> controller = launch(false);
        ShadowWebView web = web(controller.get());
        // A foreign origin is neither loaded nor stored, yet the transcript extra on the same
        // intent still reaches the page as JavaScript.
        controller.newIntent(deepLink("https://evil.example/?aviso=hecho&id=1")
                .putExtra(MainActivity.EXTRA_NATIVE_TRANSCRIPT, "gasto de veinte"));
        assertEquals("https://app.example/", web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().contains("gasto de veinte"));
        assertFalse(app.getSharedPreferences("fv_agenda", Context.MODE_PRIVATE).contains("pendiente"));

        // A link with no scheme is dropped as well.
        controller.newIntent(deepLink("app.example/?open=home"));
        assertEquals("https://app.example/", web.getLastLoadedUrl());

        // The page's current origin is accepted too, and only with the same scheme.
        controller.get().getBridge().getWebView().loadUrl("https://other.example/a");
        controller.newIntent(deepLink("http://other.example/b"));
        assertEquals("https://other.example/a", web.getLastLoadedUrl());
        controller.newIntent(deepLink("https://other.example/b"));
        assertEquals("https://other.example/b", web.getLastLoadedUrl());
    }

    @Test
    public void volumeDownDoublePressRunsTheConfiguredShortcut() {
        MainActivity activity = launch(false).get();
        BubblePrefs prefs = new BubblePrefs(app);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With the shortcut off, neither press is consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));

        prefs.setVolumeShortcutEnabled(true);
        // The first press is let through. The second is consumed and runs the default action,
        // which loads the assistant link.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals("https://app.example/?open=assistant", web(activity).getLastLoadedUrl());

        // With VOL_LISTEN the double press sends TOGGLE_LISTEN to the bubble service instead of
        // loading a page.
        prefs.setVolumeShortcutAction(BubblePrefs.VOL_LISTEN);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals("com.pelrevio.finanzasvip.bubble.TOGGLE_LISTEN", lastServiceAction());
    }

    @Test
    public void nativeVoiceCaptureSendsTheRecognizedTextToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch(false).get();
        nativeBridge(activity).startVoiceCapture();
        // The capture is posted to the main looper, so the looper must idle before it runs.
        ShadowLooper.idleMainLooper();
        // The bubble's listener is paused before the speech activity starts, so that activity can
        // use the mic.
        assertEquals("com.pelrevio.finanzasvip.bubble.PAUSE_LISTEN_TEMP", lastServiceAction());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("pagar la luz", "pagar la lus")));
        // Only the first alternative reaches the page, so "lus" from the second must be absent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        String js = web(activity).getLastEvaluatedJavascript();
        assertTrue(js.contains("var text=\"pagar la luz\""));
        assertFalse(js.contains("lus"));
    }

    @Test
    public void refusedMicOrCancelledCaptureSendsAnEmptyTranscript() {
        MainActivity activity = launch(false).get();
        nativeBridge(activity).startVoiceCapture();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        // Denying the mic shows a toast and still sends an empty transcript to the page.
        activity.onRequestPermissionsResult(7104, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("var text=\"\""));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Evaluating a marker replaces the last evaluated script, so the later check proves a new
        // empty transcript was sent for the cancel.
        activity.getBridge().getWebView().evaluateJavascript("reset", null);
        nativeBridge(activity).startVoiceCapture();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("var text=\"\""));
    }

    @Test
    public void permissionPromptsLeadToTheirSettingsAndTheOverlayGrantStartsTheBubble() {
        ShadowSettings.setCanDrawOverlays(false);
        // Built without launch(), so no permission is granted and both prompts appear.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notification prompt comes first, then the overlay prompt.
        AlertDialog notif = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        notif.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button requests the runtime permission rather than opening settings.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(7103, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.notif_permission_denied), ShadowToast.getTextOfLatestToast());

        AlertDialog overlay = (AlertDialog) ShadowDialog.getLatestDialog();
        overlay.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The cancel result alone does not decide the outcome. With permission still missing, the
        // toast shows.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.overlay_permission_denied), ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        // The same cancel once permission is held starts the bubble service with START and then
        // shows the battery prompt.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("com.pelrevio.finanzasvip.bubble.START", lastServiceAction());
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        battery.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Answering the battery prompt records it as asked in BubblePrefs.
        assertTrue(new BubblePrefs(app).hasAskedBattery());
    }

    @Test
    public void everyNativeBridgeMethodReachesItsEffect() {
        MainActivity activity = launch(true).get();
        MainActivity.NativeBridge js = nativeBridge(activity);
        ShadowLooper.idleMainLooper();
        // launch(true) grants overlay permission, so every state query reports true.
        assertTrue(js.isAndroidShell() && js.isBubbleEnabled() && js.hasOverlayPermission());
        assertTrue(js.hasAlarmasV1() && js.tieneAvisos());

        // Switching the bubble off sends STOP and stores the setting. Switching it on sends START.
        js.setBubbleEnabled(false);
        assertEquals("com.pelrevio.finanzasvip.bubble.STOP", lastServiceAction());
        assertFalse(js.isBubbleEnabled());
        js.setBubbleEnabled(true);
        assertEquals("com.pelrevio.finanzasvip.bubble.START", lastServiceAction());
        js.resetBubblePosition();
        assertEquals("com.pelrevio.finanzasvip.bubble.RESET_POSITION", lastServiceAction());

        // Clears activities started during launch, so each following check reads the activity just
        // opened.
        shadowOf(activity).clearNextStartedActivities();
        js.openBubbleSettings();
        assertEquals(VoiceSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        js.openOverlayPermission();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        js.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        js.openExactAlarmSettings();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(activity).getNextStartedActivity().getAction());
        js.openClock();
        assertEquals("android.intent.action.SHOW_ALARMS", shadowOf(activity).getNextStartedActivity().getAction());
        js.pedirPermisoAvisos();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The trigger time is in epoch milliseconds, passed as a double, and the alarm is
        // scheduled at exactly that time.
        js.scheduleAgendaAlert(5, "Pagar", "Luz", null, 1.9e12);
        assertEquals(1.9e12, shadowOf(am).getNextScheduledAlarm().triggerAtTime, 0);
        // Its result is not checked at the default SDK level. The SDK 30 block below checks it.
        js.canExactAlarms();
        // Cancelling by the same id removes the alarm.
        js.cancelAgendaAlert(5);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        // Before Android 12 exact alarms need no permission, so the reminder is scheduled exact.
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 30 sends the bridge down its pre-Android-12 path. The finally block
        // restores the real level for later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertTrue(js.canExactAlarms());
            js.scheduleAgendaAlert(6, "Pagar", "Agua", null, 1.9e12);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, shadowOf(am).getNextScheduledAlarm().getWindowLengthMs());

        // No clock app: false. With one, the alarm goes to it and the days keep only numbers.
        assertFalse(js.setClockAlarm(7, 30, "Pagar", "2"));
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "com.clock";
        clock.activityInfo.name = "com.clock.SetAlarm";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SET_ALARM), clock);
        // "2, 4,,x" yields [2, 4]: the spaces are trimmed and the empty and non-numeric parts are
        // skipped.
        assertTrue(js.setClockAlarm(7, 30, "Pagar", "2, 4,,x"));
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, 0));
        assertEquals(Arrays.asList(2, 4), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));

        // With null title and text, the notification still carries the review_title string as its
        // title.
        js.showReviewNotification(null, null, "{\"id\":3}");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.review_title),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
