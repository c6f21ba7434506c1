package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Settings, Help and leaving the app.
 */
public class ScreensTest extends AppTestBase {

    @Test
    public void settingsShowTheGroupsAndSummariesAndAskForZZPlayer() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals("General", screen.getPreference(0).getTitle());
        assertEquals("Upgrade", screen.getPreference(3).getTitle());
        assertEquals("Downloads", screen.getPreference(5).getTitle());
        assertEquals(cacheDir.getPath(), fragment.findPreference("cache_path").getSummary());

        ListPreference player = (ListPreference) fragment.findPreference("use_zzplayer");
        if (player.getOnPreferenceChangeListener().onPreferenceChange(player, "flvonly")) {
            player.setValue("flvonly");
        }
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_download_zzplayer_message), shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("none", player.getValue());
        assertEquals("Built-in player and other apps", player.getSummary());

        ListPreference interval = (ListPreference) fragment.findPreference("upgrade_interval");
        if (interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "everyday")) {
            interval.setValue("everyday");
        }
        assertEquals("Once a day", interval.getSummary());
        assertEquals("everyday", PreferenceManager.getDefaultSharedPreferences(activity).getString("upgrade_interval", null));
    }

    @Test
    public void helpShowsThePageWithTheVersionAndTheStore() {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.slidemenu_help));
        WebView page = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(android.R.id.message);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data.contains("ZZ Facebook Video 1.0.0"));
        assertTrue(loaded.data.contains("href=\"market://details?id=com.brimeno.zzfv\""));
    }

    @Test
    public void backClosesTheDrawerThenNeedsASecondPressAndExitAsksFirst() {
        MainActivity activity = launch();
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // the drawer slides a step at each frame that draws it
        BooleanSupplier opened = () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        };
        BooleanSupplier closed = () -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        };
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(opened);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(closed);

        drawer.openDrawer(GravityCompat.START);
        settle(opened);
        activity.onBackPressed();
        settle(closed);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity second = launch();
        second.onNavigationItemSelected(((NavigationView) second.findViewById(R.id.nav_view)).getMenu().findItem(R.id.slidemenu_exit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.confirm_exit), shadowOf(confirm).getMessage().toString());
        assertFalse(second.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
    }
}
