/*
 * Collapsible group of settings rows. The header is built in the constructor but inserted at index
 * 0 only after inflation, so the rows declared in XML follow it and showRows hides or shows every
 * child after the first. expanded starts false, flips on header taps, is cleared by resetState,
 * and is kept across recreation through the saved state Bundle.
 */
package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

/**
 * Expandable settings panel: a header with the panel title, then the rows declared inside it in
 * the layout. Tapping the header opens or closes the rows.
 */
public class CompoundMainPref extends LinearLayout implements View.OnClickListener {

	private final TextView header;
	private boolean expanded;

	public CompoundMainPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundMainPref);
		header = new TextView(context);
		header.setText(a.getString(R.styleable.CompoundMainPref_settingsTitle));
		a.recycle();
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		header.setPadding(pad, pad, pad, pad);
		// mutate() keeps the tint from setColorFilter off other drawables loaded from the same
		// resource.
		header.setBackgroundDrawable(getResources().getDrawable(R.drawable.pref_header).mutate());
		header.setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the XML children exist; index 0 puts the header first so the loop in showRows
		// can skip it.
		addView(header, 0);
		// expanded is still false here, so every row starts hidden.
		showRows();
	}

	@Override
	public void onClick(View v) {
		expanded = !expanded;
		showRows();
	}

	/**
	 * Closes the panel.
	 */
	public void resetState() {
		expanded = false;
		showRows();
	}

	private void showRows() {
		// Starts at 1 because child 0 is the header, which always stays visible.
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}

	public void setColorFilter(ColorFilter colorFilter) {
		header.getBackground().setColorFilter(colorFilter);
		header.invalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		// The superclass state is nested under "super" so onRestoreInstanceState can hand it back
		// unchanged; as with any View, saving only happens when the view has an id.
		state.putParcelable("super", super.onSaveInstanceState());
		state.putBoolean("expanded", expanded);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast holds because onSaveInstanceState returned a Bundle.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		expanded = bundle.getBoolean("expanded");
		showRows();
	}
}
