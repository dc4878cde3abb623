/*
 * Base for track lists kept in an ArrayList. On top of BaseMenuAdapter it adds playingKey and
 * playingIndex, which subclasses compare in getView to mark the playing row. Methods that change
 * rows call notifyDataSetChanged, but setPlaying and setPlayingIndex do not, so callers must
 * redraw the list to move the highlight.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;

import java.util.ArrayList;

public abstract class TrackListAdapter extends BaseMenuAdapter
{
	public ArrayList items;
	protected String playingKey;
	protected int playingIndex;
	public boolean editMode;
	public boolean loading;

	// sets highlighted track
	public void setPlaying(final String key, final int index)
	{
		// Key and index are set together because subclasses mark a row only when both match.
		playingKey = key;
		playingIndex = index;
	}

	@Override
	public int countItems()
	{
		return items.size();
	}

	public TrackListAdapter(final Context context, final ArrayList items, final MenuActionListener listener, final int menuRes)
	{
		super(context, listener, menuRes);
		this.items = items;
	}

	public void setItems(final ArrayList items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	public Object getItemAt(final int position)
	{
		return items.get(position);
	}

	@Override
	public Object getItem(final int position)
	{
		return items.get(position);
	}

	// Shows no rows, so the list's empty view is seen; the next setItems brings rows back.
	public void setEmptyState(final boolean empty)
	{
		if (empty)
			setItems(new ArrayList());
	}

	// Frees what a subclass holds while its screen is paused.
	public void release()
	{}

	@Override
	public long getItemId(final int position)
	{
		return 0;
	}

	public void setItemAt(final int position, final Object o)
	{
		items.set(position, o);
		notifyDataSetChanged();
	}

	public void removeItemAt(final int position)
	{
		// The int argument selects remove(int), so this removes by index, and later rows shift
		// down by one.
		items.remove(position);
		notifyDataSetChanged();
	}

	public void setPlayingIndex(final int val)
	{
		playingIndex = val;
	}
}
