/*
 * Walks through the app as the game sees it. Robolectric launches the activity from the package's
 * launch intent; the test then enables notification delivery, schedules a local notification,
 * fires its alarm, taps it, and tries to send mail. Each step prints what it got. The last loop
 * prints every message that reached Unity, which here can be read back from the log under the tag
 * "Unity".
 */
package com.alvolor.unityplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.unityplugins.mail.MailPlugin;
import com.alvolor.unityplugins.notification.LocalNotification;
import com.alvolor.unityplugins.notification.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part: launches the start activity as Android does, then makes a few of the calls
 * that a game makes from C#, and prints what came back. Run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void playTheGame() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the lifecycle through resume, so onCreate has already handed the activity
        // to YoutubeUploader.
        AlvolorUnityPlayerActivity activity = Robolectric.buildActivity(AlvolorUnityPlayerActivity.class, launch).setup().get();
        System.out.println("Started " + activity.getLocalClassName());

        NotificationManager.EnableSystem();

        long now = System.currentTimeMillis();
        LocalNotification.set(1, "Lives", "Your lives are full", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The delay is given in seconds: with 60 the alarm lands about 60000 ms after now, and
        // dividing by 1000.0 and rounding prints 60.
        System.out.println("LocalNotification.set(1, \"Lives\", ..., 60): alarm in " + Math.round((alarm.getTriggerAtMs() - now) / 1000.0) + " s");

        // The alarm fires, the player taps the notification, and the game comes back to the front.
        alarm.operation.send();
        // Idling the main looper delivers the broadcast, so the notification exists before it is
        // looked up under id 1.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager.OnApplicationResume();

        // No mail app is installed here, so sendMail returns false and shows its last argument as
        // a toast.
        boolean sent = MailPlugin.sendMail("support@example.com", "Feedback", "Great game", "No mail app found");
        System.out.println("MailPlugin.sendMail: " + sent + ", toast: " + ShadowToast.getTextOfLatestToast());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("Unity received " + item.msg);
        }
    }
}
