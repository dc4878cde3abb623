package com.elvaza.StellioLite.Dialogs;

/**
 * Checks and takes the name typed into NewPlaylistDialog.
 */
public interface PlaylistNameListener {
	boolean isNameTaken(String name);

	void createPlaylist(String name);
}
