/*
 * Downloads one track, as audio or video, on the thread that calls run. run first tries to resume
 * a partial download recorded in PathsDatabaseHelper, then loops: SongConverter supplies a direct
 * link, makeTask builds an okdownload DownloadTask for a File or a DocumentFile target, and
 * enqueueAndWaitForFinishOrCancelOrInterruptOrError blocks until the listener's taskEnd sets
 * endedThread. The listener writes shared fields (total, lastOffset, fileLength, exception,
 * mimeTypeProblematic, breakpointInfo), and run reads them afterwards to choose success, a retry
 * with a fresh link, or a failure report. On success the path is saved, tags and artwork are
 * written, and the file may be copied into MediaStore. checkStucked, setCurrentThreadInterrupted
 * and onCancelledManually are the hooks for cancelling from another thread.
 */
package com.raltalin.music;

import android.app.Notification;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.net.URLEncoder;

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
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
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
 * Each instance handles a single MediaItem. Its notifications use track.idx for audio and
 * -track.idx for video, so one item can show an audio download and a video download side by side.
 * Progress and outcomes also go out as local broadcasts on a resource-defined action, and final
 * outcomes additionally start DownloadService.
 */
public class TrackDownloader implements Runnable {

    private final Context context;
    /**
     * True selects the audio side of each branch: the audio Content-Type check, track.filePath,
     * the audio extensions and MIME type, the positive notification id, and the MP3 service
     * actions. False selects the video equivalents.
     */
    private final boolean mIsMp3;
    private final NotificationManagerCompat mNotifyManager;
    /**
     * Fed the byte delta of every progress callback. When a download completes, its rate is read
     * and flushed for the converter's speed record.
     */
    private final SpeedCalculator speedCalculator = new SpeedCalculator();
    /**
     * Stays null until the first progress callback builds it, and is reused after that. resetProps
     * does not clear it, so a later attempt in the same run keeps the first attempt's notification
     * and sizeAsMb text.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Set at the start of run and cleared in its finally block. isInterrupted dereferences it, so
     * it may only be called while run is executing.
     */
    private Thread mCurrentThread;
    public final MediaItem track;
    /**
     * True from taskStart until taskEnd. checkStucked does nothing unless this is true.
     */
    private boolean isTaskRunning;
    /**
     * Refreshed by almost every listener callback. checkStucked compares it against a 60-second
     * limit to detect a download that has stopped making progress.
     */
    private long lastProgressAt;
    private File file;
    /**
     * Non-null when the download directory is a tree URI (a path starting with the resource prefix
     * used in deleteFileAtPath). In that case the task writes to this document's URI, and file
     * only holds the corresponding plain path.
     */
    private DocumentFile documentFile = null;
    /**
     * A null or empty value makes the retry loop ask the converter for a new link. Retry branches
     * clear it to force a different link on the next pass.
     */
    private String directLink;
    private DownloadTask task;
    private long total;
    /**
     * The offset seen in the previous progress callback. It gives the speed deltas, and run uses
     * it to tell whether any bytes arrived (lastOffset == 0) before choosing between retry and
     * failure.
     */
    private long lastOffset;
    /**
     * The total length taken from the breakpoint info. It drives the progress percentage, the
     * completion test in taskEnd, and the size limits in onDownloadSuccessful.
     */
    private long fileLength;
    /**
     * Starts true and is set to false just before a task runs. taskEnd sets it back to true in
     * every branch, which releases the polling loop in enqueue.
     */
    private boolean endedThread;
    private String sizeAsMb;
    /**
     * The failure of the latest attempt, or null. enqueue clears it before each attempt, so after
     * the wait a null value together with isCancelled false means success.
     */
    private Exception exception;
    /**
     * Set only by checkStucked. It makes notifyDownloadCancelled wrap the failure message in an
     * IOException rather than a plain Exception.
     */
    private boolean wasStucked;
    /**
     * Set by connectEnd when the response's content type does not suit the mode. taskEnd then
     * leaves the mismatch exception alone, and run drops the link and retries.
     */
    private boolean mimeTypeProblematic;
    private boolean isCancelled;
    /**
     * The time of the last progress notification, which limits notification updates to one per
     * second.
     */
    private long lastNotificationSent;
    /**
     * Captured only when taskEnd treats the download as finished. If run later ends with an
     * exception, makeSureBreakpointAddedSql writes it to SQLite.
     */
    private BreakpointInfo breakpointInfo;
    /**
     * Makes sure the failure path runs once, even when onCancelledManually and run both report a
     * cancellation.
     */
    private boolean isCancelNotificationSent;
    final int startId;
    /**
     * Static, so every instance shares one formatter. Each run replaces it with a fresh one built
     * from a resource pattern, and the progress code needs run to have created it first.
     */
    private static DecimalFormat decimalFormat;
    private SongConverter trackConverter;

    /**
     * Only stores the arguments and zeroes the download state. No network or file work happens
     * until run. lastProgressAt starts at construction time, so the stall check has a baseline
     * before any callback arrives.
     */
    TrackDownloader(MediaItem track, boolean isMp3,
                                      Context context, int startId) {
        this.directLink = null;
        this.total = 0;
        this.lastOffset = 0;
        this.fileLength = 0;
        this.track = track;
        this.exception = null;
        this.mimeTypeProblematic = false;
        this.isCancelled = false;
        this.lastNotificationSent = 0;
        this.breakpointInfo = null;
        this.mBuilder = null;
        this.isTaskRunning = false;
        this.isCancelNotificationSent = false;
        this.lastProgressAt = System.currentTimeMillis();
        this.mIsMp3 = isMp3;
        this.context = context;
        this.wasStucked = false;
        this.mNotifyManager = NotificationManagerCompat.from(context);
        this.startId = startId;
        this.endedThread = true;
    }

    /**
     * Stays -1 until enqueue copies the task's id. It keys breakpoint-store removals and the
     * DownloadService.targetArrayList entry that keeps the artwork target alive.
     */
    int downloadId = -1;

