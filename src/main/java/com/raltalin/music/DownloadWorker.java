/*
 * Downloads the audio or video file of one DownloadItem on the calling thread. It resumes a stored
 * partial download when a saved record allows it, and otherwise resolves a fresh link and retries.
 * run() drives the work: LinkResolver supplies the link, prepareFile picks the target, and
 * runDownload builds an OkDownload task whose listener fills the size, progress, breakpoint and
 * error fields while run() polls the done flag. A finished file goes through onDownloadSuccess,
 * applyMetadata and saveToMediaStore for tagging and MediaStore publication, while failures and
 * stops go through finish, which stores the partial state once. Progress and results leave as
 * local broadcasts carrying numeric event codes, some also as DownloadService intents.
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
import java.net.URLEncoder;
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
 * Holds per-download state in plain fields shared by run() and the task listener's callbacks.
 * Other code can steer a running worker through cancel, requestCancel and checkStalled.
 */
public class DownloadWorker implements Runnable {
     /**
      * This worker writes sizes, paths, exception, description, bitrate and flags onto the item,
      * and each broadcast sends the item as it stands at that moment.
      */
     public final DownloadItem item;
     /**
      * Chooses the file extension, the MIME type, the database call, the sign of the notification
      * id and which code of each event pair is sent.
      */
     private final boolean isAudio;
     private final Context context;
     private final NotificationManagerCompat notificationManager;
     final int index;
     /**
      * Stays -1 until runDownload stores its task's id. cleanupPartialDownload and the thumbnail
      * target map use whatever value is current at call time.
      */
     int taskId = -1;
     /**
      * The local target, set by prepareFile or the resume path. When documentFile is also set,
      * reported paths use the document URI instead.
      */
     private File file;
     /**
      * Non-null only when the storage folder or a resumed path is a content URI. buildTask then
      * writes to this URI, and onDownloadSuccess copies from it into a temp file for tagging.
      */
     private DocumentFile documentFile = null;
     /**
      * The expected size in bytes, taken from the listener or a resumed record. It is the divisor
      * of the progress percentage and picks the tagging path in onDownloadSuccess.
      */
     private long totalSize = 0;
     /**
      * The offset seen by the last progress callback. It is used for the speed delta and the
      * completed-through-socket-error check, and by run() to tell failures after some data from
      * failures before any.
      */
     private long downloadedBytes = 0;
     /**
      * The offset shown in progress and saved by finish as the partial chunk. The resume path
      * seeds it from the stored record.
      */
     private long currentBytes = 0;
     private DownloadTask task;
     private String url = null;
     private NotificationCompat.Builder notificationBuilder = null;
     /**
      * A null value after runDownload means success to run(). It is always written through
      * setError, so item.exception matches it.
      */
     private Exception error = null;
     private Thread thread;
     /**
      * Set only by checkStalled. It makes finish wrap its message in an IOException rather than a
      * plain Exception.
      */
     private boolean cancelledByTimeout = false;
     /**
      * Decided by the response-header callback. When true, a CANCELED end returns quietly and
      * run() drops url, so the next pass resolves a new link.
      */
     private boolean useFallbackUrl = false;
     private LinkResolver resolver;
     /**
      * Set by cancel and requestCancel. It is checked after each runDownload and by isCancelled
      * inside the progress callback.
      */
     private boolean cancelled = false;
     /**
      * The time of the last progress notification, used to throttle updateProgress to one
      * notification per second.
      */
     private long lastNotifyTime = 0;
     /**
      * Cleared at the start and end of a task, then set from task.t() on completion.
      * saveBreakpoint stores it only if an error is also present.
      */
     private BreakpointInfo breakpoint = null;
     private String sizeText;
     /**
      * True between the start and end callbacks. checkStalled does nothing while it is false, so
      * time spent resolving links never counts as a stall.
      */
     private boolean downloading = false;
     /**
      * Makes finish run once; later calls from cancel, the listener or run() return straight away.
      */
     private boolean finished = false;
     /**
      * Refreshed by every callback and at each runDownload; checkStalled measures idle time from
      * it.
      */
     private long lastActivityTime = System.currentTimeMillis();
     /**
      * Static, so all workers share one instance, and each run() replaces it with a new
      * DecimalFormat built from R.string.percentage_format.
      */
     private static DecimalFormat numberFormat;
     /**
      * Starts true and is set false by runDownload just before the listener is attached. The end
      * callback sets it back to true to release runDownload's polling loop.
      */
     private boolean done = true;
     /**
      * Accumulates the byte deltas fed by the progress callback across all attempts of this
      * worker. Its d() value is reported to the resolver after an audio completion.
      */
     private final SpeedCalculator speedCalculator = new SpeedCalculator();

