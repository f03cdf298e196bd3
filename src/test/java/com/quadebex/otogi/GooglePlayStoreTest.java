/*
 * Tests the Google Play store bridge reached through AndroidStore, against a PlayStoreStandIn
 * service that Robolectric hands out on bindService. startStore adds products, maps the Play store
 * component to the given service, then registers, initializes and starts the store; passing null
 * maps no service. Startup begins a store query, and fetchPrices waits for
 * OnItemInfoFetchCompleted, so later calls run once it is done. Purchases open a buy screen for a
 * result with DEFAULT_PURCHASE_ACTIVITY_CODE, and results fed back through UnityActivity become
 * purchase messages.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.miramiracle.apps.UnityActivity;
import com.miramiracle.apps.UnityMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {
    /**
     * The purchase HoldingStore reports and the tests feed back; its purchaseToken "tok-1" is what
     * a consume must pass on.
     */
    private static final String PURCHASE_JSON =
            "{\"orderId\":\"GPA.1\",\"productId\":\"gem_pack\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"p\"}";

    /** A store that holds one purchase, signed with a key that is not the app's, and records consumes. */
    static class HoldingStore extends PlayStoreStandIn {
        final List<String> consumedTokens = new ArrayList<String>();

        HoldingStore(Application app) {
            super(app);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Keeps the parent's answer and replaces its data and signature lists with one entry
            // each, so the store sees a single owned purchase with this signature.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Collections.singletonList(PURCHASE_JSON)));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.singletonList("c2lnbmF0dXJl")));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records the token and returns 0, the billing OK code, for each consume.
            consumedTokens.add(purchaseToken);
            return 0;
        }
    }

    private Application app;
    private AndroidStore store;

    @Before
    public void clear() {
        app = RuntimeEnvironment.getApplication();
        UnityMessages.clear();
    }

    private void startStore(PlayStoreStandIn playStore) {
        if (playStore != null) {
            // Prices are in micros: 990000 / 1000000 = 0.99, which localizedPriceAmount reports
            // below.
            playStore.addProduct("gem_pack", "inapp", "$0.99", "USD", 990000);
            playStore.addProduct("gold_pack", "inapp", "$4.99", "USD", 4990000);
            playStore.addProduct("month_pass", "subs", "$2.99", "USD", 2990000);
            // Maps the Play store component to the given service so the store's bindService
            // connects to it; with null nothing is mapped and setup does not complete.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.class.getName()), playStore);
        }
        // Registration creates the instance that getInstance returns; see the last test, where no
        // instance is registered.
        AndroidStore.registerForGooglePlay(app);
        store = AndroidStore.getInstance();
        store.initialize("Store", "GooglePlay");
        store.enableLogging();
        store.startup("player");
        // Idling delivers what binding and startup posted to the main looper before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetches prices, which waits out the store query that startup begins. */
    private JSONObject fetchPrices(String skus) throws Exception {
        store.fetchItemInfo(skus);
        // itemSkus is itself a JSON string mapping each SKU to a JSON string of its price fields,
        // so it is parsed here and each entry again by the caller.
        return new JSONObject(new JSONObject(UnityMessages.await("OnItemInfoFetchCompleted")).getString("itemSkus"));
    }

    /** The store set up against the stand-in, its startup query done, and the game's activity. */
    private UnityActivity startStoreAndGame() throws Exception {
        startStore(new PlayStoreStandIn(app));
        fetchPrices("gem_pack");
        return Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    private Intent buy(UnityActivity activity, boolean subscription) throws Exception {
        if (subscription) {
            store.purchaseSubscription("month_pass", "{}", activity, "payload");
        } else {
            store.purchase("gem_pack", "{}", activity, "payload");
        }
        ShadowActivity.IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
        // Every buy must open the screen with the Google implementation's purchase request code,
        // so results fed back reach the store.
        assertEquals(AndroidStoreGoogleImpl.DEFAULT_PURCHASE_ACTIVITY_CODE, buyScreen.requestCode);
        return buyScreen.intent;
    }

    @Test
    public void setsUpAgainstTheStoreAndFetchesPricesOfKnownSkusOnly() throws Exception {
        startStore(new PlayStoreStandIn(app));
        assertTrue(store.hasSetUp());

        // unknown_pack is not among the added products, so only 2 entries come back; gem_pack's
        // 990000 micros shows as "0.99".
        JSONObject prices = fetchPrices("gem_pack,gold_pack,unknown_pack");
        assertEquals(2, prices.length());
        JSONObject gem = new JSONObject(prices.getString("gem_pack"));
        assertEquals("$0.99", gem.getString("localizedPrice"));
        assertEquals("USD", gem.getString("localizedPriceCurrencyCode"));
        assertEquals("0.99", gem.getString("localizedPriceAmount"));
        assertEquals("$4.99", new JSONObject(prices.getString("gold_pack")).getString("localizedPrice"));
    }

    @Test
    public void withoutAStoreNothingIsSetUpAndCallsAreRefused() throws Exception {
        // With no service bound, setup fails: a purchase gives BillingNotSupported, a restore
        // gives FailedToRestore, and a fetch sends nothing even after idling.
        startStore(null);
        assertFalse(store.hasSetUp());

        store.purchase("gem_pack", "{}", Robolectric.buildActivity(UnityActivity.class).setup().get(), null);
        assertEquals("BillingNotSupported", UnityMessages.first("OnPurchaseError").getString("errorCode"));
        store.restorePurchases();
        assertEquals("FailedToRestore", UnityMessages.first("OnPurchaseRestoreError").getString("errorCode"));
        store.fetchItemInfo("gem_pack");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityMessages.bodies("OnItemInfoFetchCompleted").isEmpty());
    }

    @Test
    public void purchaseEndingUnpaidIsCancelledThroughTheActivity() throws Exception {
        UnityActivity activity = startStoreAndGame();

        Intent buyScreen = buy(activity, false);
        assertEquals("gem_pack", buyScreen.getStringExtra("sku"));
        assertEquals("inapp", buyScreen.getStringExtra("type"));
        String requestId = UnityMessages.first("OnPurchaseInitiated").getString("requestId");
        // The requestId begins with the player name given to startup and a colon.
        assertTrue(requestId.startsWith("player:"));

        shadowOf(activity).receiveResult(buyScreen, Activity.RESULT_CANCELED, null);
        assertEquals(requestId, UnityMessages.first("OnPurchaseCancelled").getString("requestId"));

        // A purchase with no activity is refused as DeveloperError.
        store.purchase("gem_pack", "{}", null, null);
        assertEquals("DeveloperError", UnityMessages.first("OnPurchaseError").getString("errorCode"));
    }

    @Test
    public void purchaseResultsThatAreNotPaidAndSignedAreRefused() throws Exception {
        UnityActivity activity = startStoreAndGame();

        // Four failures in order: a result whose signature fails verification gives code -1003,
        // RESPONSE_CODE 0 without data gives ParseError, RESPONSE_CODE 7 gives "Item already
        // owned", and an unknown SKU gives InvalidSku with no buy screen.
        Intent signedByAnother = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).receiveResult(buy(activity, false), Activity.RESULT_OK, signedByAnother);
        shadowOf(activity).receiveResult(buy(activity, false), Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        shadowOf(activity).receiveResult(buy(activity, false), Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        store.purchase("unknown_pack", "{}", activity, null);

        List<String> errors = UnityMessages.bodies("OnPurchaseError");
        assertEquals("Failed to purchase item: Error Code is -1003", new JSONObject(errors.get(0)).getString("errorMessage"));
        assertEquals("ParseError", new JSONObject(errors.get(1)).getString("errorCode"));
        assertEquals("Failed to purchase item:  Item already owned", new JSONObject(errors.get(2)).getString("errorMessage"));
        assertEquals("InvalidSku", new JSONObject(errors.get(3)).getString("errorCode"));
        assertTrue(UnityMessages.bodies("OnPurchaseSuccess").isEmpty());
    }

    @Test
    public void subscriptionAsksTheStoreForASubscription() throws Exception {
        UnityActivity activity = startStoreAndGame();

        Intent buyScreen = buy(activity, true);
        assertEquals("month_pass", buyScreen.getStringExtra("sku"));
        assertEquals("subs", buyScreen.getStringExtra("type"));
    }

    @Test
    public void restoreCompletesAndRefusesPurchasesThatDoNotVerify() throws Exception {
        startStore(new PlayStoreStandIn(app));
        fetchPrices("gem_pack");
        // With no owned purchases the restore completes; against HoldingStore its single purchase
        // fails verification, so the restore errors and no success is sent.
        store.restorePurchases();
        UnityMessages.await("OnPurchaseRestoreCompleted");

        // Clearing between runs keeps the first run's messages out; startStore then sets up the
        // same singleton against a new service.
        UnityMessages.clear();
        startStore(new HoldingStore(app));
        fetchPrices("gem_pack");
        store.restorePurchases();
        UnityMessages.await("OnPurchaseRestoreError");
        assertTrue(UnityMessages.bodies("OnPurchaseSuccess").isEmpty());
    }

    @Test
    public void closePurchaseConsumesByTokenAndDestroyUnbinds() throws Exception {
        HoldingStore playStore = new HoldingStore(app);
        startStore(playStore);
        fetchPrices("gem_pack");

        // Without a token nothing is consumed; with "tok-1" the store consumes exactly that token
        // once.
        store.closePurchase("gem_pack", null, PURCHASE_JSON, "c2lnbmF0dXJl");
        assertTrue(playStore.consumedTokens.isEmpty());
        store.closePurchase("gem_pack", "tok-1", PURCHASE_JSON, "c2lnbmF0dXJl");
        assertEquals(Collections.singletonList("tok-1"), playStore.consumedTokens);

        // destroy unbinds the one service connection the store opened.
        store.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void activityResultsBeforeAnyRegistrationAreNotHandled() {
        // With the static instance reset, nothing is registered, so handleActivityResult reports
        // the result unhandled and getInstance stays null.
        AndroidStore.mInstance = null;
        assertFalse(AndroidStore.handleActivityResult(AndroidStoreGoogleImpl.DEFAULT_PURCHASE_ACTIVITY_CODE, Activity.RESULT_OK, null));
        assertNull(AndroidStore.getInstance());
    }
}
