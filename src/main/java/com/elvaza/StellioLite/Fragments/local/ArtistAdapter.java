/*
 * Binds one row per artist from the cursor returned by ArtistFragment.queryArtists, showing the
 * name from column 0 and a track count from column 1. Row highlighting, view recycling and the
 * dots tag follow the same pattern as the album adapter.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Adapters.CursorListAdapter;
import com.elvaza.StellioLite.Adapters.MenuActionListener;

class ArtistAdapter extends CursorListAdapter
		implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private final String tracksLabel;

	public ArtistAdapter(Context context, MenuActionListener listener, int menuId) {
		super(context, listener, menuId);
		// Read once here rather than on every bind.
		tracksLabel = context.getResources().getString(R.string.tracks);
	}

	@Override
	public Cursor queryCursor(String query) {
		return ArtistFragment.queryArtists(query);
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(0);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ArtistViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_artist, parent, false);
			holder = new ArtistViewHolder(view);
			view.setTag(holder);

		} else {
			holder = (ArtistViewHolder) view.getTag();
		}

		if (pressedPosition == position)
			view.setBackgroundResource(R.drawable.track_selector_reverse);
		else
			view.setBackgroundDrawable(null);

		cursor.moveToPosition(position);

		holder.nameView.setText(cursor.getString(0));
		int tracksCount = cursor.getInt(1);
		// A count of 12 shows as the tracks label followed by ": 12".
		holder.tracksCountView.setText(tracksLabel + ": " + tracksCount);

		// The position tag lets the adapter's click handler tell which row's dots were tapped.
		holder.dotsView.setTag(position);
		holder.dotsView.setOnClickListener(this);
		return view;
	}
}
