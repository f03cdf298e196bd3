/*
 * Bridges a Unity game to Alipay. Unity calls the singleton's public methods, and each outcome
 * goes back as a JSON message through UnityPlayer.UnitySendMessage to the object named in
 * initialize. A purchase first sends OnPurchaseInitiated. It then reads the order string and
 * transaction id from the developerPayload JSON and runs the blocking Alipay pay call on a new
 * thread. The status parsed from the returned result string selects OnPurchaseSuccess,
 * OnPurchaseCancelled or OnPurchaseError. initialize must run before any message can be delivered,
 * startup supplies the player id that prefixes request ids, and all logging stays off until
 * enableLogging is called.
 */
package com.quadebex.otogi;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AndroidStoreAliImpl {
    public static final String LOG_TAG = "Otogi";
    
    /**
     * Sent in place of a null JSON payload so Unity always receives a parseable object.
     */
    private static final String EMPTY_JSON = "{}";
    /**
     * Name of the Unity GameObject that receives callbacks; while it is null, sendUnityMessage
     * logs and then drops every message.
     */
    private String mCallbackObjectName;
    private String mPlayerId;
    private boolean mDebug;
    private String mStoreFrontType;
    private boolean mInitialized;

    /**
     * Keys read from the developerPayload JSON in purchase: the order string handed to
     * PayTask.pay, and the id reported back as transactionId.
     */
    private static final String AliPayOrderInfo = "aliPayInfo";
    private static final String AliPayTransId = "TRANS_ID";

    /**
     * Eagerly created single instance, so every caller of getInstance shares the same instance
     * fields.
     */
    private static final AndroidStoreAliImpl mInstance = new AndroidStoreAliImpl();

    public static AndroidStoreAliImpl getInstance() {
        return mInstance;
    }

    public void initialize(String callbackObjectName, String storeFrontType) {
        logDebug("initialize method called");
        mCallbackObjectName = callbackObjectName;
        mStoreFrontType = storeFrontType;

        mInitialized = true;
        logDebug("initialize method complete");
    }

    public void startup(String playerId) {
        mPlayerId = playerId;
    }

    /**
     * Performs no store query: it echoes the CSV back unchanged so Unity's
     * OnItemInfoFetchCompleted handler still fires.
     */
    public void fetchItemInfo(String itemSkusCsv) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("itemSkus", itemSkusCsv);
        sendUnityMessage("OnItemInfoFetchCompleted", callbackData);
    }

    public void purchase(final String itemSku, String variantJsonData, final Object activity, String developerPayload) {
        logDebug("purchase method called");

        if (activity == null) {
            sendPurchaseErrorMessage(itemSku, "DeveloperError", "Activity must be specified");
            return;
        }
        // Example: player "p42" gives "p42:<random uuid>"; if startup never ran, string
        // concatenation makes the prefix the text "null".
        final String requestId = mPlayerId + ":" + UUID.randomUUID().toString();
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("requestId", requestId);
        callbackData.put("itemSku", itemSku);
        callbackData.put("variantCode", variantJsonData);
        callbackData.put("additionalProperties", developerPayload);
        sendUnityMessage("OnPurchaseInitiated", callbackData);

        try{
            JSONObject json = new JSONObject(developerPayload);
            // optString does not throw on a missing key, so a payload without these keys still
            // reaches pay.
            final String payInfo = json.optString(AliPayOrderInfo);
            final String transId = json.optString(AliPayTransId);
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask((Activity) activity);
                    // pay blocks until the Alipay flow returns, so it runs on its own thread; the
                    // result handling and Unity messages below therefore also run on that thread.
                    String result = alipay.pay(payInfo, true);
                    logDebug("alipay result: " + result);
                    onIabPurchaseFinished(result, itemSku, requestId, transId);
                }
            };

            new Thread(payRunnable).start();
        }catch (Exception e) {
            sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        }
    }

    private void onIabPurchaseFinished(String result, String itemSku, String requestId, String transId) {
        logDebug("ali pay " + result);
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();
        logDebug("ali pay " + resultStatus);

        // Status 9000 or 8000 is reported as success and 6001 as a cancellation; any other status,
        // for example "4000", becomes UnknownError with that status in the message.
        if (TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000")) {
            // The purchase time argument is 0 here, and processReceipt does not include it in the
            // message anyway.
            processReceipt(requestId, transId, 0, itemSku);
        } else {
            if (TextUtils.equals(resultStatus, "6001")) {
                logDebug("ali pay canceled!");
                sendPurchaseCancelMessage(itemSku, requestId);
            } else {
                logDebug("ali pay error!");
                sendPurchaseErrorMessage(itemSku, requestId, "UnknownError", "Failed to purchase item: " +
                    "Error Code is " + resultStatus);
            }
        }
    }

    private void processReceipt(String requestId, String transactionId, long purchaseTime, String itemSku) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("requestId", requestId);
        callbackData.put("itemSku", itemSku);
        callbackData.put("transactionId", transactionId);
        sendUnityMessage("OnPurchaseSuccess", callbackData);
    }

    public void enableLogging() {
        mDebug = true;
    }

    /**
     * All four log helpers write only after enableLogging has run, so even errors are silent by
     * default.
     */
    protected void logDebug(String message) {
        if (mDebug) {
            Log.d(LOG_TAG, message);
        }
    }
    protected void logError(String message) {
        if (mDebug) {
            Log.e(LOG_TAG, message);
        }
    }
    protected void logWarn(String message) {
        if (mDebug) {
            Log.w(LOG_TAG, message);
        }
    }

    protected void logError(String message, Throwable e) {
        if (mDebug) {
            Log.e(LOG_TAG, message, e);
        }
    }

    protected boolean isDebug() {
        return mDebug;
    }

    private void sendPurchaseErrorMessage(String itemSku, String errorCode, String errorMessage) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("itemSku", itemSku);
        callbackData.put("errorCode", errorCode);
        callbackData.put("errorMessage", errorMessage);
        sendUnityMessage("OnPurchaseError", callbackData);
    }

    /**
     * Mutates the caller's map, adding the store front type and the native library version to
     * every payload before serializing it.
     */
    protected void sendUnityMessage(String methodName, Map<String, String> data) {
        data.put("storeFrontType", mStoreFrontType);
        data.put("storeFrontLibVersion", CallbackConstants.NATIVE_LIB_VERSION);
        sendUnityMessage(methodName, new JSONObject(data).toString());
    }

    protected void sendUnityMessage(String methodName, String jsonData) {
        if (jsonData == null) {
            jsonData = EMPTY_JSON;
        }
        // Without a callback object name the message is lost; only a log line, itself gated by
        // mDebug, records it.
        if (mCallbackObjectName == null) {
            logError("No callback object name specified to send method: " + methodName);
        }
        else {
            logDebug("Send " + methodName + " to " + mCallbackObjectName);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, methodName, jsonData);
        }
    }

    /**
     * Unlike the three-argument overload, this one includes the requestId so Unity can match the
     * error to its OnPurchaseInitiated.
     */
    private void sendPurchaseErrorMessage(String itemSku, String requestId, String errorCode, String errorMessage) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("itemSku", itemSku);
        callbackData.put("requestId", requestId);
        callbackData.put("errorCode", errorCode);
        callbackData.put("errorMessage", errorMessage);
        sendUnityMessage("OnPurchaseError", callbackData);
    }

    private void sendPurchaseCancelMessage(String itemSku, String requestId) {
        Map<String, String> callbackData = new HashMap<String, String>();
        callbackData.put("itemSku", itemSku);
        callbackData.put("requestId", requestId);
        sendUnityMessage("OnPurchaseCancelled", callbackData);
    }
}
