/*
 * Exercises the BawsalaReminders plugin and its receivers under Robolectric. The tests cover a
 * sync of mixed reminders, delivery and snooze of the posted notifications, delivery with no
 * notification permission, and re-arming at boot. They also cover the test notification, the
 * five-second test alarm and the bell sample. Times are measured from the wall clock, so timing
 * checks use ranges that allow for elapsed run time.
 */
package com.ixritia.bawsala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RemindersTest extends AppTest {
    /**
     * A fixed base time, so reminder times and the expected nextAt come from the same value.
     */
    private final long now = System.currentTimeMillis();

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Syncs one tasks reminder with an unknown channel, one motivation reminder and two that are dropped. */
    private JSONObject sync() throws Exception {
        // The reminder without an id and the one only 4 s ahead are both expected to be dropped,
        // leaving a scheduledCount of 2.
        return resolve("BawsalaReminders", "sync", "{\"reminders\":["
                + "{\"id\":\"t1\",\"at\":" + (now + 120_000) + ",\"title\":\"راجع\",\"channel\":\"other\",\"route\":\"tasks\"},"
                + "{\"id\":\"m1\",\"at\":" + (now + 60_000) + ",\"title\":\"تحفيز\",\"channel\":\"bawsala_motivation\"},"
                + "{\"at\":" + (now + 60_000) + "},"
                + "{\"id\":\"soon\",\"at\":" + (now + 4_000) + "}]}");
    }

    /**
     * The shadow lists alarms by trigger time: here index 0 is m1 at +60 s and index 1 is t1 at
     * +120 s.
     */
    private Intent alarmIntent(int index) {
        return shadowOf(alarms().getScheduledAlarms().get(index).operation).getSavedIntent();
    }

    @Test
    public void syncSchedulesTheValidRemindersAndCancelAllClearsThem() throws Exception {
        JSONObject status = sync();
        assertEquals(2, status.getInt("scheduledCount"));
        assertEquals(now + 60_000, status.getLong("nextAt"));
        assertEquals(2, alarms().getScheduledAlarms().size());
        Intent tasks = alarmIntent(1);
        assertEquals("t1", tasks.getStringExtra(ReminderReceiver.EXTRA_ID));
        // t1 asked for the unknown channel "other" and is expected on the tasks channel instead.
        assertEquals(ReminderScheduler.CHANNEL_TASKS, tasks.getStringExtra(ReminderReceiver.EXTRA_CHANNEL));
        assertEquals(2, resolve("BawsalaReminders", "getStatus", "{}").getInt("scheduledCount"));

        status = resolve("BawsalaReminders", "cancelAll", "{}");
        assertEquals(0, status.getInt("scheduledCount"));
        assertEquals(0L, status.getLong("nextAt"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void reminderPostsItsNotificationAndSnoozeSchedulesItAgain() throws Exception {
        // Notifications post only with POST_NOTIFICATIONS granted; the next test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sync();
        alarms().getScheduledAlarms().get(0).operation.send();
        alarms().getScheduledAlarms().get(1).operation.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, notifications().size());
        Notification motivation = notifications().getNotification(ReminderScheduler.notificationId("m1"));
        assertEquals(ReminderScheduler.CHANNEL_MOTIVATION, motivation.getChannelId());
        // Motivation reminders carry no actions. The tasks notification's first action is the
        // snooze used below.
        assertNull(motivation.actions);
        Notification tasks = notifications().getNotification(ReminderScheduler.notificationId("t1"));
        assertEquals(ReminderScheduler.CHANNEL_TASKS, tasks.getChannelId());
        Intent open = shadowOf(tasks.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tasks", open.getStringExtra("reminder_route"));

        // Clears all alarms first, so the only alarm after the snooze is the snoozed one.
        resolve("BawsalaReminders", "cancelAll", "{}");
        tasks.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(notifications().getNotification(ReminderScheduler.notificationId("t1")));
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // A snooze of ten minutes is 600 000 ms. The lower bound of 590 000 leaves room for time
        // spent between the snooze and this check.
        assertTrue(at > 590_000 && at <= 600_000);
        // The snoozed alarm keeps the route of the original reminder.
        assertEquals("tasks", alarmIntent(0).getStringExtra(ReminderReceiver.EXTRA_ROUTE));
        assertEquals(1, resolve("BawsalaReminders", "getStatus", "{}").getInt("scheduledCount"));

        resolve("BawsalaReminders", "cancelAll", "{}");
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void reminderWithoutPermissionPostsNothing() throws Exception {
        // The alarm still fires, but with the permission denied no notification may appear.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sync();
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootReArmsTheFutureRemindersAndDropsThePastOnes() throws Exception {
        // Started explicitly so that synced is read after the activity setup, keeping the reminder
        // offsets close to the clock.
        start(new Intent(app, MainActivity.class));
        long synced = System.currentTimeMillis();
        resolve("BawsalaReminders", "sync", "{\"reminders\":[{\"id\":\"past\",\"at\":" + (synced + 5_500)
                + "},{\"id\":\"later\",\"at\":" + (synced + 120_000) + "}]}");
        // Until "past" is within the second that rescheduleAll leaves.
        Thread.sleep(synced + 4_600 - System.currentTimeMillis());
        // Clears every system alarm, as a reboot would, while the stored plan stays.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // Only "later" is re-armed, because "past" has fallen too close to now.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("later", alarmIntent(0).getStringExtra(ReminderReceiver.EXTRA_ID));
        JSONObject status = resolve("BawsalaReminders", "getStatus", "{}");
        assertEquals(1, status.getInt("scheduledCount"));
        assertEquals(synced + 120_000, status.getLong("nextAt"));
    }

    @Test
    public void testPostsATestNotificationAndScheduleTestSetsOneFiveSecondsAhead() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The test notification posts at once on the tasks channel and opens the motivation route.
        resolve("BawsalaReminders", "test", "{}");
        Notification test = notifications().getAllNotifications().get(0);
        assertEquals(ReminderScheduler.CHANNEL_TASKS, test.getChannelId());
        assertEquals("motivation", shadowOf(test.contentIntent).getSavedIntent().getStringExtra("reminder_route"));

        ReminderScheduler.scheduleTest(app);
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // Five seconds ahead; the 4 000 ms lower bound allows for elapsed run time.
        assertTrue(at > 4_000 && at <= 5_000);
        assertEquals(ReminderReceiver.ACTION_REMINDER, alarmIntent(0).getAction());
    }

    @Test
    public void testAlarmSoundPlaysTheBellForFourAndAHalfSeconds() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The clip is given 60 s, longer than the wait below, so the END state cannot come from
        // the clip finishing on its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        resolve("BawsalaReminders", "testAlarmSound", "{}");
        MediaPlayer bell = players.get(0);
        assertTrue(bell.isPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(bell).getAudioAttributes().getUsage());
        // Advances the main looper's clock by 4.5 s, so a delayed stop posted there runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4_500));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
    }
}
