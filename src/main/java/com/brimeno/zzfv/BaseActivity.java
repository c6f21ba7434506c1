/*
 * Base for the app's activities that adds an optional AdMob banner inside the layout's
 * ad_container and ties that banner to the activity lifecycle. initBannerAd reads the provider
 * mask from DeployConf, drops AdMob when Play services can't serve it, and builds a fresh banner.
 * onPause, onResume and onDestroy forward to whichever banner is current. Subclasses call
 * initBannerAd after setContentView, since it looks up the container view.
 */
package com.brimeno.zzfv;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.rest.vo.ADConf;
import com.brimeno.zzfv.ads.BannerAdmobAdListener;
import com.brimeno.zzfv.conf.DeployConf;

/**
 * 
 * Base Activity for all activities.
 *
 */
public class BaseActivity extends AppCompatActivity {
	
	protected AdView adView;

	protected void initBannerAd(LayoutInflater inflater) {
		int adProvider = DeployConf.adConf.getAdProvider();
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// AdMob needs Play services available (0) or only needing an update (2)
		if ((status != 0 && status != 2)) {
			// Clears only the AdMob bit so the branch below is skipped; e.g. a mask of 3
			// (ADMOB|ADAMAZON) becomes 3 & ~1 = 2.
			adProvider &= (~ADConf.ADMOB);
		}
		if ((adProvider & ADConf.ADMOB) == ADConf.ADMOB){
			// admob baner
			ViewGroup inlineView = (ViewGroup) findViewById(R.id.ad_container);
			// Nothing happens when the layout has no ad_container or there is no network; the
			// container then keeps its earlier views and visibility.
			if (inlineView != null && NetworkUtils.isNetworkAvailable(this)) {
				inlineView.removeAllViews();
				inlineView.setVisibility(View.VISIBLE);
				
				// Destroys the banner from an earlier call before replacing it, so repeated calls,
				// such as after an ad config refresh, don't leave an old AdView running.
				if (adView != null) {
					adView.destroy();
				}
				adView = new AdView(this);
				adView.setAdUnitId(DeployConf.adConf.getAdMobKey());
				adView.setAdSize(AdSize.BANNER);
				adView.setAdListener(new BannerAdmobAdListener(adView));
				// The banner starts GONE inside a visible container; nothing in this class shows
				// it, so that is left to the listener it is given.
				adView.setVisibility(View.GONE);
				inlineView.addView(adView);
				// Request for Ads
				AdRequest adRequest = new AdRequest.Builder().build();
				// Load ads into Banner Ads
				adView.loadAd(adRequest);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Nulled after destroy so pause or resume calls that come later skip the dead banner.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
