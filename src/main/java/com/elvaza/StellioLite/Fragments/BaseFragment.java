/*
 * Common base for the app's fragments. It gives typed access to the hosting MainActivity, sets the
 * action-bar title and icon, checks whether the fragment is still usable, and swaps fragments in
 * the R.id.content container.
 */
package com.elvaza.StellioLite.Fragments;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;

/**
 * getMainActivity casts getActivity(), so it throws ClassCastException if that result is not a MainActivity.
 */
public abstract class BaseFragment extends Fragment {
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected void setActionBarTitle(String title, int iconRes) {
        MainActivity mainActivity = getMainActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setIcon(iconRes);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    public boolean isFragmentUnavailable() {
        // True while detached, being removed or without an activity. Callers use it to skip work
        // on a fragment that is going away.
        return isDetached() || isRemoving() || getActivity() == null;
    }

    protected void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (addToBackStack) {
            ft.addToBackStack(null);
        } else {
            // Pop the whole back stack (inclusive flag)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Committing with state loss avoids an exception after the activity has saved its state,
        // but then the replacement may not survive recreation.
        ft.replace(R.id.content, newFragment).commitAllowingStateLoss();
    }
}
