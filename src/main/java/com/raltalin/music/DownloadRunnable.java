/*
 * Downloads one media item, either audio or video, on the thread that calls run, using OkDownload
 * for the transfer and LinkExtractor to resolve the direct link. run first announces the queued
 * state and tries to resume a partial download saved for the item. It then loops: resolve a link,
 * choose an output file, run the task, and on failure either finish with an error or clear the
 * link and try again. The listener callbacks and checkTimeout talk to the waiting worker thread
 * only through shared fields such as taskDone, error, needsRefresh, downloading and
 * lastActivityTime. After a success, copyToTargetFile and finalizeDownload record the item and tag
 * the file, with artwork from Picasso when enabled, then copy it into the chosen document or
 * MediaStore. Progress and results go out as notifications, local broadcasts and DownloadService
 * intents, each tagged with an integer code that differs between audio and video mode.
 */
package com.raltalin.music;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointSQLiteHelper;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.exception.ServerCanceledException;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import j$.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.InvalidTagException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Frame;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTALB;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTIT2;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTPE1;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * DownloadRunnable - Runs a single download on its own thread.
 * requestStop() interrupts that thread to stop the download.
 */
public class DownloadRunnable implements Runnable {

    /**
     * The item being downloaded; this class writes into it (filesize, size, paths, exception,
     * description, bitrate) and sends it as an extra in most broadcasts, so receivers see its
     * latest state.
     */
    public final DownloadItem downloadItem;

    private final NotificationManagerCompat notificationManager;
    /**
     * Fed with the byte delta of every progress callback; after a completed audio conversion its
     * reading is passed on to extractor.logConversion.
     */
    private final SpeedCalculator speedCalculator = new SpeedCalculator();
    /**
     * Stays -1 until runDownloadTask builds a task. It then keys the breakpoint store, the
     * BreakpointSQLiteHelper calls and the DownloadService.pendingTasks entry.
     */
    int taskId = -1;
    /**
     * Static, so all instances share it; each run() reassigns it from a resource pattern before
     * any progress text is formatted.
     */
    private static DecimalFormat format;
    final int index;

    /**
     * Rebuilt on every attempt by runDownloadTask; checkTimeout and the interrupt handler in the
     * wait loop act on whichever task is current.
     */
    private DownloadTask downloadTask;
    /**
     * Non-null when output goes through a document URI, either created in prepareOutputFile or
     * restored when resuming. It decides the DownloadTask constructor, which path is saved and
     * reported, and whether copyToTargetFile works on a temporary copy.
     */
    private DocumentFile documentFile = null;
    final Context context;
    private File outputFile;
    /**
     * A null or empty value makes the retry loop in run() ask the extractor for a fresh link on
     * its next pass.
     */
    private String downloadUrl;

    // Progress tracking
    private long totalBytes = 0, downloadedBytes = 0, progressBytes = 0;
    /**
     * Built once, at the first progress callback, from totalBytes in megabytes plus a resource
     * suffix; also copied to downloadItem.size.
     */
    private String sizeText = null;
    /**
     * Created lazily on the first progress callback and reused, so later updates only change
     * progress and text.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Error of the current attempt, cleared at the start of each runDownloadTask; run() chooses
     * between retrying and giving up by its class.
     */
    private Exception error = null;
    /**
     * Once set, finishWithError wraps its message in an IOException instead of a plain Exception.
     */
    private boolean timedOut = false;
    // Control flags
    private boolean needsRefresh = false;
    /**
     * Set by cancelDownload and requestStop; isCancelled also treats an interrupted worker thread
     * as cancelled.
     */
    private boolean cancelled = false;
    /**
     * Throttles the notification part of notifyProgress to at most one update per second; the
     * broadcasts are not throttled.
     */
    private long lastNotifyTime = 0;
    /**
     * Kept only after a completed or socket-error-completed task and cleared at every
     * taskStart/taskEnd; saveBreakpoint writes it only when an error is also set.
     */
    private BreakpointInfo breakpointInfo = null;
    /**
     * True between taskStart and taskEnd; checkTimeout fires only while it is true.
     */
    private boolean downloading = false;
    /**
     * Makes finishWithError act at most once per runnable, so later calls from run() after a
     * listener or cancelDownload already finished do nothing.
     */
    private boolean finished = false;
    /**
     * Refreshed by every listener callback; checkTimeout measures idle time against it.
     */
    private long lastActivityTime = System.currentTimeMillis();

    // The Thread running this DownloadRunnable - needed for interruption support
    private Thread workerThread;
    /**
     * Starts true (nothing in flight); runDownloadTask sets it false before waiting, and only the
     * taskEnd branches set it true again.
     */
    private boolean taskDone = true;
    private final boolean audioMode;
    private LinkExtractor extractor;
    /**
     * Only stores its arguments; no network or file work happens until run() executes on a worker
     * thread.
     */
    DownloadRunnable(DownloadItem item, boolean isAudio,
                                         Context context, int itemIndex) {

        this.downloadItem = item;
        this.audioMode = isAudio;
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.index = itemIndex;
    }

