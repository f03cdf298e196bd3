/*
 * Implements the AndroidStore contract on top of an IabHelper, turning its asynchronous purchase,
 * consume and inventory callbacks into JSON messages for Unity through the inherited
 * sendUnityMessage. startup creates the helper and starts its setup once. On success it queries
 * inventory, so unconsumed in-app purchases are sent again as OnPurchaseSuccess. Most other
 * operations first check isSetupDone and return, or report an error, until setup has finished. A
 * purchase sends OnPurchaseInitiated and launches the helper flow with a listener bound to the
 * request id and sku, and the activity result must be routed back through handleResult.
 * closePurchase consumes a delivered purchase, restorePurchases sends subscriptions again, and
 * fetchItemInfo gathers prices, retrying while the helper is busy.
 */
package com.quadebex.otogi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quadebex.otogi.googlecode.IabException;
import com.quadebex.otogi.googlecode.IabHelper;
import com.quadebex.otogi.googlecode.IabResult;
import com.quadebex.otogi.googlecode.Inventory;
import com.quadebex.otogi.googlecode.Purchase;
import com.quadebex.otogi.googlecode.SkuDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store front implementation for Android
 *
 */
public class AndroidStoreGoogleImpl extends AndroidStore {
    /**
     * Request code passed to both purchase-flow launches; once setup is done, handleResult
     * forwards each activity result and its request code to the helper.
     */
    public static final int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;

    /**
     * Created lazily by ensureHelperIsNotNull and cleared by destroy; hasSetUp, handleResult,
     * purchase and the other entry points dereference it directly, so startup or enableLogging
     * must have run first.
     */
    private IabHelper mHelper;
    private String mPlayerId;
    private String storeId = null;
    /**
     * Ensures setup is started only once; destroy does not reset it.
     */
    private boolean mHasStarted = false;
    private volatile boolean restoreInventory = false;

    /**
     * The key is kept and passed to the IabHelper constructor when the helper is first created.
     */
    public AndroidStoreGoogleImpl(Context context, String key) {
        super(context);
        this.storeId = key;
    }

    private void ensureHelperIsNotNull() {
        if (mHelper == null) {
            mHelper = new IabHelper(getContext(), storeId);
        }
    }

    @Override
    public void enableLogging() {
        // The helper is created here as well because enableLogging can run before startup and must
        // reach mHelper.
        ensureHelperIsNotNull();
        super.enableLogging();
        mHelper.enableDebugLogging(true);
    }

    @Override
    public boolean hasSetUp() {
        logDebug("hasSetup = " + mHelper.isSetupDone());
        return mHelper.isSetupDone();
    }

