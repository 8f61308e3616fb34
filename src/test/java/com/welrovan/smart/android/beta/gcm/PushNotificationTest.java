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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Push messages with a theme id become notifications that each open ThemesActivity on their own
 * theme, with the bundled large icon when the push brings none.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void themeMessagePostsNotificationOpeningThemes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        push(service, "New theme", "t42");
        push(service, "Another theme", "t7");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        for (Notification n : all) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            Intent opened = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ThemesActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(title.equals("New theme") ? "t42" : "t7", opened.getStringExtra("ID"));
            assertEquals("PROMO_NOTIFICATION", opened.getStringExtra("FROM"));
            assertNotNull(n.getLargeIcon());
        }
        service.onDestroy();
    }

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