    /**
     * Deletes a previously chosen output. Strings that start with the resource prefix are treated
     * as document URIs, everything else as a file system path. It returns false for null, for a
     * target that is not there, and when an exception is caught.
     */
    private boolean deleteFile(String filePath){
        if(filePath==null) return false;
        try {
            if (filePath.startsWith(ResourceStrings.getResourceString(context, R.string.LargestTapeAssociationAffect))) {
                DocumentFile documentFile = DocumentFile.g(context, Uri.parse(filePath));
                if (documentFile != null && documentFile.e()) {
                    return documentFile.d();
                }
            } else {
                // Handle traditional file system
                File file = new File(filePath);
                if (file.exists()) {
                    return file.delete();
                }
            }
        } catch (Exception e) {
            // Log the error for debugging
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Discards all partial state for taskId so the next attempt starts at byte zero. It removes
     * the entry from OkDownload's breakpoint store and passes taskId to a BreakpointSQLiteHelper,
     * then deletes the partial document and the partial file. It is used when building a file task
     * throws and by run() for errors that make resuming pointless.
     */
    private void cleanupDownload() {


       // Remove task from OkDownload

            OkDownload.with().breakpointStore().remove(taskId);


            // Clear breakpoint from database
            BreakpointSQLiteHelper helper = new BreakpointSQLiteHelper(context);
            helper.r(taskId);
            helper.k();
           // Delete the partial output
            if(documentFile!=null&& documentFile.e()){
                try {
                    documentFile.d();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


        // The plain file is checked and deleted even when a document was also set, and the
        // breakpoint entry is removed a second time after the delete.
        if(outputFile!=null && outputFile.exists()){
            try{
                outputFile.delete();

                OkDownload.with().breakpointStore().remove(taskId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one download attempt and blocks the calling thread until it ends. Results come back
     * only through fields, not a return value: error, needsRefresh, downloadedBytes, totalBytes
     * and breakpointInfo. run() reads these right after this returns to decide between success,
     * retry and failure.
     */
    private void runDownloadTask() {


        // Clears the previous attempt's error so run() judges only what happens in this attempt.
        setError(null);
        downloadTask = buildDownloadTask();
        // Must be false before the listener is attached; otherwise the wait loop below would exit
        // at once.
        taskDone = false;


        // Restarts the idle clock so checkTimeout does not count time spent resolving links or
        // preparing files.
        lastActivityTime = System.currentTimeMillis();



        taskId = downloadTask.c();

        // The anonymous listener's callbacks communicate with the wait loop at the end of this
        // method only through fields of this object.
        downloadTask.l(new DownloadListener4WithSpeed() {
            @Override
            public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> responseHeaderFields) {
            }

            @Override
            public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
                // Checks the first value of the response header named by a resource string. In
                // audio mode it must start with one prefix and in video mode with another, and
                // four exact values are accepted in either mode. A missing or empty header also
                // fails. For example, in audio mode a value without the audio prefix sets
                // needsRefresh, but if it equals one of the four listed values the flag is cleared
                // again.
                lastActivityTime = System.currentTimeMillis();
                // Reset on every connection so a result from an earlier connection does not carry
                // over.
                needsRefresh = false;
                List<String> headerValues = responseHeaderFields.get(ResourceStrings.getResourceString(context, R.string.ExtentNotateSpike));
                if (headerValues != null && !headerValues.isEmpty()) {
                    String headerValue = headerValues.get(0);
                    if (audioMode && !headerValue.startsWith(ResourceStrings.getResourceString(context, R.string.ThemselvesAlbumsPatternCanus))) {
                        needsRefresh = true;
                    } else if (!audioMode && !headerValue.startsWith(ResourceStrings.getResourceString(context, R.string.OriginsTwoHeldLewis))) {
                        needsRefresh = true;
                    }
                    if (headerValue.equals(ResourceStrings.getResourceString(context, R.string.LookstheConductingBooksRehearsalSyncretism))
                            || headerValue.equals(ResourceStrings.getResourceString(context, R.string.MammothEmphasisRoteMicrophones))
                            || headerValue.equals(ResourceStrings.getResourceString(context, R.string.ReedsMentionedPleasePolyhymnia))
                            || headerValue.equals(ResourceStrings.getResourceString(context, R.string.TherapiesEndMasses))) {
                        needsRefresh = false;
                    }
                } else {
                    needsRefresh = true;
                }
                // An unexpected header value cancels the task so the link gets fetched again
                if (needsRefresh) {
                    setError(new Exception(ResourceStrings.getResourceString(context, R.string.GuestsLowTimesModelsInspiration)));
                    task.j();
                }
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                // Records the total length and also puts it on the item, so finishWithError and
                // broadcasts can report it.
                totalBytes = info.j();
                downloadItem.filesize = totalBytes;
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                // After a cancel or interrupt, progress callbacks no longer update counters,
                // notifications or broadcasts.
                if (isCancelled()) return;
                progressBytes = currentOffset;
                // The calculator gets the bytes added since the last callback; for example
                // 1,000,000 then 1,250,000 feeds 250,000. downloadedBytes starts at 0 even on a
                // resume, so the first delta there is the whole offset.
                speedCalculator.downloading(progressBytes - downloadedBytes);
                downloadedBytes = currentOffset;
                lastActivityTime = System.currentTimeMillis();


                // The size text uses totalBytes as it stands at the first progress callback; for
                // example 5,242,880 bytes gives 5 before the DecimalFormat pattern and suffix are
                // applied.
                if (notificationBuilder == null) {
                    sizeText = format.format((float) totalBytes / 1024 / 1024) + ResourceStrings.getResourceString(context, R.string.JazzEnhanceBarbudaMusicgamelan);
                    downloadItem.size = sizeText;
                    notificationBuilder = new NotificationCompat.Builder(context, ResourceStrings.getResourceString(context, R.string.BhosleCompleteInvestigatesElemental))
                            .s(downloadItem.title)
                            .r("0" + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + sizeText)
                            .setProgress(100, 0, true)
                            .F(android.R.drawable.stat_sys_download)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .h(("0" + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + sizeText)))
                            .q(PendingIntent.getActivity(context, 0, new Intent(), AppUtils.withImmutableFlag(0)));
                }

                // Percent is truncated toward zero; for example 3,000,000 of 8,000,000 bytes gives
                // 37.5, passed on as 37.
                notifyProgress(notificationBuilder, (int) (progressBytes / (double) totalBytes * 100), downloadItem, progressBytes, sizeText + AppConstants.newlineSeparator + taskSpeed.h());
            }

            @Override
            public void progressBlock(DownloadTask task, int blockIndex, long increaseBlockBytes, SpeedCalculator speed) {
            }
            @Override
            public void taskStart(DownloadTask task) {
                // Marks the task as in flight so checkTimeout may act, and drops any breakpoint
                // kept from an earlier task.
                downloading = true;
                lastActivityTime = System.currentTimeMillis();
                breakpointInfo = null;
            }
            @Override
            public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator speed) {
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator speed) {
                downloading = false;
                lastActivityTime = System.currentTimeMillis();
                breakpointInfo = null;

                // Each branch below must set taskDone, or the wait loop in runDownloadTask keeps
                // sleeping.
                if (cause.equals(EndCause.COMPLETED)) {
                    // Download finished successfully
                    if (downloadedBytes == 0 && !AppState.getInstance(context).initialized) {
                        // A completed task with zero bytes counts as a failure only while AppState
                        // is not initialized; no finished notification is sent then.
                        setError(new IOException(ResourceStrings.getResourceString(context, R.string.CityTestBehaviorCreate)));
                        taskDone = true;
                        return;
                    }

                    // Kept so the breakpoint can be saved if an error is set later
                    breakpointInfo = task.getInfo();

                    // Sends the finished notification and broadcast at once, before
                    // copyToTargetFile runs on the worker thread.
                    notifyDownloadFinished();

                    // Report the conversion speed
                    if (audioMode && downloadItem.convertedWith >= 0 && extractor.isRunning()) {
                        // The calculator's reading is divided by 1024 before logging; for example
                        // 262,144 becomes 256.
                        int bitrate = (int) speedCalculator.d();
                        extractor.logConversion(downloadItem.convertedWith, Math.round(bitrate) / 1024);
                    }
                    taskDone = true;

                } else if (cause.equals(EndCause.CANCELED)) {
                    // The header check already set error and needsRefresh; returning here leaves
                    // the retry decision to run().
                    if (needsRefresh) {
                        taskDone = true;
                        return; // Cancelled due to refresh need, not user action
                    }

                    // Prefers an error this class set itself (timeout, header check) over the
                    // listener's cause. If both are null, finishWithError falls back to its
                    // generic resource message.
                    String errorMessage = error != null ? error.getMessage() : (realCause != null ? realCause.getMessage() : null);
                    // This finishes the item from inside the listener, so any later
                    // finishWithError call from run() returns at once because finished is set.
                    finishWithError(errorMessage);

                    // Save breakpoint for resume capability
                    if (task.getInfo() != null) {
                        try {
                            BreakpointSQLiteHelper breakpointSQLiteHelper = new BreakpointSQLiteHelper(context);
                            // The helper is given the task's id and its current info so that a
                            // later run can find the partial download.
                            breakpointSQLiteHelper.r(task.c());
                            breakpointSQLiteHelper.a(task.getInfo());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    taskDone = true;

                } else if (cause.equals(EndCause.ERROR)) {
                    // A socket error after all bytes arrived counts as a completed download
                    if (realCause instanceof SocketException && downloadedBytes == totalBytes) {
                        // Same zero-byte rule as the COMPLETED branch; the outer test also matches
                        // when both counters are still 0, and this inner check then rejects it
                        // only when AppState is not initialized.
                        if (downloadedBytes == 0 && !AppState.getInstance(context).initialized) {
                            setError(new IOException(ResourceStrings.getResourceString(context, R.string.CityTestBehaviorCreate)));
                            taskDone = true;
                            return;
                        }
                        breakpointInfo = task.getInfo();
                        notifyDownloadFinished();
                        if (audioMode && downloadItem.convertedWith >= 0 && extractor.isRunning()) {
                            int bitrate = (int) speedCalculator.d();
                            extractor.logConversion(downloadItem.convertedWith, Math.round(bitrate) / 1024);
                        }
                        taskDone = true;
                    } else {
                        if (realCause != null) {
                            // When realCause is null, error keeps whatever connectEnd or
                            // checkTimeout put there earlier in this attempt.
                            setError(realCause);
                        }
                        taskDone = true;
                    }

                } else if (cause.equals(EndCause.PRE_ALLOCATE_FAILED)) {
                    // Falls back to an Exception named after the cause, so run() always sees a
                    // non-null error for this case.
                    setError(realCause == null ? new Exception(cause.name()) : realCause);
                    taskDone = true;
                } else {
                    // Any other end cause ends the wait without touching error, so run() treats it
                    // according to the current error value.
                    taskDone = true;
                }
            }
        });
        // Wait for task completion
        boolean interrupted = false;
        // Polls every 500 ms. After an interrupt it polls every 50 ms and calls downloadTask.j(),
        // but it still waits for taskEnd to set taskDone, so it never returns while the listener
        // may still run. Each further interrupt repeats the call.
        while(!taskDone) {

                try {

                        Thread.sleep(interrupted ? 50 : 500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                    downloadTask.j();
                }


        }
        // Restores the interrupt status that the catch cleared, so isCancelled() and the loop in
        // run() still see the stop request.
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Picks the output for this attempt. The extension comes from the mode, and audio converter 4
     * gets its own. The name is sanitized, a document is created when the folder path carries the
     * resource prefix, and the parent folder is created. The path is recorded on the item.
     * needfullUrl true skips the numbering that avoids overwriting an existing file.
     */
    private File prepareOutputFile(DownloadItem item, boolean needfullUrl) {
        String extension = audioMode ?
                (item.convertedWith == 4 ?
                        ResourceStrings.getResourceString(context, R.string.NotreDiesProgrammedJosephSpawned) :
                        ResourceStrings.getResourceString(context, R.string.SelectionPhilippinesNecessitatedTextbooksConsisted)) :
                ResourceStrings.getResourceString(context, R.string.CrammerMalawiHoldPrehistoric);
        // On an audio retry with the same extension, the earlier file is deleted and reused, and
        // its breakpoint is dropped only if the delete succeeded; documentFile keeps its current
        // value here.
        if (audioMode && outputFile != null && outputFile.getAbsolutePath().endsWith(extension)) {
            if(deleteFile(outputFile.getPath())){
                OkDownload.with().breakpointStore().remove(taskId);
            }
            return outputFile;
        }
        // Generate filename - remove invalid chars
        String url = AppUtils.getOrInitFolderPath(context);
        // Two passes. The first removes characters outside the class, which keeps word characters,
        // whitespace, parentheses, ']' and the whole range from '.' to '['. The second replaces
        // the listed characters with a resource string. For example, "A|B?" loses '|' in the first
        // pass, keeps '?' because it lies in that range, and then has '?' replaced in the second.
        String fileName = (item.title.replaceAll("[^\\w\\s.-\\[\\]()]+", AppConstants.emptyText) +
                ResourceStrings.getResourceString(context, R.string.ContrastedHoweverEnvironmentalismDarionJune) + extension).replaceAll("[|?*<\":>+\\[\\]/'\\\\]", ResourceStrings.getResourceString(context, R.string.HarreRetailPreferencesAnywhere));

        // A folder path with the resource prefix is treated as a tree URI. The document is created
        // there with the mode's MIME type, while the File below is still built from the same
        // string.
        if (url.startsWith(ResourceStrings.getResourceString(context, R.string.LargestTapeAssociationAffect))) {
            final DocumentFile mic = DocumentFile.h(context,  Uri.parse(url));
            if (mic!=null)this.documentFile = mic.createFile(ResourceStrings.getResourceString(context, audioMode? R.string.BackupValuesIntelligence: R.string.InterestCreatedGuestsDifferences), fileName);
        }
        File mic = new File(url + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + fileName);

        // Avoid file overwrite
        int accompanist = 0;
        if(!needfullUrl){
            // Drops the last four characters of the name, then appends the counter wrapped in two
            // resource strings, then the separator and extension again. The first collision tries
            // counter 1, the next 2, and so on until no file exists.
            while (mic.exists()){
                mic = new File(url + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + fileName.substring(0, fileName.length() - 4) + ResourceStrings.getResourceString(context, R.string.SoftnessAcousticConcert) + ++accompanist + ResourceStrings.getResourceString(context, R.string.OnceHenryTextsPrinted) + ResourceStrings.getResourceString(context, R.string.ContrastedHoweverEnvironmentalismDarionJune) + extension);
            }
        }
        // Ensure directory exists
        File parent = mic.getParentFile();
        if (parent != null) {
            // Failures here are only printed; the method still returns the chosen file.
            try {
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A document URI is stored in preference to the file path; audio uses filePath and video
        // uses filePathVideo.
        if(audioMode) item.filePath = this.documentFile != null ? this.documentFile.getUri().toString() : mic.getAbsolutePath();
        else item.filePathVideo = this.documentFile != null ? this.documentFile.getUri().toString() : mic.getAbsolutePath();
        return mic;
    }


    /**
     * Depends on workerThread, which run() sets first; either an interrupt or the cancelled flag
     * counts.
     */
    private boolean isCancelled() {
        return workerThread.isInterrupted() || cancelled;
    }


    /**
     * Resets internal state for next retry
     */
    private void reset() {
        // Clears counters, output and link so the retry loop resolves a new link and creates a new
        // file; taskId, needsRefresh, cancelled and finished keep their values.
        progressBytes = 0;
        downloadedBytes = 0;
        progressBytes = 0;
        totalBytes = 0;
        documentFile = null;
        outputFile = null;
        downloadUrl = null;
        setError(null);
    }

    private void setWorkerThread(Thread workerThread){
        this.workerThread = workerThread;
    }


    /**
     * Mirrors the error onto the item so every broadcast carrying the item includes it; passing
     * null clears both.
     */
    private void setError(Exception e) {
        if(e!=null)e.printStackTrace();
        this.error = e;
        this.downloadItem.exception = e;
    }

    /**
     * Reports whether the active network is mobile. It returns false when there is no
     * ConnectivityManager, no active network or an exception. run() uses it for the offline check
     * and finalizeDownload uses it for the artwork size.
     */
    static boolean isMobileConnected(Context context) {

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null){
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null &&
                        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Counterpart of isMobileConnected for Wi-Fi; when both return false, run() reports the item
     * as having no connection.
     */
    static boolean isWifiConnected(Context context) {

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null){
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null &&
                        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the kept breakpoint only when an error is set and breakpointInfo survived from a
     * completed task. If the first write throws (Error included), a second helper call is tried,
     * but only when the total length is positive. That length is the same value infoReady stores
     * as totalBytes.
     */
    private void saveBreakpoint() {
        if (error!=null && breakpointInfo!=null) {
            BreakpointSQLiteHelper breakpointSQLiteHelper = new BreakpointSQLiteHelper(context);
            try {
                breakpointSQLiteHelper.a(breakpointInfo);
            } catch (Exception | Error error){
                error.printStackTrace();
                try {
                    if (breakpointInfo.j() > 0) breakpointSQLiteHelper.J(breakpointInfo);
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds the task for the current downloadUrl, writing either to the document URI or to
     * outputFile. Each optional header is added inside its own try, so one failure only drops that
     * header. The referer is the URL-encoded custom referer or the download link itself, unless
     * skip_self_referer is set. A cookie header is added only when cookie3 is non-null.
     */
    private DownloadTask buildDownloadTask() {
        DownloadTask.Builder builder;

            if(documentFile != null){
                    builder = new DownloadTask.Builder(downloadUrl, documentFile.getUri())
                            .c(150);
            }else  builder = new DownloadTask.Builder(downloadUrl, outputFile)
                    .c(150);
        try {
            // Header names and values all come from string resources.
            builder.addHeader(ResourceStrings.getResourceString(context, R.string.PersianCategorizedMultiethnicNearState), ResourceStrings.getResourceString(context, R.string.AurignacianEstablishedMichael));
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (!downloadItem.skip_self_referer)
                builder.addHeader(ResourceStrings.getResourceString(context, R.string.AbilitiesZoomusicologyMassachusettsDrummerTheory), URLEncoder.encode((downloadItem.customReferer == null ? downloadUrl : downloadItem.customReferer), ResourceStrings.getResourceString(context, R.string.EssentialExtremelyRecreatingBells)));
        }catch (Exception e){
            e.printStackTrace();
        }

        if(downloadItem.cookie3!=null) {
            try {
                builder.addHeader(ResourceStrings.getResourceString(context, R.string.AimingBronzeVariesAlison), downloadItem.cookie3);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The item chooses which of the two user agents is sent
        if (downloadItem.backup_user_agent) {
            builder.addHeader(ResourceStrings.getResourceString(context, R.string.NikkalMetricSloveniaDistinctTraditionally), ResourceStrings.getResourceString(context, R.string.TransformedDistinctionMultitrack));
        } else {
            builder.addHeader(ResourceStrings.getResourceString(context, R.string.NikkalMetricSloveniaDistinctTraditionally), ResourceStrings.getResourceString(context, R.string.DiscreditedDescribeMassproduceInspiredConnect));
        }
        // Document tasks are built without the retry below; an exception here reaches run()'s
        // outer catch.
        if (documentFile != null) return builder.build();
        DownloadTask mic;
        try{
            mic = builder.build();
        }catch (Exception e){
            e.printStackTrace();
            cleanupDownload();
            mic = builder.build();
        }
        return mic;
    }

    /**
     * Ends the item with a failure, acting at most once. The error becomes the generic resource
     * message when cancelled or when the message is null; otherwise it is an IOException if
     * timedOut is set, else a plain Exception. It then saves the item to DownloadDatabase for
     * recovery, cancels the progress notification, and broadcasts code 7 (audio) or 8 (video). The
     * same code is sent to DownloadService.
     */
    private void finishWithError(String message) {
        if (finished) return;
        finished = true;



        setError(cancelled || message == null ? new Exception(ResourceStrings.getResourceString(context, R.string.WordBureauTended)) :
                (timedOut ? new IOException(message) : new Exception(message)));
        // Save to database for recovery
        synchronized (context) {
            DownloadDatabase.getInstance(context).saveItem(
                    downloadItem.id,
                    documentFile!=null? documentFile.getUri().toString() : (outputFile!=null? outputFile.getAbsolutePath() :  AppConstants.emptyText),
                    downloadItem.title,
                    audioMode ? 1 : 0,
                    totalBytes,
                    progressBytes,
                    downloadUrl,
                    downloadItem.thumbnailLinkHigh !=null && !downloadItem.thumbnailLinkHigh.isEmpty()? downloadItem.thumbnailLinkHigh : downloadItem.thumbnailLink
            );
        }

        if (notificationManager.a()) {
            // Audio uses idx and video uses -idx as the notification id; for example idx 5 gives 5
            // and -5, so the two modes of an item do not replace each other.
            notificationManager.cancel(audioMode? downloadItem.idx : -downloadItem.idx);
        }

        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));

        downloadItem.exception = error;

        // The message becomes the item's description and travels as a separate extra as well.
        if (error!=null)downloadItem.description = error.getMessage();
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 7 : 8);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.ToolOvertonesSonicSingle), downloadItem.description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Intent me = new Intent(context, DownloadService.class);
        me.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        me.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 7 : 8);
        try {
            context.startService(me);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the progress notification with a finished one, unless AppConstants.isExpanded is
     * set; tapping it opens the file with a VIEW intent and read permission. It then marks the
     * item undeletable and broadcasts code 5 (audio) or 6 (video), and sends the same code to
     * DownloadService.
     */
    private void notifyDownloadFinished() {
        if (notificationManager.a()) {
            notificationManager.cancel(audioMode ? downloadItem.idx : -downloadItem.idx);
            if(!AppConstants.isExpanded){
                NotificationCompat.Builder finishedBuilder = new NotificationCompat.Builder(context, ResourceStrings.getResourceString(context, R.string.BhosleCompleteInvestigatesElemental))
                        .s(downloadItem.title)
                        .r(ResourceStrings.getResourceString(context, R.string.CounterpointGeorgiaEmphasizedLargelyAleatoric))
                        .setProgress(0, 0, false)
                        .F(android.R.drawable.stat_sys_download_done)
                        .A(false)
                        .C(NotificationCompat.PRIORITY_HIGH).q(PendingIntent.getActivity(context, 0, new Intent(), AppUtils.withImmutableFlag(0)));
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A document URI is used as is; a plain file is turned into a URI by
                // AppUtils.getFileUri.
                final Uri uri = documentFile != null ? documentFile.getUri() : AppUtils.getFileUri(context, outputFile);
                intent.setDataAndType(uri, ResourceStrings.getResourceString(context, audioMode? R.string.BackupValuesIntelligence: R.string.InterestCreatedGuestsDifferences));
                finishedBuilder.q(
                        PendingIntent.getActivity(context, 0, intent, AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
                );
                finishedBuilder.l(true);
                notificationManager.notify(audioMode ? downloadItem.idx : -downloadItem.idx, finishedBuilder.c());
            }
        }

        downloadItem.isDeleteDisabled = true;

        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 5 : 6);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent me = new Intent(context, DownloadService.class);
        me.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        me.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 5 : 6);
        try {
            context.startService(me);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a queued notification and broadcasts code 11 (audio) or 12 (video); run() calls it at
     * start and again before the retry loop.
     */
    private void notifyQueued() {
        if (notificationManager.a()) {
            PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), AppUtils.withImmutableFlag(0));
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, ResourceStrings.getResourceString(context, R.string.BhosleCompleteInvestigatesElemental))
                    .s(downloadItem.title)
                    .r(ResourceStrings.getResourceString(context, R.string.AdesteSubstratesPrincipeInventionLabeled))
                    .q(pi)
                    .F(android.R.drawable.stat_sys_download)
                    .A(false)
                    .C(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(audioMode ? downloadItem.idx : -downloadItem.idx, b.c());
        }
        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 11 : 12);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Updates the notification at most once per second but broadcasts on every call with code 3
     * (audio) or 4 (video). The broadcast carries title, id, idx, percent and the size-and-speed
     * text. Bytes are shown in megabytes; for example 3,145,728 / 1048576 gives 3 before
     * formatting.
     */
    private void notifyProgress(NotificationCompat.Builder builder, int progress, DownloadItem item, long downloaded, String speedInfo) {
        if (notificationManager.a()) {
            if (System.currentTimeMillis() - lastNotifyTime > 1000) {
                lastNotifyTime = System.currentTimeMillis();

                builder.setProgress(100, progress, false).r(format.format(downloaded / 1048576f) + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + speedInfo + AppConstants.spaceSeparator + ResourceStrings.getResourceString(context, R.string.SoftnessAcousticConcert) + progress + ResourceStrings.getResourceString(context, R.string.InventedBiologicallyTestProportion) + ResourceStrings.getResourceString(context, R.string.OnceHenryTextsPrinted)).A(false).setStyle(new NotificationCompat.BigTextStyle().h((format.format(downloaded / 1048576f) + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + speedInfo + AppConstants.spaceSeparator + ResourceStrings.getResourceString(context, R.string.SoftnessAcousticConcert) + progress + ResourceStrings.getResourceString(context, R.string.InventedBiologicallyTestProportion) + ResourceStrings.getResourceString(context, R.string.OnceHenryTextsPrinted))))
                        .C(NotificationCompat.PRIORITY_HIGH);
                notificationManager.notify(audioMode ? item.idx : -item.idx, builder.c());
            }
        }

        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CymbalsDemandUkraine), item.title);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.AngolaWwwsoundonsoundcomAngklung), item.id);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.PenelopeDownloadPlayer), item.idx);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.TapscottCornerstoneUnusual), progress);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.ChangingSeashoreSimilar), format.format(downloaded / 1024f / 1024f) + ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) + speedInfo);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 3 : 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Shows a paused notification and broadcasts code 1 for audio and 2 for video. It does not
     * stop the task or the thread.
     */
    private void notifyPaused() {
        if (notificationManager.a()) {
            PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), AppUtils.withImmutableFlag(0));
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, ResourceStrings.getResourceString(context, R.string.BhosleCompleteInvestigatesElemental))
                    .s(downloadItem.title)
                    .r(ResourceStrings.getResourceString(context, R.string.PerformerRihannaAzerbaijaniTasks))
                    .q(pi)
                    .F(android.R.drawable.stat_sys_download)
                    .A(false)
                    .C(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(audioMode ? downloadItem.idx : -downloadItem.idx, b.c());
        }
        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), !audioMode ? 2 : 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Records the success and hands the file to tagging. The converter is added to
     * succeedWithConverter only once. The item is saved and the completed entry is added to
     * DownloadDatabase. A plain file is tagged in place. A document below the size limit is copied
     * to a temp file, tagged there and written back. A larger document skips tagging and only
     * broadcasts completion.
     */
    private void copyToTargetFile() {
        if (!downloadItem.succeedWithConverter.contains(downloadItem.convertedWith)) {
            downloadItem.succeedWithConverter.add(downloadItem.convertedWith);
        }
        downloadItem.save(context);
        if (audioMode) {
            DownloadDatabase.getInstance(context).addCompletedAudio(downloadItem.id, documentFile != null ? documentFile.getUri().toString() : outputFile.getAbsolutePath(), downloadItem.title);
        } else {
            DownloadDatabase.getInstance(context).addCompletedVideo(downloadItem.id, documentFile != null ? documentFile.getUri().toString() : outputFile.getAbsolutePath(), downloadItem.title);
        }
        if (documentFile == null) {
            finalizeDownload(null);
            return;
        }
        // Smaller files are copied to a temp file, tagged and written back
        if (audioMode && totalBytes < 20000000L || !audioMode && totalBytes < 40000000L) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                // The nanoTime prefix keeps temp names apart between downloads.
                String prefix = String.valueOf(System.nanoTime());
                String extension;
                // Converters 4 and 1 both get the first extension here, while prepareOutputFile
                // gives it only to converter 4.
                if (audioMode && (downloadItem.convertedWith == 4 || downloadItem.convertedWith == 1)) {
                    extension = ResourceStrings.getResourceString(context, R.string.NotreDiesProgrammedJosephSpawned);
                } else {
                    extension = audioMode ? ResourceStrings.getResourceString(context, R.string.SelectionPhilippinesNecessitatedTextbooksConsisted)
                            : ResourceStrings.getResourceString(context, R.string.CrammerMalawiHoldPrehistoric);
                }
                File tempFile = File.createTempFile(prefix, ResourceStrings.getResourceString(context, R.string.NeanderthalsThatTerminologyThird) + extension);
                inputStream = context.getContentResolver().openInputStream(documentFile.getUri());
                // When the resolver returns no stream, nothing is tagged and no result broadcast
                // is sent from this method.
                if (inputStream != null) {
                    outputStream = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[10240];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    // Closed before tagging so the temp file holds every byte when
                    // finalizeDownload reads it; the finally block closes them again.
                    inputStream.close();
                    outputStream.close();
                    finalizeDownload(tempFile);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        // Large documents end here with the result broadcast and no tagging.
        sendResultBroadcast(true, ResourceStrings.getResourceString(context, R.string.CounterpointGeorgiaEmphasizedLargelyAleatoric));
    }

    /**
     * Broadcasts the item with code 17 (audio) or 18 (video), a flag telling receivers whether to
     * fetch the thumbnail, and a status text that may be null.
     */
    void sendResultBroadcast(boolean fetchThumbnail, String content) {
        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.LifeCheesecakeRisingOpportunity), fetchThumbnail);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.FacilitatingForcesHyenas), content);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), audioMode ? 17 : 18);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tags the file, then places it in its final storage. Audio whose name does not end with the
     * converter-4 extension goes through writeId3Tags, and falls back to TagWriter on
     * InvalidAudioFrameException. Everything else goes straight to TagWriter. Every Exception and
     * Error is caught and printed, and the media scanner runs in every case.
     */
    final void saveToStorage(Context context, File mic, DownloadItem downloadItem, Bitmap thumbnail, MetadataFetcher mediaStoreFetcher, boolean saveToDocument) {
        try {
            if (audioMode &&  !mic.getName().endsWith(ResourceStrings.getResourceString(context, R.string.NotreDiesProgrammedJosephSpawned))){
                try {
                    writeId3Tags(context, mic, downloadItem, thumbnail, mediaStoreFetcher);
                } catch (InvalidAudioFrameException e) {
                    writeTagsFallback(mic, downloadItem, thumbnail, mediaStoreFetcher);
                }
            }else {
                writeTagsFallback(mic, downloadItem, thumbnail, mediaStoreFetcher);
            }
            // saveToDocument is true only for the temp-copy case, where the tagged temp file must
            // be copied back over the document.
            if(saveToDocument) {
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(documentFile.getUri())){
                    try (FileInputStream fileInputStream = new FileInputStream(mic)) {
                        if (outputStream != null) {
                            byte[] bytes = new byte[50240];
                            int read;
                            while ((read = fileInputStream.read(bytes)) != -1) {
                                outputStream.write(bytes, 0, read);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // On Android 11 and newer, a file on an internal path is inserted into MediaStore,
            // copied there, and then removed.
            if (AppUtils.isAndroid11OrNewer() && AppUtils.isInternalPath(context, mic.getAbsolutePath())) {
                ContentResolver resolver = context.getApplicationContext().getContentResolver();
                Uri collection = AppUtils.getMediaContentUri(audioMode);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.downloadItem.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, audioMode ? ResourceStrings.getResourceString(context, R.string.BackupValuesIntelligence) : ResourceStrings.getResourceString(context, R.string.InterestCreatedGuestsDifferences));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                }
                Uri scoreUri = resolver.insert(collection, values);
                if (scoreUri != null) {
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(scoreUri, "w", null)) {
                        if (pfd != null) {
                            try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                                 FileInputStream fis = new FileInputStream(mic)) {
                                byte[] data = new byte[10240];
                                int bytesRead;
                                while ((bytesRead = fis.read(data)) != -1) {
                                    fos.write(data, 0, bytesRead);
                                }
                                // The local file is removed only after the copy loop finishes; the
                                // item's path then switches to the content URI and is updated in
                                // DownloadDatabase.
                                mic.delete();

                                downloadItem.isVideoItem = !audioMode;

                                if (audioMode) downloadItem.filePath = scoreUri.toString();
                                else downloadItem.filePathVideo = scoreUri.toString();

                                DownloadDatabase.getInstance(context).updateFilePath(downloadItem, scoreUri.toString());
                            }

                        }
                    }
                }
            }

        } catch(Exception | Error error){
            error.printStackTrace();
        } finally {
            new MediaFileScanner(context.getApplicationContext(), mic);
        }
    }

    /**
     * Writes ID3 v2.4 tags to an audio file. For converter 0 the file's existing tag is kept;
     * otherwise, or when that tag is not ID3v24, a new ID3v24Tag is used. The thumbnail is stored
     * as PNG artwork. Title, album and artist come from the fetcher when it found a match,
     * otherwise all three are the item title. It ends by setting the item's bitrate and
     * broadcasting code 14 in both modes.
     */
    private static void writeId3Tags(Context context, File mic, DownloadItem downloadItem, Bitmap thumbnail, MetadataFetcher mediaStoreFetcher) throws IOException, CannotReadException, CannotWriteException, InvalidAudioFrameException, ReadOnlyFileException, FieldDataInvalidException, InvalidTagException {
        TagOptionSingleton.getInstance().G(true);
        TagOptionSingleton.getInstance().I((byte) 2);
        TagOptionSingleton.getInstance().H((byte) 2);
        AudioFile audioFile = AudioFileIO.d(mic);
        Tag tagOrCreateAndSetDefault = downloadItem.convertedWith == 0 ?audioFile.g() : new ID3v24Tag();
        if (!(tagOrCreateAndSetDefault instanceof ID3v24Tag)) tagOrCreateAndSetDefault = new ID3v24Tag();
        byte[] imageData = null;
        if (thumbnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
            imageData = bos.toByteArray();
            // The artwork object is created from the audio file and its binary data is then
            // replaced by the PNG bytes of the thumbnail.
            final Artwork mic1 = ArtworkFactory.createArtworkFromFile(mic);
            mic1.setBinaryData(imageData);
            mic1.g(ResourceStrings.getResourceString(context, R.string.VogelweideOvertonesConductor));
            tagOrCreateAndSetDefault.f();
            tagOrCreateAndSetDefault.d(mic1);
        }

        final String artist, album, title;
        if(mediaStoreFetcher!=null && mediaStoreFetcher.isFound()) {

            title    = mediaStoreFetcher.getTitle();
            album    = mediaStoreFetcher.getAlbum();
            artist   = mediaStoreFetcher.getArtist();

        }else {
            artist = downloadItem.title;
            album = downloadItem.title;
            title = downloadItem.title;
        }
        // All three frames are built with text encoding byte 2.
        FrameBodyTIT2 frameBodyTIT2 = new FrameBodyTIT2((byte) 2, title);
        ID3v24Frame titleFrame = new ID3v24Frame(frameBodyTIT2.j());
        titleFrame.setBody(frameBodyTIT2);
        FrameBodyTALB frameBodyTALB = new FrameBodyTALB((byte) 2, album);
        ID3v24Frame albumFrame = new ID3v24Frame(frameBodyTALB.j());
        albumFrame.setBody(frameBodyTALB);
        FrameBodyTPE1 frameBodyTPE1 = new FrameBodyTPE1((byte) 2, artist);
        ID3v24Frame artistFrame = new ID3v24Frame(frameBodyTPE1.j());
        artistFrame.setBody(frameBodyTPE1);

        tagOrCreateAndSetDefault.b(titleFrame);
        tagOrCreateAndSetDefault.b(albumFrame);
        tagOrCreateAndSetDefault.b(artistFrame);


        tagOrCreateAndSetDefault.h(FieldKey.BPM, audioFile.getAudioHeader().a());

        if (downloadItem.rating > 0) {
            // Rating is scaled by 2.55 and capped at 255; for example 50 gives 127.5, rounded to
            // 128, and 100 gives 255. A rating of 0 or less writes no rating field.
            int rate = Math.round(downloadItem.rating*2.55f);
            if (rate > 255) rate = 255;
            tagOrCreateAndSetDefault.h(FieldKey.RATING, String.valueOf(rate));
        }
        audioFile.setTag(tagOrCreateAndSetDefault);
        audioFile.c();
        // finalizeDownload reads this bitrate; a value of 0 or less adds the resource message to
        // the final result broadcast.
        downloadItem.bitrate = (int) audioFile.getAudioHeader().b();

        Intent intent = new Intent(ResourceStrings.getResourceString(context, R.string.LocationsLithuaniaAlreadyestablishedAppeared));
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.DeemedBreakLoverTuningSchizophrenic), downloadItem);
        intent.putExtra(ResourceStrings.getResourceString(context, R.string.CavesOpenBear), 14);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same title, album and artist choice as writeId3Tags, but written through TagWriter. The
     * artwork bytes are PNG, or null when there is no thumbnail.
     */
    private void writeTagsFallback(File mic, DownloadItem downloadItem, Bitmap thumbnail, MetadataFetcher mediaStoreFetcher) throws IOException {
        byte[] imageData = null;
        if (thumbnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
            imageData = bos.toByteArray();
        }

        // Write tags using the TagWriter fallback
        if(mediaStoreFetcher!=null && mediaStoreFetcher.isFound())
            new TagWriter(context).writeTags(mic.getAbsolutePath(), mediaStoreFetcher.getArtist(), mediaStoreFetcher.getAlbum(), mediaStoreFetcher.getTitle(), imageData, AppConstants.emptyText);
        else new TagWriter(context).writeTags(mic.getAbsolutePath(), downloadItem.title, downloadItem.title, downloadItem.title, imageData, AppConstants.emptyText);


    }

    /**
     * Tags and stores the finished file, which is the temp copy when one is given, else
     * outputFile. When AppUtils.isFirstOptionEnabled holds and either thumbnail link passes the
     * StringUtils check, artwork is loaded through Picasso first. Otherwise tagging runs at once
     * on this thread without artwork. Either way the temp copy is deleted, and a final broadcast
     * with fetchThumbnail true is sent.
     */
    private void finalizeDownload(File finalMic) {
        try {
            File file = (finalMic != null) ? finalMic : outputFile;

            if(AppUtils.isFirstOptionEnabled(context) && (StringUtils.f(downloadItem.thumbnailLink) || StringUtils.f(downloadItem.thumbnailLinkHigh))){
                sendResultBroadcast(false, ResourceStrings.getResourceString(context, R.string.SourceValidRise));
                final MetadataFetcher mediaStoreFetcher = new MetadataFetcher(downloadItem.title, downloadItem.channelTitle);
                sendResultBroadcast(false, ResourceStrings.getResourceString(context, R.string.GymnasticsSwedenDatabasesRenaissance));
                // Audio replaces the high-resolution link with the fetcher's sized URL: 300 on a
                // mobile connection unless the third option is set, otherwise 1000.
                if(audioMode) downloadItem.thumbnailLinkHigh = mediaStoreFetcher.getSizedUrl(isMobileConnected(context) && !AppUtils.isThirdOptionSet(context)? 300 : 1000);
                if(!StringUtils.f(downloadItem.thumbnailLinkHigh)&&(StringUtils.d(downloadItem.thumbnailLinkHigh) || StringUtils.f(downloadItem.thumbnailLinkHigh) && !downloadItem.thumbnailLinkHigh.contains(ResourceStrings.getResourceString(context, R.string.ProtestingOrganizingBeethovens)))) {
                    // A URL built from a resource pattern and the item id replaces the link only
                    // when UrlChecker.urlExists confirms it, which is a network check on this
                    // thread.
                    final String test = String.format(ResourceStrings.getResourceString(context, R.string.AdvanceIsbnMusicality), downloadItem.id);
                    if(UrlChecker.urlExists(test)) downloadItem.thumbnailLinkHigh = test;
                }
                final com.squareup.picasso.Target target = new com.squareup.picasso.Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // A new thread does the file work so it does not run on the thread that
                        // delivers the Picasso callback.
                        new Thread(() -> {
                            try {
                                try {
                                    saveToStorage(context, file, downloadItem, bitmap ,mediaStoreFetcher, finalMic!=null);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            } finally {
                                // Cleanup and the final broadcast sit in finally so they happen
                                // even when saveToStorage throws; the pendingTasks entry is
                                // removed last.
                                if (finalMic != null && finalMic.exists())
                                    try {
                                        finalMic.delete();
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                sendResultBroadcast(true, downloadItem.bitrate <= 0 ? ResourceStrings.getResourceString(context, R.string.CounterpointGeorgiaEmphasizedLargelyAleatoric) : null);
                                DownloadService.pendingTasks.remove(taskId);
                            }
                        }).start();

                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        // Without a bitmap the file is still tagged and stored, just without
                        // artwork.
                        new Thread(() -> {
                            try {
                                try {
                                    saveToStorage(context, file, downloadItem, null, mediaStoreFetcher, finalMic!=null);
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } finally {
                                if (finalMic != null && finalMic.exists())
                                    try {
                                        finalMic.delete();
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                sendResultBroadcast(true, downloadItem.bitrate <= 0 ? ResourceStrings.getResourceString(context, R.string.CounterpointGeorgiaEmphasizedLargelyAleatoric) : null);
                                DownloadService.pendingTasks.remove(taskId);
                            }
                        }).start();
                        e.printStackTrace();
                    }
                };
                // Picasso is started from the main looper; the target is stored in pendingTasks
                // under taskId so it stays referenced until a callback removes it.
                new Handler(Looper.getMainLooper()).post(() -> {
                        DownloadService.pendingTasks.put(taskId, target); // prevent gc collect the target
                        // Loads thumbnailLink instead when the StringUtils.d check holds for the
                        // high-resolution link.
                        Picasso.get().load(StringUtils.d(downloadItem.thumbnailLinkHigh) ? downloadItem.thumbnailLink : downloadItem.thumbnailLinkHigh).into(target);

                });
            }else {
                sendResultBroadcast(false, ResourceStrings.getResourceString(context, R.string.SourceValidRise));
                final MetadataFetcher mediaStoreFetcher = new MetadataFetcher(downloadItem.title, downloadItem.channelTitle);
                sendResultBroadcast(false, ResourceStrings.getResourceString(context, R.string.GymnasticsSwedenDatabasesRenaissance));
                try {
                    // This path runs on the calling thread, so copyToTargetFile returns only after
                    // tagging and storage finish.
                    saveToStorage(context, file, downloadItem, null, mediaStoreFetcher, finalMic!=null);
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if (finalMic != null && finalMic.exists())
                        try {
                            finalMic.delete();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    sendResultBroadcast(true, downloadItem.bitrate <= 0 ? ResourceStrings.getResourceString(context, R.string.CounterpointGeorgiaEmphasizedLargelyAleatoric): null);
                }
            }

        }catch (Exception | Error error){
            error.printStackTrace();
            // Any failure while setting up still asks the media scanner to pick up outputFile.
            new MediaFileScanner(context, outputFile);
        }
    }


    /**
     * Acts only while a task is in flight and more than 60,000 ms have passed since the last
     * listener callback. For example, last activity at t and a call at t+61 s sets error and
     * timedOut and calls downloadTask.j(). If the task then ends as CANCELED, taskEnd passes this
     * message on, and finishWithError wraps it as IOException.
     */
    void checkTimeout() {
        long timeSince = System.currentTimeMillis() - lastActivityTime;
        if (timeSince > 60000 && downloading&&downloadTask!=null) {

            setError(new IOException(ResourceStrings.getResourceString(context, R.string.BuniatishviliVocalinstrumentalSailorReligionMiddleclass)+ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow)+ AppConstants.spaceSeparator+ResourceStrings.getResourceString(context, R.string.BureauOftenSegmentationPastime)));
            timedOut = true;
            downloadTask.j();
        }
    }

    /**
     * Finishes the item at once with the generic message; it does not interrupt the worker thread,
     * which later sees cancelled and finds finishWithError already done.
     */
    void cancelDownload() {
        cancelled = true;
        finishWithError(null);

    }

    /**
     * Only shows the paused state; nothing here touches the task or the thread.
     */
    void pause(){
        notifyPaused();
    }


    /**
     * The interrupt reaches the wait loop in runDownloadTask, which acts on the task and keeps
     * waiting for taskEnd, and isCancelled() then reports true.
     */
    void requestStop() {
        this.cancelled = true;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    public void run() {
        // Must come first because isCancelled() and requestStop() use workerThread.
        setWorkerThread(Thread.currentThread());
        format = new DecimalFormat(ResourceStrings.getResourceString(context, R.string.DonListenersMusike));
        DownloadItem downloadItem2 = null;
        notifyQueued();
        try {
            extractor = new LinkExtractor(downloadItem, context, audioMode);
            // downloadItem2 holds the extractor's getState() result; a non-null value is taken
            // from the database and may carry a resumable partial download.
            downloadItem2 = extractor.getState();
            // When AppState is initialized, the item's existing link is used for one attempt with
            // no numbering of the file name and no retry loop.
            if (AppState.getInstance(context).initialized) {
                downloadUrl = downloadItem.directLinkToMp3;
                outputFile = prepareOutputFile(downloadItem, true);
                runDownloadTask();
                if (!cancelled && error == null)
                    copyToTargetFile();
                else finishWithError(error != null ? error.getMessage() : null);
                return;
            }
            // Resume path: it needs a saved link that passes the StringUtils.f check and a
            // positive chunk count. The saved path for the current mode is restored, as a document
            // when it carries the resource prefix, and outputFile is always set from the same
            // string.
            if (downloadItem2 != null) {
                DownloadDatabase.getInstance(context).takeItem(downloadItem2);
                if(StringUtils.f(downloadItem2.directLinkToMp3) && downloadItem2.chunk>0){
                    downloadUrl = downloadItem2.directLinkToMp3;
                    if(audioMode && StringUtils.f(downloadItem2.filePath)){
                        if(downloadItem2.filePath.startsWith(ResourceStrings.getResourceString(context, R.string.LargestTapeAssociationAffect))){
                            this.documentFile = DocumentFile.g(context, Uri.parse(downloadItem2.filePath));
                        }
                        this.outputFile = new File(downloadItem2.filePath);
                        downloadItem.filePath = downloadItem2.filePath;
                    }else if(!audioMode && StringUtils.f(downloadItem2.filePathVideo)){
                        if(downloadItem2.filePathVideo.startsWith(ResourceStrings.getResourceString(context, R.string.LargestTapeAssociationAffect))){
                            this.documentFile = DocumentFile.g(context, Uri.parse(downloadItem2.filePathVideo));
                        }
                        this.outputFile = new File(downloadItem2.filePathVideo);
                        downloadItem.filePathVideo = downloadItem2.filePathVideo;
                    }
                    if(outputFile!=null) {
                        // Progress starts from the saved chunk count and total so the notification
                        // and saved record reflect the earlier part.
                        progressBytes = downloadItem2.chunk;
                        totalBytes = downloadItem2.filesize;
                        runDownloadTask();
                        if (error != null) error.printStackTrace();
                        if (cancelled || error == null) {
                            if (!cancelled)
                                copyToTargetFile();
                            else  finishWithError(null);
                            return;
                        } else {
                            // Compares exact classes, so subclasses such as SocketTimeoutException
                            // do not match here and fall through to the later branches.
                            if (error.getClass() == InterruptedException.class || error.getClass() == InterruptedIOException.class) {
                                finishWithError(null);
                               return;
                            } else if(!isWifiConnected(context) && !isMobileConnected(context)){
                                finishWithError(ResourceStrings.getResourceString(context, R.string.HarmonyAlignRecordingDoctor)+ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow)+ AppConstants.spaceSeparator+ResourceStrings.getResourceString(context, R.string.FormingReflectingQuiteTaste));

                                return;
                            } else if (downloadedBytes == 0 && (error instanceof ServerCanceledException || error instanceof ProtocolException || error instanceof SSLException)) {
                                cleanupDownload();
                            }else if(error instanceof IOException || error instanceof ExtractionException){
                                finishWithError(ResourceStrings.getResourceString(context, R.string.HarmonyAlignRecordingDoctor)+ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow)+ AppConstants.spaceSeparator+error.getClass().getSimpleName());
                                return;
                            } else {
                                // Any other error also discards the partial state; a failed header
                                // check additionally drops the link.
                                if(needsRefresh) {
                                    needsRefresh = false;
                                    downloadUrl = null;
                                }
                                cleanupDownload();

                            }
                        }
                    }

                }
            }
            // After a failed resume the counters, link and output are cleared so the loop resolves
            // a new link and file.
            if(downloadItem2!=null)reset();
            notifyQueued();

            // Each pass resolves a link, prepares the output, runs one attempt and then returns or
            // clears the link to retry; it exits only through a return or an exception.
            while (true) {
                if (isCancelled()) {
                    // Records the cancel, but the pass still continues into link resolution below.
                    setError( new InterruptedException());
                }
                try {
                    if(audioMode) {
                        // Drops the item's cached audio link when a forced converter differs from
                        // the one that produced it.
                        if (downloadItem.forcedConverter >= 0 && downloadItem.convertedWith != downloadItem.forcedConverter) {
                            downloadItem.directLinkToMp3 = null;
                        }
                        // An empty downloadUrl makes the extractor run again; in both branches the
                        // link is then read from directLinkToMp3.
                        if (StringUtils.d(downloadUrl)) {
                            extractor.convert(false);
                            downloadUrl = downloadItem.directLinkToMp3;
                        } else {
                            downloadUrl = downloadItem.directLinkToMp3;
                        }
                        // needfullUrl false numbers the file name when a file with that name
                        // already exists.
                        outputFile = prepareOutputFile(downloadItem, false);
                   }else{
                        if(StringUtils.d(downloadUrl)){
                            // Video links come from runPrimaryChain, which is given the forced
                            // quality and the current Wi-Fi and mobile state.
                            extractor.runPrimaryChain(downloadItem.forcedQuality, isWifiConnected(context), isMobileConnected(context));
                            downloadUrl = downloadItem.directLinkToMp4;
                        }else{
                            downloadUrl = downloadItem.directLinkToMp4;
                        }
                        outputFile = prepareOutputFile(downloadItem, false);
                    }
                }catch (ExtractorException | ExtractionException | InterruptedException | InterruptedIOException e) {
                    // Link resolution failures end the item at once, with no retry.
                    final Exception exception = e;
                    setError(exception);
                    finishWithError(exception.getMessage());
                    return;
                }
                runDownloadTask();
                if (error!=null) error.printStackTrace();
                // A cancel takes precedence over any error, and finishWithError does nothing if
                // the item was already finished.
                if (cancelled || error==null) {
                    if (!cancelled)
                        copyToTargetFile();
                    else  finishWithError(null);
                    return;
                } else {
                    // With a forced converter there is no retry with another link.
                    if(downloadItem.forcedConverter>=0) {
                        finishWithError(error.getMessage());
                        return;
                    }else if(error.getClass() == InterruptedException.class || error.getClass() == InterruptedIOException.class){
                        finishWithError(null);
                        return;
                    }else if (error instanceof IOException || error instanceof ExtractionException) {
                        // Once bytes have arrived, an IO or extraction error ends the item with
                        // the error's class name. For example, a SocketTimeoutException at 0 bytes
                        // instead clears the link and the next pass fetches a new one.
                        if(downloadedBytes>0){
                            finishWithError(ResourceStrings.getResourceString(context, R.string.HarmonyAlignRecordingDoctor) + ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow) + AppConstants.spaceSeparator + error.getClass().getSimpleName());
                            downloadUrl = null;
                            return;
                        }
                        downloadUrl = null;
                    } else if (needsRefresh) {
                        needsRefresh = false;
                        downloadUrl = null;
                    } else{
                        // Any other error ends the item only if bytes arrived; otherwise the next
                        // pass retries with a new link.
                        if(downloadedBytes>0){
                            finishWithError(error.getMessage());
                            return;
                        }
                        downloadUrl = null;
                    }
                }
            }
        } catch (Exception e) {
            // Anything thrown during setup or the loop ends the item, unless a listener or
            // cancelDownload already finished it.
            setError(e);
            finishWithError(e.getMessage());
        }finally{
            // saveBreakpoint writes only when an error is set and a breakpoint was kept; the
            // worker thread reference is cleared afterwards.
            saveBreakpoint();
            setWorkerThread(null);
        }
    }

}
