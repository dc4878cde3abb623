/*
 * Reacts to audio focus changes for the shared PlayingService, gated by two preferences: a
 * transient loss calls player.fadeInDelayed while a prepared track is playing, and a permanent
 * loss pauses playback.
 */
package com.elvaza.StellioLite.Services;

import android.media.AudioManager;

import com.elvaza.StellioLite.Fragments.SettingsFragment;

class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener{
	
	final PlayingService service;
	
	AudioFocusHandler(PlayingService s){
		service = s;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus changes not listed here, such as a focus gain, do nothing.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if(SettingsFragment.getPrefs(service).getBoolean("shortfocus", true) && PlayingService.playing && service.prepared)
					PlayingService.player.fadeInDelayed();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				if(SettingsFragment.getPrefs(service).getBoolean("longfocus", false) && PlayingService.playing)
					service.pausePlayback(false);
				break;
		}
	}
	
}
