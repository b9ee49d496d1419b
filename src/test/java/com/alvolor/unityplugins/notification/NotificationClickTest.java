/*
 * Follows a tapped notification from NotificationManager.show through the click receiver to Unity.
 * The tap brings the app to the front at once. Its data, though, is held in a queue while the
 * notification system is disabled. It is sent to Unity exactly once, when EnableSystem is called,
 * as a JSON message whose CustomData carries the intent's "type" and "value" extras.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.unityplugins.AlvolorUnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickTest
{
    @Before
    public void resetQueue() throws Exception
    {
        // Static fields can outlive a single test, so the enabled flag and the queue of tapped
        // intents are reset by reflection before each run.
        Field enabled = NotificationManager.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, false);
        Field queue = NotificationManager.class.getDeclaredField("localNotificationIntents");
        queue.setAccessible(true);
        ((List<?>) queue.get(null)).clear();
    }

    @Test
    public void tapOpensTheAppAndReachesUnityOnceEnabled() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent().putExtra("id", 3).putExtra("title", "Gift").putExtra("message", "Open it")
                .putExtra("type", "reward").putExtra("value", "gems");
        NotificationManager.show(context, push, 3, null);

        shadowOf(context.getSystemService(android.app.NotificationManager.class)).getNotification(3).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The click receiver starts the launch activity from the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK must be set.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlvolorUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        NotificationManager.OnApplicationResume();
        // While the system is disabled, a resume sends nothing and the tap stays queued.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        NotificationManager.EnableSystem();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        assertEquals(1, sent.size());
        String prefix = "NotificationController.OnNotificationReceived: ";
        assertTrue(sent.get(0).msg.startsWith(prefix));
        JSONObject json = new JSONObject(sent.get(0).msg.substring(prefix.length()));
        assertEquals(3, json.getInt("ID"));
        JSONObject customData = new JSONObject(json.getString("CustomData"));
        assertEquals("reward", customData.getString("Type"));
        assertEquals("gems", customData.getString("Value"));

        // Once delivered, the tap is not sent again by a later pause and resume.
        NotificationManager.OnApplicationPause();
        NotificationManager.OnApplicationResume();
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
