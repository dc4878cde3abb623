/*
 * Holds the four child views of one preset row, looked up once from the row's root, so callers
 * reach them without calling findViewById again.
 */
package com.elvaza.StellioLite.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvaza.StellioLite.R;

public class PresetItemHolder {
	public final RadioButton presetRadio;
	public final TextView titleText;
	public final View itemLayout;
	public final ImageView closeImage;

	public PresetItemHolder(View root) {
		presetRadio = (RadioButton) root.findViewById(R.id.radioPreset);
		titleText = (TextView) root.findViewById(R.id.textItem);
		itemLayout = root.findViewById(R.id.linearitem);
		closeImage = (ImageView) root.findViewById(R.id.imageClose);
	}
}
