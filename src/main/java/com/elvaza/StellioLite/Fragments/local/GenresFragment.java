/*
 * Genre screen built on the shared album and artist fragment, where genres are read from the
 * composer column of alltracks. queryComposers lists each genre with its track count. A chosen
 * genre's tracks come from loadTracksByComposer, which queryTracks calls.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

public class GenresFragment extends AbstractAlbumArtistFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		itemAdapter = new GenresAdapter(getActivity(), this, R.menu.action_album_artist);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// genres are kept in the composer column
	static public ArrayList loadTracksByComposer(String composer, Context context){
		SharedPreferences prefs = SettingsFragment.getPrefs(context);
		// COLLATE NOCASE lets "rock" match tracks tagged "Rock", and the order comes from the
		// saved sort setting for genres.
		Cursor cursor = DatabaseHelper.getInstance().database.query("alltracks", DatabaseHelper.COLUMNS, "composer COLLATE NOCASE = ? ",
				new String[]{composer}, null, null, getSortOrder(prefs,ItemsList.Genre));
		// The "sortGenre_check" preference, false when unset, is passed to the conversion along
		// with the cursor.
		ArrayList list = Audio.fromCursor(cursor, prefs.getBoolean("sortGenre_check",false));
		// Closed once the rows are copied into the list, which no longer needs the cursor.
		cursor.close();
		return list;
	}

	@Override
	protected ArrayList queryTracks(String composer) {
		return loadTracksByComposer(composer, getActivity());
	}



	@Override
	protected ItemsList getItemsList() {
		return ItemsList.Genre;
	}

	@Override
	protected String getTitle() {
		return getResources().getString(R.string.genres);
	}

	@Override
	protected int getIconResId() {
		return R.drawable.icon_genres;
	}

	public static Cursor queryComposers(String query) {
		// Groups ignore case, so "Rock" and "rock" form one row whose count covers both; the
		// search text may match anywhere in the name.
		return DatabaseHelper.getInstance().database.rawQuery(
				"SELECT composer, count(composer) FROM alltracks GROUP BY composer COLLATE NOCASE HAVING composer LIKE ? ORDER BY composer COLLATE NOCASE ASC", new String[]{"%"+query+"%"});
	}
}
