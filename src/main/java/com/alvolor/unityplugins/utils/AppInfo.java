/*
 * Reads the application label through the package manager and returns it as a plain String.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;

public class AppInfo
{
    /**
     * The application's label, as the launcher shows it.
     */
    public static String getApplicationName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
