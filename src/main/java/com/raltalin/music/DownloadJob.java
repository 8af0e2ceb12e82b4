/*
 * Runs one audio or video download on a worker thread. It gets a direct link through
 * LinkConverter, or reuses a stored path and link, picks a destination file or document URI, hands
 * the transfer to OkDownload, and polls once a second until the listener reports completion,
 * cancellation or an error. Most listener errors lead to a fresh link conversion and a new task on
 * the same listener. The exceptions are a forced converter, or an IOException after data had
 * started to flow. The polling thread and OkDownload's callback thread share plain fields such as
 * isWorking, isErrorOccured, exception and total. Each state change goes out as a notification
 * keyed by the item's idx (negated for video) and a local broadcast; terminal states also send a
 * DownloadService intent. After success the file gets title, album, artist and optional cover
 * tags, through a temporary local copy when storage is a document URI.
 */
package com.raltalin.music;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointSQLiteHelper;
import com.liulishuo.okdownload.core.cause.EndCause;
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
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/**
 * run() records the calling thread so that setCurrentThreadInterrupted can interrupt it. Callbacks
 * from OkDownload and Picasso arrive on other threads and write the same fields the polling loop
 * reads.
 */
public class DownloadJob implements Runnable {
    /**
     * Shared by all notify methods. The notification id is entry.idx for audio and -entry.idx for
     * video, so idx 3 posts as 3 or -3. The two kinds never replace each other's notification
     * unless idx is 0.
     */
    private final NotificationManagerCompat mNotifyManager;
    public final DownloadItem entry;
    final int startId;
    private final Context context;
    /**
     * Chooses audio or video throughout. It decides the extension, the MIME type, which path field
     * of the entry is written, which converter call is used, and the broadcast type code, which is
     * odd for audio and even for video.
     */
    private final boolean mIsMp3;
    /**
     * Non-null when the destination is a document URI rather than a plain path. In that case the
     * task writes to the URI, and tagging goes through a temporary local copy.
     */
    private DocumentFile documentFile = null;
    /**
     * Each progress callback feeds it the delta total - lastOffset. lastOffset still at 0 when an
     * error arrives means no bytes were received.
     */
    private SpeedCalculator speedCalculator = new SpeedCalculator();
    private long lastOffset = 0;
    private DecimalFormat decimalFormat;
    /**
     * Bytes downloaded so far. It comes from progress callbacks, or is seeded from the stored
     * chunk value when a history entry is resumed.
     */
    private long total = 0;
    private NotificationCompat.Builder mBuilder = null;
    /**
     * Expected size in bytes from the breakpoint info. A value under 51,200 bytes makes infoReady
     * cancel the task as too small.
     */
    private long fileLength;
    private String sizeAsMb;
    /**
     * The worker thread executing run(). It is null before run() starts and after it ends, so
     * isInterrupted is only called from inside run().
     */
    private Thread mCurrentThread;
    /**
     * Keeps the polling loop in run() alive. It is set true after enqueueing, and false by a
     * successful taskEnd or by notifyDownloadCancelled.
     */
    private boolean isWorking = false;
    /**
     * Raised by taskEnd whenever the task ends with an exception. The polling loop reacts by
     * rethrowing or by retrying with a new link, then clears it.
     */
    private boolean isErrorOccured = false;
    /**
     * Last failure, mirrored into entry.exception so receivers of the broadcast entry can see it.
     * Null at the end of the polling loop means success.
     */
    private Exception exception = null;
    private File file;
    /**
     * Set by setCurrentThreadInterrupted, or by a CANCELED task end that did not come from the
     * size check. It ends the polling loop and skips the success steps.
     */
    private boolean isCancelled = false;
    private String directLink;
    /**
     * Time of the last posted progress notification, used to allow at most one per second.
     */
    private long lastNotificationSent = 0;

    /**
     * Marks a cancel issued by infoReady for a too-small file, so taskEnd can tell it apart from a
     * user cancel. It is cleared as soon as taskEnd consumes it.
     */
    private boolean wasFileTooSmall = false;

    private boolean isTaskCompletedSuccesfully;
    /**
     * True once infoReady accepts the file size. taskEnd uses it to tell an early COMPLETED from a
     * real one. The loop uses it to rethrow IOExceptions raised mid-transfer instead of
     * reconverting.
     */
    private boolean isDownloading = false;
    /**
     * Set by onCancelledManually so that the interrupt handler in run() does not send a second
     * cancel notification.
     */
    private boolean manuelCancelNotified = false;

    // debug info
    private int countTaskEnd = 0;
    /**
     * Listener callback counters. The taskStart and taskEnd counts are compared in the polling
     * loop; the rest are only incremented.
     */
    private int countTaskStart = 0;
    private int countInfoLoad = 0;
    private int countConnectStart = 0;
    private int countConnectEnd = 0;
    private int countBlockStart = 0;
    private int countBlockEnd = 0;
    private int countFileLenTooShort = 0;

    private boolean isCancelNotificationSent = false;
    private long lastProgressAt = System.currentTimeMillis();
    private String taskEndCause = Globals.emptyString;
    /**
     * OkDownload task id, -1 until makeTask first runs. It keys both the breakpoint store and
     * DownloadService.targetArrayList, and it is replaced when a retry creates a new task.
     */
    int downloadId = -1;

    /**
     * Only stores the item and settings and obtains the notification manager; no network or file
     * work happens until run().
     */
    DownloadJob(final DownloadItem item, final boolean isMp3, final Context context, final int startId) {
        this.entry = item;
        this.mIsMp3 = isMp3;
        this.context = context;
        this.mNotifyManager = NotificationManagerCompat.from(this.context);
        this.startId = startId;
    }

