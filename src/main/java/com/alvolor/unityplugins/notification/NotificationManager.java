/*
 * Posts notifications and passes clicked ones on to Unity. show builds a notification from the
 * intent's id, title and message, using the given bitmap as the large icon. Its tap action
 * broadcasts to NotificationClickHandler with the original extras and the request code. onClick
 * queues click intents in a static list, and each is sent as JSON to the Unity object
 * NotificationController. Sending starts only after EnableSystem has been called: the queue is
 * flushed then and again on every OnApplicationResume.
 */
package com.alvolor.unityplugins.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.amelosinteractive.snakecnandroid.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.unity.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";
    /**
     * Click intents waiting for delivery. onClick adds to it and
     * SendPendingLocalNotificationIntents empties it.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();
    private static boolean paused = false;
    /**
     * Stays false until EnableSystem, and while false, resuming does not flush the queue.
     */
    private static boolean enabled = false;

    private static void SendUnityNotificationMessage(Intent intent)
    {
        // Calls the method OnNotificationReceived on the Unity game object named
        // NotificationController, passing the JSON string.
        UnityPlayer.UnitySendMessage("NotificationController", "OnNotificationReceived", createJSONStringFromIntent(intent));
    }

    private static JSONObject createJSONObjectFromIntent(Intent intent)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // A missing id becomes 0.
            jsonObject.put("ID", intent.getIntExtra("id", 0));

            JSONObject customDataJsonObject = new JSONObject();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");
            if (type != null && value != null)
            {
                customDataJsonObject.put("Type", type);
                customDataJsonObject.put("Value", value);
            }
            // CustomData is stored as a string, not a nested object. Example: id 5, type "level",
            // value "3" gives {"ID":5,"CustomData":"{\"Type\":\"level\",\"Value\":\"3\"}"}. If
            // either extra is absent it is "{}".
            jsonObject.put("CustomData", customDataJsonObject.toString());

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private static String createJSONStringFromIntent(Intent intent)
    {
        JSONObject jsonObject = createJSONObjectFromIntent(intent);
        if (jsonObject == null)
            return "{}";

        return jsonObject.toString();
    }

    public static void EnableSystem()
    {
        enabled = true;
        // Delivers clicks that were queued before Unity enabled the system.
        SendPendingLocalNotificationIntents();
    }

    public static void show(Context context, Intent intent, int requestCode, Bitmap bitmap) {

        final android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        final int id = intent.getIntExtra("id", 0);
        final String title = intent.getStringExtra("title");
        final String message = intent.getStringExtra("message");

        Intent mainIntent = new Intent(context, NotificationClickHandler.class);
        mainIntent.putExtra("request_code", requestCode);
        // Putting the title in the action makes intents with different titles distinct. The title
        // together with the request code decides which PendingIntent FLAG_UPDATE_CURRENT reuses
        // and overwrites.
        mainIntent.setAction("notification_title_" + title);
        if(intent.getExtras() != null){
            mainIntent.putExtras(intent.getExtras());
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Newer versions use the platform builder, with a channel from Android O on
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notification_app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves its importance unchanged, so this
                // can run on every show.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            // Posting under an id that is already shown replaces that notification.
            notificationManager.notify(id, builder.build());
        } else {
            // Levels up to M use the compat builder, with no channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true);

            notificationManager.notify(id, builder.build());
        }

    }

    public static void onClick(Intent intent)
    {
        // The intent is only queued here; it reaches Unity on the next flush.
        localNotificationIntents.add(intent);
    }

    public static void OnApplicationResume()
    {
        paused = false;
        if (enabled)
        {
            SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause()
    {
        paused = true;
    }

    private static void SendPendingLocalNotificationIntents()
    {
        for (Intent intent : localNotificationIntents)
        {
            SendUnityNotificationMessage(intent);
        }

        // The list is cleared after the loop rather than inside it, since removing during a
        // for-each throws ConcurrentModificationException.
        localNotificationIntents.clear();
    }


}
