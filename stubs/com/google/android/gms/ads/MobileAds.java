// Stand-in for Google Mobile Ads' MobileAds (not served here): the SDK start-up, nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
