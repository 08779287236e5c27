package com.pelteto.gifmaker.gifcreator.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelteto.gifmaker.gifcreator.billing.iab.IabHelper;
import com.pelteto.gifmaker.gifcreator.billing.iab.IabResult;
import com.pelteto.gifmaker.gifcreator.billing.iab.Inventory;
import com.pelteto.gifmaker.gifcreator.billing.iab.Purchase;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.Logger;

public class PremiumManager {

    private static final int RC_REQUEST = 10001;
    public static PremiumManager instance;
    private Context context;
    public int premiumStatus = STATUS_CHECKING;

    private static final int STATUS_NO_CONNECTION = 601;
    // Stored before the purchase state is known and also when the user is not premium
    private static final int STATUS_CHECKING = 602;
    private static final int STATUS_PREMIUM = 603;

    // The helper object
    IabHelper iabHelper;
    private final String base64PublicKey = "";
    private static final String PREMIUM_SKU = "gif_maker_premium";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private PurchaseListener listener;
    ProgressDialog progressDialog;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.logInfo("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Logger.logInfo("Failed to check if you have Premium version: " + result);
            } else {
                Logger.logInfo("Query inventory was successful.");

                // Check for items we own.
                Purchase premiumPurchase = inventory.getPurchase(PREMIUM_SKU);
                if (premiumPurchase != null)
                    premiumStatus = STATUS_PREMIUM;
                else
                    premiumStatus = STATUS_CHECKING;

                savePremiumStatus(premiumStatus);

                Logger.logInfo("User is "
                        + (premiumStatus == STATUS_PREMIUM ? "PREMIUM" : "NOT PREMIUM"));
            }
        }
    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.logInfo("onIabPurchaseFinished");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result != null && result.isSuccess()) {
                // If we purchased premium
                if (purchase != null && purchase.getSku().equals(PREMIUM_SKU)) {
                    premiumStatus = STATUS_PREMIUM;
                    savePremiumStatus(premiumStatus);
                }
            }

            if (listener != null)
                listener.onPurchaseResult(result != null && result.isSuccess());
        }
    };

    public PremiumManager(Context context) {
        this.context = context;
        init();
    }

    public static PremiumManager getInstance(Context context) {
        if (instance == null) {
            instance = new PremiumManager(context);
        }
        return instance;
    }

    private void init() {
        prefs = context.getSharedPreferences("gif_maker_billing", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        iabHelper = new IabHelper(context, base64PublicKey);
        iabHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    premiumStatus = STATUS_NO_CONNECTION;
                } else {
                    loadPremiumStatus();
                }

                Logger.logInfo("onIabSetupFinished isPremium = " + premiumStatus);
            }
        });
    }

    private void loadPremiumStatus() {
        premiumStatus = prefs.getInt(PREMIUM_SKU, STATUS_CHECKING);

        if (premiumStatus != STATUS_NO_CONNECTION && premiumStatus == STATUS_CHECKING) {
            // We’re fine then, let’s check whether we own that item
            iabHelper.queryInventoryAsync(inventoryListener);
        }
    }

    public void savePremiumStatus(int isPremium) {
        prefsEditor.putInt(PREMIUM_SKU, isPremium);
        prefsEditor.commit();

        AdManager.getInstance(context).setAdsEnabled(!isPremium());
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        try {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            // An error occurred
            purchaseListener.onIabPurchaseFinished(null, null);
        }
    }

    public void purchasePremium(Context context, PurchaseListener listener) {
        //  We will be notified of completion via purchaseListener
        this.listener = listener;

        progressDialog = ProgressDialog.show(context, "Please wait",
                "Upgrade transaction in process", true);
        // Launch the purchase UI flow.
        iabHelper.launchPurchaseFlow((Activity) context, PREMIUM_SKU, RC_REQUEST,
                purchaseListener, "");
    }

    public boolean isPremium() {
        return prefs.getInt(PREMIUM_SKU, STATUS_CHECKING) == STATUS_PREMIUM;
    }

    public boolean isNotPremium() {
        return premiumStatus != STATUS_PREMIUM;
    }

    public interface PurchaseListener {
        void onPurchaseResult(boolean isSuccess);
    }
}
