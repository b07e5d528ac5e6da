/* Stand-in for the Google Mobile Ads SDK (not served here): shows no ads, lets the app's ad code run. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, where the SDK starts its ad services.
     */
    public static void initialize(Context context) { }
}
