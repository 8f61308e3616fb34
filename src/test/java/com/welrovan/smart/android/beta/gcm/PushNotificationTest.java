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

/** A push message with a theme id becomes a notification that opens ThemesActivity on that theme. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void themeMessagePostsNotificationOpeningThemes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("app@push")
                .addData("title", "New theme")
                .addData("msg", "Try it now")
                .addData("id", "t42")
                .addData("type", "theme")
                .build());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("New theme", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.contentIntent);
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ThemesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("t42", opened.getStringExtra("ID"));
        assertEquals("PROMO_NOTIFICATION", opened.getStringExtra("FROM"));
        service.onDestroy();
    }
}
