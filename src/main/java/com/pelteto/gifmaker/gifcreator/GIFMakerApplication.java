/*
 * Sets up process-wide services when the app starts: Firebase, the mobile ads SDK, and then
 * getInstance on the premium and ad managers with this application.
 */
package com.pelteto.gifmaker.gifcreator;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.pelteto.gifmaker.gifcreator.billing.PremiumManager;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.Logger;

public class GIFMakerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("GIFMakerApplication onCreate");

        // A Firebase setup failure is only printed, so startup still goes on to the ads setup.
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        PremiumManager.getInstance(this);
        AdManager.getInstance(this);
    }
}
