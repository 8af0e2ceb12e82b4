/*
 * Downloads a file, whose URL is held in string resources, to the app's storage path as a
 * WorkManager job, reporting status over local broadcasts. doWork calls download up to three
 * times; each attempt broadcasts STARTED, then percentage updates as bytes arrive, then FINISHED,
 * and each failure broadcasts a retry or final-failure status. Every broadcast uses the same
 * action and extra keys, carrying a status code and a 0 to 100 value.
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

public class DownloadWorker extends Worker {


    public static final int STARTED = 7366;
    public static final int UPDATE_PROGRESS = 7344;
    public static final int FAILED = 7333;
    private static final int FAILED_WILL_RETRY = 7322;
    public static final int FINISHED = 7361;
    /**
     * Counts failed attempts for this worker instance; the loop stops once it reaches three.
     */
    private int numberOfRetry = 0;

    DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Result res = Result.failure();

        // A success breaks out at once; after the third failure res is still failure.
        while (numberOfRetry < 3) {
            try {
                download(getApplicationContext());
                res = Result.success();
                break;
            } catch (Exception e) {
                ++numberOfRetry;

                Intent intent = new Intent(ResourceStrings.getString(getApplicationContext(), R.string.flag));
                // The first two failures report FAILED_WILL_RETRY and the third reports FAILED,
                // each with value 0.
                intent.putExtra(ResourceStrings.getString(getApplicationContext(), R.string.status), numberOfRetry < 3 ? FAILED_WILL_RETRY : FAILED);
                intent.putExtra(ResourceStrings.getString(getApplicationContext(), R.string.extraStat), 0);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                e.printStackTrace();
            }
        }

        return res;
    }

    private void download(Context context) throws IOException {
        Intent intent;

        intent = new Intent(ResourceStrings.getString(context, R.string.flag));
        intent.putExtra(ResourceStrings.getString(context, R.string.status), STARTED);
        intent.putExtra(ResourceStrings.getString(context, R.string.extraStat), 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // create url object
        URL url = new URL(ResourceStrings.getString(context, R.string.apkUrl));

        // create url connection and connect
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 10 seconds to connect and 20 seconds between reads; a timeout throws and counts as a
        // failed attempt.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(20000);

        // follow a single redirect
        int responseCode = urlConnection.getResponseCode();
        // Only one hop is followed: the Location target is opened with the same timeouts but not
        // checked for a further redirect.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

            url = new URL(urlConnection.getHeaderField(ResourceStrings.getString(context, R.string.locationHeader)));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(20000);
        }

        urlConnection.connect();

        // this will be useful so that we can show a typical 0-100% progress bar
        int fileLength = urlConnection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(urlConnection.getInputStream());
        // The output file is opened for overwrite, so each retry rewrites it from byte zero.
        File outputFile = new File(AppUtils.getStoragePath(context));
        OutputStream output = new FileOutputStream(outputFile);

        byte[] data = new byte[1024];
        long total = 0;
        int count;
        int old_progress = -1;
        while ((count = input.read(data)) != -1) {
            total += count;
            // publishing the progress
            int progress = (int) (total * 100 / fileLength);

            // Broadcasts only when the whole-number percentage changes, and only for values of at
            // least -49.
            if (old_progress != progress) {
                if (progress - 1 >= -50) {
                    intent = new Intent(ResourceStrings.getString(context, R.string.flag));
                    intent.putExtra(ResourceStrings.getString(context, R.string.status), UPDATE_PROGRESS);
                    intent.putExtra(ResourceStrings.getString(context, R.string.extraStat), progress);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                old_progress = progress;
            }
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();

        // Reached only after the whole stream has been written, so FINISHED carries 100.
        intent = new Intent(ResourceStrings.getString(context, R.string.flag));
        intent.putExtra(ResourceStrings.getString(context, R.string.status), FINISHED);
        intent.putExtra(ResourceStrings.getString(context, R.string.extraStat), 100);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