    /**
     * Handles two kinds of path. A path starting with the resource prefix is parsed as a
     * single-document Uri; any other path is treated as a plain file. Returns true only if the
     * target existed and delete reported success. A null path, a missing target or any exception
     * gives false.
     */
    private boolean deleteFileAtPath(final String path) {
    	if (null != path) {
            try {
                if (path.startsWith(ResourceStrings.get(context, 2131951782))) {
                    final DocumentFile del = DocumentFile.fromSingleUri(context, Uri.parse(path));
                    if (null != del) {
                        if (del.exists()) {
                            return del.delete();
                        }
                    }
                } else {
                    final File del = new File(path);
                    if (del.exists()) {
                        return del.delete();
                    }
                }
            } catch (final Exception pe) {
                pe.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks the extension from mIsMp3 and entry1.convertedWith; value 4 gets its own audio
     * extension. It then builds a sanitized name in the download folder and records the chosen
     * path in entry1.filePath or filePathVideo. With isForDebugging the name is used without a
     * collision check.
     */
    private File getFileForNewDownload(final DownloadItem entry1, final boolean isForDebugging) {
        String ext;
        if (this.mIsMp3) {
            if (entry1.convertedWith == 4) {
                ext = ResourceStrings.get(context, 2131952200);
            } else {
                ext = ResourceStrings.get(context, 2131952100);
            }
        } else {
            ext = ResourceStrings.get(context, 2131952450);
        }
        // On an audio retry, the previous file is reused when it already has the same extension.
        // The file is deleted, and only if that delete succeeds is the breakpoint for the current
        // downloadId removed, so the next task starts from zero.
        if (this.mIsMp3) {
            if (this.file != null) {
                if (this.file.getAbsolutePath().endsWith(ext)) {
                    if (deleteFileAtPath(this.file.getPath())) {
                        OkDownload.with().breakpointStore().remove(downloadId);
                    }
                    return this.file;
                }
            }
        }
        final String storagePath = AppSettings.getPathForDownloads(context);

        // Strips runs of characters outside the allowed class. The class allows word characters,
        // whitespace, ']', parentheses and the range from '.' to '['. A resource separator and the
        // extension are then appended.
        String filenameCand = entry1.title.replaceAll("[^\\w\\s.-\\[\\]()]+",
                                    Globals.emptyString)
                                    + ResourceStrings.get(context, 2131952049) + ext;

        // Each remaining | ? * < " : > + [ ] / ' or backslash is replaced with a resource string.
        // The extension was appended before this step, so it goes through the same replacement.
        filenameCand = filenameCand.replaceAll("[|?*<\":>+\\[\\]/'\\\\]", ResourceStrings.get(context, 2131952440));

        // For a document-tree storage path, a new document with the audio or video MIME type is
        // created in the picked folder. If the tree resolves, createFile's result replaces
        // documentFile; otherwise documentFile keeps its earlier value.
        if (storagePath.startsWith(ResourceStrings.get(context, 2131951782))) {
            final DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(storagePath));
            if (null != pickedDir) {
                this.documentFile = pickedDir.createFile(mIsMp3 ? ResourceStrings.get(context, 2131951793) : ResourceStrings.get(context, 2131951860), filenameCand);
            }
        }

        // A plain File is built from storagePath in every case. It is the actual download target
        // only when documentFile is null.
        File something = new File (storagePath + ResourceStrings.get(context, 2131952119) + filenameCand);

        if (!isForDebugging) {
            // Collision loop. It drops the last four characters of the candidate, puts the counter
            // between two resource strings, and re-adds the separator and extension. The counter
            // goes 0, 1, 2 and so on until a file with that name does not exist.
            int counter = 0;
            while(something.exists()) {
                something = new File (storagePath + ResourceStrings.get(context, 2131952119)
                        + filenameCand.substring(0, filenameCand.length() - 4) + ResourceStrings.get(context, 2131952277) + counter + ResourceStrings.get(context, 2131952486)
                        + ResourceStrings.get(context, 2131952049) + ext);
                ++counter;
            }
        }
        // Creating parent folders is best effort. Failures are printed and the File is still
        // returned.
        final File destinationDir = something.getParentFile();
        try {
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
        } catch (final Exception ssx) {
            ssx.printStackTrace();
        }
        // Stores the document URI string when one was created, else the absolute file path. Later
        // history saves make the same choice.
        if (mIsMp3) {
            entry1.filePath = null != this.documentFile ? this.documentFile.getUri().toString() : something.getAbsolutePath();
        } else {
            entry1.filePathVideo = null != this.documentFile ? this.documentFile.getUri().toString() : something.getAbsolutePath();
        }
        return something;
    }

    /**
     * Combines the thread's interrupt flag with isCancelled, so a cancel is seen even before the
     * interrupt reaches the thread.
     */
    private boolean isInterrupted() {
        return this.mCurrentThread.isInterrupted() || this.isCancelled;
    }


    /**
     * True only when the active network type is mobile. A missing service, no active network or
     * any other exception is caught and gives false.
     */
    private static boolean isMobile(final Context con) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (final Exception qq) {
            qq.printStackTrace();
        }
        return false;
    }

    /**
     * True only for an active Wi-Fi network, with the same fallback to false. run() treats
     * "neither Wi-Fi nor mobile" as offline.
     */
    private static boolean isWifi(final Context con) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                final android.net.NetworkInfo info = cm.getActiveNetworkInfo();
                return info.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (final Exception qq) {
            qq.printStackTrace();
        }
        return false;
    }

    /**
     * Puts the target in DownloadService.targetArrayList under downloadId before loading. Picasso
     * keeps only a weak reference to a Target, so this map entry keeps it alive until a tag
     * callback removes it. The high-resolution thumbnail is loaded when set, else the normal one.
     */
    private void bindTargetAndLoad(final Target trg) {
        DownloadService.targetArrayList.put(downloadId, trg);
        Picasso.get()
                .load(StringUtils.isEmpty(entry.thumbnailLinkHigh) ? entry.thumbnailLink : entry.thumbnailLinkHigh)
                .into(trg);
    }

