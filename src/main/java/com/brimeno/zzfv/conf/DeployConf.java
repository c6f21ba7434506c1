/*
 * Holds build-wide constants: server and store addresses, the external player's package, activity
 * and broadcast action names, thumbnail and logo sizes, and the app id. Its static initializer
 * fills one shared, mutable ad config that ad loaders read at run time.
 */
package com.brimeno.zzfv.conf;

import com.brimeno.rest.vo.ADConf;

public abstract class DeployConf {

    public static final String sServerUrl = "http://rest.videoapp.example";
    public static final String DOWNLOAD_FOLDER = "ZZFVideo";
    public static final String ZZPLAYER_PACKAGE = "com.brimeno.zzplayer";
    public static final String ZZPLAYER_ACTIVITY = "com.brimeno.zzplayer.view.VitamioPlayerActivity";
    public static final int ZZPLAYER_MINVERSION = 202;
    public static final String ZZ_SCAN_SERVICE_FILTER = "com.brimeno.zzplayer.ACTION_SCAN_MEDIA";
    public static final String ZZ_THUMBNAIL_SERVICE_FILTER = "com.brimeno.zzplayer.ACTION_GETTHUMBNAIL";
    public static final int THUMBNAIL_HEIGHT = 66;
    public static final int THUMBNAIL_WIDTH = 88;
    public static final int THUMBNAIL_PERCENT = 75;

    /**
     * FriendItemAdapter reads these as dp and converts them to pixels for the avatar size.
     */
    public static final int USER_LOGO_WIDTH = 50;
    public static final int USER_LOGO_HEIGHT = 50;

    public static final String getAppId() {
        return "zzfv";
    }

    public static String getZZPlayerIntallUrl() {
        return "market://details?id=" + ZZPLAYER_PACKAGE;
    }

    public static String getShareUrl() {
        return "https://play.google.com/store/apps/details?id=com.brimeno.zzfv";
    }

    public static String getStoreUrl() {
        return "market://details?id=com.brimeno.zzfv";
    }

    /**
     * Public and non-final, so any code may replace or change it after the static block runs, and
     * readers see whatever it holds at that moment.
     */
    public static ADConf adConf;

    static {
        adConf = new ADConf();
        // AdMobInterAd loads only when the ADBUDIZZ bit is set. ADSERVER is 1 << 16, so that bit
        // is clear.
        adConf.setAdProvider(ADConf.ADSERVER);
        adConf.setAdMobKey("YOUR_ADMOB_AD_UNIT_ID");
        adConf.setAdAmazonKey("");
        adConf.setAdBudizzKey("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
    }
}
