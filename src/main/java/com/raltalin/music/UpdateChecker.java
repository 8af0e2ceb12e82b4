/*
 * Checks in the background for a newer version. It fetches text from a URL built from two string
 * resources, parses it as an integer, and returns true when that integer exceeds the app's build
 * threshold. The same value also sets a deprecation flag in the default shared preferences when it
 * equals -2 and removes the flag otherwise. The listener's onStart and onResult run on the UI
 * thread around the check.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

class UpdateChecker extends AsyncTask<Void, Void, Boolean> {
    /**
     * The context is held weakly, so a pending check does not keep the activity alive.
     */
    private final WeakReference contextRef;
    private final UpdaterClassListener listener;

    UpdateChecker(Context ctx, UpdaterClassListener listener) {
        contextRef = new WeakReference<>(ctx);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... avoid) {
        try {
            String updaterVersionString;
            try {
                updaterVersionString = HttpHelper.getText(ResourceStrings.get((Context) contextRef.get(), R.string.app_bare_link) + ResourceStrings.get((Context) contextRef.get(), R.string.updater_link));
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure returns false, the same as finding no update, so the listener
                // cannot tell the two apart.
                return false;
            }
            if (updaterVersionString != null) {
                // Non-numeric text, including surrounding whitespace, throws
                // NumberFormatException; it is caught below and the result becomes false.
                if (Integer.parseInt(updaterVersionString) == -2) {
                    PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).edit().putBoolean(ResourceStrings.get((Context) contextRef.get(), R.string.custom_update_deprecated), true).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).edit().remove(ResourceStrings.get((Context) contextRef.get(), R.string.custom_update_deprecated)).apply();
                }
                if (Integer.parseInt(updaterVersionString) > 513) {
                    // a newer version is available
                    return true;
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread with the value returned by doInBackground.
        listener.onResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    interface UpdaterClassListener {
        void onStart();

        void onResult(boolean foundUpdate);
    }
}
