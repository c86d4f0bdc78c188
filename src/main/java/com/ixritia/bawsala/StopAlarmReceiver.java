/*
 * Stops the alarm whenever this receiver gets a broadcast, by handing off to AlarmScheduler.stop.
 */
package com.ixritia.bawsala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * يستقبل أمر الإيقاف ويُوقف المنبّه.
 */
public class StopAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_STOP = "com.example.bawsala.STOP_ALARM_ACTION";
    public static final int REQUEST_CODE = 90422;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never checked, so any broadcast delivered here stops the alarm.
        AlarmScheduler.stop(context);
    }
}
