/*
 * Walks both plugins through the same setup ladder, one step per requestSetup call: notification
 * permission first, then exact-alarm access, then the battery-optimization exemption. Each step
 * reports which screen the app started. The other tests check that requestNotificationPermission
 * only asks and opens nothing even when denied, and that each settings method opens its matching
 * system screen.
 */
package com.ixritia.bawsala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class SetupTest extends AppTest {
    /**
     * Runs pending main-looper work first, so an activity started from a posted task is recorded;
     * returns null when nothing was started.
     */
    private String nextScreen() {
        shadowOf(getMainLooper()).idle();
        android.content.Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void requestSetupTakesOneStepOfTheLadderEachCall() throws Exception {
        // Resetting controller and bridge makes post start a fresh activity for each plugin. The
        // permission, exact-alarm and battery states are reset each round because the previous
        // round granted them.
        for (String plugin : new String[] { "FocusAlarm", "BawsalaReminders" }) {
            controller = null;
            bridge = null;
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            ShadowAlarmManager.setCanScheduleExactAlarms(false);
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);

            // Uses post rather than resolve, since the call does not answer until the permission
            // result arrives.
            post(plugin, "requestSetup", "{}");
            ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
            // Clears earlier starts, so only the screen opened after the grant is checked.
            shadowOf(app).clearNextStartedActivities();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Feeding the granted result lets the ladder continue to its next missing step, the
            // exact-alarm screen.
            controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextScreen());

            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            resolve(plugin, "requestSetup", "{}");
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen());

            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            // With every step granted, requestSetup opens no screen.
            resolve(plugin, "requestSetup", "{}");
            assertNull(nextScreen());
        }
    }

    @Test
    public void requestNotificationPermissionOnlyAsks() throws Exception {
        post("BawsalaReminders", "requestNotificationPermission", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).clearNextStartedActivities();
        // Even a denied answer must open no screen and still resolve the call successfully.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(nextScreen());
        assertTrue(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript().contains("\"success\":true"));
    }

    @Test
    public void settingsMethodsOpenTheirScreens() throws Exception {
        resolve("BawsalaReminders", "openNotificationSettings", "{}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextScreen());
        resolve("BawsalaReminders", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen());
        resolve("FocusAlarm", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen());
        resolve("FocusAlarm", "openFullScreenSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, nextScreen());
    }
}
