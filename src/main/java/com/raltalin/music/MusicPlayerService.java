/*
 * Runs background music and video playback on ExoPlayer for either local files or online streams,
 * and keeps a media session, a media notification and foreground status in step with the player.
 * Callers fill the static track list and set the online flag, then send a start command: play
 * builds a queue from local files, playVideo plays one local video, and playOnline or
 * playOnlineVideo resolve a stream link on a worker thread before playback starts. Most state is
 * static and shared with other classes, and every player call is posted to the main-looper
 * handler. A play generation counter lets background loaders tell when a newer request has
 * replaced them, and a cancel list lets outside code abort the current load. In online audio mode,
 * related streams are resolved one at a time and appended so the queue stays about two tracks
 * ahead of the current one.
 */
package com.raltalin.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsCollector;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/**
 * Registers itself as the audio focus listener in requestAudioFocus, so focus changes reach
 * onAudioFocusChange on this instance.
 */
public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Shared player instance, built in onCreate and released in onDestroy; other static helpers
     * and receivers drive it through this field.
     */
    public static ExoPlayer player;
    /**
     * Queue of app-level tracks; once play has merged its results, index i here matches window i
     * of the player's concatenated source.
     */
    public static ArrayList<MediaItem> tracks;
    /**
     * Replaced by a new instance at the start of every play method and set to null in onDestroy;
     * the appending threads check for null before adding to it.
     */
    public static ConcatenatingMediaSource concatenatingMediaSource;
    public static PlayerNotificationManager playerNotificationManager;
    public static MediaSessionCompat mediaSession;
    public static MediaSessionConnector mediaSessionConnector;
    /**
     * Action values compared with the action extra in onStartCommand to choose audio or video
     * playback.
     */
    static final String PLAY = new String(new char[] { 'P', 'L', 'A', 'Y'});
    static final String PLAYVIDEO = new String(new char[] { 'P', 'L', 'A', 'Y', 'V', 'I', 'D', 'E', 'O'});
    /**
     * Main-looper handler; ExoPlayer is built on the main thread here, so worker threads post
     * every player call through it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Chooses between local-file handling and stream handling in onStartCommand, the notification
     * adapter, the wifi lock logic and the next-track appender.
     */
    public static boolean isOnlineStream = false;
    /**
     * Player window index of the current track, or -1 before anything has played; it is used as an
     * index into tracks.
     */
    public static int currentPlayingIndex = -1;
    /**
     * When true, the next position discontinuity is consumed without updating currentPlayingIndex
     * or sending a title; play sets it just before loading a new source.
     */
    public static boolean skipNextDiscontinuity = false;
    AudioManager mAudioManager;
    private boolean isAudioFocusGranted = false;
    private boolean resumeOnFocusGain = false;
    /**
     * Ids of streams already queued in the current online session; the appender skips related
     * streams whose id is in this list. It is reset on each online start command.
     */
    public static ArrayList<String> onlineIds;
    /**
     * Play ids whose loading should be dropped; loaders check for their own id, remove it and
     * stop, and a successful start clears the whole list.
     */
    public static ArrayList<Integer> cancelLoadingId = new ArrayList<>();
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    public static boolean isLastPlayedVideo = false;
    /**
     * Guards against starting a second appender thread while one is running; the thread sets it on
     * entry and clears it in its finally block.
     */
    private static boolean threadNextSongAdderRunning = false;
    /**
     * Generation counter increased by each play method; background work captures the value at
     * start and stops or discards its result once it differs.
     */
    private static int playId = -1;
    /**
     * Mirrors whether startForeground has been called from the notification listener, so it is not
     * called again for each ongoing update.
     */
    private static boolean isForeground = false;
    private static NoisyAudioReceiver headsetUnplugReceiver = null;
    /**
     * Action codes placed in the local broadcast's action extra so the receiver can tell
     * keep-screen, title and visibility messages apart.
     */
    static final int FLAG_KEEP_SCREEN = 100;
    static final int FLAG_PLAYER_TITLE = 101;
    static final int FLAG_PLAYER_VISIBILITY = 102;

    /**
     * Channel creation exists only from API 26; on older versions notifications take the id
     * without a channel. Low importance with vibration and badge off keeps playback updates
     * silent, and public lockscreen visibility shows the controls there.
     */
    private void createPlayerNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence channelName = ResourceStrings.get(this, R.string.playback_channel_name);
            final String channelDescription = ResourceStrings.get(this, R.string.playback_channel_description);
            final NotificationChannel playbackChannel = new NotificationChannel(ResourceStrings.get(this, R.string.playback_channel_id), channelName, NotificationManager.IMPORTANCE_LOW);
            playbackChannel.setDescription(channelDescription);
            playbackChannel.setShowBadge(false);
            playbackChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            playbackChannel.enableVibration(false);
            final NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(playbackChannel);
            }
        }
    }

    /**
     * Marks the current play id as cancelled; the loader running for that id sees it at its next
     * check, removes it and returns without starting playback.
     */
    static void addCancelLoadingCurrentId() {
        MusicPlayerService.cancelLoadingId.add(playId);
    }

    /**
     * Static bridges that let anonymous listeners and other classes reach this instance's private
     * focus and lock state.
     */
    static boolean getResumeOnFocusGain(final MusicPlayerService context) {
        return context.resumeOnFocusGain;
    }

    static boolean requestAudioFocusFor(final MusicPlayerService context) {
        return context.requestAudioFocus();
    }

    static void applyWakeLockState(final MusicPlayerService context, final boolean enable) {
        context.setWakeLockState(enable);
    }

    static void applyWifiLockState(final MusicPlayerService context, final boolean enable) {
        context.setWifiLockState(enable);
    }

    /**
     * Reads the embedded cover art of a local file or an http source, returning null when the path
     * is null, the source cannot be opened or no picture is embedded. The retriever is synchronous
     * and can block, so callers here run it on a worker thread.
     */
    static Bitmap getBitmap(final String path) {
        if (path == null) {
            return null;
        }
        byte[] image = null;
        final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            // http sources need the context-and-Uri overload; plain paths go straight to the path
            // overload.
            if (path.startsWith(ResourceStrings.get(MusicApplication.getAppContext(), R.string.http))) {
                metaRetriever.setDataSource(MusicApplication.getAppContext(), Uri.parse(path));
            } else {
                metaRetriever.setDataSource(path);
            }
        }
        catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        // Read before release, since the retriever cannot be queried afterwards.
        image = metaRetriever.getEmbeddedPicture();
        try {
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // decodeByteArray itself returns null if the bytes are not a decodable image.
        if (image != null) {
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        return null;
    }

    /**
     * Minimal media-style notification used to satisfy startForeground right away in
     * onStartCommand, before the PlayerNotificationManager has posted its own one with the same
     * id.
     */
    private Notification getForegroundNotification() {
        return new androidx.core.app.NotificationCompat.Builder(this,
                ResourceStrings.get(this, R.string.playback_channel_id))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .build();
    }

    /**
     * Builds the queue entry for one player window: title and id from tracks, plus an artist in
     * the extras. Online tracks use the channel title; local tracks look the artist up in
     * MediaStore by file path. An index out of range, a null list or any query failure gives an
     * empty description instead of an exception.
     */
    public static MediaDescriptionCompat getMediaDescription(final Context context, final int index) {
        try {
            final MediaItem track = tracks.get(index);
            try {
                final Bundle bundle = new Bundle();

                if (isOnlineStream) {
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,  track.channelTitle);
                } else {
                    // Selects the ARTIST column of rows whose DATA path equals the track's file
                    // path; the operator and placeholder come from resource strings.
                    final Cursor cursor = context.getContentResolver().query(
                            MusicApplication.getMediastoreCollection(true),
                            new String[] {
                                    MediaStore.Audio.Media.ARTIST
                            },
                            MediaStore.Audio.Media.DATA
                                    + ResourceStrings.get(context, R.string.selection_operator)
                                    + ResourceStrings.get(context, R.string.selection_placeholder),
                            new String[] { track.filePath },
                            null);

                    // Only the first matching row is used; no match leaves the artist out, and the
                    // cursor is closed on every path.
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(0));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                return new MediaDescriptionCompat.Builder()
                        .setMediaId(track.id)
                        .setTitle(track.title)
                        .setExtras(bundle)
                        .build();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        catch (Exception | Error e) {
            e.printStackTrace();
        }
        return new MediaDescriptionCompat.Builder().build();
    }

    /**
     * Turns a track's audio path into a playable Uri: http paths are parsed as they are, local
     * paths only when the file still exists. A null path or a missing file gives null, which
     * callers treat as not playable.
     */
    private Uri getUriForTrack(final MediaItem track) {
        Uri uri = null;

        if (track.filePath != null) {
            if (track.filePath.startsWith(ResourceStrings.get(this, R.string.http))) {
                uri = Uri.parse(track.filePath);
            } else {
                final File file = new File(track.filePath);
                if (file.exists()) {
                    // MusicApplication.GetUriForFile is used for local files instead of a plain
                    // file Uri.
                    uri =  MusicApplication.GetUriForFile(this, file);
                }
            }
        }

        return uri;
    }

    static Handler getHandler() {
        return handler;
    }

    static boolean isInForeground() {
        return isForeground;
    }

    static int getPlayId() {
        return playId;
    }

    static void setInForeground(final boolean inForeground) {
        isForeground = inForeground;
    }

    static void setThreadNextSongAdderRunning(final boolean running) {
        threadNextSongAdderRunning = running;
    }

    /**
     * The three send methods post to the same local action, with the action extra set to one of
     * the FLAG codes and the value extra carrying the payload, boolean or title.
     */
    static void sendKeepScreenOnIntent(final Context context, final boolean newVal) {
        Intent sendIntent = new Intent(ResourceStrings.get(context, R.string.intent));
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_value),
                newVal);
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_action),
                FLAG_KEEP_SCREEN);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    static void sendPlayerTitle(final Context context, final String title) {
        final Intent sendIntent = new Intent(ResourceStrings.get(context, R.string.intent));
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_value),
                title);
        sendIntent.putExtra(ResourceStrings.get(
                context, R.string.extra_action),
                FLAG_PLAYER_TITLE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    /**
     * Also carries whether the content is video, so the receiver can tell a video view from the
     * audio-only player.
     */
    static void sendPlayerVisibility(final Context context, final boolean visible, final boolean video) {
        final Intent sendIntent = new Intent(ResourceStrings.get(context, R.string.intent));
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_value),
                visible);
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_is_video),
                video);
        sendIntent.putExtra(
                ResourceStrings.get(context, R.string.extra_action),
                FLAG_PLAYER_VISIBILITY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    /**
     * The isHeld checks keep at most one acquire outstanding, so a single release frees the lock,
     * and repeated calls with the same value do nothing. Before onCreate has created the lock,
     * both calls are no-ops.
     */
    private void setWakeLockState(final boolean enabled) {
        if (wakeLock != null) {
            if (enabled) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Same idempotent pattern as the wake lock, for the wifi lock that keeps streaming going with
     * the screen off.
     */
    private void setWifiLockState(final boolean enabled) {
        if (wifiLock != null) {
            if (enabled) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * The AudioManager is fetched lazily because this can run from a posted runnable before
     * anything else has needed it.
     */
    private boolean requestAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // Uses the stream-type overload with permanent gain; the result is cached but playback
        // starts whether or not focus was granted.
        isAudioFocusGranted = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return isAudioFocusGranted;
    }

    /**
     * Tops up the online queue so it holds about two tracks after the current one, each one taken
     * from the first related stream of the last queued track. Returns at once in debug mode, while
     * Globals.isLoading is set, while an appender is running, outside online mode or when the
     * source or track list is missing.
     */
    void addNextOnlineTrack() {
        if (AppSettings.getInstance(this).debugEnabled) {
            return;
        }
        if (Globals.isLoading) {
            return;
        }

        if (threadNextSongAdderRunning) {
            return;
        }

        if (!isOnlineStream) {
            return;
        }

        if (concatenatingMediaSource == null) {
            return;
        }

        if (tracks == null) {
            return;
        }

        // Slots to fill: two minus the tracks already queued after the current one. With 5 tracks
        // and current index 3 there is 1 after it, so 1 slot; with index 0 of 1 track, 2 slots;
        // with two or more ahead, the count is 0 or less and the loop never runs.
        final int[] songsCount = new int[] { 2 - (tracks.size() - 1 - currentPlayingIndex) };

        (new Thread() {
            public void run() {
                // Captured so that a new play request, which bumps playId, ends this loop at its
                // next check.
                final int playIdToUse = playId;
                threadNextSongAdderRunning = true;
                try {
                    while (songsCount[0] > 0 && playIdToUse == playId) {
                        // Always chains from the current tail, so a track appended in one
                        // iteration becomes the seed for the next.
                        final MediaItem currentTrack = tracks.get(tracks.size() - 1);
                        String nextLink = null;

                        // Service index 0 is passed to HttpDownloader.getService; fetchPage loads
                        // the stream page before related items can be read.
                        final StreamingService streamingService = HttpDownloader.getService(0);

                        final StreamExtractor streamExtractor = streamingService.getStreamExtractor(currentTrack.videoLink);
                        streamExtractor.fetchPage();

                        final InfoItemsCollector relatedStreamInfo = streamExtractor.getRelatedItems();
                        if (relatedStreamInfo != null) {
                            final Optional<InfoItem> first = relatedStreamInfo.getItems().stream().findFirst();
                            if (first.isPresent()) {
                                nextLink = first.get().getUrl();
                            }
                        }

                        // Returning here still runs the finally block, so the running flag is
                        // cleared even when no related stream is found.
                        if (nextLink == null) {
                            return;
                        }
                        StreamExtractor nextStreamExtractor = streamingService.getStreamExtractor(nextLink);
                        nextStreamExtractor.fetchPage();

                        String id = nextStreamExtractor.getId();
                        int depth = 0;

                        // skip related streams that were already queued, up to a few levels deep
                        while (onlineIds.contains(id) && depth <= 3 && playIdToUse == playId) {
                            // At most four hops are taken: depth starts at 0 and the loop
                            // continues while depth is 3 or less, so after the fourth hop the last
                            // id is used even if it was already queued.
                            depth++;

                            final InfoItemsCollector itemsCollector = nextStreamExtractor.getRelatedItems();
                            nextLink = null;
                            if (itemsCollector != null) {
                                final Optional<InfoItem> first = itemsCollector.getItems().stream().findFirst();
                                if (first.isPresent()) {
                                    nextLink = first.get().getUrl();
                                }
                            }
                            if (nextLink == null) {
                                return;
                            }
                            nextStreamExtractor = streamingService.getStreamExtractor(nextLink);
                            nextStreamExtractor.fetchPage();
                            id = nextStreamExtractor.getId();
                        }

                        // The id, thumbnail and title come from the final extractor; the first
                        // thumbnail is used, and an empty thumbnail list throws and ends the whole
                        // loop through the outer catch.
                        final MediaItem track = new MediaItem(nextStreamExtractor.getId());
                        track.thumbnailLink = nextStreamExtractor.getThumbnails().get(0).getUrl();
                        track.title = nextStreamExtractor.getName();
                        // The video link is rebuilt from a resource prefix plus the id, so the
                        // next iteration's extractor gets a link in the same form as the others.
                        track.videoLink = ResourceStrings.get(MusicPlayerService.this, R.string.video_link_prefix) + track.id;

                        boolean ok = false;
                        try {
                            // A failed resolution still uses up one slot, so the loop retries
                            // from the same tail track only while slots remain.
                            ok = new SongConverter(track, MusicPlayerService.this, true).retryMp3Engine4();
                        } catch (AppException e) {
                            e.printStackTrace();
                        }

                        // The id is recorded as soon as resolution succeeds, before the append, so
                        // it counts as seen even if the append below fails or is skipped.
                        if (ok) {
                            onlineIds.add(id);
                            // Each data source gets the configured user agent and a request header
                            // whose name comes from a resource string and whose value is the
                            // track's resolved preview link.
                            final HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                                @Override
                                protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                                    final HttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                                            .setUserAgent(ResourceStrings.get(MusicPlayerService.this, R.string.user_agent))
                                            .createDataSource();
                                    dataSource.setRequestProperty(ResourceStrings.get(MusicPlayerService.this, R.string.country), track.directLinkToPreview);
                                    return dataSource;
                                }
                            };

                            try {
                                final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                                        .setConstantBitrateSeekingEnabled(true))
                                        .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(track.directLinkToPreview)));
                                // A track resolved for an older play id is dropped; the source and
                                // the track list are updated together so their indexes stay
                                // aligned.
                                if (playIdToUse == playId) {
                                    if (concatenatingMediaSource == null) {
                                        return;
                                    }
                                    concatenatingMediaSource.addMediaSource(mediaSource);
                                    tracks.add(track);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted even if the link failed, appending threw or playId changed, so a
                        // failed or stale attempt still uses up one slot.
                        songsCount[0]--;
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on every exit, normal, early return or exception, so the next
                    // discontinuity can start a new appender.
                    threadNextSongAdderRunning = false;
                }
            }
        }).start();
    }

    /**
     * May be called on any focus change while the player exists; any exception is caught so a
     * focus callback never fails the service.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        player.setVolume(1.0f);
                        // Resumes only when the focus loss was transient and the player was
                        // playing at that moment; the flag is cleared so one gain resumes at most
                        // once.
                        if (resumeOnFocusGain) {
                            player.setPlayWhenReady(true);
                            resumeOnFocusGain = false;
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null) {
                        // A permanent loss cancels any pending resume, so a later gain leaves
                        // playback paused.
                        resumeOnFocusGain = false;
                        player.setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null) {
                        // Remembers whether to resume on regain; a track that was already paused
                        // stays paused.
                        resumeOnFocusGain = player.isPlaying();
                        player.setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        // Ducking lowers volume to 30% instead of pausing; the next gain sets it
                        // back to full.
                        player.setVolume(0.3f);
                    }
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the locks, channel, notification manager, player, noisy-audio receiver, player
     * listener and media session, then connects the player to the session connector and the
     * notification manager. Only the notification listener can move the service into the
     * foreground afterwards.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off; both locks are only
        // acquired through the state setters.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MusicPlayerService.class.getSimpleName());
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MusicPlayerService.class.getSimpleName());
        createPlayerNotificationChannel();

        // Supplies notification content: a title from tracks at currentPlayingIndex and a large
        // icon loaded off the main thread; there is no content text and no content intent.
        final PlayerNotificationManager.MediaDescriptionAdapter adapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentText(Player player) {
                return null;
            }

            @Override
            public String getCurrentContentTitle(Player player) {
                // Falls back to Globals.emptyString when the index is -1, out of range or tracks
                // is null.
                MediaItem track = null;
                try {
                    track = tracks.get(currentPlayingIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return track != null ? track.title : Globals.emptyString;
            }

            private void deliverBitmap(final PlayerNotificationManager.BitmapCallback callback, final String path) {
                try {
                    callback.onBitmap(getBitmap(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                try {
                    if (isOnlineStream) {
                        final Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Bounds are checked inside the thread because
                                    // currentPlayingIndex can change between posting and running.
                                    if (currentPlayingIndex >= 0 && currentPlayingIndex <= tracks.size() - 1) {
                                        final MediaItem track = tracks.get(currentPlayingIndex);
                                        if (track != null) {
                                            String link = track.thumbnailLink;
                                            if (org.apache.commons.lang3.StringUtils.isNotBlank(link)) {
                                                callback.onBitmap(Picasso.get().load(link).get());
                                            }
                                        }
                                    }
                                } catch (Exception | Error e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } else {
                        // Local tracks use the player's own current index; a track with no audio
                        // path falls back to its video path for embedded art.
                        String path = tracks.get(player.getCurrentMediaItemIndex()).filePath;
                        if (path == null) {
                            path = tracks.get(player.getCurrentMediaItemIndex()).filePathVideo;
                        }
                        final String finalPath = path;
                        final Thread thread = new Thread(() -> deliverBitmap(callback, finalPath));
                        thread.start();
                    }
                } catch (Exception ignored) {}
                return null;
            }

            @Override
            public CharSequence getCurrentSubText(Player player) {
                return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
            }

            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                return null;
            }
        };

        // Moves the service into the foreground when an ongoing notification is posted, using the
        // media-playback type from API 29, and lets it leave the foreground when the notification
        // stops being ongoing.
        PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(notificationId, dismissedByUser);
            }

            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean
                    ongoing) {
                if (ongoing && !isInForeground()) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        } else {
                            startForeground(notificationId, notification);
                        }
                        setInForeground(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (!ongoing && isInForeground()) {
                    setInForeground(false);
                    // While a transient focus loss is waiting to resume, the service stays in the
                    // foreground; otherwise it leaves the foreground but keeps the notification
                    // shown.
                    if (!getResumeOnFocusGain(MusicPlayerService.this)) {
                        stopForeground(false);
                    }
                }
            }
        };

        // Notification id 900 is the same id onStartCommand passes to startForeground, so this
        // manager's notification takes over that slot.
        playerNotificationManager = new PlayerNotificationManager.Builder(
                MusicApplication.getAppContext(),
                900,
                ResourceStrings.get(this, R.string.playback_channel_id))
                .setMediaDescriptionAdapter(adapter)
                .setNotificationListener(notificationListener)
                .build();

        // Only play/pause and the default previous and next actions remain; rewind and
        // fast-forward are removed from both views.
        playerNotificationManager.setUsePlayPauseActions(true);
        playerNotificationManager.setUseRewindAction(false);
        playerNotificationManager.setUseRewindActionInCompactView(false);
        playerNotificationManager.setUseFastForwardAction(false);
        playerNotificationManager.setUseFastForwardActionInCompactView(false);

        concatenatingMediaSource = new ConcatenatingMediaSource();

        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        // Becoming-noisy broadcasts, such as headphones being unplugged, go to a receiver holding
        // this player; it is unregistered in onDestroy.
        headsetUnplugReceiver = new NoisyAudioReceiver(player);
        registerReceiver(headsetUnplugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int state) {
                // Locks are held only while playback is wanted and not finished; the wifi lock
                // only for online streams and the keep-screen request only when the last thing
                // played was video.
                if (player.getPlayWhenReady() && state != Player.STATE_ENDED) {
                    applyWakeLockState(MusicPlayerService.this, true);
                    if (isOnlineStream) {
                        applyWifiLockState(MusicPlayerService.this, true);
                    }
                    if (isLastPlayedVideo) {
                        sendKeepScreenOnIntent(MusicPlayerService.this, true);
                    }
                } else {
                    applyWakeLockState(MusicPlayerService.this, false);
                    applyWifiLockState(MusicPlayerService.this, false);
                    // Leaving the foreground without removing the notification lets the system
                    // stop the service while paused or finished, while the controls stay visible.
                    stopForeground(false);
                    sendKeepScreenOnIntent(MusicPlayerService.this, false);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // A pause while ready changes only playWhenReady, not the state, so the locks
                // follow it here too. The foreground state is left to the notification listener.
                final boolean wanted = playWhenReady && player.getPlaybackState() != Player.STATE_ENDED;
                // The wake lock follows wanted directly; the wifi lock is acquired only in online
                // mode but always released when playback is not wanted.
                applyWakeLockState(MusicPlayerService.this, wanted);
                if (!wanted || isOnlineStream) {
                    applyWifiLockState(MusicPlayerService.this, wanted);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // Any playback error pauses the player and hides the player UI; the failed item
                // stays in the queue.
                player.setPlayWhenReady(false);
                sendPlayerVisibility(MusicPlayerService.this, false, false);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);

                // The first discontinuity after play sets its source is consumed here, since play
                // sets currentPlayingIndex itself.
                if (skipNextDiscontinuity) {
                    skipNextDiscontinuity = false;
                } else {
                    final int newIndex = player.getCurrentMediaItemIndex();

                    if (newIndex != currentPlayingIndex) {
                        // Only a real change of item updates the index, sends the new title and
                        // may extend the online queue; a seek within the same item does nothing.
                        currentPlayingIndex = newIndex;
                        try {
                            final MediaItem track = tracks.get(currentPlayingIndex);
                            sendPlayerTitle(MusicPlayerService.this, track.title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isOnlineStream) {
                            // Fires when the new item is the last or second-to-last queued track;
                            // with 4 tracks, indexes 2 and 3 trigger the appender.
                            if (currentPlayingIndex >= tracks.size() - 2) {
                                addNextOnlineTrack();
                            }
                        }
                    }
                }
            }
        });

        // Session tagged with a resource string and made active at once so media buttons and
        // system controllers reach it.
        mediaSession = new MediaSessionCompat(
                getApplicationContext(),
                ResourceStrings.get(getApplicationContext(), R.string.tag)
        );
        mediaSession.setActive(true);

        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Each queue position is described with the track at its own window index.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return MusicPlayerService.getMediaDescription(MusicPlayerService.this, windowIndex);
            }
        });

        // The connector maps session commands to the player and builds the queue through the
        // navigator above; the notification manager then shows the same player.
        mediaSessionConnector.setPlayer(player);
        playerNotificationManager.setPlayer(player);
    }


    /**
     * Releases locks, player, session and receiver, clears the shared source, track list and
     * connector, and tells the UI to hide the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setWakeLockState(false);
        setWifiLockState(false);

        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clearing these statics makes the next-track appender's null guards return early after
        // the service is gone.
        if (concatenatingMediaSource != null) {
            concatenatingMediaSource = null;
        }

        if (tracks != null) {
            tracks = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (mediaSessionConnector != null) {
            mediaSessionConnector = null;
        }

        if (playerNotificationManager != null) {
            // Detaching the player removes the notification this manager posted.
            playerNotificationManager.setPlayer(null);
        }

        if (headsetUnplugReceiver != null) {
            try {
                unregisterReceiver(headsetUnplugReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendPlayerVisibility(MusicPlayerService.this, false, false);
    }

    /**
     * A null intent, which a restarted service can receive, is passed to the default handling with
     * no playback. START_NOT_STICKY means the system does not recreate the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // Media buttons forwarded by the manifest's MediaButtonReceiver reach the media session
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // Both actions go into the foreground at once with the placeholder notification, before
        // any source is ready, then dispatch on the shared online flag.
        if (Objects.equals(intent.getStringExtra(ResourceStrings.get(this, R.string.extra_action)), PLAY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(900, getForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(900, getForegroundNotification());
            }

            // Local audio starts at the track index from the intent, 0 when missing; the player UI
            // is shown right away.
            if (!isOnlineStream) {
                player.setPlayWhenReady(false);

                play(intent.getIntExtra(ResourceStrings.get(this, R.string.extra_track_index), 0));

                playerNotificationManager.setPlayer(player);

                sendPlayerVisibility(MusicPlayerService.this, true, false);
            } else {
                player.setPlayWhenReady(false);

                // A fresh id list starts a new online session, so related streams from an earlier
                // session may be queued again.
                onlineIds = new ArrayList<>();
                playOnline();

                playerNotificationManager.setPlayer(player);

                sendPlayerVisibility(MusicPlayerService.this, true, false);
            }
        } else if (Objects.equals(intent.getStringExtra(ResourceStrings.get(this, R.string.extra_action)), PLAYVIDEO)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(900, getForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(900, getForegroundNotification());
            }

            if (!isOnlineStream) {
                player.setPlayWhenReady(false);

                playerNotificationManager.setPlayer(player);

                playVideo();

                sendPlayerVisibility(MusicPlayerService.this, true, true);
            } else {
                player.setPlayWhenReady(false);

                onlineIds = new ArrayList<>();

                playerNotificationManager.setPlayer(player);

                playOnlineVideo();
            }
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the chosen local track at once, then adds the rest of the list around it from a
     * worker thread. Tracks whose file is gone are dropped from both the player and tracks, so
     * window i still matches tracks.get(i). Returns early with nothing played when tracks is null
     * or the chosen track has no playable Uri.
     */
    void play(final int songIndex) {
        // Bumped before any early return, so a pending merge from an earlier call is discarded
        // even when this call plays nothing.
        playId++;
        final int playIdToUse = playId;
        isLastPlayedVideo = false;

        if (tracks == null) {
            return;
        }

        final DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        final ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true));

        // songIndex must be a valid index into tracks; an out-of-range value throws here.
        final Uri mediaUri = getUriForTrack(tracks.get(songIndex));
        if (mediaUri == null) {
            return;
        }

        concatenatingMediaSource = new ConcatenatingMediaSource();
        concatenatingMediaSource.addMediaSource(factory.createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(mediaUri)));
        
        // Posted to the main thread because play is also reached from places that are not the
        // player's thread.
        handler.post(() -> {
            skipNextDiscontinuity = true;

            requestAudioFocus();

            player.setMediaSource(concatenatingMediaSource);
            player.prepare();
            // The source holds only the chosen track at this point, so window 0 at position 0 is
            // its start.
            player.seekTo(0, 0);
            player.setPlayWhenReady(true);
            // Set inside the post so it matches the source the player has just taken; the merge
            // later moves it to the track's new position.
            currentPlayingIndex = songIndex;
        });

        // The track list is read here on the worker thread while the main thread may use it; the
        // merge replaces it only after this loop ends.
        final ArrayList<MediaSource> tracksBefore = new ArrayList<>();
        final ArrayList<MediaSource> tracksAfter = new ArrayList<>();

        // URIs for the remaining tracks are resolved off the main thread, because getUriForTrack
        // checks file existence for each one. Tracks without a URI are left out of the player
        // and, at the merge below, of tracks too, so both keep the same indexes.
        final ArrayList<MediaItem> playable = new ArrayList<>();
        new Thread(() -> {
            for (int i = 0; i < tracks.size(); i++) {
                if (i != songIndex) {
                    final Uri uri = getUriForTrack(tracks.get(i));
                    if (uri != null) {
                        playable.add(tracks.get(i));
                        if (i < songIndex) {
                            tracksBefore.add(factory.createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri)));
                        } else {
                            tracksAfter.add(factory.createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri)));
                        }
                    }
                } else {
                    // The chosen track is kept even though it was already checked, so it lands in
                    // playable at the same relative place.
                    playable.add(tracks.get(i));
                }
            }

            handler.post(() -> {
                // A newer play, playOnline or playVideo call has replaced this queue; the
                // collected tracks and sources are dropped.
                if (playIdToUse != playId) {
                    return;
                }
                tracks = playable;
                // Earlier playable tracks are inserted before the current item, so its window
                // index becomes their count. Example: 5 tracks, songIndex 2, track 1 missing:
                // tracksBefore holds 1 source, playable is [0,2,3,4], the index becomes 1 and the
                // later tracks are inserted at 2.
                currentPlayingIndex = tracksBefore.size();
                try {
                    concatenatingMediaSource.addMediaSources(0, tracksBefore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The later tracks go right after the current item, whichever earlier tracks
                    // were left out.
                    concatenatingMediaSource.addMediaSources(tracksBefore.size() + 1, tracksAfter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }).start();
    }

    /**
     * Resolves the first track's preview link on a worker thread and starts playback once it is
     * queued, then starts the appender. Any failure, including a failed resolution, sends a
     * preview-failed broadcast with the track and stops and clears the player; a superseded or
     * cancelled load ends without either.
     */
    void playOnline() {
        // Held during resolution so the network stays up with the screen off; each failure and
        // cancel path releases it.
        applyWifiLockState(this, true);

        playId++;
        isLastPlayedVideo = false;

        // Replaced before the null check, so an earlier session's source is dropped even when no
        // track is set.
        concatenatingMediaSource = new ConcatenatingMediaSource();
        currentPlayingIndex = 0;

        if (tracks == null) {
            return;
        }

        // Online sessions always begin from the first track; tracks must hold at least one item.
        final MediaItem track = tracks.get(0);

        // Records the seed id so the appender does not queue it again as a related stream.
        onlineIds.add(track.id);

        final int playIdToUse = playId;

        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Built before resolution but only reads the preview link lazily, when the
                    // player opens a data source.
                    final HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                        @Override
                        protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                            final HttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                                    .setUserAgent(ResourceStrings.get(MusicPlayerService.this, R.string.user_agent))
                                    .createDataSource();
                            dataSource.setRequestProperty(ResourceStrings.get(MusicPlayerService.this, R.string.country), track.directLinkToPreview);
                            return dataSource;
                        }
                    };

                    // Checked both before and after the slow resolution, since a newer request or
                    // a cancel can arrive during it; a stale load simply returns.
                    if (playIdToUse == playId) {
                        if (cancelLoadingId.contains(playIdToUse)) {
                            cancelLoadingId.remove(Integer.valueOf(playIdToUse));
                            applyWifiLockState(MusicPlayerService.this, false);
                            return;
                        }

                        ProgressiveMediaSource mediaSource = null;

                        // In debug mode the track's file path is played directly without
                        // resolution, with the same header setup.
                        if (AppSettings.getInstance(MusicPlayerService.this).debugEnabled) {
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                                    .setConstantBitrateSeekingEnabled(true))
                                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(track.filePath)));
                        } else {
                            final boolean ok = new SongConverter(track, MusicPlayerService.this, true).retryMp3Engine4();

                            // When resolution fails, mediaSource stays null and nothing is queued
                            // or played; the failure is then sent to the catch block below.
                            if (ok) {
                                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                                        .setConstantBitrateSeekingEnabled(true))
                                        .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(track.directLinkToPreview)));
                            }
                        }

                        // A stale result after resolution is dropped without a failure broadcast
                        // and without touching the lock, since the newer request now owns it.
                        if (playIdToUse == playId) {
                            if (cancelLoadingId.contains(playIdToUse)) {
                                cancelLoadingId.remove(Integer.valueOf(playIdToUse));
                                applyWifiLockState(MusicPlayerService.this, false);
                                return;
                            }

                            if (mediaSource != null) {
                                if (concatenatingMediaSource == null) {
                                    return;
                                }
                                concatenatingMediaSource.addMediaSource(mediaSource);
                                // Playback starts on the main thread while this worker goes on to
                                // top up the queue, which needs the source to already hold the
                                // first track.
                                handler.post(this::startPlayback);
                                addNextOnlineTrack();
                            } else {
                                applyWifiLockState(MusicPlayerService.this, false);
                                // Thrown so the shared catch below sends the failure broadcast and
                                // stops the player.
                                throw new IllegalStateException();
                            }
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();

                    // The failed track travels as an extra so the receiver knows which item could
                    // not be previewed.
                    final Intent sendIntent = new Intent(ResourceStrings.get(MusicPlayerService.this, R.string.intent));
                    sendIntent.putExtra(
                            ResourceStrings.get(MusicPlayerService.this, R.string.extra_action),
                            DownloadService.SERVICE_PREVIEW_AUDIO_FAILED);
                    sendIntent.putExtra(
                            ResourceStrings.get(MusicPlayerService.this, R.string.featured),
                            track);
                    LocalBroadcastManager.getInstance(MusicPlayerService.this).sendBroadcast(sendIntent);

                    handler.post(this::stopPlayback);
                }
            }

            // Runs on the main thread; clearing the cancel list here also drops cancel marks left
            // for older play ids.
            private void startPlayback() {
                try {
                    requestAudioFocus();
                    player.setMediaSource(concatenatingMediaSource);
                    player.prepare();
                    player.setPlayWhenReady(true);

                    cancelLoadingId.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clears any queue left from before so a failed preview leaves nothing playing.
            private void stopPlayback() {
                player.stop();
                player.clearMediaItems();
            }
        };
        thread.start();
    }

    /**
     * Online video counterpart of playOnline: the player is emptied at once, one video stream link
     * is resolved on a worker thread and played when ready. No appender runs for video, and the
     * player UI is shown only after a successful start.
     */
    void playOnlineVideo() {
        applyWifiLockState(this, true);

        playId++;
        isLastPlayedVideo = true;

        concatenatingMediaSource = new ConcatenatingMediaSource();
        currentPlayingIndex = 0;


        if (tracks == null) {
            return;
        }

        final MediaItem track = tracks.get(0);

        final int playIdToUse = playId;

        onlineIds.add(tracks.get(0).id);

        // Stops whatever was playing as soon as the request arrives, and sets playWhenReady so the
        // source starts as soon as it is prepared.
        player.stop();
        player.clearMediaItems();
        player.setPlayWhenReady(true);

        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Resolves a video link into directLinkToMp4, given whether the device is on
                    // wifi or mobile data.
                    final SongConverter playlistManager = new SongConverter(track, MusicPlayerService.this, false);

                    // Network type is passed to the resolver. When it returns false, no source is
                    // added, and the failure is sent to the catch block below.
                    final boolean ok = playlistManager.convertWithNewPipe(TrackDownloader.isWifi(MusicPlayerService.this),
                            TrackDownloader.isMobile(MusicPlayerService.this));
                    if (ok) {
                        final HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                            @Override
                            protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                                final HttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                                        .setUserAgent(ResourceStrings.get(MusicPlayerService.this, R.string.user_agent))
                                        .createDataSource();
                                dataSource.setRequestProperty(ResourceStrings.get(MusicPlayerService.this, R.string.country), track.directLinkToMp4);
                                return dataSource;
                            }
                        };

                        // The play id and cancel checks are repeated after each step, so a newer
                        // request or a cancel between resolution, source creation and queuing
                        // stops this load quietly.
                        if (playIdToUse != playId) {
                            return;
                        }

                        if (cancelLoadingId.contains(playIdToUse)) {
                            cancelLoadingId.remove(Integer.valueOf(playIdToUse));
                            applyWifiLockState(MusicPlayerService.this, false);
                            return;
                        }

                        final ProgressiveMediaSource mediaSource =
                                new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                                .setConstantBitrateSeekingEnabled(true))
                                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(track.directLinkToMp4)));

                        if (playIdToUse != playId) {
                            return;
                        }

                        if (cancelLoadingId.contains(playIdToUse)) {
                            cancelLoadingId.remove(Integer.valueOf(playIdToUse));
                            applyWifiLockState(MusicPlayerService.this, false);
                            return;
                        }

                        concatenatingMediaSource.addMediaSource(mediaSource);
                    }

                    // These checks also cover the failed path, so a stale or cancelled load ends
                    // without a failure broadcast.
                    if (playIdToUse != playId) {
                        return;
                    }

                    if (cancelLoadingId.contains(playIdToUse)) {
                        cancelLoadingId.remove(Integer.valueOf(playIdToUse));
                        applyWifiLockState(MusicPlayerService.this, false);
                        return;
                    }

                    // Reached only when resolution failed and this load is still current; the
                    // catch block then reports it.
                    if (!ok) {
                        applyWifiLockState(MusicPlayerService.this, false);
                        throw new IllegalStateException();
                    }

                    handler.post(this::startPlayback);
                } catch (Exception | Error e) {
                    e.printStackTrace();

                    final Intent sendIntent = new Intent(ResourceStrings.get(MusicPlayerService.this, R.string.intent));
                    sendIntent.putExtra(ResourceStrings.get(
                            MusicPlayerService.this, R.string.extra_action),
                            DownloadService.SERVICE_PREVIEW_VIDEO_FAILED);
                    sendIntent.putExtra(ResourceStrings.get(
                            MusicPlayerService.this, R.string.featured),
                            track);
                    LocalBroadcastManager.getInstance(MusicPlayerService.this).sendBroadcast(sendIntent);

                    handler.post(this::stopPlayback);
                }
            }

            // Unlike the audio path, this start is not wrapped in a try, so an exception here goes
            // to the main looper.
            private void startPlayback() {
                requestAudioFocus();
                player.setMediaSource(concatenatingMediaSource);
                player.prepare();
                player.setPlayWhenReady(true);

                cancelLoadingId.clear();

                // Video visibility is announced only after the source is set, so the UI never
                // shows a video player for a failed load.
                sendPlayerVisibility(getApplicationContext(), true, true);
            }

            private void stopPlayback() {
                player.stop();
                player.clearMediaItems();
            }
        };
        thread.start();
    }

    /**
     * Plays the first track's local video file, or an http video path, synchronously on the
     * calling thread with no worker and no queue around it. Returns with nothing played when
     * tracks is null, the track has no video path or a local file is missing; the earlier queue is
     * dropped in each case.
     */
    void playVideo() {
        playId++;
        currentPlayingIndex = 0;
        isLastPlayedVideo = true;

        concatenatingMediaSource = new ConcatenatingMediaSource();
        if (tracks == null) {
            return;
        }
        final MediaItem track = tracks.get(0);

        if (track.filePathVideo == null) {
            return;
        }

        Uri mediaUri = null;

        // Same rule as getUriForTrack, but for the video path: http is parsed as it is, a local
        // path only if the file exists.
        if (track.filePathVideo.startsWith(ResourceStrings.get(this, R.string.http))) {
            mediaUri = Uri.parse(track.filePathVideo);
        } else {
            final File file = new File(track.filePathVideo);
            if (file.exists()) {
                mediaUri = MusicApplication.GetUriForFile(this, file);
            }
        }

        if (mediaUri == null) {
            return;
        }

        final DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true))
                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(mediaUri));

        concatenatingMediaSource.addMediaSource(mediaSource);

        // Called straight on the caller's thread; onStartCommand runs on the main thread, where
        // the player lives.
        requestAudioFocus();
        player.setMediaSource(concatenatingMediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }
}
