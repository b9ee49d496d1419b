/*
 * Starts Unity's player activity and passes two lifecycle events on to the plug-ins: creation goes
 * to YoutubeUploader, and every activity result goes to ShareUtils and then to YoutubeUploader.
 */
package com.alvolor.unityplugins;

import android.content.Intent;
import android.os.Bundle;

import com.alvolor.unityplugins.utils.ShareUtils;
import com.alvolor.unityplugins.youtubeupload.YoutubeUploader;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's activity, joined to the plug-ins that need its lifecycle.
 */
public class AlvolorUnityPlayerActivity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after Unity's own onCreate, so the uploader gets a fully created activity.
        YoutubeUploader.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both plug-ins get every result whatever its request code.
        ShareUtils.onActivityResult(requestCode, data);
        YoutubeUploader.onActivityResult(requestCode, resultCode, data);
    }
}
