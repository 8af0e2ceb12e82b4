/*
 * Sends a form POST in the background and hands the response body to a callback. The caller passes
 * three strings in a fixed order; doInBackground adds the language code from AppSettings, the app
 * package name and a fixed value, keying each entry by a resource string. onPreExecute and
 * onPostExecute pass progress to the callback when one is set.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class InfoRequestTask extends AsyncTask<String, Void, String> {
    /**
     * Held weakly so the running task does not by itself keep the context reachable, and each use
     * calls get() again.
     */
    private final WeakReference<Context> contextRef;
    private final TaskCallback callback;

    InfoRequestTask(Context context, TaskCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold at least three values in this order, or indexing throws
        // ArrayIndexOutOfBoundsException.
        String packageDefinition = params[0];
        String yearMonth = params[1];
        String podIdentifier = params[2];
        Map<String, String> urlData = new HashMap<>();

        urlData.put(ResourceStrings.get(contextRef.get(), 2131952413), packageDefinition);
        urlData.put(ResourceStrings.get(contextRef.get(), 2131951649), yearMonth);
        urlData.put(ResourceStrings.get(contextRef.get(), 2131952435), AppSettings.getInstance(contextRef.get()).languageCode);
        urlData.put(ResourceStrings.get(contextRef.get(), 2131951912), podIdentifier);
        urlData.put(ResourceStrings.get(contextRef.get(), 2131951934), contextRef.get().getPackageName());

        // The integer is sent as its decimal text, "507".
        urlData.put(ResourceStrings.get(contextRef.get(), 2131952304), String.valueOf(507));

        try {
            // The target URL is two resource strings joined together, with null passed as the
            // third argument to postForm.
            return HttpHelper.postForm(ResourceStrings.get(contextRef.get(), 2131952071) + ResourceStrings.get(contextRef.get(), 2131952202), urlData, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so the callback then receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
        if (callback != null) {
            // The second argument is always true, even when value is null after a failed request.
            callback.postExecute(value, true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.preExecute();
        }
    }
}
