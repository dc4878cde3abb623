/*
 * Turns media button broadcasts into PlayingService commands. It acts only on key-down events, so
 * each press counts once. Stop, next, previous and close keys send their command at once. The
 * headset hook, play/pause, record, play and pause keys go through handleClick, which counts
 * presses within a 450 ms window on a shared static handler.
 */
package com.elvaza.StellioLite.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.elvaza.StellioLite.Utils.AppState;

public class MediaButtonReceiver extends BroadcastReceiver {
    
    /**
     * Created without a looper argument, so it binds to the looper of the thread that first loads
     * this class, and the delayed runnables run there.
     */
    private static final Handler handler = new Handler();
    /**
     * Presses counted in the current window. It is reset to 0 whenever a pending action fires or a
     * third press is handled.
     */
    static int clickCount;
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent == null || intent.getAction() == null)return;
        if (AppState.shouldIgnore(context)) return;
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) return;
        
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return;
        
        int keycode = event.getKeyCode();
        int action = event.getAction();
        
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
            
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            	handleClick("StellioLite.Play", context);
                break;
            
            case KeyEvent.KEYCODE_MEDIA_STOP:
            	context.startService(new Intent(context, PlayingService.class).setAction("StellioLite.Instantly.Pause"));
                break;
            
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            	context.startService(new Intent(context, PlayingService.class).setAction("StellioLite.Next"));
                break;
            
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            	context.startService(new Intent(context, PlayingService.class).setAction("StellioLite.Previous"));
                break;
            
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                handleClick("StellioLite.Instantly.Play", context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                handleClick("StellioLite.Instantly.Pause", context);
                break;
            
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            	context.startService(new Intent(context, PlayingService.class).setAction("StellioLite.Close"));
                break;
            
            }
            // Only key-down events reach this, including key codes not listed above. Key-up events
            // are left for other receivers.
            if (isOrderedBroadcast()) abortBroadcast();
        }
    }
    
    // Одно нажатие - действие, два - следующий трек, три - предыдущий
    private static void handleClick(final String action, final Context context) {
    	// Dropping the pending runnable means only the last press in a burst decides what is sent.
    	handler.removeCallbacksAndMessages(null);
        // Example: a press at 0 ms schedules the action for 450 ms. A second press at 300 ms
        // cancels it and schedules Next for 750 ms. A third press before then cancels that and
        // sends Previous immediately.
        if (clickCount == 0) {
        	clickCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	sendAction(action, context);
                	clickCount = 0;
                }
            }, 450);
        } else if (clickCount == 1) {
        	clickCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	sendAction("StellioLite.Next", context);
                	clickCount = 0;
                }
            }, 450);
        } else {
        	sendAction("StellioLite.Previous", context);
        	clickCount = 0;
        }
    }

	/**
	 * Each command reaches PlayingService as the action of a startService intent.
	 */
	static void sendAction(String action, Context c){
    	c.startService(new Intent(c, PlayingService.class).setAction(action));
    }
    
}
