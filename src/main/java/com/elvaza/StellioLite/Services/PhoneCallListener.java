package com.elvaza.StellioLite.Services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneCallListener extends PhoneStateListener {
	
	final PlayingService service;
	
	PhoneCallListener(PlayingService s){
		service = s;
	}
	
	/**
	 * Set only when this listener paused playback, so a call never resumes music the user had
	 * stopped.
	 */
	private boolean pausedByCall = false;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_OFFHOOK == state) {
			if (PlayingService.playing && service.prepared) {
				service.pausePlayback(false);
				pausedByCall = true;
			}
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			// Resumes only if still paused and afterCall allows it. The call is over either way, so
			// the flag is cleared.
			if (pausedByCall && !PlayingService.playing && service.afterCall) {
				service.playPause(false);
			}
			pausedByCall = false;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
	
}
