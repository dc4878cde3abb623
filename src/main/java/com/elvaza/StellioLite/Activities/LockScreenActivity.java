/*
 * Shows a music lock screen above the keyguard, with the current track's artist, title and faded
 * cover, a clock, the date and play, next and previous controls. Playback state is read from
 * PlayingService's static fields, and commands go back to the service as intents through
 * sendServiceAction. A broadcast receiver is registered in onCreate, dropped in onPause and
 * registered again in onResume; it refreshes the screen when the service announces a track change,
 * a play-state change or a cover reload. Horizontal swipes go through FlingGestureListener. The
 * volume keys either change the music volume or, with the onlongvolume preference on, skip tracks
 * on a long press.
 */
package com.elvaza.StellioLite.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Utils.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LockScreenActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener{


	/**
	 * Cover URI last handed to the image loader, so updateTrackInfo can skip reloading the same
	 * picture. It is null at start and while the fallback cover is shown, so the next real cover
	 * always loads.
	 */
	private String currentCoverUrl;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	private BroadcastReceiver trackReceiver;
	ImageView playButton;
	private IntentFilter trackFilter;
	/**
	 * Records whether trackReceiver is registered, so onPause and onResume never unregister it or
	 * register it twice.
	 */
	private boolean receiverRegistered;
	/**
	 * Set when a volume press has already acted, either as a volume step on key down or as a track
	 * skip on long press, so the matching onKeyUp only clears it and does not change the volume
	 * again.
	 */
	private boolean volumeKeyHandled;
	private GestureDetector gestureDetector;
	private TextView artistText;
	private TextView titleText;
	private TextView dateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//show above the keyguard
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    // A navigation bar is assumed on KitKat or later when there is no hardware menu key. In
	    // that case translucent system bars and the lockscreen_19 layout are used.
	    final boolean hasNavigationBar = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !ViewConfiguration.get(this).hasPermanentMenuKey());
	    if (hasNavigationBar)getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		super.onCreate(savedInstanceState);
		// Turns off all StrictMode thread checks for the main thread, so disk or network work done
		// on it is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// Phones are held in portrait, while tablets may rotate.
		if (!DisplayUtils.isTablet(getResources()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(hasNavigationBar ? R.layout.lockscreen_19 : R.layout.lockscreen);
		// The service is started before the UI is set up, because later lines read its static
		// fields such as playing.
		startService(new Intent(LockScreenActivity.this, PlayingService.class));
		volumeKeyHandled = false;

		//setup interface
		timeText = (TextView)findViewById(R.id.textTime);     
		artistText = (TextView)findViewById(R.id.textArtist);     
		titleText = (TextView)findViewById(R.id.textTitle);
		findViewById(R.id.imageCNext).setOnClickListener(this);
		findViewById(R.id.imageCPrevious).setOnClickListener(this);
		backgroundImage = (ImageView)findViewById(R.id.imageBackground);
		// The cover is drawn at 20% opacity as a faint backdrop behind the text.
		backgroundImage.setAlpha(0.2f);
		dateText = (TextView)findViewById(R.id.textDate);     
		playButton = (ImageView)findViewById(R.id.imageCPlay);
		playButton.setOnClickListener(this);
		playButton.setSelected(PlayingService.playing);//requires service started
		// The lock icon finishes the activity on both a tap and a long press.
		View unlock = findViewById(R.id.imageLock);
		unlock.setOnLongClickListener(this);
		unlock.setOnClickListener(this);
		gestureDetector = new GestureDetector(this, new FlingGestureListener(this));
		// Touches on the root layout feed the gesture detector, which turns horizontal flings into
		// track changes.
		findViewById(R.id.rootRelative).setOnTouchListener(this);
		getActionBar().hide();
		registerTrackReceiver();
		initImageLoader();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//stop playing service on exit if there are no other activities
		if(!MainActivity.activityAlive && !PlayingService.foreground){
			stopService(new Intent(LockScreenActivity.this, PlayingService.class));
		}
	}

	private void initImageLoader() {
		imageLoader = MainActivity.getImageLoader(this);
		// These options keep covers in neither the memory nor the disk cache. A missing URI or a
		// failed load shows the fallback cover.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.showImageForEmptyUri(R.drawable.fallback_cover)
		.showImageOnFail(R.drawable.fallback_cover)
		.build();


	}
	/**
	 * The three broadcast actions the receiver listens for. They drive, in order, a full track
	 * refresh, the play button state and a forced cover reload.
	 */
	final static String trackChanged = "StellioLite.TrackChanged";
	final static String play = "StellioLite.Play";
	final static String reload_image = "StellioLite.Reload_image";
	private TextView timeText;
	private ImageView backgroundImage;
	/**
	 * Stop flag for the clock thread. It is volatile so that thread sees onPause clear it, and
	 * onResume sets it again when it starts a new thread.
	 */
	volatile boolean running = false;
	/**
	 * Reused on every tick, and only touched on the main thread inside the handler.
	 */
	Time time = new Time();
	/**
	 * Runs on the main thread, where the views may be touched. Every message, whatever its code,
	 * rewrites the clock as zero-padded hours and minutes; for example, 9 and 5 become 09:05.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			time.setToNow();
			String minute, hour;
			hour = time.hour < 10 ? "0" + time.hour : String.valueOf(time.hour);
			minute = time.minute < 10 ? "0" + time.minute : String.valueOf(time.minute);		
			timeText.setText(hour + ":" + minute);
		}
	};

	/**
	 * The size check skips the track fields when the playlist is null or the index is past its
	 * end. The play button is updated in every case.
	 */
	final void updateTrackInfo()
	{
		ArrayList<Audio> curPlaylist = PlayingService.playlist;
		int pos = PlayingService.currentIndex;
		if (curPlaylist != null && curPlaylist.size() > pos) {
			Audio audio = curPlaylist.get(pos);	       	 
			//load album art
			String bgUrl = AlbumArtFolders.getCoverUri(audio);
			//check if url has changed
			if (bgUrl == null)	{
				currentCoverUrl = null;
				backgroundImage.setImageResource(R.drawable.fallback_cover);
			}
			else if (!bgUrl.equals(currentCoverUrl)){
				imageLoader.displayImage(bgUrl, backgroundImage, displayOptions);	
				currentCoverUrl = bgUrl;
			}
			artistText.setText(audio.getArtist());
			titleText.setText(audio.getTitle());
		}
		playButton.setSelected(PlayingService.playing);
	}

	/**
	 * Builds the receiver and its filter once and registers them. onPause and onResume reuse the
	 * same two objects.
	 */
	private void registerTrackReceiver() {


		trackReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				switch (action) {
				case trackChanged:
					updateTrackInfo();
					break;
				case play:
					playButton.setSelected(PlayingService.playing);
					break;
				// Unlike updateTrackInfo, this always reloads the cover even when the URI is
				// unchanged. It leaves currentCoverUrl and the text views as they are.
				case reload_image:{
					//load album art
					ArrayList<Audio> curPlaylist = PlayingService.playlist;
					int pos = PlayingService.currentIndex;
					if (curPlaylist != null && curPlaylist.size() > pos) {
						Audio audio = curPlaylist.get(pos);	       	 
						String bgUrl = AlbumArtFolders.getCoverUri(audio);
						imageLoader.displayImage(bgUrl, backgroundImage, displayOptions);
					}
					playButton.setSelected(PlayingService.playing);
				}
				default:
					break;
				}
			}
		};
		trackFilter = new IntentFilter(trackChanged);
		trackFilter.addAction(play);
		trackFilter.addAction(reload_image);
		registerReceiver(trackReceiver, trackFilter);
		receiverRegistered = true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(!receiverRegistered){
			receiverRegistered = true;
			registerReceiver(trackReceiver, trackFilter);
		}

		startClockUpdates();
		updateTrackInfo();
		playButton.setSelected(PlayingService.playing);
		// Full weekday and month names, formatted in the default locale.
		SimpleDateFormat df = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		dateText.setText(df.format(new Date()));

	}	

	@Override    
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets the clock thread leave its loop after its current sleep, within
		// 2.5 seconds.
		running = false;
		if (receiverRegistered){
			receiverRegistered = false;   
			unregisterReceiver(trackReceiver);     
		}
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each call starts a new thread. It sends one tick to the handler at once and then one every
	 * 2.5 seconds until running is false.
	 */
	private void startClockUpdates() {

		running = true;
		new Thread(new Runnable(){

			@Override
			public void run() {
				while(running){
					handler.sendEmptyMessage(666);
					// An interruption only cuts the sleep short; the loop still ends only when
					// running turns false.
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
					}
				}
			}

		}
		).start();

	}

