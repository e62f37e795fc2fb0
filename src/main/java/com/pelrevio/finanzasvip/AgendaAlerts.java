/*
 * Schedules reminder notifications through AlarmManager and hands alarms to the system clock app.
 * schedule stores id, title, body and channel in a broadcast PendingIntent keyed by the id. When
 * that fires, FireReceiver posts a notification under the same id, with a tap action and
 * Hecho/Posponer buttons that each open MainActivity with a deep link carrying the id. cancel
 * rebuilds the matching PendingIntent to drop the alarm and removes any shown notification with
 * that id. ensureChannels runs before scheduling and before posting, so the channel named in the
 * intent exists on Android 8+.
 */
package com.pelrevio.finanzasvip;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;

/**
 * Avisos de la agenda:
 * - Notificaciones programadas con AlarmManager, con botones Hecho / Posponer 10 min.
 * - Alarmas en la app de reloj del sistema (hora + días).
 */
public class AgendaAlerts {

    /**
     * Shared by schedule and cancel; together with the receiver class and the request code it is
     * what makes their PendingIntents match.
     */
    public static final String ACTION_FIRE = "com.pelrevio.finanzasvip.AGENDA_FIRE";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    /**
     * Holds a channel id; schedule and FireReceiver both fall back to fv_aviso when it is null.
     */
    public static final String EXTRA_CHANNEL = "channel";

