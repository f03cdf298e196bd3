/*
 * Bridges a Unity game to the P99 payment activity through one shared instance. The game calls
 * initialize to set the Unity object and store front type that later messages depend on. It then
 * calls purchase, which reports OnPurchaseInitiated, stores the request details and launches the
 * payment activity. The game's activity must forward the result to handleActivityResult, which
 * reads the stored details to report success, error or cancellation. Every reply goes through
 * sendUnityMessage, which adds the store front type and library version and serializes the map as
 * a JSON object; only one purchase's details are held at a time.
 */
package com.quadebex.otogi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.p99apy.appjar.LibraryActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static com.quadebex.otogi.CallbackConstants.*;

/*
* AndroidStoreP99Impl
*
* Handles the purchase of items through the P99 payment activity and reports
* the results back to Unity.
*/
public class AndroidStoreP99Impl {
    /**
     * Eagerly created single instance returned by getInstance; the state below is shared by every
     * caller.
     */
    private static final AndroidStoreP99Impl mInstance = new AndroidStoreP99Impl();

    /*
     * The request code of the P99 payment activity, whose result the game's activity hands back.
     */
    public static final int P99_REQUEST_CODE = 99;


    /*
     * The logging tag
     */
    public static final String LOG_TAG = "Otogi";

    /*
     * Keys read from the additional properties passed to purchase().
     */
    private static final String P99SendData = "p99SendData";

    private static final String P99TransId ="TRANS_ID";
    private static final String P99ReturnUrl = "p99ReturnUrl";

    /**
     * Details of the latest purchase, set by purchase() and read by handleActivityResult(); null
     * until the first purchase reaches that point, and overwritten by each later one.
     */
    private Map<String,String> purchaseInitInfo;

    /*
     * The Unity game object this library sends its results to.
     */
    private String mCallbackObjectName;

    /*
     * The store front type given by the game; it is passed along with every
     * message sent to Unity.
     */
    private String mStoreFrontType;


    /*
     * Helper values that remember things.
     */
    private boolean mDebug;
    private boolean mInitialized;
    private String mPlayerId;

    private static final String EMPTY_JSON = "{}";

    public static AndroidStoreP99Impl getInstance() {
        return mInstance;
    }


    /**
     * Must run before any message can reach Unity, since sendUnityMessage drops messages while the
     * callback object name is null.
     */
    public void initialize(String callbackGameObjectName, String storeFrontType) {
        logDebug("initialize method called");

        mCallbackObjectName = callbackGameObjectName;
        mStoreFrontType = storeFrontType;
        mInitialized = true;

        logDebug("initialize method complete");
    }



    public void startup(String playerId) {
        mPlayerId = playerId;
    }

    /*
     * Sends the requested item skus straight back to Unity as fetched.
     */
    public void fetchItemInfo(String itemSkusJsonArray) {

        HashMap<String, String> responseProperties = new HashMap<String, String>();
        responseProperties.put(ITEM_SKUS,itemSkusJsonArray);
        sendUnityMessage(ON_ITEM_INFO_FETCH_COMPLETED, responseProperties);
    }

    /*
     * The developer has requested an item be purchased through the P99 payment activity.
     */
    public void purchase(String itemSku, String variantCode, Object context, String additionalPropertiesJsonObject) {
        logDebug("purchase method called");

        // Only null is rejected here; a context that is not an Activity fails at the cast below
        // and ends in the catch.
        if (context == null) {
            this.sendPurchaseErrorMessage(itemSku, "DeveloperError", "Activity must be specified");
            return;
        }

        try {

            // Malformed or null JSON throws here and is reported by the catch; optString returns
            // an empty string for an absent key instead of failing.
            JSONObject additionalProperties = new JSONObject(additionalPropertiesJsonObject);

            String data = additionalProperties.optString(P99SendData);
            String reqId = additionalProperties.optString(P99TransId);
            String returnUrl = additionalProperties.optString(P99ReturnUrl);

            Map<String,String> purchaseInitInfo = new HashMap<String, String>();
            purchaseInitInfo.put(REQUEST_ID,reqId);
            purchaseInitInfo.put(ITEM_SKU,itemSku);
            purchaseInitInfo.put(VARIANT_CODE,variantCode);
            purchaseInitInfo.put(ADDITIONAL_PROPERTIES,additionalPropertiesJsonObject);

            // The map is sent before it is stored, and sendUnityMessage adds the store front type
            // and library version to it in place, so the stored map carries those keys too.
            sendUnityMessage(ON_PURCHASE_INITIATED, purchaseInitInfo);

            this.purchaseInitInfo = purchaseInitInfo;

            // The return URL reaches the payment activity through its static field rather than the
            // intent, so it has to be set before the activity starts.
            LibraryActivity._RETURNURL = returnUrl;

            Intent  intent     = new Intent ((Activity)context, LibraryActivity.class);
            intent.putExtra("data", data);
            ((Activity)context).startActivityForResult(intent, P99_REQUEST_CODE);
        } catch (Exception e) {
            // Any failure in parsing, casting or starting the activity is reported with this code
            // and message, whatever its actual cause.
            this.sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
            return;
        }
    }

