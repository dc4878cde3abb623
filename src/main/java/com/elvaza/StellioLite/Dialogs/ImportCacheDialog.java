/*
 * Shows a title-less confirmation whose one wired button asks the host MainActivity to import from
 * the configured folder, then closes.
 */
package com.elvaza.StellioLite.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.StringUtils;

/**
 * Confirms importing the folder named by StringUtils.getImportFolder(); the host must be MainActivity.
 */
public class ImportCacheDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_import_cache, container, false);
		// This is the only view given the listener, so onClick does not need to check which view
		// was clicked.
		v.findViewById(R.id.buttonSure).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		((MainActivity) getActivity()).importFromFolder(StringUtils.getImportFolder());
		// Runs after importFromFolder returns, so the dialog closes only once that call has handed
		// off its work.
		dismiss();
	}

}
