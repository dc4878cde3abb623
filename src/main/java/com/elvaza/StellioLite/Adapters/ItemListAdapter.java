/*
 * Plain list adapter over an ArrayList, with no popup menu. getCount is the list size, and addItem
 * and setItems change the data and then redraw. Rows are read through getItemAt, since getItem
 * returns null and getItemId returns 0 for every row.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ItemListAdapter extends BaseAdapter
{
	protected final Context context;
	/**
	 * Holds the caller's list itself, so changes made to it from outside show only after
	 * notifyDataSetChanged.
	 */
	public ArrayList items;
	protected final LayoutInflater inflater;

	@Override
	public int getCount()
	{
		return items.size();
	}

	public void addItem(Object item)
	{
		items.add(item);
		notifyDataSetChanged();
	}

	public ItemListAdapter(final Context context, final ArrayList items)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	public void setItems(final ArrayList items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	public Object getItemAt(final int position)
	{
		// Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
		return items.get(position);
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
}
