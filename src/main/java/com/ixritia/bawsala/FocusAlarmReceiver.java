/*
 * Rings the focus alarm when the alarm that AlarmScheduler.schedule set goes off.
 */
package com.ixritia.bawsala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FocusAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.ring(context);
    }
}
