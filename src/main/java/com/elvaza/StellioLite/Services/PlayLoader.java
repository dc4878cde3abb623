/*
 * Loads the current playlist track into a new BASS channel on a worker thread. It chooses among an
 * uncached stream, a cached copy, a stream written into the cache, or a local file, and opens cue
 * tracks by their start and end. File channels are seeked to startOffset before the channel is
 * published to the shared player and signalled to the service handler. A refusal to stream is
 * reported as 999. An interrupted load frees its channel and reports nothing, and a failed load
 * deletes any partial cache file.
 */
package com.elvaza.StellioLite.Services;

import android.os.Bundle;
import android.os.Message;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Helpers.AudioPlayer;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Opens the track at currentIndex and reports to service.handler. It sends 666 on success, or 777
 * with the error message under "error".
 */
class PlayLoader implements Runnable {

    /**
     * Position in seconds to start from. For cue tracks it is relative to the track's start within
     * the file.
     */
    private final int startOffset;
    final PlayingService service;

    public PlayLoader(PlayingService s, int startOffset) {
        this.service = s;
        this.startOffset = startOffset;
    }

    /**
     * Writes a streamed track into its cache file as it downloads. Once the download is complete
     * the file is registered in the cache and 888 ("downloaded") is sent; an unfinished file is
     * deleted by discard.
     */
    static class CacheWriter implements BASS.DOWNLOADPROC {
        final Audio audio;
        final String path;
        final PlayingService service;
        private OutputStream out;
        private boolean complete;

        CacheWriter(Audio audio, String path, PlayingService service) {
            this.audio = audio;
            this.path = path;
            this.service = service;
        }

        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            try {
                // Opened lazily on the first callback, so the file is created only once data or
                // the end marker arrives.
                if (out == null)
                    out = new FileOutputStream(path);
                if (buffer != null) {
                    // Copies exactly length bytes out of the native buffer before writing them.
                    byte[] bytes = new byte[length];
                    buffer.get(bytes);
                    out.write(bytes);
                    return;
                }
                // A null buffer marks the end of the download.
                out.close();
                complete = true;
                CacheHelper.getInstance().addToCache(audio, path);
                service.handler.sendEmptyMessage(888);
            } catch (IOException e) {
                discard();
            }
        }

        void discard() {
            // Once the download has completed, the file is registered in the cache, so it must be
            // kept.
            if (complete)
                return;
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
            new File(path).delete();
        }
    }

    @Override
    public void run() {
        CacheWriter cacheWriter = null;
        try {
            Audio audio = (Audio) PlayingService.playlist.get(PlayingService.currentIndex);
            int newChannel = 0;
            boolean streamed = false;
            if (audio.isVk()) {
                CacheHelper cache = CacheHelper.getInstance();
                String cacheFile = cache.getCachePath(audio.getArtist(), audio.getTitle());
                // No cache path: the URL is streamed without a writer, so nothing is stored.
                if (cacheFile == null) {
                    service.stopEngine();
                    newChannel = PlayingService.player.openUrl(audio.getPath(),service.softwareEncoder, null);
                    streamed = true;
                } else if (new File(cacheFile).exists()) {
                    // With crossfade on and a track playing, the engine is not stopped, so the old
                    // channel keeps going while the new one opens.
                    if (service.crossfadeOnChange && PlayingService.playing)
                        newChannel = PlayingService.player.openFile(cacheFile, 0, 0.0, service.softwareEncoder);
                    else {
                        service.stopEngine();
                        newChannel = PlayingService.player.openFileAt(cacheFile, 0, 0,service.softwareEncoder);
                    }
                    // Converts the offset from seconds to a byte position in this channel's
                    // format. Cached files have no cue, so the offset is used as is.
                    BASS.BASS_ChannelSetPosition(newChannel, BASS.BASS_ChannelSeconds2Bytes(newChannel, startOffset), BASS.BASS_POS_BYTE);
                    streamed = false;
                } else if (!StringUtils.canStream()) {
                    // No room to stream: the error is reported and nothing is loaded.
                    service.stopEngine();
                    service.handler.sendEmptyMessage(999);
                    return;
                } else {
                    service.stopEngine();
                    // The cache file is prepared before the URL is opened; the stream is written
                    // into it and 888 is sent once it is complete.
                    cache.prepareCacheFile(cacheFile);
                    cacheWriter = new CacheWriter(audio, cacheFile, service);
                    newChannel = PlayingService.player.openUrl(audio.getPath(),service.softwareEncoder, cacheWriter);
                    streamed = true;
                }
            } else {
                int cueStart = 0;
                int cueDuration = 0;
                // For non-cue files both values stay 0.
                if (audio.isCue()) {
                    cueStart = audio.getStartTime();
                    cueDuration = audio.getCueEnd();
                }
                if (service.crossfadeOnChange && PlayingService.playing)
                    newChannel = PlayingService.player.openFile(audio.getPath(), cueStart, cueDuration,service.softwareEncoder);
                else {
                    service.stopEngine();
                    newChannel = PlayingService.player.openFileAt(audio.getPath(), cueStart, cueDuration,service.softwareEncoder);
                }
                // Example: a cue track starting at 120 s with startOffset 30 is seeked to 150 s in
                // the file.
                BASS.BASS_ChannelSetPosition(newChannel, BASS.BASS_ChannelSeconds2Bytes(newChannel, startOffset + cueStart), BASS.BASS_POS_BYTE);
                streamed = false;
            }
            // Thread.interrupted also clears the flag. An interrupted load frees its channel
            // instead of replacing the current one, so the channel is not left allocated.
            if (Thread.interrupted())
                AudioPlayer.freeChannel(newChannel);
            else {
                // The channel and prepared flag are set before 666 is sent, so the handler finds
                // the new track ready.
                PlayingService.player.channel = newChannel;
                // Only streamed channels get initStream. File channels were seeked above instead.
                if (streamed) PlayingService.player.initStream(newChannel);
                service.prepared = true;
                service.handler.sendEmptyMessage(666);
            }
        } catch (IOException | RuntimeException error) {
            // Deletes a partially written cache file, so a later load does not find it through the
            // exists check and open it.
            if (cacheWriter != null)
                cacheWriter.discard();
            // An interrupted load fails without reporting and leaves prepared unchanged.
            if (!Thread.interrupted()) {
                service.prepared = false;
                Message m = Message.obtain();
                m.what = 777;
                Bundle data = new Bundle();
                data.putString("error", error.getMessage());
                m.setData(data);
                service.handler.sendMessage(m);
            }

        }
    }
}
