/*
 * Drives the FocusAlarm plugin through the bridge the way the page does, then checks the resulting
 * alarm, bell and notification through Robolectric shadows. One test schedules and cancels the
 * alarm, and one sends a schedule call without a time. The last fires the stored alarm twice,
 * silencing it first with the notification's stop action and then with the plugin's stop method.
 */
package com.ixritia.bawsala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class FocusAlarmTest extends AppTest {
    /**
     * A minute ahead, so the alarm lies in the future. It is fixed per test instance, so the
     * checks compare exactly the value that was sent.
     */
    private final long at = System.currentTimeMillis() + 60_000L;

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private JSONObject schedule() throws Exception {
        return resolve("FocusAlarm", "schedule", "{\"atMs\":" + at + ",\"label\":\"كتابة\",\"sessionId\":\"s1\"}");
    }

    @Test
    public void scheduleSetsTheAlarmAndCancelClearsIt() throws Exception {
        JSONObject status = schedule();
        assertEquals(at, status.getLong("scheduledAt"));
        assertEquals("s1", status.getString("sessionId"));
        assertEquals("كتابة", status.getString("label"));
        assertEquals(at, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // After cancel removes the stored keys, the status reports scheduledAt as 0.
        assertEquals(0L, resolve("FocusAlarm", "cancel", "{}").getLong("scheduledAt"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void scheduleWithoutTimeIsRejected() throws Exception {
        // Uses call instead of resolve because this call is expected to fail. The error message is
        // compared literally, and no alarm may be set.
        JSONObject answer = call("FocusAlarm", "schedule", "{\"label\":\"x\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("atMs مطلوب", answer.getJSONObject("error").getString("message"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmRingsUntilItsStopActionOrStopSilencesIt() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Gives the shadow media info for any data source, so the bell can prepare and start under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects every MediaPlayer created, so each round can inspect the newest bell.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        schedule();

        // Sending the alarm's operation does not remove it from the shadow's list, so the second
        // round can fire the same scheduled alarm again.
        for (boolean byAction : new boolean[] { true, false }) {
            alarms().peekNextScheduledAlarm().operation.send();
            shadowOf(getMainLooper()).idle();
            assertTrue(resolve("FocusAlarm", "getStatus", "{}").getBoolean("ringing"));
            // ring builds a new MediaPlayer each time, so the last one created belongs to this
            // round.
            MediaPlayer bell = players.get(players.size() - 1);
            assertTrue(bell.isPlaying() && bell.isLooping());

            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            // ring adds exactly one action, the stop action, so it sits at index 0.
            PendingIntent stop = shown.actions[0].actionIntent;
            assertEquals(StopAlarmReceiver.ACTION_STOP, shadowOf(stop).getSavedIntent().getAction());
            assertEquals(StopAlarmReceiver.REQUEST_CODE, shadowOf(stop).getRequestCode());

            JSONObject status;
            if (byAction) {
                stop.send();
                shadowOf(getMainLooper()).idle();
                status = resolve("FocusAlarm", "getStatus", "{}");
            } else {
                status = resolve("FocusAlarm", "stop", "{}");
            }
            assertFalse(status.getBoolean("ringing"));
            assertEquals("s1", status.getString("stoppedSession"));
            // END means release was called, not just stop.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        }
    }
}
