// Stand-in for Google Play's in-app billing service (not served here): nothing is for sale, so it owns nothing and every purchase ends unbought; only a test's own call may mark an item owned.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BillingServiceStub implements IInAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final Set<String> ownedForTest = new HashSet<>();

    // Stands for binding the Play Store's service.
    public static IInAppBillingService bind() {
        return new BillingServiceStub();
    }

    // Test-only: marks an in-app item owned, as a purchase made elsewhere would. The app never calls it.
    public static synchronized void grantOwnedForTest(String sku) {
        ownedForTest.add(sku);
    }

    // Test-only: forgets every item a test marked owned.
    public static synchronized void clearOwnedForTest() {
        ownedForTest.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    // No buy intent is ever given: an owned item is reported owned, any other unavailable.
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle result = new Bundle();
        synchronized (BillingServiceStub.class) {
            result.putInt("RESPONSE_CODE", ownedForTest.contains(sku) ? RESULT_ITEM_ALREADY_OWNED
                    : RESULT_ITEM_UNAVAILABLE);
        }
        return result;
    }

    // All owned items at once (no continuation). The stand-in holds no signing key, so each
    // purchase comes with an empty signature.
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (BillingServiceStub.class) {
            if ("inapp".equals(type)) {
                for (String sku : ownedForTest) {
                    data.add("{\"productId\":" + JSONObject.quote(sku) + ",\"packageName\":"
                            + JSONObject.quote(packageName) + ",\"purchaseState\":0}");
                    signatures.add("");
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
