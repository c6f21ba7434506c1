/*
 * Ties an AdView's visibility to load results: the banner becomes visible once an ad has loaded
 * and GONE after a failure, so a failed banner takes no room in the layout.
 */
package com.brimeno.zzfv.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Shows the banner once an ad has loaded; without one it stays hidden.
 */
public class BannerAdmobAdListener extends AdListener {

    private AdView adView;

    public BannerAdmobAdListener(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onAdLoaded() {
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        adView.setVisibility(View.GONE);
    }
}
