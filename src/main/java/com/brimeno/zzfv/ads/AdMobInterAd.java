/*
 * Loads one interstitial ad through Google Mobile Ads and shows it later on request. loadAd
 * decides from the ad config's provider bits, the user's show-interstitials setting and Play
 * services status whether to request an ad. showAd only shows the ad once it has finished loading,
 * so calling it early does nothing.
 */
package com.brimeno.zzfv.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brimeno.rest.vo.ADConf;
import com.brimeno.zzfv.conf.SettingsConf;

public class AdMobInterAd implements InterAdSupport {

    /**
     * Null until loadAd passes every check, and replaced on each such call.
     */
    private InterstitialAd interstitialAd;

    @Override
    public boolean loadAd(Activity activity, ADConf adConf) {
        // If it's not configured ad support, no ads will be showed.
        if ((adConf.getAdProvider() & ADConf.ADBUDIZZ) != ADConf.ADBUDIZZ) {
            return false;
        }
        // The preference is read on every call, so turning it off takes effect on the next load.
        if (!new SettingsConf(activity.getApplicationContext()).isShowInterAds()) {
            return false;
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // 0: services available, 2: services need an update
        if (status == 0 || status == 2) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adConf.getAdBudizzKey());
            interstitialAd.setAdListener(new DefaultAdmobAdListener());
            AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
}
