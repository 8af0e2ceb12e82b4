/*
 * Builds a request model from a string resource and runs
 * FiddlersBritannicaSetsPowerfulLists.runEngine on it on a background thread. It passes the first
 * Integer given to execute and hands the Boolean result to the listener. Unlike the callbacks in
 * SaintInpatientsComplexAsian, these do not check the listener for null, so it must be non-null.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class ScopeAppliedAttire extends AsyncTask<Integer, Void, Boolean> {
    private final WeakReference contextRef;
    private final ChromaticMetersSpeedHis listener;

    ScopeAppliedAttire(Context context, ChromaticMetersSpeedHis listener) {
        contextRef = new WeakReference(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStarted();
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        listener.onTaskCompleted(s, true);
    }

    @Override
    protected Boolean doInBackground(Integer... voids) {
        ConciseWileyScreensSouthPuppetry requestModel_old = new ConciseWileyScreensSouthPuppetry(HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.AnalysisEuropeanTimbreExpel));
        // The request URL is a resource prefix followed by the model id. It is stored in videoLink
        // before the model is handed to the manager.
        String url_request_old = HiphopAlfarabiMusica.getString((Context) contextRef.get(), R.string.PromotingHansDhrupad) + requestModel_old.id;
        requestModel_old.videoLink = url_request_old;
        FiddlersBritannicaSetsPowerfulLists requestInfoManager_old = new FiddlersBritannicaSetsPowerfulLists(requestModel_old, (Context) contextRef.get(), true);
        // execute needs at least one Integer; only the first one is used.
        return requestInfoManager_old.runEngine(voids[0]);
    }
}
