/*
 * Holds the child views of one local track row so getView can reuse them after the row is
 * recycled.
 */
package com.elvaza.StellioLite.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class TrackViewHolder
{
	
	TextView subtitle;
	TextView title;
	ImageView dotsButton;
	ImageView picture;
	View trackLayout;

}
