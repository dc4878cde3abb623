/*
 * Builds a folder browser: onCreateView works out the start folder, showFolder fills the adapter
 * and records currentFolder, and a tap either moves through the folders, opens a NewPlaylistDialog
 * to name a new folder, or reports currentFolder and closes. The dialog is also the
 * PlaylistNameListener of that child name dialog, so it checks names against the shown folder and
 * makes the folder. currentFolder is saved with the instance state and wins over the path argument
 * when the view is rebuilt.
 */
package com.elvaza.StellioLite.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses folders from the preselected one; "Choose" hands the shown folder to the listener with
 * the request code. With allowCreate a new folder can be made inside the shown one.
 */
public class FoldersChooserDialog extends DialogFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PlaylistNameListener {

	/**
	 * Not kept in the arguments, so after a recreation it stays null until setListener is called
	 * again; Choose then only closes the dialog.
	 */
	private FolderChosenListener listener;
	/**
	 * Set only by showFolder; onSaveInstanceState reads it, so it is valid only once onCreateView
	 * has run.
	 */
	private File currentFolder;
	private TextView pathText;
	private ArrayAdapter<String> adapter;

	public static FoldersChooserDialog newInstance(int requestCode, String path, boolean allowCreate) {
		FoldersChooserDialog dialog = new FoldersChooserDialog();
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putString("path", path);
		args.putBoolean("allow_create", allowCreate);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(FolderChosenListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_folders_chooser, container, false);
		pathText = (TextView) v.findViewById(R.id.textPath);
		ListView list = (ListView) v.findViewById(R.id.listFolders);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		v.findViewById(R.id.buttonChoose).setOnClickListener(this);
		View create = v.findViewById(R.id.buttonCreateFolder);
		create.setOnClickListener(this);
		create.setVisibility(getArguments().getBoolean("allow_create") ? View.VISIBLE : View.GONE);
		// A saved "current" path comes first, so a rotation keeps the folder the user had browsed
		// to, not the one passed to newInstance.
		String path = savedInstanceState != null ? savedInstanceState.getString("current") : getArguments().getString("path");
		File folder = path == null ? null : new File(path);
		// Climbs to the nearest existing directory, e.g. a file path "/sdcard/Music/a.mp3" opens
		// "/sdcard/Music"; when nothing on the chain is a directory the loop ends at null and "/"
		// is shown.
		while (folder != null && !folder.isDirectory()) {
			folder = folder.getParentFile();
		}
		// A name dialog brought back by the child fragment manager after a recreation has lost its
		// validator, so it is attached again here.
		NewPlaylistDialog nameDialog = (NewPlaylistDialog) getChildFragmentManager().findFragmentByTag("NewPlaylistDialog");
		if (nameDialog != null) {
			nameDialog.setValidator(this);
		}
		showFolder(folder == null ? new File("/") : folder);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current", currentFolder.getAbsolutePath());
	}

	/**
	 * Lists ".." (when there is a parent) and the sub-folders in name order.
	 */
	private void showFolder(File folder) {
		currentFolder = folder;
		pathText.setText(folder.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null for a folder that can't be read; the list then holds only "..".
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
		}
		// Sorting happens before ".." is inserted, so ".." always stays at the top.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		// The root has no parent, so it gets no ".." row.
		if (folder.getParentFile() != null) {
			names.add(0, "..");
		}
		adapter.clear();
		adapter.addAll(names);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = adapter.getItem(position);
		// Every other row is a sub-folder name, resolved against currentFolder.
		showFolder("..".equals(name) ? currentFolder.getParentFile() : new File(currentFolder, name));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonCreateFolder) {
			// The name typed in the child dialog comes back through isNameTaken and createPlaylist
			// below.
			NewPlaylistDialog nameDialog = NewPlaylistDialog.newInstanceWithInitTitle(4, "");
			nameDialog.setValidator(this);
			nameDialog.show(getChildFragmentManager(), "NewPlaylistDialog");
		} else {
			// Only the create button and Choose send clicks here, so this branch is Choose.
			if (listener != null) {
				listener.onFolderChosen(currentFolder.getAbsolutePath(), getArguments().getInt("request_code"));
			}
			dismiss();
		}
	}

	@Override
	public boolean isNameTaken(String name) {
		// exists matches plain files as well as folders, so the name of an existing file counts as
		// taken too.
		return new File(currentFolder, name).exists();
	}

	/**
	 * Makes the new folder and opens it; when it can't be made the list stays as it is.
	 */
	@Override
	public void createPlaylist(String name) {
		File folder = new File(currentFolder, name);
		// mkdirs also makes any missing parents, so a name such as "a/b" creates two levels and
		// then opens "b".
		if (folder.mkdirs()) {
			showFolder(folder);
		} else {
			Toaster.show(R.string.error, getActivity());
		}
	}
}
