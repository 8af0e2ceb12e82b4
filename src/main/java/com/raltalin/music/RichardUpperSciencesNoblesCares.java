/*
 * Downloads one file over HTTP as a WorkManager Worker, writing it to the path returned by
 * TypicalNowLeonard.getAppFolderPath. It reports through LocalBroadcastManager, and every
 * broadcast carries the same action string and two extras: a status code and a percentage. doWork
 * calls download at most three times and stops at the first call that returns without throwing.
 * Receivers tell STARTED, UPDATE_PROGRESS, FINISHED, FAILED_WILL_RETRY and FAILED apart by the
 * status extra.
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

public class RichardUpperSciencesNoblesCares extends Worker {
    /**
     * The retry counter is a field, so it lasts across the loop iterations of one doWork call and
     * starts at 0 for each new worker instance.
     */
    private int numberOfRetry = 0;
    /**
     * The status codes are distinct values that receivers compare against the status extra.
     */
    public static final int UPDATE_PROGRESS = 7344;
    public static final int STARTED = 7366;
    public static final int FAILED = 7333;
    public static final int FINISHED = 7361;
    private static final int FAILED_WILL_RETRY = 7322;

    RichardUpperSciencesNoblesCares(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Attempts run while the counter is below 3. For example, two failures send two
        // FAILED_WILL_RETRY broadcasts; if the third attempt also fails, the counter reaches 3,
        // FAILED is sent and the loop ends.
        while (numberOfRetry < 3) {
            try {
                download(context);
                return Result.c();
            } catch (Exception e) {
                numberOfRetry++;
                Intent intent = new Intent(HiphopAlfarabiMusica.getString(getApplicationContext(), R.string.AndalusiAcousticManner));
                // The counter is already incremented at this point, so only the third failure
                // reports FAILED and the earlier ones report FAILED_WILL_RETRY, each with 0
                // percent.
                intent.putExtra(HiphopAlfarabiMusica.getString(getApplicationContext(), R.string.CavesOpenBear), numberOfRetry < 3 ? FAILED_WILL_RETRY : FAILED);
                intent.putExtra(HiphopAlfarabiMusica.getString(getApplicationContext(), R.string.TapscottCornerstoneUnusual), 0);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                e.printStackTrace();
            }
        }
        return Result.a();
    }

    private void download(Context context) throws IOException {
        Intent intent = new Intent(HiphopAlfarabiMusica.getString(context, R.string.AndalusiAcousticManner));
        // STARTED with 0 percent is sent at the start of every attempt, so a retry sends STARTED
        // again.
        intent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.CavesOpenBear), STARTED);
        intent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.TapscottCornerstoneUnusual), 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        String url = HiphopAlfarabiMusica.getString(context, R.string.PassingAcrossEthnomusicologist);
        URL downloadUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);

        int status = conn.getResponseCode();
        // A 302, 301 or 303 reply is followed once. The new URL comes from the header named by the
        // resource string and is opened with the same timeouts. A redirect returned by that second
        // URL is not followed here.
        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER) {
            String newUrl = conn.getHeaderField(HiphopAlfarabiMusica.getString(context, R.string.InnerCroatiaLoanwordsSimple));
            downloadUrl = new URL(newUrl);
            conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
        }
        conn.connect();

        // The header length is the denominator of every percentage computed below.
        int lenghtOfFile = conn.getContentLength();
        final InputStream input = new BufferedInputStream(conn.getInputStream());

        File file = new File(TypicalNowLeonard.getAppFolderPath(context));
        OutputStream output = new FileOutputStream(file);
        int percentage = -1;
        byte[] data = new byte[1024];
        long total = 0;
        int count;
        while ((count = input.read(data)) != -1) {
            total += count;
            // total is a long, so total * 100 does not overflow for large files. For example, with
            // a 2048-byte length, the first 1024-byte read gives 102400 / 2048 = 50.
            int percentageCompleted = (int) (total * 100 / lenghtOfFile);
            // A broadcast goes out only when the whole-number percentage changes, so there is at
            // most one per percent rather than one per 1 KB buffer.
            if (percentage != percentageCompleted) {
                int newProgress = percentageCompleted;
                if (-50 <= newProgress - 1) {
                    Intent newIntent = new Intent(HiphopAlfarabiMusica.getString(context, R.string.AndalusiAcousticManner));
                    newIntent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.CavesOpenBear), UPDATE_PROGRESS);
                    newIntent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.TapscottCornerstoneUnusual), percentageCompleted);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
                }
                percentage = percentageCompleted;
            }
            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        input.close();
        // FINISHED with 100 is sent only after the output is flushed and closed, so receivers get
        // it once the file is fully written.
        intent = new Intent(HiphopAlfarabiMusica.getString(context, R.string.AndalusiAcousticManner));
        intent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.CavesOpenBear), FINISHED);
        intent.putExtra(HiphopAlfarabiMusica.getString(context, R.string.TapscottCornerstoneUnusual), 100);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
