/*
 * Hosts a four-tab pager (audio, wall, playlists, saved) for one VK owner. The owner is the user,
 * a friend or a group, and is chosen by the "icon", "title" and "vk_id" arguments. onCreate reads
 * the list type and title. onCreateView builds the tabs, reads any saved playback list from
 * preferences, opens the tab that matches the list type, and sets the sliding menu's touch mode.
 * Page changes, activity results and color filters reach only the child page that is currently
 * shown, found by its pager tag. The host registers itself as the activity's back-press handler in
 * onActivityCreated and onResume, and clears that in onPause. It follows the playback fragment's
 * color through applyColorFilter.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.StellioLite.Fragments.AbstractSearchFragment;
import com.elvaza.StellioLite.Fragments.BaseFragment;
import com.elvaza.StellioLite.Fragments.ColorFilterTarget;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Stoppable;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.DisplayUtils;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Views.PagerSlidingTabStrip;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class MyMusicHostFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ColorFilterTarget, Stoppable {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private String title;

    /**
     * Which VK list opened this host; it picks the starting tab.
     */
    ItemsList listType;
    /**
     * One tab view per page, indexed the same as the pager positions 0 to 3.
     */
    View[] tabViews;

    /**
     * Set only when AppState reports saved state; otherwise both stay null.
     */
    ItemsList savedList = null;
    String savedTitle = null;

    public static MyMusicHostFragment newInstance(String title, ItemsList list, long id) {
        MyMusicHostFragment fragment = new MyMusicHostFragment();
        Bundle args = new Bundle();
        args.putInt("icon", list.ordinal());
        args.putString("title", title);
        args.putLong("vk_id", id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "icon" holds an ItemsList ordinal, which AppState turns back into the enum.
        listType = AppState.getItemsList(getArguments().getInt("icon"));
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vk_host, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pagerTabs);
        // With four pages and a limit of 4, every page stays alive off screen, so switching tabs
        // never rebuilds one.
        viewPager.setOffscreenPageLimit(4);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        // The four tab views follow the page order that the listType switch below relies on: 0
        // audio, 1 wall, 2 playlists, 3 saved.
        tabViews = new View[4];

        tabViews[0] = createTabView(R.drawable.icon_music_list_vk, getString(R.string.audio));
        tabViews[1] = createTabView(R.drawable.icon_wall_list_vk, getString(R.string.wall));
        tabViews[2] = createTabView(R.drawable.icon_playlist_list_vk, getString(R.string.Playlists));
        tabViews[3] = createTabView(R.drawable.icon_save_list_vk, getString(R.string.saved));
        SharedPreferences preferences = SettingsFragment.getPrefs(getActivity());
        // The saved list and its VK title are read only when preferences hold a saved state.
        if (!AppState.isEmpty(preferences)) {
            savedList = AppState.getSavedList(preferences);
            savedTitle = preferences.getString("title_vk", null);
        }
        // Maps the list type to its tab; for example, FriendsPlaylistVk opens tab 2, and any type
        // not listed, such as FriendsMusicVk, opens tab 0.
        int position = 0;
        switch (listType) {
            case MyWallVk:
            case FriendsWallVk:
            case GroupsWallVk:
                position = 1;
                break;
            case MyPlaylistsVk:
            case FriendsPlaylistVk:
            case GroupsPlaylistsVk:
                position = 2;
                break;
            case MySavedVk:
            case FriendsSavedVk:
            case GroupsSavedVk:
                position = 3;
                break;
            default:
                position = 0;
        }
        MainActivity mainActivity = getMainActivity();
        // touch mode of the sliding menu: full screen on the first tab, none on the others
        if (position == 0)
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        else
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        viewPager.setAdapter(new MyMusicPagerAdapter(this, getChildFragmentManager()));
        // false jumps straight to the chosen tab without a scroll animation.
        viewPager.setCurrentItem(position, false);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setDividerPadding(0);
        // No divider padding and a fixed divider color between tabs.
        tabStrip.setDividerColor(Color.parseColor("#494940"));


        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActviityResult called in MyMusicHostFragment ");
        // Forwards the result only to the page shown now, found under the pager's
        // "android:switcher:<pager id>:<position>" tag; if no page has that tag yet, the result is
        // dropped.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + viewPager.getCurrentItem());
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false whenever a is null, so two nulls do not count as equal; objectsEqual(null,
     * null) is false.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a != null && a.equals(b);
    }

    /**
     * Returns a copy of this host's arguments with "icon" set to list, so the host's own bundle is
     * never changed.
     */
    Bundle buildArguments(ItemsList list, ItemsList ownerList, String playlistTitle) {
        Bundle bundle = (Bundle) getArguments().clone();
        // Tracks are attached only when list equals ownerList and this host's title equals
        // playlistTitle; a null list or title never matches.
        if (objectsEqual(list, ownerList) && objectsEqual(title, playlistTitle)) {
            // Uses the playback fragment's current tracks, skipped when null or empty.
            ArrayList tracks = getMainActivity().playbackFragment.tracks;
            if (tracks != null && tracks.size() > 0)
                bundle.putParcelableArrayList("tracks", tracks);
        }
        // Runs last, so "icon" always ends up as the requested list even after the clone.
        bundle.putInt("icon", list.ordinal());
        return bundle;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = getMainActivity();
        // Makes this host receive later color changes through applyColorFilter.
        mainActivity.playbackFragment.setColorListener(this);
        mainActivity.setBackPressHandler(this);
        // Applies the current color at once rather than waiting for the next change.
        tabStrip.setIndicatorColor(PlaybackFragment.currentColor);
        tabStrip.setFilter(PlaybackFragment.currentColorFilter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered again after every pause, which released it.
        getMainActivity().setBackPressHandler(this);
    }

    @Override
    public void onPause() {
        // The activity is null-checked here because it may already be gone while pausing.
        super.onPause();
        MainActivity activity = getMainActivity();
        if (activity != null)
            activity.setBackPressHandler(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        MainActivity mainActivity = getMainActivity();
        // Same touch-mode rule as in onCreateView: full-screen sliding only on the audio tab.
        if (position == 0)
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        else
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // Each page is cast to AbstractSearchFragment, so every page must be one; a page not yet
        // created is skipped.
        AbstractSearchFragment fragment = (AbstractSearchFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + position);
        if (fragment != null) {
            // Reattaches search and makes the new page the activity's list screen and back
            // listener.
            fragment.attachSearchListeners();
            mainActivity.setListScreen(fragment);
            mainActivity.setBackListener(fragment);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean isStopped() {
        // Reports stopped only while the audio tab, position 0, is shown.
        if (viewPager.getCurrentItem() == 0) return true;
        return false;
    }
    public boolean isCurrentFragment(Fragment fragment) {
        // True only for the page shown at the current pager position; it throws if fragment is
        // null.
        return fragment.equals(getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + viewPager.getCurrentItem()));
    }

    private View createTabView(int iconId, String textTab) {

        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tabs_vk, null);
        ImageView icon = (ImageView) tabView.findViewById(R.id.imageIcon);
        icon.setImageResource(iconId);
        TextView text = (TextView) tabView.findViewById(R.id.textTab);
        text.setText(textTab);
        // Tab height is the equalizer tab height less 3dp, rounded; for example, 48px minus 3px
        // gives 45px where 1dp is 1px.
        float maxHeight = getResources().getDimension(R.dimen.equalizer_tab_height);
        float dp = DisplayUtils.dpToPx(getResources(), 3);
        // Width 0 with weight 1 splits the strip's width equally among the tabs.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Math.round(maxHeight - dp));
        params.weight = 1;
        tabView.setLayoutParams(params);

        return tabView;
    }


    @Override
    public void applyColorFilter(ColorFilter filter) {
        // Skips the work when the fragment can no longer touch its views or children.
        if (isFragmentUnavailable())
            return;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + viewPager.getCurrentItem());
        // The current page must implement ColorFilterTarget for this cast to succeed.
        if (fragment != null)
            ((ColorFilterTarget) fragment).applyColorFilter(filter);
        // The strip takes both the filter and the playback fragment's current color.
        tabStrip.setFilter(filter);
        tabStrip.setIndicatorColor(PlaybackFragment.currentColor);


    }
}
