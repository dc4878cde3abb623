/*
 * onCreateView starts an AlbumTask with no params to fetch the albums and fills the list when it
 * returns. A tap starts a second AlbumTask with the chosen album and the ids from the arguments
 * and closes the dialog at once. Because the dialog is gone when that task ends, its callback only
 * shows toasts through the application context, while the first callback checks isAdded before
 * touching views.
 */
package com.elvaza.StellioLite.Dialogs;

import android.content.Context;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.AudioAlbum;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.BaseTask;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists my VK albums; a tap moves one of my tracks there (move = true, audio.moveToAlbum) or adds
 * someone's track to my audio in that album (move = false, audio.add with the owner id).
 */
public class ToVkPlaylistDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The three views are set in onCreateView; applyColorFilter and the callbacks need them, so
     * they work only after the view exists.
     */
    private ListView listView;
    private TextView textTitle;
    private ProgressBar progressBar;

    /**
     * audioId and ownerId name the track; move picks between moving my own track and adding
     * someone else's.
     */
    public static ToVkPlaylistDialog newInstance(long audioId, boolean move, long ownerId) {
        Bundle args = new Bundle();
        args.putLong("audio_id", audioId);
        args.putBoolean("move", move);
        args.putLong("owner_id", ownerId);
        ToVkPlaylistDialog dialog = new ToVkPlaylistDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * No params: my albums (ArrayList of AudioAlbum). (albumId, audioId, move, ownerId): the move or
     * add, Boolean result. Not a ConnectionTask, so the list's own load is left alone.
     */
    private static class AlbumTask extends BaseTask {

        AlbumTask(Context context) {
            super(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                ConnectionManager manager = ConnectionManager.getInstance();
                // The argument count tells the two uses apart: no params means fetch the album
                // list.
                if (params.length == 0) return manager.getAlbums(0, true);
                // Params are (album id, audio id, move flag, owner id); here the move flag picks
                // moveToAlbum(album id, audio id).
                if ((Boolean) params[2]) return manager.moveToAlbum((Long) params[0], (Long) params[1]);
                // addAudio gets the audio id, owner id and album id; a returned value above 0
                // counts as success, 0 or less as false.
                return manager.addAudio((Long) params[1], (Long) params[3], (Long) params[0]) > 0;
            } catch (IOException | JSONException e) {
                errorMessage = e.getMessage();
                return null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_to_vk_playlist, container, false);
        textTitle = (TextView) view.findViewById(R.id.textTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Tints the list selector and spinner with the current playback colour as soon as they
        // exist.
        applyColorFilter(PlaybackFragment.currentColorFilter);

        AlbumTask task = new AlbumTask(getActivity());
        task.setListener(new TaskCallback() {
            @Override
            public void onResult(Object result) {
                // The load may end after the dialog has closed; the check keeps the code from
                // touching detached views or calling getActivity and getString.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                ArrayList albums = (ArrayList) result;
                listView.setAdapter(new AlbumTitleAdapter(getActivity(), albums));
                // An empty result still gets an adapter, with the title swapped for the "no
                // albums" text.
                if (albums.size() == 0) textTitle.setText(R.string.vk_no_albums);
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                textTitle.setText(getString(R.string.error) + ": " + message);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The album under the tapped row supplies the album id for the task.
        AudioAlbum album = (AudioAlbum) ((AlbumTitleAdapter) listView.getAdapter()).getItemAt(position);
        // The application context outlives this dialog, which is dismissed just below, so the
        // later toasts still have a context.
        final Context context = MyApplication.getInstance();
        AlbumTask task = new AlbumTask(getActivity());
        task.setListener(new TaskCallback() {
            @Override
            public void onResult(Object result) {
                Toaster.show((Boolean) result ? R.string.successfully : R.string.error, context);
            }

            @Override
            public void onError(String message) {
                Toaster.show(context.getString(R.string.error) + ": " + message, context);
            }
        });
        Bundle args = getArguments();
        // The order must match the indices doInBackground reads: album id, audio id, move flag,
        // owner id; the long and boolean values are boxed to Long and Boolean, which matches its
        // casts.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album.album_id, args.getLong("audio_id"),
                args.getBoolean("move"), args.getLong("owner_id"));
        // Closes without waiting; the result appears later as a toast.
        dismiss();
    }

    public void applyColorFilter(ColorFilter filter) {
        // Both drawables take the same filter, so selector and spinner share one tint.
        listView.getSelector().setColorFilter(filter);
        progressBar.getIndeterminateDrawable().setColorFilter(filter);
    }
}
