/*
 * Name-entry dialog shared by five modes chosen by the "title" argument: 1 new playlist, 2 edit
 * playlist, 3 new preset, 4 new folder, 5 edit folder. Modes 1–3 show a count, and modes 4–5
 * prefill the field from "init_title". The caller must supply a PlaylistNameListener through
 * setValidator before the user saves; it rejects taken names and receives the accepted name.
 * Tapping the right icon starts voice input, and its answer comes back through onActivityResult
 * under request code 364. Saving goes through saveName from the button or the keyboard action.
 */
package com.elvaza.StellioLite.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.IntentHelper;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.ClickDrawEditText;

import java.util.List;

public class NewPlaylistDialog extends DialogFragment implements View.OnClickListener{

	private ClickDrawEditText nameField;
	/**
	 * A plain field, not kept in the arguments, so a recreated instance has none until
	 * setValidator is called again; saveName dereferences it without a check.
	 */
	private PlaylistNameListener validator;
	private TextView wrongNameText;

	/**
	 * For modes 1–3; no "init_title" is stored, so modes 4 and 5 would set the field to null.
	 */
	public static NewPlaylistDialog newInstanceWithCount(int type, int count){
		NewPlaylistDialog fragment = new NewPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("title", type);
		bundle.putInt("count", count);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * For modes 4 and 5; no count is stored, so modes 1–3 would read 0.
	 */
	public static NewPlaylistDialog newInstanceWithInitTitle(int type, String title) {
		NewPlaylistDialog fragment = new NewPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("title", type);
		bundle.putString("init_title", title);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		int targetWidth = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
		final int screenWidth = getScreenWidth(getActivity());
		// A target wider than or equal to the screen, e.g. 400 px on a 360 px screen, makes the
		// dialog fill the width.
		if(targetWidth >= screenWidth){
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			params.width = targetWidth;
		}
		window.setAttributes(params);
	}

	public void setValidator(PlaylistNameListener validator) {
		this.validator = validator;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_new_playlist, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Button save = (Button) view.findViewById(R.id.buttonSaveNewDialog);
		save.setOnClickListener(this);

		TextView titleText = (TextView) view.findViewById(R.id.textTitle);
		TextView countText = (TextView) view.findViewById(R.id.textCount);
		TextView enterTextPlaylist = (TextView) view.findViewById(R.id.textSubTitle);
		nameField = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
		Drawable recDrawable = getResources().getDrawable(R.drawable.voice);
		// Dimmed right-hand microphone icon, placed on the field by every recognised mode.
		recDrawable.setAlpha(80);

		// A value outside 1–5 matches no case and keeps the layout's texts with no icons.
		switch (getArguments().getInt("title")) {

		case 1:
			// The number is appended directly to the label, e.g. the label followed by 7 for seven
			// playlists.
			countText.setText(getString(R.string.playlists_count) + getArguments().getInt("count"));
			titleText.setText(getString(R.string.new_playlist));
			nameField.setHint(R.string.my_playlist);
			enterTextPlaylist.setText(getString(R.string.name_playlist));
			Drawable playlist = getResources().getDrawable(R.drawable.icon_playlist);
			// mutate gives this drawable its own state, so the alpha does not change other uses of
			// the same icon.
			playlist.mutate().setAlpha(70);
			nameField.setCompoundDrawablesWithIntrinsicBounds(playlist, null, recDrawable, null);
			break;
		case 2:
			countText.setText(getString(R.string.playlists_count) + getArguments().getInt("count"));
			titleText.setText(getString(R.string.edit_playlist));
			nameField.setHint(R.string.my_playlist);
			enterTextPlaylist.setText(getString(R.string.name_playlist));
			Drawable drawable = getResources().getDrawable(R.drawable.icon_playlist);
			drawable.mutate().setAlpha(70);
			nameField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, recDrawable, null);
			break;
		case 3:
			countText.setText(getString(R.string.presets_count) + getArguments().getInt("count"));
			titleText.setText(getString(R.string.new_preset));
			nameField.setHint(R.string.my_preset);
			enterTextPlaylist.setText(getString(R.string.name_preset));
			Drawable presetDrawable = getResources().getDrawable(R.drawable.icon_playlist);
			presetDrawable.mutate().setAlpha(70);
			nameField.setCompoundDrawablesWithIntrinsicBounds(presetDrawable, null, recDrawable, null);
			break;
			case 4: {
				countText.setVisibility(View.INVISIBLE);
				titleText.setText(getString(R.string.new_folder));
				nameField.setHint(R.string.my_folder);
				enterTextPlaylist.setText(getString(R.string.name_folder));
				nameField.setText(getArguments().getString("init_title"));
				Drawable folderDrawable = getResources().getDrawable(R.drawable.icon_folder);
				folderDrawable.mutate().setAlpha(70);
				nameField.setCompoundDrawablesWithIntrinsicBounds(folderDrawable, null, recDrawable, null);
				break;
			}
			case 5: {
				countText.setVisibility(View.INVISIBLE);
				titleText.setText(getString(R.string.edit_folder));
				nameField.setHint(R.string.my_folder);
				nameField.setText(getArguments().getString("init_title"));
				enterTextPlaylist.setText(getString(R.string.name_folder));
				Drawable folderDrawable = getResources().getDrawable(R.drawable.icon_folder);
				folderDrawable.mutate().setAlpha(70);
				nameField.setCompoundDrawablesWithIntrinsicBounds(folderDrawable, null, recDrawable, null);
				break;
			}
		}


		wrongNameText = (TextView) view.findViewById(R.id.textDialogWrongName);
		wrongNameText.setVisibility(View.INVISIBLE);

		nameField.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
			@Override
			public void onDrawableClick(DrawablePosition target) {
				switch (target) {
				case RIGHT:
					// The right drawable starts voice input for the name
					try {
						// Request code 364 is the one onActivityResult checks; any exception here,
						// such as having no speech recognizer, shows a toast instead.
						startActivityForResult(IntentHelper.createVoiceIntent("Say something..."), 364);
					} catch (Exception e) {
						Toaster.show(R.string.fnct_not_available, getActivity());
					}
				default:
					break;
				}
			}
		});

		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
					saveName();
					handled = true;
				}
				return handled;
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the voice request is used; the first recognised phrase
		// replaces the field, and an empty list leaves it unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == 364) {
			List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (result.size() > 0)
				nameField.setText(result.get(0));
		} 
	}

	/**
	 * Checks run in order: the typed name is tested as taken first, then an empty field falls back
	 * to the hint, then 1–2 characters are refused. For example "ab" that is not taken asks for
	 * more symbols, while "Rock" is accepted. An accepted name dismisses the dialog before it is
	 * passed to createPlaylist.
	 */
	final void saveName() {
		String name = nameField.getText().toString();
		if (validator.isNameTaken(name)) {
			wrongNameText.setVisibility(View.VISIBLE);
			wrongNameText.setText(getString(R.string.playlist_already_exist));
		} else if (name.length() == 0) {
			// An empty field falls back to the hint as the name
			name = nameField.getHint().toString();
			if (validator.isNameTaken(name)) {
				wrongNameText.setVisibility(View.VISIBLE);
				wrongNameText.setText(getString(R.string.playlist_already_exist));
			} else {
				dismiss();
				validator.createPlaylist(name);
			}
		} else if (name.length() < 3) {
			wrongNameText.setVisibility(View.VISIBLE);
			wrongNameText.setText(getString(R.string.enter_more_symbols));
		} else {
			dismiss();
			validator.createPlaylist(name);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the save button is wired to this listener.
		switch (v.getId()) {
		case R.id.buttonSaveNewDialog:
			saveName();
			break;
		}
	}

}
