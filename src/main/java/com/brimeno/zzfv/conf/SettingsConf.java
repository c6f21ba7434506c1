/*
 * Reads and writes user settings in the app's default shared preferences, and each getter supplies
 * its default when the key is absent. Setters commit at once, blocking until the write finishes.
 * They return the same object so calls can be chained, e.g.
 * setAllowMobile(false).setAllowOverroaming(false).
 */
package com.brimeno.zzfv.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brimeno.android.utils.FileUtils;

public final class SettingsConf {

    private SharedPreferences prefs;

    public SettingsConf(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAllowOverroaming() {
        return prefs.getBoolean("allow_overroaming", true);
    }

    public SettingsConf setAllowOverroaming(boolean value) {
        prefs.edit().putBoolean("allow_overroaming", value).commit();
        return this;
    }

    public boolean isAllowMobile() {
        return prefs.getBoolean("allow_mobile", true);
    }

    public SettingsConf setAllowMobile(boolean value) {
        prefs.edit().putBoolean("allow_mobile", value).commit();
        return this;
    }

    public String getCachePath() {
        // The default is computed on each call from the external storage root plus
        // DOWNLOAD_FOLDER, so it follows the current storage path until a value is saved.
        String defVal = FileUtils.combinePath(Environment.getExternalStorageDirectory().getAbsolutePath(), DeployConf.DOWNLOAD_FOLDER);
        return prefs.getString("cache_path", defVal);
    }

    public SettingsConf setCachePath(String value) {
        prefs.edit().putString("cache_path", value).commit();
        return this;
    }

    public String getUseZZPlayer() {
        return prefs.getString(USE_ZZPLAYER, USE_ZZPLAYER_FLVONLY);
    }

    public SettingsConf setUseZZPlayer(String useZZPlayer) {
        prefs.edit().putString(USE_ZZPLAYER, useZZPlayer).commit();
        return this;
    }

    public boolean isShowInterAds() {
        return prefs.getBoolean("show_interads", true);
    }

    public SettingsConf setShowINterAds(boolean value) {
        prefs.edit().putBoolean("show_interads", value).commit();
        return this;
    }

    /**
     * Clears every key in the default preferences file, not only those used here, after which each
     * getter falls back to its default.
     */
    public SettingsConf loadDefault() {
        prefs.edit().clear().commit();
        return this;
    }

    public final static String USE_ZZPLAYER = "use_zzplayer";

    /**
     * The three stored values for USE_ZZPLAYER; getUseZZPlayer returns the flvonly value when none
     * is saved.
     */
    public final static String USE_ZZPLAYER_NONE = "none";
    public final static String USE_ZZPLAYER_FLVONLY = "flvonly";
    public final static String USE_ZZPLAYER_ALL = "all";
}
