package com.ixritia.bawsala;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class ReminderReceiver extends BroadcastReceiver {
    public static final String ACTION_REMINDER = "com.example.bawsala.REMINDER";
    public static final String ACTION_SNOOZE = "com.example.bawsala.REMINDER_SNOOZE";
    public static final String EXTRA_ID = "reminder_id";
    public static final String EXTRA_TITLE = "reminder_title";
    public static final String EXTRA_BODY = "reminder_body";
    public static final String EXTRA_CHANNEL = "reminder_channel";
    public static final String EXTRA_ROUTE = "reminder_route";
    public static final String EXTRA_SNOOZE_MIN = "snooze_minutes";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_SNOOZE.equals(action)) {
            // تأجيل: ألغِ الإشعار الحالي وأعد جدولة نفس البيانات بعد الفترة
            String id = intent.getStringExtra(EXTRA_ID);
            if (id != null && !id.isEmpty()) {
                NotificationManagerCompat.from(context).cancel(ReminderScheduler.notificationId(id));
            }
            int minutes = intent.getIntExtra(EXTRA_SNOOZE_MIN, 10);
            ReminderScheduler.scheduleSnooze(context, intent, minutes);
            return;
        }

        if (ACTION_REMINDER.equals(action)) {
            post(context,
                    intent.getStringExtra(EXTRA_ID),
                    intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_BODY),
                    intent.getStringExtra(EXTRA_CHANNEL),
                    intent.getStringExtra(EXTRA_ROUTE));
        }
    }

    public static void post(Context context, String id, String title, String body, String channel, String route) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return;

        String safeId = (id == null || id.isEmpty()) ? "reminder:" + System.currentTimeMillis() : id;
        String safeTitle = safe(title, "تذكير من بوصلة الاستراتيجي");
        String safeBody = safe(body, "");
        String safeChannel = ReminderScheduler.isKnownChannel(channel) ? channel : ReminderScheduler.CHANNEL_TASKS;
        String safeRoute = safe(route, "");
        ReminderScheduler.ensureChannels(context);
        int notificationId = ReminderScheduler.notificationId(safeId);

        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!safeRoute.isEmpty()) open.putExtra(EXTRA_ROUTE, safeRoute);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                ReminderScheduler.requestCode(safeId),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // أزرار مفيدة
        PendingIntent snoozeAction = null;
        if (ReminderScheduler.CHANNEL_TASKS.equals(safeChannel)) {
            Intent snooze = new Intent(context, ReminderReceiver.class)
                    .setAction(ACTION_SNOOZE)
                    .setData(Uri.parse("bawsala://reminder/snooze/" + Uri.encode(safeId)))
                    .putExtra(EXTRA_ID, safeId)
                    .putExtra(EXTRA_TITLE, safeTitle)
                    .putExtra(EXTRA_BODY, safeBody)
                    .putExtra(EXTRA_CHANNEL, safeChannel)
                    .putExtra(EXTRA_ROUTE, safeRoute)
                    .putExtra(EXTRA_SNOOZE_MIN, 10);
            snoozeAction = PendingIntent.getBroadcast(
                    context,
                    ReminderScheduler.requestCode(safeId + ":snooze"),
                    snooze,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, safeChannel)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setColor(0xFF6366F1)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setSubText("بوصلة الاستراتيجي")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(ReminderScheduler.CHANNEL_LETTERS.equals(safeChannel)
                        ? NotificationCompat.VISIBILITY_PRIVATE
                        : NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(contentIntent);

        if (snoozeAction != null) {
            builder.addAction(R.drawable.ic_stat_alarm, "تأجيل ١٠ دقائق", snoozeAction);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify_chime));
                builder.setVibrate(new long[]{0, 180, 110, 180});
            } catch (Exception ignored) {
            }
        }

        try {
            manager.notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    private static String safe(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String trimmed = value.replace("\u0000", "").trim();
        return trimmed.length() > 600 ? trimmed.substring(0, 600) : trimmed;
    }
}
