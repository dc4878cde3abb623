/*
 * newInstance stores the track and the flag in the arguments; onCreateView shows "artist – title"
 * and puts the same text into the editable field, and the Share button builds the intent from the
 * track and the field's text. The field is filled even when hidden, so without the lyric option
 * the words sent are just the name. The dialog closes whether or not the chooser could be started.
 */
package com.elvaza.StellioLite.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.Toaster;

import java.io.File;

/**
 * Shares a track with ACTION_SEND: the file itself for a local track, "artist – title" and its
 * link for a VK one. With showLyricDialog the words sent along can be edited first.
 */
public class ShareDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Source of the text sent, read in onClick whether or not it is visible.
	 */
	private EditText lyricField;

	public static ShareDialog newInstance(Audio audio, boolean showLyricDialog) {
		ShareDialog dialog = new ShareDialog();
		Bundle args = new Bundle();
		args.putParcelable("audio", audio);
		args.putBoolean("lyric", showLyricDialog);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Audio audio = getArguments().getParcelable("audio");
		// String concatenation turns a null artist or title into "null", e.g. "null – Song".
		String name = audio.getArtist() + " – " + audio.getTitle();
		((TextView) v.findViewById(R.id.textTitle)).setText(name);
		lyricField = (EditText) v.findViewById(R.id.editShareText);
		lyricField.setText(name);
		lyricField.setVisibility(getArguments().getBoolean("lyric") ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.buttonShare).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		Audio audio = getArguments().getParcelable("audio");
		String text = lyricField.getText().toString();
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (audio.isVk()) {
			intent.setType("text/plain");
			// A VK track has no file to attach, so its stream URL follows the text on a new line.
			intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + audio.getUrl());
		} else {
			intent.setType("audio/*");
			// A local track is attached as a file Uri built from its path, with the text
			// alongside.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(audio.getPath())));
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		// The subject is always the track name from the track itself, not the edited text.
		intent.putExtra(Intent.EXTRA_SUBJECT, audio.getArtist() + " – " + audio.getTitle());
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.share_track)));
		} catch (ActivityNotFoundException e) {
			Toaster.show(R.string.fnct_not_available, getActivity());
		}
		// Runs after both outcomes, so the dialog never stays open after a Share tap.
		dismiss();
	}
}
