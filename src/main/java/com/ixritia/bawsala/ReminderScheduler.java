package com.ixritia.bawsala;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderScheduler {
    public static final String PREFS = "bawsala_reminders_native";
    public static final String KEY_PLAN = "reminder_plan";
    public static final String KEY_NEXT = "next_reminder_at";
    public static final String KEY_LAST_ROUTE = "last_route";

    public static final String CHANNEL_TASKS = "bawsala_tasks";
    public static final String CHANNEL_MOTIVATION = "bawsala_motivation";
    public static final String CHANNEL_LETTERS = "bawsala_letters";

    private static final int MAX_PLAN_ITEMS = 150;
    private static final int BASE_REQUEST_CODE = 100000;
    private static final int REQUEST_CODE_RANGE = 800000;

    private ReminderScheduler() {
    }

    public static SharedPreferences prefs(Context context) {
        Context storage = context.createDeviceProtectedStorageContext();
        return storage.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        createChannel(context, manager, CHANNEL_TASKS, "تذكير المهام",
                "تنبيهات المهام ومواعيد التنفيذ",
                NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PUBLIC);
        createChannel(context, manager, CHANNEL_MOTIVATION, "جرعات التحفيز",
                "رسائل تحفيز يومية قصيرة",
                NotificationManager.IMPORTANCE_DEFAULT, Notification.VISIBILITY_PUBLIC);
        createChannel(context, manager, CHANNEL_LETTERS, "رسائل المستقبل",
                "تنبيه عند موعد قراءة رسالتك",
                NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PRIVATE);
    }

    private static void createChannel(Context context, NotificationManager manager, String id, String name,
                                      String description, int importance, int lockscreenVisibility) {
        if (manager.getNotificationChannel(id) != null) return;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 180, 110, 180});
        channel.setLockscreenVisibility(lockscreenVisibility);
        try {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify_chime);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } catch (Exception ignored) {
            // Channel still creates with the platform default sound if custom resource is unavailable.
        }
        manager.createNotificationChannel(channel);
    }

    public static boolean isKnownChannel(String channel) {
        return CHANNEL_TASKS.equals(channel)
                || CHANNEL_MOTIVATION.equals(channel)
                || CHANNEL_LETTERS.equals(channel);
    }

    public static JSONObject sync(Context context, JSONArray reminders) {
        ensureChannels(context);
        SharedPreferences prefs = prefs(context);
        cancelStored(context, prefs);

        JSONArray accepted = new JSONArray();
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        int scheduled = 0;

        if (reminders != null) {
            for (int i = 0; i < reminders.length() && accepted.length() < MAX_PLAN_ITEMS; i++) {
                JSONObject incoming = reminders.optJSONObject(i);
                if (incoming == null) continue;

                String id = trim(incoming.optString("id", ""), 160);
                long at = incoming.optLong("at", 0L);
                if (id.isEmpty() || at < now + 5000L) continue;

                String title = trim(incoming.optString("title", "تذكير"), 160);
                String body = trim(incoming.optString("body", ""), 600);
                String channel = isKnownChannel(incoming.optString("channel", CHANNEL_TASKS))
                        ? incoming.optString("channel", CHANNEL_TASKS)
                        : CHANNEL_TASKS;
                String route = trim(incoming.optString("route", ""), 40);

                try {
                    JSONObject stored = new JSONObject();
                    stored.put("id", id);
                    stored.put("at", at);
                    stored.put("title", title);
                    stored.put("body", body);
                    stored.put("channel", channel);
                    stored.put("route", route);
                    accepted.put(stored);

                    if (scheduleOne(context, stored)) scheduled++;
                    if (at < next) next = at;
                } catch (Exception ignored) {
                    // Malformed reminder rows are skipped while valid rows continue syncing.
                }
            }
        }

        prefs.edit()
                .putString(KEY_PLAN, accepted.toString())
                .putLong(KEY_NEXT, next == Long.MAX_VALUE ? 0L : next)
                .apply();

        JSONObject snapshot = status(context);
        try {
            snapshot.put("scheduledCount", scheduled);
        } catch (Exception ignored) {
        }
        return snapshot;
    }

    public static void rescheduleAll(Context context) {
        ensureChannels(context);
        SharedPreferences prefs = prefs(context);
        JSONArray plan = readPlan(prefs);
        JSONArray active = new JSONArray();
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;

        for (int i = 0; i < plan.length(); i++) {
            JSONObject reminder = plan.optJSONObject(i);
            if (reminder == null) continue;
            long at = reminder.optLong("at", 0L);
            if (at <= now + 1000L) continue;

            try {
                active.put(reminder);
                scheduleOne(context, reminder);
                if (at < next) next = at;
            } catch (Exception ignored) {
            }
        }

        prefs.edit()
                .putString(KEY_PLAN, active.toString())
                .putLong(KEY_NEXT, next == Long.MAX_VALUE ? 0L : next)
                .apply();
    }

    public static void cancelAll(Context context) {
        cancelStored(context, prefs(context));
    }

    private static void cancelStored(Context context, SharedPreferences prefs) {
        JSONArray plan = readPlan(prefs);
        for (int i = 0; i < plan.length(); i++) {
            JSONObject item = plan.optJSONObject(i);
            if (item == null) continue;
            cancelOne(context, item.optString("id", ""));
        }
        prefs.edit().remove(KEY_PLAN).remove(KEY_NEXT).apply();
    }

    private static JSONArray readPlan(SharedPreferences prefs) {
        try {
            String raw = prefs.getString(KEY_PLAN, "[]");
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static void scheduleTest(Context context) {
        ensureChannels(context);
        try {
            JSONObject test = new JSONObject();
            test.put("id", "test:" + System.currentTimeMillis());
            test.put("at", System.currentTimeMillis() + 5000L);
            test.put("title", "🔔 إشعار تجريبي");
            test.put("body", "الإشعارات شغّالة — كده هتوصلك تذكيرات المهام وجرعات التحفيز ورسائل المستقبل.");
            test.put("channel", CHANNEL_TASKS);
            test.put("route", "motivation");
            scheduleOne(context, test);
        } catch (Exception ignored) {
        }
    }

    /** يُعيد جدولة تذكير بعد دقائق معيّنة (لزر «تأجيل») باستخدام نفس بيانات الإشعار الحالي. */
    public static void scheduleSnooze(Context context, Intent extras, int minutes) {
        if (extras == null) return;
        ensureChannels(context);
        try {
            long delay = Math.max(1, Math.min(120, minutes)) * 60_000L;
            String id = extras.getStringExtra(ReminderReceiver.EXTRA_ID);
            JSONObject item = new JSONObject();
            item.put("id", (id == null || id.isEmpty() ? "reminder" : id) + ":snooze:" + System.currentTimeMillis());
            item.put("at", System.currentTimeMillis() + delay);
            item.put("title", extras.getStringExtra(ReminderReceiver.EXTRA_TITLE));
            item.put("body", extras.getStringExtra(ReminderReceiver.EXTRA_BODY));
            item.put("channel", extras.getStringExtra(ReminderReceiver.EXTRA_CHANNEL));
            item.put("route", extras.getStringExtra(ReminderReceiver.EXTRA_ROUTE));
            if (scheduleOne(context, item)) {
                // Kept in the stored plan, so cancelAll/sync cancel it and rescheduleAll re-arms it.
                SharedPreferences prefs = prefs(context);
                long next = prefs.getLong(KEY_NEXT, 0L);
                prefs.edit()
                        .putString(KEY_PLAN, readPlan(prefs).put(item).toString())
                        .putLong(KEY_NEXT, next == 0L || item.getLong("at") < next ? item.getLong("at") : next)
                        .apply();
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean scheduleOne(Context context, JSONObject reminder) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return false;

        String id = reminder.optString("id", "");
        long at = reminder.optLong("at", 0L);
        if (id.isEmpty() || at <= 0L) return false;

        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ReminderReceiver.ACTION_REMINDER)
                .setData(Uri.parse("bawsala://reminder/" + Uri.encode(id)))
                .putExtra(ReminderReceiver.EXTRA_ID, id)
                .putExtra(ReminderReceiver.EXTRA_TITLE, reminder.optString("title", "تذكير"))
                .putExtra(ReminderReceiver.EXTRA_BODY, reminder.optString("body", ""))
                .putExtra(ReminderReceiver.EXTRA_CHANNEL, reminder.optString("channel", CHANNEL_TASKS))
                .putExtra(ReminderReceiver.EXTRA_ROUTE, reminder.optString("route", ""));

        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                requestCode(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
            return true;
        } catch (SecurityException ignored) {
            try {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                return true;
            } catch (Exception inner) {
                return false;
            }
        } catch (Exception ignored) {
            try {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                return true;
            } catch (Exception inner) {
                return false;
            }
        }
    }

    private static void cancelOne(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ReminderReceiver.ACTION_REMINDER)
                .setData(Uri.parse("bawsala://reminder/" + Uri.encode(id)));
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                requestCode(id),
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            alarm.cancel(pending);
            pending.cancel();
        }
    }

    /** Stable 64-bit string hash mapped into the reserved request-code range. */
    public static int requestCode(String id) {
        long hash = 1125899906842597L;
        String safe = id == null ? "" : id;
        for (int i = 0; i < safe.length(); i++) {
            hash = 31L * hash + safe.charAt(i);
        }
        return (int) ((hash & Long.MAX_VALUE) % REQUEST_CODE_RANGE) + BASE_REQUEST_CODE;
    }

    public static int notificationId(String id) {
        return requestCode(id);
    }

    public static JSONObject status(Context context) {
        ensureChannels(context);
        JSONObject status = new JSONObject();
        try {
            SharedPreferences prefs = prefs(context);
            JSONArray plan = readPlan(prefs);
            status.put("native", true);
            status.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
            status.put("exactAlarm", AlarmScheduler.canScheduleExact(context));
            status.put("batteryOptimized", !AlarmScheduler.isIgnoringBatteryOptimizations(context));
            status.put("scheduledCount", plan.length());
            status.put("nextAt", prefs.getLong(KEY_NEXT, 0L));
        } catch (Exception ignored) {
            try {
                status.put("native", true);
            } catch (Exception ignoredInner) {
            }
        }
        return status;
    }

    public static void setLastRoute(Context context, String route) {
        prefs(context).edit().putString(KEY_LAST_ROUTE, route == null ? "" : route).apply();
    }

    public static String consumeLastRoute(Context context) {
        SharedPreferences prefs = prefs(context);
        String route = prefs.getString(KEY_LAST_ROUTE, "");
        prefs.edit().remove(KEY_LAST_ROUTE).apply();
        return route == null ? "" : route;
    }

    private static String trim(String value, int max) {
        if (value == null) return "";
        String trimmed = value.replace("\u0000", "").trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }
}
