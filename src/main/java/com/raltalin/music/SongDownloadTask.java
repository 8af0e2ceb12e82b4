/*
 * Downloads a song on a background thread, calling a TaskCallback before and after the download on
 * the UI thread.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class SongDownloadTask extends AsyncTask<Integer, Void, Boolean> {

    private final TaskCallback callback;
    /**
     * Held weakly, so once the context is collected get() returns null.
     */
    private final WeakReference<Context> contextRef;

    // Constructor accepts the context and callback
    SongDownloadTask(Context context, TaskCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Integer... ints) {
        Song song =
                new Song(ResourceStrings.get(contextRef.get(), R.string.EMPTY));
        // The link is the youtube_url string followed by the song's id.
        song.videoLink = ResourceStrings.get(contextRef.get(), R.string.youtube_url) + song.id;
        SongDownloader downloader = new SongDownloader(song, contextRef.get(), true);
        // Only the first argument is read; executing with none throws
        // ArrayIndexOutOfBoundsException.
        return downloader.download(ints[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The second flag is always passed as true.
        callback.onFinished(success, true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
