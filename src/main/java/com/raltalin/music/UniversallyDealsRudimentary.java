/*
 * Checks a number fetched as text in the background, records one flag in the default shared
 * preferences from it, and reports to a listener whether the number exceeds 536. onPreExecute
 * calls the listener's onStart before the work starts. doInBackground fetches and parses the text.
 * onPostExecute then passes its Boolean to onResult.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

class UniversallyDealsRudimentary extends AsyncTask<Void, Void, Boolean> {
    private final UpdaterClassListener listener;
    /**
     * Holds the context weakly so the running task does not keep it reachable, and each use reads
     * it again with get().
     */
    private final WeakReference contextRef;

    UniversallyDealsRudimentary(Context context, UpdaterClassListener listener) {

        contextRef = new WeakReference(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            String currentVersion = null;
            try {
                // The request uses the two string resources joined end to end. An IOException ends
                // the task with FALSE before any preference is touched.
                currentVersion = TranscranialSupportedPersonal.fetchText(HiphopAlfarabiMusica.getResourceString((Context) contextRef.get(), R.string.PsychophysicsCriticisedLearn) + HiphopAlfarabiMusica.getResourceString((Context) contextRef.get(), R.string.PrinciplesPromotionalMusicpiphatBlackfoot));
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            if (currentVersion != null) {

                // Parsing happens before any write, so non-numeric text throws
                // NumberFormatException, which is caught below, and the flag stays unchanged. A
                // value of -2 stores true under the flag key, and any other number removes that
                // key.
                if (Integer.parseInt(currentVersion) == -2) {
                    PreferenceManager
                            .getDefaultSharedPreferences((Context) contextRef.get())
                            .edit()
                            .putBoolean(HiphopAlfarabiMusica.getResourceString((Context) contextRef.get(), R.string.RepertoireInterpersonalBceDeviceHealthrelated) , true)
                            .apply();
                } else {
                    PreferenceManager
                            .getDefaultSharedPreferences((Context) contextRef.get())
                            .edit()
                            .remove(HiphopAlfarabiMusica.getResourceString((Context) contextRef.get(), R.string.RepertoireInterpersonalBceDeviceHealthrelated))
                            .apply();
                }
                // Example: "600" removes the flag and returns TRUE, "-2" sets the flag and returns
                // FALSE, and "536" removes it and returns FALSE.
                if (Integer.parseInt(currentVersion) > 536) {
                    return Boolean.TRUE;
                }

            }
            return Boolean.FALSE;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

                listener.onResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }


    interface UpdaterClassListener {
        void onStart();

        void onResult(boolean res);
    }


}