    /**
     * @return Whether the request was handled or not.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // The helper may not have finished its setup yet.
        if (mHelper.isSetupDone()) {
            // Returning false tells the caller the result was not handled here, which is also the
            // answer before setup completes.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            return false;
        }
    }

    @Override
    public void startup(String playerId) {
        // The player id is refreshed on every call, even after setup has started, so later request
        // ids use the latest player.
        mPlayerId = playerId;

        if (mHasStarted) {
            return;
        }
        ensureHelperIsNotNull();

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Pending purchases are sent again only after a successful setup; a failure is
                // only logged, and later calls will see isSetupDone as false.
                if (result.isSuccess()) {
                    logDebug("Service binding successfull");
                    reattemptPurchases();
                }
                else {
                    logDebug("Service binding failed: " + result.getMessage() + " " +
                            result.getResponse());
                }
            }
        });

        mHasStarted = true;
    }

    @Override
    public void destroy() {
        super.destroy();

        if (mHelper != null) {
            try{
                // mHelper is cleared only if dispose does not throw; on failure the old helper
                // stays referenced.
                mHelper.dispose();
                mHelper = null;
            }catch (Exception e){
                logDebug("fail to dispose mHelper"+e.toString());
            }
        }
    }


    @Override
    public void purchase(String itemSku, String variantJsonData, Object activity, final String developerPayload) {
        // Both public entry points share one private purchase method, and the boolean selects the
        // subscription flow.
        purchase(itemSku, variantJsonData, developerPayload, activity, false);
    }

    @Override
    public void purchaseSubscription(String itemSku, String variantJsonData, Object activity, final String developerPayload) {
        purchase(itemSku, variantJsonData, developerPayload, activity, true);
    }

    @Override
    public void closePurchase(String itemSku, String notificationId, String purchaseData, String signature) {
        logDebug("closePurchase method called");

        // notificationId is the purchase token that processReceipt placed in OnPurchaseSuccess; a
        // null one means there is nothing to consume.
        if(notificationId == null) {
            logDebug("nothing to close, notification id is null");
            return;
        }

        if (!mHelper.isSetupDone()) {
            logError("consume purchase failed - billing not yet started");
            return;
        }
        try {
            // The purchase is rebuilt as an in-app item from the signed data and signature Unity
            // received, then consumed on the calling thread; failures are only logged and nothing
            // is sent to Unity.
            Purchase purchase = new Purchase("inapp", purchaseData, signature);
            mHelper.consume(purchase);
        } catch (IabException e) {
            logError("consume purchase failed", e);
        } catch (JSONException e) {
            logError("consume purchase failed", e);
        }
    }

    @Override
    public void restorePurchases() {
        logDebug("restorePurchases method called");

        if (!mHelper.isSetupDone()) {
            logDebug("restorePurchases failed - billing not yet started");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Billing is not supported or " +
                    "active on this device");
            return;
        }

        try
        {
            // Results arrive in mRestoreNonConsumablePurchasesAdapter; if the helper is busy,
            // Unity gets an OnPurchaseRestoreError at once instead.
            mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            logDebug("restorePurchases failed - operation already in progress");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Helper is busy.");
        }
    }

    @Override
    public void fetchItemInfo(String itemSkusCsv) {
        logDebug("fetchItemInfo method called " + itemSkusCsv);

        // Before setup completes the request is dropped without any callback to Unity.
        if (!mHelper.isSetupDone()) {
            logDebug("fetchItemInfo failed - billing not yet started");
            return;
        }
        // Example: "gems_10,gems_50" becomes ["gems_10", "gems_50"]; spaces around commas stay
        // part of each sku.
        final List<String> itemSkus = Arrays.asList(itemSkusCsv.split(","));
        logDebug("fetchItemInfo method called " + itemSkus);

        // Query on the main thread, retrying with growing delay while the helper is busy
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            // The counter lives in the single Runnable instance, so it persists each time this
            // Runnable is posted again.
            int failRetry = 0;
            @Override
            public void run() {
                try {
                    mHelper.queryInventoryAsync(true, itemSkus, Collections.<String>emptyList(), new FetchPricesHelper(itemSkus));
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Each busy attempt waits one second longer: retries are posted after 1 s, 2
                    // s, up to 9 s, and the tenth consecutive failure posts nothing more, giving
                    // at most ten query attempts.
                    failRetry ++;
                    if(failRetry<10) {
                        mainHandler.postDelayed(this, failRetry*1000);
                    }
                    logWarn("exception will retry " + e.getLocalizedMessage());
                } catch (Throwable e) {
                    logWarn(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Used after setup and after an already-owned error. Each in-app purchase still in inventory
     * is sent to Unity again as OnPurchaseSuccess, with its developer payload as the request id,
     * so Unity can consume it through closePurchase.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                logError("mReattemptPurchasesAdapter failed: " + result.getMessage());
            }
            else {
                for (Purchase p : inventory.getAllPurchases()) {
                    if (p.getItemType() != null && p.getItemType().equals("inapp")) {
                        processReceipt(p.getDeveloperPayload(), p.getOrderId(), p.getPurchaseTime(), p.getSku(), p.getOriginalJson(), p.getSignature(), p.getToken());
                    }
                }
            }
        }
    };

    /**
     * Each subscription gets its own OnPurchaseSuccess, and OnPurchaseRestoreCompleted follows
     * even when none were found; a failed query sends OnPurchaseRestoreError instead.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", result.getMessage());
            }
            else {
                // only subscriptions are restored here
                for (Purchase p : inventory.getAllPurchases()) {
                    if (p.getItemType() != null && p.getItemType().equals("subs")) {
                        processReceipt(p.getDeveloperPayload(), p.getOrderId(), p.getPurchaseTime(), p.getSku(), p.getOriginalJson(), p.getSignature(), p.getToken());
                    }
                }
                // all purchases restored
                sendUnityMessage("OnPurchaseRestoreCompleted");
            }
        }
    };

    private void reattemptPurchases() {
        logDebug("calling reattemptPurchases");

        // The null check covers calls made after destroy has cleared the helper.
        if (mHelper == null || !mHelper.isSetupDone()) {
            logDebug("reattemptPurchases failed - billing not yet started");
            return;
        }
        // Skipped, not queued, while another helper operation runs; nothing schedules it again.
        if (mHelper.isAsyncInProgress()) {
            logDebug("reattemptPurchases failed - operation already in progress");
            return;
        }

        try{
            mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
        }
        catch(Throwable e)
        {
            logWarn(e.getLocalizedMessage());
        }
    }

    /**
     * Builds the OnPurchaseSuccess payload: purchaseTime goes as its decimal string, signedData
     * and signature carry the raw purchase JSON and its signature, and notificationId carries the
     * token that comes back in closePurchase.
     */
    private void processReceipt(String requestId, String transactionId, long purchaseTime, String itemSku, String signedData, String signature, String notificationId) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("requestId", requestId);
        callbackData.put("itemSku", itemSku);
        callbackData.put("transactionId", transactionId);
        callbackData.put("date", String.valueOf(purchaseTime));
        callbackData.put("signedData", signedData);
        callbackData.put("signature", signature);
        callbackData.put("notificationId", notificationId);
        sendUnityMessage("OnPurchaseSuccess", callbackData);
    }

    private void purchase(String itemSku, String variantJsonData, String developerPayload, Object activity, boolean isSubscription) {
        logDebug("purchase method called");

        if (activity == null) {
            sendPurchaseErrorMessage(itemSku, "DeveloperError", "Activity must be specified");
            return;
        }
        if (!mHelper.isSetupDone()) {
            sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Billing was not started successfully.");
            logDebug("purchase failed - billing not yet started");
            return;
        }

        // A player id, a colon and a random UUID, for example "p42:<uuid>"; it is "null:<uuid>" if
        // startup never ran.
        final String requestId = mPlayerId + ":" + UUID.randomUUID().toString();
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("requestId", requestId);
        callbackData.put("itemSku", itemSku);
        callbackData.put("variantCode", variantJsonData);
        callbackData.put("additionalProperties", developerPayload);
        sendUnityMessage("OnPurchaseInitiated", callbackData);

        try {
            if(isSubscription) {
                // The request id is passed as the flow's last argument, and success reports take
                // their requestId from the purchase's developer payload.
                mHelper.launchSubscriptionPurchaseFlow((Activity) activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE,
                        new OnIabPurchaseFinishedHelper(requestId, itemSku), requestId);
            }
            else {
                mHelper.launchPurchaseFlow((Activity) activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE,
                        new OnIabPurchaseFinishedHelper(requestId, itemSku), requestId);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            // This overload sends no requestId, so Unity can only match the error by itemSku.
            sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        }
    }

    private void sendPurchaseErrorMessage(String itemSku, String errorCode, String errorMessage) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("itemSku", itemSku);
        callbackData.put("errorCode", errorCode);
        callbackData.put("errorMessage", errorMessage);
        sendUnityMessage("OnPurchaseError", callbackData);
    }

    /**
     * Collects SkuDetails for one fetchItemInfo request and sends a single
     * OnItemInfoFetchCompleted whether the query succeeds or fails.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {
        private Map<String, String> mData = new HashMap<String, String>();
        private List<String> mItemSkus;

        private FetchPricesHelper(List<String> itemSkus) {
            mItemSkus = itemSkus;
            // Field initializers run before this body whatever their position in the class, so
            // mItemSkuDetails is already an empty map and mData starts with itemSkus set to an
            // empty JSON object, which the failure path sends unchanged.
            populateCallbackData();
        }

        private Map<String, String> mItemSkuDetails = new HashMap<String, String>();

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                logError("fetch price fail:" + result.getMessage() + " response: " + result.getResponse());
                sendUnityMessage("OnItemInfoFetchCompleted", mData);
                return;
            }

            for(String sku : mItemSkus) {
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                if(skuDetails != null) {
                    Map<String, String> skuDetail = new HashMap<String, String>();
                    skuDetail.put("localizedPrice", skuDetails.getPrice());
                    skuDetail.put("localizedPriceCurrencyCode", skuDetails.getPriceCurrencyCode());
                    // Converts micros to units: 990000 gives 0.99, and a zero amount leaves
                    // localizedPriceAmount out.
                    double priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0;
                    if (priceAmount > 0) {
                        skuDetail.put("localizedPriceAmount", "" + priceAmount);
                    }
                    // Each sku's details are stored as a JSON string, so itemSkus becomes a JSON
                    // object whose values are escaped JSON strings, e.g.
                    // {"gems_10":"{\"localizedPrice\":\"$0.99\",...}"}.
                    String skuDetailJson = new JSONObject(skuDetail).toString();
                    mItemSkuDetails.put(sku, skuDetailJson);
                    logDebug("Get Sku detail for " + sku);
                } else {
                    // Skus that the inventory has no details for are simply absent from the
                    // itemSkus object.
                    logDebug("No sku detail for " + sku);
                }
            }

            populateCallbackData();
            sendUnityMessage("OnItemInfoFetchCompleted", mData);
        }

        private void populateCallbackData() {
            String skuDetailsJson = new JSONObject(mItemSkuDetails).toString();
            mData.put("itemSkus", skuDetailsJson);
        }
    }

    /**
     * A new listener is created for each purchase call and carries its request id and sku, so
     * every error or cancel message can be tied back to its OnPurchaseInitiated.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {
        private String mItemSku;
        private String mRequestId;

        private OnIabPurchaseFinishedHelper(String requestId, String itemSku) {
            mItemSku = itemSku;
            mRequestId = requestId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("onIabPurchaseFinished called: " + result.getResponse() + " msg: " + result.getMessage());
            if (result.isSuccess()) {
                logDebug("onPurchaseStateChange with purchase state: " + purchase.getPurchaseState() + " and signed data: " + purchase.getOriginalJson());
                // The requestId sent here is read from the purchase itself, not from mRequestId.
                processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
            } else {
                // billing response codes and helper error codes
                switch (result.getResponse()) {
                    // Each group of codes maps to one Unity outcome: for example, 1 or -1005
                    // becomes OnPurchaseCancelled, and 6, -1008 or -1006 becomes UnknownError.
                    case 1:
                    case -1005:
                        sendPurchaseCancelMessage();
                        break;
                    case 3:
                    case -1009:
                        sendPurchaseErrorMessage("BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported");
                        break;
                    case 4:
                        sendPurchaseErrorMessage("InvalidSku","Failed to purchase item:  Item not available");
                        break;
                    case 5:
                    case -1007:
                        sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Developer configuration error");
                        break;
                    case 6:
                    case -1008:
                    case -1006:
                        sendPurchaseErrorMessage("UnknownError", "Failed to purchase item:  Unknown error");
                        break;
                    case 7:
                        sendPurchaseErrorMessage("DeveloperError","Failed to purchase item:  Item already owned");
                        // After the error, a reattempt is posted to the main looper so the
                        // already-owned purchase is sent again as OnPurchaseSuccess once this
                        // callback has returned; the reattempt does nothing if the helper is still
                        // busy then.
                        Handler mainHandler = new Handler(getContext().getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                reattemptPurchases();
                            }
                        });
                        break;
                    case 8:
                        sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item not owned");
                        break;
                    case -1002:
                        sendPurchaseErrorMessage("ParseError", "Failed to purchase item:  Bad response");
                        break;
                    case -1001:
                        sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Server communication error");
                        break;
                    case -1004:
                        sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Send intent failed");
                        break;
                    default:
                        // Unlisted codes keep the raw number, so response 2 yields "Error Code is
                        // 2".
                        sendPurchaseErrorMessage("UnknownError", "Failed to purchase item: " +
                                "Error Code is " + result.getResponse());
                        break;
                }
            }
        }

        /**
         * Shadows the outer three-argument method and adds this purchase's requestId.
         */
        private void sendPurchaseErrorMessage(String errorCode, String errorMessage) {
            Map<String, String> callbackData = new HashMap<String, String>();
            callbackData.put("itemSku", mItemSku);
            callbackData.put("requestId", mRequestId);
            callbackData.put("errorCode", errorCode);
            callbackData.put("errorMessage", errorMessage);
            sendUnityMessage("OnPurchaseError", callbackData);
        }

        private void sendPurchaseCancelMessage() {
            Map<String, String> callbackData = new HashMap<String, String>();
            callbackData.put("itemSku", mItemSku);
            callbackData.put("requestId", mRequestId);
            sendUnityMessage("OnPurchaseCancelled", callbackData);
        }
    }
}
