/*
 * Launches MainActivity with a reminder_route extra and checks that the route is trimmed and
 * handed out once by consumeRoute. A later new intent only fires the bawsalaReminderRoute window
 * event; the page must then fetch the new route with consumeRoute.
 */
package com.ixritia.bawsala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void launchRouteIsConsumedOnceAndRelaunchFiresTheWindowEvent() throws Exception {
        // The route is padded with spaces here; the plugin must return it trimmed.
        start(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("reminder_route", " tasks "));
        assertNotNull(bridge.getPlugin("FocusAlarm"));
        assertNotNull(bridge.getPlugin("BawsalaReminders"));

        assertEquals("tasks", resolve("BawsalaReminders", "consumeRoute", "{}").getString("route"));
        // The second read is empty because the first one consumed the route.
        assertEquals("", resolve("BawsalaReminders", "consumeRoute", "{}").getString("route"));

        // Delivers the intent to the running activity, as a relaunch from a notification or widget
        // would.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("reminder_route", "focus25"));
        shadowOf(getMainLooper()).idle();
        assertEquals("window.Capacitor.triggerEvent(\"bawsalaReminderRoute\", \"window\")",
                shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
        assertEquals("focus25", resolve("BawsalaReminders", "consumeRoute", "{}").getString("route"));
    }
}
