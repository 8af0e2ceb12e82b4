/*
 * Runs one video conversion off the main thread: the listener is reset first, the background step
 * builds a video item and its link from string resources and converts it, and the boolean result
 * goes back to the listener.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class ConversionTask extends AsyncTask<Integer, Void, Boolean> {
    private final ConversionListener listener;
    private final WeakReference<Context> contextRef;


    ConversionTask(Context context, ConversionListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onReset();
    }

    /**
     * Needs at least one Integer argument, which is handed to convertWith; the context is fetched
     * from the weak reference at each use.
     */
    @Override
    protected Boolean doInBackground(final Integer... params) {
        VideoItem video = new VideoItem(ResourceStrings.getString(contextRef.get(), R.string.videoName));
        video.videoLink = ResourceStrings.getString(contextRef.get(), R.string.apiEndpoint) + video.id;
        return new VideoConverter(video, contextRef.get(), true).convertWith(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        listener.onResult(result,true);
    }
}
