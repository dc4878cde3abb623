/*
 * Shows each album of an ItemListAdapter list as one row that holds only the album's title, using
 * the playlist row layout without the dots control.
 */
package com.elvaza.StellioLite.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.StellioLite.Adapters.ItemListAdapter;
import com.elvaza.StellioLite.Datas.AudioAlbum;
import com.elvaza.StellioLite.R;

import java.util.ArrayList;

class AlbumTitleAdapter extends ItemListAdapter {

	public AlbumTitleAdapter(Context context, ArrayList items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_playlist_not_dots, parent, false);
		// Every item must be an AudioAlbum; any other type makes this cast throw a
		// ClassCastException.
		final AudioAlbum item = (AudioAlbum) getItemAt(position);
		TextView textItem = (TextView) view.findViewById(R.id.textItem);
		textItem.setText(item.title);
		return view;
	}
}
