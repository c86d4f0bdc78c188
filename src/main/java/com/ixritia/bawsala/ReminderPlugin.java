/*
 * Exposes a Capacitor plugin named "BawsalaReminders" through which the web layer pushes its
 * reminder list and widget summary (sync), triggers a test notification or alarm sound, reads the
 * route that MainActivity stored, and runs the same notification, exact-alarm and battery setup
 * ladder as FocusAlarmPlugin. Scheduling is delegated to ReminderScheduler, notifications to
 * ReminderReceiver.post, and widget redraws to BawsalaWidgetProvider.updateAll. Every method
 * resolves with buildStatus, which converts ReminderScheduler.status to a JSObject and falls back
 * to a minimal object if that throws.
 */
package com.ixritia.bawsala;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "BawsalaReminders",
    permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class ReminderPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void sync(PluginCall call) {
        JSArray reminders = call.getArray("reminders");
        // A missing "reminders" array is replaced by an empty one, so ReminderScheduler.sync never
        // receives null.
        ReminderScheduler.sync(getContext(), reminders == null ? new JSArray() : reminders);
        JSObject widget = call.getObject("widget");
        // The widget summary is optional; when it is absent, the widget keeps its previously
        // stored snapshot.
        if (widget != null) BawsalaWidgetProvider.updateAll(getContext(), widget);
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void testAlarmSound(PluginCall call) {
        try {
            // Plays the bundled focus_bell with alarm audio usage, so the preview follows the same
            // audio routing an alarm would.
            final MediaPlayer player = new MediaPlayer();
            AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(R.raw.focus_bell);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once setDataSource has consumed its offset and length.
            afd.close();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Playback can end two ways: natural completion releases the player, or the 4.5-second
            // timer below stops and releases it. Both may run, so each step in the timer is
            // wrapped to absorb calls on an already released player.
            player.setOnCompletionListener(p -> p.release());
            player.prepare();
            player.start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
                try { player.release(); } catch (Exception ignored) {}
            }, 4500);
        } catch (Exception ignored) { }
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        ReminderScheduler.cancelAll(getContext());
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void test(PluginCall call) {
        // The timestamp suffix gives each test press a distinct first argument.
        ReminderReceiver.post(getContext(),
                "test:" + System.currentTimeMillis(),
                "🔔 إشعار تجريبي",
                "الإشعارات شغّالة — كده هتوصلك تذكيرات المهام وجرعات التحفيز ورسائل المستقبل.",
                ReminderScheduler.CHANNEL_TASKS,
                "motivation"
        );
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void consumeRoute(PluginCall call) {
        JSObject out = new JSObject();
        // Returns whatever route ReminderScheduler holds, which MainActivity stored from a
        // notification or widget intent.
        out.put("route", ReminderScheduler.consumeLastRoute(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Unlike requestSetup, this asks only for the notification permission and never opens the
        // exact-alarm or battery screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationOnlyCallback");
            return;
        }
        call.resolve(buildStatus());
    }

    @PermissionCallback
    private void notificationOnlyCallback(PluginCall call) {
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void requestSetup(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }
        openNextSetupScreen(call);
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        openNextSetupScreen(call);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            // The app-specific notification settings screen is chosen by passing the package name
            // as EXTRA_APP_PACKAGE; a failed launch is ignored.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception ignored) {}
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        openBatteryOptimizationRequest();
        call.resolve(buildStatus());
    }

    private void openNextSetupScreen(PluginCall call) {
        // Only the first unmet step is acted on per call: exact alarms on API 31+ first, then
        // battery exemption. The caller repeats requestSetup to advance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !AlarmScheduler.canScheduleExact(getContext())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception ignored) {}
            call.resolve(buildStatus());
            return;
        }
        if (!AlarmScheduler.isIgnoringBatteryOptimizations(getContext())) {
            openBatteryOptimizationRequest();
            call.resolve(buildStatus());
            return;
        }
        call.resolve(buildStatus());
    }

    private void openBatteryOptimizationRequest() {
        // Tries the per-app exemption dialog first and falls back to the general settings list if
        // that launch throws; it does nothing when the app is already exempt.
        if (!AlarmScheduler.isIgnoringBatteryOptimizations(getContext())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception ignored) {}
            }
        }
    }

    private JSObject buildStatus() {
        try {
            return JSObject.fromJSONObject(ReminderScheduler.status(getContext()));
        } catch (Exception e) {
            JSObject fallback = new JSObject();
            fallback.put("native", true);
            fallback.put("scheduledCount", 0);
            return fallback;
        }
    }
}