    /*
     * Reports a successful purchase to Unity.
     */
    private void processReceipt(final String requestId, final String transactionId, final long receiptVersion,
                                final String itemSku) {

        HashMap<String, String> responseProperties = new HashMap<String, String>();
        responseProperties.put(REQUEST_ID, requestId);
        responseProperties.put(ITEM_SKU, itemSku);
        responseProperties.put(TRANSACTION_ID, transactionId);
        sendUnityMessage(ON_PURCHASE_SUCCESS, responseProperties);

    }



    /**
     * Expects purchase() to have set purchaseInitInfo; requestCode and resultCode are only logged,
     * so the outcome is read from the returned extras alone.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        logDebug("p99 pay "+requestCode);
        logDebug("p99 pay "+resultCode);


       // A missing intent or an intent without extras is reported as a cancellation, using the
       // stored sku and request id.
       if(data==null||data.getExtras()==null){

           logDebug("p99 pay canceled!");
           sendPurchaseCancelMessage(purchaseInitInfo.get(ITEM_SKU),purchaseInitInfo.get(REQUEST_ID));
           return;
       }

       Bundle intentExtras = data.getExtras();

        try
        {


            String response = intentExtras.getString("Response");
            // A missing Response extra or a missing PAY_STATUS key makes parsing throw, and both
            // cases end in the catch as UnknownError.
            JSONObject obj = new JSONObject(response);

            String payStatus = obj.getString("PAY_STATUS");

            // "S" and "P" are the statuses treated as a successful payment
            if((!payStatus.equals("S"))&&(!payStatus.equals("P")))
            {
                // For example, a status of F yields the message "Failed to purchase item: Error
                // Code is F".
                sendPurchaseErrorMessage(purchaseInitInfo.get(ITEM_SKU), purchaseInitInfo.get(REQUEST_ID), "UnknownError", "Failed to purchase item: Error Code is "+payStatus);
            }else{
                processReceipt(purchaseInitInfo.get(REQUEST_ID), purchaseInitInfo.get(REQUEST_ID), 0, purchaseInitInfo.get(ITEM_SKU));
            }
        }
        catch(Exception e)
        {
            logError(e.getMessage());
            sendPurchaseErrorMessage(purchaseInitInfo.get(ITEM_SKU), purchaseInitInfo.get(REQUEST_ID), "UnknownError", "Failed to purchase item: Error is "+e.toString());
            return;
        }

    }

    // Logging statements

    public void enableLogging() {
        mDebug = true;
    }

    /**
     * Debug, warning and error output all stay silent until enableLogging sets mDebug.
     */
    protected void logDebug(String message) {
        if (mDebug)
            Log.d(LOG_TAG, message);
    }

    protected void logError(String message) {
        if (mDebug)
            Log.e(LOG_TAG, message);
    }

    protected void logWarn(String message) {
        if (mDebug)
            Log.w(LOG_TAG, message);
    }

    protected void logError(String message, Throwable e) {
        if (mDebug)
            Log.e(LOG_TAG, message, e);
    }

    protected boolean isDebug() {
        return mDebug;
    }



    /*
     * Results and purchase errors are sent to Unity as strings containing
     * JSON objects.
     */
    private void sendPurchaseErrorMessage(String sku, String errorCode, String errorMessage) {

        HashMap<String, String> responseProperties = new HashMap<String, String>();
        responseProperties.put(ITEM_SKU,sku);
        responseProperties.put(ERROR_CODE,errorCode);
        responseProperties.put(ERROR_MESSAGE,errorMessage);
        sendUnityMessage(ON_PURCHASE_ERROR, responseProperties);
    }



    /**
     * Adds its two keys to the caller's map in place before serializing it.
     */
    protected void sendUnityMessage(String name, Map<String, String> responseProperties) {
        responseProperties.put(STORE_FRONT_TYPE,mStoreFrontType);
        responseProperties.put(STORE_FRONT_LIB_VERSION,NATIVE_LIB_VERSION);
        sendUnityMessage(name, new JSONObject(responseProperties).toString());
    }

    protected void sendUnityMessage(String name, String message) {

        if (message == null) {
            message = EMPTY_JSON;
        }

        // With no callback object name the message is logged and dropped, not queued for later.
        if (mCallbackObjectName == null) {
            logError("No callback object name specified to send method: " + name);
            return;
        }

        logDebug("Send " + name + " to " + mCallbackObjectName);

        UnityPlayer.UnitySendMessage(mCallbackObjectName, name, message);
    }


    /**
     * Same as the three-argument form but also carries the request id, for results that arrive
     * after a purchase has started.
     */
    private void sendPurchaseErrorMessage(String sku, String requestId, String errorCode, String errorMessage) {

        HashMap<String, String> responseProperties = new HashMap<String, String>();
        responseProperties.put(ITEM_SKU,sku);
        responseProperties.put(REQUEST_ID,requestId);
        responseProperties.put(ERROR_CODE,errorCode);
        responseProperties.put(ERROR_MESSAGE,errorMessage);
        sendUnityMessage(ON_PURCHASE_ERROR, responseProperties);
    }

    private void sendPurchaseCancelMessage(String sku,String requestId) {

        HashMap<String, String> responseProperties = new HashMap<String, String>();
        responseProperties.put(ITEM_SKU,sku);
        responseProperties.put(REQUEST_ID,requestId);
        sendUnityMessage(ON_PURCHASE_CANCELLED, responseProperties);
    }

}
