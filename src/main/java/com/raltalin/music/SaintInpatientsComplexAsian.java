/*
 * Posts a form on a background thread and hands the response text to an optional listener on the
 * main thread. The form holds three caller-supplied values plus the app language from
 * MilitaryCentaurWorks, the package name and a fixed number. The URL and every form key come from
 * string resources read through HiphopAlfarabiMusica.getString. The context is held weakly, and
 * every lookup in doInBackground reads it again through get().
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class SaintInpatientsComplexAsian extends AsyncTask<String, Void, String> {
    /**
     * A WeakReference keeps the task from holding the context alive. Each get() below relies on
     * the context still being reachable when the background work runs.
     */
    private final WeakReference contextRef;
    private final ChromaticMetersSpeedHis listener;

    SaintInpatientsComplexAsian(Context context, ChromaticMetersSpeedHis listener) {
        contextRef = new WeakReference(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener may be null; both callbacks check it first.
        if (listener != null) listener.onTaskStarted();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (listener != null) {
            // s is null when postForm threw an IOException. The second argument is true in every
            // case.
            listener.onTaskCompleted(s, true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // execute must receive at least three strings in the order mobile, email, type. Fewer
        // raise ArrayIndexOutOfBoundsException here.
        String mobile = params[0];
        String email = params[1];
        String type = params[2];

        String url = HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.PsychophysicsCriticisedLearn) + HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.ThcenturyClaimedMentoringDocumentsContinuo);
        Map<String, String> data = new HashMap<>();
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.CaroleTheoreticalGymnasticsMusiccitationArnold), mobile);
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.IllnessesProperlyArchaeologyProminentBasics), email);
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.SaidSuzukiTheCouncilBuniatishvili), MilitaryCentaurWorks.getInstance((Context) contextRef.get()).language);
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.StructureFantasiaArbor), type);
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.EustacheTooDauphinsGenerativeBut), ((Context) contextRef.get()).getPackageName());
        data.put(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.ConcentrationEventuallyMoreRecovered), String.valueOf(536));
        try {
            return TranscranialSupportedPersonal.postForm(url, data, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
