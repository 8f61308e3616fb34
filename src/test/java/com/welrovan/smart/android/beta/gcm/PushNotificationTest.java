/*
 * Robolectric tests that hand Firebase RemoteMessages straight to MyFirebaseMessagingService and
 * then read what the shadowed NotificationManager holds. In the first test, two theme messages go
 * through the push helper, which drains the main looper after each one. The test then checks each
 * notification's content intent, extras and large icon. The second test serves a sample folder
 * from a local ThemeServer and pushes a message whose image URL points at it. It destroys the
 * service at once, then polls until the notification with its picture appears. Both tests grant
 * the notification permission before anything is posted.
 */
package com.welrovan.smart.android.beta.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.theme.ThemeServer;

/**
 * Push messages with a theme id become notifications that each open ThemesActivity on their own
 * theme, with the bundled large icon when the push brings none and with the picture it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * JUnit gives each test a fresh root, which the second test fills and serves, and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void themeMessagePostsNotificationOpeningThemes() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first because every assertion counts or inspects notifications the service has
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // create() runs onCreate and get() returns the instance, so onMessageReceived can be
        // called directly without any real Firebase delivery.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // The two pushes differ in title and id, so the loop below can tell the notifications
        // apart and catch an id attached to the wrong one.
        push(service, "New theme", "t42");
        push(service, "Another theme", "t7");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Two notifications mean the second push did not replace the first.
        assertEquals(2, all.size());
        for (Notification n : all) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            // getSavedIntent returns the Intent the PendingIntent wraps without launching it.
            Intent opened = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ThemesActivity.class.getName(), opened.getComponent().getClassName());
            // The title picks the expected id: "New theme" must carry t42 and the other t7.
            assertEquals(title.equals("New theme") ? "t42" : "t7", opened.getStringExtra("ID"));
            assertEquals("PROMO_NOTIFICATION", opened.getStringExtra("FROM"));
            // No push here has an image key, so the large icon comes from the service itself.
            assertNotNull(n.getLargeIcon());
        }
        service.onDestroy();
    }

    /** A push with a picture posts it with that picture even when the service is stopped right after. */
    @Test
    public void aPictureIsPostedThoughTheServiceStopsRightAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ThemeServer.layDownSample(folder.getRoot());
        ThemeServer server = new ThemeServer(folder.getRoot(), 2);
        String url = server.start(0);
        try {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("app@push").addData("title", "Aurora")
                    .addData("msg", "Try it now").addData("image", url + "files/themes/Aurora/wallpaper.jpg").build());
            // Destroyed before any idling, so the posting must still complete after the service is
            // gone.
            service.onDestroy();

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls at most 100 rounds of main-looper idle plus a 20 ms sleep, about 2 s in all,
            // and stops once any notification exists. The sleep gives real time to work off the
            // main looper, and idle runs what it posts back.
            for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            // EXTRA_PICTURE is set by a big-picture style, so its presence shows the fetched image
            // was attached.
            assertNotNull(shadowOf(nm).getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Builds a message of type "theme" with the given title and id and delivers it. It then idles
     * the main looper so work the service posted there runs before the next push or the
     * assertions.
     */
    private static void push(MyFirebaseMessagingService service, String title, String id) {
        service.onMessageReceived(new RemoteMessage.Builder("app@push")
                .addData("title", title)
                .addData("msg", "Try it now")
                .addData("id", id)
                .addData("type", "theme")
                .build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
