/*
 * Caches the name, track-count and dots views of an artist row, so getView looks them up only when
 * a row is first inflated.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

class ArtistViewHolder {
	public final TextView nameView;
	public final TextView tracksCountView;
	public final ImageView dotsView;

	public ArtistViewHolder(View view) {
		nameView = (TextView) view.findViewById(R.id.textAlbumArtist);
		tracksCountView = (TextView) view.findViewById(R.id.textCountTracks);
		dotsView = (ImageView) view.findViewById(R.id.imageDots);
	}
}
