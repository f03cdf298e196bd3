/*
 * Checks three AndroidUtils helpers on the Robolectric application: a local notification built
 * from Bundle extras, copying text to the clipboard and reading it back, and the Play services
 * availability check.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miramiracle.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localNotificationIsPostedOnTheAppsChannel() {
        Bundle extras = new Bundle();
        extras.putString("userInfo", "{\"event\":\"raid\"}");
        extras.putString("ticker", "Raid");
        extras.putString("alertTitle", "Raid boss");
        extras.putString("alertBody", "The raid boss is here");
        // The "id" extra becomes the notification id and is also returned, so the posted
        // notification is looked up as 5.
        extras.putInt("id", 5);
        assertEquals(5, AndroidUtils.showNotification(app, extras));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(5);
        assertEquals("Raid boss", shadowOf(notification).getContentTitle());
        assertEquals("The raid boss is here", shadowOf(notification).getContentText());
        assertEquals("The raid boss is here", shadowOf(notification).getBigText());
        assertEquals(R.drawable.ic_stat_ic_notification_s, notification.getSmallIcon().getResId());
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        // The saved tap intent carries the action package name + ".NOTIFICATION" and the userInfo
        // JSON unchanged.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".NOTIFICATION", content.getAction());
        assertEquals("{\"event\":\"raid\"}", content.getStringExtra("userInfo"));

        // A second notification with id 6 and other userInfo must leave the first one's saved
        // intent with its own userInfo.
        extras.putString("userInfo", "{\"event\":\"gift\"}");
        extras.putInt("id", 6);
        AndroidUtils.showNotification(app, extras);
        assertEquals("{\"event\":\"raid\"}", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("userInfo"));
    }

    @Test
    public void clipboardGivesBackTheCopiedText() throws Exception {
        // With the static clipboard field cleared, reading gives the string "null" rather than a
        // null reference.
        AndroidUtils.clipboard = null;
        assertEquals("null", AndroidUtils.getTextFromClipboard());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidUtils.copyTextToClipboard(activity, "FRIEND-42");
        assertEquals("FRIEND-42", AndroidUtils.getTextFromClipboard());
    }

    @Test
    public void playServicesAreNotAvailableOnThisHost() {
        // Robolectric's host has no Play services, so the check reports them unavailable.
        assertFalse(AndroidUtils.checkPlayService(app));
    }
}
