/*
 * Builds the four tab pages of the music host: the constructor picks one set of ItemsList values
 * from the host's listType, and getItem turns a position into a fragment whose arguments the host
 * builds from that page's list type, its savedList and its savedTitle. Tab views come ready-made
 * from the host and are indexed like the pages.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Views.PagerSlidingTabStrip;

/**
 * The four pages of one owner's VK music: 0 music, 1 wall, 2 albums, 3 saved. The list types
 * follow the host's owner kind (mine, a friend's, a group's).
 */
public class MyMusicPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    private final MyMusicHostFragment host;
    private final ItemsList[] types;

    public MyMusicPagerAdapter(MyMusicHostFragment host, FragmentManager fm) {
        super(fm);
        this.host = host;
        // Any of the four friend list types selects the friend set and any of the four group types
        // the group set; every other type falls back to the user's own set. For example
        // GroupsWallVk gives the group set, so page 0 becomes GroupsMusicVk.
        switch (host.listType) {
            case FriendsMusicVk: case FriendsWallVk: case FriendsPlaylistVk: case FriendsSavedVk:
                types = new ItemsList[]{ItemsList.FriendsMusicVk, ItemsList.FriendsWallVk, ItemsList.FriendsPlaylistVk, ItemsList.FriendsSavedVk};
                break;
            case GroupsMusicVk: case GroupsWallVk: case GroupsPlaylistsVk: case GroupsSavedVk:
                types = new ItemsList[]{ItemsList.GroupsMusicVk, ItemsList.GroupsWallVk, ItemsList.GroupsPlaylistsVk, ItemsList.GroupsSavedVk};
                break;
            default:
                types = new ItemsList[]{ItemsList.MyMusicVk, ItemsList.MyWallVk, ItemsList.MyPlaylistsVk, ItemsList.MySavedVk};
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Page 2 is the albums page for all three owner kinds; page 0 gets ListMyMusicVkFragment
        // only in the user's own set, and every other page uses ListVkTracksFragment.
        if (position == 2) fragment = new AlbumsVkFragment();
        else if (position == 0 && types[0] == ItemsList.MyMusicVk) fragment = new ListMyMusicVkFragment();
        else fragment = new ListVkTracksFragment();
        // FragmentPagerAdapter calls getItem only for pages it has not created yet, so the host's
        // saved list and title are read when a page is first made.
        fragment.setArguments(host.buildArguments(types[position], host.savedList, host.savedTitle));
        return fragment;
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public View getCustomTabView(int position) {
        // host.tabViews must hold at least getCount() views, one per page position.
        return host.tabViews[position];
    }
}
