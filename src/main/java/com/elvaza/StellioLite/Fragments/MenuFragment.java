/*
 * Builds the sliding menu from a list of item numbers; each number indexes TITLES and ICONS and
 * selects the screen in createScreen. refreshItems rebuilds that list from the sign-in state and
 * runs after sign-in and sign-out, so the VK rows appear or disappear. A click swaps in the new
 * screen and shows the content. Sign-in goes through LoginActivity: its result stores the token
 * and user id, shows a name at once, then fetches the account's name on a background thread and
 * reports it to the AuthStateListener. The colour filter from applyColorFilter tints the selector
 * and every row icon.
 */
package com.elvaza.StellioLite.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Activities.LoginActivity;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Fragments.Vk.FriendsVkFragment;
import com.elvaza.StellioLite.Fragments.Vk.GroupVkFragment;
import com.elvaza.StellioLite.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.StellioLite.Fragments.local.AlbumFragment;
import com.elvaza.StellioLite.Fragments.local.ArtistFragment;
import com.elvaza.StellioLite.Fragments.local.FoldersFragment;
import com.elvaza.StellioLite.Fragments.local.GenresFragment;
import com.elvaza.StellioLite.Fragments.local.ListTracksFragment;
import com.elvaza.StellioLite.Fragments.local.PlaylistFragment;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.api.ConnectionManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The sliding menu: one row per screen (the VK rows only while signed in). A row replaces the
 * screen in R.id.content and closes the menu. It also runs the VK sign-in and sign-out.
 */
