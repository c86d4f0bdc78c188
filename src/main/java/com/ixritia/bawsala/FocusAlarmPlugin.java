/*
 * Exposes a Capacitor plugin named "FocusAlarm" that lets the web layer schedule, cancel and stop
 * a single timed alarm through AlarmScheduler, and walk the user through the system permissions
 * alarm delivery depends on. Every method resolves with buildStatus, a snapshot that combines the
 * keys AlarmScheduler keeps in its preferences with live checks of exact-alarm, notification,
 * battery-optimization and full-screen-intent access. The JavaScript side therefore always sees
 * the state after the action. Setup runs as a ladder: notification permission first (API 33+),
 * then exact alarms (API 31+), then battery optimization. Each requestSetup call opens at most one
 * screen, so the caller repeats it until the status shows every step satisfied.
 */
package com.ixritia.bawsala;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "notifications" alias declared here is the name requestSetup passes to
 * requestPermissionForAlias.
 */
@CapacitorPlugin(
    name = "FocusAlarm",
    permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class FocusAlarmPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        // atMs defaults to 0 so that an omitted value falls into the rejection below.
        Long atMs = call.getLong("atMs", 0L);
        String label = call.getString("label", "جلسة تركيز");
        String sessionId = call.getString("sessionId", "");
        // A missing, zero or negative time is rejected before anything is scheduled; label and
        // sessionId fall back to defaults instead.
        if (atMs == null || atMs <= 0) {
            call.reject("atMs مطلوب");
            return;
        }
        AlarmScheduler.schedule(getContext(), atMs, label, sessionId);
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        AlarmScheduler.cancel(getContext());
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AlarmScheduler.stop(getContext());
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void requestSetup(PluginCall call) {
        // Below API 33 there is no runtime notification permission, so the flow skips straight to
        // the next setup step.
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
    public void openBatterySettings(PluginCall call) {
        openBatteryOptimizationRequest();
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        // Both canUseFullScreenIntent and this settings action exist only from API 34. Below that
        // nothing opens and buildStatus reports fullScreenIntent as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception ignored) {}
            }
        }
        call.resolve(buildStatus());
    }

    private void openNextSetupScreen(PluginCall call) {
        // Only the first unmet step is acted on, and the method returns right after opening the
        // exact-alarm screen even if battery optimization is also active. The next requestSetup
        // call handles that step.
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

    // Does nothing when the app is already exempt. Otherwise it tries the per-app exemption dialog
    // first, and if that launch throws it falls back to the general battery-optimization list; a
    // second failure is swallowed.
    private void openBatteryOptimizationRequest() {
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

    // The stored values default to 0, "" or false when nothing has been written, so scheduledAt 0
    // means no alarm is recorded. batteryOptimized is the negation of the exemption check.
    private JSObject buildStatus() {
        Context context = getContext();
        SharedPreferences prefs = AlarmScheduler.prefs(context);
        JSObject out = new JSObject();
        out.put("native", true);
        out.put("scheduledAt", prefs.getLong("scheduled_at", 0L));
        out.put("sessionId", prefs.getString("session_id", ""));
        out.put("label", prefs.getString("label", ""));
        out.put("ringing", AlarmScheduler.isRinging(context));
        out.put("stoppedSession", prefs.getString("stopped_session", ""));
        out.put("exactAlarm", AlarmScheduler.canScheduleExact(context));
        out.put("scheduledExact", prefs.getBoolean("scheduled_exact", false));
        out.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        out.put("batteryOptimized", !AlarmScheduler.isIgnoringBatteryOptimizations(context));
        // Starts as true so that devices below API 34, which have no such restriction check,
        // report full-screen access as available.
        boolean fullScreen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            fullScreen = nm != null && nm.canUseFullScreenIntent();
        }
        out.put("fullScreenIntent", fullScreen);
        return out;
    }
}
