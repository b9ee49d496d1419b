/*
 * Feeds data-only Firebase messages to UnityFirebaseMessagingService and checks the notifications
 * it posts and what it logs for Localytics. Pictures named by "image_url" come from a small HTTP
 * server on the local machine that serves the app's own notification icon. Volley delivers them on
 * the main thread, so those tests poll while idling the main looper. UserDefaults is reset to
 * uninitialised around every test, which leaves the feature switch on.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alvolor.unityplugins.utils.BitmapDownloader;
import com.alvolor.unityplugins.utils.UserDefaults;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private UnityFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    private HttpServer imageServer;

    @Before
    public void start() throws Exception
    {
        resetUserDefaults();
        service = Robolectric.setupService(UnityFirebaseMessagingService.class);
        notifications = shadowOf(service.getSystemService(android.app.NotificationManager.class));

        // Port 0 lets the system pick a free port, read back later through getAddress().
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_app_icon.png"));
        imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imageServer.createContext("/icon.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(png);
            }
        });
        imageServer.start();
    }

    @After
    public void stop() throws Exception
    {
        imageServer.stop(0);
        resetUserDefaults();
    }

    private static void resetUserDefaults() throws Exception
    {
        // A null PREFERENCES is the uninitialised state, in which UserDefaults returns defaults,
        // so in_app_notification reads as on.
        java.lang.reflect.Field preferences = UserDefaults.class.getDeclaredField("PREFERENCES");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /**
     * Pairs up alternate arguments: ("id", "5", "title", "X") gives {id=5, title=X}, and an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private void receive(String... keysAndValues)
    {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private static void awaitMain(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 200 times 25 ms, about 5 s, idling the main looper each time so Volley
        // callbacks run; a timeout is left to the caller's assertions.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pushIsShownWithItsRequestCodeAndTracked()
    {
        receive("title", "Daily reward", "message", "Come back", "ll", "{\"ca\":7}");

        // With no "id" the notification is posted as id 0, and the "ca" number in the "ll" JSON
        // becomes the content intent's request code, 7.
        Notification notification = notifications.getNotification(0);
        assertEquals("Daily reward", shadowOf(notification).getContentTitle());
        assertEquals(7, shadowOf(notification.contentIntent).getRequestCode());
        assertTrue(ShadowLog.getLogsForTag("Localytics").get(0).msg.contains("Come back"));
    }

    @Test
    public void pushWithoutTitleOrUsableRequestCodeFallsBack()
    {
        receive("message", "Come back", "ll", "not json");

        Notification notification = notifications.getNotification(0);
        // Without a title, the notification falls back to "Unity Plugins", and an "ll" that isn't
        // JSON leaves the request code at 1.
        assertEquals("Unity Plugins", shadowOf(notification).getContentTitle());
        assertEquals(1, shadowOf(notification.contentIntent).getRequestCode());
    }

    @Test
    public void pushesWithDifferentIdsShowSideBySide()
    {
        receive("id", "5", "title", "Daily reward");
        receive("id", "6", "title", "New skin");

        // "id" is the notification id, so 5 and 6 give two notifications instead of one replacing
        // the other.
        assertEquals(2, notifications.size());
        assertEquals("New skin", shadowOf(notifications.getNotification(6)).getContentTitle());
    }

    @Test
    public void pushWithImageUrlShowsTheDownloadedPicture() throws Exception
    {
        receive("title", "New skin", "image_url", "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/icon.png");
        awaitMain(() -> notifications.size() > 0);

        assertNotNull(notifications.getNotification(0).getLargeIcon());
    }

    @Test
    public void unreachableImageFailsAndShowsNothing() throws Exception
    {
        int closedPort;
        // Opening and closing a ServerSocket yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/icon.png";
        final String[] failure = new String[1];

        receive("title", "New skin", "image_url", url);
        // A second download of the same URL, with a listener the test owns, signals when the
        // failure is back. The extra wait and idle after it then let the push's own failure
        // callback run.
        BitmapDownloader.download(service, url, new BitmapDownloader.ResponseListener()
        {
            @Override
            public void onComplete(Bitmap bitmap)
            {
            }

            @Override
            public void onFail(String errorMessage)
            {
                failure[0] = errorMessage;
            }
        });
        awaitMain(() -> failure[0] != null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(failure[0].length() > 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushWithUnknownDrawableIsDropped()
    {
        // An "image" that names no drawable drops the push instead of showing it without a
        // picture.
        receive("title", "New skin", "image", "no_such_drawable");

        assertEquals(0, notifications.size());
    }

    @Test
    public void featureSwitchedOffShowsAndTracksNothing()
    {
        UserDefaults.init(service, "settings");
        // Storing false under in_app_notification switches pushes off: nothing is posted and
        // nothing is tracked.
        UserDefaults.setBoolean("in_app_notification", false);

        receive("title", "Daily reward", "message", "Come back");

        assertEquals(0, notifications.size());
        assertTrue(ShadowLog.getLogsForTag("Localytics").isEmpty());
    }

    @Test
    public void newTokenReachesLocalytics()
    {
        service.onNewToken("token-123");

        assertTrue(ShadowLog.getLogsForTag("Localytics").get(0).msg.contains("token-123"));
    }
}
