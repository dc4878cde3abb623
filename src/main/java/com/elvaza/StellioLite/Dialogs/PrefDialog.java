/*
 * Builds an AlertDialog from the arguments. The starting selection comes from the caller, while
 * the check box starts from the stored prefKey+"_check" value. Nothing is written until OK;
 * closing the dialog any other way drops both choices. After saving it asks MainActivity's
 * listScreen to reload, so the dialog needs a MainActivity as its host.
 */
package com.elvaza.StellioLite.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.MainActivity;

/**
 * Single choice (e.g. sort mode) plus one check box (e.g. reverse order). OK writes prefKey+"_pos"
 * and prefKey+"_check" to main_pref and reloads the visible list.
 */
public class PrefDialog extends DialogFragment {

	public static PrefDialog newInstance(int checkedItem, String[] items, String title, String prefKey, String checkboxLabel) {
		PrefDialog dialog = new PrefDialog();
		Bundle args = new Bundle();
		args.putInt("checked", checkedItem);
		args.putStringArray("items", items);
		args.putString("title", title);
		args.putString("pref_key", prefKey);
		args.putString("checkbox", checkboxLabel);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String prefKey = args.getString("pref_key");
		final SharedPreferences prefs = SettingsFragment.getPrefs(getActivity());
		// A one-element array serves as a holder the anonymous listeners can change, since a
		// captured local must be final.
		final int[] checked = {args.getInt("checked")};
		final CheckBox checkBox = new CheckBox(getActivity());
		checkBox.setText(args.getString("checkbox"));
		// The box reflects what is stored, not any argument; with nothing stored it starts
		// unticked.
		checkBox.setChecked(prefs.getBoolean(prefKey + "_check", false));
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setSingleChoiceItems(args.getStringArray("items"), checked[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checked[0] = which;
					}
				})
				.setView(checkBox)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes at once, so both values are stored before the reload call
						// that follows.
						prefs.edit().putInt(prefKey + "_pos", checked[0])
								.putBoolean(prefKey + "_check", checkBox.isChecked()).commit();
						((MainActivity) getActivity()).listScreen.onStateChanged(false);
					}
				})
				.create();
	}
}
