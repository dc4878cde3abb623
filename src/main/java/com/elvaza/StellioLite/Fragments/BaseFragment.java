package com.elvaza.StellioLite.Fragments;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.h;
import android.support.v4.app.o;

import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;

/**
 * getMainActivity casts k(), so it throws ClassCastException if that result is not a MainActivity.
 */
public abstract class BaseFragment extends Fragment {
    public MainActivity getMainActivity() {
        return (MainActivity) k();
    }

    protected void setActionBarTitle(String title, int iconRes) {
        MainActivity mainActivity = getMainActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setIcon(iconRes);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Callers return early when this is true.
     */
    public boolean isFragmentUnavailable() {
        return q() || r() || k() == null;
    }

    /**
     * Puts newFragment into R.id.content. Without addToBackStack the existing back stack is popped
     * first, so the new fragment is not stacked on earlier ones.
     */
    protected void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        h fm = k().e();
        o ft = fm.a();

        if (addToBackStack) {
            ft.a((String) null);
        } else {
            // Pop the whole back stack (inclusive flag)
            fm.a(null, 1);
        }

        ft.b(R.id.content, newFragment).b();
    }
}
