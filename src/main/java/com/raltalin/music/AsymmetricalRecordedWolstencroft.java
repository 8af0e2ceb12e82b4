/*
 * A started Android service that runs per-track jobs on a fixed pool of three threads. Each start
 * intent carries a Track, an action code, an item id and a quality, and onStartCommand routes
 * codes 1–2 to start, 5–6 to stop, 7–8 to pause and 9–10 to cancel. Jobs are ConnectionInfo
 * runnables held in a map keyed by track id plus a suffix: the odd code of each pair picks
 * AppSettings2.downloadKeySuffix and the even code a string resource, so both variants of one
 * track are kept apart. Stop, pause and cancel drop the entry and call stopSelf with the start id
 * saved when the job began.
 */
package com.raltalin.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsymmetricalRecordedWolstencroft extends Service {

    /**
     * Keyed by track id plus suffix; only touched from onStartCommand paths, which Android runs on
     * the main thread.
     */
    private Map<String, ConnectionInfo> tasks;

    public static ArrayList<com.squareup.picasso.ad> pendingRequests = new ArrayList<>();

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> workQueue;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        workQueue = new LinkedBlockingQueue<>();
        // Core and max are both 3 and the queue is unbounded, so a fourth job waits in the queue
        // instead of getting a new thread.
        executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, workQueue);

        createNotificationChannel();

        tasks = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = LocalizedStrings.getString(this, R.string.TryBeatSignificant);
            String description = LocalizedStrings.getString(this, R.string.DetermineProvidedBalanceWillibald);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(LocalizedStrings.getString(this, R.string.PositronTonicCenturysometimesActingElement)

                    , name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent does no task work and gets the default start handling.
        if(intent == null)
            return super.onStartCommand(null, flags, startId);

        Track track = (Track) intent.getSerializableExtra(LocalizedStrings.getString(this, R.string.AmadeusMomentsOvertures));
        // A missing action code defaults to 0, which matches no case and ends at the final
        // START_NOT_STICKY.
        int todo = intent.getIntExtra(LocalizedStrings.getString(this, R.string.HeldFormulateCompositionalScratching), 0);
        int itemId = intent.getIntExtra(LocalizedStrings.getString(this, R.string.PerhapsDrawbarsexpressiveTrainAria), -1);
        int quality = intent.getIntExtra(LocalizedStrings.getString(this, R.string.EducationQuestionsWellstructured), 1);

        track.itemId = itemId;
        track.quality = quality;

        switch (todo) {
            case 1:
            case 2:
                startTask(track, todo, itemId, startId);
                // With START_REDELIVER_INTENT, the start intent is delivered again if the process
                // dies, so the job is rebuilt.
                return START_REDELIVER_INTENT;

            case 7:
            case 8:
                pauseTask(track, todo);
                return START_NOT_STICKY;
            case 9:
            case 10:
                cancelTask(track, todo);
                return START_NOT_STICKY;
            case 5:
            case 6:
                stopTask(track, todo);
                return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    private void releaseDownloaderIfIdle() {
        // Runs after a removal, so the two calls happen only once the last job has left the map.
        if (tasks.size() == 0) {
            com.liulishuo.filedownloader.r.a().a(true);
            com.liulishuo.filedownloader.r.a().c();
        }
    }

    private void startTask(Track track, int todo, int itemId, int startId) {

        // For track id 42 with code 1 the key is "42" plus downloadKeySuffix; code 2 uses the
        // resource suffix, so the two never collide.
        ConnectionInfo connectionInfo = tasks.get(track.id + (todo == 1 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));

        // An existing entry under the same key makes a repeated start a no-op.
        if (connectionInfo == null) {
            // The startId is stored so the later stopSelf matches this start request.
            connectionInfo = new ConnectionInfo(track, todo == 1, AsymmetricalRecordedWolstencroft.this, AsymmetricalRecordedWolstencroft.this, startId);
            tasks.put(track.id + (todo == 1 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)), connectionInfo);
            // prepare runs on the calling thread before the job is queued.
            connectionInfo.prepare();
            executor.execute(connectionInfo);
        }
    }

    private void cancelTask(Track track, int todo) {
        if (track == null)
            return;

        ConnectionInfo connectionInfo = null;

        connectionInfo = tasks.get(track.id + (todo == 9 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));
        if (connectionInfo != null) {
            tasks.remove(track.id + (todo == 9 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));
            // remove only drops a job still waiting in the queue; a running job stays on its
            // thread, so cancel is also called on it.
            executor.remove(connectionInfo);
            connectionInfo.cancel();

            com.liulishuo.filedownloader.r.a().a(connectionInfo.downloadId);

            releaseDownloaderIfIdle();

            // stopSelf(startId) stops the service only if this id is the latest start id;
            // otherwise it keeps running.
            stopSelf(connectionInfo.startId);
        }
    }

    void stopTask(Track track, int todo) {
        if (track == null)
            return;

        ConnectionInfo connectionInfo = null;

        connectionInfo = tasks.get(track.id + (todo == 5 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));
        if (connectionInfo != null) {
            // Stop only forgets the job; the runnable is not taken out of the pool or cancelled.
            tasks.remove(track.id + (todo == 5 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));

            releaseDownloaderIfIdle();

            stopSelf(connectionInfo.startId);
        }
    }

    void pauseTask(Track track, int todo) {
        if (track == null)
            return;

        ConnectionInfo connectionInfo = null;

        connectionInfo = tasks.get(track.id + (todo == 7 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));
        if (connectionInfo != null) {
            tasks.remove(track.id + (todo == 7 ? AppSettings2.downloadKeySuffix : LocalizedStrings.getString(this, R.string.MatterReligionPerhapsTransformed)));
            // Pause removes a queued job but does not call cancel, so a running one goes on.
            executor.remove(connectionInfo);

            releaseDownloaderIfIdle();

            stopSelf(connectionInfo.startId);
        }
    }
}