    /**
     * Copies the OkDownload breakpoint for task id t into the library's SQLite helper, only when
     * the job ended with no exception. If insert throws any Exception or Error, it falls back to
     * updateInfo, and only when the breakpoint has a positive total length.
     */
    private void makeSureBreakpointAddedSql(final int t) {
        if (this.exception == null) {
            final BreakpointInfo curInfo = OkDownload.with().breakpointStore().get(t);
            if (null != curInfo) {
                final BreakpointSQLiteHelper help = new BreakpointSQLiteHelper(context);
                try {
                    help.insert(curInfo);
                } catch (final Exception | Error eer) {
                    eer.printStackTrace();
                    if (curInfo.getTotalLength() > 0) {
                        try {
                            help.updateInfo(curInfo);
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the OkDownload task for directLink. It targets the document URI when documentFile is
     * set, else this.file. Both branches use a 150 ms minimum progress interval and the same three
     * request headers.
     */
    private DownloadTask makeTask() {
        DownloadTask.Builder builder;
        if (this.documentFile != null) {
            builder = new DownloadTask.Builder(this.directLink, this.documentFile.getUri()).setMinIntervalMillisCallbackProcess(150);
            try {
                // A failure while adding this header or the next one is printed, and the task is
                // built without that header.
                builder.addHeader(ResourceStrings.get(context, 2131952552), ResourceStrings.get(context, 2131951993));
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            try {
                final String replyLink = this.directLink;
                // This header carries the direct link itself, URL-encoded with the charset named
                // by a resource string.
                builder.addHeader(ResourceStrings.get(context, 2131952011), URLEncoder.encode(replyLink, ResourceStrings.get(context, 2131952322)));
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            builder.addHeader(ResourceStrings.get(context, 2131952028), ResourceStrings.get(context, 2131951943));
            return builder.build();
        }
        builder = new DownloadTask.Builder(this.directLink, this.file).setMinIntervalMillisCallbackProcess(150);
        try {
            builder.addHeader(ResourceStrings.get(context, 2131952552), ResourceStrings.get(context, 2131951993));
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        try {
            final String replyLink2 = this.directLink;
            builder.addHeader(ResourceStrings.get(context, 2131952011), URLEncoder.encode(replyLink2, ResourceStrings.get(context, 2131952322)));
        } catch (final Exception ex2) {
            ex2.printStackTrace();
        }
        builder.addHeader(ResourceStrings.get(context, 2131952028), ResourceStrings.get(context, 2131951943));
        return builder.build();
    }

    /**
     * Terminal path for cancel and failure. It stores the exception (message s, or a default
     * resource text), saves a history record and removes the progress notification. It then
     * broadcasts and sends DownloadService an intent with type 7 for audio or 8 for video.
     */
    private void notifyDownloadCancelled(final String s) {
        isCancelNotificationSent = true;
        if (s != null) {
            this.exception = new Exception(s);
        } else {
            this.exception = new Exception(ResourceStrings.get(context, 2131952074));
        }
        this.entry.exception = this.exception;
        this.isWorking = false;
        // History is written while holding the context's monitor. The saved path is the document
        // URI if there is one, else the file path, else an empty string when neither exists yet.
        synchronized (this.context) {
            DownloadHistory.getInstance(this.context).saveItem(
                    this.entry.id, documentFile != null ? documentFile.getUri().toString() : file != null ? file.getAbsolutePath() : Globals.emptyString, entry.title, mIsMp3 ? 1 : 0,
                    fileLength, total, directLink, (entry.thumbnailLinkHigh != null && !entry.thumbnailLinkHigh.isEmpty()) ? entry.thumbnailLinkHigh : entry.thumbnailLink);
        }
        // Cancels the notification rather than replacing it, so this path leaves no notification
        // of its own.
        this.mNotifyManager.cancel(mIsMp3 ? this.entry.idx : -this.entry.idx);
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        this.entry.exception = this.exception;
        if (this.exception != null) {
            this.entry.description = this.exception.getMessage();
        }
        localIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 7 : 8);
        localIntent.putExtra(ResourceStrings.get(context, 2131951776), this.entry.description);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
        final Intent mServiceIntent = new Intent(this.context, DownloadService.class);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 7 : 8);
        try {
            this.context.startService(mServiceIntent);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the progress notification with a tap-to-open completion notification, unless
     * Globals.silentMode is set. It then broadcasts type 5 for audio or 6 for video, and sends the
     * same to DownloadService.
     */
    private void notifyDownloadCompleted() {
        this.mNotifyManager.cancel(mIsMp3 ? this.entry.idx : -this.entry.idx);
        if (!Globals.silentMode) {
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, ResourceStrings.get(context, 2131951730)).setContentTitle(this.entry.title).setContentText(ResourceStrings.get(this.context, 2131952152)).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(PendingIntent.getActivity(this.context, 0, new Intent(), 0));
            final Intent resultIntent = new Intent("android.intent.action.VIEW");
            // The read-URI grant lets the viewer app open the document URI or the content URI
            // from GetUriForFile.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Uri destPath = this.documentFile != null ? this.documentFile.getUri() : AppSettings.GetUriForFile(this.context, this.file);
            resultIntent.setDataAndType(destPath, mIsMp3 ? ResourceStrings.get(context, 2131951793) : ResourceStrings.get(context, 2131951860));
            mBuilder.setContentIntent(PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            mBuilder.setAutoCancel(true);
            this.mNotifyManager.notify(mIsMp3 ? entry.idx : -entry.idx, mBuilder.build());
        }
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        localIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 5 : 6);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
        final Intent mServiceIntent = new Intent(this.context, DownloadService.class);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 5 : 6);
        try {
            this.context.startService(mServiceIntent);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a high-priority warning notification whose tap opens ErrorDetailsActivity with the
     * message s. It then broadcasts and notifies DownloadService with type 7 or 8 like the cancel
     * path, but saves no history and sets no exception.
     */
    private void notifyDownloadFailed(final String s) {
        final Intent notificationIntent = new Intent(this.context, ErrorDetailsActivity.class);
        notificationIntent.putExtra(ResourceStrings.get(context, 2131951776), s);
        // A random request code keeps each failure's PendingIntent separate, so a later failure
        // does not overwrite its message extra.
        final PendingIntent intent = PendingIntent.getActivity(this.context, UUID.randomUUID().hashCode(), notificationIntent, 0);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, ResourceStrings.get(context, 2131951730)).setContentTitle(this.entry.title).setContentText(ResourceStrings.get(this.context, 2131951709)
                + ResourceStrings.get(context, 2131952320) + Globals.spaceString + s).setContentIntent(intent).setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(false).setStyle(new NotificationCompat.BigTextStyle().bigText(ResourceStrings.get(this.context, 2131951709)
                + ResourceStrings.get(context, 2131952320)
                + Globals.spaceString + s)).setPriority(NotificationCompat.PRIORITY_HIGH);
        this.mNotifyManager.notify(mIsMp3 ? this.entry.idx : -this.entry.idx, mBuilder.build());
        this.entry.description = s;
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        localIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 7 : 8);
        localIntent.putExtra(ResourceStrings.get(context, 2131951776), s);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
        final Intent mServiceIntent = new Intent(this.context, DownloadService.class);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        mServiceIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 7 : 8);
        try {
            this.context.startService(mServiceIntent);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a status notification with a resource text and broadcasts type 11 for audio or 12 for
     * video. Nothing is sent to DownloadService. run() calls it before and after link resolution.
     */
    private void notifyDownloadPreparing() {
        final Intent notificationIntent = new Intent();
        final PendingIntent intent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, ResourceStrings.get(context, 2131951730)).setContentTitle(this.entry.title).setContentText(ResourceStrings.get(this.context, 2131951643)).setContentIntent(intent).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        this.mNotifyManager.notify(mIsMp3 ? this.entry.idx : -this.entry.idx, mBuilder.build());
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        localIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 11 : 12);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    /**
     * Limits the notification to one per 1000 ms but broadcasts on every call. Sizes are bytes
     * divided by 1,048,576, so 5,242,880 bytes shows as 5 in the resource decimal pattern.
     * progress is a 0 to 100 percentage computed by the caller.
     */
    private void notifyDownloadProgress(final NotificationCompat.Builder mBuilder, final int progress, final DownloadItem entry1, final long l, final String speed) {
        if (System.currentTimeMillis() - this.lastNotificationSent > 1000L) {
                this.lastNotificationSent = System.currentTimeMillis();
            mBuilder.setProgress(100, progress, false)
                    .setContentText(this.decimalFormat.format(l / (1024.0f * 1024.0f)) + ResourceStrings.get(context, 2131952119) + speed + Globals.spaceString + ResourceStrings.get(context, 2131952277) + progress + ResourceStrings.get(context, 2131952129) + ResourceStrings.get(context, 2131952486))
                    .setOngoing(false).setStyle(new NotificationCompat.BigTextStyle().bigText(this.decimalFormat.format(l / (1024.0f * 1024.0f)) + ResourceStrings.get(context, 2131952119) + speed + Globals.spaceString + ResourceStrings.get(context, 2131952277) + progress + ResourceStrings.get(context, 2131952129) + ResourceStrings.get(context, 2131952486))).setPriority(NotificationCompat.PRIORITY_HIGH);
            this.mNotifyManager.notify(mIsMp3 ? entry1.idx : -entry1.idx, mBuilder.build());
        }
        // The progress broadcast carries title, id, idx, percentage and a size-and-speed text,
        // with type 3 for audio or 4 for video.
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        localIntent.putExtra(ResourceStrings.get(context, 2131951777), entry1.title);
        localIntent.putExtra(ResourceStrings.get(context, 2131952321), entry1.id);
        localIntent.putExtra(ResourceStrings.get(context, 2131952060), entry1.idx);
        localIntent.putExtra(ResourceStrings.get(context, 2131952267), progress);
        localIntent.putExtra(ResourceStrings.get(context, 2131951882), this.decimalFormat.format(l / 1024.0F / 1024.0F) + ResourceStrings.get(context, 2131952119) + speed);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 3 : 4);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    /**
     * Same notification shape as the preparing state with a different text; it broadcasts type 1
     * for audio or 2 for video.
     */
    private void notifyDownloadQueued() {
        final Intent notificationIntent = new Intent();
        final PendingIntent intent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, ResourceStrings.get(context, 2131951730)).setContentTitle(this.entry.title).setContentText(ResourceStrings.get(this.context, 2131951997)).setContentIntent(intent).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        this.mNotifyManager.notify(mIsMp3 ? this.entry.idx : -this.entry.idx, mBuilder.build());
        final Intent localIntent = new Intent(ResourceStrings.get(context, 2131951872));
        localIntent.putExtra(ResourceStrings.get(context, 2131952192), this.entry);
        localIntent.putExtra(ResourceStrings.get(context, 2131952545), mIsMp3 ? 1 : 2);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    private void setCurrentThread(final Thread thread) {
        this.mCurrentThread = thread;
    }

    /**
     * Video files, and audio names ending in the converter-4 extension, go to MetadataWriter.
     * Other audio uses jaudiotagger and falls back to MetadataWriter when the audio frames are
     * rejected. With isTempVal, destPath is a local copy that is streamed back into documentFile
     * and then deleted.
     */
    private void setTagInfo(final Context context, final File destPath, final DownloadItem entry, final Bitmap bitmap, final TrackInfo tagInfo, boolean isTempVal) {
        try {
            if (!this.mIsMp3 || destPath.getName().endsWith(ResourceStrings.get(context, 2131952200))) {
                setTagsWithMp4MetadataWriter(destPath, entry, bitmap, tagInfo);
            } else {
                try {
                    setTagsWithJaudio(context, destPath, entry, bitmap, tagInfo);
                } catch (final InvalidAudioFrameException pe) {
                    setTagsWithMp4MetadataWriter(destPath, entry, bitmap, tagInfo);
                }
            }
            if (isTempVal) {
                // copy the tagged temporary file back into the document file
                OutputStream out = null;
                InputStream inputStream = null;
                try {
                    out = context.getContentResolver().openOutputStream(this.documentFile.getUri());
                    inputStream = new FileInputStream(destPath);
                    // Copy buffer of 50,240 bytes; the copy writes over the document at
                    // documentFile's URI.
                    final byte buf[] = new byte[50240];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    try {
                        destPath.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (final Exception | Error e3) {
            e3.printStackTrace();
        } finally {
            // The media scan for destPath starts in every outcome, including when tagging failed.
            new MediaFileScanner(context.getApplicationContext(), destPath);
        }
    }

    /**
     * tempVal is a local copy of a document file, or null to tag this.file in place. With the tag
     * option on and a thumbnail link present, artwork is fetched through Picasso and tagging runs
     * on a new thread after the fetch. Otherwise tagging runs right away without artwork. In each
     * branch tempVal is deleted once tagging ends.
     */
    private void setTags(final File tempVal) {
        try {
            final File targetFile = null != tempVal ? tempVal : this.file;
            if (AppSettings.getOptionAddID3Tags(this.context)
                    && (StringUtils.isNotEmpty(this.entry.thumbnailLink) || StringUtils.isNotEmpty(this.entry.thumbnailLinkHigh))) {
                final TrackInfo tagInfo = new TrackInfo(this.entry.title, this.entry.channelTitle);
                if (mIsMp3) {
                    // For audio the high-resolution link is replaced by the TrackInfo link. Size
                    // 300 is requested on mobile data without the HD option, and 1000 otherwise.
                    this.entry.thumbnailLinkHigh = tagInfo.getThumbnailLink(isMobile(this.context) && !AppSettings.getOptionHDMobileData(this.context) ? 300 : 1000);
                }
                if (!StringUtils.isNotEmpty(this.entry.thumbnailLinkHigh)) {
                    if ((StringUtils.isEmpty(this.entry.thumbnailLinkHigh) || (StringUtils.isNotEmpty(this.entry.thumbnailLinkHigh)) && !this.entry.thumbnailLinkHigh.contains(ResourceStrings.get(context, 2131952193)))) {
                        // Fallback thumbnail: a resource format string filled with entry.id. It is
                        // used only if UrlUtils.isReachable confirms the link.
                        final String highBackup = ResourceStrings.get(context, 2131952566);
                        final String link = String.format(highBackup, this.entry.id);
                        if (UrlUtils.isReachable(link)) {
                            this.entry.thumbnailLinkHigh = link;
                        }
                    }
                }
                final Target target = new Target() {

                    @Override
                    public void onBitmapFailed(final Exception e, final Drawable d) {
                        // Tagging moves to a new thread because Picasso delivers target callbacks
                        // on the main thread, where file I/O would block the UI.
                        new Thread(() -> {
                            tagAfterFailure(targetFile, tagInfo, tempVal);
                        }).start();
                        e.printStackTrace();

                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom arg1) {
                        new Thread(() -> {
                            tagWithBitmap(targetFile, bitmap, tagInfo, tempVal);

                        }).start();
                    }

                    @Override
                    public void onPrepareLoad(final Drawable d) {

                    }

                    private void tagAfterFailure(final File x, final TrackInfo tagInfo2, final File tempVal) {
                        try {
                            DownloadJob.this.setTagInfo(DownloadJob.this.context, x, DownloadJob.this.entry, null, tagInfo2, tempVal != null);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (tempVal != null && tempVal.exists()) {
                                try {
                                    tempVal.delete();
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }
                        // Removing the map entry ends the strong reference that kept the target
                        // alive during the load.
                        DownloadService.targetArrayList.remove(downloadId);
                    }

                    private void tagWithBitmap(final File teF, final Bitmap bitmap, final TrackInfo tagInfo2, final File tempVal2) {
                        try {
                            DownloadJob.this.setTagInfo(DownloadJob.this.context, teF, DownloadJob.this.entry, bitmap, tagInfo2, tempVal2 != null);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (tempVal2 != null && tempVal2.exists()) {
                                try {
                                    tempVal2.delete();
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        DownloadService.targetArrayList.remove(downloadId);
                    }

                };
                // Picasso's into(Target) must be called on the main thread, so the load is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    this.bindTargetAndLoad(target);
                });
            } else {
                final TrackInfo tagInfo = new TrackInfo(this.entry.title, this.entry.channelTitle);
                try {
                    setTagInfo(this.context, targetFile, this.entry, null, tagInfo, tempVal != null);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (tempVal != null && tempVal.exists()) {
                        try {
                            tempVal.delete();
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (final Exception | Error se) {
            // Any failure while preparing tags still triggers a media scan of this.file.
            se.printStackTrace();
            new MediaFileScanner(this.context, this.file);
        }
    }

    /**
     * Writes ID3v2.4 title, album, artist, an optional PNG cover, BPM and rating, then commits to
     * destPath. It copies the header bit rate into entry.bitrate and broadcasts the entry with
     * type 14. Exceptions propagate to setTagInfo, which sends InvalidAudioFrameException to
     * MetadataWriter.
     */
    private static void setTagsWithJaudio(final Context context, final File destPath, final DownloadItem entry, final Bitmap bitmap, final TrackInfo tagInfo) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
        TagOptionSingleton.getInstance().setAndroid(true);
        TagOptionSingleton.getInstance().setId3v24UnicodeTextEncoding((byte) 2);
        TagOptionSingleton.getInstance().setId3v24DefaultTextEncoding((byte) 2);
        final AudioFile audioFile = AudioFileIO.read(destPath);
        // The existing tag is read only for convertedWith 0; any other converter starts from an
        // empty tag. A read tag that is not ID3v2.4 is also replaced by an empty one, so its
        // fields are dropped.
        final Tag tag = entry.convertedWith == 0 ? audioFile.getTag() : new ID3v24Tag();

        final Tag tag2 = (ID3v24Tag) ((tag instanceof ID3v24Tag) ? tag : new ID3v24Tag());
        // Without parsed TrackInfo tags, the item title fills all three text frames. With parsed
        // tags, trackCand becomes null and TrackInfo supplies the title, album and artist.
        String trackCand = entry.title;
        if (tagInfo != null && tagInfo.hasParsedTags()) {
            trackCand = null;
        }
        Artwork cover = null;
        if (bitmap != null) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] byteArray = stream.toByteArray();
            // The artwork object is created from the audio file, then given the PNG bytes. Any
            // existing artwork field is removed before it is set.
            cover = ArtworkFactory.createArtworkFromFile(destPath);
            cover.setBinaryData(byteArray);
            cover.setMimeType(ResourceStrings.get(context, 2131952569));
            tag2.deleteArtworkField();
            tag2.setField(cover);
        }

        final FrameBodyTIT2 id3body1 = new FrameBodyTIT2((byte) 2, trackCand != null ? trackCand : tagInfo.getTitle());
        final ID3v24Frame fr1 = new ID3v24Frame(id3body1.getIdentifier());
        fr1.setBody(id3body1);

        final FrameBodyTALB id3body2 = new FrameBodyTALB((byte) 2, trackCand != null ? trackCand : tagInfo.getAlbum());
        final ID3v24Frame fr2 = new ID3v24Frame(id3body2.getIdentifier());
        fr2.setBody(id3body2);

        final FrameBodyTPE1 id3body3 = new FrameBodyTPE1((byte) 2, trackCand != null ? trackCand : tagInfo.getArtist());
        final ID3v24Frame fr3 = new ID3v24Frame(id3body3.getIdentifier());
        fr3.setBody(id3body3);

        tag2.setField(fr1);
        tag2.setField(fr2);
        tag2.setField(fr3);

        // The BPM field receives the audio header's bit rate value.
        tag2.setField(FieldKey.BPM, audioFile.getAudioHeader().getBitRate());
        // Scales entry.rating by 2.55 and caps the result at 255. Rating 50 gives 127.5, rounded
        // to 128; 120 gives 306, capped to 255. A zero or negative rating writes no rating field.
        if (entry.rating > 0) {
            float some = entry.rating * 2.55f;
            int rounded = Math.round(some);
            rounded = rounded > 255 ? 255 : rounded;
            tag2.setField(FieldKey.RATING, String.valueOf(rounded));
        }

        audioFile.setTag(tag2);
        audioFile.commit();
        entry.bitrate = (int) audioFile.getAudioHeader().getBitRateAsNumber();
        Intent iB = new Intent(ResourceStrings.get(context, 2131951872));
        iB.putExtra(ResourceStrings.get(context, 2131952192), entry);
        iB.putExtra(ResourceStrings.get(context, 2131952545), 14);
        LocalBroadcastManager.getInstance(context).sendBroadcast(iB);
    }

    /**
     * MetadataWriter path. It uses the same title, album and artist choice as the jaudiotagger
     * path, the cover as PNG bytes or null, and an empty last argument.
     */
    private void setTagsWithMp4MetadataWriter(final File destPath, final DownloadItem entry, final Bitmap bitmap, final TrackInfo tagInfo) throws IOException {
        byte[] byteArray = null;
        if (bitmap != null) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }
        String cand = entry.title;
        if (tagInfo != null && tagInfo.hasParsedTags()) {
            new MetadataWriter(context)
                    .writeMetadata(destPath.getAbsolutePath(),
                            tagInfo.getTitle(), tagInfo.getAlbum(), tagInfo.getArtist(),
                            byteArray, Globals.emptyString);
        } else {
            new MetadataWriter(context)
                    .writeMetadata(destPath.getAbsolutePath(),
                            cand, cand, cand,
                            byteArray, Globals.emptyString);
        }
    }

    /**
     * Sets manuelCancelNotified before notifying, so a later InterruptedException in run() does
     * not produce a second cancel notification.
     */
    void onCancelledManually() {
        this.manuelCancelNotified = true;
        this.exception = new Exception(ResourceStrings.get(context, 2131952074));
        this.entry.exception = this.exception;
        notifyDownloadCancelled(this.exception.getMessage());
    }

    /**
     * Only posts the queued notification and broadcast; no download work starts here.
     */
    void onQueued() {
        notifyDownloadQueued();
    }

    /**
     * Whole job on the calling thread. It resolves the link and destination, starts the OkDownload
     * task, polls once a second, retries errors with a new link, then records success and tags.
     * The finally block runs on every exit: it saves the breakpoint for the last downloadId and
     * clears mCurrentThread.
     */
    @Override
    public void run() {
        this.setCurrentThread(Thread.currentThread());
        // decimalFormat must exist before the first progress callback, because progress and
        // notifyDownloadProgress format sizes with it.
        this.decimalFormat = new DecimalFormat(ResourceStrings.get(context, 2131952070));
        this.notifyDownloadPreparing();
        try {
            final LinkConverter cnv = new LinkConverter(this.entry, this.context, this.mIsMp3);
            // getLink may return a stored entry from an earlier attempt; its chunk and filesize
            // seed total and fileLength.
            final DownloadItem localEntry = cnv.getLink();
            // Debug mode takes the entry's existing link and skips the collision check when
            // choosing the file.
            if (DebugSettings.getInstance(this.context).debugEnabled) {
                this.directLink = this.entry.directLinkToMp3;
                this.file = getFileForNewDownload(this.entry, true);
            } else {

                if (null != localEntry) {
                    this.total = localEntry.chunk;
                    this.fileLength = localEntry.filesize;
                    // Resume: the stored path and link are reused only when a path for this media
                    // kind and a direct link both exist. A path starting with the resource prefix
                    // also becomes documentFile.
                    if ((this.mIsMp3 ? StringUtils.isNotEmpty(localEntry.filePath) : StringUtils.isNotEmpty(localEntry.filePathVideo))
                            && StringUtils.isNotEmpty(localEntry.directLinkToMp3)) {
                        if (this.mIsMp3) {
                            if (localEntry.filePath.startsWith(ResourceStrings.get(context, 2131951782))) {
                                this.documentFile = DocumentFile.fromSingleUri(this.context, Uri.parse(localEntry.filePath));
                            }
                            this.file = new File(localEntry.filePath);
                            this.entry.filePath = localEntry.filePath;
                        } else {
                            if (localEntry.filePathVideo.startsWith(ResourceStrings.get(context, 2131951782))) {
                                this.documentFile = DocumentFile.fromSingleUri(this.context, Uri.parse(localEntry.filePathVideo));
                            }
                            this.file = new File(localEntry.filePathVideo);
                            this.entry.filePathVideo = localEntry.filePathVideo;
                        }
                        this.directLink = localEntry.directLinkToMp3;
                    }
                    // Called for any non-null stored entry, whether or not its path and link were
                    // reused.
                    DownloadHistory.getInstance(this.context).fillPathsAndRemove(localEntry);
                }
                if (this.isInterrupted()) {
                    throw new InterruptedException();
                }
                // Having neither Wi-Fi nor mobile is reported through the IOException handler,
                // which shows a fixed resource message.
                if (!isWifi(context) && !isMobile(context)) {
                    throw new IOException();
                }
                // With no link yet, a link is converted. For audio, a stored link from a converter
                // other than the forced one is discarded first, so cnv.convert produces a fresh
                // one.
                if (StringUtils.isEmpty(this.directLink)) {
                    if (this.mIsMp3) {
                        if (this.entry.forcedConverter >= 0 && this.entry.convertedWith != this.entry.forcedConverter) {
                            this.entry.directLinkToMp3 = null;
                        }
                        if (StringUtils.isEmpty(this.entry.directLinkToMp3)) {
                            cnv.convert(false);
                            this.directLink = this.entry.directLinkToMp3;
                        } else {
                            this.directLink = this.entry.directLinkToMp3;
                        }
                        this.file = getFileForNewDownload(this.entry, false);
                    } else {
                        // Video conversion gets the forced quality and the current network type;
                        // an existing link is reused without converting.
                        if (StringUtils.isEmpty(this.entry.directLinkToMp4)) {
                            cnv.convertMp4(this.entry.forcedQuality, isWifi(context), isMobile(context));
                            this.directLink = this.entry.directLinkToMp4;
                        } else {
                            this.directLink = this.entry.directLinkToMp4;
                        }
                        this.file = getFileForNewDownload(this.entry, false);
                    }
                }
            }
            if (this.isInterrupted()) {
                throw new InterruptedException();
            }
            this.notifyDownloadPreparing();


            final DownloadListener4WithSpeed listener = new DownloadListener4WithSpeed() {
                @Override
                public void blockEnd(final DownloadTask arg0, final int arg1, final BlockInfo arg2, final SpeedCalculator arg3) {
                    ++countBlockEnd;
                }

                @Override
                public void connectEnd(final DownloadTask arg0, final int arg1, final int arg2, final Map<String, List<String>> arg3) {
                    ++countConnectEnd;
                }

                @Override
                public void connectStart(final DownloadTask arg0, final int arg1, final Map<String, List<String>> arg2) {
                    ++countConnectStart;
                }

                // Rejects files under 50 × 1024 = 51,200 bytes by cancelling the task and
                // recording a ProtocolException. taskEnd then sees CANCELED with wasFileTooSmall
                // and turns it into an error for the loop. Otherwise the size is stored, and
                // success is recorded for a started converter.
                @Override
                public void infoReady(final DownloadTask t, final BreakpointInfo info, final boolean fromBreakpoint, final Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                    ++countInfoLoad;
                    fileLength = info.getTotalLength();
                    if (fileLength < 50 * 1024) {
                        wasFileTooSmall = true;
                        ++countFileLenTooShort;
                        t.cancel();
                        exception = new ProtocolException();
                        entry.exception = exception;
                        return;
                    }
                    entry.filesize = fileLength;
                    isDownloading = true;

                    if (cnv.isStarted()) {
                        cnv.recordStat(true);
                    }
                }

                // Tracks bytes and speed, and builds the progress notification on the first call
                // using fileLength from infoReady. The percentage is total over fileLength times
                // 100: 3,000,000 of 12,000,000 bytes gives 25.
                @Override
                public void progress(final DownloadTask arg0, final long arg1, final SpeedCalculator arg2) {
                    total = arg1;
                    speedCalculator.downloading(total - lastOffset);
                    lastOffset = total;
                    lastProgressAt = System.currentTimeMillis();
                    if (mBuilder == null) {
                        sizeAsMb = decimalFormat.format(fileLength / 1024.0F / 1024.0F) + ResourceStrings.get(context, 2131952266);
                        DownloadJob.this.entry.size = sizeAsMb;
                        mBuilder = new NotificationCompat.Builder(context, ResourceStrings.get(context, 2131951730)).setContentTitle(entry.title)
                                .setContentText(
                                        "0" + ResourceStrings.get(context, 2131952119)
                                                + sizeAsMb
                                )
                                .setProgress(100, 0, true)
                                .setSmallIcon(android.R.drawable.stat_sys_download).setStyle(new NotificationCompat.BigTextStyle().bigText(
                                        "0" + ResourceStrings.get(context, 2131952119)
                                                + sizeAsMb
                                ))
                                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
                    }
                    notifyDownloadProgress(mBuilder, (int) ((double) total / fileLength * 100), DownloadJob.this.entry, total, sizeAsMb + Globals.newlineString + arg2.speed());
                }

                @Override
                public void progressBlock(final DownloadTask arg0, final int arg1, final long arg2, final SpeedCalculator arg3) {

                }

                // Ends the polling loop or flags an error. COMPLETED before infoReady ran is
                // enqueued again unless the file is already complete. A size-check cancel becomes
                // a ProtocolException that the loop
                // retries. Any other cancel marks the job cancelled. A non-null exception sets
                // isErrorOccured for the polling loop.
                @Override
                public void taskEnd(final DownloadTask arg0, final EndCause cause, Exception arg2, final SpeedCalculator arg3) {
                    ++countTaskEnd;
                    DownloadJob.this.taskEndCause = cause.name();
                    if (cause.equals(EndCause.COMPLETED)) {
                        if (!isDownloading && !StatusUtil.isCompleted(arg0)) {
                            arg0.enqueue(this);
                            return;
                        }
                        isTaskCompletedSuccesfully = true;
                        notifyDownloadCompleted();

                        if (total < fileLength) {
                        }
                        if (DownloadJob.this.mIsMp3 && DownloadJob.this.entry.convertedWith >= 0) {
                            // Bytes per second are read and reset, then divided by 1024 and stored
                            // for the converter. 204,800 B/s records 200.
                            SpeedStatistics.getInstance().addDownloadSpeed(DownloadJob.this.entry.convertedWith, Math.round((int) arg3.getBytesPerSecondAndFlush()) / 1024);
                            SpeedStatistics.getInstance().save();
                        }
                        isWorking = false;
                    } else if (cause.equals(EndCause.CANCELED)) {
                        if (wasFileTooSmall) {
                            wasFileTooSmall = false;
                            arg2 = new ProtocolException();
                        } else {
                            DownloadJob.this.exception = new InterruptedException();
                            DownloadJob.this.entry.exception = exception;
                            isCancelled = true;
                        }
                    }
                    if (arg2 != null) {
                        isErrorOccured = true;
                        DownloadJob.this.exception = arg2;
                        DownloadJob.this.entry.exception = exception;
                    }
                }

                @Override
                public void taskStart(final DownloadTask arg0) {
                    ++countTaskStart;
                    isTaskCompletedSuccesfully = false;
                }
            };

            if (this.isInterrupted()) {
                throw new InterruptedException();
            }
            // downloadId is taken from the first task so that listener callbacks and the finally
            // block refer to it.
            final DownloadTask task = makeTask();
            downloadId = task.getId();
            OkDownload.with().breakpointStore().get(downloadId);
            task.enqueue(listener);
            this.isWorking = true;
            // Polling loop on this thread. The listener runs elsewhere and talks to it only
            // through the fields it sets.
            while (this.isWorking && !this.isCancelled) {
                if (this.countTaskStart > this.countTaskEnd) {
                    System.currentTimeMillis();
                }
                if (this.isInterrupted()) {
                    throw new InterruptedException();
                }
                Thread.sleep(1000L);
                // An IOException raised after the download had started is rethrown and ends the
                // job. A too-small file never sets isDownloading, so its ProtocolException is
                // retried with a new link instead.
                if (this.isErrorOccured) {
                    if (this.isDownloading && this.exception instanceof IOException) {
                        throw this.exception;
                    }
                    this.isDownloading = false;
                    if (this.mIsMp3) {
                        // An audio failure on converter 0 with no bytes received disables
                        // converter 0 in settings.
                        if (this.lastOffset == 0 && this.entry.convertedWith == 0) {
                            AppSettings.setDisabledConverter(this.context, 0, true);
                        }

                        if (cnv.isStarted()) {
                            cnv.recordStat(false);
                        }
                        // A forced converter is never swapped: its error ends the job.
                        if (this.entry.forcedConverter >= 0 && (this.exception != null)) {
                            throw this.exception;
                        }

                        // Otherwise a new link is converted and the destination recomputed. The
                        // error state is cleared before a new task is enqueued on the same
                        // listener, and downloadId follows the new task.
                        this.entry.directLinkToMp3 = null;
                        cnv.convert(false);
                        this.file = getFileForNewDownload(this.entry, false);
                        this.directLink = this.entry.directLinkToMp3;
                    } else {
                        this.entry.directLinkToMp4 = null;
                        cnv.convertMp4(this.entry.forcedQuality, isWifi(context), isMobile(context));
                        this.file = getFileForNewDownload(this.entry, false);
                        this.directLink = this.entry.directLinkToMp4;
                    }
                    this.isErrorOccured = false;
                    this.exception = null;
                    this.entry.exception = null;
                    final DownloadTask taskB = makeTask();
                    taskB.enqueue(listener);
                    this.downloadId = taskB.getId();
                }
            }
            if (!this.isCancelled && this.exception == null) {
                // Adds the converter to succeedWithConverter without duplicates, then persists it
                // and saves the final path in history.
                if (!this.entry.succeedWithConverter.contains(this.entry.convertedWith)) {
                    this.entry.succeedWithConverter.add(this.entry.convertedWith);
                }
                this.entry.pushConvertionsInfoIntoPref(this.context);
                if (this.mIsMp3) {
                    DownloadHistory.getInstance(this.context)
                            .saveAudioPath(this.entry.id, this.documentFile != null ? this.documentFile.getUri().toString() : this.file.getAbsolutePath(), entry.title);
                } else {
                    DownloadHistory.getInstance(this.context)
                            .saveVideoPath(this.entry.id, this.documentFile != null ? this.documentFile.getUri().toString() : this.file.getAbsolutePath(), entry.title);
                }
                // Plain files are tagged in place. Document files are copied to a temp file only
                // below 20,000,000 bytes for audio or 40,000,000 for video, so larger documents
                // stay untagged.
                if (this.documentFile == null) {
                    this.setTags(null);
                } else if ((this.mIsMp3 && this.fileLength < 20000000) || (!this.mIsMp3 && this.fileLength < 40000000)) {
                    // tag a local temporary copy of the document file
                    OutputStream out = null;
                    InputStream inputStream = null;
                    File tmpFile;
                    try {
                        // The temp name starts with nanoTime, and its suffix uses the same
                        // extension choice as getFileForNewDownload.
                        tmpFile = File.createTempFile(String.valueOf(System.nanoTime()), ResourceStrings.get(this.context, 2131951899) + ((this.mIsMp3 && this.entry.convertedWith == 4) ? ResourceStrings.get(this.context, 2131952200) : this.mIsMp3 ? ResourceStrings.get(this.context, 2131952100) :  ResourceStrings.get(this.context, 2131952450)));
                        inputStream = this.context.getContentResolver().openInputStream(this.documentFile.getUri());
                        out = null;
                        if (inputStream != null) {
                            out = new FileOutputStream(tmpFile);
                            byte[] buf = new byte[10 * 1024];
                            int len;
                            while ((len = inputStream.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            inputStream.close();
                            out.close();
                            this.setTags(tmpFile);
                        }
                    } catch (final Exception | Error e22) {
                        e22.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                }
            }
        } catch (final InterruptedException | InterruptedIOException e0) {
            e0.printStackTrace();
            if (!this.manuelCancelNotified) {
                this.notifyDownloadCancelled(e0.getMessage());
            }
        } catch (final IOException e) {
            e.printStackTrace();
            this.exception = new Exception(ResourceStrings.get(context, 2131952352));
            this.entry.exception = exception;
            this.notifyDownloadCancelled(this.exception.getMessage());
        } catch (final Exception e6) {
            e6.printStackTrace();
            this.exception = e6;
            this.entry.exception = exception;
            this.notifyDownloadCancelled(e6.getMessage());
        } finally {
            // Because makeSureBreakpointAddedSql checks exception, only a job that ends without an
            // exception stores its breakpoint.
            this.makeSureBreakpointAddedSql(downloadId);
            this.setCurrentThread(null);
        }
    }

    /**
     * Called from another thread. isCancelled is set first so isInterrupted sees the cancel before
     * the interrupt arrives, and the interrupt wakes the sleep in the polling loop. With no
     * running thread, only the flag is set.
     */
    void setCurrentThreadInterrupted() {
        this.isCancelled = true;
        if (this.mCurrentThread != null) {
            this.mCurrentThread.interrupt();
        }
    }
}
