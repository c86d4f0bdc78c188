/*
 * Keeps the single focus alarm: schedule sets it in AlarmManager as a broadcast to
 * FocusAlarmReceiver and records it in its own device-protected preferences, which
 * FocusAlarmPlugin.buildStatus reads; ring plays focus_bell in a loop and shows the alarm
 * notification until stop silences it and records the stopped session.
 */
package com.ixritia.bawsala;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Static-only holder of process-wide state. The fields player and ringingSession are shared by
 * ring, stop and isRinging. These three methods are synchronized on the class, so a ring and a
 * stop cannot interleave.
 */
public final class AlarmScheduler {
    public static final String PREFS = "bawsala_focus_alarm";
    /**
     * Notification channel id. It has the same string as PREFS, but it is a channel id, not a
     * preferences file name.
     */
    public static final String CHANNEL_ALARM = "bawsala_focus_alarm";

    /**
     * Fixed request code. Because every call builds the PendingIntent the same way, cancel and a
     * later schedule reach the alarm an earlier schedule set. ring also uses this code for its
     * open-app activity intent, which is a different kind of PendingIntent.
     */
    private static final int REQUEST_CODE = 90421;
    /**
     * One fixed id, so stop can remove the ring notification without knowing anything else about
     * it.
     */
    private static final int NOTIFICATION_ID = 90420;

    /**
     * The looping bell between ring and stop; null when no bell plays or when it failed to start.
     */
    private static MediaPlayer player;
    // The id of the session whose alarm rings, or null when nothing rings.
    private static String ringingSession;

    private AlarmScheduler() {
    }

    public static SharedPreferences prefs(Context context) {
        // Device-protected storage can be read before the user unlocks the device after a reboot,
        // so receivers that run then still find the stored alarm.
        Context storage = context.createDeviceProtectedStorageContext();
        return storage.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the one focus alarm; the same PendingIntent makes a new alarm replace the old one. */
    public static void schedule(Context context, long atMs, String label, String sessionId) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without exact-alarm permission the alarm falls back to setAndAllowWhileIdle, which the
        // system may deliver late. The choice is stored as scheduled_exact so callers can tell
        // which kind was set.
        boolean exact = canScheduleExact(context);
        if (exact) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, alarmIntent(context));
        } else {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, alarmIntent(context));
        }
        prefs(context).edit()
                .putLong("scheduled_at", atMs)
                .putString("label", label)
                .putString("session_id", sessionId)
                .putBoolean("scheduled_exact", exact)
                .apply();
    }

    /**
     * The rebuilt PendingIntent matches the one schedule used, so the system alarm is removed.
     * Only the scheduling keys are cleared; stopped_session stays.
     */
    public static void cancel(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(alarmIntent(context));
        prefs(context).edit()
                .remove("scheduled_at")
                .remove("label")
                .remove("session_id")
                .remove("scheduled_exact")
                .apply();
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, FocusAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for the alarm. Android 12 and later
        // require an explicit mutability flag.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void ring(Context context) {
        // Releases any bell from an earlier ring first, so a second ring never leaves two players
        // looping.
        stopPlayer();
        SharedPreferences prefs = prefs(context);
        // Falls back to an empty string rather than null. After any ring, isRinging is therefore
        // true, and stop records whatever id was stored, even an empty one.
        ringingSession = prefs.getString("session_id", "");
        try {
            MediaPlayer bell = new MediaPlayer();
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.focus_bell);
            bell.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            bell.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            bell.setLooping(true);
            bell.prepare();
            bell.start();
            // Assigned only after start succeeds; if any step above throws, player stays null and
            // stop has no bell to silence.
            player = bell;
        } catch (Exception ignored) {
            // The notification still shows the alarm when the bell cannot play.
        }

        // Notification channels exist only from Android O. Calling createNotificationChannel again
        // for an existing id does not reset the user's settings for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ALARM, "منبّه التركيز",
                    NotificationManager.IMPORTANCE_HIGH);
            // The bell plays through the MediaPlayer above.
            channel.setSound(null, null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // NEW_TASK is needed because this may run from a receiver, not an activity. CLEAR_TOP with
        // SINGLE_TOP brings an existing MainActivity forward instead of stacking a new copy.
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openApp = PendingIntent.getActivity(context, REQUEST_CODE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(context, StopAlarmReceiver.class).setAction(StopAlarmReceiver.ACTION_STOP);
        PendingIntent stopAction = PendingIntent.getBroadcast(context, StopAlarmReceiver.REQUEST_CODE, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification is ongoing so it cannot be swiped away while the bell loops. Its
        // full-screen intent can open the app over the lock screen where the system allows it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALARM)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setContentTitle(prefs.getString("label", "جلسة تركيز"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(openApp)
                .setFullScreenIntent(openApp, true)
                .addAction(R.drawable.ic_stat_alarm, "إيقاف", stopAction);
        // A missing notification permission throws SecurityException here; it is swallowed, so the
        // bell keeps ringing with no notification until stop.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Silences the bell, then removes the notification. It records stopped_session only when a
     * ring is active, so a stop with nothing ringing keeps the previous stopped_session.
     */
    public static synchronized void stop(Context context) {
        stopPlayer();
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        if (ringingSession != null) {
            prefs(context).edit().putString("stopped_session", ringingSession).apply();
            ringingSession = null;
        }
    }

    private static void stopPlayer() {
        if (player == null) return;
        // stop() can throw in some player states; the throw is ignored so that release still runs.
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
    }

    /**
     * Reads only in-memory state, so it reports false after the process restarts even if the
     * notification is still shown.
     */
    public static synchronized boolean isRinging(Context context) {
        return ringingSession != null;
    }

    public static boolean canScheduleExact(Context context) {
        // Before Android S exact alarms needed no permission. From S on, a missing AlarmManager
        // counts as no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarm != null && alarm.canScheduleExactAlarms();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
