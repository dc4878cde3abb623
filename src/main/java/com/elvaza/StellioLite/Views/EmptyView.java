/*
 * Builds in code a centred column of an indeterminate spinner, a large white title and a smaller
 * light grey subtitle, and places itself in the given list's parent right after the list. show and
 * showLoading choose which of the two states is visible and make the whole view visible; hide
 * removes it again and leaves the texts as they are. The only constructor takes the ListView, so
 * this view is created in code, not from XML.
 */
package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in the place of an empty ListView: a title and a subtitle (show), or a loading spinner
 * (showLoading). It adds itself to the list's parent right after the list and starts hidden.
 */
public class EmptyView extends LinearLayout {

    private final TextView textTitle;
    private final TextView textSubtitle;
    private final ProgressBar progressBar;

    public EmptyView(Context context, ListView listView) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 24dp on each side, converted for the screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textTitle = new TextView(context);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textTitle.setTextColor(Color.WHITE);
        textTitle.setGravity(Gravity.CENTER);
        addView(textTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textSubtitle = new TextView(context);
        textSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textSubtitle.setTextColor(Color.LTGRAY);
        textSubtitle.setGravity(Gravity.CENTER);
        addView(textSubtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Hidden before it is attached, so the list is not covered until show or showLoading is
        // called.
        setVisibility(GONE);
        // The list must already sit in a ViewGroup parent when this runs.
        ViewGroup parent = (ViewGroup) listView.getParent();
        // The index after the list puts this view later in the parent's child order, so it is
        // drawn after the list, and MATCH_PARENT asks for the parent's full size.
        parent.addView(this, parent.indexOfChild(listView) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTitle(String title) {
        textTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        textSubtitle.setText(subtitle);
    }

    public String getTitle() {
        return textTitle.getText().toString();
    }

    public String getSubtitle() {
        return textSubtitle.getText().toString();
    }

    /**
     * Shows the title and the subtitle.
     */
    public void show() {
        progressBar.setVisibility(GONE);
        textTitle.setVisibility(VISIBLE);
        textSubtitle.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows the spinner without texts.
     */
    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        textTitle.setVisibility(GONE);
        textSubtitle.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Tints the title and the spinner.
     */
    public void setColorFilter(ColorFilter filter) {
        // The filter goes on the title's Paint, so it changes how the title text is drawn; the
        // subtitle keeps its grey.
        textTitle.getPaint().setColorFilter(filter);
        textTitle.invalidate();
        progressBar.getIndeterminateDrawable().setColorFilter(filter);
        progressBar.invalidate();
    }
}
