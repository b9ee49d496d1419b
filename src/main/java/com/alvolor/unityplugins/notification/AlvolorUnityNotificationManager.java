/*
 * Turns a fired alarm into a shown notification, choosing its large picture by which extras the
 * alarm's intent carries. A drawable name in "image" wins and is shown at once. Otherwise a URL in
 * "image_url" is downloaded, and the notification is shown from the download callback, with or
 * without the picture. With neither extra it is shown without one. The "id" extra serves as both
 * the request code and the notification id.
 */
package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alvolor.unityplugins.utils.BitmapDownloader;

/**
 * Receives the alarm that LocalNotification sets and shows its notification, with the picture
 * named by "image" (a drawable) or downloaded from "image_url".
 */
public class AlvolorUnityNotificationManager extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final int requestCode = intent.getIntExtra("id", 0);

        final String imageResourceName = intent.getStringExtra("image");
        if (!TextUtils.isEmpty(imageResourceName))
        {
            // getIdentifier returns 0 when the package has no drawable by that name.
            final int imgResId = context.getResources().getIdentifier(imageResourceName, "drawable", context.getPackageName());
            NotificationManager.show(context, intent, requestCode, BitmapFactory.decodeResource(context.getResources(), imgResId));
            return;
        }

        final String url = intent.getStringExtra("image_url");
        if (!TextUtils.isEmpty(url))
        {
            // A scheduled notification still shows when its picture can't be had.
            BitmapDownloader.download(context, url, new BitmapDownloader.ResponseListener()
            {
                @Override
                public void onComplete(Bitmap bitmap)
                {
                    NotificationManager.show(context, intent, requestCode, bitmap);
                }

                @Override
                public void onFail(String errorMessage)
                {
                    NotificationManager.show(context, intent, requestCode, null);
                }
            });
            // Returning here matters: the show happens later in a callback, and falling through
            // would show the notification a second time, at once and without the picture.
            return;
        }

        NotificationManager.show(context, intent, requestCode, null);
    }
}
