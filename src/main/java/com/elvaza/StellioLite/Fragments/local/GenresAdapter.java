package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.database.Cursor;

import com.elvaza.StellioLite.Adapters.MenuActionListener;

/**
 * Lists genres with their track counts in artist rows, using the rows from
 * GenresFragment.queryComposers.
 */
class GenresAdapter extends ArtistAdapter {

	public GenresAdapter(Context context, MenuActionListener listener, int menuId) {
		super(context, listener, menuId);
	}

	@Override
	public Cursor queryCursor(String query) {
		return GenresFragment.queryComposers(query);
	}
}
