/*
 * Tests how push tokens and messages reach the game through AndroidUtils, with the Firebase and
 * GCM services built and started by Robolectric. Before each test the game object name is unset,
 * and AndroidUtils's private static data and tokenUploaded fields are reset by reflection, so a
 * token held in one test is not sent in another. Tokens reach the game as OnTokenUpdated with
 * clientType and token; message bodies arrive as OnMessageReceived.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miramiracle.apps.UnityMessages;
import com.quadebex.otogi.firebase.MyFirebaseMessagingService;
import com.quadebex.otogi.gcm.GcmListenerServiceImpl;
import com.quadebex.otogi.gcm.RegistrationIntentService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void forgetTokens() throws Exception {
        UnityMessages.clear();
        AndroidUtils.unSetUnityGoName();
        // data is set back to null and tokenUploaded to false, the state before any token arrives.
        for (String name : new String[] {"data", "tokenUploaded"}) {
            Field field = AndroidUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("data") ? null : Boolean.FALSE);
        }
    }

    /**
     * Reads the index-th OnTokenUpdated, oldest first, and checks its clientType is 1 and its
     * token matches.
     */
    private static void assertToken(int index, String token) throws Exception {
        JSONObject update = new JSONObject(UnityMessages.bodies("OnTokenUpdated").get(index));
        assertEquals(1, update.getInt("clientType"));
        assertEquals(token, update.getString("token"));
    }

    @Test
    public void tokenBeforeTheNameIsSentOnceTheNameIsSet() throws Exception {
        // With no game object name set the token is held, not sent; the first setUnityGoName sends
        // it, and the repeated call must not send it again.
        AndroidUtils.updatePNToken(1, "early-token");
        assertTrue(UnityMessages.bodies("OnTokenUpdated").isEmpty());
        AndroidUtils.setUnityGoName("Push");
        AndroidUtils.setUnityGoName("Push");
        assertEquals(1, UnityMessages.bodies("OnTokenUpdated").size());
        assertToken(0, "early-token");

        // getPnToken sends the Firebase instance token as the second update.
        AndroidUtils.getPnToken();
        assertToken(1, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void firebaseTokenRefreshReachesTheGame() throws Exception {
        AndroidUtils.setUnityGoName("Push");
        Robolectric.buildService(com.quadebex.otogi.firebase.InstanceIDListenerServiceImpl.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertToken(0, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void firebaseMessageIsNotifiedAndSentToTheGame() throws Exception {
        AndroidUtils.setUnityGoName("Push");
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.notification.title", "Gift").putExtra("gcm.notification.body", "A gift waits")
                .putExtra("userInfo", "{\"gift\":1}").putExtra("localNotifID", "7");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("Gift", shadowOf(notification).getContentTitle());
        assertEquals(Collections.singletonList("A gift waits"), UnityMessages.bodies("OnMessageReceived"));

        // Resending with the non-numeric id "seven" must post no second notification and send no
        // second message.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.putExtra("localNotifID", "seven"))
                .create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).size());
        assertEquals(1, UnityMessages.bodies("OnMessageReceived").size());
    }

    @Test
    public void gcmMessageIsSentToTheGame() {
        AndroidUtils.setUnityGoName("Push");
        Robolectric.buildService(GcmListenerServiceImpl.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("message", "Hello")).create().startCommand(0, 1);
        assertEquals(Collections.singletonList("Hello"), UnityMessages.bodies("OnMessageReceived"));
    }

    @Test
    public void gcmTokenRefreshRegistersAndSendsTheToken() throws Exception {
        AndroidUtils.setUnityGoName("Push");
        Robolectric.buildService(com.quadebex.otogi.gcm.InstanceIDListenerServiceImpl.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // A GCM token refresh starts RegistrationIntentService rather than sending a token itself.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        // Running the registration service sends the Firebase token, awaited with
        // UnityMessages.await before it is checked.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        UnityMessages.await("OnTokenUpdated");
        assertToken(0, FirebaseInstanceId.getInstance().getToken());
    }
}
