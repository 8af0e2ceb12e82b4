package com.raltalin.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.liulishuo.okdownload.OkDownload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MixtureNotatedPierluigi extends Service {

    private static Map runningTasks;
    private static ThreadPoolExecutor executor;
    public static Map pendingMap = new HashMap();

    private void cancelTask(PhraseOriginEither theTrack, int action){
        if(theTrack==null)
            return;
        LoanwordsPortalsAestheticsArchipelago theDownloadTask = (LoanwordsPortalsAestheticsArchipelago)runningTasks.get(theTrack.id+(action==9?SignificantlyDubnovLithuania.emptyText: EmployedCourtsAudience.getString(this, R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
        if(theDownloadTask!=null) {
            runningTasks.remove(theTrack.id+(action==9?SignificantlyDubnovLithuania.emptyText: EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
            OkDownload.l().e().a(theDownloadTask.downloadTask);
            executor.remove(theDownloadTask);
            theDownloadTask.abort();
            theDownloadTask.release();
            stopIfIdle(theDownloadTask.startId);
        }else{
            stopIfIdle(-1);
        }
    }

    private void stopIfIdle(int startId){
        String lTAG = EmployedCourtsAudience.getString(this, R.string.PrivateVivaldiUnpitchedLarge);
        if(runningTasks.size()==0) {
            Map lServiceEvent = new HashMap();
            lServiceEvent.put("tasks_remaining", 0);
            ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.TransactionsNonreligiousChime), lServiceEvent);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from( this );
            notificationManager.cancel( 1 );
            stopSelf();
            ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.SwungFinestMental));
        } else {
            Map lServiceEvent = new HashMap();
            lServiceEvent.put("tasks_remaining", runningTasks.size());
            ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.ChamberQualitiesVolume), lServiceEvent);
        }
        if(startId>-1)
            stopSelf(startId);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = EmployedCourtsAudience.getString(this, R.string.LullabyFromIncorporate);
            String description = EmployedCourtsAudience.getString(this, R.string.TimorlesteJulyRhythmicExpressionCountered);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(EmployedCourtsAudience.getString(this, R.string.ExperimentalDensmoreRudimentsAndersonMurray), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, CriticsTechHungary.addFlagBit(0));

        return new NotificationCompat.Builder(MixtureNotatedPierluigi.this, EmployedCourtsAudience.getString(this,R.string.ExperimentalDensmoreRudimentsAndersonMurray))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(EmployedCourtsAudience.getString(this,R.string.app_name))
                .setContentText(EmployedCourtsAudience.getString(this,R.string.InfluencedProjectGovukPitchedSoftware))
                .setContentIntent(pendingIntent)
                .build();
    }

    static void pauseAllTasks(){
        if(runningTasks!=null && runningTasks.size()>0){
            Iterator iterator = runningTasks.values().iterator();
            while(iterator.hasNext()) {
                LoanwordsPortalsAestheticsArchipelago theDownloadTask = (LoanwordsPortalsAestheticsArchipelago)iterator.next();
                theDownloadTask.pause();
            }
        }
    }

    @Override
    public void onCreate()
    {
        createNotificationChannel();
        // Instrumentation - service lifecycle event
        String lTAG = EmployedCourtsAudience.getString(this, R.string.PrivateVivaldiUnpitchedLarge);
        ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.TelevisionClementiMassesMicrophonesSeeing));
        try{
            // Foreground service type can be passed on API 29+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, buildNotification());
            }
            ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.SetsHighlowAlgeria));
        } catch (Exception e){
            // Instrumentation - exception
            e.printStackTrace();
            Map lExceptionData = new HashMap();
            lExceptionData.put(EmployedCourtsAudience.getString(this, R.string.ItalianUnfamiliarOrganology), e.getMessage());
            ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.AttemptedVersesThumpGeometry), lExceptionData);
        }
        BlockingQueue queue = new LinkedBlockingQueue();
        int cpuCount = 3;
        executor = new ThreadPoolExecutor(cpuCount, cpuCount, 1, TimeUnit.SECONDS, queue);
        runningTasks = new HashMap();
        ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.RepertoryArmstrongWaysCape));
    }

    @Override
    public void onDestroy()
    {
        // Instrumentation - service destroy timing
        long lDestroyStart = SystemClock.elapsedRealtime();
        String lTAG = EmployedCourtsAudience.getString(this, R.string.PrivateVivaldiUnpitchedLarge);
        ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.SectionsPersonalExploringVariedStable));

        // Instrumentation - capture health stats before teardown
        Map lHealthStats = WiktionaryPerceivedInspiredFrequently.collectHealthStats(this);
        ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.MelodyAroundInstructionsRaga), lHealthStats);

        WiktionaryPerceivedInspiredFrequently.logCheckpoint(this, lTAG, EmployedCourtsAudience.getString(this, R.string.IncludesIndianMuch));

        try {
            if (Build.VERSION.SDK_INT >= 35) {
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(true);
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from( this );
            notificationManager.cancel( 1 );

            WiktionaryPerceivedInspiredFrequently.logCheckpoint(this, lTAG, EmployedCourtsAudience.getString(this, R.string.ForumsCultureSeeingOver));
        } catch (Exception e){
            // Instrumentation - exception
            e.printStackTrace();
            Map lExceptionData = new HashMap();
            lExceptionData.put(EmployedCourtsAudience.getString(this, R.string.ItalianUnfamiliarOrganology), e.getMessage());
            ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.LinesFranzEmbodiedPrestonDimensions), lExceptionData);
        }
        if(executor!=null) {
            try {
                WiktionaryPerceivedInspiredFrequently.logCheckpoint(this, lTAG, EmployedCourtsAudience.getString(this, R.string.DerivesFormationKurdishGeneralizations));
                executor.shutdownNow();
                WiktionaryPerceivedInspiredFrequently.logCheckpoint(this, lTAG, EmployedCourtsAudience.getString(this, R.string.ArgumentMeltingBabyRadiosDates));
            } catch(Exception e){
                e.printStackTrace();
                // Instrumentation - exception
                Map lExceptionData = new HashMap();
                lExceptionData.put(EmployedCourtsAudience.getString(this, R.string.ItalianUnfamiliarOrganology), e.getMessage());
                ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.RajagopalRepetitionDiscouragedConnectLbjorn), lExceptionData);
            }
        }

        WiktionaryPerceivedInspiredFrequently.logCheckpoint(this, lTAG, EmployedCourtsAudience.getString(this, R.string.PreexistingSingaporeCountryare));
        super.onDestroy();

        // Instrumentation - record total destroy duration
        long lDestroyDuration = SystemClock.elapsedRealtime() - lDestroyStart;
        Map lTimingData = new HashMap();
        lTimingData.put("destroy_duration_ms", lDestroyDuration);
        ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.LinguisticBeatsPhilosophyWitoldProcesses), lTimingData);
        if (lDestroyDuration > 1000) {
            Log.w(EmployedCourtsAudience.getString(this, R.string.VerticalCountriesGlossaryRevolutionized), lTAG + EmployedCourtsAudience.getString(this, R.string.RevolutionizedConcernedProlificRegardingCarl) + lDestroyDuration + EmployedCourtsAudience.getString(this, R.string.TasksWebsitesOfficialPanama));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Instrumentation - service lifecycle event
        String lTAG = EmployedCourtsAudience.getString(this, R.string.PrivateVivaldiUnpitchedLarge);
        Map lServiceEvent = new HashMap();
        lServiceEvent.put("flags", flags);
        lServiceEvent.put("startId", startId);
        lServiceEvent.put("intent_null", intent == null);
        ReceiveEasierInterweavingScientificVenezuela.logEventWithData(this, lTAG, EmployedCourtsAudience.getString(this, R.string.ProblemsHellomusictheoryEnsemblesOrganised), lServiceEvent);

        if(intent==null){
            ReceiveEasierInterweavingScientificVenezuela.logEvent(this, lTAG, EmployedCourtsAudience.getString(this, R.string.DemocritusBreakVii));
            return super.onStartCommand(null, flags, startId);
        }
        try {
            // Ensure notification channel exists before startForeground
            createNotificationChannel();
            // Foreground service type can be passed on API 29+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, buildNotification());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        PhraseOriginEither theTrack = (PhraseOriginEither)intent.getSerializableExtra(EmployedCourtsAudience.getString(this, R.string.MauritaniaCommonsDocumentedCommonsCave));
        if(theTrack==null){
            stopIfIdle(-1);
            return START_NOT_STICKY;
        }
        int action = intent.getIntExtra(EmployedCourtsAudience.getString(this,R.string.MusicalAskedAbilities),0);
        int downloadMode = intent.getIntExtra(EmployedCourtsAudience.getString(this,R.string.OrchestraColorsBandsCortexJoyce),-1);
        int downloadQuality = intent.getIntExtra(EmployedCourtsAudience.getString(this,R.string.TextbooksWhateverInflectionPrezThroughout),1);
        theTrack.forcedConverter = downloadMode;
        theTrack.forcedQuality = downloadQuality;
        switch(action){
            case 1:
            case 2:
                startTask(theTrack, action, startId);
                return START_REDELIVER_INTENT;
            case 9:
            case 10:
                cancelTask(theTrack, action);
                return START_NOT_STICKY;
            case 5:
            case 6:
                removeTask(theTrack, action);
                return START_NOT_STICKY;
            case 7:
            case 8:
                stopTask(theTrack, action);
                return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    void removeTask(final PhraseOriginEither theTrack, final int mediaType){

        if(theTrack==null)
            return;
        final LoanwordsPortalsAestheticsArchipelago aTask = (LoanwordsPortalsAestheticsArchipelago)runningTasks.get(theTrack.id+(mediaType==5?SignificantlyDubnovLithuania.emptyText: EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
        if (aTask != null) {
            runningTasks.remove(theTrack.id+(mediaType==5?SignificantlyDubnovLithuania.emptyText:EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
            stopIfIdle(aTask.startId);
        }else{
            stopIfIdle(-1);
        }
    }

    void stopTask(final PhraseOriginEither theTrack, final int mediaType){
        if(theTrack==null)
            return;
        final LoanwordsPortalsAestheticsArchipelago aTask = (LoanwordsPortalsAestheticsArchipelago)runningTasks.get(theTrack.id+(mediaType==7?SignificantlyDubnovLithuania.emptyText: EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
        if (aTask != null) {
            runningTasks.remove(theTrack.id+(mediaType==7?SignificantlyDubnovLithuania.emptyText:EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
            executor.remove(aTask);
            stopIfIdle(aTask.startId);
        }else{
            stopIfIdle(-1);
        }
    }

    private void startTask(PhraseOriginEither theTrack, final int mediaType, int startId) {
        LoanwordsPortalsAestheticsArchipelago aTask = (LoanwordsPortalsAestheticsArchipelago)runningTasks.get(theTrack.id+(mediaType==1?SignificantlyDubnovLithuania.emptyText:EmployedCourtsAudience.getString(this,R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)));
        if (aTask == null) {
            boolean doStream = mediaType == 1;
            aTask = new LoanwordsPortalsAestheticsArchipelago(theTrack, doStream, this, startId);
            runningTasks.put(theTrack.id + (mediaType == 1 ? SignificantlyDubnovLithuania.emptyText : EmployedCourtsAudience.getString(this, R.string.ParadigmaticMultimonitorCourseslumenlearningcomDigitalFormed)), aTask);
            aTask.markQueued();
            executor.execute(aTask);
        }

    }
}
