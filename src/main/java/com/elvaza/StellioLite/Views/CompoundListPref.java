/*
 * Extends the settings row with a small indicator square and its own click handler. A tap opens a
 * single-choice dialog of the string-array entries with the entry equal to the current subtitle
 * checked. Picking one stores the whole entry string under listKey, shows it as the subtitle and
 * closes the dialog.
 */
package com.elvaza.StellioLite.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.R;

import java.util.Arrays;

/**
 * Settings row that picks one value of a string-array ("Name - code" entries) in a choice dialog,
 * stores it in main_pref under settingsListKey and shows it as the subtitle.
 */
public class CompoundListPref extends CompoundItemPref implements View.OnClickListener {

	private final View indicator;
	private final String listKey;
	private final String[] entries;

	public CompoundListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundListPref);
		listKey = a.getString(R.styleable.CompoundListPref_settingsListKey);
		// settingsEntries must name a string-array; 0 is returned when the attribute is absent.
		entries = getResources().getStringArray(a.getResourceId(R.styleable.CompoundListPref_settingsEntries, 0));
		a.recycle();
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		indicator = new View(context);
		// mutate() gives this view its own drawable state, so setColorFilter tints only this
		// indicator and not other users of the same resource.
		indicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.pref_indicator).mutate());
		addView(indicator, new LinearLayout.LayoutParams(size, size));
		// Replaces the toggle handler the parent sets when settingsKey is given, so a tap on the
		// row always opens the dialog.
		setOnClickListener(this);
	}

	public void setColorFilter(ColorFilter colorFilter) {
		indicator.getBackground().setColorFilter(colorFilter);
		indicator.invalidate();
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(getContext())
				.setTitle(titleText.getText())
				.setSingleChoiceItems(entries, Arrays.asList(entries).indexOf(subTitleText.getText().toString()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The full entry text is stored, not just a part of it, so it can
								// match the subtitle on the next opening.
								SettingsFragment.getPrefs(getContext()).edit().putString(listKey, entries[which]).commit();
								setSubTitle(entries[which]);
								dialog.dismiss();
							}
						})
				.show();
	}
}
