/*
 * Logs each failed interstitial load under the tag ADMOB with its error code, leaving every other
 * ad event to AdListener's default handling.
 */
package com.brimeno.zzfv.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Interstitial listener: AdMobInterAd shows the ad only once it has loaded, so a failed load is only
 * logged.
 */
public class DefaultAdmobAdListener extends AdListener {

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.w("ADMOB", "Interstitial ad failed to load: " + errorCode);
    }
}
