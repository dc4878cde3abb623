/*
 * Binds album rows from the alltracks table to a list, one row per album name grouped without
 * regard to case, optionally limited to the artist held by the owning fragment. queryCursor builds
 * the cursor with a substring filter. getView moves that single shared cursor to each row and
 * fills in the album, the artist and a cover loaded through the fragment's image loader. The dots
 * view carries its row position as a tag, so the adapter's own click handler knows which row was
 * tapped.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Adapters.CursorListAdapter;
import com.elvaza.StellioLite.Adapters.MenuActionListener;

class AlbumAdapter extends CursorListAdapter {

	/**
	 * Supplies the artist filter, the image loader and its display options; it is null only while
	 * the base constructor runs.
	 */
	private final AlbumFragment albumFragment;



	public AlbumAdapter(AlbumFragment fragment, Context context,	MenuActionListener listener, int menuId) {
		super(context, listener, menuId);
		albumFragment = fragment;
		// An empty query becomes the pattern "%%", which matches every non-null album.
		cursor = queryCursor("");
	}

	@Override
	public Cursor queryCursor(String query) {
		// The base constructor calls this before albumFragment is stored; the constructor above
		// then runs the first query.
		if (albumFragment == null)
			return null;
		if (albumFragment.artistName == null) {
			return DatabaseHelper.getInstance().database.rawQuery(
					"SELECT album,artist,album_id FROM alltracks GROUP BY album  COLLATE NOCASE HAVING album LIKE ? ORDER BY album COLLATE NOCASE ASC", new String[]{"%"+query+"%"});
		} else {
			// With an artist set, the artist must match exactly and albums named "<unknown>" are
			// left out.
			return DatabaseHelper.getInstance().database.rawQuery(
					"SELECT album,artist,album_id FROM alltracks WHERE artist = ? GROUP BY album  COLLATE NOCASE HAVING album LIKE ? AND album != ? ORDER BY album COLLATE NOCASE ASC", new String[]{albumFragment.artistName, "%"+query+"%", "<unknown>"});
		}
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		// Returns the album name from column 0, not a row object.
		return cursor.getString(0);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AlbumViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_album, parent, false);
			holder = new AlbumViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (AlbumViewHolder) view.getTag();
		}

		// Rows are recycled, so the background is reset on every bind; otherwise a reused view
		// would keep another row's highlight.
		if (pressedPosition == position)
			view.setBackgroundResource(R.drawable.track_selector_reverse);
		else
			view.setBackgroundDrawable(null);

		cursor.moveToPosition(position);
		final String album = cursor.getString(0);
		holder.artistView.setText(cursor.getString(1));
		holder.albumArtistView.setText(album);

		albumFragment.imageLoader.displayImage(
				AlbumArtFolders.getCoverUri(album, cursor.getLong(2)),
				holder.pictureView,
				albumFragment.displayOptions);

		holder.dotsView.setTag(position);
		holder.dotsView.setOnClickListener(this);

		return view;
	}

}
