package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brimeno.rest.vo.ADConf;
import com.brimeno.stubs.RestServer;
import com.brimeno.zzfv.ads.AdMobInterAd;
import com.brimeno.zzfv.conf.SettingsConf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class UpgradeAdsTest extends AppTestBase {

    private static RestServer newerVersion() throws Exception {
        File dir = Files.createTempDirectory("zzfv-upgrade").toFile();
        write(new File(dir, "rest.json"), "{\"apps\": {\"zzfv\": {\"versions\": [{\"versionCode\": 11, \"versionName\": \"1.1.0\","
                + " \"promptMsg\": \"Faster downloads\", \"canDownload\": true, \"file\": \"zzfv-1.1.0.apk\"}]}}}");
        write(new File(dir, "zzfv-1.1.0.apk"), "the new app");
        RestServer server = (RestServer) new RestServer(dir).start();
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    private static AlertDialog upgradeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "Faster downloads".equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndItsInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RestServer server = newerVersion();
        try {
            MainActivity activity = launch();
            settle(() -> upgradeDialog() != null);
            upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("the new app", new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath()), "UTF-8"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void neverEverydayAndTheSameVersionAskNothing() throws Exception {
        launch();
        settle(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNull(upgradeDialog());

        RestServer server = newerVersion();
        try {
            MainActivity activity = launch();
            settle(() -> upgradeDialog() != null);
            upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals("none", PreferenceManager.getDefaultSharedPreferences(activity).getString("upgrade_interval", null));
            ShadowAlertDialog.reset();
            launch();
            for (int i = 0; i < 20; i++) {
                idle();
                Thread.sleep(20);
            }
            assertNull(upgradeDialog());

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("upgrade_interval", "everyday")
                    .putLong("last_checktime", System.currentTimeMillis()).commit();
            launch();
            for (int i = 0; i < 20; i++) {
                idle();
                Thread.sleep(20);
            }
            assertNull(upgradeDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theInterstitialLoadsOnlyWhereItsProviderBitAndTheSettingAllow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADConf conf = new ADConf();
        conf.setAdBudizzKey("inter-unit");
        conf.setAdProvider(ADConf.ADMOB);
        assertFalse(new AdMobInterAd().loadAd(activity, conf));
        conf.setAdProvider(ADConf.ADMOB | ADConf.ADBUDIZZ);
        new SettingsConf(activity).setShowINterAds(false);
        assertFalse(new AdMobInterAd().loadAd(activity, conf));
        new SettingsConf(activity).setShowINterAds(true);
        AdMobInterAd ad = new AdMobInterAd();
        assertTrue(ad.loadAd(activity, conf));
        idle();
        ad.showAd();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
