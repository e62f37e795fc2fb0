/*
 * Checks that the agenda alarm fired through AgendaAlerts.FireReceiver and the notice posted by
 * ReviewNotifier each land on their own channel. It also checks that each PendingIntent they carry
 * starts MainActivity on the expected page. Each test reads the posted Notification from the
 * shadow NotificationManager. pageOpenedBy then replays a PendingIntent's saved Intent into a
 * newly built MainActivity and returns the URL its WebView last loaded.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 7 and 8: the agenda alarm's notification and the review notification open their pages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric shadow of this manager keeps every notification posted, so tests can read
     * them back by id or in posting order.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Opens the page of a notification's PendingIntent in the MainActivity that it starts. */
    private String pageOpenedBy(PendingIntent pending) {
        // Sets the overlay permission as refused and notifications as granted before building the
        // activity, so each replayed tap starts MainActivity under the same permission state.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The saved Intent is the one the PendingIntent was created with, read without sending it.
        Intent tap = shadowOf(pending).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Builds from a copy of the saved Intent, so the one held by the PendingIntent stays as it
        // was for the next read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup().get();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void agendaAlarmNotificationOpensHechoAndPosponerOnTheAppOrigin() {
        Intent fire = new Intent(app, AgendaAlerts.FireReceiver.class).setAction(AgendaAlerts.ACTION_FIRE)
                .putExtra(AgendaAlerts.EXTRA_ID, 7).putExtra(AgendaAlerts.EXTRA_BODY, "Pagar la luz");
        // Calls onReceive directly, so the notification is posted before the next line runs.
        new AgendaAlerts.FireReceiver().onReceive(app, fire);
        // The notification is posted under the id given in EXTRA_ID, which is 7 here.
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("fv_aviso", n.getChannelId());
        assertEquals("FinanzasVIP", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hecho", n.actions[0].title);
        // The body tap, the first action (Hecho) and the second action open the same origin with
        // aviso set to abrir, hecho and posponer, each carrying id=7.
        assertEquals("https://app.example/?aviso=abrir&id=7", pageOpenedBy(n.contentIntent));
        assertEquals("https://app.example/?aviso=hecho&id=7", pageOpenedBy(n.actions[0].actionIntent));
        assertEquals("https://app.example/?aviso=posponer&id=7", pageOpenedBy(n.actions[1].actionIntent));
    }

    @Test
    public void reviewNotificationOpensTheReviewPageWithItsData() {
        ReviewNotifier.show(app, "Revisar", "Gasto nuevo", null);
        // Index 0 is safe because this notice is the only one posted in this test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("fv_review", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // With null as the last argument, the tap Intent still carries an empty JSON object as the
        // review data.
        assertEquals("{}", tap.getStringExtra(MainActivity.EXTRA_REVIEW_JSON));
        assertEquals("https://app.example/?review=1", pageOpenedBy(n.contentIntent));
    }
}
