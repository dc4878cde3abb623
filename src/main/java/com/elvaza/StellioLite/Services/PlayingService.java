/*
 * Runs background playback as a started service that owns the single static AudioPlayer, the
 * shared playlist and the current index. Intents reaching onStartCommand and system broadcasts
 * caught by eventReceiver both go through handleAction, which restores a playlist if none is
 * loaded and then calls playNext, playPrevious, playPause, closePlayer or loadMusic. loadMusic
 * hands the track to a PlayLoader on a one-thread executor; worker results come back as handler
 * messages, with 666 running onTrackBuffered to start the engine and announce duration and format.
 * updateTrackInfo builds the foreground notification and lock-screen metadata on a second
 * one-thread executor. Static fields such as playlist, currentIndex, playing, shuffle and the
 * shuffle history let other classes read and steer playback without binding to the service.
 */
package com.elvaza.StellioLite.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.elvaza.StellioLite.Activities.DummyActivity;
import com.elvaza.StellioLite.Activities.LockScreenActivity;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.EqualizerEffSecondFragment;
import com.elvaza.StellioLite.Fragments.EqualizerHostFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.AudioPlayer;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.Helpers.PlayerCallback;
import com.elvaza.StellioLite.Helpers.PlayLoaderThreadFactory;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Tasks.PlaylistLoader;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.DisplayUtils;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayingService extends Service implements SensorEventListener, PlayerCallback {
    /**
     * One engine for the whole process; the static getProgress, seekTo and getPlaybackPosition
     * read it without needing a service instance.
     */
    public static final AudioPlayer player = new AudioPlayer();

    /**
     * Raw list of Audio items; null means no playlist is loaded, and most readers check both null
     * and size() > currentIndex before calling get.
     */
    public static volatile ArrayList playlist;
    /**
     * Requested play state, set before a track has loaded; onTrackBuffered reads it to decide
     * whether to start the engine once buffering ends.
     */
    public static volatile boolean playing;
    /**
     * Not kept in range by itself: a playlist can be swapped through setPlaylist, so every reader
     * compares it with playlist.size() first.
     */
    public static volatile int currentIndex = 0;

    public static volatile boolean shuffle = false, loop = false;
    /**
     * Set once the notification is shown (loadMusic while playing, or a resume in playPause) and
     * cleared by close or stop; it gates shake skipping, the lock screen, the noisy pause and
     * cover refreshes.
     */
    public static boolean foreground;

    //shuffle history
    private static final Integer[] history = new Integer[21];

    /**
     * sleepTimer is the number of track completions after which playback stops, and 519815 is the
     * value at which checkSleepTimer does no counting; sleepCounter holds the completions since
     * setSleepTimer.
     */
    public static int sleepTimer = 519815, sleepCounter = 0;

    /**
     * One worker, so notification builds never overlap; updateTrackInfo empties its queue before
     * adding, so only the newest pending build waits behind the running one.
     */
    private static final ThreadPoolExecutor notificationExecutor = new ThreadPoolExecutor
            (1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * One worker for track loading; loadMusic clears the queue and interrupts the running
     * PlayLoader, so only the latest request keeps going. The queue is unbounded, so AbortPolicy
     * only rejects after shutdown.
     */
    private static final ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor
            (1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new PlayLoaderThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Indices not yet used in the current shuffle round, in random order; nextShuffleIndex takes
     * from the front and refills when it is empty.
     */
    private final LinkedList shuffleQueue=new LinkedList();
    /**
     * Playlist size the shuffle queue was built for; a different size forces a refill.
     */
    private int shuffleSize;
    /**
     * Bitmap used by the current notification. It is replaced only in updateTrackInfo, which
     * recycles the old one on the handler's thread.
     */
    volatile Bitmap cover;
    /**
     * Registered in registerReceivers and unregistered in release, so it lives exactly as long as
     * the service.
     */
    private BroadcastReceiver eventReceiver;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    RemoteControlClient remoteClient;
    /**
     * Future of the PlayLoader that is running or queued, kept so the next loadMusic can cancel
     * it.
     */
    private Future loadTask;
    /**
     * Copied from foreground in loadMusic; playPause reads it to tell whether a notification has
     * been shown for the loaded track.
     */
    private boolean focusRequested;
    private PhoneCallListener phoneListener;

    /**
     * Mirrors of settings keys, read in loadPreferences and changed later by setSetting when a
     * "Stellio.SettingsChanged" intent arrives.
     */
    boolean downloadArtVk, downloadArtPhone, crossfadeOnChange, fadeOnPause,
            afterCall, onlySmallNotif, headsetPlugPlay, softwareEncoder;
    boolean bluetoothCon;

    /**
     * True while a track is loaded in the engine; stopEngine and release clear it, and
     * saveCurrentTime, closePlayer, playPause and the noisy-pause check depend on it.
     */
    volatile boolean prepared;
    /**
     * Whether remoteClient is registered and fed metadata and play state for the lock screen.
     */
    boolean translateLockscreen;

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created during service construction, so messages run on the main thread. 666 finishes
     * buffering, 777 shows the "error" string from the bundle, 888 broadcasts "downloaded", 999
     * reports lack of memory, and 294 starts a cover fetch for the bundled Audio and index.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (m.what == 666) {
                onTrackBuffered();
            } else if (m.what == 777) {
                showError(m.getData().getString("error"));
            } else if (m.what == 888) {
                sendBroadcast(new Intent("downloaded"));
            } else if (m.what == 999) {
                onOutOfMemory();
            } else if (m.what == 294) {
                Audio audio = m.getData().getParcelable("audio");
                int index = m.getData().getInt("index");
                fetchCover(audio, index);
            }
        }
    };

    /**
     * PlayerCallback method registered through player.setListener in onCreate. The work is posted
     * to the handler so the index and play state change on the main thread. The sleep timer is
     * checked first; when it stops playback nothing further is loaded.
     */
    @Override
    public void onTrackCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!checkSleepTimer()) {
                    // Loop reloads the same index from its start; otherwise playNext advances,
                    // sequentially or by shuffle.
                    if (loop)
                        loadMusic(true, 0);
                    else
                        playNext();
                }
            }
        });
    }

    /**
     * State for shake detection. previousAcceleration starts at standard gravity, so a device at
     * rest yields a difference near zero on the first reading.
     */
    private long lastShakeTime = 0;
    private double previousAcceleration = SensorManager.STANDARD_GRAVITY;
    private double filteredAcceleration = 0;

    /**
     * Uses the length of the acceleration vector instead of its direction. The change from the
     * previous reading is added to a decaying sum that keeps 0.9 of its old value per event. For
     * example, a reading of 21.81 after 9.81 gives a change of 12, and a sum of 0·0.9 + 12 = 12
     * exceeds 10, so the track is skipped if more than 500 ms have passed since the last skip.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        Logger.log("onSensorChanged isForeground "+foreground);
        // Shaking only skips while the notification is up, so it never starts playback from a
        // closed state.
        if(!foreground)
            return;
        //ускорение
        double x = e.values[0], y = e.values[1], z = e.values[2];

        double currentAcceleration = Math.sqrt(x * x + y * y + z * z);
        double acceleration = currentAcceleration - previousAcceleration;
        previousAcceleration = currentAcceleration;

        //низкочастотный фильтр...
        filteredAcceleration = filteredAcceleration * 0.9f + acceleration;

        if (filteredAcceleration > 10) {
            long time = SystemClock.elapsedRealtime();
            // Debounce, so that one shake crossing the threshold on several events skips only once
            // per 500 ms.
            if (time - lastShakeTime > 500) {
                lastShakeTime = time;
                playNext();
            }
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes do not affect shake detection.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs on the handler after message 666. A track loaded while paused stays loaded but silent,
     * and a later playPause starts it without reloading.
     */
    final void onTrackBuffered() {
        if (playlist == null)
            return;

        // If we're playing then play after loading

        if (playing) {
            player.play();
        }
        // Tempo is read from the "equal21" equalizer setting 50 ms after buffering and applied
        // only when it differs from the default 50.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int equal = EqualizerHostFragment.getPrefs(PlayingService.this).getInt("equal21", 50);
                if (equal != 50)
                    player.setTempo(player.channel, equal);
            }
        }, 50);
        // The lock screen takes duration in milliseconds; the engine reports whole seconds.
        if (translateLockscreen) {
            remoteClient.editMetadata(false)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                            player.durationSeconds * 1000).apply();
            updatePlaybackState(playing);
        }

        // Limited to the app's own package, so only its screens receive duration, bitrate and
        // sample rate.
        sendBroadcast(new Intent("Stellio.TrackBuffered")
                .putExtra("total_time", player.durationSeconds)
                .putExtra("bitrate", player.bitrate)
                .putExtra("sample_rate", player.sampleRate)
                .setPackage("com.elvaza.StellioLite"));
    }

    /**
     * Turns a failed load into a stopped state: playing is cleared and "StellioLite.Play" is
     * broadcast so listeners redraw their button, then a TrackBuffered with zeros resets any shown
     * duration and format before the toast.
     */
    private void showError(String text) {
        if (playing) {
            playing = false;
            sendBroadcast(new Intent("StellioLite.Play"));
        }

        sendBroadcast(new Intent("Stellio.TrackBuffered")
                .putExtra("total_time", 0)
                .putExtra("bitrate", 0)
                .putExtra("sample_rate", 0)
                .setPackage("com.elvaza.StellioLite"));

        Toaster.show(getString(R.string.error) + ": " + text, this);
    }

    /**
     * Handler message 999 lands here; it is reported like any other load error.
     */
    final void onOutOfMemory() {
        showError(getString(R.string.error_memory_unavailable));
    }

    /**
     * Order matters: initBass runs before any engine use, and loadPreferences runs before the
     * RemoteControlClient is registered, because translateLockscreen decides whether it is. The
     * receivers come last, after every field their callbacks touch is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MyApplication.initBass(this);

        focusListener = new AudioFocusHandler(this);
        // Static fields outlive a service instance within the process, so the play state is reset
        // for each new service.
        playing = false;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ComponentName cn = new ComponentName(this, MediaButtonReceiver.class);
        audioManager.registerMediaButtonEventReceiver(cn);

        loadPreferences();

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(cn);
        // The lock-screen client sends its button presses as this media-button broadcast to
        // MediaButtonReceiver.
        remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(this,
                0, mediaButtonIntent, 0));

        if (translateLockscreen)
            registerRemoteClient();

        phoneListener = new PhoneCallListener(this);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen
                (phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Shake to skip; onSensorChanged acts only while foreground.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Devices without an accelerometer simply get no shake skipping.
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        player.setListener(this);

        registerReceivers();
        // release starts HeadsetMiniService after this service ends when bluetoothCon or
        // headsetPlugPlay is set; it is stopped again once this service is running.
        stopService(new Intent(this,HeadsetMiniService.class));
    }

    /**
     * The first ACTION_HEADSET_PLUG after registration is the sticky current state, not a new
     * plug; this flag lets the receiver skip it.
     */
    boolean headsetInitialized;

    @SuppressWarnings("deprecation")
    private void registerReceivers() {
        headsetInitialized = false;

        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                if (AppState.shouldIgnore(context))
                    return;
                switch (intent.getAction()) {
                    // Unplugging headphones pauses, keeping the notification, only when the
                    // "headsetplug" setting is on and a loaded track is playing.
                    case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                        if (foreground && SettingsFragment.getPrefs(context)
                                .getBoolean("headsetplug", true) && playing && prepared) {
                            pausePlayback(false);
                        }
                        break;
                    // Goes through handleAction so a missing playlist is restored exactly as for a
                    // Play intent.
                    case "android.bluetooth.device.action.ACL_CONNECTED":
                        if (bluetoothCon) {
                            if (!playing)
                                handleAction("StellioLite.Play", intent);
                        }
                        break;
                    // Starting an activity from outside an activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    case Intent.ACTION_SCREEN_OFF:
                        if (foreground && SettingsFragment.getPrefs(context).getBoolean("lockscreen", true)) {
                            Intent myIntent = new Intent(context, LockScreenActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(myIntent);
                        }
                        break;
                    // State 1 is a plug-in; an unplug is handled by ACTION_AUDIO_BECOMING_NOISY
                    // above.
                    case Intent.ACTION_HEADSET_PLUG:
                        int state = intent.getIntExtra("state", 0);
                        // the sticky broadcast delivered on registration is skipped
                        if (!headsetInitialized) {
                            headsetInitialized = true;
                            // Returning here also skips the abortBroadcast check below for that
                            // first event.
                            return;
                        }
                        if (headsetPlugPlay) {
                            Logger.log("headset plug " + state);
                            if (state == 1) {
                                if (!playing) {
                                    handleAction("StellioLite.Play", intent);
                                }
                            }
                        }
                        break;
                }
                // abortBroadcast is only meaningful for ordered broadcasts, so it is called only
                // for those.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        registerReceiver(eventReceiver, filter);
    }

    /**
     * Defaults apply on first run; shuffle and loop are static and so are also visible to other
     * classes after this runs.
     */
    private void loadPreferences() {
        SharedPreferences sPref = SettingsFragment.getPrefs(this);
        shuffle = sPref.getBoolean("shuffle_save", false);
        loop = sPref.getBoolean("loop_save", false);

        downloadArtPhone = sPref.getBoolean("downloadartphone", true);
        downloadArtVk = sPref.getBoolean("downloadartvk", true);

        crossfadeOnChange = sPref.getBoolean("crossfadeonchange", true);
        fadeOnPause = sPref.getBoolean("fadeonpause", true);
        afterCall = sPref.getBoolean("aftercall", true);
        onlySmallNotif = sPref.getBoolean("onlysmallnotif", false);
        headsetPlugPlay = sPref.getBoolean("headsetpluggedplay", false);
        softwareEncoder = sPref.getBoolean("softwareencoder", true);
        translateLockscreen = sPref.getBoolean("translatelockscreen", true);
        bluetoothCon = sPref.getBoolean("bluetoothcon", false);
    }

    /**
     * saveCurrentTime runs before stopEngine because it writes only while prepared is true.
     * Pending handler work is dropped so no buffering or cover callback runs against a released
     * engine. Each registration made in onCreate is undone here, and the headset helper service is
     * started when either auto-play option is set.
     */
    private void release() {
        saveCurrentTime();

        handler.removeCallbacksAndMessages(null);
        stopEngine();

        playlist = null;
        prepared = false;
        playing = false;
        // Broadcast after playing is cleared, so the app's screens show the stopped state.
        sendBroadcast(new Intent("StellioLite.Play"));

        audioManager.abandonAudioFocus(focusListener);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this,
                MediaButtonReceiver.class));
        audioManager.unregisterRemoteControlClient(remoteClient);
        unregisterReceiver(eventReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen
                (phoneListener, PhoneStateListener.LISTEN_NONE);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);

        player.release();
        if(bluetoothCon||headsetPlugPlay){
            startService(new Intent(this,HeadsetMiniService.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroyCalled ");
        release();
    }

    /**
     * Loads the cover on the serial AsyncTask executor, then tells the screens which index has a
     * new image. When the service is foreground it reposts trackStarter to rebuild the
     * notification. If the finished index is no longer the current one and the current track still
     * has no cover and no download is running, it chains a fetch for the current track under the
     * same canDownload and per-source rules as updateTrackInfo.
     */
    private void fetchCover(Audio audio, final int index) {
        new AlbumArtFolders() {
            @Override
            protected void onLoaded() {
                sendBroadcast(new Intent("StellioLite.Reload_image")
                        .putExtra("index", index)
                        .setPackage("com.elvaza.StellioLite"));
                if (foreground && playlist != null &&
                        playlist.size() > currentIndex) {
                    handler.post(trackStarter);
                    if (index == currentIndex)
                        return;

                    if (prepared) {
                        Audio curTrack = (Audio) playlist.get(currentIndex);

                        if (cover == null && currentTask == null) {
                            if (AppState.canDownload(PlayingService.this)) {
                                boolean isVk = curTrack.isVk();

                                if (isVk && downloadArtVk) {
                                    fetchCover(curTrack, currentIndex);
                                } else if (downloadArtPhone) {
                                    fetchCover(curTrack, currentIndex);
                                }
                            }
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, audio);
    }

    /**
     * A fixed id, so each call replaces the same notification instead of adding one.
     */
    private void startForegroundNotification(Notification n) {
        startForeground(795, n);
    }

    /**
     * START_STICKY only with headsetPlugPlay, so the system recreates the service after killing
     * it; that restart brings a null intent, which is ignored above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return headsetPlugPlay ? START_STICKY : START_NOT_STICKY;
        }
        final String action = intent.getAction();
        Logger.log("onStartCommand " + action + " startId " + startId + " flags " + flags);
        handleAction(action, intent);
        return headsetPlugPlay ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * loadMusic removes and reposts this with a 100 ms delay, so several skips in quick succession
     * rebuild the notification once, for the track where they stop.
     */
    final Runnable trackStarter = new Runnable() {
        @Override
        public void run() {
            updateTrackInfo();
        }
    };

    /**
     * Builds the small layout or the expanded one with the same title, artist, cover and buttons.
     * A recycled bitmap is replaced by the fallback image, because RemoteViews cannot draw it.
     * Each button targets this service with its own action; the PendingIntents share request code
     * 0 yet stay distinct because the actions differ.
     */
    private RemoteViews buildRemoteViews(boolean small, Bitmap b, Audio a) {
        RemoteViews remoteViews;
        if (small) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notif);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notif_jelly);
        }
        remoteViews.setTextViewText(R.id.notifTitle, a.getTitle());
        remoteViews.setTextViewText(R.id.notifArtist, a.getArtist());

        if (b != null && !b.isRecycled()) {
            remoteViews.setImageViewBitmap(R.id.notifAlbum, b);
        } else {
            remoteViews.setImageViewResource(R.id.notifAlbum,
                    R.drawable.fallback_cover_widget);
        }
        // The button shows pause while playing and play while paused, so callers must set playing
        // before building.
        remoteViews.setImageViewResource(R.id.notifPlay, playing ? R.drawable.dr_widget_pause
                : R.drawable.dr_widget_play);

        ComponentName cn = new ComponentName(this, PlayingService.class);
        Intent i;

        i = new Intent("StellioLite.Play");
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.notifPlay, PendingIntent.getService(this, 0, i, 0));

        i = new Intent("StellioLite.Next");
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.notifNext, PendingIntent.getService(this, 0, i, 0));

        i = new Intent("StellioLite.Previous");
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.notifPrevious, PendingIntent.getService(this, 0, i, 0));

        i = new Intent("StellioLite.Close");
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(this, 0, i, 0));
        return remoteViews;
    }

    /**
     * Uses the action and extras of com.android.music, so other apps listening for that action see
     * the track change.
     */
    private void sendMetaChanged(Audio audio) {
        Intent i = new Intent("com.android.music.metachanged");
        i.putExtra("track", audio.getTitle());
        i.putExtra("album", audio.getAlbum());
        i.putExtra("artist", audio.getArtist());
        i.putExtra("playing", playing);
        sendBroadcast(i);
    }

    /**
     * Companion to sendMetaChanged with the same action family, sent from updatePlaybackState on
     * each state change.
     */
    private void sendPlayStateChanged(boolean playing) {
        Intent i = new Intent("com.android.music.playstatechanged");
        i.putExtra("playing", playing);
        sendBroadcast(i);
    }

    /**
     * Works on the notification thread so cover decoding stays off the main thread. It saves the
     * index, title and artist, builds and posts the notification, feeds the lock screen, swaps the
     * cover field and, when no cover exists yet, asks for a download. The download is started with
     * message 294 because fetchCover starts an AsyncTask, which has to be executed from the main
     * thread.
     */
    final void updateTrackInfo() {
        if (playlist == null || playlist.size() <= currentIndex)
            return;
        final Audio audio = (Audio) playlist.get(currentIndex);

        // Drops builds queued for tracks already skipped past; a build that is already running
        // still finishes.
        notificationExecutor.getQueue().clear();
        final String title = audio.getTitle();
        final String artist = audio.getArtist();

        notificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // loadPlaylist reads these three keys back to find the same track in a reloaded
                // list, even when its index has moved.
                SettingsFragment.getAppPrefs().edit()
                        .putInt("index_track", currentIndex)
                        .putString("last_title", title)
                        .putString("last_artist", artist).commit();
                final Bitmap b;
                final Notification notif;
                // Covers are decoded at the size shown: 120 dp for the expanded layout, 80 dp for
                // the small one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !onlySmallNotif) {
                    int i = DisplayUtils.dpToPx(getResources(), 120);
                    b = AlbumArtFolders.loadCover(audio, i, i, PlayingService.this);
                    notif = buildBigNotification(b, audio);
                } else {
                    int i = DisplayUtils.dpToPx(getResources(), 80);
                    b = AlbumArtFolders.loadCover(audio, i, i, PlayingService.this);
                    notif = buildNotification(b, audio);
                }
                startForegroundNotification(notif);

                sendMetaChanged(audio);
                if (translateLockscreen) {
                    RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_COMPOSER, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_WRITER, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, audio.getAlbum())
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Local name shadows the cover field; the field is only replaced further
                        // down.
                        Bitmap cover;
                        if (b != null) {
                            cover = b;
                        } else
                            cover = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.fallback_cover);
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                cover);
                    }
                    editor.apply();
                }

                // The previous bitmap is recycled only after the new notification has been posted
                // with b, and on the handler's thread, so that a notification the main thread is
                // building with it is posted first.
                final Bitmap old = cover;
                cover = b;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (old != null && !old.isRecycled()) {
                            old.recycle();
                            Logger.log("notif bitmap recycled !!!11");
                        }
                    }
                });

                // A download is requested only when nothing is cached and
                // AlbumArtFolders.currentTask shows no fetch is running, so one track at a time is
                // downloaded.
                if (b == null && AlbumArtFolders.currentTask == null) {
                    if (AppState.canDownload(PlayingService.this)) {
                        if (audio.isVk()) {
                            if (downloadArtVk) {
                                Message m = Message.obtain();
                                m.what = 294;
                                Bundle bb = new Bundle();
                                bb.putParcelable("audio", audio);
                                bb.putInt("index", currentIndex);
                                m.setData(bb);
                                handler.sendMessage(m);
                            }
                        } else if (downloadArtPhone) {
                            Message m = Message.obtain();
                            m.what = 294;
                            Bundle bb = new Bundle();
                            bb.putParcelable("audio", audio);
                            bb.putInt("index", currentIndex);
                            m.setData(bb);
                            handler.sendMessage(m);
                        }

                    }
                }
            }
        });
    }

    /**
     * Legacy Notification with a custom content view; tapping it opens MainActivity, and
     * FLAG_UPDATE_CURRENT reuses one PendingIntent for it. The status icon follows playing.
     */
    private Notification buildNotification(Bitmap b, Audio a) {
        Intent myIntent = new Intent(this, MainActivity.class);

        Notification notification = new Notification();

        notification.contentView = buildRemoteViews(true, b, a);
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;

        notification.contentIntent = PendingIntent.getActivity
                (this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.icon = playing ?
                R.drawable.status_icon_play : R.drawable.status_icon_pause;

        return notification;
    }

    /**
     * Synchronized because both the notification thread and the main thread (pause and resume in
     * playPause) build notifications. The counter is one-based: index 2 of a 12-item list shows
     * "3/12". It reads playlist.size(), so callers must have checked playlist.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final synchronized Notification buildBigNotification(Bitmap b, Audio a) {
        Notification notification = buildNotification(b, a);

        RemoteViews remoteViews = buildRemoteViews(false, b, a);
        remoteViews.setTextViewText(R.id.textNotifCount, String.valueOf
                (currentIndex + 1) + "/" + String.valueOf(playlist.size()));

        notification.bigContentView = remoteViews;

        return notification;
    }

    /**
     * Guards against starting a second loader while the first is still running; reset in both
     * callbacks.
     */
    boolean loadingTracks = false;

    /**
     * Fetches the saved list type in the background and restores the position. The saved index is
     * tried first when its title and artist match; otherwise the list is searched. For example,
     * with index_track 5 but the saved track now at 7, the check at 5 fails and the search sets 7
     * before running the continuation. When nothing matches, index 0 is loaded without running the
     * continuation. An empty or null result leaves playlist null.
     */
    private void loadPlaylist(final Runnable runnable, final SharedPreferences sPref) {
        if (loadingTracks)
            return;

        PlaylistLoader playlistLoader = new PlaylistLoader(this);
        playlistLoader.setListener(new TaskCallback() {
            @Override
            public void onResult(Object result) {
                // The untyped callback forwards to the ArrayList overload below.
                onResult((ArrayList) result);
            }

            public void onResult(ArrayList lists) {
                loadingTracks = false;
                if (lists != null && lists.size() > 0) {
                    playlist = lists;
                    // "uk" is the default for both keys when nothing was saved; a track is matched
                    // only when both title and artist are equal.
                    String lastTitle = sPref.getString("last_title", "uk");
                    String lastArtist = sPref.getString("last_artist", "uk");

                    int cachedIndex = sPref.getInt("index_track", 0);

                    if (lists.size() > cachedIndex) {
                        Audio cachedTrack = (Audio) lists.get(cachedIndex);
                        if (lastArtist.equals(cachedTrack.getArtist()) &&
                                lastTitle.equals(cachedTrack.getTitle())) {
                            currentIndex = cachedIndex;
                            runnable.run();
                            return;
                        }
                    }

                    //мы не нашли позицию
                    for (int i = 0; i < lists.size(); i++) {
                        Audio audio = (Audio) lists.get(i);
                        if (lastArtist.equals(audio.getArtist()) &&
                                lastTitle.equals(audio.getTitle())) {
                            currentIndex = i;
                            runnable.run();
                            return;
                        }
                    }
                    currentIndex = 0;
                    loadMusic(true, 0);
                }
            }

            @Override
            public void onError(String error) {
                Toaster.show(getString(R.string.error) + ": " + error, PlayingService.this);
                loadingTracks = false;
            }
        });
        // A search list needs only the saved query; other list types take the two saved ids and
        // the saved title.
        ItemsList type = AppState.getListType(sPref);
        if (ItemsList.SearchVk.equals(type)) {
            playlistLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    type, sPref.getString("search_vk", ""));
        } else {
            playlistLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    type,
                    sPref.getLong("vk_id", 0),
                    sPref.getString("title_vk", ""),
                    sPref.getLong("vk_id2", 0));
        }
        // The service's loader stays out of the shared task slot, so a VK screen can neither take
        // it over nor abort it as its own.
        if (MyApplication.getInstance().getConnectionTask() == playlistLoader)
            MyApplication.getInstance().setConnectionTask(null);
        loadingTracks = true;
    }

    /**
     * Next, Previous and Play share a restore step when no playlist is loaded: shuffle and loop
     * are reread, a cached playlist is used at once with the saved index, and otherwise
     * loadPlaylist runs the same action once the list arrives. Play on restore sets playing and
     * resumes from the saved second.
     */
    private void handleAction(String action, final Intent intent) {
        switch (action) {
            case "StellioLite.Next":
                if (playlist == null) {
                    final SharedPreferences sPref = SettingsFragment.getPrefs(this);
                    shuffle = sPref.getBoolean("shuffle_save", false);
                    loop = sPref.getBoolean("loop_save", false);
                    if (AppState.hasCachedPlaylist(sPref)) {
                        playlist = AppState.loadCachedPlaylist(this);
                        currentIndex = sPref.getInt("index_track", 0);
                        playNext();
                        return;
                    }
                    loadPlaylist(new Runnable() {
                        @Override
                        public void run() {
                            playNext();
                        }
                    }, sPref);
                } else {
                    playNext();
                }
                break;
            case "StellioLite.Previous":
                if (playlist == null) {
                    final SharedPreferences sPref = SettingsFragment.getPrefs(this);
                    shuffle = sPref.getBoolean("shuffle_save", false);
                    loop = sPref.getBoolean("loop_save", false);
                    if (AppState.hasCachedPlaylist(sPref)) {
                        playlist = AppState.loadCachedPlaylist(this);
                        currentIndex = sPref.getInt("index_track", 0);
                        playPrevious();
                        return;
                    }
                    loadPlaylist(new Runnable() {
                        @Override
                        public void run() {
                            playPrevious();
                        }
                    }, sPref);
                } else {
                    playPrevious();
                }
                break;
            case "StellioLite.Play":
                if (playlist == null) {
                    final SharedPreferences sPref = SettingsFragment.getPrefs(this);
                    shuffle = sPref.getBoolean("shuffle_save", false);
                    loop = sPref.getBoolean("loop_save", false);
                    if (AppState.hasCachedPlaylist(sPref)) {
                        playlist = AppState.loadCachedPlaylist(this);
                        currentIndex = sPref.getInt("index_track", 0);
                        playing = true;
                        loadMusic(true, sPref.getInt("Stellio.CurTime", 0));
                        return;
                    }
                    loadPlaylist(new Runnable() {
                        @Override
                        public void run() {
                            playing = true;
                            loadMusic(true, sPref.getInt("Stellio.CurTime", 0));
                        }
                    }, sPref);
                } else {
                    // The "hide" extra makes a pause also remove the notification.
                    playPause(intent.getBooleanExtra("hide", false));
                }
                break;
            // The notification's close button and the "sleep" action both end playback the same
            // way.
            case "StellioLite.Close":
            case "sleep":
                closePlayer();
                break;
            // Only rebuilds the notification while it is shown, so a cover update cannot bring
            // back a closed notification.
            case "StellioLite.Reload_image":
                if (foreground)
                    updateTrackInfo();
                break;
            case "StellioLite.Instantly.Play":
                // Acts unless a track is already playing or loading to play. With no playlist it
                // restores one as StellioLite.Play does.
                if (playlist == null) {
                    handleAction("StellioLite.Play", intent);
                } else if (!playing) {
                    playPause(false);
                }
                break;
            case "StellioLite.Instantly.Pause":
                if (playing) {
                    pausePlayback(false);
                }
                break;
            // The value is always read as a boolean; setSetting ignores keys it does not list.
            case "Stellio.SettingsChanged": {
                final String key = intent.getStringExtra("Stellio.Key");
                final boolean value = intent.getBooleanExtra("Stellio.SettingsValue", false);
                setSetting(key, value);
            }
            break;
            case "load":
                // An explicitly chosen track resets shuffle history around it. A close that is
                // still fading out must not drop it.
                handler.removeCallbacks(closeEngine);
                currentIndex = intent.getIntExtra("index_track", 0);
                recordHistory(currentIndex);
                loadMusic(intent.getBooleanExtra("Stellio.NotifyChanges", true),
                        intent.getIntExtra("Stellio.CurTime", 0));
                break;
        }
    }

    /**
     * Clears the 21-slot window and, in shuffle, puts the index in the middle slot 10, leaving ten
     * slots for tracks ahead and ten for tracks behind. Outside shuffle every slot stays null.
     */
    public static void recordHistory(int index) {
        Arrays.fill(history, null);
        if (shuffle) {
            history[10] = index;
        }
    }

    /**
     * Always broadcasts the state, and also updates the lock screen when that setting is on. From
     * Android 4.3 it passes the position in milliseconds and the speed taken from the "equal21"
     * setting, so the lock screen can advance its own progress.
     */
    private void updatePlaybackState(boolean playing) {
        sendPlayStateChanged(playing);

        if (translateLockscreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                float speed = EqualizerEffSecondFragment.progressToSpeed(
                        EqualizerHostFragment.getPrefs(this).getInt("equal21", 50));
                remoteClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
                                : RemoteControlClient.PLAYSTATE_PAUSED,
                        getPlaybackPosition() * 1000, speed);
            } else
                remoteClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
                        : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * fading is computed before anything changes prepared, because closeEngine must wait for the
     * fade only when one was started. The notification goes at once, the engine after 1800 ms with
     * fading or at once without, and the sleep timer is turned off.
     */
    private void closePlayer() {
        final boolean fading = prepared && fadeOnPause;
        if (prepared) {
            if (fadeOnPause)
                player.stopWithFade();
            else
                player.pause();
        }

        saveCurrentTime();
        playing = false;

        sendBroadcast(new Intent("StellioLite.Play"));
        updatePlaybackState(false);

        // With MainActivity alive, the service stays but drops the engine and notification.
        // Otherwise it stops itself, and onDestroy runs release. Either happens after the stop fade
        // has been heard.
        stopForeground(true);
        if (fading)
            handler.postDelayed(closeEngine, 1800);
        else
            closeEngine.run();
        foreground = false;
        setSleepTimer(519815);
    }

    /**
     * The end of closePlayer; skipped when playback was started again during the fade.
     */
    final Runnable closeEngine = new Runnable() {
        @Override
        public void run() {
            if (playing)
                return;
            // stopEngine keeps the service and the playlist, so a later Play resumes from the same
            // list; stopSelf leads to onDestroy and release, which clear the playlist and all
            // registrations.
            if (MainActivity.activityAlive)
                stopEngine();
            else
                stopSelf();
        }
    };

    /**
     * Saves the position when the user swipes the app away. While playback is shown, DummyActivity
     * is started as a new task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        saveCurrentTime();

        Logger.log("ON TASK REMOVED " + foreground);
        if (foreground) {
            Intent myIntent = new Intent(this, DummyActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        }
    }

    /**
     * Ignores an index outside the playlist. pos is seconds from the track's start time. Without
     * playing the track is loaded silently and the service stays background; with playing it takes
     * audio focus, re-registers the media buttons and schedules trackStarter.
     */
    private void loadMusic(final boolean notify, final int pos) {
        if (!(playlist != null && playlist.size() > currentIndex && currentIndex >= 0)) {
            return;
        }

        Logger.log("loadMusic called " + pos);

        // Clearing the queue and cancelling with interruption leaves only this request to reach
        // the engine.
        loadExecutor.getQueue().clear();
        if (loadTask != null && !loadTask.isCancelled() && !loadTask.isDone()) {
            loadTask.cancel(true);
        }

        loadTask = loadExecutor.submit(new PlayLoader(this, pos));

        if (notify) {
            sendBroadcast(new Intent("StellioLite.TrackChanged")
                    .setPackage("com.elvaza.StellioLite"));
            updatePlaybackState(playing);
        }

        handler.removeCallbacks(trackStarter);

        if (playing) {
            foreground = true;
        }

        // A silent load leaves this false, so the first resume in playPause knows to run the full
        // updateTrackInfo.
        focusRequested = foreground;

        if (foreground) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            ComponentName cn = new ComponentName(this, MediaButtonReceiver.class);
            audioManager.registerMediaButtonEventReceiver(cn);
            handler.postDelayed(trackStarter, 100);
        }
    }

    //алгоритм берет ВСЕ уникальные случайные значения
    private int nextShuffleIndex(int size, int currentIndex) {
        // Every index except the current one is used once per round before any repeats. For
        // example, size 4 and current 1 give a shuffled queue of 0, 2 and 3, drained over three
        // calls before a refill. Callers require size > 1; with one track the refill would be
        // empty and removeFirst would throw.
        if (shuffleQueue.size() == 0 || shuffleSize != size) {
            shuffleQueue.clear();
            for (int i = 0; i < size; i++) {
                if (i != currentIndex) {
                    shuffleQueue.add(i);
                }
            }
            shuffleSize = size;
            Collections.shuffle(shuffleQueue);
        }
        return (int) shuffleQueue.removeFirst();
    }

    //история 10 треков вперед и назад
    final void playNext() {
        // In shuffle, slot 10 of history holds the current index and the array is shifted one slot
        // to the right, so the entry at slot 9 (a track reached earlier by going back) becomes
        // current. If that slot is empty, a new random index is drawn and stored. For example,
        // with A at slot 10, Next gives A at 11 and a new B at 10; Previous then shifts left to A
        // at 10 and B at 9; Next shifts B back to 10. Sequential mode wraps from the last index to
        // 0 and clears the history.
        if (playlist == null || playlist.size() == 0)
            return;

        int lastIndex;
        int size = playlist.size();
        if (shuffle && size > 1) {
            // shuffle
            if (history[10] == null) {
                currentIndex = nextShuffleIndex(size, currentIndex);
                history[10] = currentIndex;
            } else {
                System.arraycopy(history, 0, history, 1, 20);
                if (history[10] != null) {
                    currentIndex = history[10];
                } else {
                    currentIndex = nextShuffleIndex(size, currentIndex);
                    history[10] = currentIndex;
                }
            }
        } else {
            // iterate
            currentIndex++;
            lastIndex = size - 1;

            if (currentIndex > lastIndex) {
                currentIndex = 0;
            }

            Arrays.fill(history, null);
        }
        loadMusic(true, 0);
    }

    /**
     * Mirror of playNext: the shift is to the left, so slot 11 (the track played before) becomes
     * current. When history is empty it draws a new random index instead of going back. Sequential
     * mode steps down by one, clearing the history.
     */
    final void playPrevious() {
        if (playlist == null || playlist.size() == 0)
            return;

        int lastIndex;
        int size = playlist.size();
        if (shuffle && size > 1) {
            // shuffle
            if (history[10] == null) {
                currentIndex = nextShuffleIndex(size, currentIndex);
                history[10] = currentIndex;
            } else {
                System.arraycopy(history, 1, history, 0, 20);
                if (history[10] != null) {
                    currentIndex = history[10];
                } else {
                    currentIndex = nextShuffleIndex(size, currentIndex);
                    history[10] = currentIndex;
                }
            }
        } else {
            // iterate
            currentIndex--;
            lastIndex = size - 1;

            // Wraps to the end: index 0 of a five-item list goes to 4.
            if (currentIndex == -1) {
                currentIndex = lastIndex;
            }

            Arrays.fill(history, null);
        }

        loadMusic(true, 0);
    }

    //сохранить стоп-тайм
    private void saveCurrentTime() {
        // Writes only while a track is loaded. The value is in seconds from the track's start time,
        // the unit loadMusic and PlayLoader take.
        if (prepared)
            SettingsFragment.getPrefs(this).edit()
                    .putInt("Stellio.CurTime", getPlaybackPosition()).commit();
    }

    /**
     * Pauses immediately without a fade. With stop, used by the sleep timer, the notification is
     * removed and the timer turned off. Otherwise the notification is reposted with the cached
     * cover, and since playing is already false it shows the play button and the paused icon.
     */
    final void pausePlayback(boolean stop) {
        playing = false;
        player.pause();

        sendBroadcast(new Intent("StellioLite.Play"));
        updatePlaybackState(false);

        saveCurrentTime();

        if (stop) {
            stopForeground(true);
            foreground = false;
            setSleepTimer(519815);
        } else if (playlist != null && playlist.size() > currentIndex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    !onlySmallNotif) {
                startForegroundNotification(buildBigNotification
                        (cover, (Audio) playlist.get(currentIndex)));
            } else {
                startForegroundNotification(buildNotification
                        (cover, (Audio) playlist.get(currentIndex)));
            }
        }
    }

    //нажатие "плей"...
    final void playPause(boolean stop) {
        // No track is loaded: flip the requested state and load from the saved second.
        if (!prepared) {
            Logger.log("PlayPause called but audio isn't prepared");
            if (playlist != null && playlist.size() > currentIndex) {
                playing = !playing;
                loadMusic(true, SettingsFragment.getPrefs(this).getInt("Stellio.CurTime", 0));
            }
            return;
        }

        Audio audio = null;
        if (playlist != null && playlist.size() > currentIndex) {
            audio = (Audio) playlist.get(currentIndex);
        }

        // A loaded track toggles here without reloading: pause optionally fades, resume optionally
        // fades in, and each branch broadcasts the new state for the screens.
        if (playing) {
            playing = false;
            if (fadeOnPause)
                player.pauseWithFade();
            else
                player.pause();

            sendBroadcast(new Intent("StellioLite.Play"));
            updatePlaybackState(false);

            // Comes from the "hide" extra of a Play intent; the notification is removed and
            // foreground cleared.
            if (stop) {
                foreground = false;
                stopForeground(true);
            } else if (audio != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        !onlySmallNotif) {
                    startForegroundNotification
                            (buildBigNotification(cover, audio));
                } else {
                    startForegroundNotification
                            (buildNotification(cover, audio));
                }
            }
            // Saved after pausing so the stored second matches where playback stopped.
            saveCurrentTime();
        } else {
            playing = true;
            if (fadeOnPause)
                player.resumeWithFade();
            else
                player.play();

            updatePlaybackState(true);
            sendBroadcast(new Intent("StellioLite.Play"));

            if (audio != null) {
                // First resume after a silent loadMusic: no notification exists yet, so
                // updateTrackInfo builds it with the cover and lock-screen metadata. Later resumes
                // only repost it using the cached cover.
                if (!foreground && !focusRequested) {
                    updateTrackInfo();
                    focusRequested = true;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                            !onlySmallNotif) {
                        startForegroundNotification
                                (buildBigNotification(cover, audio));
                    } else {
                        startForegroundNotification
                                (buildNotification(cover, audio));
                    }
                }
            }
            foreground = true;
        }
    }

    /**
     * Does nothing when no track is loaded, so release and closeEngine may both call it.
     */
    final void stopEngine() {
        if (prepared) {
            prepared = false;
            player.reset(player.channel);
        }
    }

    /**
     * Only the remote client setting acts at once, by registering or unregistering; the other
     * flags take effect the next time the code reads them. A null or unknown key changes nothing.
     */
    public void setSetting(String key, boolean value) {
        if (key == null) {
            return;
        }

        switch (key) {
            case "crossfadeonchange":
                crossfadeOnChange = value;
                break;
            case "softwareencoder":
                softwareEncoder = value;
                break;
            case "fadeonpause":
                fadeOnPause = value;
                break;
            case "aftercall":
                afterCall = value;
                break;
            case "downloadartvk":
                downloadArtVk = value;
                break;
            case "headsetpluggedplay":
                headsetPlugPlay = value;
                break;
            case "downloadartphone":
                downloadArtPhone = value;
                break;
            case "translatelockscreen":
                translateLockscreen = value;
                if (translateLockscreen) {
                    registerRemoteClient();
                } else
                    audioManager.unregisterRemoteControlClient(remoteClient);
                break;
            case "onlysmallnotif":
                onlySmallNotif = value;
                break;
            case "bluetoothcon":
                bluetoothCon = value;
                break;
        }
    }

    /**
     * From Android 4.3 the lock screen can read the position and seek as well; the service reports
     * seconds and the client works in milliseconds, hence the ×1000 and /1000. Older versions get
     * only the basic transport buttons.
     */
    private void registerRemoteClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            audioManager.registerRemoteControlClient(remoteClient);

            remoteClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                @Override
                public long onGetPlaybackPosition() {
                    return getPlaybackPosition() * 1000;
                }
            });

            remoteClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    player.seek(newPositionMs / 1000f);
                }
            });

            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                    RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                    RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
        } else {
            audioManager.registerRemoteControlClient(remoteClient);
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        }
    }

    /**
     * @returns true if the sleep timer has stopped playback
     */
    final boolean checkSleepTimer() {
        // Counts completions only while a timer is set. For example, after setSleepTimer(3) the
        // first two completions return false and the third turns the timer off, broadcasts "sleep"
        // and pauses with stop, returning true so onTrackCompleted does not start another track.
        if (sleepTimer != 519815) {
            sleepCounter++;
            if (sleepCounter == sleepTimer) {
                sleepTimer = 519815;
                sendBroadcast(new Intent("sleep"));
                pausePlayback(true);
                return true;
            }
        }
        return false;
    }

    /**
     * The counter restarts on each call, so a new timer counts from the moment it is set.
     */
    public static void setSleepTimer(int timer) {
        sleepCounter = 0;
        sleepTimer = timer;
    }

    /**
     * Replaces the shared list and index without loading anything; history recentres the shuffle
     * window on the new index.
     */
    public static void setPlaylist(ArrayList lists, int currentIndex, boolean history) {
        playlist = lists;
        PlayingService.currentIndex = currentIndex;
        if (history)
            recordHistory(currentIndex);
    }

    /**
     * Turning shuffle on starts a fresh history around the current track, and turning it off
     * clears the history.
     */
    public static void setShuffle(boolean shuffle) {
        PlayingService.shuffle = shuffle;
        recordHistory(currentIndex);
    }

    /**
     * Maps the position within the track to 70 plus thousandths of its duration, using integer
     * math: 50 s into a 200 s track gives 50·1000/200 + 70 = 320. A zero duration, meaning nothing
     * is loaded, returns 0 instead of dividing by zero.
     */
    public static int getProgress() {
        int duration = player.durationSeconds;
        boolean canSeek = duration != 0 && playlist != null;

        if (canSeek && playlist.size() > currentIndex) {
            int part = player.getPositionSeconds() -
                    ((Audio) playlist.get(currentIndex)).getStartTime();
            return part * 1000 / duration + 70;
        }
        return 0;
    }

    public static void seekTo(int pos) {
        // Inverse of getProgress: 320 with a 200 s track seeks to start + 200*250/1000 = start +
        // 50. Values below 70 seek to the track's start time.
        if (pos < 70) {
            player.seek(playlist != null && playlist.size() > currentIndex
                    ? ((Audio) playlist.get(currentIndex)).getStartTime() : 0);
        } else if (playlist != null && playlist.size() > currentIndex) {
            player.seek(((Audio) playlist.get(currentIndex)).getStartTime()
                    + player.durationSeconds * (pos - 70) / 1000);
        }
    }

    /**
     * Seconds relative to the track's start time, which is what the saved "Stellio.CurTime" and
     * the lock-screen position use; returns 0 with no valid track.
     */
    public static int getPlaybackPosition() {
        if (playlist == null || playlist.size() <= currentIndex)
            return 0;
        return player.getPositionSeconds() - ((Audio) playlist.get(currentIndex)).getStartTime();
    }
}
