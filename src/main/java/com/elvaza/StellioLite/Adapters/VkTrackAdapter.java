/*
 * Binds rows of online tracks, whose layout adds a cached marker and a bitrate label. Each bind
 * reads the Audio's bitrate: zero hides the label, a negative value starts a BitrateLoader on a
 * shared pool of four threads, and a positive value is shown as kbps. CacheHelper decides the
 * cached marker and, in showMenu, whether the popup offers deleting the cache instead of
 * downloading. Rows with an empty URL are faded to 0.55 alpha. The playing row, matched by
 * position and URL as in TrackAdapter, gets the tinted selector and a play or pause icon.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VkTrackAdapter extends TrackListAdapter
{
	// One pool for every list: at most four bitrate lookups run at once; further ones wait in the queue.
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Singleton from CacheHelper, queried on every bind and every menu opening.
	 */
	private final CacheHelper cacheHelper;

	public VkTrackAdapter(final ArrayList items, final Context context, final MenuActionListener listener, final int menuRes, final String playingKey, final int playingIndex)
	{
		super(context, items, listener, menuRes);
		cacheHelper = CacheHelper.getInstance();
		this.playingKey = playingKey;
		this.playingIndex = playingIndex;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		TextView textSubTitle, textTitle, bitrateText;
		ImageView imageDot, imagePicture;
		View linearItemTrack, cachedIndicator;

		VkTrackViewHolder holder;
		final Audio audio = (Audio) items.get(position);

		View view = convertView;
		// New rows inflate item_file_vk and keep all seven child views in a VkTrackViewHolder tag.
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_file_vk, parent, false);
			holder = new VkTrackViewHolder();
			holder.subtitle = textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
			holder.title = textTitle = (TextView) view.findViewById(R.id.textTitle);
			holder.dotsButton = imageDot = (ImageView) view.findViewById(R.id.imageDots);
			holder.picture = imagePicture = (ImageView) view.findViewById(R.id.imagePicture);
			holder.trackLayout = linearItemTrack = view.findViewById(R.id.linearItemTrack);
			holder.cachedIndicator = cachedIndicator = view.findViewById(R.id.imageCached);
			holder.bitrateText = bitrateText = (TextView) view.findViewById(R.id.textBitrate);
			view.setTag(holder);
		}
		else
		{ // recycled view: reuse the views kept in its holder
			holder = (VkTrackViewHolder) view.getTag();
			textSubTitle = holder.subtitle;
			textTitle = holder.title;
			imageDot = holder.dotsButton;
			imagePicture = holder.picture;
			linearItemTrack = holder.trackLayout;
			cachedIndicator = holder.cachedIndicator;
			bitrateText = holder.bitrateText;
		}

		// sets title and subtitle based on audio object
		final String artist = audio.getArtist();
		final String title = audio.getTitle();
		textSubTitle.setText(artist);
		textTitle.setText(title);

		imageDot.setTag(position);
		imageDot.setOnClickListener(this);

		// initialize the bitrate info
		int bitrate = audio.getBitrate();
		final String url = audio.getUrl();
		// Example: a bitrate of -320 hands 320 and the URL to BitrateLoader, which calls
		// ConnectionManager.getBitrate with 320 and the URL's content length. Once the loader
		// stores its result, later binds take the positive branch.
		if (bitrate == 0)
			bitrateText.setVisibility(View.INVISIBLE);
		else if (bitrate < 0)
		{
			bitrateText.setText(null);
			// The loader gets the holder so it can write straight into this row's bitrate label
			// when it finishes.
			new BitrateLoader(this, audio, holder).executeOnExecutor(executor, -bitrate, url);
		}
		else
		{
			bitrateText.setVisibility(View.VISIBLE);
			bitrateText.setText(bitrate + " kbps");
		}

		// initializes cache indicator
		if (cacheHelper.isCached(artist, title))
			cachedIndicator.setVisibility(View.VISIBLE);
		else
			cachedIndicator.setVisibility(View.INVISIBLE);

		// An empty URL is checked before the playing test, and such a row can still match as
		// playing only if playingKey is also empty.
		if (url.length() == 0)
		{
			// notifies user that track is unavailable
			textSubTitle.setAlpha(0.55f);
			textTitle.setAlpha(0.55f);
			imagePicture.setAlpha(0.55f);
			if (position == playingIndex && url.equals(playingKey))
			{
				final Drawable selectorDrawable = context.getResources().getDrawable(R.drawable.tracks_selector);
				selectorDrawable.setColorFilter(PlaybackFragment.currentColorFilter);
				linearItemTrack.setBackgroundDrawable(selectorDrawable);
				imagePicture.setImageResource(PlayingService.playing ? R.drawable.icon_play : R.drawable.list_pause);
			}
			else
			{
				imagePicture.setImageResource(R.drawable.icon_music);
				linearItemTrack.setBackgroundDrawable(null);
			}
		}
		else if (position == playingIndex && url.equals(playingKey))
		{
			final Drawable selectorDrawable = context.getResources().getDrawable(R.drawable.tracks_selector);
			selectorDrawable.setColorFilter(PlaybackFragment.currentColorFilter);

			linearItemTrack.setBackgroundDrawable(selectorDrawable);
			imagePicture.setImageResource(PlayingService.playing ? R.drawable.icon_play : R.drawable.list_pause);

			// Alpha is set back to 1 in both non-empty branches because a recycled view may still
			// carry 0.55 from a dimmed row.
			textSubTitle.setAlpha(1f);
			textTitle.setAlpha(1f);
			imagePicture.setAlpha(1f);
		}
		else
		{
			imagePicture.setImageResource(R.drawable.icon_music);
			linearItemTrack.setBackgroundDrawable(null);
			textSubTitle.setAlpha(1f);
			textTitle.setAlpha(1f);
			imagePicture.setAlpha(1f);
		}

		return view;
	}

	@Override
	public void showMenu(final int position, final View clickedButton)
	{
		// Same steps as BaseMenuAdapter.showMenu, except that for cached tracks the menu is
		// changed before it is shown.
		selectedPosition = position;
		pressedPosition = position;
		((View) clickedButton.getParent()).setBackgroundResource(R.drawable.track_selector_reverse);
		PopupMenu popupMenu = new PopupMenu(context, clickedButton);
		popupMenu.inflate(menuRes);

		// if track is cached to device change "download" to "delete cache"
		final Audio audio = (Audio) items.get(position);
		if (cacheHelper.isCached(audio.getArtist(), audio.getTitle()))
		{
			// Adds a delete-cache item and removes the download item, so a cached track offers
			// only one of the two. The listener then receives itemDeleteCache as the chosen id.
			popupMenu.getMenu().add(Menu.NONE, R.id.itemDeleteCache, Menu.NONE, context.getString(R.string.delete_cache)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			popupMenu.getMenu().removeItem(R.id.itemDownload);
		}
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.setOnDismissListener(this);
		popupMenu.show();
	}
}
