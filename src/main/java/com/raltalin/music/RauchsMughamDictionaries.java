/*
 * Runs as a foreground service that receives items by intent, wraps each one in a
 * ColombiaTemplateApps runnable and runs it on a pool of three threads. onStartCommand reads the
 * item and an action code from the intent and stores the forced converter and quality on the item.
 * It then sends action pairs 1/2, 5/6, 7/8 and 9/10 to start, remove, cancel or finish. Every path
 * looks tasks up in the static activeTasks map under the item id plus a suffix. The odd action of
 * each pair selects the InternetToprankedInstrumentation.B suffix, so a task started with 1 is
 * reached by 5, 7 or 9. Once the map is empty, stopIfIdle drops the foreground notification.
 */
package com.raltalin.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.inmobi.ads.R;
import com.liulishuo.okdownload.OkDownload;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RauchsMughamDictionaries extends Service {
    /**
     * Shared by all instances and created in onCreate. It has three core and three maximum threads
     * with an unbounded FIFO queue, so at most three tasks run at once and the rest wait in
     * arrival order.
     */
    private static ThreadPoolExecutor executor;
    // running tasks, keyed by item id plus a suffix that depends on the action
    private static Map<String, ColombiaTemplateApps> activeTasks;
    public static Map<Integer, Target> targets = new HashMap<>();

    /**
     * Handles actions 9 and 10. Besides dropping the map entry, it passes the task id to
     * OkDownload and removes the task from the executor queue if it has not started yet. It then
     * calls both cancel and cancelWithError on the task.
     */
    private void finishTask(RitardandoSimultaneousSizeInstrumentDynamic targetItem, int action) {
        if (targetItem == null)
            return;
        ColombiaTemplateApps task = activeTasks.get(targetItem.id + (action == 9 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
        if (task != null) {
            activeTasks.remove(targetItem.id + (action == 9 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
            OkDownload.l().e().a(task.taskId);
            executor.remove(task);
            task.cancel();
            task.cancelWithError();
            // stopSelf(int) stops the service only when the given id matches the most recent start
            // id, so a newer pending start keeps it running.
            stopSelf(task.itemIndex);
        }
        // Runs even when no task matched, so a request for an unknown item still clears the
        // notification if nothing else is active.
        stopIfIdle();
    }

    private void stopIfIdle() {
        // Id 1 is the id passed to startForeground, so the cancel targets the same notification.
        if (activeTasks.size() == 0) {
            stopForeground(true);
            NotificationManagerCompat.from(this).cancel(1);
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            String name = GeissenklosterleNightclubsBook.a(this, 2131952526);
            String description = GeissenklosterleNightclubsBook.a(this, 2131952484);
            // 2 is NotificationManager.IMPORTANCE_LOW, so the notification is shown without sound.
            int importance = 2;
            NotificationChannel channel = new NotificationChannel(GeissenklosterleNightclubsBook.a(this, 2131952192), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, SeemResultAsideConfused.I(0));
        return new NotificationCompat.Builder(this, GeissenklosterleNightclubsBook.a(this, 2131952192))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(GeissenklosterleNightclubsBook.a(this, R.string.app_name))
                .setContentText(GeissenklosterleNightclubsBook.a(this, 2131952314))
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Static so it can be called without a service reference. It calls checkStalled on every
     * active task and does nothing while the map is missing or empty.
     */
    static void pauseAll() {
        if (activeTasks != null && activeTasks.size() > 0) {
            for (ColombiaTemplateApps task : activeTasks.values()) {
                task.checkStalled();
            }
        }
    }

    private void startTask(RitardandoSimultaneousSizeInstrumentDynamic targetItem, int action, int startId) {
        // An existing key means a task for this item and action is already running or queued, so a
        // repeated start is ignored.
        ColombiaTemplateApps task = activeTasks.get(targetItem.id + (action == 1 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
        if (task == null) {
            // The task receives action == 1 as its flag, along with this start id.
            task = new ColombiaTemplateApps(targetItem, action == 1, this, startId);
            activeTasks.put(targetItem.id + (action == 1 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)), task);
            task.notifyFinished();
            executor.execute(task);
        }
    }

    /**
     * Handles actions 5 and 6. It only drops the map entry and may stop the service; unlike
     * cancelTask and finishTask, it leaves the task and the executor untouched.
     */
    void removeTask(RitardandoSimultaneousSizeInstrumentDynamic targetItem, int action) {
        if (targetItem == null)
            return;
        ColombiaTemplateApps task = activeTasks.get(targetItem.id + (action == 5 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
        if (task != null) {
            activeTasks.remove(targetItem.id + (action == 5 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
            stopSelf(task.itemIndex);
        }
        stopIfIdle();
    }

    /**
     * Handles actions 7 and 8. It drops the entry and removes the task from the executor queue;
     * ThreadPoolExecutor.remove does not interrupt a task that is already running.
     */
    void cancelTask(RitardandoSimultaneousSizeInstrumentDynamic targetItem, int action) {
        if (targetItem == null)
            return;
        ColombiaTemplateApps task = activeTasks.get(targetItem.id + (action == 7 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
        if (task != null) {
            activeTasks.remove(targetItem.id + (action == 7 ? InternetToprankedInstrumentation.B : GeissenklosterleNightclubsBook.a(this, 2131952373)));
            executor.remove(task);
            stopSelf(task.itemIndex);
        }
        stopIfIdle();
    }

    @Override
    public void onCreate() {
        createNotificationChannel();
        try {
            // Wrapped so that a failure to go foreground is only logged, and the pool and map are
            // still created.
            startForeground(1, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, queue);
        activeTasks = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android passes a null intent when it restarts a sticky service after its process was
        // killed; nothing is dispatched in that case.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        try {
            createNotificationChannel();
            // Repeated on every start so the foreground notification is in place before any work
            // is dispatched.
            startForeground(1, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RitardandoSimultaneousSizeInstrumentDynamic item = (RitardandoSimultaneousSizeInstrumentDynamic) intent.getSerializableExtra(GeissenklosterleNightclubsBook.a(this, 2131951915));
        if (item == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        int action = intent.getIntExtra(GeissenklosterleNightclubsBook.a(this, 2131951741), 0);
        // If the extras are missing, converter defaults to -1 and quality to 1. These match the
        // item's field defaults and overwrite whatever the serialized item carried.
        int forceConverter = intent.getIntExtra(GeissenklosterleNightclubsBook.a(this, 2131952410), -1);
        int forceQuality = intent.getIntExtra(GeissenklosterleNightclubsBook.a(this, 2131952296), 1);
        item.forcedConverter = forceConverter;
        item.forcedQuality = forceQuality;
        switch (action) {
            case 1:
            case 2:
                startTask(item, action, startId);
                // Asks Android to redeliver this intent after a process kill, so an interrupted
                // start is retried; the other actions are not redelivered.
                return START_REDELIVER_INTENT;
            case 5:
            case 6:
                removeTask(item, action);
                return START_NOT_STICKY;
            case 7:
            case 8:
                cancelTask(item, action);
                return START_NOT_STICKY;
            case 9:
            case 10:
                finishTask(item, action);
                return START_NOT_STICKY;
        }
        // Action 0 (the default when the extra is missing) and any unknown code end here without
        // touching tasks.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
