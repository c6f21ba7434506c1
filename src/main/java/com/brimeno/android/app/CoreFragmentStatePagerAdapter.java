/*
 * A ViewPager adapter that gives each page its own Fragment and lets off-screen pages be removed
 * while keeping their saved state. ViewPager calls startUpdate, then any number of instantiateItem
 * and destroyItem calls, then finishUpdate. The add and remove calls collect in one shared
 * FragmentTransaction that finishUpdate commits and runs at once. Two position-indexed lists hold,
 * for each page, either its live fragment or the state saved when it was destroyed. saveState and
 * restoreState copy both lists through a Bundle, so pages come back after the host is recreated.
 */
package com.brimeno.android.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Implementation of {@link PagerAdapter} that uses a {@link Fragment} to manage each page. This class also handles
 * saving and restoring of fragment's state.
 *
 * <p>When pages are not visible to the user, their entire fragment may be destroyed, only keeping the saved
 * state of that fragment.
 *
 * <p>The host ViewPager must have a valid ID set.</p>
 *
 * <p>Subclasses only need to implement {@link #getItem(int)}
 * and {@link #getCount()} to have a working adapter.
 */
public abstract class CoreFragmentStatePagerAdapter extends PagerAdapter {
    /**
     * Adds, removes, saves and restores every page fragment; each transaction is begun on this
     * manager.
     */
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by instantiateItem or destroyItem and shared by every change until
     * finishUpdate commits it, so one pager pass is one transaction.
     */
    private FragmentTransaction currentTransaction = null;

    /**
     * Indexed by page position; a null entry means that page has no state saved, either because it
     * was never destroyed or because the list was only padded.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    /**
     * Indexed by page position; non-null only while that page's fragment is attached, and nulled
     * again in destroyItem.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * The fragment last passed to setPrimaryItem; it is the only one with its menu and
     * user-visible hint turned on.
     */
    private Fragment primaryFragment = null;

    public CoreFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Reuses a live fragment when there is one; otherwise it gets a new one from getItem, seeds it
     * with any saved state and queues an add into the container.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // The transaction is opened lazily, so a pass where every page is already live never
        // begins a transaction.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        // setInitialSavedState only takes effect before the fragment is added, which is why it
        // comes before the transaction add below.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so that set(position) is valid; for example, a list of size 2 and
        // position 4 gets three nulls, at indexes 2, 3 and 4.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem later turns on only the current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // The tag is built from the container id and the position, so the container needs a real
        // id for tags to differ across pagers.
        currentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));

        return fragment;
    }

    /**
     * Captures the fragment's state before queuing its removal, so a later instantiateItem for
     * this position can restore it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // The state has to be saved now, while the fragment is still attached; once removed, there
        // is nothing left to read it from.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    /**
     * Commits and runs the queued adds and removes right away, so the fragments' views exist
     * before ViewPager calls isViewFromObject.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Returns null when there is no saved state and no live fragment; otherwise a Bundle holding
     * the saved-state array under "states" and each live fragment under its own key.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (savedStates.size() > 0) {
            // Save away the states kept for fragments that have been destroyed.
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" plus the position, e.g. "f3" for page 3; restoreState parses the
                // number back out.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    /**
     * Rebuilds both lists from a Bundle made by saveState; the class loader is set first so the
     * Fragment.SavedState entries can be unparcelled.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.startsWith("f")) {
                    // "f3" gives index 3; the "states" key does not start with "f", so it never
                    // reaches this parse.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Log.w("CoreFSPAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    /**
     * When the current page changes, turns off the old primary's menu and visible hint and turns
     * on the new one's; repeated calls with the same page do nothing.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;
        }
    }

    /**
     * Builds tags of the form "android:switcher:<viewId>:<id>", e.g. "android:switcher:42:3" for
     * container 42 and page 3.
     */
    public static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }
}
