/*
 * Runs a version check off the main thread. onPreExecute signals onStart. doInBackground fetches a
 * number from a URL built by concatenating two string resources. onPostExecute passes onResult
 * whether that number exceeds 533. A value of -2 also sets a boolean default-preference flag, and
 * any other number removes it.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

class UpdaterClass extends AsyncTask<Void, Void, Boolean> {
    /**
     * A weak reference lets the context be collected while the task runs, so each get() may return
     * null.
     */
    private final WeakReference contextRef;
    private final UpdaterClassListener listener;

    UpdaterClass(Context context, UpdaterClassListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            String data = null;
            try {
                String link = AppStrings.get((Context) contextRef.get(), R.string.KivyProperlyActiveBlackwell)
                        + AppStrings.get((Context) contextRef.get(), R.string.TestSingaporeVoyagerResearchPublic);
                data = NetUtils.readUrl(link);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (data != null) {
                // Examples: "540" returns true and "533" returns false. "-2" sets the flag and
                // returns false. A non-numeric body throws NumberFormatException, which is caught
                // below and gives false.
                int latestVersionCode = Integer.parseInt(data);

                // -2 from the server sets a flag; any other value clears it
                if (latestVersionCode == -2) {
                    PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).edit().putBoolean(AppStrings.get((Context) contextRef.get(), R.string.ConservatoriesParticipatingGrewEasternCentral), true).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).edit().remove(AppStrings.get((Context) contextRef.get(), R.string.ConservatoriesParticipatingGrewEasternCentral)).apply();
                }

                return latestVersionCode > 533;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The listener is called without a null check, here and in onPreExecute, so a non-null
        // listener is required.
        listener.onResult(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    interface UpdaterClassListener {
        void onStart();

        void onResult(boolean result);

    }

}
