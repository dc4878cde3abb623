/*
 * Base for screens that list grouped names, such as albums or artists, from a CursorListAdapter
 * that each subclass creates in onCreateView. onViewCreated wires that adapter, a new EmptyView
 * and the click listeners to the list. A tap asks the subclass for the name's tracks through
 * queryTracks and opens them in ListTracksFragment. A long press opens a row menu whose actions
 * play them all or add them to a playlist. Search text filters the adapter. The static
 * getSortOrder turns the stored sort preference into the ORDER BY clause that the subclasses'
 * track queries use.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.StellioLite.Dialogs.ToPlaylistDialog;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.EmptyView;
import com.elvaza.StellioLite.Adapters.CursorListAdapter;
import com.elvaza.StellioLite.Adapters.MenuActionListener;

import java.util.ArrayList;

public abstract class AbstractAlbumArtistFragment extends AbstractLocalFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MenuActionListener {
    /**
     * Set by the subclass in onCreateView, so it is in place before onViewCreated attaches it to
     * the list and before any handler here reads it.
     */
    CursorListAdapter itemAdapter;

    @Override
    public void onError() {

    }

    @Override
    protected void onSearchQueryChanged(String newFilterVal) {
        // countItems is read after setQuery, so it counts the filtered rows. No rows with a blank
        // query means the library itself is empty, and the empty view asks for a scan. No rows
        // with real text means only the search failed.
        itemAdapter.setQuery(newFilterVal);
        if (itemAdapter.countItems() > 0) {
            emptyStateView.hide();
        } else {
            // trim makes a query of only spaces count as blank.
            if (newFilterVal.trim().length() == 0) {
                emptyStateView.setTitle(getString(R.string.error));
                emptyStateView.setSubtitle(getString(R.string.pull_for_scanning));
            } else {
                emptyStateView.setTitle(getString(R.string.nothing_found));
                emptyStateView.setSubtitle(getString(R.string.try_to_change_searchq));
            }
            showEmptyState();
        }
    }


    /**
     * Maps the list kind to a preference key "sort<Name>_pos" and maps the stored position to an
     * ORDER BY clause. Example: Album with nothing stored reads "sortAlbum_pos", falls back to 6
     * and returns "track". Artist falls back to 0, which no case below matches, so it returns
     * null. Any kind outside the named cases reads "sort_pos" with default 2, giving "title
     * COLLATE NOCASE".
     */
    public static String getSortOrder(SharedPreferences prefs, ItemsList itemsList) {
        int defaultSortPos = 0;
        String itemsListName;
        switch (itemsList) {
            case Artist:
                itemsListName = "Artist";
                break;
            case Album:
                // ORDER BY track
                itemsListName = "Album";
                defaultSortPos = 6;
                break;
            case Folders:
                itemsListName = "Folder";
                break;
            case PlsFile:
            case Playlist:
                itemsListName = "Playlist";
                break;
            case Genre:
                // ORDER BY title
                itemsListName = "Genre";
                defaultSortPos = 2;
                break;
            default:
                // ORDER BY title
                itemsListName = "";
                defaultSortPos = 2;
        }
        // The sort dialog in AbstractLocalListFragment reads the same "sort<Name>_pos" key for the
        // entry it shows as checked.
        int sortNum = prefs.getInt("sort" + itemsListName + "_pos", defaultSortPos);
        // Positions 1 to 6 each pick a column. COLLATE NOCASE sorts text without regard to case.
        // Track numbers sort plainly.
        switch (sortNum) {
            case 1:
                return "artist COLLATE NOCASE";
            case 2:
                return "title COLLATE NOCASE";
            case 3:
                return "album COLLATE NOCASE";
            case 4:
                return "composer COLLATE NOCASE";
            case 5:
                return "parent  COLLATE NOCASE";
            case 6:
                return "track";
            default:
        }
        // Position 0 or any unknown number gives null, which the query methods pass on as their
        // orderBy argument.
        return null;
    }

    protected abstract String getTitle();

    protected abstract int getIconResId();

    protected abstract ArrayList queryTracks(String query);

    protected abstract ItemsList getItemsList();

    @Override
    public void onMenuAction(MenuItem item, int position) {
        // The adapter's item at a position is the row's name string. That name is the key passed
        // to queryTracks and saved as the last list.
        String queryItemName = (String) itemAdapter.getItem(position);
        switch (item.getItemId()) {
            case R.id.itemPlayAll:
                ArrayList trackList = queryTracks(queryItemName);
                // An empty result does nothing. Otherwise the playback fragment gets the list at
                // index 0, the service flag is set before playTrackAt starts the first track, and
                // the list is saved under this name with empty path and search text.
                if (trackList.size() > 0) {
                    MainActivity act = getMainActivity();
                    act.playbackFragment.updatePlaylist(trackList, 0, R.menu.action_option);
                    PlayingService.playing = true;
                    act.playTrackAt(trackList, 0);
                    AppState.saveLastList(queryItemName, getItemsList(), act, "", "");
                }
                break;
            case R.id.itemToPlaylist:
                // While the background thread runs, only a busy toast appears and no dialog opens.
                if (BackgroundThread.running) {
                    Toaster.showBusy(getActivity());
                } else {
                    ToPlaylistDialog dialog = ToPlaylistDialog.newInstance(queryTracks(queryItemName));
                    dialog.show(getChildFragmentManager(), "tag");
                }
                break;
            default:
        }
        // Runs after every action, including ids no case handles.
        hideKeyboard();
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The menu is anchored to the row's dots image. Returning true consumes the long press, so
        // onItemClick does not also fire.
        itemAdapter.showMenu(position, view.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    public void applyColorFilter(ColorFilter cf) {
        emptyStateView.setColorFilter(cf);
        applyScrollbarColorFilter(cf);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain list layout. AlbumFragment replaces it with its own layout.
        return inflater.inflate(R.layout.list_with_controlls, container, false);
    }

    /**
     * Reapplies the current filter after the base class changes the loading state, so the empty
     * view matches the new data; while the library loads, the loading view stays.
     */
    @Override
    public void onStateChanged(boolean dirty) {
        super.onStateChanged(dirty);
        if (StringUtils.isLoaded())
            onSearchQueryChanged(getSearchText());
    }

    @Override
    protected void startLoading() {
        // Called from AbstractLocalFragment's loading path. Rows are hidden while the library
        // loads and shown again in stopLoading.
        itemAdapter.setHidden(true);
    }

    @Override
    protected void stopLoading() {
        itemAdapter.setHidden(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setActionBarTitle(getTitle(), getIconResId());
        listView = (ListView) view.findViewById(android.R.id.list);

        // Created only here, after the base onViewCreated. The empty-state code in this class and
        // in AbstractLocalFragment needs it from this point on.
        this.emptyStateView = new EmptyView(getActivity(), listView);
        emptyStateView.setTitle(getString(R.string.nothing_found));
        emptyStateView.setSubtitle(getString(R.string.pull_for_scanning));
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Shows the empty view at once when the adapter starts with no rows.
        if (itemAdapter.countItems() == 0) {
            showEmptyState();
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String query = (String) itemAdapter.getItem(position);
        // The tapped name becomes both the track query and the new screen's title.
        replaceFragment(ListTracksFragment.newInstance(queryTracks(query), query, getItemsList(), null), true);
    }
}
