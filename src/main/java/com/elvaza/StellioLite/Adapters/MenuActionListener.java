/*
 * Callback that receives a popup menu choice together with the list position the menu was opened
 * for.
 */
package com.elvaza.StellioLite.Adapters;

import android.view.MenuItem;

public interface MenuActionListener
{
	public void onMenuAction(MenuItem item, int position);
}
