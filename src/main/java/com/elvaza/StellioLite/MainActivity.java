package com.elvaza.StellioLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.CpaGameData;
import com.elvaza.StellioLite.Dialogs.CpaGameDialog;
import com.elvaza.StellioLite.Dialogs.ImportCacheDialog;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.ParamRunnable;
import com.elvaza.StellioLite.api.StellioAdApi;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Tasks.NativeScanListener;
import com.elvaza.StellioLite.Tasks.NativeScanner;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The main screen: the sliding menu (MenuFragment), the current screen in R.id.content, and the
 * sliding-up panel holding PlaybackFragment. It sends the commands to PlayingService, passes the
 * service's broadcasts on to the panel and the current list, and runs the library scan.
 */
public class MainActivity extends FragmentActivity implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * True from onCreate to onDestroy; PlayingService and LockScreenActivity read it.
     */
    public static boolean activityAlive;

    public PlaybackFragment playbackFragment;
    public ImageView backgroundImage;
    public MenuFragment menuFragment;
    public PullToRefreshAttacher refreshAttacher;
    public SlidingUpPanelLayout slidingLayout;
    /**
     * The list on screen: it hears the scan's start and end and the playing track's changes.
     */
    public GameDataListener listScreen;

    private SlidingMenu slidingMenu;
    private Cancellable backListener;
    private Stoppable backPressHandler;
    private BackgroundThread scanThread;
    private ArrayList banners;

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Stellio.TrackBuffered":
                    playbackFragment.setTrackDetails(intent.getIntExtra("bitrate", 0) + " kbps",
                            intent.getIntExtra("sample_rate", 0) + "Hz", intent.getIntExtra("total_time", 0));
                    break;
                case "StellioLite.TrackChanged":
                    // A playlist the service restored by itself is shown in the panel too.
                    if (PlayingService.playlist != null && !AppState.isSameList(PlayingService.playlist, playbackFragment.tracks)) {
                        playbackFragment.updatePlaylist(PlayingService.playlist, PlayingService.currentIndex,
                                AppState.getMenuId(AppState.getListType(SettingsFragment.getPrefs(MainActivity.this))));
                    }
                    playbackFragment.scrollToTrack(PlayingService.currentIndex);
                    if (listScreen != null) listScreen.onItemInserted(PlayingService.currentIndex);
                    break;
                case "StellioLite.Play":
                    playbackFragment.setPlayButtonSelected(PlayingService.playing);
                    break;
                case "downloaded":
                    playbackFragment.updateDownloadedIcon();
                    break;
                case "StellioLite.Reload_image":
                    playbackFragment.onItemInserted(intent.getIntExtra("index", 0));
                    break;
            }
        }
    };

    /**
     * Writes each item the folder scan finds into the library (runs on the scan thread).
     */
    private static class ScanListener implements NativeScanListener {
        private final DatabaseHelper db = DatabaseHelper.getInstance();

        @Override
        public void onGetAudio(String artist, String album, String title, String cover, String path, String type,
                               int bitrate, int duration, int sampleRate, int channels) {
            // The scanner reports no track number; albums list by it, so it is read from the tags here.
            String[] tags = readTags(path);
            db.insertTrack(artist, album, title, cover, path, type, bitrate, duration, sampleRate, channels,
                    tags == null ? null : tags[3]);
        }

        @Override
        public void onGetCueAudio(String artist, String album, String title, String cover, String cue, String genre,
                                  int startOffset, int endOffset) {
            db.insertCueTrack(artist, album, title, cover, cue, genre, startOffset, endOffset);
        }

        @Override
        public void onGetPls(String name, String path) {
            db.addPlaylistFile(name, path);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityAlive = true;
        setContentView(R.layout.activity_main);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        slidingLayout.setPanelSlideListener(this);
        refreshAttacher = new PullToRefreshAttacher(this,
                new Options.Builder().headerTransformer(new DefaultHeaderTransformer()).headerLayout(R.layout.default_header).build(),
                (FrameLayout) findViewById(R.id.ptr_container));

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setMenu(R.layout.menu_frame);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // The panel shows the service's playlist when it already has one, else the saved last
            // list at its saved track (the service restores the same one on play).
            SharedPreferences prefs = SettingsFragment.getPrefs(this);
            if (PlayingService.playlist != null) {
                playbackFragment = PlaybackFragment.newInstance(PlayingService.playlist, R.menu.action_option, PlayingService.currentIndex);
            } else if (AppState.hasCachedPlaylist(prefs)) {
                PlayingService.currentIndex = prefs.getInt("index_track", 0);
                playbackFragment = PlaybackFragment.newInstance(AppState.loadCachedPlaylist(this),
                        AppState.getMenuId(AppState.getListType(prefs)), PlayingService.currentIndex);
            } else {
                playbackFragment = PlaybackFragment.newInstance(new ArrayList(), R.menu.action_option, 0);
            }
            menuFragment = new MenuFragment();
            fm.beginTransaction()
                    .replace(R.id.playbackContainer, playbackFragment, "PlaybackFragment")
                    .replace(R.id.menuFrame, menuFragment, "MenuFragment")
                    .replace(R.id.content, MenuFragment.createScreen(this, MenuFragment.ITEM_TRACKS))
                    .commit();
            loadBanners();
        } else {
            playbackFragment = (PlaybackFragment) fm.findFragmentByTag("PlaybackFragment");
            menuFragment = (MenuFragment) fm.findFragmentByTag("MenuFragment");
        }

        IntentFilter filter = new IntentFilter("Stellio.TrackBuffered");
        filter.addAction("StellioLite.TrackChanged");
        filter.addAction("StellioLite.Play");
        filter.addAction("downloaded");
        filter.addAction("StellioLite.Reload_image");
        registerReceiver(serviceReceiver, filter);
        // The service runs from the start, so its onCreate does not reset a play request made later.
        startService(new Intent(this, PlayingService.class));
        // The cache import is offered once: on the first start that finds files in the import folder.
        String[] cached = StringUtils.getImportFolder().list();
        if (cached != null && cached.length > 0 && !SettingsFragment.getPrefs(this).getBoolean("importOffered", false)) {
            SettingsFragment.getPrefs(this).edit().putBoolean("importOffered", true).commit();
            new ImportCacheDialog().show(fm, "ImportCacheDialog");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The panel starts collapsed: the compact bar shows, the cover pager does not.
        playbackFragment.setSlideProgress(slidingLayout.isExpanded() ? 0 : 1);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReceiver);
        activityAlive = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            slidingMenu.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the menu, then the panel; the list's onBackPressed() (an open search, a subfolder) takes the
     * press next, then the back stack; otherwise the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else if (slidingLayout.isExpanded()) {
            slidingLayout.collapsePane();
        } else if (backListener == null || !backListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        playbackFragment.setSlideProgress(slideOffset);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        slidingMenu.setSlidingEnabled(true);
    }

    @Override
    public void onPanelExpanded(View panel) {
        // Horizontal swipes then belong to the cover pager, not to the menu.
        slidingMenu.setSlidingEnabled(false);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void setListScreen(GameDataListener listener) {
        listScreen = listener;
    }

    public void setBackListener(Cancellable listener) {
        backListener = listener;
    }

    public void setBackPressHandler(Stoppable handler) {
        backPressHandler = handler;
    }

    /**
     * A local screen was created for the first time (not restored): the menu that opened it closes.
     */
    public void onFragmentCreated() {
        slidingMenu.showContent();
    }

    /**
     * Pulling the layout (may be null: only the listener is set then) calls fragment.onRefreshStarted.
     */
    public void attachPullToRefresh(OnRefreshListener fragment, PullToRefreshLayout layout) {
        refreshAttacher.setOnRefreshListener(fragment);
        if (layout != null) {
            layout.setPullToRefreshAttacher(refreshAttacher);
            layout.addAllChildrenAsPullable();
        }
    }

    public void playTrackAt(ArrayList tracks, int index) {
        playTrackAtPosition(tracks, index, 0);
    }

    /**
     * Makes tracks the service's playlist and loads the track at index from startSeconds on. It
     * plays if PlayingService.playing is set.
     */
    public void playTrackAtPosition(ArrayList tracks, int index, int startSeconds) {
        PlayingService.setPlaylist(tracks, index, true);
        startService(new Intent("load").setClass(this, PlayingService.class)
                .putExtra("index_track", index)
                .putExtra("Stellio.CurTime", startSeconds)
                .putExtra("Stellio.NotifyChanges", true));
    }

    /**
     * Loads the panel's track at position (a swiped page); the panel's list becomes the service's
     * playlist if it is not already.
     */
    public void sendLoadTrack(int position) {
        if (PlayingService.playlist != playbackFragment.tracks) {
            PlayingService.setPlaylist(playbackFragment.tracks, position, false);
        }
        startService(new Intent("load").setClass(this, PlayingService.class).putExtra("index_track", position));
    }

    public void sendServiceAction(String action) {
        startService(new Intent(action).setClass(this, PlayingService.class));
    }

    /**
     * Play or pause the service's current track.
     */
    public void playFromService() {
        sendServiceAction("StellioLite.Play");
    }

    public void playNext() {
        sendServiceAction("StellioLite.Next");
    }

    public void playPrevious() {
        sendServiceAction("StellioLite.Previous");
    }

    /**
     * The key of the playing row (Audio.getUrl: the file path, or the URL of a VK track); null when
     * nothing is queued.
     */
    public String currentTrackPath() {
        ArrayList playlist = PlayingService.playlist;
        if (playlist == null || playlist.size() <= PlayingService.currentIndex) {
            return null;
        }
        return ((Audio) playlist.get(PlayingService.currentIndex)).getUrl();
    }

    /**
     * After a cached file was deleted: the panel's icon and the list's rows are redrawn.
     */
    public void refreshPlayback() {
        playbackFragment.updateDownloadedIcon();
        if (listScreen != null) listScreen.onStateChanged(true);
    }

    /**
     * Scans the folder of pref "scanfolder" into the library on a BackgroundThread. The list on
     * screen shows its loading state meanwhile (onFinished) and reloads at the end
     * (onStateChanged(false)).
     */
    public void startScan() {
        if (scanThread != null && scanThread.isAlive()) {
            return;
        }
        final String folder = SettingsFragment.getScanFolder();
        final String encoding = SettingsFragment.getEncoding(SettingsFragment.getPrefs(this));
        StringUtils.setLoaded(false);
        if (listScreen != null) listScreen.onFinished();
        refreshAttacher.setRefreshing(true);
        scanThread = new BackgroundThread() {
            @Override
            public void doWork() {
                // The scan rebuilds the library, so files and playlists gone from the folder go too.
                DatabaseHelper.getInstance().dropDatabase();
                NativeScanner.scan(folder, encoding, new ScanListener());
            }
        };
        scanThread.setCallback(new Runnable() {
            @Override
            public void run() {
                StringUtils.setLoaded(true);
                SettingsFragment.getPrefs(MainActivity.this).edit().putLong("oldscantime", System.currentTimeMillis()).commit();
                refreshAttacher.setRefreshing(false);
                if (listScreen != null) listScreen.onStateChanged(false);
            }
        });
        scanThread.start();
    }

    /**
     * Scans when the library was never scanned (oldscantime 0, also after the scan folder changed
     * in Settings) or the scan folder or a folder under it changed since the last scan.
     */
    public void scanIfNewMedia() {
        if (BackgroundThread.running) {
            return;
        }
        long oldScanTime = SettingsFragment.getPrefs(this).getLong("oldscantime", 0);
        if (oldScanTime == 0 || lastModified(new File(SettingsFragment.getScanFolder())) > oldScanTime) {
            startScan();
        }
    }

    /**
     * The newest lastModified of folder and the folders under it, skipping .nomedia folders as
     * the scan does.
     */
    private static long lastModified(File folder) {
        long newest = folder.lastModified();
        File[] files = folder.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory() && !new File(file, ".nomedia").exists())
                    newest = Math.max(newest, lastModified(file));
        return newest;
    }

    /**
     * Registers the cached VK files of folder (TrackCacheScanner) on a BackgroundThread, then
     * tells whether it succeeded or shows the error.
     */
    public void importFromFolder(final File folder) {
        final String[] error = new String[1];
        BackgroundThread importThread = new BackgroundThread() {
            @Override
            public void doWork() {
                error[0] = TrackCacheScanner.importFolder(folder);
            }
        };
        importThread.setCallback(new Runnable() {
            @Override
            public void run() {
                if (error[0] != null) Toaster.show(getString(R.string.error) + ": " + error[0], MainActivity.this);
                else Toaster.show(R.string.successfully, MainActivity.this);
                if (listScreen != null) listScreen.onStateChanged(true);
            }
        });
        importThread.start();
    }

    /**
     * Loads the offer banners from the ad server (CpaGamesTask); the list on screen gets one.
     */
    public void loadBanners() {
        CpaGamesTask task = new CpaGamesTask(this);
        task.setListener(new TaskCallback() {
            @Override
            public void onResult(Object result) {
                banners = (ArrayList) result;
                if (listScreen != null) listScreen.onGameData(pickBanner());
            }

            @Override
            public void onError(String message) {
            }
        });
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{androidId});
    }

    /**
     * One of the loaded banners at random, or null when none was loaded.
     */
    public CpaGameData pickBanner() {
        if (banners == null || banners.isEmpty()) {
            return null;
        }
        return (CpaGameData) banners.get(new Random().nextInt(banners.size()));
    }

    /**
     * Shows the banner in the list's slot (a container gets the banner row, a text view its
     * title); tapping it opens the offer. Without a banner the slot is hidden.
     */
    public void showGameData(final CpaGameData data, View stub) {
        if (data == null) {
            stub.setVisibility(View.GONE);
            return;
        }
        if (stub instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) stub;
            container.removeAllViews();
            View banner = LayoutInflater.from(this).inflate(R.layout.item_banner, container, true);
            ((TextView) banner.findViewById(R.id.textTitle)).setText(data.getTitle());
            getImageLoader(this).displayImage(data.getImageUrl(), (ImageView) banner.findViewById(R.id.imageGame));
        } else if (stub instanceof TextView) {
            ((TextView) stub).setText(data.getTitle());
        }
        stub.setVisibility(View.VISIBLE);
        // The shown banner is reported to the ad server, as CpaGameDialog reports a click.
        new Thread(new ParamRunnable(data.getId()) {
            @Override
            public void run() {
                try {
                    StellioAdApi.trackView(String.valueOf(param));
                } catch (IOException e) {
                }
            }
        }).start();
        stub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CpaGameDialog.newInstance(data).show(getSupportFragmentManager(), "CpaGameDialog");
            }
        });
    }

    /**
     * The shared image loader, set up on first use (LockScreenActivity may come before this
     * activity).
     */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    /**
     * The "lock" value the ad server gets: this build has nothing locked.
     */
    public static String keep() {
        return "0";
    }

    /**
     * {title, artist, comment, track number} of an audio file, or null when its tags can't be read.
     */
    public static String[] readTags(String path) {
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            if (tag == null) {
                return null;
            }
            return new String[]{tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.COMMENT),
                    tag.getFirst(FieldKey.TRACK)};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes text into file (replacing it); false on failure.
     */
    public static boolean writeTextFile(String text, File file) {
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(text);
            writer.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
