/*
 * The caller builds it with newInstance, attaches an IndexSelectListener, and can read getPrefKey
 * to learn which preference the box sets. Both buttons close the dialog, but only the confirm
 * button can write the preference and notify the listener.
 */
package com.elvaza.StellioLite.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.R;

/**
 * Confirmation with a "don't ask again" box. On confirm the ticked box writes prefKey=true into
 * main_pref and the listener gets the index given to newInstance.
 */
public class SureDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Not kept across a recreation; while null, confirming still writes the preference but reports
	 * no index.
	 */
	private IndexSelectListener listener;
	private CheckBox noAskBox;

	public static SureDialog newInstance(String prefKey, String message, int index) {
		SureDialog dialog = new SureDialog();
		Bundle args = new Bundle();
		args.putString("pref_key", prefKey);
		args.putString("message", message);
		args.putInt("index", index);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(IndexSelectListener listener) {
		this.listener = listener;
	}

	public String getPrefKey() {
		return getArguments().getString("pref_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_sure, container, false);
		((TextView) v.findViewById(R.id.textMessage)).setText(getArguments().getString("message"));
		noAskBox = (CheckBox) v.findViewById(R.id.checkNoAsk);
		v.findViewById(R.id.buttonSure).setOnClickListener(this);
		v.findViewById(R.id.buttonCancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSure) {
			// Only true is ever written; an unticked box leaves any stored value as it is, so this
			// dialog never turns the setting back off.
			if (noAskBox.isChecked()) {
				SettingsFragment.getPrefs(getActivity()).edit().putBoolean(getPrefKey(), true).commit();
			}
			if (listener != null) {
				// The index passed to newInstance comes back unchanged, so one listener can tell
				// which action was confirmed.
				listener.onIndexSelected(getArguments().getInt("index"));
			}
		}
		dismiss();
	}
}
