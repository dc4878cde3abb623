package com.elvaza.StellioLite.Helpers;

/**
 * Told by AudioPlayer when the current track has reached its end, or its pre-end crossfade point.
 * It is called on the engine's sync thread.
 */
public interface PlayerCallback {

    void onTrackCompleted();
}
