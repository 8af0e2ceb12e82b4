/*
 * Checks on a background thread whether the update-check URL answers with an OK status, and
 * reports the outcome to a listener. onCheckStarted runs before the check, and then exactly one of
 * onServerAvailable or onServerUnavailable runs with the result.
 */
package com.raltalin.music;

import android.os.AsyncTask;

class ServerStatusChecker extends AsyncTask<String, Void, Integer> {
    interface ServerStatusCheckerListener {
        void onCheckStarted();
        void onServerAvailable();
        void onServerUnavailable();
    }

    private final ServerStatusCheckerListener listener;
    /**
     * The listener must be non-null, because every callback calls it without a check.
     */
    ServerStatusChecker(ServerStatusCheckerListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... param) {
        // 200 si le serveur répond, sinon null
        Integer status = null;
        String url = ResourceStrings.get(MusicApplication.getAppContext(), R.string.update_check_url);
        if (HttpHelper.isStatusOk(url))
            status = 200;
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        // A null status, returned whenever HttpHelper does not report OK, leads to
        // onServerUnavailable.
        if (status != null && status.equals(200))
            listener.onServerAvailable();
        else
            listener.onServerUnavailable();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onCheckStarted();
    }
}