public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener, ColorFilterTarget {

    /**
     * Each constant is a position in TITLES and ICONS and must stay in step with both arrays; the
     * VK rows are the contiguous range 6..8 that refreshItems hides.
     */
    public static final int ITEM_TRACKS = 0, ITEM_ARTISTS = 1, ITEM_ALBUMS = 2, ITEM_GENRES = 3, ITEM_FOLDERS = 4,
            ITEM_PLAYLISTS = 5, ITEM_VK_MUSIC = 6, ITEM_VK_FRIENDS = 7, ITEM_VK_GROUPS = 8, ITEM_EQUALIZER = 9,
            ITEM_SETTINGS = 10;
    private static final int[] TITLES = {R.string.all_songs, R.string.artists, R.string.albums, R.string.genres,
            R.string.folders, R.string.Playlists, R.string.my_music, R.string.Friends, R.string.Groups,
            R.string.equalizer_title, R.string.settings};
    private static final int[] ICONS = {R.drawable.icon_music, R.drawable.icon_artists, R.drawable.icon_albums,
            R.drawable.icon_genres, R.drawable.icon_folder, R.drawable.icon_playlist, R.drawable.icon_vk,
            R.drawable.icon_vk_friends, R.drawable.icon_vk_groups, R.drawable.icon_equalizer, R.drawable.icon_settings};
    /**
     * Lets onActivityResult recognise the sign-in result.
     */
    private static final int LOGIN_REQUEST = 4821;

    /**
     * Item numbers of the shown rows in order; once VK rows are hidden a row's position differs
     * from its item, e.g. signed out, position 6 is ITEM_EQUALIZER.
     */
    private final ArrayList<Integer> items = new ArrayList<Integer>();
    private ListView listView;
    /**
     * Null until applyColorFilter runs; a null filter leaves icons and selector untinted.
     */
    private ColorFilter colorFilter;
    private AuthStateListener authStateListener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item number serves as id, so it stays stable when VK rows are hidden.
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false));
            int item = items.get(position);
            row.setText(TITLES[item]);
            // mutate gives this icon its own state, so the filter doesn't spread to every drawable
            // loaded from the same resource.
            Drawable icon = parent.getResources().getDrawable(ICONS[item]).mutate();
            icon.setColorFilter(colorFilter);
            row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            return row;
        }
    };

    /**
     * The screen a menu row opens; ITEM_TRACKS (the default screen) lists the whole library.
     */
    public static Fragment createScreen(Context context, int item) {
        // The default case also covers ITEM_TRACKS and any unknown number.
        switch (item) {
            case ITEM_ARTISTS:
                return new ArtistFragment();
            case ITEM_ALBUMS:
                return AlbumFragment.newInstance(null);
            case ITEM_GENRES:
                return new GenresFragment();
            case ITEM_FOLDERS:
                return new FoldersFragment();
            case ITEM_PLAYLISTS:
                return new PlaylistFragment();
            case ITEM_VK_MUSIC:
                return MyMusicHostFragment.newInstance(context.getString(R.string.my_music), ItemsList.MyMusicVk,
                        AuthManager.getInstance().userId);
            case ITEM_VK_FRIENDS:
                return new FriendsVkFragment();
            case ITEM_VK_GROUPS:
                return new GroupVkFragment();
            case ITEM_EQUALIZER:
                return new EqualizerHostFragment();
            case ITEM_SETTINGS:
                return new SettingsFragment();
            default:
                return ListTracksFragment.newInstance(AppState.loadList(ItemsList.AllSongs, context, null, null),
                        context.getString(R.string.all_songs), ItemsList.AllSongs, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu, container, false);
        listView = (ListView) view.findViewById(R.id.listMenu);
        listView.setOnItemClickListener(this);
        // Items are filled before the adapter is set, so the first layout already shows them.
        refreshItems();
        listView.setAdapter(adapter);
        listView.getSelector().setColorFilter(colorFilter);
        return view;
    }

    private void refreshItems() {
        items.clear();
        for (int i = ITEM_TRACKS; i <= ITEM_SETTINGS; i++) {
            // Signed out this keeps 0..5 and 9..10, 8 rows; signed in all 11.
            if (i < ITEM_VK_MUSIC || i > ITEM_VK_GROUPS || AuthManager.getInstance().isLoggedIn()) {
                items.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's position is mapped to its item number first, since they differ when VK rows
        // are hidden.
        replaceFragment(createScreen(getActivity(), items.get(position)), false);
        SlidingMenu slidingMenu = getMainActivity().getSlidingMenu();
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.showContent();
    }

    /**
     * Whether the menu's views exist (the panel recolours them only then).
     */
    public boolean isActive() {
        return !isFragmentUnavailable() && listView != null;
    }

    @Override
    public void applyColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        // Needs the list view, so it only works once onCreateView has run; isActive reports that.
        listView.getSelector().setColorFilter(colorFilter);
        // Rebinds the rows so getView puts the new filter on fresh icons.
        adapter.notifyDataSetChanged();
    }

    public void setAuthStateListener(AuthStateListener listener) {
        authStateListener = listener;
    }

    /**
     * Opens the VK sign-in page; onActivityResult stores the account it returns.
     */
    public void login() {
        startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);
    }

    public void logout(MainActivity activity) {
        AuthManager.getInstance().logout();
        // Drops the VK rows now that the account is gone.
        refreshItems();
        if (authStateListener != null) authStateListener.showLoggedOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in or a result without data changes nothing.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            AuthManager authManager = AuthManager.getInstance();
            // The user id falls back to 0 when the extra is missing.
            authManager.login(data.getStringExtra("token"), data.getLongExtra("user_id", 0));
            refreshItems();
            if (authStateListener != null) {
                // Shows the stored name, or the "unknown" string until the fetch below returns.
                authStateListener.showUserName(authManager.userName != null ? authManager.userName : getString(R.string.unknown));
            }
            // The account's name (users.get) then replaces "unknown".
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // Runs off the main thread, since it goes over the network.
                        return ConnectionManager.getInstance().getUserName();
                    } catch (IOException | JSONException e) {
                        // On failure the name already shown stays.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String name) {
                    if (name == null) return;
                    AuthManager.getInstance().setUserName(name);
                    if (authStateListener != null) authStateListener.showUserName(name);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
