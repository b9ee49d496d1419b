/*
 * Opens a mail composer through a chooser over Unity's current activity, with the recipient,
 * subject and body packed into a mailto URI. If canSendMail finds no app for that intent, it shows
 * the caller's error text as a toast and returns false. Otherwise it returns true once the chooser
 * is started.
 */
package com.alvolor.unityplugins.mail;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Sending email related functions.
 */
public class MailPlugin
{
    public static boolean sendMail(String emailAddress, final String subject, final String body, String errorText)
    {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // setData replaces the bare mailto URI given to the constructor. Subject and body are
        // percent-encoded so that spaces or an ampersand in them cannot break up the query.
        emailIntent.setData(Uri.parse("mailto:" + emailAddress + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        
        if (!canSendMail(emailIntent))
        {
            // The toast uses the application context, so it does not depend on the activity
            // staying in front.
            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // Let the user choose the mail application
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(emailIntent, "Send us your feedback and questions"));
        return true;
    }

    /*
    * On Android 11 the activity query is skipped and mail is assumed to be sendable.
    */
    private static boolean canSendMail(final Intent emailIntent)
    {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            return true;
        } else {
            // Flags 0 means any activity matching the mailto data counts. An empty list makes
            // sendMail take the toast branch.
            final List<ResolveInfo> activityList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(emailIntent, 0);
            return activityList.size() > 0;
        }
    }
}
