/*
 * newInstance stores an optional artist. onCreate reads it and builds image options that run
 * process on each decoded cover. onCreateView creates the adapter and inflates the album layout.
 * With an artist set, the list shows only that artist's albums, the title and icon become the
 * artist's, and a header row opens all the artist's tracks. Tapping an album loads its tracks
 * through the static queryTracksByAlbum. onDestroy stops the image loader, clears its memory cache
 * and frees the placeholder bitmap.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

/**
 * Album list, either for all albums or for one artist. It also supplies process(Bitmap), which draws a
 * cover tilted onto the album placeholder.
 */
public class AlbumFragment extends AbstractAlbumArtistFragment implements View.OnClickListener, BitmapProcessor {
    /**
     * Obtained in onCreate and stopped and cleared in onDestroy.
     */
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    String artistName;
    /**
     * Screen density as a multiple of the default 160 dpi, set in onViewCreated and used by
     * process to size and offset covers.
     */
    private float density;
    /**
     * Camera and matrix are reused by every process call, which is why process is synchronized.
     */
    private final Camera camera = new Camera();
    private Bitmap placeholderBitmap;
    private final Matrix matrix = new Matrix();

    public static AlbumFragment newInstance(String artist) {
        AlbumFragment f = new AlbumFragment();
        Bundle args = new Bundle();
        // A null artist leaves no "artist" key, so artistName reads back as null and all albums
        // are listed.
        if (artist != null)
            args.putString("artist", artist);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the view is returned, because the base onViewCreated attaches itemAdapter
        // to the list.
        itemAdapter = new AlbumAdapter(this, getActivity(), this, R.menu.action_album_artist);
        return inflater.inflate(R.layout.list_albums, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The artist header shows only when an artist is set.
        if (artistName != null) {
            View artistLayout = view.findViewById(R.id.linearArtistInAlbum);
            artistLayout.setOnClickListener(this);
            artistLayout.setVisibility(View.VISIBLE);
        }

        // Example: 320 dpi / 160 gives 2.0.
        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = MainActivity.getImageLoader(getActivity());
        // Covers are cached in memory only, never on disc. The album icon stands in while loading,
        // for a missing uri and on failure. preProcessor(this) makes the loader pass each decoded
        // cover through process.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).showImageForEmptyUri(R.drawable.icon_item_album).showImageOnFail(R.drawable.icon_item_album).showStubImage(R.drawable.icon_item_album).preProcessor(this).build();

        Bundle b = getArguments();
        // A missing key gives null, which means the all-albums mode.
        artistName = b.getString("artist", null);
    }

    @Override
    protected ArrayList queryTracks(String query) {
        return queryTracksByAlbum(query, getActivity());
    }

    @Override
    protected ItemsList getItemsList() {
        return ItemsList.Album;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // process(Bitmap) sizes its output from this bitmap, so it must be decoded before any cover is
        // processed.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_item_album);
    }

    @Override
    protected String getTitle() {
        return artistName == null ? getString(R.string.albums) : artistName;
    }

    @Override
    protected int getIconResId() {
        return artistName == null ? R.drawable.icon_albums : R.drawable.icon_artists;
    }

    public static ArrayList queryTracksByAlbum(String albumName, Context context) {
        SharedPreferences prefs = SettingsFragment.getPrefs(context);
        // The album name is matched without regard to case, in the Album sort order (track by
        // default).
        Cursor audioCursor = DatabaseHelper.getInstance().database.query("alltracks",
                DatabaseHelper.COLUMNS,
                AudioColumns.ALBUM + " COLLATE NOCASE = ?",
                new String[]{albumName},
                null,
                null,
                getSortOrder(prefs, ItemsList.Album));
        // The cursor is fully read into the list before it is closed, along with the
        // "sortAlbum_check" flag.
        ArrayList audiolist = Audio.fromCursor(audioCursor, prefs.getBoolean("sortAlbum_check", false));
        audioCursor.close();
        return audiolist;
    }

    // draws the cover tilted onto the album placeholder
    @Override
    public synchronized Bitmap process(Bitmap source) {
        // The shared matrix is cleared first, so the previous cover's transform does not carry
        // over. save and restore keep the rotations from building up on the camera.
        matrix.reset();
        camera.save();
        camera.rotateX(34f);
        camera.rotateY(22f);
        camera.rotateZ(-2.6f);
        camera.getMatrix(matrix);
        camera.restore();
        // The output is the placeholder plus 3*density on each axis. Example: a 100x100
        // placeholder at density 2 gives 106x106.
        Bitmap result = Bitmap.createBitmap(placeholderBitmap.getWidth() + (int) (density * 3), placeholderBitmap.getHeight() + (int) (density * 3), Bitmap.Config.ARGB_4444);
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        final Canvas c = new Canvas(result);
        // The matrix first applies the scale, then the tilt, then a 2.8*density downward shift.
        matrix.postTranslate(0, 2.8f * density);
        // The source is scaled to the placeholder minus 4*density in width and 10*density in
        // height. Example: 100 px placeholder, density 2, 500 px source gives (100-8)/500 = 0.184.
        matrix.preScale((placeholderBitmap.getWidth() - 4f * density) / source.getWidth(), (placeholderBitmap.getHeight() - 10f * density) / source.getHeight());

        // The placeholder is drawn first, so the tilted cover lies over it.
        c.drawBitmap(placeholderBitmap, 0f, 0f, p);
        c.drawBitmap(source, matrix, p);
        return result;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        imageLoader.stop();
        imageLoader.clearMemoryCache();

        // Recycled only once, and only if decoding produced a bitmap.
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        // The header opens every track of the artist, not just one album.
        replaceFragment(ListTracksFragment.newInstance(ArtistFragment.queryTracksByArtist(artistName, getActivity()), artistName, ItemsList.Artist, null), true);
    }

}
