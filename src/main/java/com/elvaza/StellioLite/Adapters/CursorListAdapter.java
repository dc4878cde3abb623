/*
 * Menu adapter whose rows come from a Cursor. The constructor queries with an empty string.
 * setQuery closes the old cursor, runs queryCursor with the new text and redraws, and countItems
 * reads the row count from the current cursor.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorListAdapter extends BaseMenuAdapter
{
	protected Cursor cursor;

	public CursorListAdapter(final Context context, final MenuActionListener listener, final int menuRes)
	{
		super(context, listener, menuRes);
		// Called from the constructor, so a subclass's queryCursor runs before that subclass's own
		// fields are initialised.
		cursor = queryCursor("");
	}

	public abstract Cursor queryCursor(final String query);

	public void setQuery(final String query)
	{
		if (cursor != null)
			cursor.close();
		cursor = queryCursor(query);
		notifyDataSetChanged();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// The last cursor is closed when the adapter is finalized; setQuery closes the ones before.
		if (cursor != null)
			cursor.close();
		super.finalize();
	}

	@Override
	public int countItems()
	{
		// Needs a non-null cursor; if queryCursor returns null, this throws.
		return cursor.getCount();
	}
}
