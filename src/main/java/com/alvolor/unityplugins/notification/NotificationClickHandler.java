/*
 * Handles a notification tap: it first hands the tap's intent to NotificationManager to wait for
 * Unity, then starts the app's launcher activity.
 */
package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on a notification: queues it for Unity and opens the app.
 */
public class NotificationClickHandler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager.onClick(intent);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A receiver's context is not an activity, so starting one from it needs NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
