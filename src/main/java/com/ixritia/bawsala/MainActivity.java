/*
 * Hosts the Capacitor web app, registers the two native plugins, and captures a "reminder_route"
 * extra from launch and re-launch intents into ReminderScheduler, where
 * ReminderPlugin.consumeRoute can read it.
 */
package com.ixritia.bawsala;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge created there includes them.
        registerPlugin(FocusAlarmPlugin.class);
        registerPlugin(ReminderPlugin.class);
        super.onCreate(savedInstanceState);
        handleReminderIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The JS event fires only when a route arrives at an already running activity; on a cold
        // start the route is only stored.
        if (handleReminderIntent(intent) && getBridge() != null) {
            getBridge().triggerWindowJSEvent("bawsalaReminderRoute");
        }
    }

    private boolean handleReminderIntent(Intent intent) {
        if (intent == null) return false;
        String route = intent.getStringExtra(ReminderReceiver.EXTRA_ROUTE);
        if (route == null || route.trim().isEmpty()) return false;
        ReminderScheduler.setLastRoute(this, route.trim());
        // Removing the extra stops a later pass over this same intent from storing the route
        // again.
        intent.removeExtra(ReminderReceiver.EXTRA_ROUTE);
        return true;
    }
}
