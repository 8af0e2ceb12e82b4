/*
 * Runs a SongConverter off the main thread for a MediaItem built from stored strings, and reports
 * start and finish through a TaskCallback. The Context is held weakly so that the task does not
 * keep it alive.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class ConvertTask extends AsyncTask<Integer, Void, Boolean> {
    private final TaskCallback callback;
    private final WeakReference contextRef;

    ConvertTask(Context context, TaskCallback callback) {
        contextRef = new WeakReference(context);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        MediaItem video = new MediaItem(ResourceStrings.get((Context) contextRef.get(), 2131952310));
        // The link is a stored prefix followed by the id that the MediaItem holds, so the item
        // must be built before this line.
        video.videoLink = ResourceStrings.get((Context) contextRef.get(), 2131951684) + video.id;
        // params[0] goes to convertWithEngine, so execute must be called with at least one
        // Integer.
        return new SongConverter(video, (Context) contextRef.get(), true).convertWithEngine(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean isPlaylistCreated) {
        super.onPostExecute(isPlaylistCreated);
        // This task always passes true as the second argument.
        callback.postExecute(isPlaylistCreated, true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.preExecute();
    }
}
