/*
 * Reads a named on/off switch from the game's stored settings, and treats it as on when nothing is
 * stored.
 */
package com.alvolor.unityplugins.enablefeature;

import com.alvolor.unityplugins.utils.UserDefaults;

public class EnableFeature
{
    /**
     * A feature is on unless the game stored false under its name in UserDefaults; before
     * UserDefaults.init every feature is on.
     */
    public static boolean isFeatureEnabled(String featureName)
    {
        return UserDefaults.getBoolean(featureName, true);
    }
}
