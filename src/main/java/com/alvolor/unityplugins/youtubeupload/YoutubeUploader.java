/*
 * Uploads a video file to YouTube for a Google account, signing in first when needed, and reports
 * failures to the Unity object YoutubeUploader through onErrorEvent. onCreate must run first with
 * an Activity context: it builds a sign-in client that asks for the upload scope and signs out any
 * account left from before. Without a signed-in account, uploadVideo saves its arguments in static
 * fields and starts the sign-in activity. The host's onActivityResult forwards the sign-in result
 * here, and handleSignInResult stores the account and reruns the saved upload on a new thread.
 */
package com.alvolor.unityplugins.youtubeupload;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

public class YoutubeUploader {

    /**
     * Holds the arguments of one uploadVideo call that waits for sign-in to finish.
     */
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

    private static GoogleSignInClient mGoogleSignInClient;
    private static GoogleSignInAccount mSignedInAccount;
    /**
     * Request code that links the sign-in activity's result back to onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "YoutubeUploader";
    private static String VIDEO_FILE_FORMAT = "video/*";

    private static Context mContext;

    static final HttpTransport transport = new NetHttpTransport();
    static final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Only one pending upload is kept, so a second call made before sign-in returns replaces the
     * first.
     */
    static private YoutubeVideoDetails mYoutubeVideoDetails; 
    /**
     * Set only when uploadVideo starts a sign-in, so a sign-in result arriving for other reasons
     * does not trigger an upload.
     */
    private static boolean isUploadingFromSignIn = false;


    public static void onCreate(Context context) {

        if (context == null) {
            return;
        }

        mContext = context;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/youtube.upload"))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

       // Because a remembered account is signed out here, an upload after startup goes through the
       // sign-in activity and fills mSignedInAccount.
       if (YoutubeUploader.isGoogleSignedIn() == true) {
            YoutubeUploader.signOut();
        }

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The task returned here is already complete, so getResult below does not block, and a
            // failed sign-in shows up as an ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            mSignedInAccount = completedTask.getResult(ApiException.class);

            if (isUploadingFromSignIn) {
                // The flag is cleared before the thread starts so that a later sign-in does not
                // repeat this upload.
                isUploadingFromSignIn = false;

                // The upload does blocking network I/O, so it runs off the main thread that
                // delivers activity results.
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
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    public static void uploadVideo(String filePath, String privacy, String title, String description, String tags) {

        if (mContext == null) {
            return;
        }

        // This asks Play services for the last signed-in account, not mSignedInAccount.
        if (isGoogleSignedIn() == false) {
            isUploadingFromSignIn = true;
            
            mYoutubeVideoDetails = new YoutubeVideoDetails(filePath, privacy, title, description, tags);  

            signIn();
            return;
        }

        try {
            Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/youtube.upload");

            // The credential gets OAuth2 tokens for the upload scope on behalf of the selected
            // account, with an exponential back-off policy for retries.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    mContext, scopes);

            credential.setSelectedAccount(mSignedInAccount.getAccount());
            credential.setBackOff(new ExponentialBackOff());

            // Create an object for interacting with the YouTube APIs
            YouTube youtube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Snake.io")
                    .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                    .build();

            // Create a video resource and set its title, description, and privacy status
            Video video = new Video();
            VideoStatus videoStatus = new VideoStatus();
            // The string is passed through as is, for example "public", "private" or "unlisted".
            videoStatus.setPrivacyStatus(privacy);

            video.setStatus(videoStatus);

            // Provide the video details (title, description, etc.)
            VideoSnippet videoSnippet = new VideoSnippet();
            videoSnippet.setTitle(title);
            videoSnippet.setDescription(description);

            // The whole string becomes one tag, so "a,b" is sent as the single tag "a,b" rather
            // than two.
            videoSnippet.setTags(Collections.singletonList(tags));

            video.setSnippet(videoSnippet);

            // If any of the three permissions is missing, all three are requested and the method
            // returns without uploading; the caller has to call again once they are granted. The
            // cast means mContext must be an Activity.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED 
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED 
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }, 0);
                return;
            }

            File mediaFile = new File(filePath);

            // A missing file ends the call with nothing sent to Unity.
            if (!mediaFile.exists()) {
                return;
            }

            Uri fileURI = Uri.fromFile(mediaFile);

            // The size is read through a file descriptor that is closed before the stream opens,
            // and it gives the content a known length for the progress fraction below.
            ParcelFileDescriptor fileDescriptor = mContext.getContentResolver().openFileDescriptor(fileURI, "r");
            long fileSize = fileDescriptor.getStatSize();
            fileDescriptor.close();

            InputStream videoFile = mContext.getContentResolver().openInputStream(fileURI);

            InputStreamContent mediaContent =
                new InputStreamContent(VIDEO_FILE_FORMAT, new BufferedInputStream(videoFile));
                
            mediaContent.setLength(fileSize);

            // The part names choose which parts of the video resource the response includes.
            YouTube.Videos.Insert videoInsert = youtube.videos()
                    .insert("snippet,statistics,status", video, mediaContent);

            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Direct upload sends the media in one request instead of resumable chunks, so an
            // interrupted transfer starts over.
            uploader.setDirectUploadEnabled(true);

            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                        case MEDIA_IN_PROGRESS:
                            // The fraction is bytes sent over the file size, so 5,000,000 of
                            // 20,000,000 bytes logs 0.25.
                            Log.d(getClass().getSimpleName(), "Upload progress: " + ((double)uploader.getNumBytesUploaded() / fileSize));
                            break;
                        case MEDIA_COMPLETE:
                            Log.d(getClass().getSimpleName(), "Finished uploading");
                            break;
                        default:
                            break;
                    }
                }});

            // Call the API and upload the video.
            videoInsert.execute();
            
            // This line is reached only when execute returns without throwing, because execute
            // blocks until the upload ends; that is why a caller must not run uploadVideo on the
            // main thread.
            Log.d(TAG, "Video upload completed");
        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            // GooglePlayServicesAvailabilityIOException is a subclass of
            // UserRecoverableAuthIOException, which is itself an IOException, so these catches
            // must stay in this order to compile.
            Log.e(TAG, "GooglePlayServicesAvailabilityIOException", availabilityException);
            handleError(availabilityException);
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            // Only the message is logged and forwarded; the exception is handled like the others.
            Log.i(TAG,String.format("UserRecoverableAuthIOException: %s",
                    userRecoverableException.getMessage()));
            handleError(userRecoverableException);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            handleError(e);
        }

    }

    private static void signOut() {
        // signOut runs in the background, so isGoogleSignedIn may still return true for a short
        // time after this call.
        if (mGoogleSignInClient != null && YoutubeUploader.isGoogleSignedIn() == true) {
            mGoogleSignInClient.signOut();
        }
    }

    private static boolean isGoogleSignedIn() {

        if (mContext == null) {
            return false;
        }

        return GoogleSignIn.getLastSignedInAccount(mContext) != null;
    }

    private static void signIn() {
        // The sign-in result comes to the host Activity, which must pass it to onActivityResult
        // here with the same request code.
        if (mContext != null && mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ((Activity) mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    private static void handleError(Exception exception) {
        // The message sent to Unity is the exception's localized message.
        UnityPlayer.UnitySendMessage("YoutubeUploader", "onErrorEvent", exception.getLocalizedMessage());
    }
}
