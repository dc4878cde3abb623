package com.elvaza.StellioLite.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Utils.DisplayUtils;

/**
 * Base for the player home-screen widgets. Subclasses build their RemoteViews in performUpdate,
 * and broadcasts reach it only when a current track exists.
 */
public abstract class PlayerWidgetProvider extends AppWidgetProvider
{
	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		// The superclass dispatches the standard widget broadcasts, so an update broadcast reaches
		// onUpdate before the checks below run.
		super.onReceive(context, intent);
		final String action = intent.getAction();

		// Skips the broadcast when it has no action or currentIndex is at or past the end of the
		// playlist, since updateTrackViews would then read past the list.
		if (action == null || PlayingService.playlist == null || PlayingService.playlist.size() <= PlayingService.currentIndex)
			return;

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager != null)
		{
			// Only instances of this concrete subclass are returned, so each provider subclass
			// redraws just its own widgets.
			final int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
			// No placed widgets of this kind means there is nothing to redraw.
			if (ids.length < 1)
				return;

			performUpdate(action, appWidgetManager, ids, context);
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// With no valid current track the widget is drawn for "empty_update", otherwise as after a
		// track change.
		if (PlayingService.playlist == null || PlayingService.playlist.size() <= PlayingService.currentIndex)
			performUpdate("empty_update", appWidgetManager, appWidgetIds, context);
		else
			performUpdate("StellioLite.TrackChanged", appWidgetManager, appWidgetIds, context);
	}

	/**
	 * Sets up the provided views with the last known track and the click intents
	 * @param context The current context
	 * @param views The views to set up
	 * @return views that were provided
	 */
	protected static RemoteViews initViews(final Context context, final RemoteViews views)
	{
		// Always starts from the play icon and the fallback cover. Title and artist come from the
		// last values saved in the app preferences, with "<unknown>" when none were stored.
		final SharedPreferences sp = SettingsFragment.getAppPrefs();
		views.setImageViewResource(R.id.widgetPlay, R.drawable.dr_widget_play);
		views.setTextViewText(R.id.widgetTitle, sp.getString("last_title", "<unknown>"));
		views.setTextViewText(R.id.widgetArtist, sp.getString("last_artist", "<unknown>"));
		views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget);
		bindClickIntents(views, context);
		return views;
	}

	/**
	 * Updates widget views to match track that is currently playing
	 * @param context The context to use
	 * @param views The views to update
	 * @param size The desired size of the album art
	 */
	protected static void updateTrackViews(final Context context, final RemoteViews views, final int size)
	{
		// Callers must ensure playlist is non-null and currentIndex is within it; the guards in
		// onReceive and onUpdate check this.
		final Audio audio = (Audio) PlayingService.playlist.get(PlayingService.currentIndex);
		views.setTextViewText(R.id.widgetTitle, audio.getTitle());
		views.setTextViewText(R.id.widgetArtist, audio.getArtist());
		updateAlbumArt(audio, context, views, size);
	}

	/**
	 * Updates album art imageview with album art of provided track
	 * @param audio The currently playing track
	 * @param context The context to use
	 * @param views The widget's views
	 * @param dipSize The desired size of the album art
	 */
	protected static void updateAlbumArt(final Audio audio,  final Context context, final RemoteViews views, final int dipSize)
	{
		// dipSize is converted to pixels so the art is requested at the size it is drawn.
		final int size = DisplayUtils.dpToPx(context, dipSize);
		final Bitmap bitmap = AlbumArtFolders.loadCover(audio, size, size, context);
		// Without album art the fallback cover is set, so the previous track's art does not
		// remain.
		if (bitmap != null)
			views.setImageViewBitmap(R.id.widgetAlbum, bitmap);
		else
			views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget);
	}

	/**
	 * Updates the Play/Pause button of the widget to match the state of the playing service
	 * @param views The widget's views
	 */
	protected static void updatePlayButton(final RemoteViews views)
	{
		views.setImageViewResource(R.id.widgetPlay, PlayingService.playing ? R.drawable.dr_widget_pause : R.drawable.dr_widget_play);
	}

	/**
	 * Performs an update of the widget
	 * @param action The intent's action
	 * @param appWidgetManager The widget manager
	 * @param appWidgetIds The ids of all widget instances
	 * @param context The Context in which to inflate the RemoteViews object
	 */
	protected abstract void performUpdate(String action, AppWidgetManager appWidgetManager, int[] appWidgetIds, Context context);

	/**
	 * Sets up all the widget's intents for the provided views
	 * @param views the views to bind the intents to
	 * @param context The current context
	 */
	protected static void bindClickIntents(final RemoteViews views, final Context context)
	{
		// All controls target PlayingService explicitly, and the action string tells the service
		// which button was pressed.
		final ComponentName playingService = new ComponentName(context, PlayingService.class);
		Intent intent = new Intent("StellioLite.Play");
		intent.setComponent(playingService);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 is shared, but the three PendingIntents stay distinct because their
		// actions differ.
		views.setOnClickPendingIntent(R.id.widgetPlay, PendingIntent.getService(context, 0, intent, 0));

		intent = new Intent("StellioLite.Next");
		intent.setComponent(playingService);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.widgetNext, PendingIntent.getService(context, 0, intent, 0));

		intent = new Intent("StellioLite.Previous");
		intent.setComponent(playingService);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.widgetPrevious, PendingIntent.getService(context, 0, intent, 0));

		// Tapping the cover opens MainActivity.
		views.setOnClickPendingIntent(R.id.widgetAlbum, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
	}
}
