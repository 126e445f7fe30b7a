package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Replacement for support-v13's FragmentStatePagerAdapter, which no registry here serves: a
 * PagerAdapter whose pages are platform Fragments. A page that leaves the pager is removed and
 * its saved state kept, so that it comes back as it was; the states survive saveState and
 * restoreState.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment of the page at position. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        fragments.set(position, null);
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * This stub's saveState always returns a Bundle, even with no saved states and no added
     * fragments, whereas the support library's version returns null in that case.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArray("states", savedStates.toArray(new Fragment.SavedState[0]));
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) != null && fragments.get(i).isAdded()) {
                fragmentManager.putFragment(state, "f" + i, fragments.get(i));
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable == null) {
            return;
        }
        Bundle state = (Bundle) parcelable;
        state.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        Parcelable[] states = state.getParcelableArray("states");
        for (int i = 0; states != null && i < states.length; i++) {
            savedStates.add((Fragment.SavedState) states[i]);
        }
        for (String key : state.keySet()) {
            if (key.startsWith("f")) {
                int position = Integer.parseInt(key.substring(1));
                // The support library logs and skips a key whose fragment the manager cannot find;
                // this stub uses the result as it is, so a null fragment throws at
                // setMenuVisibility below.
                Fragment fragment = fragmentManager.getFragment(state, key);
                while (fragments.size() <= position) {
                    fragments.add(null);
                }
                fragment.setMenuVisibility(false);
                fragments.set(position, fragment);
            }
        }
    }
}
