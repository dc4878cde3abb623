/*
 * Lists artists from the alltracks table. A tap opens an AlbumFragment for the artist when they
 * have at least two known albums, and otherwise their tracks directly. The static
 * queryTracksByArtist serves this screen, its play and playlist menu, and AlbumFragment's artist
 * header. queryArtists builds the grouped, filtered artist cursor with track counts.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

public class ArtistFragment extends AbstractAlbumArtistFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter must exist before the base class inflates the view and later attaches
        // itemAdapter to the list.
        itemAdapter = new ArtistAdapter(getActivity(), this, R.menu.action_album_artist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String query = (String) itemAdapter.getItem(position);
        // The check matches the artist exactly, while queryTracksByArtist ignores case.
        if (hasMultipleAlbums(query))
            replaceFragment(AlbumFragment.newInstance(query), true);
        else
            replaceFragment(ListTracksFragment.newInstance(queryTracksByArtist(query, getActivity()), query, ItemsList.Artist, null), true);
    }

    /**
     * True when the alltracks rows for this artist, matched exactly and not case-insensitively,
     * hold at least two distinct albums other than "<unknown>". LIMIT 2 stops the query as soon as
     * that is known.
     */
    private boolean hasMultipleAlbums(String artist) {
        Cursor cursor = DatabaseHelper.getInstance().database.rawQuery("SELECT DISTINCT album FROM alltracks WHERE artist = ? AND album != ? LIMIT 2",
                new String[]{
                        artist, "<unknown>"
                });
        boolean two = cursor.getCount() > 1;
        cursor.close();
        return two;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.artists);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.icon_artists;
    }

    @Override
    protected ArrayList queryTracks(String query) {
        return queryTracksByArtist(query, getActivity());
    }

    @Override
    protected ItemsList getItemsList() {
        return ItemsList.Artist;
    }

    /**
     * Matches the artist without regard to case and orders by the Artist sort preference, which
     * returns null, so no ORDER BY, by default.
     */
    public static ArrayList queryTracksByArtist(String artistName, Context context) {
        SharedPreferences prefs = SettingsFragment.getPrefs(context);
        Cursor audioCursor = DatabaseHelper.getInstance().database.query("alltracks",
                DatabaseHelper.COLUMNS,
                AudioColumns.ARTIST + " COLLATE NOCASE = ?",
                new String[]{artistName},
                null,
                null,
                getSortOrder(prefs, ItemsList.Artist));
        ArrayList audiolist = Audio.fromCursor(audioCursor, prefs.getBoolean("sortArtist_check", false));
        audioCursor.close();
        return audiolist;
    }

    /**
     * Groups artists without regard to case, counts each group's tracks and keeps the groups whose
     * name contains the query. LIKE in SQLite ignores ASCII case. Example: "beat" matches "The
     * Beatles". An empty query becomes "%%" and keeps every non-null name.
     */
    public static Cursor queryArtists(String artistQuery) {
        String sql = "SELECT " + AudioColumns.ARTIST + ", " + "count(" + AudioColumns.ARTIST + ")"
                + " FROM " + "alltracks" + " GROUP BY " + AudioColumns.ARTIST
                + " COLLATE NOCASE HAVING " + AudioColumns.ARTIST + " LIKE ? " + "ORDER BY " + AudioColumns.ARTIST
                + " COLLATE NOCASE ASC";
        return DatabaseHelper.getInstance().database.rawQuery(sql, new String[]{
                "%" + artistQuery + "%"
        });
    }
}
