/*
 * Tests the Alipay and P99 store bridges against a set-up UnityActivity, reading outcomes from the
 * messages UnityMessages collects. Alipay outcomes are awaited with UnityMessages.await, which
 * runs the main looper until the message arrives. AnsweringPayTask shadows PayTask so its pay call
 * returns a chosen resultStatus. P99 purchases start LibraryActivity for a result. Each result fed
 * back through the activity becomes a cancel, success or error message carrying the purchase's
 * TRANS_ID.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.miramiracle.apps.UnityActivity;
import com.miramiracle.apps.UnityMessages;
import com.p99apy.appjar.LibraryActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AliAndP99StoreTest {
    /** Makes Alipay's stand-in answer with the given status (a paid one), in the tests alone. */
    @Implements(PayTask.class)
    public static class AnsweringPayTask {
        /**
         * Static because Robolectric creates the shadow instance; each test sets it before the
         * purchase whose answer it decides.
         */
        static String status;

        @Implementation
        protected String pay(String orderInfo, boolean showLoading) {
            // Builds the result string the store parses, e.g. status "9000" gives
            // "resultStatus={9000};memo={};result={}".
            return "resultStatus={" + status + "};memo={};result={}";
        }
    }

    private UnityActivity activity;

    @Before
    public void start() {
        UnityMessages.clear();
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    private AndroidStoreAliImpl aliStore() {
        // Each call takes the store singleton and initializes and starts it again with the same
        // object name, method and player.
        AndroidStoreAliImpl store = AndroidStoreAliImpl.getInstance();
        store.initialize("Store", "Alipay");
        store.startup("player");
        return store;
    }

    @Test
    public void aliPurchaseEndsUnpaidAtTheStandIn() throws Exception {
        AndroidStoreAliImpl store = aliStore();
        store.fetchItemInfo("gem_pack,gold_pack");
        assertEquals("gem_pack,gold_pack", UnityMessages.first("OnItemInfoFetchCompleted").getString("itemSkus"));

        // Without the AnsweringPayTask shadow, the pay call's answer leads to OnPurchaseCancelled
        // with the same requestId that OnPurchaseInitiated carried.
        store.purchase("gem_pack", "{}", activity, "{\"aliPayInfo\":\"order\",\"TRANS_ID\":\"T-1\"}");
        String requestId = UnityMessages.first("OnPurchaseInitiated").getString("requestId");
        assertEquals(requestId, new JSONObject(UnityMessages.await("OnPurchaseCancelled")).getString("requestId"));
    }

    @Test
    @Config(shadows = AnsweringPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void aliPayResultStatusesLeadToSuccessOrError() throws Exception {
        AndroidStoreAliImpl store = aliStore();
        AnsweringPayTask.status = "9000";
        store.purchase("gem_pack", "{}", activity, "{\"aliPayInfo\":\"order\",\"TRANS_ID\":\"T-1\"}");
        // Status 9000 ends in OnPurchaseSuccess with the payload's TRANS_ID as transactionId; 4000
        // ends in OnPurchaseError whose message names the code.
        assertEquals("T-1", new JSONObject(UnityMessages.await("OnPurchaseSuccess")).getString("transactionId"));

        AnsweringPayTask.status = "4000";
        store.purchase("gem_pack", "{}", activity, "{\"aliPayInfo\":\"order\",\"TRANS_ID\":\"T-2\"}");
        assertEquals("Failed to purchase item: Error Code is 4000",
                new JSONObject(UnityMessages.await("OnPurchaseError")).getString("errorMessage"));
    }

    @Test
    public void aliPurchaseWithoutActivityOrJsonPayloadIsAnError() throws Exception {
        AndroidStoreAliImpl store = aliStore();
        // A null activity and a payload that is not JSON each give one OnPurchaseError; the first
        // has errorCode DeveloperError.
        store.purchase("gem_pack", "{}", null, "{}");
        store.purchase("gem_pack", "{}", activity, "not json");
        List<String> errors = UnityMessages.bodies("OnPurchaseError");
        assertEquals("DeveloperError", new JSONObject(errors.get(0)).getString("errorCode"));
        assertEquals(2, errors.size());
    }

    @Test
    public void p99PurchaseStartsItsScreenAndItsAnswersReachTheGame() throws Exception {
        AndroidStoreP99Impl store = AndroidStoreP99Impl.getInstance();
        store.initialize("Store", "P99");
        store.startup("player");
        store.fetchItemInfo("gem_pack");
        assertEquals("gem_pack", UnityMessages.first("OnItemInfoFetchCompleted").getString("itemSkus"));

        // p99SendData goes into the started intent's "data" extra, TRANS_ID becomes the requestId,
        // and p99ReturnUrl is stored in the static LibraryActivity._RETURNURL.
        store.purchase("gem_pack", "{}", activity, "{\"p99SendData\":\"D\",\"TRANS_ID\":\"T-9\",\"p99ReturnUrl\":\"https://return\"}");
        assertEquals("T-9", UnityMessages.first("OnPurchaseInitiated").getString("requestId"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 99 is the request code the activity routes back to the P99 store.
        assertEquals(99, started.requestCode);
        assertEquals(LibraryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("D", started.intent.getStringExtra("data"));
        assertEquals("https://return", LibraryActivity._RETURNURL);

        // The same started intent is fed back four times, so each outcome is reported for "T-9":
        // cancelled, PAY_STATUS "S" as success, "F" as an error naming the status, and an
        // unparsable Response as an error beginning "Error is ".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("T-9", UnityMessages.first("OnPurchaseCancelled").getString("requestId"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Response", "{\"PAY_STATUS\":\"S\"}"));
        assertEquals("T-9", UnityMessages.first("OnPurchaseSuccess").getString("transactionId"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Response", "{\"PAY_STATUS\":\"F\"}"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Response", "not json"));
        List<String> errors = UnityMessages.bodies("OnPurchaseError");
        assertEquals("Failed to purchase item: Error Code is F", new JSONObject(errors.get(0)).getString("errorMessage"));
        assertTrue(new JSONObject(errors.get(1)).getString("errorMessage").startsWith("Failed to purchase item: Error is "));
    }
}
