/*
 * Exercises ShareUtils.share end to end. A screenshot written into the internal screenshot folder
 * is offered through a chooser started for result. The picked app comes back through the chooser's
 * IntentSender, and the activity result produces the report sent to Unity. The file also checks
 * that getExternalFilesPath follows the external storage state.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alvolor.unityplugins.AlvolorUnityPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest
{
    private AlvolorUnityPlayerActivity activity;

    @Before
    public void startApp()
    {
        activity = Robolectric.setupActivity(AlvolorUnityPlayerActivity.class);
    }

    @Test
    public void shareSendsTheScreenshotAndReportsTheChosenApp() throws Exception
    {
        byte[] screenshot = {1, 2, 3, 4};
        File file = new File(ShareUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        // The file must sit in the folder ShareUtils exposes; the same name under getFilesDir is
        // refused at the end.
        Files.write(file.toPath(), screenshot);

        ShareUtils.share(activity, "Beat my score", file.getPath());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for result with request code 783, which comes back through the
        // activity's onActivityResult.
        assertEquals(783, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beat my score", target.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is shared as a content URI, and reading it through the content resolver
        // gives back the four bytes written.
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(screenshot, in.readAllBytes());
        }

        // Android 15 hands the chooser this sender under its newer key.
        IntentSender picked = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the IntentSender with EXTRA_CHOSEN_COMPONENT runs ApplicationSelectorReceiver,
        // which records the package com.example.chat.
        picked.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.ShareActivity")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The result reaches ShareUtils, which sends a report naming that package with Completed
        // true.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        assertEquals("ShareUI.OnShareComplete: {\"Method\":\"com.example.chat\",\"Completed\":true}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
        // After reporting, shareMethod is reset to an empty string, so a later share doesn't
        // inherit this pick.
        assertEquals("", ShareUtils.shareMethod);

        // FileProvider keeps its folders for the process, so the refusal is checked in this test.
        File outside = new File(activity.getFilesDir(), "shot.png");
        // A path outside the provider's configured folders makes FileProvider throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ShareUtils.share(activity, "text", outside.getPath()));
    }

    @Test
    public void externalFilesPathNeedsMountedStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), ShareUtils.getExternalFilesPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When storage is unmounted the method returns null instead of a path.
        assertNull(ShareUtils.getExternalFilesPath());
    }
}
