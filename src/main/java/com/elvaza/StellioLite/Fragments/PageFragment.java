/*
 * Shows one track's album cover on a pager page and hands the bitmap and the colors taken from it
 * to the activity's playback fragment, keyed by this page's position. newInstance packs the track
 * and position into the arguments, onCreate reads them back and builds the display options, and
 * onViewCreated starts loadCover. loadCover first reuses a matching entry from the playback
 * fragment's colorCache; otherwise the image loader displays the URI and its callbacks publish the
 * result. The colors field is shared between process, which fills it, and onLoadingComplete, which
 * reads it.
 */
package com.elvaza.StellioLite.Fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Utils.ColorUtils;

import java.util.Collection;

public class PageFragment extends BaseFragment implements ImageLoadingListener, BitmapProcessor {

	DisplayImageOptions displayOptions;
	ImageLoader imageLoader;

	/**
	 * Stays null when the pre-processor is not installed, so the cached entry then carries null
	 * colors.
	 */
	private volatile Integer[] colors;
	private int position;
	private Audio track;
	ImageView albumImage;

	/**
	 * The keys "pos" and "tracks" must match the ones onCreate reads back.
	 */
	public static PageFragment newInstance(Audio track, int position) {
		PageFragment pageFragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putParcelable("tracks", track);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		track = getArguments().getParcelable("tracks");

		imageLoader = MainActivity.getImageLoader(getActivity());

		position = getArguments().getInt("pos");

		// Memory and disc caching are off, so the only reuse of a decoded cover is the colorCache
		// lookup in loadCover.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(false);
		// colors are only extracted from the cover when the playback screen uses them
		if (PlaybackFragment.averageColor)
			builder.preProcessor(this);
		displayOptions = builder.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page, container, false);
		albumImage = (ImageView) view.findViewById(R.id.imageAlbum);
		albumImage.setSaveEnabled(false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadCover();
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	// The cover could not be loaded: fall back to the default cover and colors
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// loadCover also calls this directly with all-null arguments when there is no usable
		// cover.
		if (isFragmentUnavailable()) return;

		MainActivity mainActivity = getMainActivity();

		// Default colors are always recorded for this position, but only the page on screen fades
		// in; pages off screen change without animation.
		mainActivity.playbackFragment.setDefaultColorsForPage(position);
		if (position == mainActivity.playbackFragment.getCurrentPage()) {
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(450);
			anim.start();
			albumImage.startAnimation(anim);
		}

		albumImage.setImageResource(R.drawable.fallback_cover);
	}

	// The cover was loaded: remember it together with the colors taken from it
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (isFragmentUnavailable()) return;

		MainActivity mainActivity = getMainActivity();

		if (mainActivity.playbackFragment.getCurrentPage() == position) {
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(450);
			anim.start();
			albumImage.startAnimation(anim);
		}

		// The colors are whatever process stored for this load, or null if no pre-processor ran.
		mainActivity.playbackFragment.putPageColors(position, new CachedBitmap(loadedImage, colors, imageUri));
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	@Override
	public void onDestroyView() {
		// Cancels a pending load so it does not finish into this view after the view is gone.
		imageLoader.cancelDisplayTask(albumImage);
		super.onDestroyView();
	}

	// Extracts the colors of the cover before it is displayed
	@Override
	public Bitmap process(Bitmap bitmap) {
		colors = ColorUtils.getColors(bitmap);
		return bitmap;
	}

	public void loadCover() {
		final String imageUri = AlbumArtFolders.getCoverUri(track);
		// A "/no_media" URI is handled the same as a missing one and goes straight to the fallback
		// cover.
		if (imageUri == null || imageUri.equals("/no_media")) {
			onLoadingFailed(null, null, null);
			return;
		}

		MainActivity mainActivity = getMainActivity();

		// try to find a reusable image
		for (CachedBitmap bitmap : (Collection<CachedBitmap>) mainActivity.playbackFragment.colorCache.values()) {
			if (bitmap != null && imageUri.equals(bitmap.source)) {
				// An entry with this source but no bitmap stands for a cover that failed earlier,
				// so it gets the same fallback without trying to load again.
				if (bitmap.bitmap == null) {
					onLoadingFailed(null, null, null);
					return;
				}

				// The count is raised before the entry is registered again under this position, so
				// it tracks how many pages hold the shared bitmap.
				bitmap.refCount++;

				albumImage.setImageBitmap(bitmap.bitmap);

				if (mainActivity.playbackFragment.getCurrentPage() == position) {
					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(450);
					anim.start();
					albumImage.startAnimation(anim);
				}

				mainActivity.playbackFragment.putPageColors(position, bitmap);
				return;
			}
		}

		// Posting defers the load to a later pass of the UI thread's queue instead of starting it
		// inside onViewCreated.
		albumImage.post(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(imageUri, albumImage, displayOptions, PageFragment.this);
			}
		});
	}
}
