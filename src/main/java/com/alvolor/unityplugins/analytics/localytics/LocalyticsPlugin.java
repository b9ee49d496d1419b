/*
 * Two static pass-throughs that hand a push registration id, and a received push's data Bundle, to
 * the Localytics SDK unchanged.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.os.Bundle;

import com.localytics.android.Localytics;

/**
 * Hands push tokens and received pushes to Localytics.
 */
public class LocalyticsPlugin
{
    public static void setPushRegistraionId(String registrationId)
    {
        Localytics.setPushRegistrationId(registrationId);
    }

    public static void tagPushReceivedEvent(Bundle data)
    {
        Localytics.tagPushReceivedEvent(data);
    }
}
