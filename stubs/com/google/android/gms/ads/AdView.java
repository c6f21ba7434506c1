// Stand-in for Google Mobile Ads' AdView (an ad service): every load succeeds and shows a plain
// placeholder banner of the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
    }

    public void loadAd(AdRequest adRequest) {
        // No check that an ad unit id is set, unlike the SDK, which throws when it is missing.
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
