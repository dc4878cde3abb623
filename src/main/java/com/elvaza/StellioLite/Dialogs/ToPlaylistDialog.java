/*
 * onCreateDialog loads the playlist names from DatabaseHelper and shows them below a header row. A
 * tap on the header opens a NewPlaylistDialog that uses this dialog to check and take the name; a
 * tap on a playlist adds the tracks and closes. createPlaylist makes the playlist before adding
 * the tracks, so the tracks go to the new one.
 */
package com.elvaza.StellioLite.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.R;

import java.util.ArrayList;

/**
 * Lists the database playlists under a "new playlist" row and appends the "tracks" argument, in
 * order, to the playlist chosen or created.
 */
public class ToPlaylistDialog extends DialogFragment implements AdapterView.OnItemClickListener, PlaylistNameListener {
	/**
	 * A snapshot taken in onCreateDialog; row positions index into it after the header.
	 */
	String[] playlistNames;

	public static ToPlaylistDialog newInstance(ArrayList tracks) {
		ToPlaylistDialog dialog = new ToPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tracks", tracks);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		playlistNames = DatabaseHelper.getInstance().getPlaylistNames();
		// After a recreation the name dialog is found again without its validator.
		NewPlaylistDialog nameDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
		if (nameDialog != null)
			nameDialog.setValidator(this);
		ListView listView = new ListView(getActivity());
		View newRow = getActivity().getLayoutInflater().inflate(R.layout.item_playlist_not_dots, listView, false);
		((TextView) newRow.findViewById(R.id.textItem)).setText(getString(R.string.new_playlist));
		listView.addHeaderView(newRow);
		listView.setAdapter(new PlaylistNameAdapter(this));
		listView.setOnItemClickListener(this);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.Playlists).setView(listView).create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is the "new playlist" row; the playlists follow it.
		if (position == 0) {
			// The name dialog is given the number of existing playlists along with the request
			// code.
			NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(1, playlistNames.length);
			dialog.setValidator(this);
			dialog.show(getFragmentManager(), "NewPlaylistDialog");
		} else {
			// The header shifts rows by one, e.g. position 3 adds to playlistNames[2].
			addTracks(playlistNames[position - 1]);
			dismiss();
		}
	}

	private void addTracks(String name) {
		DatabaseHelper.getInstance().addTracksToPlaylist(name, getArguments().getParcelableArrayList("tracks"));
	}

	@Override
	public boolean isNameTaken(String name) {
		// Playlist files count too, as in PlaylistFragment.isNameTaken.
		for (String playlistName : DatabaseHelper.getInstance().getPlaylistNames(true)) {
			// An exact, case-sensitive match: "Rock" does not block "rock".
			if (playlistName.equals(name))
				return true;
		}
		return false;
	}

	@Override
	public void createPlaylist(String name) {
		// The playlist must exist before addTracks can add to it by name.
		DatabaseHelper.getInstance().addPlaylist(name);
		addTracks(name);
		dismiss();
	}
}
