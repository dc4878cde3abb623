/*
 * Lists the dialog's playlistNames array as plain text rows, one per name. The array is read from
 * the ToPlaylistDialog on every call, so the count and the rows follow whatever array the dialog
 * holds at that moment.
 */
package com.elvaza.StellioLite.Dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

class PlaylistNameAdapter extends BaseAdapter {
	final ToPlaylistDialog dialog;
	private final LayoutInflater inflater;

	public PlaylistNameAdapter(ToPlaylistDialog dialog) {
		this.dialog = dialog;
		// The inflater comes from the dialog's activity, so the dialog must be attached when this
		// adapter is built.
		inflater = dialog.getActivity().getLayoutInflater();
	}

	@Override
	public int getCount() {
		return dialog.playlistNames.length;
	}

	@Override
	public Object getItem(int position) {
		return dialog.playlistNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_playlist_not_dots, parent, false);
		TextView textItem = (TextView) view.findViewById(R.id.textItem);
		textItem.setText(dialog.playlistNames[position]);
		return view;
	}
}
