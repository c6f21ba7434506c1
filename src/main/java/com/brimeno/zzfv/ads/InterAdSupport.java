/*
 * Contract for an interstitial ad: load it, then show it if it is ready.
 */
package com.brimeno.zzfv.ads;

import android.app.Activity;

import com.brimeno.rest.vo.ADConf;

public interface InterAdSupport {
    boolean loadAd(Activity activity, ADConf adConf);

    void showAd();
}
