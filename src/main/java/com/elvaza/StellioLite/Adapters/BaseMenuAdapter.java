/*
 * Base for list adapters whose rows carry a dots button that opens a popup menu. onClick reads the
 * button's Integer tag as the row position, and showMenu stores it as both selectedPosition and
 * pressedPosition, highlights the button's parent and shows the menu built from menuRes. A chosen
 * item goes to the MenuActionListener with the stored selectedPosition. Dismissing the menu resets
 * pressedPosition and redraws the list so the highlight clears. Subclasses give the row count
 * through countItems, which getCount hides while hidden is true.
 */
package com.elvaza.StellioLite.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.elvaza.StellioLite.R;

public abstract class BaseMenuAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener
{
	/**
	 * May be null; onMenuItemClick then drops the choice.
	 */
	private final MenuActionListener menuListener;
	protected int menuRes;
	protected final Context context;
	protected int selectedPosition,// selected item's position
	pressedPosition;// track with this position is highlighted

	protected final LayoutInflater inflater;

	/**
	 * Hiding makes getCount report zero without touching the data; notifyDataSetChanged makes the
	 * list redraw with the new count.
	 */
	public void setHidden(final boolean hidden)
	{
		this.hidden = hidden;
		notifyDataSetChanged();
	}

	public boolean hidden;

	public BaseMenuAdapter(final Context context, final MenuActionListener listener, final int menuRes)
	{
		menuListener = listener;
		this.menuRes = menuRes;
		this.context = context;
		// 519815 marks that no item is pressed
		pressedPosition = 519815;
		hidden = false;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void refresh()
	{}

	// shows context menu for specified position (main part of this abstract
	// class)
	public void showMenu(final int position, final View clickedButton)
	{
		selectedPosition = position;
		pressedPosition = position;
		((View) clickedButton.getParent()).setBackgroundResource(R.drawable.track_selector_reverse);
		PopupMenu popupMenu = new PopupMenu(context, clickedButton);
		popupMenu.inflate(menuRes);
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.setOnDismissListener(this);
		popupMenu.show();
	}

	@Override
	public void onDismiss(PopupMenu menu)
	{
		// Clearing pressedPosition and redrawing lets getView give each row its normal background
		// again.
		pressedPosition = 519815;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(final View clickedButton)
	{
		// Only the dots button opens the menu, and its tag must be an Integer position or the cast
		// throws.
		if (clickedButton.getId() == R.id.imageDots)
			showMenu((Integer) clickedButton.getTag(), clickedButton);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// The row comes from selectedPosition, set by the last showMenu, since a MenuItem carries
		// no row. Returning false reports the click as not handled.
		if (menuListener != null)
			menuListener.onMenuAction(menuItem, selectedPosition);
		return false;
	}

	public abstract int countItems();

	@Override
	public final int getCount()
	{
		// While hidden the list shows no rows, e.g. hidden with 12 items gives 0.
		return hidden ? 0 : countItems();
	}

	@Override
	public long getItemId(final int position)
	{
		return 0;
	}

	@Override
	public Object getItem(final int position)
	{
		return null;
	}
}
