package com.alvolor.unityplugins.youtubeupload;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.c;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.a.a.a.b_2;
import com.google.api.client.a.a.a_2;
import com.google.api.client.b.l;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.a.e;
import com.google.api.client.http.u;
import com.google.api.client.http.w;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

/**
 * All state is static. onCreate must run first with an Activity context, because sign-in and the
 * permission request cast mContext to Activity.
 */
public class YoutubeUploader {

    private static class YoutubeVideoDetails {
        String videoFilePath;
        String videoPrivacy;
        String videoTitle;
        String videoDescription;
        String videoTags;

            public YoutubeVideoDetails(String videoFilePath, String videoPrivacy, String videoTitle, String videoDescription, String videoTags) {
                this.videoFilePath = videoFilePath;
                this.videoPrivacy = videoPrivacy;
                this.videoTitle = videoTitle;
                this.videoDescription = videoDescription;
                this.videoTags = videoTags;
        }

    }

    private static c mGoogleSignInClient;
    private static GoogleSignInAccount mSignedInAccount;
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "YoutubeUploader";
    private static String VIDEO_FILE_FORMAT = "video/*";

    private static Context mContext;

    static final u transport = new e();
    static final com.google.api.client.a.c jsonFactory = new a_2().a();

    static private YoutubeVideoDetails mYoutubeVideoDetails; 
    private static boolean isUploadingFromSignIn = false;


    public static void onCreate(Context context) {

        if (context == null) {
            return;
        }

        mContext = context;

        // Requests the upload scope at sign-in. The credential built in uploadVideo asks for the
        // same scope string, so the two must stay equal.
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .a(new Scope("https://www.googleapis.com/auth/youtube.upload"))
                .b()
                .d();

        mGoogleSignInClient = com.google.android.gms.auth.api.signin.a_2.a(mContext, gso);

       // Any cached sign-in is cleared at startup, so each session signs in again before its first
       // upload.
       if (YoutubeUploader.isGoogleSignedIn() == true) {
            YoutubeUploader.signOut();
        }

    }

    /**
     * The host activity must forward its results here. Only the sign-in request code is handled.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a_2.a(data);
            handleSignInResult(task);
        }
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            mSignedInAccount = completedTask.getResult(ApiException.class);

            // The flag is cleared before the retry, so a later sign-in does not upload the same
            // video twice.
            if (isUploadingFromSignIn) {
                isUploadingFromSignIn = false;

                // The upload blocks on network I/O until it finishes, so it is moved off the main
                // thread that delivers activity results.
                new Thread() {
                    public void run() {

                        if (mYoutubeVideoDetails != null) {
                            uploadVideo(
                                mYoutubeVideoDetails.videoFilePath, 
                                mYoutubeVideoDetails.videoPrivacy,
                                mYoutubeVideoDetails.videoTitle,
                                mYoutubeVideoDetails.videoDescription,
                                mYoutubeVideoDetails.videoTags
                            );
                        }
                    }
                }.start();
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            handleError(e);
            // On failure the pending flag and details are kept, so a later successful sign-in
            // still starts that upload.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    public static void uploadVideo(String filePath, String privacy, String title, String description, String tags) {

        if (mContext == null) {
            return;
        }

        // Only one pending request is kept. Calling again before sign-in completes replaces the
        // stored details.
        if (isGoogleSignedIn() == false) {
            isUploadingFromSignIn = true;
            
            mYoutubeVideoDetails = new YoutubeVideoDetails(filePath, privacy, title, description, tags);  

            signIn();
            return;
        }

        try {
            Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/youtube.upload");

            com.google.api.client.googleapis.extensions.android.gms.auth.a_2 credential = com.google.api.client.googleapis.extensions.android.gms.auth.a_2.a(
                    mContext, scopes);

            credential.a(mSignedInAccount.c());
            credential.a(new l());

            // Create an object for interacting with the YouTube APIs
            com.google.api.a.a.a_2 youtube = new com.google.api.a.a.a_2.a_3(
                    transport, jsonFactory, credential)
                    .i("Snake.io")
                    .a();

            // Create a video resource and set its title, description, and privacy status
            com.google.api.a.a.a.a_2 video = new com.google.api.a.a.a.a_2();
            com.google.api.a.a.a.c videoStatus = new com.google.api.a.a.a.c();
            videoStatus.a(privacy);

            video.a(videoStatus);

            // Provide the video details (title, description, etc.)
            b_2 videoSnippet = new b_2();
            videoSnippet.b(title);
            videoSnippet.a(description);

            // The whole tags string becomes a single tag; it is not split.
            videoSnippet.a(Collections.singletonList(tags));

            video.a(videoSnippet);

            // If any permission is missing, they are requested and the method returns. The upload
            // does not resume after the grant, so the caller must call uploadVideo again.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED 
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED 
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }, 0);
                return;
            }

            File mediaFile = new File(filePath);

            // A missing file ends the call without notifying Unity.
            if (!mediaFile.exists()) {
                return;
            }

            Uri fileURI = Uri.fromFile(mediaFile);

            // The size is read from the file descriptor so the media content has a known length.
            long fileSize = mContext.getContentResolver().openFileDescriptor(fileURI, "r").getStatSize();

            InputStream videoFile = mContext.getContentResolver().openInputStream(fileURI);

            w mediaContent =
                new w(VIDEO_FILE_FORMAT, new BufferedInputStream(videoFile));
                
            mediaContent.a(fileSize);

            com.google.api.a.a.a_2.b_2.a_3 videoInsert = youtube.i()
                    .a("snippet,statistics,status", video, mediaContent);

            com.google.api.client.googleapis.a.a_2 uploader = videoInsert.b();
            uploader.a(true);

            uploader.a(new com.google.api.client.googleapis.a.b_2() {
                @Override
                public void progressChanged(com.google.api.client.googleapis.a.a_2 uploader) throws IOException {
                    switch (uploader.c()) {
                        case MEDIA_IN_PROGRESS:
                            Log.d(getClass().getSimpleName(), "Upload progress: " + ((int)uploader.b() / (int)fileSize));
                            break;
                        case MEDIA_COMPLETE:
                            Log.d(getClass().getSimpleName(), "Finished uploading");
                            break;
                        default:
                            break;
                    }
                }});

            // Call the API and upload the video.
            com.google.api.a.a.a.a_2 returnedVideo = videoInsert.f();
            
            Log.d(TAG, "Video upload completed");
        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            Log.e(TAG, "GooglePlayServicesAvailabilityIOException", availabilityException);
            handleError(availabilityException);
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            Log.i(TAG,String.format("UserRecoverableAuthIOException: %s",
                    userRecoverableException.getMessage()));
            handleError(userRecoverableException);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            handleError(e);
        }

    }

    private static void signOut() {
        // Does nothing before onCreate, or when no account is cached.
        if (mGoogleSignInClient != null && YoutubeUploader.isGoogleSignedIn() == true) {
            mGoogleSignInClient.b();
        }
    }

    private static boolean isGoogleSignedIn() {

        if (mContext == null) {
            return false;
        }

        // False before onCreate, since there is no context to query.
        return com.google.android.gms.auth.api.signin.a_2.a(mContext) != null;
    }

    private static void signIn() {
        // Does nothing until onCreate has created the client.
        if (mContext != null && mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.a();
            ((Activity) mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    private static void handleError(Exception exception) {
        // Delivered to the Unity object "YoutubeUploader", method onErrorEvent.
        UnityPlayer.UnitySendMessage("YoutubeUploader", "onErrorEvent", exception.getLocalizedMessage());
    }
}
