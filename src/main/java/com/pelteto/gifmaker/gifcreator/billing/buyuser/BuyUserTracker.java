/*
 * Records a purchasing device in Firebase Realtime Database under the "buy-users" node, keyed by
 * the device's Android ID. One shared instance is reached through getInstance, which creates it on
 * first use, while reset always replaces it with a new one. saveBuyUser gathers the ID, device
 * model, a formatted local time and the default time zone's display name into a User and writes it
 * with setValue, so a later save from the same device replaces the earlier record.
 */
package com.pelteto.gifmaker.gifcreator.billing.buyuser;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BuyUserTracker {

    private BuyUserTracker() {

    }

    private DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("buy-users");


    private String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static BuyUserTracker instance;

    public static void reset() {
        instance = new BuyUserTracker();
    }

    public static BuyUserTracker getInstance() {
        if (instance == null) {
            instance = new BuyUserTracker();
        }
        return instance;
    }

    private String formatActiveTime() {
        Date currentTime = Calendar.getInstance().getTime();
        // The pattern uses the default locale, so day and month names follow the device language,
        // and HH gives a 24-hour clock.
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
        return dateFormat.format(currentTime);
    }

    public void saveBuyUser(Context context,String promotion) {
        String deviceID = getAndroidId(context);
        User user = new User(promotion,deviceID,
                Build.MODEL, formatActiveTime(),
                TimeZone.getDefault().getDisplayName());
        usersRef.child(deviceID).setValue(user);
    }
}
