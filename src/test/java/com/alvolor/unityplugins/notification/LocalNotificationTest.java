/*
 * Schedules local notifications through LocalNotification and checks the alarm left with the
 * AlarmManager. It then fires that alarm to see the notification it produces, and checks that
 * cancel with the same id removes the alarm.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.os.Looper;

import com.alvolor.unityplugins.AlvolorUnityPlayerActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    private AlvolorUnityPlayerActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void startApp()
    {
        activity = Robolectric.setupActivity(AlvolorUnityPlayerActivity.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void scheduledNotificationFiresWithItsPicture() throws Exception
    {
        long before = System.currentTimeMillis();
        LocalNotification.set(5, "Lives", "Your lives are full", Collections.<String, Object>singletonMap("image", "notification_app_icon"), 60);
        // Reading the clock before and after set bounds the trigger time, since set reads the time
        // somewhere in between.
        long after = System.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds, so 60 must land 60000 ms after a time between the two readings,
        // as a wall-clock wake-up alarm.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);

        // Sending the alarm's PendingIntent runs the receiver, and idling the main looper lets the
        // broadcast arrive.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(5);
        assertEquals("Lives", shadowOf(notification).getContentTitle());
        assertEquals("Your lives are full", shadowOf(notification).getContentText());
        // The "image" entry names a drawable, so the large icon is set without any download.
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void cancelRemovesThePendingAlarm()
    {
        LocalNotification.set(6, "Chest", "Your chest is ready", 30);
        LocalNotification.cancel(6);

        assertNull(alarms.getNextScheduledAlarm());
    }
}
