/*
 * Receives scan results: audio files with their tags and stream properties, tracks defined by a
 * cue sheet with start and end offsets, and onGetPls items with a name and path.
 */
package com.elvaza.StellioLite.Tasks;

public interface NativeScanListener {

    void onGetAudio(String artist, String album, String title, String cover,
                    String path, String type,int bitrate,int duration,int sampleRate, int channels);

    void onGetCueAudio(String artist, String album, String title,
                       String cover, String cue, String genre,int startOffset,int endOffset);

    void onGetPls(String name, String path);
}
