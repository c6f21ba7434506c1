/*
 * Checks the first screen: the ad banner is added and shown, the Library fragment fills the
 * content with its title and checked drawer item, and the Tasks item carries an action view whose
 * text1 holds the badge count.
 */
package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brimeno.zzfv.view.LibraryFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchOpensTheLibraryWithTheDrawerAndTheBanner() {
        MainActivity activity = launch();
        final ViewGroup ads = activity.findViewById(R.id.ad_container);
        // The banner is added to ad_container after launch, so the test waits until it is there
        // and visible before reading its unit id.
        settle(() -> ads.getChildCount() > 0 && ads.getChildAt(0).getVisibility() == View.VISIBLE);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LibraryFragment);
        assertEquals("Library", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.slidemenu_library).isChecked());
        assertEquals("Tasks", drawer.findItem(R.id.slidemenu_tasks).getTitle());
        assertNotNull(drawer.findItem(R.id.slidemenu_tasks).getActionView().findViewById(android.R.id.text1));
        assertEquals("banner-unit", ((AdView) ads.getChildAt(0)).getAdUnitId());
    }
}