    /** Crea (o actualiza) los canales de notificación. */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from Android 8 (O); on older versions the channel id given to the
        // notification builder has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Re-creating an existing id does not add a second channel, so this can run before every
        // schedule and every fire; fv_campana is the only high-importance channel.
        nm.createNotificationChannel(canal(ctx, "fv_susurro", "Susurro", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(canal(ctx, "fv_aviso", "Aviso", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(canal(ctx, "fv_campana", "Campana", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(canal(ctx, "fv_despertador", "Despertador", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(canal(ctx, "fv_resumen", "Resumen diario", NotificationManager.IMPORTANCE_LOW));
    }

    private static NotificationChannel canal(Context ctx, String id, String nombre, int importancia) {
        NotificationChannel ch = new NotificationChannel(id, nombre, importancia);
        // Public visibility lets the full text show on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Susurro/Aviso/Resumen no hacen sonido propio.
        if ("fv_susurro".equals(id) || "fv_aviso".equals(id) || "fv_resumen".equals(id)) {
            // Only these three lose the default sound; fv_campana and fv_despertador keep the
            // channel's default sound setting.
            ch.setSound(null, null);
        }
        return ch;
    }

    /** ¿Se pueden programar alarmas exactas? En Android 12+ depende del permiso del sistema. */
    public static boolean canExact(Context ctx) {
        // API 31 is Android 12; before it exact alarms need no special permission, so the answer
        // is true.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Abre los ajustes de sistema del permiso de alarmas exactas. */
    public static void openExactSettings(Context ctx) {
        if (Build.VERSION.SDK_INT < 31) return;
        Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package: URI points the settings screen at this app rather than a general list.
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        // NEW_TASK is needed to start an activity from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** Programa la notificación con botones para el instante indicado (ms desde epoch). */
    public static void schedule(Context ctx, int id, String title, String body, String channel, long whenMs) {
        ensureChannels(ctx);
        Intent it = new Intent(ctx, FireReceiver.class);
        it.setAction(ACTION_FIRE);
        it.putExtra(EXTRA_ID, id);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_BODY, body);
        it.putExtra(EXTRA_CHANNEL, channel == null ? "fv_aviso" : channel);
        // Request code is the reminder id, so scheduling the same id again yields an equal
        // PendingIntent and replaces the earlier alarm. FLAG_UPDATE_CURRENT swaps in the new
        // title, body and channel.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        // Exact delivery happens before API 31, and on API 31+ with the permission granted; only
        // a missing permission falls back to the inexact call, which the system may defer.
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; AllowWhileIdle lets the
        // alarm fire during Doze.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        }
    }

    /** Cancela el disparo programado y la notificación si ya estuviera visible. */
    public static void cancel(Context ctx, int id) {
        // No extras are needed: PendingIntent matching ignores extras, so the same receiver,
        // action and request code find the one created by schedule.
        Intent it = new Intent(ctx, FireReceiver.class);
        it.setAction(ACTION_FIRE);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(pi);
        // The notification id equals the reminder id that FireReceiver passes to notify.
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    /**
     * Crea una alarma en la app de reloj del sistema a la hora indicada, opcionalmente
     * repetida en los días dados (lista separada por comas). Devuelve false si ninguna
     * app atiende el Intent o no se pudo abrir.
     */
    public static boolean setClock(Context ctx, int hour, int minute, String message, String daysCsv) {
        Intent it = new Intent(AlarmClock.ACTION_SET_ALARM);
        it.putExtra(AlarmClock.EXTRA_HOUR, hour);
        it.putExtra(AlarmClock.EXTRA_MINUTES, minute);
        it.putExtra(AlarmClock.EXTRA_MESSAGE, message == null ? "" : message);
        // Crea la alarma sin mostrar la interfaz del reloj.
        it.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        it.putExtra(AlarmClock.EXTRA_VIBRATE, true);
        // Tokens are trimmed, and blanks or non-numbers are skipped, e.g. "2, 4,,x" gives [2, 4].
        // If nothing survives, EXTRA_DAYS is left out entirely.
        if (daysCsv != null && !daysCsv.isEmpty()) {
            ArrayList<Integer> days = new ArrayList<>();
            for (String tok : daysCsv.split(",")) {
                tok = tok.trim();
                if (tok.isEmpty()) continue;
                try {
                    days.add(Integer.parseInt(tok));
                } catch (NumberFormatException ignored) {
                }
            }
            if (!days.isEmpty()) {
                it.putExtra(AlarmClock.EXTRA_DAYS, days);
            }
        }
        // NEW_TASK because ctx may be a service or application context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sin app-reloj que atienda el Intent no hay nada que abrir.
        PackageManager pm = ctx.getPackageManager();
        if (it.resolveActivity(pm) == null) {
            return false;
        }
        // Any exception from startActivity is turned into false instead of propagating.
        try {
            ctx.startActivity(it);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Abre la pantalla de alarmas de la app de reloj del sistema. */
    public static void showAlarms(Context ctx) {
        // Raw action string for the clock app's alarm list; there is no resolve check here, so a
        // missing handler only ends in the catch.
        Intent it = new Intent("android.intent.action.SHOW_ALARMS");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(it);
        } catch (Exception e) {
            // Sin app-reloj no hay nada que abrir.
        }
    }

    /** Receptor del disparo: muestra la notificación con los botones Hecho / Posponer. */
    public static class FireReceiver extends BroadcastReceiver {
        /**
         * Rebuilds the notification from the extras that schedule stored. A missing id reads as 0,
         * and a missing title or body falls back to the app name or to empty text.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String body = intent.getStringExtra(EXTRA_BODY);
            String channel = intent.getStringExtra(EXTRA_CHANNEL);
            // Run again here because the notification is posted to the channel from the extra,
            // which must exist on Android 8+.
            ensureChannels(ctx);

            // Tocar la notificación entra a la app con el deep-link del recordatorio.
            Intent open = new Intent(ctx, MainActivity.class);
            open.putExtra(MainActivity.EXTRA_DEEP_LINK, "https://app.example/?aviso=abrir&id=" + id);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent content = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent done = new Intent(ctx, MainActivity.class);
            done.putExtra(MainActivity.EXTRA_DEEP_LINK, "https://app.example/?aviso=hecho&id=" + id);
            done.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // All three PendingIntents target the same activity and differ only in extras, which
            // matching ignores. Each therefore needs its own request code, or FLAG_UPDATE_CURRENT
            // would overwrite one deep link with another. For id 7 the codes are 7, 50007 and
            // 80007.
            PendingIntent pdone = PendingIntent.getActivity(ctx, 50000 + id, done,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent snooze = new Intent(ctx, MainActivity.class);
            snooze.putExtra(MainActivity.EXTRA_DEEP_LINK, "https://app.example/?aviso=posponer&id=" + id);
            snooze.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent psnooze = PendingIntent.getActivity(ctx, 80000 + id, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Auto-cancel applies only to a tap on the content; after Hecho or Posponer the
            // notification stays until it is swiped away or cancel(ctx, id) runs.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel == null ? "fv_aviso" : channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title == null ? "FinanzasVIP" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(content)
                .addAction(0, "Hecho", pdone)
                .addAction(0, "Posponer 10 min", psnooze)
                .setAutoCancel(true);
            // Posting under the reminder id replaces any earlier notification for the same
            // reminder and lets cancel remove it.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        }
    }
}
