/*
 * Checks MailPlugin.sendMail against Robolectric's package manager. With an activity that answers
 * mailto SENDTO intents, it returns true and starts a chooser around the filled-in mail. With no
 * such activity, it returns false, shows the error text as a toast and starts nothing.
 */
package com.alvolor.unityplugins.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvolor.unityplugins.AlvolorUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailPluginTest
{
    private AlvolorUnityPlayerActivity activity;

    @Before
    public void startApp()
    {
        // Each test starts the app's activity, whose shadow records what sendMail launches.
        activity = Robolectric.setupActivity(AlvolorUnityPlayerActivity.class);
    }

    @Test
    public void mailAppGetsTheFilledInMail()
    {
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity and its SENDTO filter for the mailto scheme are what let the mail intent
        // resolve; without them the result is the second test's false.
        packageManager.addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mailApp, filter);

        assertTrue(MailPlugin.sendMail("help@example.com", "Hello", "My score", "No mail app"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Subject and body become query parameters, and the space in "My score" is encoded as %20,
        // not +.
        assertEquals("mailto:help@example.com?subject=Hello&body=My%20score", mail.getDataString());
    }

    @Test
    public void withoutMailAppTheErrorIsShown()
    {
        assertFalse(MailPlugin.sendMail("help@example.com", "Hello", "My score", "No mail app"));

        assertEquals("No mail app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
