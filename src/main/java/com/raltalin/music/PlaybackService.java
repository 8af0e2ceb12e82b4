/*
 * Runs the app's media playback as an Android service around one shared static ExoPlayer. It plays
 * either local files (playlistMode off) or network streams that grow by following related items
 * (playlistMode on), each in audio or video form. onStartCommand picks the path from the intent's
 * action extra, enters the foreground, and hands off to preparePlaylistFrom, prepareVideoFile,
 * startRelatedPlayback or startRelatedVideo. Those build a ConcatenatingMediaSource, do slow
 * resolving on plain threads and post player calls back through mainHandler, and queued work
 * checks requestGeneration and cancelledRequests first. Player listeners keep currentIndex in
 * step, hold or drop the wake and Wi-Fi locks, mirror state into the media session, and report to
 * the UI through local broadcasts on one action told apart by a numeric code.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerNotificationManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsCollector;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/**
 * Started, not bound, service that is also its own audio-focus listener, so requestAudioFocus2
 * passes this and onAudioFocusChange receives the changes. Most playback state is static so other
 * components can read and steer it without a binder.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Cached result of the last focus request: set only when a request is granted and cleared only
     * on a permanent loss, so requestAudioFocus2 asks the system again only after such a loss.
     */
    private boolean hasAudioFocus = false;
    /**
     * Set on a transient focus loss to whether the player was really playing, so a regain restarts
     * only interrupted playback. While it is true, the notification listener keeps the service in
     * the foreground even though the paused notification is no longer ongoing.
     */
    private boolean resumeOnFocus = false;

    /**
     * Returning null makes the service unbindable; it is driven only by start intents in
     * onStartCommand and by its static fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created once in onCreate and released in onDestroy. ExoPlayer must be called on the thread
     * it was built on, here the main thread, which is why background threads reach it only through
     * mainHandler posts.
     */
    public static ExoPlayer player;
    /**
     * Replaced by a fresh source on each new playback request; background threads that append to
     * it read it into a local first and re-check the generation, because a newer request can swap
     * it meanwhile.
     */
    public static ConcatenatingMediaSource mediaSource;
    public static MediaSessionCompat mediaSession;
    /**
     * Queue of tracks whose positions should match the player's items. This class only reads it,
     * appends related tracks and nulls it in onDestroy; the play paths return early while it is
     * null, so it must be filled before a play intent arrives.
     */
    public static ArrayList<TrackItem> playlist;
    /**
     * Ids of related tracks already queued, reset to an empty list by onStartCommand before each
     * playlist-mode start and checked by loadMoreRelated so the chain does not queue a track
     * twice.
     */
    public static ArrayList<String> playedIds;
    /**
     * Built in onCreate with notification id 900, the same id onStartCommand passes to
     * startForeground, so the player's notification replaces the placeholder from
     * buildNotification.
     */
    public static PlayerNotificationManager notificationManager;
    /**
     * Created in onCreate and toggled only through updateWakeLock and updateWifiLock, which keep
     * acquire and release balanced.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    // Actions to control playback
    static final String ACTION_PLAY = new String(new char[]{'P','L','A','Y'});
    /**
     * Matched, like ACTION_PLAY, against the string extra under the extra_action key in
     * onStartCommand; it selects the video paths instead of the audio ones.
     */
    static final String ACTION_PLAY_VIDEO = new String(new char[]{'P','L','A','Y','V','I','D','E','O'});

    // Main thread handler
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Chooses between local-file playback (false) and resolved streams that grow by related items
     * (true); it also decides whether the Wi-Fi lock is taken and whether loadMoreRelated does
     * anything.
     */
    public static boolean playlistMode = false;
    /**
     * Playlist index of the playing item, or -1 before anything has started; written by the
     * discontinuity listener and the start methods and read with bounds checks by the notification
     * and session code.
     */
    public static int currentIndex = -1;

    /**
     * One-shot flag: the next position discontinuity is swallowed and the flag cleared, so a seek
     * made by this class does not overwrite a currentIndex the caller sets itself.
     */
    public static boolean ignoreNextTransition = false;
    /**
     * Generations cancelled through markCurrentRequestCancelled. A start thread that finds its own
     * generation removes it by value, the Integer cast picking remove(Object) rather than
     * remove(int index), and stops; a successful start clears the whole list.
     */
    public static ArrayList<Integer> cancelledRequests = new ArrayList<>();
    /**
     * True on the video paths; onPlaybackStateChanged sends the playing broadcast for a play-ready
     * state only while this is set.
     */
    public static boolean videoMode = false;

    /**
     * Keeps a second related fetch from starting while one runs; the fetch thread sets it and its
     * finally block clears it even after an early return or an exception.
     */
    private static boolean fetchingMore = false;
    // Generation counter — incremented each time a new playback request starts.
    // Background threads capture it and check before posting, so stale work is discarded.
    static int requestGeneration = -1;

    // Tracks whether we've called startForeground so we know whether to call stopForeground
    private static boolean foregroundStarted = false;

    /**
     * Acquires or releases only when the held state would change. Wake locks are reference counted
     * by default, so an unguarded second acquire would need two releases before the CPU could
     * sleep again.
     */
    private void updateWakeLock(boolean on) {
        if (wakeLock == null) return;
        if (on) {
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Same guard as updateWakeLock for the Wi-Fi lock, which is also reference counted by default;
     * does nothing before onCreate has created the lock.
     */
    final void updateWifiLock(boolean on) {
        if (wifiLock == null) return;
        if (on) {
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } else {
            if (wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Registered in onCreate for the becoming-noisy broadcast and unregistered in onDestroy; it is
     * given the player when built.
     */
    private static NoisyAudioReceiver noisyReceiver = null;


    /**
     * Builds the playback stack in order: locks, channel, notification manager with its
     * description adapter, player, noisy receiver, listeners, media session, and last the player
     * attached to the notification manager. Nothing plays here; onStartCommand starts playback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, which decoding and
        // streaming in the background need; the class name serves as the tag.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlaybackService.class.getSimpleName());
        // Keeps the Wi-Fi radio fully awake while streaming; updateWifiLock takes it only in
        // playlist mode and in the related-stream start methods.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, PlaybackService.class.getSimpleName());


        // From Android O a notification can be posted only to an existing channel, so the channel
        // is created before the notification manager is built.
        createNotificationChannel();

        // Supplies the notification's title and artwork. The title comes from the playlist at
        // currentIndex; artwork is loaded on a background thread and handed over through the
        // callback, so the notification first appears without an image.
        PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public CharSequence getCurrentContentTitle(Player player) {
                TrackItem item = null;
                // playlist.get throws while currentIndex is -1 or past the end, or while the
                // playlist is null; the catch turns all of these into SharedState.emptyText as the
                // title.
                try {
                    item = playlist.get(currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (item!=null){
                    return item.title;
                }else{
                    return SharedState.emptyText;
                }
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                // No content intent, so tapping the notification body opens nothing.
                return null;
            }

            @Nullable
            @Override
            public CharSequence getCurrentContentText(Player player) {
                return null;
            }

            @Nullable
            @Override
            public android.graphics.Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

                // Returning null tells PlayerNotificationManager there is no bitmap yet; the
                // threads below call callback.onBitmap later, and it rebuilds the notification
                // with the image. In playlist mode the image is the track's thumbnail from the
                // network; otherwise it is the picture embedded in the local file.
                try {



                    if (playlistMode == true) {
                        new Thread(){

                            @Override
                            public void run() {
                                try {
                                    Bitmap lastBitmap = null;
                                    // currentIndex is re-read on this thread because it can change
                                    // before the thread runs; an out-of-range value ends the
                                    // thread without a callback, leaving the notification without
                                    // art.
                                    if (currentIndex < 0 || currentIndex > playlist.size() - 1) return;
                                    TrackItem currentItem = playlist.get(currentIndex);
                                    if (currentItem!=null){
                                        String thumbnailPath = currentItem.thumbnailLink;
                                        if (StringUtils.e(thumbnailPath)){
                                            // Picasso's get() loads synchronously and must not run
                                            // on the main thread, which is why this block has its
                                            // own thread.
                                            lastBitmap = Picasso.get().load(thumbnailPath).get();

                                            callback.onBitmap(lastBitmap);
                                        }
                                    }
                                } catch (Exception | Error e){
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                        return null;
                    } else {
                        // Local mode looks up the playlist by the player's item index rather than
                        // currentIndex; an entry without an audio path falls back to its video
                        // path.
                        String path = playlist.get(player.getCurrentMediaItemIndex()).filePath;
                        if (path == null) {
                            path = playlist.get(player.getCurrentMediaItemIndex()).filePathVideo;
                        }
                        final String filePath = path;
                        // loadEmbeddedArt reads the file, so it runs off the main thread; a null
                        // result is passed to the callback as well.
                        Thread thread = new Thread(() -> {
                            Bitmap art = null;
                            try {

                                art = loadEmbeddedArt(filePath);

                                callback.onBitmap(art);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        thread.start();
                        return null;
                    }


                } catch (Exception e){
                    // no artwork for this item
                }
                // Reached when the lookup above throws, for example for an index past the end of
                // the playlist, so the notification shows no artwork.
                return null;
            }

            @Override
            public CharSequence getCurrentSubText(Player player) {
                return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
            }
        };


        // Notification
        notificationManager = new PlayerNotificationManager.Builder(
                AppContextProvider.getAppContext(),
                900,
                ResourceStrings.getResourceString(this,R.string.notification_channel_id)
                )
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    // Promotes the service to the foreground the first time an ongoing
                    // notification is posted, and drops foreground state when the notification
                    // stops being ongoing; foregroundStarted makes each change happen once rather
                    // than on every notification update.
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Called when the notification is shown or updated
                        if (ongoing && !foregroundStarted) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // From Android Q the media-playback service type is passed
                                    // explicitly, the same type onStartCommand uses.
                                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                                } else {
                                    startForeground(notificationId, notification);
                                }
                                // Set only after startForeground returns, so if it throws, the
                                // next ongoing notification tries again.
                                foregroundStarted = true;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else if (!ongoing && foregroundStarted) {
                            // This notification is no longer "ongoing"
                            foregroundStarted = false;
                            // During a transient focus loss the service stays in the foreground
                            // while it waits to resume.
                            if (!resumeOnFocus) {
                                if (Build.VERSION.SDK_INT >= 35) {
                                    // Both branches keep the notification showing while making the
                                    // service an ordinary background service again; API 35 and
                                    // newer take the flag form, older versions the boolean form.
                                    stopForeground(STOP_FOREGROUND_DETACH);
                                } else {
                                    stopForeground(false); // false = notification stays visible
                                }
                            }
                        }
                    }
                })
        .build();

        // Play/pause stays, along with the manager's default previous and next actions; rewind and
        // fast-forward are hidden in both the full and the compact view.
        notificationManager.setUsePlayPauseActions(true);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUseRewindActionInCompactView(false);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseFastForwardActionInCompactView(false);
        // Empty placeholder so the field is non-null before the first request; each start method
        // replaces it.
        mediaSource = new ConcatenatingMediaSource();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // Built here on the main thread, so its application looper is the main looper and later
        // calls must come from that thread.
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        // Receiver for the audio-becoming-noisy broadcast
        noisyReceiver = new NoisyAudioReceiver(player);
        // Android sends this broadcast when audio is about to switch to the speaker, for instance
        // when headphones are unplugged.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Player listener
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

            }

            // Any playback error pauses the player, and the UI gets code 102 with playing and
            // paused both false.
            @Override
            public void onPlayerError(PlaybackException error) {
                // Stream failed — stop playback and broadcast the stopped state
                player.setPlayWhenReady(false);
                broadcastState(PlaybackService.this, false, false);
            }

            // Detects moves to another item, by auto-advance, skip or seek, by comparing the
            // player's item index with currentIndex. When the new item is one of the last two,
            // loadMoreRelated tops up the chain; with five items, reaching index 3 or 4 triggers
            // it.
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                // Set by preparePlaylistFrom around its own seek; clearing it here means only that
                // one discontinuity is skipped.
                if(ignoreNextTransition==true){
                    ignoreNextTransition = false;
                    return;
                }

                int idx = player.getCurrentMediaItemIndex();

                if (idx != currentIndex) {
                    currentIndex = idx;

                    // Broadcast title for UI update
                    try {
                        // The catch covers an index past the end of the playlist or a null
                        // playlist, so a mismatch costs only the title update.
                        broadcastTitle(PlaybackService.this, playlist.get(currentIndex).title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Load more related tracks
                    if (playlistMode && currentIndex >= playlist.size() - 2) {
                        loadMoreRelated();
                    }
                }
            }

            @Override
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            }

            @Override
            public void onAudioSessionIdChanged(int i) {
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            }

            @Override
            public void onCues(CueGroup cueGroup) {
            }

            @Override
            public void onCues(List<Cue> list) {
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceVolumeChanged(int i, boolean b) {
            }

            @Override
            public void onEvents(Player player, Player.Events events) {

            }

            @Override
            public void onIsLoadingChanged(boolean b) {

            }

            // Fires when actual playback starts or stops. isPaused is true only when play is
            // requested but not happening, such as while buffering; an explicit pause, with
            // playWhenReady false, reports false for both. Sent as code 103.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

                boolean isPaused = player.getPlayWhenReady() == true && isPlaying == false;

                broadcastStatus(PlaybackService.this, isPlaying, isPaused);
            }


            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onMaxSeekToPreviousPositionChanged(long i) {
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onMetadata(Metadata metadata) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            // Locks are held while play is requested and the media has not ended, so buffering
            // keeps them too. A pause or the end releases both, drops foreground state while
            // keeping the notification, and broadcasts not-playing (code 100).
            @Override
            public void onPlaybackStateChanged(int state) {
                // Hold/release wake+wifi lock based on playback
                if (player.getPlayWhenReady() && state != Player.STATE_ENDED) {
                    // Playing or buffering — keep the CPU (and Wi-Fi for streams) awake
                    updateWakeLock(true);
                    // Only streamed playlist-mode media needs the Wi-Fi lock; local playback keeps
                    // just the CPU awake.
                    if (playlistMode) updateWifiLock(true);
                    if (videoMode == true) {
                        broadcastPlaying(PlaybackService.this,true);
                    }
                } else {
                    // Paused or ended — release locks
                    updateWakeLock(false);
                    updateWifiLock(false);
                    if (Build.VERSION.SDK_INT >= 35) {
                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(false); // false = notification stays visible
                    }
                    broadcastPlaying(PlaybackService.this,false);
                }
                // Recomputed here too, so the UI also hears of state changes that leave isPlaying
                // unchanged, such as buffering turning into ready while paused.
                boolean isPlaying = player.isPlaying();

                boolean isPaused =
                        player.getPlayWhenReady() == true
                                && isPlaying == false;

                broadcastStatus(PlaybackService.this,isPlaying, isPaused);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {
            }

            @Override
            public void onPlayerErrorChanged(@Nullable PlaybackException error) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
            }

            @Override
            public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
            }

            @Override
            public void onVolumeChanged(float volume) {

            }
        });

        // Media session for lock screen controls
        mediaSession = new MediaSessionCompat(getApplicationContext(),ResourceStrings.getResourceString(getApplicationContext(),R.string.media_session_tag));
        mediaSession.e(true);
        notificationManager.setMediaSessionToken(mediaSession.b());
        // Connect MediaSession actions to ExoPlayer
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void i() { if (player != null) player.setPlayWhenReady(true); }
            @Override
            public void h() { if (player != null) player.setPlayWhenReady(false); }

            @Override
            public void z() {
                // Guarded by hasNextMediaItem, so a next command at the last item does nothing.
                if (player != null && player.hasNextMediaItem()) {
                    player.seekToNextMediaItem();
                }
            }

            @Override
            public void A() {
                if (player != null && player.hasPreviousMediaItem()) {
                    player.seekToPreviousMediaItem();
                }
            }
            @Override
            public void C() {
                // stop() keeps the player instance, so a later start intent can set a new source
                // and prepare again; release happens only in onDestroy.
                if (player != null) player.stop();
            }
            @Override
            public void s(long pos) {
                if (player != null) player.seekTo(pos);
            }
        });

        // Keep the media session metadata and playback state in sync
        player.addListener(new Player.Listener() {
            // A second listener, apart from the UI one above, mirrors the player into the media
            // session: metadata on each item transition, playback state whenever playing or the
            // playback state changes.
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                updateMediaMetadata();
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlaybackState();
            }
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                updatePlaybackState();
            }
        });

        // Attaching the player last means the first notification is built with the adapter,
        // session token and action settings already in place.
        notificationManager.setPlayer(player);
    }

    /**
     * Creates the low-importance channel for the playback notification: no sound or vibration, no
     * launcher badge, full content on the lock screen. Channels exist only from Android O, so
     * older versions skip this, and re-creating an existing id does not add a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ResourceStrings.getResourceString(this, R.string.notification_channel_name);
            String description = ResourceStrings.getResourceString(this,R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(ResourceStrings.getResourceString(this,R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns the picture embedded in a local media file, or null when the path is null, the
     * source can't be opened, or there is no picture. It blocks on file access, so callers run it
     * off the main thread. Strings with the uri_prefix resource open as content URIs; anything
     * else is a file path.
     */
    static Bitmap loadEmbeddedArt(String filePath) {
        if (filePath == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (filePath.startsWith(ResourceStrings.getResourceString(AppContextProvider.getAppContext(),R.string.uri_prefix))) {
                // URI string
                Uri uri = Uri.parse(filePath);
                retriever.setDataSource(AppContextProvider.getAppContext(), uri);
            } else {
                // Plain path fallback
                retriever.setDataSource(filePath);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        // The picture bytes are read before release, because the retriever can't be used
        // afterwards; a failed release is only logged.
        byte[] art = retriever.getEmbeddedPicture();
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (art != null) {
            // decodeByteArray returns null for bytes it can't decode, so callers get null for both
            // missing and unreadable art.
            return BitmapFactory.decodeByteArray(art, 0, art.length);
        } else {
            return null; // no embedded art
        }
    }

    /**
     * The four broadcast helpers all send on one local action, told apart by the extra_action
     * code: 100 playing, 101 title, 102 state, 103 status. LocalBroadcastManager keeps them inside
     * the app process.
     */
    static void broadcastTitle(Context context, String title) {
        Intent intent = new Intent(ResourceStrings.getResourceString(context,R.string.player_broadcast_action));
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_value), title);
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_action),101);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * State report sent on start, stop and error; the paused flag goes under the extra_paused
     * resource key.
     */
    static void broadcastState(Context context, boolean isPlaying,boolean isPaused) {
        Intent intent = new Intent(ResourceStrings.getResourceString(context,R.string.player_broadcast_action));
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_value), isPlaying);
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_paused), isPaused);
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_action),102);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastPlaying(Context context, boolean isPlaying) {
        Intent intent = new Intent(ResourceStrings.getResourceString(context,R.string.player_broadcast_action));
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_value), isPlaying);
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_action),100);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike broadcastState, the paused flag goes under the literal key isPaused, so receivers of
     * code 103 must read that key.
     */
    static void broadcastStatus(Context context, boolean isPlaying, boolean isPaused) {
        Intent intent = new Intent(ResourceStrings.getResourceString(context,R.string.player_broadcast_action));
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_value), isPlaying);
        intent.putExtra("isPaused", isPaused);
        intent.putExtra(ResourceStrings.getResourceString(context,R.string.extra_action),103);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Publishes title, artist and duration of the item at currentIndex to the media session for
     * lock-screen and external controllers. Does nothing while the session, playlist or a valid
     * index is missing, such as before the first start when currentIndex is -1.
     */
    private void updateMediaMetadata() {
        if (mediaSession == null || playlist == null || currentIndex < 0 || currentIndex >= playlist.size())
            return;

        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        TrackItem track = playlist.get(currentIndex);

        metaBuilder.c(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
        metaBuilder.c(MediaMetadataCompat.METADATA_KEY_ARTIST, track.channelTitle);

        // Add duration if known
        long duration = player != null ? player.getDuration() : -1L;
        // Stored even when unknown: then getDuration returns C.TIME_UNSET instead of a length, and
        // -1 is used only when there is no player.
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        mediaSession.setMetadata(metaBuilder.a());
    }

    /**
     * Updates the media session playback state (playing, paused, etc.)
     */
    private void updatePlaybackState() {
        if (mediaSession == null || player == null) return;

        int state;
        // Buffering stays buffering, ready becomes playing or paused by playWhenReady, ended
        // becomes stopped, and idle becomes none.
        if (player.getPlaybackState() == Player.STATE_BUFFERING) state = PlaybackStateCompat.STATE_BUFFERING;
        else if (player.getPlaybackState() == Player.STATE_READY) state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        else if (player.getPlaybackState() == Player.STATE_ENDED) state = PlaybackStateCompat.STATE_STOPPED;
        else state = PlaybackStateCompat.STATE_NONE;

        // The position is taken at this moment with speed 1, which lets session clients
        // extrapolate the position between updates.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, player.getCurrentPosition(), 1f)
                .b(PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO);

        mediaSession.setPlaybackState(stateBuilder.a());
    }

    /**
     * Marks the running request as cancelled; startRelatedPlayback and startRelatedVideo find the
     * generation at their next check and stop before touching the player.
     */
    static void markCurrentRequestCancelled() {
        cancelledRequests.add(requestGeneration);
    }

    /**
     * Entry point for play requests. Both actions enter the foreground at once with a placeholder
     * notification under id 900, the id PlayerNotificationManager also uses, then pause what is
     * playing and start the audio or video path chosen by playlistMode. Other actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the default handling without touching the player.
        if (intent == null) return super.onStartCommand(null, flags, startId);

        // Enter foreground with the media notification
        if (Objects.equals(intent.getStringExtra(ResourceStrings.getResourceString(this,R.string.extra_action)), ACTION_PLAY)) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startForeground(900, buildNotification());
            } else {
                startForeground(900, buildNotification(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }

            if (playlistMode == false) {
                // Local file playback
                player.setPlayWhenReady(false);
                // The playlist position to start from; without the extra, playback starts at the
                // first track.
                int index = intent.getIntExtra(ResourceStrings.getResourceString(this,R.string.extra_index), 0);
                preparePlaylistFrom(index);
                notificationManager.setPlayer(player);
                broadcastState(PlaybackService.this, true, false);
            } else {
                player.setPlayWhenReady(false);
                // A fresh played-id list per playlist-mode start, so the chain may again pick
                // tracks from an earlier session.
                playedIds = new ArrayList<>();
                startRelatedPlayback();
                 notificationManager.setPlayer(player);
                broadcastState(PlaybackService.this, true, false);
            }
        } else if (Objects.equals(intent.getStringExtra(ResourceStrings.getResourceString(this,R.string.extra_action)), ACTION_PLAY_VIDEO)) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startForeground(900, buildNotification());
            } else {
                startForeground(900, buildNotification(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }

            // Local video plays only the first playlist entry, prepared synchronously on this
            // thread.
            if (playlistMode == false) {
                player.setPlayWhenReady(false);
                notificationManager.setPlayer(player);
                prepareVideoFile();
                broadcastState(PlaybackService.this, true, true);
            } else {
                player.setPlayWhenReady(false);
                playedIds = new ArrayList<>();
                 notificationManager.setPlayer(player);
                // The related-video path broadcasts its state itself once the stream is resolved,
                // so no broadcast is sent here.
                startRelatedVideo();
            }
        }

        // START_NOT_STICKY: the OS does not recreate the service after killing it
        return START_NOT_STICKY;
    }



    /**
     * Minimal placeholder on the playback channel, there only so startForeground has something to
     * show before PlayerNotificationManager posts the real notification under the same id.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this,ResourceStrings.getResourceString(this,R.string.notification_channel_id))
                .F(R.mipmap.ic_launcher)
                // Attach the media session token
                .setStyle(new MediaStyle().setMediaSession(mediaSession.b()))
                .c();
    }

    // ── Resolve a URI for a track, handling both local filePath and URI string ─

    private Uri resolveUri(TrackItem item) {
        // Only the audio path is used; an entry without one, or whose local file no longer exists,
        // yields null and callers skip it.
        if (item.filePath != null) {
            if (item.filePath.startsWith(ResourceStrings.getResourceString(this,R.string.uri_prefix))) {
                // already a URI string... return as it is
                return Uri.parse(item.filePath);
            } else {
                // otherwise build a URI for the local file
                File file = new File(item.filePath);
                // A missing file falls through to null rather than to a URI that would fail when
                // the player loads it.
                if (file.exists()) return AppContextProvider.getFileUri(this,file);
            }
        }
        return null;
    }

    /**
     * Requests full, indefinite focus for the music stream with the stream-based AudioManager
     * call; each start path calls it on the main thread right before setting the player's source.
     */
    final boolean requestAudioFocus2(){
        // Focus is requested once and cached; `hasAudioFocus` is cleared on a permanent loss.
        if (!hasAudioFocus) {
            AudioManager audioManager = (AudioManager) AppContextProvider.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
            // A failed request leaves the flag false, so the next call asks again.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
        return hasAudioFocus;
    }

    /**
     * Pauses, ducks or resumes the player as focus moves between apps; any Throwable is caught and
     * logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                // Volume goes back to full on every gain, undoing a duck; playback resumes only
                // when a transient loss set resumeOnFocus, and clearing it makes that happen once.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume if we previously lost focus temporarily
                    if (player != null) {
                        player.setVolume(1.0f);
                        if (resumeOnFocus) {
                            player.setPlayWhenReady(true);
                            resumeOnFocus = false;
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss — pause without resuming later
                    hasAudioFocus = false;
                    if (player != null) {
                        resumeOnFocus = false;
                        player.setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Temporary loss
                    // Pause but remember so we can resume
                    if (player != null) {
                        // Recorded before pausing: if the user had already paused, isPlaying is
                        // false and a regain will not start playback.
                        resumeOnFocus = player.isPlaying();
                        player.setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Short loss — duck volume to 30%
                    if (player != null) player.setVolume(0.3f);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in roughly reverse order of onCreate: locks, player, static references, session,
     * notification, receiver and foreground state, then tells the UI nothing is playing or paused
     * (code 102).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        updateWakeLock(false);
        updateWifiLock(false);
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (mediaSource != null) {
            // Clearing the static source and playlist makes pending background threads stop at
            // their null checks or fail into their catch blocks instead of appending to a dead
            // queue.
            mediaSource = null;
        }

        if (playlist != null) {
            playlist = null;
        }

        if (mediaSession != null) {
            mediaSession.d();
        }

        if (notificationManager!=null){
            // Detaching the player makes PlayerNotificationManager cancel its notification.
            notificationManager.setPlayer(null);
        }

        if (noisyReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so this is caught and logged.
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= 35){
            try{
                stopForeground(Service.STOP_FOREGROUND_DETACH);
            } catch(Exception e){
                e.printStackTrace();
            }
        }


        broadcastState(this, false,false);
    }

    /**
     * Appends related tracks on a background thread until two follow the current one. Each pass
     * takes the first related item of the last queued track, skips played ids, resolves its stream
     * link, and appends a source and a playlist entry together so indices stay aligned.
     */
    void loadMoreRelated() {
        // When PlaybackSettings reports initialized the chain is never extended; a busy app, a
        // running fetch, local mode or a missing source or playlist also stop it.
        if (PlaybackSettings.getInstance(PlaybackService.this).initialized) return;
        if (SharedState.isBusy || fetchingMore || !playlistMode || mediaSource == null || playlist == null) return;

        // Tracks still needed so two follow the current item, in a one-element array so the
        // anonymous thread can decrement it. With five tracks, currentIndex 3 gives 2 - (5 - 1 -
        // 3) = 1, currentIndex 4 gives 2, and currentIndex 2 gives 0, so the loop does not run.
        final int[] missing = {2 - (playlist.size() - 1 - currentIndex)};

        new Thread() {
            @Override public void run() {
                // Captured when the thread starts; a request that begins later bumps
                // requestGeneration and stops the loop at its next check.
                final int generation = requestGeneration;
                fetchingMore = true;
                try {
                    // Each pass follows the related chain from the last queued item; it ends when
                    // enough tracks were added, a newer request starts, or no related item is
                    // found or resolved.
                    while (missing[0] > 0 && generation == requestGeneration) {
                        // Fetch related track using NewPipe logic
                        TrackItem lastItem = playlist.get(playlist.size() - 1);

                        StreamingService service = StreamingServices.getService(0);
                        StreamExtractor extractor = service.j(lastItem.videoLink);
                        extractor.b();

                        InfoItemsCollector<? extends InfoItem,?> collected = extractor.p();
                        String relatedTrackUrl = null;
                        if (collected!=null){
                            Optional<? extends InfoItem> firstItem = collected.f().stream().findFirst();
                            if (firstItem.isPresent()){
                                relatedTrackUrl = firstItem.get().j(); //first related
                            }
                        }
                        // No related item: stop fetching; tracks already added stay queued.
                        if (relatedTrackUrl == null) break;

                        extractor = service.j(relatedTrackUrl);
                        extractor.b();
                        String relatedId = extractor.g();

                        // Skip tracks that were already played, following the related chain
                        int maxTries = 3;
                        int tries = 0;
                        while (playedIds.contains(relatedId) && tries <= maxTries && generation == requestGeneration) {
                            tries++;
                            String backupTrackUrl = null;
                            InfoItemsCollector<? extends InfoItem,?> backupCollected = extractor.p();
                            if (backupCollected!=null){
                                Optional<? extends InfoItem> firstBackupItem = backupCollected.f().stream().findFirst();
                                if (firstBackupItem.isPresent()){
                                    backupTrackUrl = firstBackupItem.get().j(); //first related
                                }
                            }
                            // A dead end while skipping returns from run, ending the whole fetch
                            // rather than this pass; the finally block still clears fetchingMore.
                            if (backupTrackUrl == null) return;

                            extractor = service.j(backupTrackUrl);
                            extractor.b();
                            relatedId = extractor.g();
                        }

                        // The thumbnail comes from the first entry of extractor.q(); an empty list
                        // throws there, and the outer catch ends the fetch.
                        TrackItem nextItem = new TrackItem(extractor.g());
                        nextItem.thumbnailLink = extractor.q().get(0).d();
                        nextItem.title = extractor.i();
                        // Rebuilt from the video_link_prefix resource and the id; the next pass
                        // reads it back from the end of the playlist to continue the chain.
                        nextItem.videoLink = ResourceStrings.getResourceString(PlaybackService.this,R.string.video_link_prefix)+nextItem.id;

                        boolean search = false;
                        try {
                            // A resolver exception is logged and leaves search false, which ends
                            // the fetch; on success nextItem.directLinkToPreview is the stream URL
                            // below.
                            search = new StreamLinkResolver(nextItem,PlaybackService.this,true).retryConvert();
                        } catch (LinkResolveException e) {
                            e.printStackTrace();
                        }
                        if (search == true) {
                            // Recorded as played only once its link resolved, so an unresolved
                            // track can be tried in a later fetch.
                            playedIds.add(relatedId);
                            final TrackItem finalNextItem = nextItem;
                            // Each data source from this factory uses the http_user_agent resource
                            // as user agent and sends the stream link itself under the
                            // request_header_name header.
                            HttpDataSource.BaseFactory myfac = new HttpDataSource.BaseFactory(){
                                @Override
                                protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
                                    DefaultHttpDataSource.Factory fac = new DefaultHttpDataSource.Factory().setUserAgent(ResourceStrings.getResourceString(PlaybackService.this,R.string.http_user_agent));
                                    HttpDataSource dataSource = fac.createDataSource();
                                    dataSource.setRequestProperty( ResourceStrings.getResourceString(PlaybackService.this,R.string.request_header_name), finalNextItem.directLinkToPreview );
                                    return dataSource;
                                }
                            };

                            try {
                                // Constant-bitrate seeking lets the player seek in progressive
                                // streams without a seek index by estimating byte offsets from the
                                // bitrate.
                                ProgressiveMediaSource mediaSource2 = new ProgressiveMediaSource.Factory(myfac,
                                        new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                                        .createMediaSource(MediaItem.fromUri(Uri.parse(nextItem.directLinkToPreview)));
                                // Checked again after the slow resolve, so a track fetched for an
                                // older request never lands in the new queue.
                                if (generation != requestGeneration) return;
                                // Read into a local once, so a field set to null or replaced can't
                                // slip in between the null check and the add.
                                ConcatenatingMediaSource m = mediaSource;
                                if (m == null) return;
                                m.addMediaSource(mediaSource2);
                                // Appended in the same order as the source, so the player's item
                                // index keeps matching the playlist index that the listeners and
                                // notification use.
                                playlist.add(nextItem);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            // Only decremented for tracks whose link resolved; a failed resolve
                            // ends this fetch.
                            missing[0]--;
                        } else {
                            break;
                        }
                    }
                } catch(Exception | Error e){
                    e.printStackTrace();
                } finally {
                    fetchingMore = false;
                }
            }
        }.start();
    }

    /**
     * Plays local entries starting at index: the target track starts at once on the main thread,
     * while the others are resolved on a background thread and merged around it. With five tracks
     * and index 2, one source sits at position 0; items 0 and 1 are inserted at 0, moving it to 2,
     * and items 3 and 4 at 3.
     */
    void preparePlaylistFrom(int index) {
        // Bumped first, so a merge still pending from an earlier call sees a newer generation and
        // drops itself.
        requestGeneration++;

        videoMode = false;

        if (playlist == null) return;
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory
        , new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true));
        // Build only the track we need immediately
        Uri firstUri = resolveUri(playlist.get(index));
        // If the target track has no URI, the player keeps its previous source and currentIndex is
        // unchanged.
        if (firstUri == null) return;

        mediaSource = new ConcatenatingMediaSource();

        ProgressiveMediaSource firstSource = factory
                .createMediaSource(MediaItem.fromUri(firstUri));
        mediaSource.addMediaSource(firstSource);

        // Start playback immediately from the target index
        mainHandler.post(() -> {
            ignoreNextTransition = true;
            requestAudioFocus2();
            player.setMediaSource(mediaSource);
            player.prepare();
            // The first source sits at index 0 until the background merge inserts earlier tracks,
            // so the seek here targets index 0; `ignoreNextTransition`
            // swallows the discontinuity this seek causes so `currentIndex` is set directly below
            // instead.
            player.seekTo(0, 0);
            player.setPlayWhenReady(true);
            // Set straight to the playlist index, though the player reports item 0 until earlier
            // tracks are merged in.
            currentIndex = index;
        });
         ArrayList<MediaSource> beforeSources = new ArrayList<>();
         ArrayList<MediaSource> afterSources = new ArrayList<>();
        final int generation = requestGeneration;
        // resolveUri checks the file system, so the remaining URIs are resolved here off the main
        // thread; entries without a URI are left out.
        new Thread(() -> {
            for (int i = 0; i < playlist.size(); i++) {
                if (i == index) continue;

                Uri uri = resolveUri(playlist.get(i));
                if (uri == null) continue;

                ProgressiveMediaSource source = factory.createMediaSource(MediaItem.fromUri(uri));

                if (i < index) {
                    beforeSources.add(source);
                } else {
                    afterSources.add(source);
                }
            }

            // merge on main thread
            mainHandler.post(() -> {
                // If another request started meanwhile, mediaSource belongs to it, so these
                // sources are dropped instead of mixing two playlists.
                if (generation != requestGeneration) return;
                try {
                    // Inserting before the playing item does not interrupt it; the player's item
                    // index shifts up by the number inserted.
                    mediaSource.addMediaSources(0, beforeSources);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaSource.addMediaSources(index + 1, afterSources);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // When some earlier tracks had no URI, fewer than `index` sources were
                        // inserted, so `index + 1` can be past the end; this retries right
                        // after the first source. Example: index 3 with one earlier track missing leaves 3 sources,
                        // so index 4 fails and index 3 is used.
                        mediaSource.addMediaSources(beforeSources.size() + 1, afterSources);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });

        }).start();
    }

    /**
     * Starts playlist-mode audio from the first entry: resolves its stream on a background thread,
     * prepares the player on the main thread, then asks loadMoreRelated for two followers. On
     * failure the UI gets code 15 with the track and the player is cleared.
     */
    void startRelatedPlayback() {

        // Taken up front because resolving and streaming both use the network; the cancel and
        // failed-resolve paths below release it.
        updateWifiLock(true);

        requestGeneration++;
        videoMode = false;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        // Checked after the generation bump and source reset, so even a call with no playlist
        // invalidates earlier requests.
        if (playlist == null) return;

        final TrackItem track = playlist.get(0);

        // The first track counts as played so the related chain does not loop back to it.
        playedIds.add(track.id);

        final int generation = requestGeneration;
        new Thread(){
            @Override public void run(){

                try {
                    // Generation and cancellation are checked before and after the slow resolve,
                    // since either can change while it runs.
                    if (generation != requestGeneration) return;

                    if (cancelledRequests.contains(generation)) {
                        cancelledRequests.remove((Integer) generation);
                        updateWifiLock(false);
                        return;
                    }

                    ProgressiveMediaSource mediaSource2 = null;

                    // When PlaybackSettings reports initialized, the track's filePath is streamed
                    // as is with directLinkToPreview as header; otherwise StreamLinkResolver must
                    // resolve the link first, and a failed resolve leaves mediaSource2 null.
                    if (PlaybackSettings.getInstance(PlaybackService.this).initialized) {
                        HttpDataSource.BaseFactory myfac = new HttpDataSource.BaseFactory() {
                            @Override
                            protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
                                DefaultHttpDataSource.Factory fac = new DefaultHttpDataSource.Factory().setUserAgent(ResourceStrings.getResourceString(PlaybackService.this, R.string.http_user_agent));
                                HttpDataSource dataSource = fac.createDataSource();
                                dataSource.setRequestProperty(ResourceStrings.getResourceString(PlaybackService.this, R.string.request_header_name), track.directLinkToPreview);
                                return dataSource;
                            }
                        };
                        mediaSource2 = new ProgressiveMediaSource.Factory(myfac,
                                new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                                .createMediaSource(MediaItem.fromUri(Uri.parse(track.filePath)));
                    } else {
                        boolean search = new StreamLinkResolver(track, PlaybackService.this, true).retryConvert();
                        if (search == true) {
                            final TrackItem finalDefaultVideoPlayOrder = track;
                            HttpDataSource.BaseFactory myfac = new HttpDataSource.BaseFactory() {
                                @Override
                                protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
                                    DefaultHttpDataSource.Factory fac = new DefaultHttpDataSource.Factory().setUserAgent(ResourceStrings.getResourceString(PlaybackService.this, R.string.http_user_agent));
                                    HttpDataSource dataSource = fac.createDataSource();
                                    dataSource.setRequestProperty(ResourceStrings.getResourceString(PlaybackService.this, R.string.request_header_name), finalDefaultVideoPlayOrder.directLinkToPreview);
                                    return dataSource;
                                }
                            };
                            mediaSource2 = new ProgressiveMediaSource.Factory(myfac,
                                    new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                                    .createMediaSource(MediaItem.fromUri(Uri.parse(track.directLinkToPreview)));
                        }

                    }


                    // Re-checked after resolving so a superseded or cancelled request never
                    // reaches the player.
                    if (generation != requestGeneration) return;



                    if (cancelledRequests.contains(generation)) {
                        cancelledRequests.remove((Integer) generation);
                        updateWifiLock(false);
                        return;
                    }

                    if (mediaSource2 != null) {
                        // Read once into a local so a concurrent replacement or the onDestroy
                        // reset can't change it between the check and the add.
                        ConcatenatingMediaSource m = mediaSource;
                        if (m == null) return;
                        m.addMediaSource(mediaSource2);

                        // Player calls are posted to the main thread; a successful start clears
                        // every pending cancellation, including stale ones.
                        mainHandler.post(() -> {
                            try {
                                requestAudioFocus2();
                                player.setMediaSource(mediaSource);
                                player.prepare();
                                player.setPlayWhenReady(true);
                                cancelledRequests.clear();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        });

                        // Runs on this worker right after posting the start; with one track and
                        // currentIndex 0 it asks for 2 - (1 - 1 - 0) = 2 more.
                        loadMoreRelated();
                    } else {
                        // A failed resolve only releases the Wi-Fi lock; no broadcast is sent in
                        // that case.
                        updateWifiLock(false);
                    }

                }catch(Exception | Error e){
                    e.printStackTrace();

                    // Any exception or error, including ones from the resolver, is reported as
                    // code 15 with the track under the extra_item key.
                    Intent terminateLoader = new Intent(ResourceStrings.getResourceString(PlaybackService.this,R.string.player_broadcast_action));
                    terminateLoader.putExtra(ResourceStrings.getResourceString(PlaybackService.this,R.string.extra_action),15);
                    terminateLoader.putExtra(ResourceStrings.getResourceString(PlaybackService.this,R.string.extra_item),track);
                    LocalBroadcastManager.getInstance(PlaybackService.this).sendBroadcast(terminateLoader);

                    // The player is cleared on the main thread, its own thread, even though the
                    // failure happened here.
                    mainHandler.post(() -> {
                        player.stop();
                        player.clearMediaItems();
                    });
                }
            }
        }.start();

    }

    /**
     * Playlist-mode video version of startRelatedPlayback: StreamLinkResolver's fallback chain
     * resolves the first entry, told whether Wi-Fi and mobile data are connected, and the player
     * streams its directLinkToMp4. This method does not call loadMoreRelated.
     */
    void startRelatedVideo() {

        updateWifiLock(true);

        requestGeneration++;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        if (playlist == null) return;

        final TrackItem track = playlist.get(0);
        final int generation = requestGeneration;

        playedIds.add(playlist.get(0).id);

        // The old media is stopped and cleared at once, so nothing keeps playing while the link
        // resolves; playWhenReady is set now so playback begins as soon as the source is prepared.
        player.stop();
        player.clearMediaItems();
        player.setPlayWhenReady(true);

        new Thread(){
            @Override public void run(){
                try{
                    boolean search = new StreamLinkResolver(track, PlaybackService.this,false).runFallbackChain(NetworkUtils.isWifiConnected(PlaybackService.this),NetworkUtils.isMobileConnected(PlaybackService.this));
                    if (search == true){
                        final TrackItem finalDefaultVideoPlayOrder = track;
                        HttpDataSource.BaseFactory myfac = new HttpDataSource.BaseFactory() {
                            @Override
                            protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
                                DefaultHttpDataSource.Factory fac = new DefaultHttpDataSource.Factory().setUserAgent(ResourceStrings.getResourceString(PlaybackService.this,R.string.http_user_agent));
                                HttpDataSource dataSource = fac.createDataSource();
                                dataSource.setRequestProperty( ResourceStrings.getResourceString(PlaybackService.this,R.string.request_header_name), finalDefaultVideoPlayOrder.directLinkToMp4 );
                                return dataSource;
                            }
                        };
                        // Checked before building the source, after it and once more before
                        // posting, so a request superseded or cancelled partway stops as early as
                        // possible.
                        if (generation != requestGeneration) return;
                        if (cancelledRequests.contains(generation)) {
                            cancelledRequests.remove((Integer) generation);
                            updateWifiLock(false);
                            return;
                        }

                        ProgressiveMediaSource mediaSource2 = new ProgressiveMediaSource.Factory(myfac,
                                new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                                .createMediaSource(MediaItem.fromUri(Uri.parse(track.directLinkToMp4)));
                        if (generation != requestGeneration) return;
                        if (cancelledRequests.contains(generation)) {
                            cancelledRequests.remove((Integer) generation);
                            updateWifiLock(false);
                            return;
                        }

                        mediaSource.addMediaSource(mediaSource2);

                    }
                    if (generation == requestGeneration) {
                        if (cancelledRequests.contains(generation)){
                            cancelledRequests.remove((Integer)generation);
                            updateWifiLock(false);
                            return;
                        }
                        // The main-thread start also clears all pending cancellations and reports
                        // code 102 to the UI.
                        mainHandler.post(() -> {
                            requestAudioFocus2();
                            player.setMediaSource(mediaSource);
                            player.prepare();
                            player.setPlayWhenReady(true);
                            cancelledRequests.clear();
                            broadcastState(getApplicationContext(), true, true);
                        });
                    }
                }catch(Exception | Error e){
                    e.printStackTrace();

                    Intent terminateLoader = new Intent(ResourceStrings.getResourceString(PlaybackService.this,R.string.player_broadcast_action));
                    // Failures on this path use code 16, letting receivers tell video failures
                    // from audio ones (code 15).
                    terminateLoader.putExtra(ResourceStrings.getResourceString(PlaybackService.this,R.string.extra_action),16);
                    terminateLoader.putExtra(ResourceStrings.getResourceString(PlaybackService.this,R.string.extra_item),track);
                    LocalBroadcastManager.getInstance(PlaybackService.this).sendBroadcast(terminateLoader);

                    mainHandler.post(() -> {
                        player.stop();
                        player.clearMediaItems();
                    });
                }
            }
        }.start();
    }

    /**
     * Prepares and plays only the first entry's local video, synchronously on the calling thread,
     * using filePathVideo with the same URI rules as resolveUri; with no path or a missing file
     * nothing is prepared.
     */
    void prepareVideoFile() {
        requestGeneration++;

        currentIndex = 0;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();

        if (playlist == null) return;
        TrackItem defaultVideoPlayOrder = playlist.get(0);
        if (defaultVideoPlayOrder.filePathVideo != null) {
            Uri uri = null;
            if (defaultVideoPlayOrder.filePathVideo.startsWith(ResourceStrings.getResourceString(this,R.string.uri_prefix))) {
                // already a URI string... return as it is
                uri = Uri.parse(defaultVideoPlayOrder.filePathVideo);
            } else {
                // otherwise build a URI for the local file
                File file = new File(defaultVideoPlayOrder.filePathVideo);
                if (file.exists()) uri = AppContextProvider.getFileUri(this, file);
            }
            if (uri != null) {

                // Create the initial media source from the first item in the playlist
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
                ProgressiveMediaSource firstSource = new ProgressiveMediaSource.Factory(dataSourceFactory
                        , new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                        .createMediaSource(MediaItem.fromUri(uri));

                mediaSource.addMediaSource(firstSource);

                // Unlike the other start paths this calls the player directly rather than through
                // mainHandler, so it relies on running on the main thread, as it does from
                // onStartCommand.
                requestAudioFocus2();
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
            }
        }
    }
}
