/*
 * Looks up a track's bitrate off the main thread and shows it in a row. doInBackground expects an
 * Integer and then a String URL. It passes the Integer, together with the content length fetched
 * for that URL, to ConnectionManager.getBitrate. onPostExecute runs on the main thread, stores the
 * result on the Audio and shows it as "N kbps" in the holder's bitrate label.
 */
package com.elvaza.StellioLite.Adapters;

import android.os.AsyncTask;
import android.view.View;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.api.ConnectionManager;

class BitrateLoader extends AsyncTask<Object, Void, Integer>
{

	final VkTrackAdapter adapter;
	final Audio audio;
	final VkTrackViewHolder holder;

	BitrateLoader(VkTrackAdapter adapter, Audio audio, VkTrackViewHolder holder)
	{
		super();
		this.adapter = adapter;
		this.audio = audio;
		this.holder = holder;
	}

	// fetches bitrate of a track in background
	protected Integer fetchBitrate(Object... params)
	{
		return ConnectionManager.getBitrate((Integer) params[0], ConnectionManager.getContentLength((String) params[1]));
	}

	// sets bitrate for specified track
	protected void showBitrate(final Integer param)
	{
		super.onPostExecute(param);
		// A stored positive value lets VkTrackAdapter.getView show it without starting another
		// lookup.
		audio.setBitrate(param);
		holder.bitrateText.setVisibility(View.VISIBLE);
		holder.bitrateText.setText(param + " kbps");
	}

	@Override
	protected Integer doInBackground(final Object[] params)
	{
		return fetchBitrate(params);
	}

	@Override
	protected void onPostExecute(final Integer param)
	{
		showBitrate(param);
	}

}
