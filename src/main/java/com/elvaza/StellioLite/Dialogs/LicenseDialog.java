/*
 * Shows one of two raw text resources in a title-less dialog, chosen by the "type" argument: the
 * license text for type 1, the privacy policy otherwise. readRawText loads the whole resource into
 * memory and turns it into a string for the TextView.
 */
package com.elvaza.StellioLite.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseDialog extends DialogFragment {

	/**
	 * Store the type in the arguments so a recreated dialog shows the same text.
	 */
	public static LicenseDialog newInstance(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		LicenseDialog fragment = new LicenseDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View fragment = inflater.inflate(R.layout.license, container, false);
		TextView license = (TextView) fragment.findViewById(R.id.textLicense);
		TextView title = (TextView) fragment.findViewById(R.id.textTitle);

		int type = getArguments().getInt("type");
		// Any value other than 1, such as 0 or 2, shows the privacy policy.
		if (type == 1) {
			license.setText(readRawText(getActivity(), R.raw.license));
			title.setText(R.string.Licenses);
		} else {
			license.setText(readRawText(getActivity(), R.raw.policy));
			title.setText(R.string.privacy);
		}
		return fragment;
	}

	/**
	 * Static, so any caller with a Context can load a raw resource as text.
	 */
	public static String readRawText(Context c, int resId) {
		InputStream inputStream = c.getResources().openRawResource(resId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		String text = null;
		try {
			// Reads one byte per call until read returns -1 at end of stream.
			for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
				byteArrayOutputStream.write(i);
			}
			inputStream.close();
		} catch (IOException e) {
			// On a read error the result is null, which the TextView shows as empty.
			return text;
		}
		// Bytes are decoded with the platform default charset.
		text = byteArrayOutputStream.toString();
		return text;
	}

}
