package com.elvaza.StellioLite.Dialogs;

/**
 * Receives the folder picked in FoldersChooserDialog with the request code the dialog was made
 * with.
 */
public interface ColorFilterListener {
	void onFolderChosen(String path, int requestCode);
}
