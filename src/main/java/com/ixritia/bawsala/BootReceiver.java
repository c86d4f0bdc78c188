/*
 * Android clears every alarm at a reboot: on BOOT_COMPLETED this re-arms the stored reminder plan.
 */
package com.ixritia.bawsala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.rescheduleAll(context);
    }
}
