// Stand-in for Google Mobile Ads' InterstitialAd (an ad service): every load succeeds; show opens a
// plain placeholder dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // Shows even when no ad is loaded; the SDK's show does nothing until a load has finished.
        loaded = false;
        new AlertDialog.Builder(context).setTitle("Ad").setMessage(adUnitId)
                .setPositiveButton(android.R.string.ok, null).show();
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
