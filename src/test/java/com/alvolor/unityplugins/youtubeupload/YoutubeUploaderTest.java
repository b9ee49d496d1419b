/*
 * Runs YoutubeUploader.uploadVideo against a local YouTubeServer. A Google account and an auth
 * token are placed in the shadow AccountManager, so sign-in needs no real service. Each test
 * answers the sign-in chooser through the activity's result, then waits on the upload: the server
 * records what arrived, and errors reach Unity as YoutubeUploader.onErrorEvent messages read from
 * the "Unity" log. Permissions are granted per test, so one test can check the request made
 * without them.
 */
package com.alvolor.unityplugins.youtubeupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.alvolor.unityplugins.AlvolorUnityPlayerActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import youtubeserver.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubeUploaderTest
{
    private static final byte[] VIDEO = "a short video".getBytes(StandardCharsets.UTF_8);
    private static final String ERROR_PREFIX = "YoutubeUploader.onErrorEvent: ";

    private static YouTubeServer server;
    private AlvolorUnityPlayerActivity activity;
    private File videoFile;

    // One server for the class: a new one per test could get a closed one's port, which the
    // client's kept-alive connections still point at.
    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new YouTubeServer();
        // The youtube.rootUrl property sends the uploader's API calls to the local server, and it
        // is cleared after the class.
        System.setProperty("youtube.rootUrl", server.rootUrl());
    }

    @AfterClass
    public static void stopServer()
    {
        System.clearProperty("youtube.rootUrl");
        server.stop();
    }

    @Before
    public void start() throws Exception
    {
        // The server is shared across tests, so its recorded uploads are cleared before each one.
        server.uploads.clear();

        activity = Robolectric.setupActivity(AlvolorUnityPlayerActivity.class);
        Account account = new Account("player@example.com", "com.google");
        AccountManager accountManager = AccountManager.get(activity);
        shadowOf(accountManager).addAccount(account);
        // The token is stored under the exact scope string the credential asks for, taken from
        // GoogleAccountCredential itself, so the lookup returns "token-1".
        String scope = GoogleAccountCredential.usingOAuth2(activity,
                Collections.singleton("https://www.googleapis.com/auth/youtube.upload")).getScope();
        accountManager.setAuthToken(account, scope, "token-1");

        videoFile = new File(activity.getCacheDir(), "run.mp4");
        Files.write(videoFile.toPath(), VIDEO);
    }

    private void grantPermissions()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Calls uploadVideo, which opens sign-in, and answers the account chooser through the activity. */
    private void uploadAfterSignIn(String privacy, Intent chooserResult)
    {
        // The arguments are path, privacy, title, description and tags, as the upload test's
        // assertions show; "snake" becomes the single tag.
        YoutubeUploader.uploadVideo(videoFile.getPath(), privacy, "Longest run", "Eaten them all", "snake");

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the sign-in request code; the result goes back through the activity's
        // onActivityResult to YoutubeUploader.
        assertEquals(9001, signIn.requestCode);
        // A null result stands for a cancelled chooser and is sent with RESULT_CANCELED.
        shadowOf(activity).receiveResult(signIn.intent, chooserResult == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chooserResult);
    }

    private static Intent chosenAccount()
    {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Waits up to 200 times 50 ms, about 10 s, and then fails if the condition still doesn't
        // hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void videoIsUploadedAfterSignIn() throws Exception
    {
        grantPermissions();
        uploadAfterSignIn("unlisted", chosenAccount());
        await(() -> !server.uploads.isEmpty());

        YouTubeServer.Upload upload = server.uploads.get(0);
        assertArrayEquals(VIDEO, upload.media);
        JSONObject snippet = upload.video.getJSONObject("snippet");
        assertEquals("Longest run", snippet.getString("title"));
        assertEquals("Eaten them all", snippet.getString("description"));
        // The single tag is sent as a JSON array.
        assertEquals("[\"snake\"]", snippet.getJSONArray("tags").toString());
        assertEquals("unlisted", upload.video.getJSONObject("status").getString("privacyStatus"));
    }

    @Test
    public void cancelledSignInReachesUnity() throws Exception
    {
        uploadAfterSignIn("unlisted", null);

        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.startsWith(ERROR_PREFIX));
    }

    @Test
    public void missingPermissionsAreRequestedAndNothingIsSent() throws Exception
    {
        uploadAfterSignIn("unlisted", chosenAccount());
        // Without granted permissions, the uploader requests them, READ_EXTERNAL_STORAGE first,
        // and uploads nothing.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void refusedPrivacyReachesUnity() throws Exception
    {
        grantPermissions();
        // An unknown privacy value ends in an error event mentioning "Invalid privacy status", and
        // no upload is stored.
        uploadAfterSignIn("secret", chosenAccount());
        await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());

        String error = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(error, error.startsWith(ERROR_PREFIX) && error.contains("Invalid privacy status"));
        assertTrue(server.uploads.isEmpty());
    }
}
