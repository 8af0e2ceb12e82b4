/*
 * Downloads the app update from a URL stored in resources to a local file, and reports status and
 * percentage through local broadcast intents whose action and extra keys also come from resource
 * strings. doWork runs download synchronously up to three times, returning success after the first
 * complete download and failure after the third exception. Each exception is broadcast with a
 * retry status, or a final failure status on the third attempt. Every broadcast carries both a
 * status code and a progress value, so receivers can read both extras on any message.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateDownloadWorker extends Worker {
    //Statuts diffusés pendant le téléchargement
    public static final int STARTED = 7366;
    public static final int UPDATE_PROGRESS = 7344;
    public static final int FINISHED = 7361;
    private static final int FAILED_WILL_RETRY = 7322;
    public static final int FAILED = 7333;
    /**
     * Attempts already failed in this worker instance. doWork compares it with 3 both to stop
     * looping and to choose the broadcast status.
     */
    private int tentatives = 0;

    public AppUpdateDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    // Téléchargement du fichier avec diffusion de la progression
    private void download(Context context) throws IOException {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ResourceStrings.get(context, R.string.broadcast_id))
                        .putExtra(ResourceStrings.get(context, R.string.status_id), STARTED)
                        .putExtra(ResourceStrings.get(context, R.string.progress_id), 0));

        //Lecture de l'URL
        URL url = new URL(ResourceStrings.get(context, R.string.update_download_url));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);

        //Traitement des redirections
        int status = con.getResponseCode();
        // On a 301, 302 or 303 response, a second connection is opened to the Location header
        // target with the same timeouts. Further redirects are not followed.
        if ( status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER) {
            String newUrl = con.getHeaderField(ResourceStrings.get(context, R.string.update_header_location));
            con = (HttpURLConnection) new URL(newUrl).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
        }
        // This is needed for the redirected connection, which has not sent its request yet. On the
        // first connection, getResponseCode has already connected it.
        con.connect();

        int filesize = con.getContentLength();
        InputStream in = new BufferedInputStream(con.getInputStream());
        File outFile = new File(MusicApplication.getPathForDownloadYT3App(context));
        OutputStream out = new FileOutputStream(outFile);

        byte[] buffer = new byte[1024];
        long total = 0;
        // Starting at -1 makes the first computed percentage count as a change, so the first chunk
        // triggers a broadcast.
        int count, lastProgress = -1;
        while ((count = in.read(buffer)) != -1) {
            total += count;
            // The multiplication by 100 is done in long before dividing. For example, total 512 of
            // filesize 2048 gives 51200 / 2048 = 25.
            int progress = (int) ((total * 100)/filesize);

            //Diffusion de la progression à chaque changement de pourcentage
            if (lastProgress != progress) {
                // Only percentages of at least -49 are broadcast.
                if (-50 <= progress - 1) {
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent(ResourceStrings.get(context, R.string.broadcast_id))
                                    .putExtra(ResourceStrings.get(context, R.string.status_id), UPDATE_PROGRESS)
                                    .putExtra(ResourceStrings.get(context, R.string.progress_id), progress));
                }
                // Updating this even when nothing was sent keeps the broadcast to one per distinct
                // percentage.
                lastProgress = progress;
            }
            out.write(buffer, 0, count);
        }

        out.flush();
        out.close();
        in.close();
        //Notification de la fin du téléchargement
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ResourceStrings.get(context, R.string.broadcast_id))
                        .putExtra(ResourceStrings.get(context, R.string.status_id), FINISHED)
                        .putExtra(ResourceStrings.get(context, R.string.progress_id), 100));

    }

    //Exécution de la tâche
    @NonNull
    @Override
    public Result doWork() {
        //Trois échecs maximum, chaque échec est diffusé
        while (tentatives < 3) {
            try {
                // Lancement du téléchargement synchrone
                download(getApplicationContext());
                // Réussite et donc fin de l'opération
                return Result.success();

            } catch (Exception e) {
                tentatives ++;
                Context context = getApplicationContext();
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(ResourceStrings.get(context, R.string.broadcast_id))
                                .putExtra(ResourceStrings.get(context, R.string.status_id), tentatives < 3?FAILED_WILL_RETRY:FAILED)
                                .putExtra(ResourceStrings.get(context, R.string.progress_id), 0));
                // The exception is swallowed after logging, so the loop tries again until three
                // attempts have failed.
                e.printStackTrace();
            }
        }
        return Result.failure();
    }
}