final void playNext(){

	sendServiceAction("StellioLite.Next");
}

final void playPrevious(){

	sendServiceAction("StellioLite.Previous");
}

/**
 * Sends the action as an explicit intent to PlayingService through startService, which also starts
 * the service if it is not running.
 */
private void sendServiceAction(String action){
	Intent playIntent = new Intent(action);
	playIntent.setClass(this, PlayingService.class);
	startService(playIntent);
} 

@Override
public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		volumeKeyHandled = true;
		playPrevious();
		return true;
	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		volumeKeyHandled = true;
		playNext();
		return true;
	} else {
		return super.onKeyLongPress(keyCode, event);
	}
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
		if (volumeKeyHandled)volumeKeyHandled = false;
		else{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
		if (volumeKeyHandled)volumeKeyHandled = false;
		else{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
		}
		return super.onKeyUp(keyCode, event);
	}
	else return super.onKeyUp(keyCode, event);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		if (SettingsFragment.getPrefs(this).getBoolean("onlongvolume",false)) {
			event.startTracking();
		} else {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
			// Abort the future onKeyUp event
			volumeKeyHandled = true;
		}
		// Signal that we handled the event
		return true;
	} 
	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		if (SettingsFragment.getPrefs(this).getBoolean("onlongvolume",false)) {
			event.startTracking();
		} else {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
			// Abort the future onKeyUp event
			volumeKeyHandled = true;
		}
		// Signal that we handled the event
		return true;
	} 
	else if (keyCode == KeyEvent.KEYCODE_BACK) {
		// back key is swallowed on the lock screen
		return true;
	} 

	else {
		return super.onKeyDown(keyCode, event);
	}
}

@Override
public void onClick(View view) {
	switch (view.getId()) {
	case R.id.imageCPlay:
		sendServiceAction("StellioLite.Play");
		break;
	case R.id.imageLock:
		finish();
		break;
	case R.id.imageCNext:
		playNext();
		break;
	case R.id.imageCPrevious:
		playPrevious();
		break;		
	default:
		break;
	}
}

@Override
public boolean onLongClick(View view) {
	finish();
	return true;
}

@Override
public boolean onTouch(View view, MotionEvent event) {
	return gestureDetector.onTouchEvent(event);
}

}