    /**
     * Returns true only when something existed at the path and its delete reported success. A null
     * path, a missing file or any thrown exception gives false.
     */
    private boolean deleteFileAtPath(String filePath) {
        try {
            if (filePath != null) {
                // A path with the resource prefix is opened as a single-document URI through
                // DocumentFile, and any other string is treated as a filesystem path.
                if (filePath.startsWith(
                        ResourceStrings.get(context,2131951782))) {
                    DocumentFile toDelete = DocumentFile.fromSingleUri(context,
                            Uri.parse(filePath));
                    if (toDelete != null && toDelete.exists()) {
                        return toDelete.delete();
                    }
                } else {
                    File toDelete = new File(filePath);
                    if (toDelete.exists()) {
                        return toDelete.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs one download attempt and blocks until it ends. makeTask reads directLink, documentFile
     * or file, and the track's header options, so the caller must set all of them first. Results
     * come back only through fields: exception null means success, and lastOffset, fileLength and
     * mimeTypeProblematic tell run what happened.
     */
    private void enqueueAndWaitForFinishOrCancelOrInterruptOrError() {

        // Clears the previous attempt's failure so that a stale exception cannot make this attempt
        // look failed.
        setException(null);
        task = makeTask();
        endedThread = false;
        lastProgressAt = System.currentTimeMillis();
        // Copied here so that deleteFiles, getFileForNewDownload and the artwork target registry
        // all refer to this task's breakpoint id.
        downloadId = task.getId();

        DownloadListener4WithSpeed listener = new DownloadListener4WithSpeed() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
                // Clears any breakpoint from an earlier attempt, so that only info captured by a
                // completed attempt is ever persisted.
                isTaskRunning = true;
                lastProgressAt = System.currentTimeMillis();
                breakpointInfo = null;
            }

            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex,
                                     @NonNull Map<String, List<String>> requestHeaderFields) {
            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex,
                                   int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
                lastProgressAt = System.currentTimeMillis();
                mimeTypeProblematic = false;
                // Reads only the first value of a response header whose name comes from resources.
                // A missing header or an empty list counts as a mismatch.
                List<String> contentTypes = responseHeaderFields.get(ResourceStrings.get(context,2131952102));
                if (contentTypes != null && !contentTypes.isEmpty()) {
                    String contentType = contentTypes.get(0);
                    // Audio mode requires one resource prefix and video mode another. For example,
                    // in audio mode a value without the audio prefix sets the flag, unless the
                    // exact check below clears it again.
                    if (mIsMp3 && !contentType.startsWith(
                            ResourceStrings.get(context,2131952515))) {
                        mimeTypeProblematic = true;
                    } else if (!mIsMp3 && !contentType.startsWith(
                            ResourceStrings.get(context,2131951701))) {
                        mimeTypeProblematic = true;
                    }
                    // These four exact types are accepted in both modes, and they override a
                    // prefix mismatch found above.
                    if (contentType.equals(
                            ResourceStrings.get(context,2131952449)) ||
                            contentType.equals(
                                    ResourceStrings.get(context,2131951653)) ||
                            contentType.equals(
                                    ResourceStrings.get(context,2131951990)) ||
                            contentType.equals(
                                    ResourceStrings.get(context,2131952537))) {
                        mimeTypeProblematic = false;
                    }
                } else {
                    mimeTypeProblematic = true;
                }
                // Cancelling here makes taskEnd see CANCELED. Its mimeTypeProblematic branch then
                // returns without replacing this exception, and run clears directLink so that the
                // next pass asks the converter for a new link.
                if (mimeTypeProblematic) {
                    setException(new Exception(ResourceStrings.get(context,2131952131)));
                    task.cancel();
                }
            }

            @Override
            public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint,
                                  @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                // track.filesize is updated too, so later broadcasts and the partial-download
                // record carry the real length.
                fileLength = info.getTotalLength();
                track.filesize = fileLength;
                lastProgressAt = System.currentTimeMillis();
            }

            @Override
            public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {

            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset,
                                 @NonNull SpeedCalculator taskSpeed) {

                // Once cancelled or interrupted, progress no longer updates the counters or the
                // notification. lastOffset therefore stays at the last value seen before
                // cancellation.
                if (isInterrupted()) {
                    return;
                }
                total = currentOffset;
                // The speed calculator gets only the bytes received since the previous callback.
                // For example, offsets of 100000 and then 250000 feed 100000 and then 150000.
                speedCalculator.downloading(currentOffset - lastOffset);
                lastOffset = currentOffset;
                lastProgressAt = System.currentTimeMillis();
                if (mBuilder == null) {
                    // The notification is built on the first progress callback.
                    sizeAsMb = decimalFormat.format(
                            (float) fileLength / 1024f / 1024f)
                            + ResourceStrings.get(context,2131952266);
                    track.size = sizeAsMb;
                    mBuilder = new NotificationCompat.Builder(context, ResourceStrings.get(context,2131951730))
                            .setContentTitle(track.title)
                            .setContentText("0"
                                    + ResourceStrings.get(context,2131952119) + sizeAsMb)
                            .setProgress(100, 0, true)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("0"
                                            + ResourceStrings.get(context,2131952119) + sizeAsMb))
                            .setContentIntent(PendingIntent.getActivity(context, 0,
                                    new Intent(), MusicApplication.getPendingIntentFlag(0)));
                }
                // The percentage is total divided by fileLength, times 100. For example, 2,621,440
                // of 5,242,880 gives 50. While fileLength is 0 the double division yields NaN or
                // Infinity, and the int cast turns these into 0 or Integer.MAX_VALUE.
                notifyDownloadProgress(mBuilder,
                        (int) (((double) total / (double) fileLength) * 100d),
                        track, total, sizeAsMb + Globals.newlineString
                                + taskSpeed.speed());

            }

            @Override
            public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {

            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
                isTaskRunning = false;
                lastProgressAt = System.currentTimeMillis();
                breakpointInfo = null;
                // Besides a normal completion, a SocketException error counts as finished when the
                // last seen offset equals the full length. For example, an error at 5,242,880 of
                // 5,242,880 bytes is a success.
                if (cause.equals(EndCause.COMPLETED) || (cause.equals(EndCause.ERROR) && (realCause instanceof SocketException) &&
                        lastOffset == fileLength)) {
                    // A completion with no progress callback at all is turned into an IOException
                    // unless debug mode is on. In that case notifyDownloadCompleted is not called.
                    if (lastOffset == 0 && !AppSettings.getInstance(context).debugEnabled) {
                        setException(new IOException(
                                ResourceStrings.get(context,2131952091)));
                    } else {
                        breakpointInfo = task.getInfo();
                        // This completion broadcast and notification come from the listener,
                        // before run later calls onDownloadSuccessful to save paths and write
                        // tags.
                        notifyDownloadCompleted();
                        // A speed is recorded only in audio mode, with a known converter index and
                        // a started converter. The speed value is read from speedCalculator, which
                        // that read also flushes.
                        if (mIsMp3 && track.convertedWith >= 0 && trackConverter.isStarted()) {
                            trackConverter.recordSpeed(track.convertedWith, Math.round((int) speedCalculator.getBytesPerSecondAndFlush()) / 1024);
                        }
                    }
                    endedThread = true;
                } else if (cause.equals(EndCause.CANCELED)) {
                    // The mismatch exception set by connectEnd is kept, and no breakpoint is
                    // saved, because run will discard this file and link.
                    if (mimeTypeProblematic) {
                        endedThread = true;
                        return;
                    }
                    // An exception that is already set, such as the stall error from checkStucked,
                    // is kept. Otherwise the cause's message or a generic resource message is
                    // used.
                    if (exception == null) {
                        String realException = realCause != null ? realCause.getMessage() : null;
                        setException(new Exception(realException != null ? realException
                                : ResourceStrings.get(context,2131952074)));
                    }
                    // The row for the task id is removed and then inserted again, so the stored
                    // breakpoint is replaced by the current one and the download can later resume
                    // from it.
                    if (task.getInfo() != null) {
                        try {
                            BreakpointSQLiteHelper helper = new BreakpointSQLiteHelper(context);
                            helper.removeInfo(task.getId());
                            helper.insert(task.getInfo());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    endedThread = true;
                } else {
                    // For any other end cause, the real cause is used, or an IOException named
                    // after the cause.
                    setException(realCause != null ? realCause : new IOException(cause.name()));
                    endedThread = true;
                }
            }

        };
        task.execute(listener);
        // Polls every 500 ms until taskEnd sets endedThread. InterruptedException is caught and
        // printed, so an interrupt alone never ends this wait, and the attempt must still reach
        // taskEnd.
        while (!endedThread) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Picks the target for a fresh download and records its path in convertible.filePath or
     * convertible.filePathVideo. The result depends on the mode, on convertedWith (4 selects a
     * different audio extension), on whether the download directory is a tree URI, and on force,
     * which skips the search for an unused name.
     */
    private File getFileForNewDownload(MediaItem convertible, boolean force) {
        String extension;
        if (mIsMp3) {
            if (convertible.convertedWith == 4){
                extension = ResourceStrings.get(context,2131952200);
            } else {
                extension = ResourceStrings.get(context,2131952100);
            }
        } else {
            extension = ResourceStrings.get(context,2131952450);
        }
        // In audio mode, if the current file already has the chosen extension, its contents are
        // deleted and the same path is reused. The breakpoint is removed only when that delete
        // succeeded.
        if (mIsMp3 && file != null && file.getAbsolutePath().endsWith(extension)) {
            if (deleteFileAtPath(file.getPath())) {
                OkDownload.with().breakpointStore().remove(downloadId);
            }
            return file;
        }
        String downloadPathName = MusicApplication.getPathForDownloads(context);
        // Runs of characters outside the first regex's class are removed. A resource separator and
        // the extension are appended. The second regex then replaces each listed reserved
        // character with a resource string.
        String newDownloadFileName = convertible.title
                .replaceAll("[^\\w\\s.-\\[\\]()]+",Globals.emptyString)
                + ResourceStrings.get(context,2131952049)
                + extension;
        newDownloadFileName = newDownloadFileName.replaceAll("[|?*<\":>+\\[\\]/'\\\\]",
                ResourceStrings.get(context,2131952440));
        // For a tree URI, a document is created with the mode's MIME type. The plain File path
        // below is still computed, and its existence check still runs against that path.
        if (downloadPathName.startsWith(ResourceStrings.get(context,2131951782))) {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(downloadPathName));
            if (pickedDir != null) {
                if (mIsMp3) {
                    documentFile = pickedDir.createFile(
                            ResourceStrings.get(context,2131951793), newDownloadFileName);
                } else {
                    documentFile = pickedDir.createFile(
                            ResourceStrings.get(context,2131951860), newDownloadFileName);
                }
            }
        }
        int pathCount = 0;
        file = new File(downloadPathName
                + ResourceStrings.get(context,2131952119)
                + newDownloadFileName);
        // Without force, a counter is added until no file exists at the path. The last four
        // characters of the name are dropped and pathCount is inserted between two resource
        // strings, so attempts use 1, 2, 3 and so on in order.
        while ((!force) && file.exists()) {
            pathCount++;
            file = new File(downloadPathName
                    + ResourceStrings.get(context,2131952119)
                    + newDownloadFileName.substring(0, newDownloadFileName.length() - 4) + ResourceStrings.get(context,2131952277) + pathCount
                    + ResourceStrings.get(context,2131952486)
                    + ResourceStrings.get(context,2131952049)
                    + extension);
        }
        // Missing parent directories are created. A failure is printed and ignored, so the
        // download itself will then fail on the missing directory.
        File parent = file.getParentFile();
        if (parent != null) {
            try {
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // When a document exists, the stored path is its URI string, which deleteFileAtPath and
        // resume later recognise by the same prefix.
        if (mIsMp3) {
            convertible.filePath = documentFile != null ? documentFile.getUri().toString() : file.getAbsolutePath();
        } else {
            convertible.filePathVideo = documentFile != null ? documentFile.getUri().toString() : file.getAbsolutePath();
        }
        return file;
    }

    /**
     * Forgets the breakpoint in the in-memory store and in SQLite, reloads the cache, then deletes
     * the document and the file. The next attempt therefore starts from byte zero with no resume
     * data.
     */
    private void deleteFiles() {
        OkDownload.with().breakpointStore().remove(downloadId);
        BreakpointSQLiteHelper helper = new BreakpointSQLiteHelper(context);
        helper.removeInfo(downloadId);
        helper.loadToCache();

        if (documentFile != null && documentFile.exists()) {
            try {
                documentFile.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (file != null && file.exists()) {
            try {
                file.delete();
                OkDownload.with().breakpointStore().remove(downloadId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both branches add the same headers and differ only in the target: the document URI or the
     * File. Callbacks are limited to every 150 ms. Header names and values come from resources;
     * the referer value is URL-encoded in a resource charset and skipped when skip_self_referer is
     * set. Only the File branch retries a failed build, after deleting files and breakpoints. A
     * second failure propagates to run's catch.
     */
    private DownloadTask makeTask() {
        if (documentFile != null) {
            DownloadTask.Builder builder = new DownloadTask.Builder(directLink,
                    documentFile.getUri())
                    .setMinIntervalMillisCallbackProcess(150);

            try {
                builder.addHeader(
                        ResourceStrings.get(context,2131952552),
                        ResourceStrings.get(context,2131951993));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The referer value is track.customReferer when set, and otherwise the download
                // link itself.
                if (!track.skip_self_referer) {
                    String referer = track.customReferer;
                    if (referer == null) {
                        referer = directLink;
                    }
                    builder.addHeader(
                            ResourceStrings.get(context,2131952011),
                            URLEncoder.encode(referer,
                                    ResourceStrings.get(context,2131952322)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The cookie header is added only when track.cookie3 is non-null.
            if (track.cookie3 != null) {
                try {
                    builder.addHeader(
                            ResourceStrings.get(context,2131951768),
                            track.cookie3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // backup_user_agent switches between two resource-defined values for the same header.
            if (track.backup_user_agent) {
                builder.addHeader(
                        ResourceStrings.get(context,2131952028),
                        ResourceStrings.get(context,2131952127));
            } else {
                builder.addHeader(
                        ResourceStrings.get(context,2131952028),
                        ResourceStrings.get(context,2131951943));
            }
            return builder.build();
        } else {
            DownloadTask.Builder builder = new DownloadTask.Builder(directLink,
                    file)
                    .setMinIntervalMillisCallbackProcess(150);
            try {
                builder.addHeader(
                        ResourceStrings.get(context,2131952552),
                        ResourceStrings.get(context,2131951993));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (!track.skip_self_referer) {
                    String referer = track.customReferer;
                    if (referer == null) {
                        referer = directLink;
                    }
                    builder.addHeader(
                            ResourceStrings.get(context,2131952011),
                            URLEncoder.encode(referer,
                                    ResourceStrings.get(context,2131952322)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (track.cookie3 != null) {
                try {
                    builder.addHeader(
                            ResourceStrings.get(context,2131951768),
                            track.cookie3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (track.backup_user_agent) {
                builder.addHeader(
                        ResourceStrings.get(context,2131952028),
                        ResourceStrings.get(context,2131952127));
            } else {
                builder.addHeader(
                        ResourceStrings.get(context,2131952028),
                        ResourceStrings.get(context,2131951943));
            }
            try {
                return builder.build();
            } catch (Exception ex) {
                ex.printStackTrace();
                // if we caught an exception, it's maybe there's something wrong with the file.
                deleteFiles();
                return builder.build();
            }
        }
    }

    /**
     * The system notification is updated at most once every 1000 ms and only when notifications
     * are enabled. The local broadcast with title, id, index, percentage and size text is sent on
     * every call, so in-app progress is not throttled by this method.
     */
    private void notifyDownloadProgress(NotificationCompat.Builder builder, int progress,
                                        MediaItem track, long total, String speed) {
        if (mNotifyManager.areNotificationsEnabled()) {
            // For example, callbacks at 0.15 s intervals lead to roughly one notification update
            // per second, and the callbacks in between only broadcast.
            if (System.currentTimeMillis() - lastNotificationSent > 1000) {
                lastNotificationSent = System.currentTimeMillis();
                builder.setProgress(100, progress, false)
                        .setContentText(
                                decimalFormat.format(total / (1024F * 1024F))
                                        + ResourceStrings.get(context,2131952119)+ speed + Globals.spaceString
                                        + ResourceStrings.get(context,2131952277) + progress
                                        + ResourceStrings.get(context,2131952129)
                                        + ResourceStrings.get(context,2131952486))
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(decimalFormat.format(total / (1024F * 1024F))
                                + ResourceStrings.get(context,2131952119)+ speed + Globals.spaceString
                                + ResourceStrings.get(context,2131952277) + progress
                                + ResourceStrings.get(context,2131952129)
                                + ResourceStrings.get(context,2131952486))).setPriority(Notification.PRIORITY_HIGH);
                // The sign of the id separates audio (positive) from video (negative)
                // notifications for the same track index.
                mNotifyManager.notify(mIsMp3 ? track.idx : -track.idx, builder.build());
            }
        }
        Intent progressIntent = new Intent(ResourceStrings.get(context,2131951872));
        progressIntent.putExtra(ResourceStrings.get(context,2131951777), track.title);
        progressIntent.putExtra(ResourceStrings.get(context,2131952321), track.id);
        progressIntent.putExtra(ResourceStrings.get(context,2131952060), track.idx);
        progressIntent.putExtra(ResourceStrings.get(context,2131952267), progress);
        progressIntent.putExtra(ResourceStrings.get(context,2131951882),
                decimalFormat.format((float) total / 1024f / 1024f)
                        +ResourceStrings.get(context,2131952119)+ speed);
        // The extra tells receivers whether the progress is for audio or video.
        progressIntent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_PROGRESS : DownloadService.SERVICE_DOWNLOAD_MP4_PROGRESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);

    }

    /**
     * Reports a failed or cancelled download. It sets the final exception, saves a
     * partial-download record for later resume, removes the progress notification, broadcasts the
     * failure, and starts DownloadService with the failed action. It acts only on the first call.
     */
    private void notifyDownloadCancelled(String exMessage) {

        if (isCancelNotificationSent) {
            return;
        }
        isCancelNotificationSent = true;
        // A user cancel, or a null message as sent for interrupts, becomes the generic resource
        // message. Otherwise the given message is used.
        if (isCancelled || exMessage == null) {
            setException(new Exception(ResourceStrings.get(context,2131952074)));
        } else {
            if (wasStucked) {
                // The download timed out.
                setException(new IOException(exMessage));
            } else {
                setException(new Exception(exMessage));
            }
        }
        // Locks on the shared Context object, so downloaders that share it save their records one
        // at a time.
        synchronized (context) {
            // The record holds the document URI or file path, the mode flag (1 for audio, 0 for
            // video), the total length, the bytes received, the link, and the high-resolution
            // thumbnail if it is non-empty. run's getLink/fillPathsAndRemove path reads such a
            // record back to resume.
            PathsDatabaseHelper.getInstance(context).saveItem(
                    track.id,
                    documentFile != null ? documentFile.getUri().toString()
                            : (file != null ? file.getAbsolutePath() : Globals.emptyString),
                    track.title,
                    mIsMp3 ? 1 : 0,
                    fileLength,
                    total,
                    directLink,
                    track.thumbnailLinkHigh != null && !track.thumbnailLinkHigh.isEmpty()
                            ? track.thumbnailLinkHigh : track.thumbnailLink);
        }
        if (mNotifyManager.areNotificationsEnabled()) {
            mNotifyManager.cancel(mIsMp3 ? track.idx : -track.idx);
        }
        Intent failureIntent = new Intent(ResourceStrings.get(context,2131951872));
        // The exception is copied onto the track before it is put into the intents, so receivers
        // see it with the description taken from its message.
        track.exception = exception;
        if (exception != null) {
            track.description = this.exception.getMessage();
        }
        failureIntent.putExtra(ResourceStrings.get(context,2131952192), track);
        failureIntent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_FAILED : DownloadService.SERVICE_DOWNLOAD_MP4_FAILED);
        failureIntent.putExtra(ResourceStrings.get(context,2131951776),
                track.description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(failureIntent);

        Intent conversionAndSave = new Intent(context, DownloadService.class);
        conversionAndSave.putExtra(ResourceStrings.get(context,2131952192), track);
        conversionAndSave.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_FAILED : DownloadService.SERVICE_DOWNLOAD_MP4_FAILED);

        // A failure to start the service is printed and ignored, so the broadcast above is then
        // the only failure signal.
        try {
            context.startService(conversionAndSave);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Broadcasts a stage of post-download processing. finished false marks intermediate steps with
     * a status text in the error extra; finished true ends the sequence, and an error message may
     * accompany it.
     */
    void notifyFileMoved(boolean finished, String error) {
        Intent intent = new Intent(ResourceStrings.get(context,2131951872));
        intent.putExtra(ResourceStrings.get(context,2131952192), track);
        intent.putExtra(ResourceStrings.get(context,2131952331), finished);
        intent.putExtra(ResourceStrings.get(context,2131951672), error);

        intent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_MOVED : DownloadService.SERVICE_DOWNLOAD_MP4_MOVED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Replaces the progress notification with one that opens the file. When the
     * Globals.isFavourite flag is set, the progress notification is removed and nothing is shown
     * instead.
     */
    private void notifyDownloadCompleted() {
        if (mNotifyManager.areNotificationsEnabled()) {
            mNotifyManager.cancel(mIsMp3 ? track.idx : -track.idx);

            if (!Globals.isFavourite) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ResourceStrings.get(context,2131951730))
                        .setContentTitle(track.title)
                        .setContentText(ResourceStrings.get(context,2131952152))
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(false)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(PendingIntent.getActivity(context, 0,
                                new Intent(), MusicApplication.getPendingIntentFlag(0)));
                // The view intent points at the document URI or at a URI for the plain file. It
                // carries FLAG_GRANT_READ_URI_PERMISSION so the opening app can read it, and
                // FLAG_ACTIVITY_NEW_TASK because it starts from a notification.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = documentFile != null ? documentFile.getUri()
                        : MusicApplication.GetUriForFile(context, file);
                if (mIsMp3) {
                    viewIntent.setDataAndType(uri, ResourceStrings.get(context,2131951793));
                } else {
                    viewIntent.setDataAndType(uri, ResourceStrings.get(context,2131951860));
                }
                builder.setContentIntent(PendingIntent.getActivity(context, 0, viewIntent, MusicApplication.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
                builder.setAutoCancel(true);
                mNotifyManager.notify(mIsMp3 ? track.idx : -track.idx, builder.build());
            }
        }

        // Set before the broadcast and the service start, so both receivers get the track with
        // deleting disabled.
        track.isDeleteDisabled = true;
        Intent completeIntent = new Intent(ResourceStrings.get(context,2131951872));
        completeIntent.putExtra(ResourceStrings.get(context,2131952192), track);
        completeIntent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_FINISHED : DownloadService.SERVICE_DOWNLOAD_MP4_FINISHED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);
        Intent conversionAndSave = new Intent(context, DownloadService.class);
        conversionAndSave.putExtra(ResourceStrings.get(context,2131952192), track);
        conversionAndSave.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_FINISHED : DownloadService.SERVICE_DOWNLOAD_MP4_FINISHED);
        try {
            context.startService(conversionAndSave);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Posts a queued notification under the same ±idx id, so later progress or completion
     * notifications replace it. It also broadcasts the plain download action for the mode.
     */
    private void notifyDownloadQueued() {

        if (mNotifyManager.areNotificationsEnabled()) {
            PendingIntent emPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(), MusicApplication.getPendingIntentFlag(0));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ResourceStrings.get(context,2131951730))
                    .setContentTitle(track.title)
                    .setContentText(ResourceStrings.get(context,2131951997))
                    .setContentIntent(emPendingIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(Notification.PRIORITY_HIGH);
            mNotifyManager.notify(mIsMp3 ? track.idx : -track.idx, mBuilder.build());
        }
        Intent queueIntent = new Intent(ResourceStrings.get(context,2131951872));
        queueIntent.putExtra(ResourceStrings.get(context,2131952192), track);
        queueIntent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3 : DownloadService.SERVICE_DOWNLOAD_MP4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(queueIntent);

    }

    /**
     * Same shape as notifyDownloadQueued, but it sends the started action. run calls it at start
     * and again before the fresh-download loop.
     */
    private void notifyDownloadPreparing() {

        if (mNotifyManager.areNotificationsEnabled()) {
            PendingIntent emPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(), MusicApplication.getPendingIntentFlag(0));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ResourceStrings.get(context,2131951730))
                    .setContentTitle(track.title)
                    .setContentText(ResourceStrings.get(context,2131951643))
                    .setContentIntent(emPendingIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(Notification.PRIORITY_HIGH);
            mNotifyManager.notify(mIsMp3 ? track.idx : -track.idx, mBuilder.build());
        }
        Intent queueIntent = new Intent(ResourceStrings.get(context,2131951872));
        queueIntent.putExtra(ResourceStrings.get(context,2131952192), track);
        queueIntent.putExtra(
                ResourceStrings.get(context,2131952545),
                mIsMp3 ? DownloadService.SERVICE_DOWNLOAD_MP3_STARTED : DownloadService.SERVICE_DOWNLOAD_MP4_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(queueIntent);
    }

    /**
     * Clears link, targets, counters and exception before a fresh download. mBuilder, sizeAsMb,
     * wasStucked, mimeTypeProblematic and isCancelNotificationSent are left as they are.
     */
    private void resetProps() {
        this.total = 0;
        this.lastOffset = 0;
        this.fileLength = 0;
        this.documentFile = null;
        this.file = null;
        this.directLink = null;
        setException(null);
    }

    /**
     * True after setCurrentThreadInterrupted or onCancelledManually, or when the thread's
     * interrupt flag is set. mCurrentThread must be non-null, which holds only while run is
     * executing.
     */
    private boolean isInterrupted() {
        return mCurrentThread.isInterrupted() || isCancelled;
    }

    private void setCurrentThread(Thread mCurrentThread) {
        this.mCurrentThread = mCurrentThread;
    }

    /**
     * Mirrors the value onto track.exception, so every intent that carries the track also carries
     * the latest failure.
     */
    private void setException(@Nullable Exception exception) {
        if (exception != null) {
            exception.printStackTrace();
        }
        this.exception = exception;
        this.track.exception = exception;
    }

    /**
     * Writes title, album, artist, optional cover and rating with jaudiotagger, commits them to
     * the file, stores the resulting bitrate on the track, and broadcasts it. The
     * TagOptionSingleton settings are process-wide and apply to every later jaudiotagger use.
     */
    private static void setTagsWithJaudio(Context context, File file, MediaItem track,
                                          Bitmap artwork, TrackInfo toretoTags) throws TagException,
            ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException,
            CannotWriteException {
        Tag tag;
        TagOptionSingleton.getInstance().setAndroid(true);
        TagOptionSingleton.getInstance().setId3v24UnicodeTextEncoding((byte) 2);
        TagOptionSingleton.getInstance().setId3v24DefaultTextEncoding((byte) 2);
        AudioFile f = AudioFileIO.read(file);
        // The existing tag is kept only when convertedWith is 0 and it is already an ID3v24Tag.
        // Any other case starts from an empty ID3v24Tag, so earlier frames are dropped.
        if (track.convertedWith == 0) {
            tag = f.getTag();
        } else {
            tag = new ID3v24Tag();
        }
        if (!(tag instanceof ID3v24Tag)) {
            tag = new ID3v24Tag();
        }
        // The bitmap is re-encoded as PNG at quality 100. The artwork object is created from the
        // file and then given these bytes and a resource MIME type, and any previous artwork is
        // removed first.
        if (artwork != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            artwork.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Artwork cover = ArtworkFactory.createArtworkFromFile(file);
            cover.setBinaryData(byteArray);
            cover.setMimeType(ResourceStrings.get(context,2131952569));
            tag.deleteArtworkField();
            tag.setField(cover);
        }


        String title;
        String album;
        String artist;


        // Looked-up tags are used only when TrackInfo reports them found. Otherwise title, album
        // and artist all become the track title.
        if (toretoTags != null && toretoTags.isFound()) {
            title = toretoTags.getTitle();
            album = toretoTags.getAlbum();
            artist = toretoTags.getArtist();
        } else {
            title = track.title;
            album = title;
            artist = title;
        }

        // Each text field is built as an explicit ID3v24 frame with encoding byte 2, the same
        // value set as the default above.
        FrameBodyTIT2 frameBodyTIT2 =
                new FrameBodyTIT2((byte) 2, title);
        ID3v24Frame frame = new ID3v24Frame(frameBodyTIT2.getIdentifier());
        frame.setBody(frameBodyTIT2);


        FrameBodyTALB frameBodyTALB =
                new FrameBodyTALB((byte) 2, album);
        ID3v24Frame frameAlbum = new ID3v24Frame(frameBodyTALB.getIdentifier());
        frameAlbum.setBody(frameBodyTALB);


        FrameBodyTPE1 frameBodyTPE1 =
                new FrameBodyTPE1((byte) 2, artist);
        ID3v24Frame frameArtist = new ID3v24Frame(frameBodyTPE1.getIdentifier());
        frameArtist.setBody(frameBodyTPE1);


        tag.setField(frame);
        tag.setField(frameAlbum);
        tag.setField(frameArtist);
        tag.setField(FieldKey.BPM, f.getAudioHeader().getBitRate());
        // Rating is scaled by 2.55, rounded and capped at 255. For example, 100 gives 255, 50
        // gives 128 (127.5 rounds up), and 0 or below writes no rating.
        if (track.rating > 0) {
            int trackrated = Math.round(track.rating * 2.55f);
            if (trackrated > 255) {
                trackrated = 255;
            }
            tag.setField(FieldKey.RATING, String.valueOf(trackrated));
        }

        // Nothing reaches the file before commit. The bitrate is read after commit from the same
        // AudioFile header.
        f.setTag(tag);
        f.commit();
        track.bitrate = (int) f.getAudioHeader().getBitRateAsNumber();

        Intent completeIntent = new Intent(ResourceStrings.get(context,2131951872));
        completeIntent.putExtra(ResourceStrings.get(context,2131952192), track);
        completeIntent.putExtra(
                ResourceStrings.get(context,2131952545),DownloadService.SERVICE_BITRATE_INFO);
        LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);

    }

    /**
     * Writes the same title, album, artist and cover choices through Mp4MetadataWriter, using the
     * file's absolute path. With no artwork the cover bytes are null.
     */
    private void setTagsWithMp4MetadataWriter(File file, MediaItem track, Bitmap artwork,
                                              TrackInfo toretoTags) throws IOException {


        byte[] byteArray = null;
        if (artwork != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            artwork.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }

        // The fallback matches setTagsWithJaudio: TrackInfo values when found, otherwise the track
        // title for all three fields.
        if (toretoTags != null && toretoTags.isFound()) {
            Mp4MetadataWriter composer = new Mp4MetadataWriter(context);
            composer.writeMetadata(file.getAbsolutePath(),
                    toretoTags.getTitle(), toretoTags.getAlbum(), toretoTags.getArtist(), byteArray, Globals.emptyString);

        } else {
            Mp4MetadataWriter composer = new Mp4MetadataWriter(context);
            composer.writeMetadata(file.getAbsolutePath(),
                    track.title, track.title, track.title, byteArray, Globals.emptyString);
        }

    }

    /**
     * Chooses a tag writer and then moves the file to its final place. Video, or an audio file
     * with the extension used for convertedWith 4, goes to Mp4MetadataWriter. Other audio goes to
     * jaudiotagger, and an InvalidAudioFrameException there falls back to Mp4MetadataWriter. Every
     * Exception and Error is printed, and the media scan in finally still runs.
     */
    private void setTagInfo(Context context, File file, MediaItem track, Bitmap artwork,
                            TrackInfo toretoTags, boolean isDocumentFile) {
        try {
            if ((!mIsMp3) || file.getName().endsWith(
                    ResourceStrings.get(context,2131952200))) {
                setTagsWithMp4MetadataWriter(file, track, artwork, toretoTags);
            } else {
                try {
                    setTagsWithJaudio(context, file, track, artwork, toretoTags);
                } catch (InvalidAudioFrameException ex) {
                    setTagsWithMp4MetadataWriter(file, track, artwork, toretoTags);
                }
            }
            // For a document target, tags were written into a local temporary copy, and these
            // bytes are copied over the document's URI in 50240-byte chunks. A null output stream
            // skips the copy silently.
            if (isDocumentFile) {
                try (OutputStream os = context.getContentResolver().openOutputStream(documentFile.getUri());
                     InputStream in = new FileInputStream(file)
                ) {
                    if (os != null) {
                        byte[] buffer = new byte[50240];
                        int read;
                        while (true) {
                            read = in.read(buffer);
                            if (read == -1) break;
                            os.write(buffer, 0, read);
                        }
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            // Under forced scoped storage, and only for a path MusicApplication treats as
            // internal, the file is copied into the MediaStore collection for the mode and the
            // local file is deleted.
            if (MusicApplication.isScopedStorageForced()
                    && MusicApplication.isPathInternal(context, file.getAbsolutePath())) {
                ContentResolver resolver = context.getApplicationContext().getContentResolver();
                Uri collection = MusicApplication.getMediastoreCollection(mIsMp3);
                ContentValues trackDetails = new ContentValues();
                trackDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, this.track.title);
                trackDetails.put(MediaStore.MediaColumns.MIME_TYPE,
                        mIsMp3 ? ResourceStrings.get(context,2131951793) :
                                ResourceStrings.get(context,2131951860));
                // IS_PENDING exists from API 29 (Q). Setting it to 0 leaves the new row visible at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    trackDetails.put(MediaStore.MediaColumns.IS_PENDING, 0);
                }
                // move the filename and put it in Scoped Storage
                Uri insertedUri = resolver.insert(collection, trackDetails);
                // A null insert result skips the copy and leaves the file where it is.
                if (insertedUri != null) {
                    try (ParcelFileDescriptor descriptor =
                                 context.getContentResolver().openFileDescriptor(insertedUri, "w", null)) {
                        if (descriptor != null) {

                            try (FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor())) {

                                try (FileInputStream fis = new FileInputStream(file)) {
                                    byte[] buf = new byte[10240];
                                    int len;
                                    while ((len = fis.read(buf)) > 0) {
                                        fos.write(buf, 0, len);
                                    }
                                    // Only after the full copy is the local file deleted and the
                                    // track and database switched to the MediaStore URI.
                                    // isVideoItem is set from the mode.
                                    file.delete();
                                    track.isVideoItem = !mIsMp3;
                                    if (mIsMp3) {
                                        track.filePath = insertedUri.toString();
                                    } else {
                                        track.filePathVideo = insertedUri.toString();
                                    }
                                    PathsDatabaseHelper db = PathsDatabaseHelper.getInstance(context);
                                    db.setFilePath(track, insertedUri.toString());
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        } finally {
            // The scan runs even after a failure, so whatever file exists at this path is still
            // indexed.
            new FileMediaScanner(context.getApplicationContext(),
                    file);
        }

    }

    /**
     * Picasso target for the cover image. Its callbacks start a new thread for tag writing, which
     * touches files and the network-free tag writers off the main thread. It holds the file to
     * tag, the looked-up tags, and the temporary copy (non-null only for a document target), which
     * is deleted afterwards. Picasso holds a Target only weakly, so setTags also keeps it in
     * DownloadService.targetArrayList until writing ends.
     */
    final class ArtworkTarget implements Target {

        private final File audioFile;
        private final TrackInfo tags;
        private final File tempFile;

        ArtworkTarget(File audioFile, TrackInfo tags, File tempFile) {
            this.audioFile = audioFile;
            this.tags = tags;
            this.tempFile = tempFile;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            new Thread(() -> writeTagsWithArtwork(audioFile, bitmap, tags, tempFile)).start();

        }

        private void writeTagsWithArtwork(File target, final Bitmap bitmap, final TrackInfo metadata, final File temp) {

            try {

                // A non-null temp means the tagged copy must be copied back to the document URI,
                // so setTagInfo receives true for its document flag.
                setTagInfo(context, target, track, bitmap, metadata, temp != null);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (temp != null && temp.exists()) {
                    try {
                        temp.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // track.bitrate is assigned in this class only by setTagsWithJaudio. A value of 0
                // or less attaches a resource message to the finished event.
                notifyFileMoved(true, track.bitrate <= 0
                        ? ResourceStrings.get(context,2131952152) : null);
            }
            // Removing the registry entry releases the strong reference to this target once the
            // work is done, whether writing succeeded or failed.
            DownloadService.targetArrayList.remove(
                    Integer.valueOf(downloadId));

        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // When the image fails, tags are still written, without artwork, by the same flow.
            new Thread(() -> writeTagsWithoutArtwork(audioFile, tags, tempFile)).start();
            e.printStackTrace();
        }

        private void writeTagsWithoutArtwork(File target, final TrackInfo metadata, final File temp) {

            try {
                setTagInfo(context, target, track, null, metadata, temp != null);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (temp != null && temp.exists()) {
                    try {
                        temp.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                notifyFileMoved(true, track.bitrate <= 0
                        ? ResourceStrings.get(context,2131952152) : null);
            }
            DownloadService.targetArrayList.remove(
                    Integer.valueOf(downloadId));

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

    }

    /**
     * Writes tags after a successful download. A non-null renamed is a temporary local copy of a
     * document target, which is tagged and then copied back and deleted. A null renamed tags the
     * field file directly. It sends two intermediate moved events, then one finished event: from
     * the artwork target later when a thumbnail is loaded, or before returning otherwise.
     */
    private void setTags(File renamed) {
        try {
            File targetFile = renamed != null ? renamed : file;
            // Artwork is fetched only when the tag option is on and at least one thumbnail link is
            // non-empty. Otherwise tags are written synchronously without a cover.
            if (MusicApplication.getOptionAddID3Tags(context)
                    && (StringUtils.isNotEmpty(track.thumbnailLink)
                    || StringUtils.isNotEmpty(track.thumbnailLinkHigh))) {
                notifyFileMoved(false,
                        ResourceStrings.get(context,2131952332));
                final TrackInfo tags = new TrackInfo(
                        track.title, track.channelTitle);
                notifyFileMoved(false,
                        ResourceStrings.get(context,2131951907));
                if (mIsMp3) {
                    // In audio mode the high-resolution link is replaced by a sized URL from
                    // TrackInfo: 300 on mobile data when the HD-on-mobile option is off, and 1000
                    // otherwise, including on Wi-Fi or with no connection.
                    track.thumbnailLinkHigh = tags.getSizedUrl(isMobile(context) && !MusicApplication.getOptionHDMobileData(context) ? 300 : 1000);
                }
                // The condition holds exactly when thumbnailLinkHigh is empty. Only then is a URL
                // formatted from a resource pattern and the track id, and it is kept only if
                // HttpHelper.isNotNotFound accepts it.
                if (!StringUtils.isNotEmpty(track.thumbnailLinkHigh) && (StringUtils.isEmpty(track.thumbnailLinkHigh)
                        || (StringUtils.isNotEmpty(track.thumbnailLinkHigh)
                        && !track.thumbnailLinkHigh.contains(ResourceStrings.get(context,2131952193))))) {
                    String th = String.format(ResourceStrings.get(context,2131952566), track.id);
                    if (HttpHelper.isNotNotFound(th)) {
                        track.thumbnailLinkHigh = th;
                    }
                }
                final Target target = new ArtworkTarget(targetFile, tags, renamed);
                final Handler handler = new Handler(Looper.getMainLooper());
                // Registration and the Picasso load are posted to the main looper, because
                // Picasso's into must be called on the main thread. The high-resolution link is
                // preferred over the normal one.
                handler.post(() -> {
                            DownloadService.targetArrayList.put(downloadId, target);
                            Picasso.get().load(StringUtils.isEmpty(track.thumbnailLinkHigh) ? track.thumbnailLink
                                    : track.thumbnailLinkHigh).into(target);
                        }
                );

            } else {
                notifyFileMoved(false,
                        ResourceStrings.get(context,2131952332));
                final TrackInfo tags = new TrackInfo(track.title,
                        track.channelTitle);
                notifyFileMoved(false,
                        ResourceStrings.get(context,2131951907));
                try {
                    setTagInfo(context, targetFile, track, null, tags, renamed != null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The temporary copy is deleted even if tagging failed. The finished event
                    // follows, with a message when no bitrate was found.
                    if (renamed != null && renamed.exists()) {
                        try {
                            renamed.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    notifyFileMoved(true, track.bitrate <= 0
                            ? ResourceStrings.get(context,2131952152)
                            : null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an unexpected failure the plain file is still handed to the media scanner.
            new FileMediaScanner(context, file);
        } catch (Error er) {
            er.printStackTrace();
            new FileMediaScanner(context, file);
        }

    }

    /**
     * True only when the active network is of type Wi-Fi. A missing connectivity service, no
     * active network, or any exception all give false.
     */
    static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return (activeNetwork != null
                        && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Same checks as isWifi, but for the mobile type. run treats both being false as having no
     * connection.
     */
    static boolean isMobile(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return (activeNetwork != null
                        && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Ends in exactly one of onDownloadSuccessful or notifyDownloadCancelled, unless
     * onDownloadSuccessful itself throws, in which case the catch reports failure. The finally
     * block always persists breakpoint data when needed and detaches the thread.
     */
    @Override
    public void run() {
        // Recorded so that isInterrupted and setCurrentThreadInterrupted can reach this thread
        // during the download.
        setCurrentThread(Thread.currentThread());
        decimalFormat = new DecimalFormat(
                ResourceStrings.get(context,2131952070));
        notifyDownloadPreparing();
        try {
            trackConverter = new SongConverter(track, context, mIsMp3);
            // getLink may return an item from an earlier attempt. fillPathsAndRemove fills its
            // stored paths and removes its record, so a resume is tried at most once per saved
            // record.
            MediaItem convertible = trackConverter.getLink();

            if (!AppSettings.getInstance(context).debugEnabled) {

                if (convertible != null) {
                    PathsDatabaseHelper.getInstance(context).fillPathsAndRemove(convertible);
                    // A resume needs a stored link and a positive chunk. The link is read from
                    // directLinkToMp3 in both modes, and the file must have a stored path for the
                    // current mode.
                    if (StringUtils.isNotEmpty(convertible.directLinkToMp3) && convertible.chunk > 0) {
                        directLink = convertible.directLinkToMp3;
                        if (mIsMp3 && StringUtils.isNotEmpty(convertible.filePath)) {
                            if (convertible.filePath.startsWith(
                                    ResourceStrings.get(context,2131951782))) {
                                documentFile = DocumentFile.fromSingleUri(context,
                                        Uri.parse(convertible.filePath));
                            }
                            file = new File(convertible.filePath);
                            track.filePath = convertible.filePath;
                        } else if (!mIsMp3 && StringUtils.isNotEmpty(convertible.filePathVideo)) {
                            if (convertible.filePathVideo.startsWith(
                                    ResourceStrings.get(context,2131951782))) {
                                documentFile = DocumentFile.fromSingleUri(context,
                                        Uri.parse(convertible.filePathVideo));
                            }
                            file = new File(convertible.filePathVideo);
                            track.filePathVideo = convertible.filePathVideo;
                        }
                        if (file != null) {
                            // Counters are seeded from the saved record: total from the chunk,
                            // fileLength from the stored size.
                            total = convertible.chunk;
                            fileLength = convertible.filesize;
                            enqueueAndWaitForFinishOrCancelOrInterruptOrError();
                            if (exception != null) {
                                exception.printStackTrace();
                            }
                            // After a resume attempt, success, a cancel, an interrupt, no
                            // connectivity, or an IOException or ExtractionException end the run.
                            // A zero-byte Server/Protocol/SSL failure, or any other exception,
                            // deletes the partial data and continues to a fresh download below.
                            if (!isCancelled && exception == null) {
                                onDownloadSuccessful();
                                return;
                            } else if (isCancelled) {
                                notifyDownloadCancelled(null);
                                return;
                            } else if (exception.getClass() == InterruptedException.class ||
                                    exception.getClass() == InterruptedIOException.class) {
                                notifyDownloadCancelled(null);
                                return;
                            } else if (!isWifi(context) && !isMobile(context)) {
                                notifyDownloadCancelled(ResourceStrings.get(context,2131952352) +
                                        ResourceStrings.get(context,2131952320)
                                        + Globals.spaceString
                                        + ResourceStrings.get(context,2131951871));
                                return;
                            } else if (lastOffset == 0
                                    && (exception instanceof ServerCanceledException
                                    || exception instanceof ProtocolException
                                    || exception instanceof SSLException)) {
                                deleteFiles();
                            } else if (exception instanceof IOException || exception instanceof ExtractionException) {
                                notifyDownloadCancelled(ResourceStrings.get(context,2131952352) + ResourceStrings.get(context,2131952320)
                                        + Globals.spaceString
                                        + exception.getClass().getSimpleName());
                                return;
                            } else {
                                if (mimeTypeProblematic) {
                                    mimeTypeProblematic = false;
                                    directLink = null;
                                }
                                deleteFiles();
                            }
                        }
                    }
                }
                // Resume state is cleared only if a saved record was found, so the fresh loop
                // starts with no link, no targets and zero counters.
                if (convertible != null) {
                    resetProps();
                }
                notifyDownloadPreparing();

                // The retry loop has no attempt counter. It ends only through a return or a thrown
                // exception, and it keeps retrying while attempts fail before any byte arrives.
                while (true) {
                    if (isInterrupted()) {
                        setException(new InterruptedException());
                    }
                    try {
                        if (mIsMp3) {
                            // When a converter is forced and differs from the one used last, the
                            // cached audio link is dropped so that convert produces a link from
                            // the forced converter.
                            if (track.forcedConverter >= 0 && track.convertedWith != track.forcedConverter) {
                                track.directLinkToMp3 = null;
                            }
                            if (StringUtils.isEmpty(directLink)) {
                                trackConverter.convert(false);
                                directLink = track.directLinkToMp3;

                            } else {
                                directLink = track.directLinkToMp3;
                            }
                            // Audio mode may reuse and empty the previous attempt's file here,
                            // through the extension check in getFileForNewDownload.
                            file = getFileForNewDownload(track, false);
                        } else {
                            if (StringUtils.isEmpty(directLink)) {
                                trackConverter.convertMp4(track.forcedQuality,
                                        isWifi(context), isMobile(context));
                                directLink = track.directLinkToMp4;
                            } else {
                                directLink = track.directLinkToMp4;
                            }
                            file = getFileForNewDownload(track, false);
                        }
                    } catch (AppException | ExtractionException | InterruptedException | InterruptedIOException ex) {
                        setException(ex);
                        notifyDownloadCancelled(ex.getMessage());
                        return;
                    }


                    enqueueAndWaitForFinishOrCancelOrInterruptOrError();
                    if (exception != null) {
                        exception.printStackTrace();
                    }

                    // Outcomes in order: success, user cancel, any failure with a forced
                    // converter, interrupt, non-IO failure (a type mismatch retries with a new
                    // link; otherwise it fails if bytes arrived, or retries), then IO or
                    // extraction failure (it fails if bytes arrived, or retries). For example, a
                    // stall reported by checkStucked before any byte is an IOException with
                    // lastOffset 0, so it retries.
                    if (!isCancelled && exception == null) {
                        onDownloadSuccessful();
                        return;
                    } else if (isCancelled) {
                        notifyDownloadCancelled(null);
                        return;
                    } else if (track.forcedConverter >= 0) {
                        notifyDownloadCancelled(exception.getMessage());
                        return;
                    } else if (exception.getClass() == InterruptedException.class ||
                            exception.getClass() == InterruptedIOException.class) {
                        notifyDownloadCancelled(null);
                        return;
                    } else if (!(exception instanceof IOException) &&
                            !(exception instanceof ExtractionException)) {
                        if (mimeTypeProblematic) {
                            mimeTypeProblematic = false;
                            directLink = null;
                            continue;
                        }

                        if (lastOffset > 0) {
                            notifyDownloadCancelled(exception.getMessage());
                            return;
                        }
                        directLink = null;

                    } else if (lastOffset > 0) {
                        notifyDownloadCancelled(ResourceStrings.get(context,2131952352) + ResourceStrings.get(context,2131952320)
                                + Globals.spaceString
                                + exception.getClass().getSimpleName());
                        directLink = null;
                        return;
                    } else {
                        directLink = null;
                    }
                }
            }
            // Debug mode: download the known link straight into its file.
            directLink = track.directLinkToMp3;
            file = getFileForNewDownload(track, true);
            enqueueAndWaitForFinishOrCancelOrInterruptOrError();
            if (!isCancelled && exception == null) {
                onDownloadSuccessful();
            } else {
                notifyDownloadCancelled(exception != null ? exception.getMessage() : null);
            }

        } catch (Exception ex) {
            setException(ex);
            notifyDownloadCancelled(ex.getMessage());
        } finally {
            // Runs on every exit, so a breakpoint captured before a later failure is still stored.
            // The thread is then detached from this instance.
            makeSureBreakpointAddedSql();
            setCurrentThread(null);
        }

    }

    /**
     * Acts only when the run ended with an exception and a completed attempt left breakpointInfo.
     * If insert throws and a total length is known, the existing row is updated instead.
     */
    private void makeSureBreakpointAddedSql() {
        if (this.exception != null && breakpointInfo != null) {
            // Persist the breakpoint so the download can be resumed later.
            BreakpointSQLiteHelper helper = new BreakpointSQLiteHelper(context);
            try {
                helper.insert(breakpointInfo);
            } catch (Exception | Error ex) {
                ex.printStackTrace();
                if (breakpointInfo.getTotalLength() > 0) {
                    try {
                        helper.updateInfo(breakpointInfo);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Records the converter as successful, saves the final path, then tags the file. Plain files
     * are tagged in place. Documents under the size limit are copied to a temp file first, because
     * tag writing needs a local File. Larger documents skip tagging and only send a finished event
     * with a resource message.
     */
    private void onDownloadSuccessful() {

        // Converter indices are added to succeedWithConverter without duplicates before the list
        // is saved to preferences.
        if (!track.succeedWithConverter.contains(track.convertedWith)) {
            track.succeedWithConverter.add(track.convertedWith);
        }
        track.pushConvertionsInfoIntoPref(context);
        if (mIsMp3) {
            PathsDatabaseHelper.getInstance(context).saveAudioPath(
                    track.id,
                    documentFile != null
                            ? documentFile.getUri().toString()
                            : file.getAbsolutePath(),
                    track.title);
        } else {
            PathsDatabaseHelper.getInstance(context).saveVideoPath(
                    track.id,
                    documentFile != null
                            ? documentFile.getUri().toString()
                            : file.getAbsolutePath(),
                    track.title);
        }

        if (documentFile == null) {
            setTags(null);
        } else if ((mIsMp3 && fileLength < 20000000)
                || (!mIsMp3 && fileLength < 40000000)) {
            FileOutputStream os = null;
            InputStream in = null;

            try {
                // The temp suffix is a resource prefix plus an extension: one for audio with
                // convertedWith 4 or 1, another for other audio, and a third for video. setTagInfo
                // chooses its writer by matching this name.
                File file = File.createTempFile(String.valueOf(System.nanoTime()),
                        ResourceStrings.get(context,2131951899)
                                + (mIsMp3 ? (track.convertedWith == 4 ||
                                track.convertedWith == 1 ?
                                ResourceStrings.get(context,2131952200) :
                                (mIsMp3
                                        ? ResourceStrings.get(context,2131952100)
                                        : ResourceStrings.get(context,2131952450))) :
                                (mIsMp3
                                        ? ResourceStrings.get(context,2131952100)
                                        : ResourceStrings.get(context,2131952450))));
                in = context.getContentResolver().openInputStream(documentFile.getUri());
                if (in != null) {
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[10240];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }

                    // Both streams are closed and nulled before tagging, so the finally block does
                    // not close them again and the temp file is complete when setTags reads it.
                    in.close();
                    os.close();
                    in = null;
                    os = null;
                    setTags(file);

                }
            } catch (Exception | Error ex1) {
                ex1.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex3) {
                        ex3.printStackTrace();
                    }
                }
            }
        } else {
            notifyFileMoved(true,
                    ResourceStrings.get(context,2131952152));
        }
    }

    /**
     * Cancels a running task when no callback has arrived for more than 60,000 ms. For example, a
     * last callback at 0 s and a check at 61 s cancel it, while a check at 59 s does nothing. The
     * IOException set here survives taskEnd's CANCELED branch because an exception is already
     * present.
     */
    void checkStucked() {
        if (System.currentTimeMillis() - lastProgressAt > 60000
                && isTaskRunning && task != null) {
            setException(new IOException(
                    ResourceStrings.get(context,2131952517)
                            + ResourceStrings.get(context,2131952320)
                            + Globals.spaceString
                            + ResourceStrings.get(context,2131951859)));
            wasStucked = true;
            task.cancel();
        }
    }

    /**
     * Sets the cancel flag and interrupts run's thread, but does not cancel the running task. run
     * acts on isCancelled once the current attempt has ended.
     */
    void setCurrentThreadInterrupted() {
        isCancelled = true;
        if (mCurrentThread != null) {
            mCurrentThread.interrupt();
        }
    }

    /**
     * Reports the cancellation right away. The isCancelNotificationSent guard then turns run's own
     * later cancel report into a no-op.
     */
    void onCancelledManually() {
        isCancelled = true;
        notifyDownloadCancelled(null);
    }

    /**
     * Shows the queued state. The actual work starts only when run is executed.
     */
    void onQueued() {
        notifyDownloadQueued();
    }
}
