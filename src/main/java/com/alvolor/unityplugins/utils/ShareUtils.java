/*
 * Opens the Android share chooser from Unity's current activity for a PNG file plus text, and
 * tells Unity's ShareUI object when that chooser activity returns. On API 22 and up the chooser
 * also gets an IntentSender for a broadcast to ApplicationSelectorReceiver. shareMethod is public
 * static state that the completion message reports and then resets to empty. The remaining helpers
 * pick a storage directory and a cache folder for screenshots.
 */
package com.alvolor.unityplugins.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils
{

    private static final int SHARE_REQUEST_CODE = 783;
    public static String shareMethod = "";

    public static void share(Context context, String text, String imagePath)
    {
        File imageFile = new File(imagePath);
        // getUriForFile throws IllegalArgumentException unless the file lies in a path that the
        // FileProvider registered under this authority exposes.
        Uri imageUri = FileProvider.getUriForFile(context, "com.amelosinteractive.snake.provider", imageFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        shareIntent.setType("image/png");

        Activity activity = UnityPlayer.currentActivity;
        Intent receiverIntent = new Intent(context, ApplicationSelectorReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The createChooser overload that takes an IntentSender exists only from API 22, so older
        // devices get a chooser with no selection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Choose an app", pendingIntent.getIntentSender()), SHARE_REQUEST_CODE);
        }
        else
        {
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Choose an app"), SHARE_REQUEST_CODE);
        }
    }

    public static void onActivityResult(int requestCode, Intent data)
    {
        // Only the result for the share request code is handled, and Completed is sent as true no
        // matter which result came back.
        if (requestCode == SHARE_REQUEST_CODE)
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("Method", shareMethod);
                obj.put("Completed", true);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // The message is sent even if a put failed, and then carries only the fields added
            // before the failure.
            UnityPlayer.UnitySendMessage("ShareUI", "OnShareComplete", obj.toString());

            // Clearing it here keeps a stale method from being reported for the next share.
            shareMethod = "";
        }
    }


    public static String getExternalFilesPath()
    {
        if (isExternalStorageWritable())
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            File[] externalFilePaths = ContextCompat.getExternalFilesDirs(context, null);
            // Entry 0 is primary storage and entry 1 the first secondary volume, which is null
            // while unavailable, so the code falls back to the primary app directory.
            if (externalFilePaths.length > 1)
            {
                if (externalFilePaths[1] == null)
                {
                    return context.getExternalFilesDir(null).getAbsolutePath();
                }

                return externalFilePaths[1].getAbsolutePath();
            }

            return context.getExternalFilesDir(null).getAbsolutePath();
        }

        // Null tells the caller that external storage is not mounted.
        return null;
    }

    public static String getInternalScreenshotDirectoryPath()
    {
        String result = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().toString() + File.separator + "images";
        File imagesDirectory = new File(result);
        // The folder is made on first use so callers can write screenshots into it directly.
        if (!imagesDirectory.exists())
        {
            imagesDirectory.mkdirs();
        }

        return result;
    }

    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }
}
