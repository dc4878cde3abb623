/*
 * Holds the four child views of an album row, found once when the row is inflated, so recycled
 * rows are rebound without searching the layout again.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

class AlbumViewHolder {
	public final ImageView pictureView;
	public final TextView albumArtistView;
	public final TextView artistView;
	public final ImageView dotsView;

	public AlbumViewHolder(View view) {
		pictureView = (ImageView) view.findViewById(R.id.imageSongPicture);
		albumArtistView = (TextView) view.findViewById(R.id.textAlbumArtist);
		artistView = (TextView) view.findViewById(R.id.textOnlyArtist);
		dotsView = (ImageView) view.findViewById(R.id.imageDots);
	}
}
