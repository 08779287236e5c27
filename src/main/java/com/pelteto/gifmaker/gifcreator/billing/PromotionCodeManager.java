/*
 * Keeps a local copy of the Firebase "promotion-codes" map, where each code maps to a flag that is
 * true once the code has been redeemed, and redeems codes against it. A value listener attached at
 * construction replaces the copy whenever the database changes. checkPromotionCode marks an unused
 * code as true locally, then saveCodes writes the whole map back and reports the write's outcome
 * to the caller's listener. The listener and dialog are held in fields, so each new check replaces
 * the previous ones.
 */
package com.pelteto.gifmaker.gifcreator.billing;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PromotionCodeManager {
    /**
     * Stays empty until the first snapshot arrives, so every code is rejected before then.
     */
    public Map<String, Boolean> promotionCodes = new HashMap<>();
    private DatabaseReference codesReference;
    public static PromotionCodeManager instance;
    private ProgressDialog progressDialog;
    private PromotionCodeListener listener;

    // Initialization section
    private PromotionCodeManager() {
        codesReference = FirebaseDatabase.getInstance().getReference();
        listenForCodes();
    }

    public static void initialize() {
        instance = new PromotionCodeManager();
    }

    public static PromotionCodeManager getInstance() {
        if (instance == null) {
            instance = new PromotionCodeManager();
        }
        return instance;
    }

    private void listenForCodes() {
        codesReference.child("promotion-codes").addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Replaces the whole map on each change; this becomes null if the node
                        // holds no data, which checkPromotionCode guards against.
                        promotionCodes = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, Boolean>>() {
                        });
                        Logger.logWarning("mDatabase getCodes " + promotionCodes);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void saveCodes() {
        final Map<String, Object> codesUpdates = new HashMap<>();
        // Writes the local map at the "promotion-codes" path, so the whole stored map is replaced
        // by this copy.
        codesUpdates.put("/promotion-codes/", promotionCodes);

        codesReference.updateChildren(codesUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Logger.logWarning("mDatabase onComplete " + (databaseError == null ? "ok" : databaseError.getMessage()));

                if (progressDialog != null)
                    progressDialog.dismiss();

                // Acceptance depends only on whether the write succeeded; the local entry stays
                // true even if it failed.
                if (databaseError == null) {
                    if (listener != null)
                        listener.onPromotionAccepted();
                } else {
                    if (listener != null)
                        listener.onPromotionRejected();
                }
            }
        });
    }

    public void checkPromotionCode(Context context, String code, PromotionCodeListener listener) {
        this.listener = listener;

        Logger.logInfo("checkPromotionCode code = " + code);
        // For example, with {"ABC": false}, "ABC" is accepted and becomes true, so a second try
        // with "ABC", or any unknown code, is rejected.
        if (promotionCodes != null
                && promotionCodes.containsKey(code) && !promotionCodes.get(code)) {

            progressDialog = ProgressDialog.show(context, "Please wait...",
                    "Checking your promotion code.", true);

            promotionCodes.put(code, true);
            saveCodes();
        } else {
            // Rejection is reported straight away, without showing a dialog or writing anything.
            listener.onPromotionRejected();
        }
    }


    public interface PromotionCodeListener {
        void onPromotionAccepted();

        void onPromotionRejected();
    }
}
