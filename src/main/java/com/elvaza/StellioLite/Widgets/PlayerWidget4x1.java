package com.elvaza.StellioLite.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.StellioLite.R;

/**
 * The 4x1 home-screen player: cover, title, artist and previous/play/next. Every broadcast it
 * receives redraws it from the service's current track; "empty_update" keeps the last saved one.
 */
public class PlayerWidget4x1 extends PlayerWidgetProvider {

	@Override
	protected void performUpdate(String action, AppWidgetManager appWidgetManager, int[] appWidgetIds, Context context) {
		final RemoteViews views = initViews(context, new RemoteViews(context.getPackageName(), R.layout.widget));
		if (!"empty_update".equals(action)) {
			updateTrackViews(context, views, 64);
			updatePlayButton(views);
		}
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
