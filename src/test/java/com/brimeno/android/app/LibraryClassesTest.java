/*
 * Robolectric tests under a plain Application, so no app start-up runs. They cover
 * CoreFragmentStatePagerAdapter, driven by hand on a real ViewPager so that a page's saved state
 * can be shown to survive its fragment being destroyed, then saveState and restoreState into a new
 * adapter, and the four-sided offsets of SpacesItemDecoration.
 */
package com.brimeno.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brimeno.android.SpacesItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryClassesTest {

    /**
     * Keeps one int and moves it through onSaveInstanceState and onCreate, so the test can see
     * whether a new fragment received saved state. It is public and static with a default
     * constructor because the fragment manager re-creates fragments by reflection.
     */
    public static class PageFragment extends Fragment {
        int value;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                value = savedInstanceState.getInt("value");
            }
        }

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("value", value);
        }
    }

    /**
     * Every call builds a new adapter of four PageFragment pages over the activity's fragment
     * manager, so the restore step starts from an adapter that holds no saved state.
     */
    private static CoreFragmentStatePagerAdapter adapter(FragmentActivity activity) {
        return new CoreFragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new PageFragment();
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
    }

    @Test
    public void pagerAdapterKeepsAndRestoresThePagesState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id because the adapter's fragments are placed into it as their
        // container.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        CoreFragmentStatePagerAdapter adapter = adapter(activity);
        PageFragment first = (PageFragment) adapter.instantiateItem(pager, 0);
        // Each adapter call is followed by finishUpdate, as a ViewPager does after each batch of
        // page changes.
        adapter.finishUpdate(pager);
        first.value = 42;

        // the page leaves the pager, then comes back
        adapter.destroyItem(pager, 0, first);
        adapter.finishUpdate(pager);
        PageFragment again = (PageFragment) adapter.instantiateItem(pager, 0);
        adapter.finishUpdate(pager);
        // A different fragment object that still holds 42 shows the value came back through saved
        // state and not from a reused instance.
        assertNotSame(first, again);
        assertEquals(42, again.value);

        Parcelable state = adapter.saveState();
        CoreFragmentStatePagerAdapter restored = adapter(activity);
        restored.restoreState(state, getClass().getClassLoader());
        // The new adapter got only the Parcelable, so 42 here means saveState carried each page's
        // state along.
        assertEquals(42, ((PageFragment) restored.instantiateItem(pager, 0)).value);
    }

    @Test
    public void spacesGoOnAllFourSides() {
        Rect offsets = new Rect();
        new SpacesItemDecoration(8).getItemOffsets(offsets, null, null, new RecyclerView.State());
        assertEquals(new Rect(8, 8, 8, 8), offsets);
    }
}
