/*
 * Draws the folder browser's mixed list from state that FoldersFragment owns: its subDirs array,
 * tracks list, folderCache, row layout params and image loader. Positions below subDirs.length are
 * folders and the rest index tracks after subtracting that length, so countItems, showMenu and
 * getView all rely on the same split. setPlayingPath does not redraw anything; rows pick up the
 * new path on their next bind.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.Adapters.BaseMenuAdapter;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

import java.io.File;

/**
 * Rows of the folder browser: the fragment's subDirs first (name, track count, cover), then its
 * tracks, where the row whose path is playingPath is highlighted.
 */
class FoldersAdapter extends BaseMenuAdapter {
	private final FoldersFragment fragment;
	private final String tracksLabel;
	private String playingPath;

	public FoldersAdapter(FoldersFragment fragment, String playingPath) {
		super(fragment.getActivity(), fragment, R.menu.action_folder);
		this.fragment = fragment;
		this.playingPath = playingPath;
		// The label is read once here, so binding a folder row needs no resource lookup.
		tracksLabel = fragment.getString(R.string.tracks);
	}

	public void setPlayingPath(String playingPath) {
		this.playingPath = playingPath;
	}

	@Override
	public int countItems() {
		// For example 3 subfolders and 10 tracks give 13 rows: positions 0 to 2 are folders and 3
		// to 12 are tracks.
		return fragment.subDirs.length + fragment.tracks.size();
	}

	@Override
	public void showMenu(int position, View clickedButton) {
		// Folder rows and track rows have their own menus.
		menuRes = position < fragment.subDirs.length ? R.menu.action_folder : R.menu.action_folder_track;
		super.showMenu(position, clickedButton);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.item_file, parent, false);
		TextView title = (TextView) view.findViewById(R.id.textTitle);
		TextView subtitle = (TextView) view.findViewById(R.id.textSubTitle);
		ImageView picture = (ImageView) view.findViewById(R.id.imagePicture);
		ImageView dots = (ImageView) view.findViewById(R.id.imageDots);
		View row = view.findViewById(R.id.linearItemTrack);
		// The tag carries this row's position to the click handler shared by every dots button; it
		// is set on every bind because recycled views move between positions.
		dots.setTag(position);
		dots.setOnClickListener(this);

		boolean playing = false;
		if (position < fragment.subDirs.length) {
			File dir = fragment.subDirs[position];
			FolderInfo info = (FolderInfo) fragment.folderCache.get(dir);
			// Folder and track rows share the item_file layout but take their own params from the
			// fragment; each row gets a new params object built from them.
			view.setLayoutParams(new AbsListView.LayoutParams(fragment.folderLayoutParams));
			title.setText(dir.getName());
			// A folder not yet in folderCache shows 0 tracks and hands a null cover URI to the
			// image loader.
			subtitle.setText(tracksLabel + ": " + (info == null ? 0 : info.trackCount));
			fragment.imageLoader.displayImage(info == null ? null : info.coverUri, picture, fragment.displayOptions);
		} else {
			// For example with 3 subfolders, position 5 reads tracks index 2.
			Audio audio = (Audio) fragment.tracks.get(position - fragment.subDirs.length);
			view.setLayoutParams(new AbsListView.LayoutParams(fragment.fileLayoutParams));
			// A recycled folder row may still be loading its cover into this image.
			fragment.imageLoader.cancelDisplayTask(picture);
			title.setText(audio.getTitle());
			subtitle.setText(audio.getArtist());
			// Tracks match the playing one by path alone; a null playingPath matches no row.
			playing = audio.getPath().equals(playingPath);
			// The playing row shows icon_play while PlayingService.playing is true and list_pause
			// otherwise; other tracks show icon_music.
			picture.setImageResource(playing ? (PlayingService.playing ? R.drawable.icon_play : R.drawable.list_pause) : R.drawable.icon_music);
		}

		// A pressed row wins over the playing highlight, and every branch sets a background so a
		// recycled row never keeps an old one.
		if (pressedPosition == position) {
			row.setBackgroundResource(R.drawable.track_selector_reverse);
		} else if (playing) {
			// The playing row's selector is tinted with PlaybackFragment's current color filter.
			Drawable selectorDrawable = context.getResources().getDrawable(R.drawable.tracks_selector);
			selectorDrawable.setColorFilter(PlaybackFragment.currentColorFilter);
			row.setBackgroundDrawable(selectorDrawable);
		} else {
			row.setBackgroundDrawable(null);
		}
		return view;
	}
}
