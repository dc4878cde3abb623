/*
 * Builds a settings row in code: a vertical pair of title and subtitle texts that takes the width
 * left over, and, when the layout gives settingsKey, a switch after it. The switch starts from the
 * stored boolean or from settingsDefault. A tap anywhere on the row toggles the switch, and each
 * change goes through onCheckedChanged, which writes the preference and, if settingsService is
 * set, starts the service with the new value. Subclasses reuse titleText, subTitleText and
 * textsLayout.
 */
package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

/**
 * Settings row: a title and a subtitle. With the settingsKey attribute it also shows a switch that
 * shows and writes that boolean in main_pref; with settingsService the change is also sent to
 * PlayingService as "Stellio.SettingsChanged".
 */
public class CompoundItemPref extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	protected final TextView titleText;
	protected final TextView subTitleText;
	protected final LinearLayout textsLayout;
	private Switch prefSwitch;
	private String key;
	private boolean sendToService;

	public CompoundItemPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 10dp converted to pixels for the current density and used on all four sides.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		setClickable(true);
		textsLayout = new LinearLayout(context);
		textsLayout.setOrientation(VERTICAL);
		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		subTitleText = new TextView(context);
		subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		textsLayout.addView(titleText);
		textsLayout.addView(subTitleText);
		// Width 0 with weight 1 makes the texts fill whatever the switch or views added later
		// leave.
		addView(textsLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundItemPref);
		setTitle(a.getString(R.styleable.CompoundItemPref_settingsTitle));
		setSubTitle(a.getString(R.styleable.CompoundItemPref_settingsSubtitle));
		key = a.getString(R.styleable.CompoundItemPref_settingsKey);
		// Without a key the row gets no switch and no click handler, so onCheckedChanged is never
		// called with a null key.
		if (key != null) {
			sendToService = a.getBoolean(R.styleable.CompoundItemPref_settingsService, false);
			prefSwitch = new Switch(context);
			prefSwitch.setChecked(SettingsFragment.getPrefs(context).getBoolean(key,
					a.getBoolean(R.styleable.CompoundItemPref_settingsDefault, false)));
			// Registered after setChecked so that loading the stored value neither writes it back
			// nor starts the service.
			prefSwitch.setOnCheckedChangeListener(this);
			addView(prefSwitch);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle() flips the switch, which reaches onCheckedChanged just as a direct
					// tap on the switch does.
					prefSwitch.toggle();
				}
			});
		}
		// All attributes are read above; the TypedArray must not be used after recycling.
		a.recycle();
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setSubTitle(String subTitle) {
		subTitleText.setText(subTitle);
		// A null subtitle removes the line from the layout instead of leaving an empty gap.
		subTitleText.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit() writes synchronously, so the value is stored before the service is started
		// below.
		SettingsFragment.getPrefs(getContext()).edit().putBoolean(key, isChecked).commit();
		if (sendToService) {
			Intent intent = new Intent(getContext(), PlayingService.class);
			intent.setAction("Stellio.SettingsChanged");
			intent.putExtra("Stellio.Key", key);
			intent.putExtra("Stellio.SettingsValue", isChecked);
			getContext().startService(intent);
		}
	}
}
