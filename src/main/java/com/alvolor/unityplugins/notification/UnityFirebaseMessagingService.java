/*
 * Receives Firebase pushes, copies their data payload into a Bundle and hands it to
 * NotificationManager.show. A missing title is replaced by the app name. The image comes from a
 * local drawable named by "image", or from a download of "image_url", or is absent. Display is
 * gated by the in_app_notification feature, and pushes that pass and carry a message are reported
 * to Localytics. New tokens are also passed to Localytics. The request code is read from the "ca"
 * field of an "ll" JSON string.
 */
package com.alvolor.unityplugins.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;
import com.alvolor.unityplugins.enablefeature.EnableFeature;
import com.alvolor.unityplugins.utils.AppInfo;
import com.alvolor.unityplugins.utils.BitmapDownloader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Request code used whenever no ca value can be read from the ll payload.
     */
    private static final int NON_EXISTING_REQUEST_CODE = 1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // Forwards each new token to Localytics as the push registration id.
        LocalyticsPlugin.setPushRegistraionId(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> messageMap = remoteMessage.getData();

        if (messageMap == null) {
            return;
        }

        // A Bundle copy lets the title be added and the whole payload be attached to the intent in
        // one putExtras call.
        final Bundle extras = createBundleFromMap(messageMap);

        // Use the application name as the notification's title when none is supplied.
        String title = extras.getString("title");
        if(TextUtils.isEmpty(title)){
            title = AppInfo.getApplicationName(this);
            extras.putString("title", title);
        }

        // If we get an image resource name, we create the notification with the image we have local
        final String imageResourceName = extras.getString("image");
        if (!TextUtils.isEmpty(imageResourceName)) {
            // An unknown name gives id 0, decodeResource then returns null, and the push is
            // dropped with no notification.
            final int imgResId = getResources().getIdentifier(imageResourceName, "drawable", getPackageName());
            Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), imgResId);
            if (bitmapImage == null)
                return;
            showNotification(extras, bitmapImage);
            return;
        }

        // If we get an image_url, we download the image and create the notification with an image
        final String url = extras.getString("image_url");
        if (!TextUtils.isEmpty(url)) {
            // The download finishes asynchronously, and the notification is posted from the
            // callback. On failure nothing is shown.
            BitmapDownloader.download(this, url, new BitmapDownloader.ResponseListener() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    showNotification(extras, bitmap);
                }

                @Override
                public void onFail(String errorMessage) {
                }
            });
            // Returning here keeps the image-less notification below from also being posted.
            return;
        }

        showNotification(extras, null);
    }

    private Bundle createBundleFromMap(Map<String, String> messageMap){
        if(messageMap == null) {
            // Not reached from onMessageReceived, which already returns on null.
            return new Bundle(0);
        }
        final Bundle bundle = new Bundle(messageMap.size());

        for(Map.Entry<String, String> mapEntry : messageMap.entrySet()){
            bundle.putString(mapEntry.getKey(), mapEntry.getValue());
        }

        return bundle;
    }

    private void showNotification(Bundle extras, Bitmap bitmapImage) {
        // Checked before tracking, so pushes with the feature off are neither shown nor reported.
        if (!EnableFeature.isFeatureEnabled("in_app_notification")) {
            return;
        }

        // Only pushes that carry a message are tracked.
        trackPushMessage(extras);

        final Intent intent = new Intent(this, AlvolorUnityNotificationManager.class);
        intent.putExtras(extras);
        // The payload's id is a String, and the notification is posted under its int value.
        try {
            intent.putExtra("id", Integer.parseInt(extras.getString("id")));
        } catch (NumberFormatException e) {
            // A missing or non-numeric id leaves the notification id at 0.
        }

        // The request code also keys the click PendingIntent in show.
        NotificationManager.show(this, intent, getRequestCode(extras), bitmapImage);
    }

    private void trackPushMessage(Bundle extras){
        String message = extras.getString("message");
        if(TextUtils.isEmpty(message)){
            return;
        }

        LocalyticsPlugin.tagPushReceivedEvent(extras);
    }


    private int getRequestCode(Bundle bundle){
        if(bundle == null){
            return NON_EXISTING_REQUEST_CODE;
        }

        // Example: ll {"ca":42} gives 42. Malformed JSON or a missing ca key throws JSONException
        // and gives 1.
        if(bundle.containsKey("ll")){
            try {
                return new JSONObject(bundle.getString("ll")).getInt("ca");
            } catch (JSONException e) {
                return NON_EXISTING_REQUEST_CODE;
            }
        } else {
            return NON_EXISTING_REQUEST_CODE;
        }
    }
}
