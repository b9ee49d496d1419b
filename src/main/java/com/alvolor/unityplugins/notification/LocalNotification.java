/*
 * Schedules and cancels one-shot local notifications by setting an AlarmManager alarm that
 * broadcasts to AlvolorUnityNotificationManager after a delay given in seconds. The public
 * overloads all reach the private set, which packs id, title, message and the optional image keys
 * into the broadcast intent. An alarm is known only by its id, used as the PendingIntent request
 * code. Scheduling the same id again replaces the earlier alarm, and cancel(id) rebuilds a
 * matching PendingIntent to remove it. The public methods take Unity's current activity as the
 * context.
 */
package com.alvolor.unityplugins.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Sets a local notification to Android's notification manager.
 */
public class LocalNotification
{
    /**
     * Passes null properties, so no image extras are added.
     */
    public static void set(int id, String title, String message, long delaySeconds)
    {
        set(id, title, message, null, delaySeconds);
    }

    public static void set(int id, String title, String message, Map<String, Object> properties, long delaySeconds)
    {
        set(UnityPlayer.currentActivity, id, title, message, properties, delaySeconds);
    }

    public static void cancel(int id)
    {
        Context context = UnityPlayer.currentActivity;

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        final Intent intent = new Intent(context, AlvolorUnityNotificationManager.class);
        // PendingIntent matching ignores extras, so a bare intent to the same receiver with the
        // same request code finds the alarm that set() created.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    private static void set(Context context, int id, String title, String message, Map<String, Object> properties, long delaySeconds)
    {
        final Intent intent = new Intent(context, AlvolorUnityNotificationManager.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // No action is set, so the id as request code alone decides which earlier alarm
        // FLAG_UPDATE_CURRENT overwrites, and cancel(id) finds the alarm.

        if (properties != null){
            if (properties.containsKey("image")){
                // Values are cast to String, so a non-String value under these keys throws
                // ClassCastException.
                intent.putExtra("image", (String) properties.get("image"));
            }
            if (properties.containsKey("image_url")){
                intent.putExtra("image_url", (String) properties.get("image_url"));
            }
        }

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        // Example: delaySeconds 90 gives 90000 ms. The alarm then fires 90 s after the current
        // wall-clock time, and RTC_WAKEUP wakes the device for it.
        final long delayMs = delaySeconds * 1000;
        final long triggerTime = System.currentTimeMillis() + delayMs;

        // From M on an exact alarm is requested. Earlier levels use set, whose firing time the
        // system may shift.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
        else
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }
}
