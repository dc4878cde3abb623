/*
 * Callback that gives a listener the index the user picked.
 */
package com.elvaza.StellioLite.Dialogs;

public interface IndexSelectListener {
	public void onIndexSelected(int index);
}
