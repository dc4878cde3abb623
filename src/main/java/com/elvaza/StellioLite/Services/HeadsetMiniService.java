/*
 * Long-lived service that listens for a wired headset being plugged in or a Bluetooth device
 * connecting. When the matching preference is on and nothing is playing, it starts PlayingService
 * with the play action. The receiver is registered in onCreate and unregistered in onDestroy, so
 * it exists only while the service does. onTaskRemoved launches DummyActivity when the app's task
 * is removed.
 */
package com.elvaza.StellioLite.Services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elvaza.StellioLite.Activities.DummyActivity;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.Utils.AppState;

//Реагирует на подключение проводных и bluetooth гарнитур
public class HeadsetMiniService extends Service {
	private BroadcastReceiver receiver;
/**
 * Only headset plug events set this, so a Bluetooth connection does not use up the skip of the
 * first sticky headset event.
 */
boolean receiverReady;
	private void setupHeadsetReceiver() {
		// Reset before registering, because registering for ACTION_HEADSET_PLUG delivers the last
		// sticky broadcast at once.
		receiverReady = false;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent == null || intent.getAction() == null)return;
				if (AppState.shouldIgnore(context)) return;
				switch (intent.getAction()) {
					case Intent.ACTION_HEADSET_PLUG:
						// State 1 means plugged in. A missing extra defaults to 0, which is
						// treated like an unplug and starts nothing.
						final int state = intent.getIntExtra("state", 0);
						//Первое (липкое) событие после регистрации пропускается
						if (!receiverReady) {
							receiverReady = true;
							return;
						}
						if (SettingsFragment.getAppPrefs().getBoolean("headsetpluggedplay", false)) {
							Logger.log("headset plug " + state);
							if (state == 1 && !PlayingService.playing)
								startService(new Intent(HeadsetMiniService.this, PlayingService.class).setAction("StellioLite.Play"));
						}
						break;
					case BluetoothDevice.ACTION_ACL_CONNECTED:
						if (SettingsFragment.getAppPrefs().getBoolean("bluetoothcon", false) && !PlayingService.playing)
							startService(new Intent(HeadsetMiniService.this, PlayingService.class).setAction("StellioLite.Play"));
						break;
				}
				// Ordered delivery is stopped for every handled event except the skipped sticky
				// one, which returns before reaching this.
				if (isOrderedBroadcast()) abortBroadcast();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(receiver, filter);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		setupHeadsetReceiver();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed. The start intent itself is
		// ignored.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartServiceIntent = new Intent(this, DummyActivity.class);
		// Needed because the activity is started from a service context, which has no task of its
		// own.
		restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(restartServiceIntent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
