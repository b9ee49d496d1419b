/*
 * Runs when the share chooser's IntentSender is sent after the user picks a target. It stores the
 * chosen app's package name in ShareUtils.shareMethod, which the share result then reports to
 * Unity.
 */
package com.alvolor.unityplugins.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app that the share chooser's user picked and records it for the share report.
 */
public class ApplicationSelectorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        ShareUtils.shareMethod = chosenComponent.getPackageName();
    }
}
