package com.miramiracle.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.quadebex.otogi.AndroidStore;
import com.quadebex.otogi.AndroidUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: launches the plug-in's activity as Android does, makes the calls that the
 * game's scripts make and prints every message that reaches the Unity engine stand-in.
 * Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();

        // Android routes the billing bind to the Play store (here its stand-in), which lists two products.
        PlayStoreStandIn playStore = new PlayStoreStandIn(activity);
        playStore.addProduct("gem_pack", "inapp", "$0.99", "USD", 990000);
        playStore.addProduct("gold_pack", "inapp", "$4.99", "USD", 4990000);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.class.getName()), playStore);

        AndroidStore.registerForGooglePlay(activity);
        AndroidStore store = AndroidStore.getInstance();
        store.initialize("StoreCallbacks", "GooglePlay");
        store.startup("player-1");
        shadowOf(Looper.getMainLooper()).idle();
        store.fetchItemInfo("gem_pack,gold_pack");
        UnityMessages.await("OnItemInfoFetchCompleted");

        // The buyer closes the store's buy screen without paying.
        store.purchase("gem_pack", "{}", activity, "first-gems");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        AndroidUtils.setUnityGoName("PushCallbacks");
        AndroidUtils.getPnToken();

        Bundle notification = new Bundle();
        notification.putString("alertTitle", "Daily bonus");
        notification.putString("alertBody", "Your daily bonus is ready");
        notification.putString("userInfo", "{\"bonus\":\"daily\"}");
        notification.putInt("id", 1);
        System.out.println("Notification posted under id " + AndroidUtils.showNotification(activity, notification));

        activity.screenRecorder.setUnityGoName("RecorderCallbacks");

        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity <- " + message.msg);
        }
    }
}
