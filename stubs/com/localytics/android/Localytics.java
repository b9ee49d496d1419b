// Stand-in for the Localytics SDK, which is not served: logs under the tag "Localytics" what it would send.
package com.localytics.android;

import android.os.Bundle;
import android.util.Log;

public class Localytics
{
    public static void setPushRegistrationId(String registrationId)
    {
        Log.i("Localytics", "push registration id: " + registrationId);
    }

    public static void tagPushReceivedEvent(Bundle data)
    {
        Log.i("Localytics", "push received: " + data);
    }
}
