package com.quadebex.otogi;

public interface CallbackConstants {

    /**************************
     * Unity Callback Parameters
     **************************/


    /*
     * The version of this native library reported to Unity.
     */

    public static final String NATIVE_LIB_VERSION = "2.9.1";

    /*
     * Keys of the values passed to Unity.
     */
    public static final String CLIENT_TYPE = "clientType";
    public static final String PN_TOKEN = "token";
    public static final String USER_ID = "userId";
    public static final String ITEM_SKUS = "itemSkus";
    public static final String REQUEST_ID = "requestId";
    public static final String ITEM_SKU = "itemSku";
    public static final String VARIANT_CODE = "variantCode";
    public static final String ADDITIONAL_PROPERTIES = "additionalProperties";
    public static final String STORE_FRONT_TYPE = "storeFrontType";
    public static final String STORE_FRONT_LIB_VERSION = "storeFrontLibVersion";
    public static final String ERROR_CODE = "errorCode";

    int CLIENT_TYPE_ANDROID = 1; 	//	Unity expects this value for Android developer objects.
    public static final String ERROR_MESSAGE = "errorMessage";


    /**************************
     * Unity Callback Parameters
     **************************/
    String NOTIFICATION_ID = "notificationId";
    String DATE = "date";

    /**************************
     * Unity Callback Responses
     **************************/

    /*
     * Unity is expecting these for this library to work properly.
     */

    // These are the items the store front has replied back describing.
    // Expect the body of the object to contain a listing of JSON objects of store
    // items.
    public static final String ON_ITEM_INFO_FETCH_COMPLETED = "OnItemInfoFetchCompleted";

    //
    // These are the messages that come in response to an item purchase.  So,
    // when the code is calling the store front asking to buy something,
    // expect it to be one of these responses.
    //
    public static final String ON_PURCHASE_INITIATED = "OnPurchaseInitiated";
    public static final String ON_PURCHASE_ERROR = "OnPurchaseError";
    public static final String ON_PURCHASE_SUCCESS = "OnPurchaseSuccess";

    public static final String ON_PURCHASE_RESTORE_INITIATED = "OnPurchaseRestoreInitiated";
    public static final String ON_PURCHASE_RESTORE_COMPLETED = "OnPurchaseRestoreCompleted";
    public static final String ON_PURCHASE_RESTORE_ERROR = "OnPurchaseRestoreError";
    public static final String ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";

    public static final String ON_TOKEN_UPDATED = "OnTokenUpdated";

    public static final String ON_MESSAGE_RECEIEVED = "OnMessageReceieved";

    /*************************
     * Unity Callback Responses
     *************************/
    public static final String SIGNED_DATA = "signedData";
    public static final String SIGNATURE = "signature";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String TRANSACTION_ID = "transactionId";
}
