/*
 * Binds local track rows, each showing an Audio's artist and title, a dots button wired to
 * BaseMenuAdapter's popup menu, and an icon. A row counts as playing only when its position equals
 * playingIndex and its URL also equals playingKey, so the same track elsewhere in the list is not
 * marked. The playing row gets a play or pause icon and a selector tinted with PlaybackFragment's
 * current colour filter. While a menu is open for a row, the pressed selector takes the place of
 * the playing one.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

import java.util.ArrayList;

public class TrackAdapter extends TrackListAdapter
{
	public TrackAdapter(final ArrayList items, final Context context, final MenuActionListener listener, final int menuRes, final String playingKey, final int playingIndex)
	{
		super(context, items, listener, menuRes);
		this.playingKey = playingKey;
		this.playingIndex = playingIndex;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		TextView textSubTitle, textTitle;
		ImageView imageDot, imagePicture;
		View linearItemTrack;
		final Drawable selectorDrawable;

		TrackViewHolder holder;
		final Audio audio = (Audio) items.get(position);

		View view = convertView;

		// A new row inflates item_file and keeps its child views in a TrackViewHolder stored as
		// the view's tag, so recycled rows skip findViewById.
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_file, parent, false);
			holder = new TrackViewHolder();
			holder.subtitle = textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
			holder.title = textTitle = (TextView) view.findViewById(R.id.textTitle);
			holder.dotsButton = imageDot = (ImageView) view.findViewById(R.id.imageDots);
			holder.picture = imagePicture = (ImageView) view.findViewById(R.id.imagePicture);
			holder.trackLayout = linearItemTrack = view.findViewById(R.id.linearItemTrack);
			view.setTag(holder);
		}
		else
		{ // recycled view: reuse the views kept
			// in its holder
			holder = (TrackViewHolder) view.getTag();
			textSubTitle = holder.subtitle;
			textTitle = holder.title;
			imageDot = holder.dotsButton;
			imagePicture = holder.picture;
			linearItemTrack = holder.trackLayout;
		}

		// sets title and subtitle based on audio object
		textSubTitle.setText(audio.getArtist());
		textTitle.setText(audio.getTitle());

		// onClick passes this position tag to showMenu. It is set again on each bind because
		// recycled views move between positions.
		imageDot.setTag(Integer.valueOf(position));
		imageDot.setOnClickListener(this);

		// Example: with playingIndex 3 and playingKey equal to row 3's URL, row 3 is marked, while
		// the same URL at row 5 is drawn as a normal row.
		if (position == playingIndex && audio.getUrl().equals(playingKey))
		{ // current item is playing
			// The icon follows PlayingService.playing at bind time, so a later change shows only
			// after the list redraws.
			imagePicture.setImageResource(PlayingService.playing ? R.drawable.icon_play : R.drawable.list_pause);

			if (pressedPosition == position) // occurs when item was clicked
			{
				// switch from playing selector to just clicked selector (both
				// are translucent)
				linearItemTrack.setBackgroundResource(R.drawable.track_selector_reverse);
			}
			else
			{
				// set selector for playing item
				selectorDrawable = context.getResources().getDrawable(R.drawable.tracks_selector);
				// Tinted with whatever PlaybackFragment.currentColorFilter holds when the row is
				// bound.
				selectorDrawable.setColorFilter(PlaybackFragment.currentColorFilter);
				linearItemTrack.setBackgroundDrawable(selectorDrawable);
			}
		}
		else
		{ // initialize default view for other items
			// Every branch sets both the icon and the background, so a recycled view never keeps
			// the playing look of its previous row.
			imagePicture.setImageResource(R.drawable.icon_music);
			if (pressedPosition == position)
				linearItemTrack.setBackgroundResource(R.drawable.track_selector_reverse);
			else
				linearItemTrack.setBackgroundDrawable(null);
		}

		return view;
	}
}