     /**
 * Initializes a new DownloadWorker.
     *
     * @param item: The item to download
     * @param isAudio: Whether the audio or the video is downloaded
     * @param context: The Context value
     * @param index: The index value
     */
     DownloadWorker(DownloadItem item, boolean isAudio, Context context, int index) {
        this.item = item;
        this.isAudio = isAudio;
        this.context = context;
        // Every notify and cancel goes through this manager with id item.idx for audio and
        // -item.idx for video. This keeps separate notifications for the audio and video downloads
        // of one item.
        this.notificationManager = NotificationManagerCompat.from(context);
        this.index = index;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // OKDOWNLOAD INTEGRATION
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Deletes a file.
     *
     * @param path: A content URI or a file path
     *
     * @return true if the file was deleted
     */
     private boolean deleteFile(String path) {
        // Returns false for a null path, a missing file or any exception, which is only logged. It
        // returns true only when the delete call itself succeeds.
        if (path != null) {
            try {
                // A path starting with R.string.uri_content is handled as a single-document
                // content URI; anything else is handled as a plain filesystem path.
                if (path.startsWith(ResourceStrings.getString(context, R.string.uri_content))) {
                    DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(path));
                    if (file != null && file.exists()) {
                        return file.delete();
                    }
                } else {
                    File file = new File(path);
                    if (file.exists()) {
                        return file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
 * Removes partial download.
     */
     private void cleanupPartialDownload() {
        // Remove from OkDownload cache
        OkDownload.l().a().remove(this.taskId);
        // Remove breakpoint from SQLite store
        BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(context);
        // Both store calls and the cache removal above use the taskId current at call time. That
        // is -1 before any task was built, and otherwise the id of the last built task.
        store.i(this.taskId);
        store.e();
        // Delete the partial file
        if (documentFile != null && documentFile.exists()) {
            try { documentFile.delete(); } catch (Exception e) { e.printStackTrace(); }
        }
        // Both targets are checked, since the resume path can set documentFile and file from the
        // same stored string; deletion errors are only logged.
        if (file != null && file.exists()) {
            try {
                file.delete();
                OkDownload.l().a().remove(this.taskId);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
 * Runs the download and blocks until it ends.
     */
    private void runDownload() {
        // Clears the previous attempt's error so that, once this method returns, a null error
        // means this attempt succeeded.
        setError(null);
        // buildTask reads url and documentFile or file, so callers set those first.
        task = buildTask();
        // Must be false before the listener is attached. The field starts true, and leaving it
        // true would let the polling loop below return at once.
        done = false;
        // Resets the idle clock so checkStalled does not count time spent resolving the link or
        // waiting between attempts.
        lastActivityTime = System.currentTimeMillis();

        // Kept in taskId for cleanupPartialDownload, loadThumbnail and the thumbnail target map.
        taskId = task.g();

        // The listener's callbacks write the size, progress, error, breakpoint and done fields
        // that this method and run() read after the polling loop ends.
        task.o(new DownloadListener4WithSpeed() {
            @Override
            public void n(@NonNull DownloadTask task, @NonNull BreakpointInfo info,
                          boolean fromBreak, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                // Copies info.j() into totalSize and item.filesize; the progress percentage and
                // size text divide by this value later.
                totalSize = info.j();
                item.filesize = totalSize;
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void g(@NonNull DownloadTask task) {
                // Marks the task active for checkStalled and drops any breakpoint left from an
                // earlier attempt.
                downloading = true;
                lastActivityTime = System.currentTimeMillis();
                breakpoint = null;
            }

            @Override
            public void j(@NonNull DownloadTask task, long currentOffset,
                          @NonNull SpeedCalculator speedCalculatorLocal) {
                // After cancellation, progress stops updating, so updateProgress cannot post a
                // notification again after finish has cancelled it.
                if (isCancelled()) return;
                
                currentBytes = currentOffset;
                // Feeds the speed calculator the bytes gained since the last callback. With
                // downloadedBytes at 1,000,000 and currentOffset at 1,250,000, it receives
                // 250,000.
                speedCalculator.a(currentOffset - downloadedBytes);
                downloadedBytes = currentOffset;
                lastActivityTime = System.currentTimeMillis();

                // The notification builder is made on the first progress callback, when totalSize
                // is known. For example, 5,242,880 bytes becomes 5 in numberFormat's pattern
                // followed by R.string.megabytes, which is also stored in item.size.
                if (notificationBuilder == null) {
                    sizeText = numberFormat.format(totalSize / 1024f / 1024f) +
                            ResourceStrings.getString(context, R.string.megabytes);
                    item.size = sizeText;
                    notificationBuilder = new NotificationCompat.Builder(
                            context, ResourceStrings.getString(context, R.string.non_playable_downloads))
                            .setContentTitle(item.title)
                            .setContentText("0" +
                                    ResourceStrings.getString(context, R.string.empty_space) + sizeText)
                            .setProgress(100, 0, true)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("0" + ResourceStrings.getString(context, R.string.empty_space)
                                            + sizeText))
                            .setContentIntent(PendingIntent.getActivity(
                                    context, 0, new Intent(),
                                    AppUtils.addTranslucentNavigationFlag(0)));
                }

                // The percentage is the byte ratio times 100, truncated to int: 2,621,440 of
                // 5,242,880 gives 50. With totalSize 0, the double division gives Infinity, cast
                // to Integer.MAX_VALUE, or NaN for 0 of 0, cast to 0.
                updateProgress(notificationBuilder,
                        (int)(((double) currentBytes / totalSize) * 100),
                        item,
                        currentBytes,
                        sizeText + AppGlobals.newlineText + speedCalculatorLocal.h()
                );
            }

            @Override
            public void c(@NonNull DownloadTask task, int blockIndex,
                          BlockInfo info, @NonNull SpeedCalculator speedCalculatorLocal) {
                // not used
            }

            @Override
            public void s(@NonNull DownloadTask task, int blockIndex, long cumulativeOffset,
                          @NonNull SpeedCalculator speedCalculatorLocal) {
                // not used
            }

            @Override
            public void a(@NonNull DownloadTask task, @NonNull EndCause cause,
                          @Nullable Exception realCause,
                          @NonNull SpeedCalculator speedCalculatorLocal) {
                // Ending clears downloading so checkStalled stops watching, and drops the
                // breakpoint before it may be taken again below.
                downloading = false;
                lastActivityTime = System.currentTimeMillis();
                breakpoint = null;

                // An ERROR end caused by a SocketException still counts as complete when every
                // expected byte arrived, for example 5,242,880 of 5,242,880.
                boolean completedThroughSocketException = cause.equals(EndCause.ERROR)
                        && realCause instanceof SocketException
                        && downloadedBytes == totalSize;

                if (cause.equals(EndCause.COMPLETED) || completedThroughSocketException) {
                    // A completion with no bytes is turned into an error, so run() handles it as a
                    // failed attempt rather than calling onDownloadSuccess.
                    if (downloadedBytes == 0) {
                        setError(new IOException(ResourceStrings.getString(context, R.string.no_bytes_downloaded)));
                        done = true;
                        return;
                    }
                    // Kept for saveBreakpoint, which stores it only when an error is still present
                    // once run() ends.
                    breakpoint = task.t();
                    notifyComplete();
                    // Reports speedCalculator.d() truncated to int and divided by 1024 with
                    // integer division, so 204,800 becomes 200. This happens only for audio with a
                    // converter index of zero or more and a started resolver.
                    if (isAudio && item.convertedWith >= 0 && resolver.isStarted()) {
                        resolver.reportProgress(item.convertedWith,
                                Math.round((int) speedCalculator.d())
                                        / 1024);
                    }
                } else if (cause.equals(EndCause.CANCELED)) {
                    // The header callback already set its own error before cancelling this task.
                    // So this end just releases the polling loop and leaves that error for run()
                    // to retry on.
                    if (useFallbackUrl) {
                        done = true;
                        return;
                    }
                    // An error already set here, such as the stall message from checkStalled, wins
                    // over the library's cause. With neither, finish gets null and records an
                    // intentional stop.
                    String errorText = null;
                    if (error != null) {
                        errorText = error.getMessage();
                    } else if (realCause != null) {
                        errorText = realCause.getMessage();
                    }
                    finish(errorText);
                    // The task's breakpoint info, when present, is written to a fresh
                    // BreakpointSQLiteHelper under the task's id. Write failures are only logged,
                    // and the end still completes.
                    int breakId = task.g();
                    BreakpointInfo breakInfo = task.t();
                    if (breakInfo != null) {
                        try {
                            BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(context);
                            store.i(breakId);
                            store.a(breakInfo);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                    done = true;
                    return;
                } else if (cause.equals(EndCause.ERROR) && realCause != null) {
                    setError(realCause);
                } else {
                    // Every other ending leaves error non-null, so run() treats the attempt as
                    // failed. A missing cause is replaced by an IOException named after the
                    // EndCause.
                    setError(realCause != null ? realCause : new IOException(cause.name()));
                }

                done = true;
            }

            @Override
            public void q(@NonNull DownloadTask task, int blockIndex,
                          int responseCode,
                          @NonNull Map<String, List<String>> responseHeaders) {
                // Decides per response whether the source is acceptable. With no referer header,
                // useFallbackUrl becomes true. Otherwise the first referer must start with
                // R.string.mp3download for audio or R.string.yt5sgeturl for video, and an exact
                // match with any of the four x_cdn_lambda strings accepts it regardless.
                lastActivityTime = System.currentTimeMillis();
                useFallbackUrl = false;
                List<String> refereList = responseHeaders.get(
                        ResourceStrings.getString(context, R.string.referer));
                if (refereList != null && refereList.size() > 0) {
                    String referer = refereList.get(0);
                    if (isAudio && !referer.startsWith(ResourceStrings.getString(context, R.string.mp3download))) {
                        useFallbackUrl = true;
                    } else if (!isAudio && !referer.startsWith(ResourceStrings.getString(context, R.string.yt5sgeturl))) {
                        useFallbackUrl = true;
                    }
                    if (referer.equals(ResourceStrings.getString(context, R.string.x_cdn_lambda_ytmp3))
                            || referer.equals(ResourceStrings.getString(context, R.string.x_cdn_lambda_y2mate))
                            || referer.equals(ResourceStrings.getString(context, R.string.x_cdn_lambda_ssyoutube))
                            || referer.equals(ResourceStrings.getString(context, R.string.x_cdn_lambda_frym))) {
                        useFallbackUrl = false;
                    }
                } else {
                    useFallbackUrl = true;
                }
                // The error is set before task.m() so that, if the task then ends as CANCELED, the
                // end callback's useFallbackUrl branch returns with this error already in place.
                if (useFallbackUrl) {
                    setError(new Exception(
                            ResourceStrings.getString(context, R.string.unknown_source)));
                    task.m();
                }
            }

            @Override
            public void u(@NonNull DownloadTask task, int blockIndex,
                          @NonNull Map<String, List<String>> requestHeaders) {
                // not used
            }
        });

        // Block until the async task signals completion
        while (!done) {
            // Polls every 500 ms. Thread.sleep clears the interrupt status when it throws, so an
            // interrupt from requestCancel is logged and polling continues; the cancelled flag is
            // what isCancelled still sees afterwards.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FILE PREPARATION
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Prepares the target file.
     *
     * @param item: The item to download
     * @param audioFlag: When true, an existing file with the same name is reused
     *
     * @return the target file
     */
    private File prepareFile(DownloadItem item, boolean audioFlag) {
        // Audio with converter 4 gets R.string.temp_audio_extension, other audio gets
        // R.string.audio_extension, and video gets R.string.video_extension. saveToMediaStore
        // later skips ID3 tagging for the temp audio extension.
        String format = isAudio ?
                (item.convertedWith == 4 ?
                        ResourceStrings.getString(context, R.string.temp_audio_extension) :
                        ResourceStrings.getString(context, R.string.audio_extension)) :
                ResourceStrings.getString(context, R.string.video_extension);

        // An audio retry whose current file already has the chosen extension deletes that file and
        // reuses the same File, so no numbered copy is created. documentFile and the item's path
        // stay as they were on this path.
        if (isAudio && file != null && file.getAbsolutePath().endsWith(format)) {
            if (deleteFile(file.getPath())) {
                OkDownload.l().a().remove(this.taskId);
            }
            return file;
        }

        // Returns either a filesystem path or a content tree URI; the R.string.uri_content check
        // below tells which.
        String folder = AppUtils.getOrCreateStoragePath(context);
        // The title is filtered with the first pattern, then the suffix and extension are
        // appended. The second replaceAll runs over the whole name, suffix included, replacing
        // each listed character with R.string.underscore.
        String filename = item.title.replaceAll(
                "[^\\w\\s.-\\[\\]()]+", AppGlobals.emptyText)
                + ResourceStrings.getString(context, R.string.suffix_extension)
                + format;
        filename = filename.replaceAll(
                "[|?*<\":>+\\[\\]/'\\\\]",
                ResourceStrings.getString(context, R.string.underscore));

        // For a content tree, a new document with the audio or video MIME type is created and
        // becomes the write target. If the tree or the creation yields null, documentFile keeps
        // its earlier value.
        if (folder.startsWith(ResourceStrings.getString(context, R.string.uri_content))) {
            DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(folder));
            if (root != null) {
                documentFile = root.createFile(
                        isAudio ?
                                ResourceStrings.getString(context, R.string.audio_mime_type) :
                                ResourceStrings.getString(context, R.string.video_mime_type),
                        filename
                );
            }
        }

        // Folder and name are joined with R.string.empty_space. In content mode this File is still
        // returned, but the document is what buildTask writes to.
        File result = new File(
                folder + ResourceStrings.getString(context, R.string.empty_space) + filename);
        // Unless audioFlag is set, a taken name gets a counter. The last four characters are
        // dropped and suffix_underscore, the counter, bracket_close, suffix_extension and format
        // are appended, trying 1, 2, 3 and so on until a name is free.
        if (!audioFlag) {
            int counter = 0;
            while (result.exists()) {
                counter++;
                result = new File(
                        folder +
                                ResourceStrings.getString(context, R.string.empty_space) +
                                filename.substring(0, filename.length() - 4) +
                                ResourceStrings.getString(context, R.string.suffix_underscore) +
                                counter +
                                ResourceStrings.getString(context, R.string.bracket_close) +
                                ResourceStrings.getString(context, R.string.suffix_extension) +
                                format
                );
            }
        }

        // Ensure parent folder exists
        File parent = result.getParentFile();
        // Failure to create missing parent folders is only logged.
        if (parent != null) {
            try {
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The stored path prefers the document URI over the file path, the same choice finish and
        // onDownloadSuccess make, so all records name one target.
        if (isAudio) {
            item.filePath = documentFile != null ?
                    documentFile.getUri().toString() : result.getAbsolutePath();
        } else {
            item.filePathVideo = documentFile != null ?
                    documentFile.getUri().toString() : result.getAbsolutePath();
        }

        return result;
    }

    /**
 * Checks whether cancelled.
     *
     * @return true if the thread was interrupted or the download cancelled
     */
     private boolean isCancelled() {
        // Reads thread without a null check, so it relies on run() having set the thread before
        // any download starts.
        return thread.isInterrupted() || cancelled;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UTILITIES
    // ─────────────────────────────────────────────────────────────────────────


    /**
 * Returns whether mobile connected.
     *
     * @param context: The Context value
     *
     * @return true if the active network is mobile
     */
    static boolean isMobileConnected(Context context) {
        // Returns false when the service is missing, there is no active network, or any exception
        // occurs. run() treats false here and in isWifiConnected as having no connection.
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo activeInfo = manager.getActiveNetworkInfo();
                return activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
 * Returns whether wifi connected.
     *
     * @param context: The Context value
     *
     * @return true if the active network is wifi
     */
    static boolean isWifiConnected(Context context) {
        // Makes the same check as isMobileConnected, but for TYPE_WIFI. run() also passes both
        // results to the video fallback resolution.
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo activeInfo = manager.getActiveNetworkInfo();
                return activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
 * Loads thumbnail artwork.
     *
     * @param target: The target value
     */
     private void loadThumbnail(Target target) {
        // Picasso holds only a weak reference to a Target, so storing it in
        // DownloadService.thumbnailTargets under taskId keeps it reachable until a save helper in
        // applyMetadata removes it. The high link is used unless StringUtils.d holds for it, in
        // which case the normal link is used.
        DownloadService.thumbnailTargets.put(taskId, target);
        Picasso.get()
                .load(StringUtils.d(item.thumbnailLinkHigh) ?
                        item.thumbnailLink : item.thumbnailLinkHigh)
                .into(target);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CLEANUP
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Saves the breakpoint of a failed download.
     */
     private void saveBreakpoint() {
        // Runs from run()'s finally block and acts only when an error remains and the completion
        // callback captured a breakpoint.
        if (error == null || breakpoint == null) return;
        BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(context);
        try {
            store.a(breakpoint);
        } catch (Exception | Error e) {
            e.printStackTrace();
            // When the first store call fails, even with an Error, the second call is tried only
            // for a breakpoint whose j() is above zero.
            if (breakpoint.j() > 0) {
                try { store.o(breakpoint); } catch (IOException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
 * Builds the download task with its request headers.
     *
     * @return the download task
     */
     private DownloadTask buildTask() {
        // Both branches add the same request headers. They differ only in the target, the document
        // URI or the File, and only the File branch retries a failed build.
        if (documentFile != null) {
            DownloadTask.Builder builder = new DownloadTask.Builder(url, documentFile.getUri()).c(150);
            try {
                // Each header is added in its own try, so a failing resource lookup or encoding
                // skips just that header.
                builder.a(ResourceStrings.getString(context, 2131951962),
                        ResourceStrings.getString(context, 2131952451));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Unless item.skip_self_referer is set, the referer value is item.customReferer
                // or, when that is null, the download URL itself. It is URL-encoded with the
                // charset named by a resource string.
                if (!item.skip_self_referer) {
                    String refererHeader = ResourceStrings.getString(context, 2131952391);
                    String customReferer = item.customReferer;
                    builder.a(refererHeader,
                            URLEncoder.encode(customReferer == null ? url : customReferer,
                                    ResourceStrings.getString(context, 2131952104)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cookie header is sent only when item.cookie3 is non-null.
            if (item.cookie3 != null) {
                try {
                    builder.a(ResourceStrings.getString(context, 2131952228), item.cookie3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // item.backup_user_agent picks which of two resource strings is sent under the same
            // header key. This call has no try, so a failure here propagates to run().
            if (item.backup_user_agent) {
                builder.a(ResourceStrings.getString(context, 2131952424),
                        ResourceStrings.getString(context, 2131952349));
            } else {
                builder.a(ResourceStrings.getString(context, 2131952424),
                        ResourceStrings.getString(context, 2131952483));
            }
            return builder.b();
        }
        DownloadTask.Builder builder = new DownloadTask.Builder(url, file).c(150);
        try {
            builder.a(ResourceStrings.getString(context, 2131951962),
                    ResourceStrings.getString(context, 2131952451));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!item.skip_self_referer) {
                String refererHeader = ResourceStrings.getString(context, 2131952391);
                String customReferer = item.customReferer;
                builder.a(refererHeader,
                        URLEncoder.encode(customReferer == null ? url : customReferer,
                                ResourceStrings.getString(context, 2131952104)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item.cookie3 != null) {
            try {
                builder.a(ResourceStrings.getString(context, 2131952228), item.cookie3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (item.backup_user_agent) {
            builder.a(ResourceStrings.getString(context, 2131952424),
                    ResourceStrings.getString(context, 2131952349));
        } else {
            builder.a(ResourceStrings.getString(context, 2131952424),
                    ResourceStrings.getString(context, 2131952483));
        }
        // If building throws, the partial state for the current taskId is removed and the build is
        // tried once more. A second failure propagates to run()'s catch, which finishes the
        // download with its message.
        try {
            return builder.b();
        } catch (Exception e) {
            e.printStackTrace();
            // Drop the stale partial download and build again
            cleanupPartialDownload();
            return builder.b();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ID3 TAGS (audio only)
    // ─────────────────────────────────────────────────────────────────────────

    private static void writeId3Tags(Context context, File file,
                                      DownloadItem item,
                                      Bitmap bitmap, TrackInfo trackInfo)
            throws TagException, ReadOnlyFileException, CannotReadException,
                   InvalidAudioFrameException, IOException, CannotWriteException {

        // These options are set on the library's shared singleton, so they apply to every later
        // tag operation in the process, not only this file.
        TagOptionSingleton.g().G(true);
        TagOptionSingleton.g().I(
                (byte) 2);
        TagOptionSingleton.g().H(
                (byte) 2);

        AudioFile audioFile = AudioFileIO.d(file);
        // Converter 0 keeps the file's existing tag, while others start from a new ID3v24Tag. Any
        // tag that is not ID3v24 is replaced, so the frames below always go into an ID3v24 tag.
        Tag tag = item.convertedWith == 0 ? audioFile.g() : new ID3v24Tag();
        if (!(tag instanceof ID3v24Tag)) tag = new ID3v24Tag();

        // Embed artwork
        if (bitmap != null) {
            // The artwork is PNG-encoded; Android ignores the quality value 100 for this lossless
            // format.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] artworkData = stream.toByteArray();
            Artwork artwork = ArtworkFactory.a(file);
            artwork.h(artworkData);
            artwork.g(ResourceStrings.getString(context, R.string.description));
            tag.g();
            tag.f(artwork);
        }

        // Write title / album / artist
        String title = item.title, album = item.title, artist = item.title;
        // Title, album and artist all default to item.title and are replaced together only when
        // trackInfo exists and isValid is true.
        if (trackInfo != null && trackInfo.isValid()) {
            title  = trackInfo.getTitle();
            album  = trackInfo.getAlbum();
            artist = trackInfo.getArtist();
        }
        // One frame each is built for title, album and artist and added to the tag.
        FrameBodyTIT2 tit2 = new FrameBodyTIT2((byte) 2, title);
        ID3v24Frame frame1 = new ID3v24Frame(tit2.l()); frame1.p(tit2);
        FrameBodyTALB talb = new FrameBodyTALB((byte) 2, album);
        ID3v24Frame frame2 = new ID3v24Frame(talb.l()); frame2.p(talb);
        FrameBodyTPE1 tpe1 = new FrameBodyTPE1((byte) 2, artist);
        ID3v24Frame frame3 = new ID3v24Frame(tpe1.l()); frame3.p(tpe1);
        tag.b(frame1);
        tag.b(frame2);
        tag.b(frame3);

        // BPM
        tag.j(FieldKey.BPM, audioFile.d().a());

        // Rating, scaled to at most 255
        if (item.rating > 0) {
            // The rating is scaled by 2.55, rounded and capped at 255: 80 maps to 204, 100 to 255,
            // and 120 to 306, which is capped to 255. A rating of zero or less writes no rating.
            int mappedRating = Math.round(item.rating * 2.55f);
            if (mappedRating > 255) mappedRating = 255;
            tag.j(FieldKey.RATING, "" + mappedRating);
        }

        // The tag is set on the audio file and committed before the bitrate is read.
        // applyMetadata's final broadcast sends a null message when this bitrate is above zero.
        audioFile.h(tag);
        audioFile.c();
        item.bitrate = (int) audioFile.d().b();

        // Notify UI that ID3 tags are done
        Intent idTagIntent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        idTagIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        idTagIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_event), 14);
        LocalBroadcastManager.getInstance(context).sendBroadcast(idTagIntent);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ARTWORK ONLY (video or fallback)
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Writes the tags and artwork with the tag writer.
     *
     * @param file: The file value
     * @param item: The downloaded item
     * @param bitmap: The artwork, or null
     * @param trackInfo: The looked-up track info
     *
     * @throws IOException when the tags cannot be written
     */
     private void writeArtwork(File file, DownloadItem item,
                               Bitmap bitmap, TrackInfo trackInfo) throws IOException {
        // The artwork bytes stay null when no bitmap was loaded, and TagWriter receives that null.
        byte[] artworkBytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            artworkBytes = stream.toByteArray();
        }

        // Used for video, for the temp audio extension and when ID3 writing fails with
        // InvalidAudioFrameException. It tags by absolute path, with trackInfo fields when valid
        // and item.title three times otherwise.
        TagWriter converter = new TagWriter(context);
        if (trackInfo != null && trackInfo.isValid()) {
            converter.writeTags(file.getAbsolutePath(),
                    trackInfo.getTitle(), trackInfo.getAlbum(), trackInfo.getArtist(),
                    artworkBytes, AppGlobals.emptyText);
        } else {
            converter.writeTags(file.getAbsolutePath(),
                    item.title, item.title, item.title,
                    artworkBytes, AppGlobals.emptyText);
        }
    }

    /**
 * Cancels the task when it made no progress for a minute.
     */
     void checkStalled() {
        // Called from outside while run() is blocked. For example, with lastActivityTime 61,000 ms
        // old during an active task, the timeout error is set, cancelledByTimeout is marked and
        // task.m() is called.
        long idleTime = System.currentTimeMillis() - lastActivityTime;
        if (idleTime > 60000 && downloading && task != null) {
            setError(new IOException(
                    ResourceStrings.getString(context, R.string.source_timeout)
                            + ResourceStrings.getString(context, R.string.comma)
                            + AppGlobals.spaceText
                            + ResourceStrings.getString(context, R.string.try_again)
            ));
            // The error is set first so that a CANCELED end passes this message to finish, and
            // cancelledByTimeout makes finish store it as an IOException.
            cancelledByTimeout = true;
            task.m();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // BROADCAST HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Broadcasts the tagging state.
     *
     * @param success: Whether the file is finished
     * @param message: The UI message to display
     */
     void broadcastResult(boolean success, String message) {
        // Sent with false for the thumbnail and injection stages and with true for the final
        // result, as event 17 for audio or 18 for video.
        Intent intent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_success_message), success);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_failure_message), message);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_event), isAudio ? 17 : 18);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC CONTROL
    // ─────────────────────────────────────────────────────────────────────────

    /**
 * Cancels this operation.
     */
     void cancel() { cancelled = true; finish(null); }

    /**
 * Shows the failed notification.
     */
     void notifyCancelled() { notifyFailed(); }

    /**
 * Executes requestCancel.
     */
     void requestCancel() {
        // Sets the flag before interrupting. Once the polling loop's sleep swallows the interrupt,
        // isCancelled and run() still see the cancellation.
        cancelled = true;
        if (thread != null) thread.interrupt();
    }

    /**
 * Sets the thread running the download.
     *
     * @param thread: The thread value
     */
    private void setThread(Thread thread) { this.thread = thread; }

    /**
 * Resolves the link, downloads the file and retries on failure.
     */
    @Override
    public void run() {
        // Must come first, because isCancelled, called from the progress callback, reads this
        // thread.
        setThread(Thread.currentThread());
        // Set before any notification or progress text is formatted. Being static, it is replaced
        // for every worker that runs.
        numberFormat = new DecimalFormat(
                ResourceStrings.getString(context, R.string.percentage_format));
        notifyStart();

        // Resolve download URL
        try {
            // A non-null record from getRecord marks an earlier attempt, and it is saved back to
            // the database before anything else is tried.
            DownloadItem existing = (resolver = new LinkResolver(item, context, isAudio))
                    .getRecord();

            // With directDownload off, a resumable record is tried first and then the retry loop.
            // With it on, one attempt is made with the audio link and a reused file name.
            if (!DownloadSettings.get(context).directDownload) {
                // ── RESUME path ──────────────────────────────────────────────────
                if (existing != null) {
                    DownloadDatabase.getInstance(context).saveItem(existing);
                    // Resuming needs a link that passes StringUtils.f and a stored chunk above
                    // zero; the stored link becomes url for the task.
                    if (StringUtils.f(existing.directLinkToMp3) && existing.chunk > 0) {
                        url = existing.directLinkToMp3;
                        // The stored path for the current mode is used. A content URI gives
                        // documentFile and a File from the same string, and the item's path is
                        // updated to match.
                        if (isAudio && StringUtils.f(existing.filePath)) {
                            if (existing.filePath.startsWith(
                                    ResourceStrings.getString(context, R.string.uri_content))) {
                                documentFile = DocumentFile.fromSingleUri(
                                        context, Uri.parse(existing.filePath));
                            }
                            file = new File(existing.filePath);
                            item.filePath = existing.filePath;
                        } else if (!isAudio && StringUtils.f(existing.filePathVideo)) {
                            if (existing.filePathVideo.startsWith(
                                    ResourceStrings.getString(context, R.string.uri_content))) {
                                documentFile = DocumentFile.fromSingleUri(
                                        context, Uri.parse(existing.filePathVideo));
                            }
                            file = new File(existing.filePathVideo);
                            item.filePathVideo = existing.filePathVideo;
                        }
                        // Without a stored path for this mode, file stays null and the resume is
                        // skipped in favour of a fresh download.
                        if (file != null) {
                            // Seeds the sizes from the record so finish can save them again, even
                            // if the task fails before its first callback.
                            currentBytes = existing.chunk;
                            totalSize = existing.filesize;
                            runDownload();
                            if (error != null) error.printStackTrace();
                            // Cancellation wins over any error. Interrupt errors are matched by
                            // exact class, so their subclasses fall through to the later checks.
                            if (cancelled || error != null) {
                                if (cancelled) { finish(null); return; }
                                if (error.getClass() == InterruptedException.class
                                        || error.getClass() == InterruptedIOException.class) {
                                    finish(null); return;
                                }
                                // With neither Wi-Fi nor mobile active, the worker stops with a
                                // try-again-later message rather than retrying.
                                if (!isWifiConnected(context) && !isMobileConnected(context)) {
                                    finish(ResourceStrings.getString(context, R.string.server_closed_connection)
                                            + ResourceStrings.getString(context, R.string.comma)
                                            + AppGlobals.spaceText
                                            + ResourceStrings.getString(context, R.string.try_again_later));
                                    return;
                                }
                                // Checked before the IOException branch because ProtocolException
                                // and SSLException are IOExceptions. An SSLException after 0 bytes
                                // clears the partial file and falls through to a fresh download,
                                // while the same exception after 1,000 bytes finishes with
                                // SSLException in the message.
                                if (downloadedBytes == 0
                                        && (error instanceof ServerCanceledException
                                                || error instanceof ProtocolException
                                                || error instanceof SSLException)) {
                                    cleanupPartialDownload();
                                    // fall through to re-query
                                } else {
                                    if (error instanceof IOException || error instanceof ExtractionException) {
                                        finish(ResourceStrings.getString(context, R.string.server_closed_connection)
                                                + ResourceStrings.getString(context, R.string.comma)
                                                + AppGlobals.spaceText
                                                + error.getClass().getSimpleName());
                                        return;
                                    }
                                    // Other errors discard the link if the header callback
                                    // rejected it, clear the partial download and fall through to
                                    // the fresh path.
                                    if (useFallbackUrl) {
                                        useFallbackUrl = false;
                                        url = null;
                                    }
                                    cleanupPartialDownload();
                                }
                            } else {
                                onDownloadSuccess();
                                return;
                            }
                        }
                    }
                }

                // ── FRESH DOWNLOAD ───────────────────────────────────────────────
                if (existing != null) {
                    // Clears sizes, targets, url and error left by the resume attempt, so the
                    // fresh path resolves a new link and a new target.
                    reset();
                }

                // Sends the started notification and broadcast again for the fresh attempt.
                notifyStart();

                // Each pass resolves a link when url is empty, picks a target and runs one
                // download. The loop ends only through a return or the break on success.
                while (true) {
                    if (isCancelled()) setError(new InterruptedException());
                    try {
                        if (isAudio) {
                            // A forced converter that differs from the one that produced the link
                            // drops the link, so resolution runs again.
                            if (item.forcedConverter >= 0
                                    && item.convertedWith != item.forcedConverter) {
                                item.directLinkToMp3 = null;
                            }
                            // When StringUtils.d(url) holds, startConversion(false) runs before
                            // url is read. Either way, url ends up as the item's current audio
                            // link.
                            if (StringUtils.d(url)) {
                                resolver.startConversion(false);
                                url = item.directLinkToMp3;
                            } else {
                                url = item.directLinkToMp3;
                            }
                            // With audioFlag false, a name collision gives a new numbered name,
                            // unless prepareFile's audio reuse branch returns the previous file.
                            file = prepareFile(item, false);
                        } else {
                            // Video resolution passes the forced quality and the current Wi-Fi and
                            // mobile state, then reads item.directLinkToMp4.
                            if (StringUtils.d(url)) {
                                resolver.runFallbacks(item.forcedQuality,
                                        isWifiConnected(context),
                                        isMobileConnected(context));
                                url = item.directLinkToMp4;
                            } else {
                                url = item.directLinkToMp4;
                            }
                            file = prepareFile(item, false);
                        }
                    } catch (ConversionException | ExtractionException
                             | InterruptedException | InterruptedIOException e) {
                        // Resolution failures end the download without a retry. An exception with
                        // a null message, such as a plain new InterruptedException(), is recorded
                        // by finish as an intentional stop.
                        setError(e);
                        finish(e.getMessage());
                        return;
                    }

                    // After this returns, error alone tells the result of the attempt.
                    runDownload();
                    if (error != null) error.printStackTrace();
                    // Cancellation is checked before success, so a cancelled worker with no error
                    // still finishes as stopped.
                    if (cancelled || error == null) {
                        if (cancelled) { finish(null); return; }
                        // success — fall out of loop
                        break;
                    }

                    // With a forced converter there is no retry, and the error message is reported
                    // as is.
                    if (item.forcedConverter >= 0) {
                        finish(error.getMessage());
                        return;
                    }
                    if (error.getClass() == InterruptedException.class
                            || error.getClass() == InterruptedIOException.class) {
                        finish(null);
                        return;
                    }
                    // I/O and extraction errors retry with a new link only when no bytes arrived.
                    // After some data they end with the exception's class name.
                    if (error instanceof IOException || error instanceof ExtractionException) {
                        if (downloadedBytes > 0) {
                            finish(ResourceStrings.getString(context, R.string.server_closed_connection)
                                    + ResourceStrings.getString(context, R.string.comma)
                                    + AppGlobals.spaceText
                                    + error.getClass().getSimpleName());
                            return;
                        }
                        url = null;
                    } else {
                        // Other errors retry when the link was rejected or nothing was downloaded,
                        // and end the download after some bytes. For example, a response with no
                        // referer header sets useFallbackUrl and a plain Exception, the task ends
                        // as CANCELED, and this branch clears url for a new resolution.
                        if (useFallbackUrl) {
                            useFallbackUrl = false;
                            url = null;
                        } else if (downloadedBytes > 0) {
                            finish(error.getMessage());
                            return;
                        } else {
                            url = null;
                        }
                    }
                }

                // break out of the retry loop — success
                onDownloadSuccess();
            } else {
                // Single attempt that reuses the target file name
                url = item.directLinkToMp3;
                // audioFlag true keeps the base name even if a file with it exists. This single
                // attempt has no retry, and its link is the audio link in both modes.
                file = prepareFile(item, true);
                runDownload();
                if (cancelled) {
                    finish(null);
                } else if (error != null) {
                    finish(error.getMessage());
                } else {
                    onDownloadSuccess();
                }
            }

        } catch (Exception e) {
            // Any exception that escapes ends the download through finish. If finish already ran,
            // this call only replaces error through setError.
            setError(e);
            finish(e.getMessage());
        } finally {
            // saveBreakpoint runs on every exit, before the thread reference is dropped.
            saveBreakpoint();
            setThread(null);
        }
    }

    /**
     * Records the finished download and writes its metadata.
     */
    private void onDownloadSuccess() {
        // The converter index is recorded once per item, then recordConverterStats is called.
        if (!item.succeedWithConverter.contains(item.convertedWith)) {
            item.succeedWithConverter.add(item.convertedWith);
        }
        item.recordConverterStats(context);

        // The database gets the document URI when present, else the local path.
        if (isAudio)
            DownloadDatabase.getInstance(context)
                    .saveAudioDownload(item.id, documentFile != null ?
                            documentFile.getUri().toString() : file.getAbsolutePath(),
                            item.title);
        else
            DownloadDatabase.getInstance(context)
                    .saveVideoDownload(item.id, documentFile != null ?
                            documentFile.getUri().toString() : file.getAbsolutePath(),
                            item.title);

        // There are three cases. A local file is tagged in place; a document under 20,000,000
        // bytes for audio or 40,000,000 for video is copied to a temp file and tagged there;
        // larger documents are only reported done. So a 15,000,000-byte audio document is copied,
        // a 45,000,000-byte video is not, and a totalSize of 0 counts as small.
        if (documentFile == null) {
            // File was already written locally — go straight to metadata
            applyMetadata(null);
        } else if ((isAudio && totalSize < 20_000_000) || (!isAudio && totalSize < 40_000_000)) {
            // Small file: copy it to a temp file and tag the copy
            FileOutputStream out = null;
            InputStream in = null;
            try {
                // nanoTime gives the temp name prefix; createTempFile adds its own unique part.
                String tmpName = String.valueOf(System.nanoTime());
                // Audio from converter 4 or 1 uses R.string.temp_audio_extension, so
                // saveToMediaStore tags it with TagWriter instead of ID3. Other audio and video
                // get their normal extensions.
                String ext = isAudio ?
                        (item.convertedWith == 4 || item.convertedWith == 1 ?
                                ResourceStrings.getString(context, R.string.temp_audio_extension) :
                                isAudio ?
                                        ResourceStrings.getString(context, R.string.audio_extension) :
                                        ResourceStrings.getString(context, R.string.video_extension)) :
                        isAudio ?
                                ResourceStrings.getString(context, R.string.audio_extension) :
                                ResourceStrings.getString(context, R.string.video_extension);

                // The suffix is R.string.temp_prefix followed by the extension, so the temp file
                // ends with the extension that saveToMediaStore tests.
                File tempFile = File.createTempFile(tmpName,
                        ResourceStrings.getString(context, R.string.temp_prefix) + ext);
                in = context.getContentResolver().openInputStream(documentFile.getUri());
                // If the content resolver returns no stream, nothing is tagged and no final
                // broadcast is sent.
                if (in != null) {
                    out = new FileOutputStream(tempFile);
                    byte[] buf = new byte[10 * 1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1)
                        out.write(buf, 0, bytesRead);
                    // Streams are closed before tagging so the temp file holds every byte. The
                    // finally block closes them again without effect.
                    in.close(); out.close();
                    applyMetadata(tempFile);
                }
            } catch (Exception | Error e) {
                // Copy failures are only logged, and then no final broadcast is sent.
                e.printStackTrace();
            } finally {
                try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
                try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else {
            // Large file: no tagging, only report it as finished
            broadcastResult(true, ResourceStrings.getString(context, R.string.done));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // STATE HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private void reset() {
        // Runs only before a fresh download when a record existed. It also clears documentFile and
        // file, so prepareFile sets the new target.
        totalSize = 0; downloadedBytes = 0; currentBytes = 0;
        documentFile = null; file = null; url = null;
        setError(null);
    }

    /**
     * The single writer of error: every change is logged and mirrored into item.exception, so
     * broadcasts of the item carry the current error.
     */
    private void setError(@Nullable Exception e) {
        if (e != null) e.printStackTrace();
        error = e;
        item.exception = e;
    }

    private void saveToMediaStore(Context context, File file,
                                  DownloadItem item,
                                  Bitmap bitmap, TrackInfo trackInfo,
                                  boolean isTemporary) {
        try {
            // Audio not ending with R.string.temp_audio_extension gets ID3 tags, falling back to
            // TagWriter on InvalidAudioFrameException. Other files go to TagWriter directly.
            if (isAudio && !file.getName().endsWith(
                    ResourceStrings.getString(context, R.string.temp_audio_extension))) {
                try { writeId3Tags(context, file, item, bitmap, trackInfo); }
                catch (InvalidAudioFrameException e) { writeArtwork(file, item, bitmap, trackInfo); }
            } else {
                writeArtwork(file, item, bitmap, trackInfo);
            }

            // Copy the tagged temp file back to the document URI
            if (isTemporary) {
                // The tagged temp file is written back over the document URI. Temp files are made
                // only when documentFile is set, so the URI is available here.
                try (OutputStream out = context.getContentResolver().openOutputStream(documentFile.getUri());
                     InputStream in = new FileInputStream(file)) {
                    if (out != null) {
                        byte[] buf = new byte[50240];
                        int read;
                        while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
                    }
                } catch (FileNotFoundException e) { e.printStackTrace(); }
            }

            // On Android Q and later, a file inside the app's files directory is published. A row
            // is inserted into the audio or video collection with the title and MIME type, the
            // bytes are copied through a write descriptor, and the local file is deleted.
            if (AppUtils.isAndroidQOrLater() && AppUtils.isInsideFilesDir(context, file.getAbsolutePath())) {
                ContentResolver resolver = context.getApplicationContext().getContentResolver();
                Uri collection  = AppUtils.getMediaUri(isAudio);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, item.title);
                values.put(MediaStore.Audio.Media.MIME_TYPE,
                        isAudio
                                ? ResourceStrings.getString(context, R.string.audio_mime_type)
                                : ResourceStrings.getString(context, R.string.video_mime_type));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);

                // If the insert returns null, nothing is copied and the file stays where it is.
                Uri insertedUri = resolver.insert(collection, values);
                if (insertedUri != null) {
                    try (ParcelFileDescriptor pfd = context.getContentResolver()
                            .openFileDescriptor(insertedUri, "w", null)) {
                        if (pfd != null) {
                            try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                                 FileInputStream  fis = new FileInputStream(file)) {
                                byte[] buf = new byte[10240];
                                int b;
                                while ((b = fis.read(buf)) != -1) fos.write(buf, 0, b);
                                // The local copy is deleted once its bytes are in the MediaStore
                                // entry; the item and database then point at the new URI.
                                file.delete();
                                if (isAudio) item.isVideoItem = false;
                                else         item.isVideoItem = true;

                                if (isAudio) item.filePath = insertedUri.toString();
                                else         item.filePathVideo = insertedUri.toString();

                                DownloadDatabase.getInstance(context)
                                        .updateFilePath(item, insertedUri.toString());
                            }
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            // Any failure, including an Error, is only logged.
            e.printStackTrace();
        } finally {
            // The scanner is created for the file on every path, including after the file was
            // deleted or a step failed.
            new FileMediaScanner(context.getApplicationContext(), file);
        }
    }

    /**
     * Applies metadata to the downloaded file: thumbnail artwork + tags.
     *
     * @param tempFile A local copy to tag, deleted afterwards; if {@code null},
     *                 the instance {@code file} field is tagged.
     */
    private void applyMetadata(File tempFile) {
        try {
            // Tags the temp copy when one is given, else the downloaded file.
            File workingFile = tempFile != null ? tempFile : file;
            // The thumbnail path needs the thumbnail setting on and at least one link passing
            // StringUtils.f. Otherwise the file is tagged synchronously without artwork.
            boolean hasThumbnail = AppUtils.isShowThumbnails(context)
                    && (StringUtils.f(item.thumbnailLink)
                    || StringUtils.f(item.thumbnailLinkHigh));

            if (hasThumbnail) {
                // The two stage broadcasts go out back to back, before any work, both with success
                // false.
                broadcastResult(false, ResourceStrings.getString(context, R.string.writing_thumbnail));
                final TrackInfo trackInfo =
                        new TrackInfo(item.title, item.channelTitle);
                broadcastResult(false, ResourceStrings.getString(context, R.string.injecting_into_file));
                if (isAudio) {
                    // The audio artwork size is 300 on mobile data without compact mode and 1000
                    // otherwise. The TrackInfo URL for that size replaces thumbnailLinkHigh.
                    int qualityPx = isMobileConnected(context)
                            && !AppUtils.isCompactModeEnabled(context) ? 300 : 1000;
                    item.thumbnailLinkHigh = trackInfo.getArtworkUrl(qualityPx);
                }
                // When this StringUtils check on thumbnailLinkHigh passes, a link formatted from
                // R.string.youtube_thumbnail with item.id replaces it, but only if
                // UrlChecker.exists confirms that link.
                if (!StringUtils.f(item.thumbnailLinkHigh)
                        && (StringUtils.d(item.thumbnailLinkHigh)
                        || StringUtils.f(item.thumbnailLinkHigh)
                        && !item.thumbnailLinkHigh.contains(
                        ResourceStrings.getString(context, R.string.googleusercontent)))) {
                    String ytThumb = String.format(
                            ResourceStrings.getString(context, R.string.youtube_thumbnail),
                            item.id);
                    if (UrlChecker.exists(ytThumb))
                        item.thumbnailLinkHigh = ytThumb;
                }

                final File fileForTarget = workingFile;
                // On this branch applyMetadata returns before tagging. The target's callbacks
                // finish the work later on new threads and send the final broadcast there.
                final Target targetHolder = new Target() {
                    @Override public void onPrepareLoad(Drawable placeHolder) { }

                    // Either callback ends in one save helper, which deletes the temp file, sends
                    // the final broadcast and removes the target from the map.
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Run metadata writing on background thread, not main
                        new Thread(() -> saveFromBitmap(fileForTarget, bitmap, trackInfo, tempFile)).start();
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed load still tags and publishes the file, just without artwork.
                        new Thread(() -> saveFromFile(fileForTarget, trackInfo, tempFile)).start();
                        e.printStackTrace();
                    }

                    private void saveFromBitmap(File f, Bitmap b, TrackInfo t, File tmp) {
                        try { saveToMediaStore(context, f, item, b, t, tmp != null); }
                        catch (Exception e) { e.printStackTrace(); }
                        finally {
                            if (tmp != null && tmp.exists())
                                try { tmp.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                            // The message is null when bitrate is above zero, which in this class
                            // only writeId3Tags sets; otherwise it is R.string.done.
                            broadcastResult(true, item.bitrate > 0 ? null
                                    : ResourceStrings.getString(context, R.string.done));
                            DownloadService.thumbnailTargets.remove(taskId);
                        }
                    }

                    private void saveFromFile(File f, TrackInfo t, File tmp) {
                        try { saveToMediaStore(context, f, item, null, t, tmp != null); }
                        catch (Exception e) { e.printStackTrace(); }
                        finally {
                            if (tmp != null && tmp.exists())
                                try { tmp.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                            broadcastResult(true, item.bitrate > 0 ? null
                                    : ResourceStrings.getString(context, R.string.done));
                            DownloadService.thumbnailTargets.remove(taskId);
                        }
                    }
                };

                // Picasso loads on the main thread
                new Handler(Looper.getMainLooper()).post(() -> loadThumbnail(targetHolder));

            } else {
                broadcastResult(false, ResourceStrings.getString(context, R.string.writing_thumbnail));
                final TrackInfo trackInfo =
                        new TrackInfo(item.title, item.channelTitle);
                broadcastResult(false, ResourceStrings.getString(context, R.string.injecting_into_file));
                // Runs on the calling thread, so applyMetadata returns only after tagging,
                // publication and the final broadcast.
                try { saveToMediaStore(context, workingFile, item, null, trackInfo, tempFile != null); }
                catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (tempFile != null && tempFile.exists())
                        try { tempFile.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                    broadcastResult(true, item.bitrate > 0 ? null
                            : ResourceStrings.getString(context, R.string.done));
                }
            }
        } catch (Exception | Error e) {
            // An exception before the save steps is logged, and the scanner runs on the download's
            // file field rather than the temp copy.
            e.printStackTrace();
            new FileMediaScanner(context, file);
        }
    }

    /**
 * Shows the started notification and reports the start.
     */
     private void notifyStart() {
        // The notification is shown only when notifications are enabled. The broadcast, with event
        // 11 for audio or 12 for video, is always sent.
        if (notificationManager.areNotificationsEnabled()) {
            PendingIntent pi = PendingIntent.getActivity(
                    context, 0, new Intent(),
                    AppUtils.addTranslucentNavigationFlag(0));
            NotificationCompat.Builder nb = new NotificationCompat.Builder(
                    context, ResourceStrings.getString(context, R.string.non_playable_downloads))
                    .setContentTitle(item.title)
                    .setContentText(ResourceStrings.getString(context, R.string.download_started))
                    .setContentIntent(pi)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(isAudio ? item.idx : -item.idx, nb.build());
        }
        Intent intent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_event), isAudio ? 11 : 12);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
 * Updates progress.
     *
     * @param builder: The builder value
     * @param localProgress: The progress in percent
     * @param item: The downloaded item
     * @param localCurrentBytes: The localCurrentBytes value
     * @param subtitle: The subtitle value
     */
     private void updateProgress(NotificationCompat.Builder builder, int localProgress,
                                  DownloadItem item, long localCurrentBytes, String subtitle) {
        // Notifications are throttled to one per 1000 ms, but the broadcast below is sent on every
        // call. For calls 400 ms and 1,200 ms after the last notification, only the second posts.
        if (notificationManager.areNotificationsEnabled()
                && System.currentTimeMillis() - lastNotifyTime > 1000) {
            lastNotifyTime = System.currentTimeMillis();
            // The text is the downloaded megabytes, R.string.empty_space, the size and speed
            // subtitle, then the percentage between suffix_underscore and bracket_close.
            builder.setProgress(100, localProgress, false)
                    .setContentText(
                            numberFormat.format(localCurrentBytes / (1024f * 1024f)) +
                                    ResourceStrings.getString(context, R.string.empty_space) +
                                    subtitle + AppGlobals.spaceText
                                    + ResourceStrings.getString(context, R.string.suffix_underscore)
                                    + localProgress +
                                    ResourceStrings.getString(context, R.string.percentage_symbol) +
                                    ResourceStrings.getString(context, R.string.bracket_close)
                    )
                    .setOngoing(false)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(numberFormat.format(localCurrentBytes / (1024f * 1024f)) +
                                    ResourceStrings.getString(context, R.string.empty_space) +
                                    subtitle + AppGlobals.spaceText
                                    + ResourceStrings.getString(context, R.string.suffix_underscore)
                                    + localProgress +
                                    ResourceStrings.getString(context, R.string.percentage_symbol) +
                                    ResourceStrings.getString(context, R.string.bracket_close)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(isAudio ? item.idx : -item.idx, builder.build());
        }
        // Event 3 for audio or 4 for video carries the title, id, idx, percentage and size text
        // instead of the whole item.
        Intent intent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_title), item.title);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_id), item.id);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_idx), item.idx);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_progress), localProgress);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_size),
                numberFormat.format(localCurrentBytes / 1024f / 1024f) +
                        ResourceStrings.getString(context, R.string.empty_space) + subtitle);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_event), isAudio ? 3 : 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
 * Stores the unfinished download and reports the failure.
     */
     private void finish(String message) {
        // Runs only once: later calls return immediately, so the first message chosen sticks.
        if (finished) return;
        finished = true;
        // A null message or a cancelled worker is an intentional stop and records the cancelled
        // text. Otherwise the message becomes an IOException after a stall timeout, or a plain
        // Exception. For example, cancel() records the cancelled text whatever message came with
        // it.
        boolean isIntentionalStop = cancelled || message == null;
        Exception realError = null;
        if (!isIntentionalStop) {
            realError = cancelledByTimeout
                    ? new IOException(message) : new Exception(message);
        } else {
            realError = new Exception(
                    ResourceStrings.getString(context, R.string.cancelled));
        }
        setError(realError);
        // Locks on the shared Context so workers using the same Context save partial records one
        // at a time. It saves the preferred path, 1 for audio or 0 for video, the sizes, url, and
        // the high thumbnail link when non-empty, else the normal one.
        synchronized (context) {
            DownloadDatabase.getInstance(context)
                    .savePartialDownload(item.id,
                            documentFile != null ?
                                    documentFile.getUri().toString() :
                                    (file != null ? file.getAbsolutePath() : AppGlobals.emptyText),
                            item.title,
                            isAudio ? 1 : 0,
                            totalSize, currentBytes, url,
                            item.thumbnailLinkHigh != null && !item.thumbnailLinkHigh.isEmpty()
                                    ? item.thumbnailLinkHigh : item.thumbnailLink);
        }

        // Removes the progress notification; no failed notification is posted here.
        if (notificationManager.areNotificationsEnabled())
            notificationManager.cancel(isAudio ? item.idx : -item.idx);
        Intent intent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        // The description sent to listeners is the stored error's message.
        item.exception = realError;
        if (realError != null) item.description = realError.getMessage();
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_event),
                isAudio ? 7 : 8);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_error_description),
                item.description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The same event also goes to DownloadService as a start intent; a refused start is only
        // logged.
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        serviceIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_event),
                isAudio ? 7 : 8);
        try { context.startService(serviceIntent); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
 * Shows the completion notification and reports the completion.
     */
     private void notifyComplete() {
        // The progress notification is replaced by a done notification unless AppGlobals.isPaused
        // is set, in which case it is only cancelled.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.cancel(isAudio ? item.idx : -item.idx);
            if (!AppGlobals.isPaused) {
                NotificationCompat.Builder nb = new NotificationCompat.Builder(
                        context, ResourceStrings.getString(context, R.string.non_playable_downloads))
                        .setContentTitle(item.title)
                        .setContentText(ResourceStrings.getString(context, R.string.done))
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(PendingIntent.getActivity(
                                context, 0, new Intent(),
                                AppUtils.addTranslucentNavigationFlag(0)));
                // Tapping opens the file with ACTION_VIEW and a read grant. The URI comes from
                // AppUtils.getFileUri with the File field, also in content mode.
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri fileUri = AppUtils.getFileUri(context, file);
                openIntent.setDataAndType(fileUri,
                        isAudio ?
                                ResourceStrings.getString(context, R.string.audio_mime_type) :
                                ResourceStrings.getString(context, R.string.video_mime_type));
                PendingIntent openPi = PendingIntent.getActivity(
                        context, 0, openIntent,
                        AppUtils.addTranslucentNavigationFlag(
                                PendingIntent.FLAG_UPDATE_CURRENT));
                nb.setContentIntent(openPi);
                nb.setAutoCancel(true);
                notificationManager.notify(isAudio ? item.idx : -item.idx, nb.build());
            }
        }
        // Set before the event 5 or 6 broadcast so listeners see the flag. This runs from the end
        // callback, before run() calls onDownloadSuccess.
        item.isDeleteDisabled = true;
        Intent broadcastIntent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        broadcastIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        broadcastIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_event),
                isAudio ? 5 : 6);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        serviceIntent.putExtra(
                ResourceStrings.getString(context, R.string.download_event),
                isAudio ? 5 : 6);
        try { context.startService(serviceIntent); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
 * Shows the failed notification and reports it.
     */
     private void notifyFailed() {
        // Reached only through notifyCancelled. It posts a failed notification when notifications
        // are enabled and always sends event 1 for audio or 2 for video.
        if (notificationManager.areNotificationsEnabled()) {
            PendingIntent pi = PendingIntent.getActivity(
                    context, 0, new Intent(),
                    AppUtils.addTranslucentNavigationFlag(0));
            NotificationCompat.Builder nb = new NotificationCompat.Builder(
                    context, ResourceStrings.getString(context, R.string.non_playable_downloads))
                    .setContentTitle(item.title)
                    .setContentText(ResourceStrings.getString(context, R.string.failed))
                    .setContentIntent(pi)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(isAudio ? item.idx : -item.idx, nb.build());
        }
        Intent intent = new Intent(
                ResourceStrings.getString(context, R.string.download_service));
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_music_model), item);
        intent.putExtra(
                ResourceStrings.getString(context, R.string.download_event),
                isAudio ? 1 : 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
