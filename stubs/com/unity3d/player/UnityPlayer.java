// Stand-in for the Unity engine's UnityPlayer: the engine is the host program and is not here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Logs under the tag "Unity" what the named GameObject's method would receive.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
