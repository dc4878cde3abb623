package com.elvaza.StellioLite.Dialogs;

/**
 * Receives the folder picked in FoldersChooserDialog with the request code the dialog was made
 * with.
 */
public interface FolderChosenListener {
	void onFolderChosen(String path, int requestCode);
}
