/*
 * Posts one high-priority notification that reopens MainActivity with a deep-link extra and a
 * review JSON payload, both from a tap and from its single action button. show calls ensureChannel
 * first so the channel exists on Android O and later before posting. Every call uses the same
 * notification id and PendingIntent request code, so a new review replaces the one already shown.
 */
package com.pelrevio.finanzasvip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class ReviewNotifier {

    private static final String CHANNEL_ID = "fv_review";
    private static final int NOTIF_ID = 7201;

    private ReviewNotifier() {}

    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; older releases rely on the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.review_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.review_channel_desc));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    public static void show(Context ctx, String title, String body, String reviewJson) {
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(MainActivity.EXTRA_DEEP_LINK, "https://app.example/?review=1");
        // A null payload becomes "{}", so the activity always receives a JSON object string.
        open.putExtra(MainActivity.EXTRA_REVIEW_JSON,
                reviewJson != null ? reviewJson : "{}");
        // FLAG_UPDATE_CURRENT with the fixed request code 44 makes the pending intent carry the
        // extras of the latest call.
        PendingIntent pi = PendingIntent.getActivity(
                ctx, 44, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(0, ctx.getString(R.string.review_action), pi);

        // If posting is refused with a SecurityException, the notification is dropped without any
        // error reaching the caller.
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
