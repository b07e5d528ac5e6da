/* Stand-in for the Google Mobile Ads SDK (not served here): shows no ads, lets the app's ad code run. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) { }

    public void onAdFailedToLoad(LoadAdError adError) { }
}
