/*
 * Keeps a snapshot of the playlists table that filter rebuilds: the constructor loads every
 * playlist through an empty query, and each later filter replaces the list and notifies the view.
 * Rows show the name, the path for file playlists, and a dots button whose tag is the row
 * position, passed to the menu listener.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.Adapters.BaseMenuAdapter;
import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.R;

import java.util.ArrayList;

/**
 * Rows of the Playlists screen: the playlists kept in the database and the playlist files found by
 * the scan, read again from the database on every filter.
 */
class PlaylistAdapter extends BaseMenuAdapter {
	/**
	 * Holds PlaylistItem objects, indexed by row position in getPlaylist and getView.
	 */
	private final ArrayList playlists = new ArrayList();

	public PlaylistAdapter(Context context, MenuActionListener listener, int menuRes) {
		super(context, listener, menuRes);
		// An empty query becomes the pattern "%%", which matches every non-null name.
		filter("");
	}

	public void filter(String query) {
		playlists.clear();
		// The query goes in as a bound argument, but % and _ inside it still act as LIKE
		// wildcards, so "a_b" also matches "axb"; SQLite's LIKE ignores ASCII case, and the ORDER
		// BY sorts without case as well.
		Cursor cursor = DatabaseHelper.getInstance().database.rawQuery(
				"SELECT name, type, path FROM playlists WHERE name LIKE ? ORDER BY name COLLATE NOCASE", new String[]{"%" + query + "%"});
		while (cursor.moveToNext()) {
			PlaylistItem item = new PlaylistItem();
			item.name = cursor.getString(0);
			item.type = cursor.getInt(1);
			item.path = cursor.getString(2);
			playlists.add(item);
		}
		// The cursor is closed before notifying, once all rows have been copied into PlaylistItem
		// objects.
		cursor.close();
		// Without this the list would keep showing the rows it had before the filter.
		notifyDataSetChanged();
	}

	public PlaylistItem getPlaylist(int position) {
		return (PlaylistItem) playlists.get(position);
	}

	public void setLoading(boolean loading) {
		setHidden(loading);
	}

	@Override
	public int countItems() {
		return playlists.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.item_file, parent, false);
		PlaylistItem item = getPlaylist(position);
		((TextView) view.findViewById(R.id.textTitle)).setText(item.name);
		// A playlist file shows where it lies.
		((TextView) view.findViewById(R.id.textSubTitle)).setText(item.type == 1 ? "" : item.path);
		((ImageView) view.findViewById(R.id.imagePicture)).setImageResource(R.drawable.icon_playlist);
		ImageView dots = (ImageView) view.findViewById(R.id.imageDots);
		// The tag carries the position to the click handler; it is reset on every bind because
		// views are recycled.
		dots.setTag(position);
		dots.setOnClickListener(this);
		// Both branches set the background, so a recycled row does not keep the pressed look.
		if (pressedPosition == position)
			view.setBackgroundResource(R.drawable.track_selector_reverse);
		else
			view.setBackgroundDrawable(null);
		return view;
	}
}
