/*
 * Wraps the in-app billing service for one-time items. startSetup checks support and stores the
 * service that queryInventoryAsync and launchPurchaseFlow need, so both report billing unavailable
 * until setup succeeds. Results reach listener callbacks as IabResult objects. Setup and the query
 * run in runnables posted to the main thread. A purchase hands off to Play's screen and finishes
 * in handleActivityResult, which matches the stored request code and listener. A purchase, whether
 * queried or bought, is added or returned only after verifyPurchase checks its signature.
 */
package com.pelteto.gifmaker.gifcreator.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.BillingServiceStub;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (v3) for one-time items: setup, the owned-items query and the
 * purchase flow. Setup and the query report on the main thread after the call returns. A purchase
 * is trusted only when its signature checks out against the app's public key, so with no key none
 * is.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Billing service response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used when the service field is still null, so callers get the same code as on a device
     * without billing.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * The application context, so the helper holds no reference to the activity that created it.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Main-looper handler: the posted runnables make setup and query results arrive on the main
     * thread, after the calling method has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    // Set once setup has found billing supported.
    private IInAppBillingService service;
    // The purchase flow waiting for its activity result, if any.
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }

    /**
     * Connects to the billing service and checks that it supports in-app items. As with a bound
     * service, the listener hears of it later on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The service is obtained here, on the caller's thread; only the support check and the
        // listener call run in the posted runnable.
        final IInAppBillingService connected = BillingServiceStub.bind();
        handler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = connected.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // The service is kept only when in-app items are supported, so after a
                        // failed check the other calls keep reporting billing unavailable.
                        service = connected;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Billing v3 is not supported.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                logDebug("Setup finished: " + result);
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Asks which in-app items are owned; the listener hears of it on the main thread with the
     * inventory, or with no inventory when the query failed.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                // Checked inside the runnable. A query posted right after startSetup therefore
                // sees the service, because setup's runnable was posted first to the same looper.
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
                } else {
                    try {
                        int response = queryPurchases(inventory);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Inventory refresh successful." : "Error refreshing inventory.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    }
                }
                logDebug("Query inventory finished: " + result);
                // Any non-OK result gives the listener null instead of the partly filled
                // inventory. That includes a verification failure on just one item.
                if (listener != null) listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null continuation token requests the list from the start; this method reads that
        // single response.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The two lists pair up by index, so a missing list or lists of different lengths make the
        // whole response unusable.
        if (data == null || signatures == null || data.size() != signatures.size()) return IABHELPER_BAD_RESPONSE;

        boolean verificationFailed = false;
        // Each verified item is added. A failed one is skipped, but it still turns the returned
        // code into a verification failure.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
            } else {
                logDebug("Purchase signature verification failed, not adding: " + data.get(i));
                verificationFailed = true;
            }
        }
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts buying an in-app item. Play's purchase screen answers through handleActivityResult
     * under requestCode; when the service gives no purchase screen the listener hears at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        // Without a service the listener is called synchronously, before this method returns,
        // unlike setup and the query.
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item.");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    // Stored before the screen is launched so handleActivityResult can recognise
                    // the answer. Only one flow is tracked, so a new one replaces a pending
                    // listener.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                // Cleared because no activity result will come for this flow, so a later result
                // with the same request code is not taken as this purchase.
                purchaseListener = null;
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        logDebug("Purchase flow ended: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's answer for the pending purchase flow; returns false for any
     * other activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false so the activity can handle results of other requests. The listener is
        // cleared before it is called, so each flow finishes at most once.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // RESULT_CANCELED is checked first, so a cancelled screen counts as a user cancel even
        // when it carries data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (data == null || resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase result.");
        } else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Data without a valid signature is reported as a verification failure, and no
            // Purchase is built, so the listener gets null.
            if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks the service's signature (SHA1withRSA) of the purchase data against the app's public
     * key. Without a key or a signature nothing verifies.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // With an empty key no purchase ever verifies, so every query reports a verification
        // failure as soon as anything is owned.
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded and parsed on every call. Malformed Base64 throws
            // IllegalArgumentException, which is caught below together with the key errors.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // characters in the JSON are hashed as UTF-8.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature verification error: " + e);
            return false;
        }
    }
}
