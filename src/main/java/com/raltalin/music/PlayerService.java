/*
 * Runs background media playback as a started Android service. onStartCommand picks one of four
 * start paths (local audio, online audio, local video, online video) from the command extra and
 * the static isOnlineMode flag, and each path gives a new ConcatenatingMediaSource to the one
 * shared ExoPlayer. Playback state lives in static fields (player, playlist, currentIndex,
 * requestId, cancelledRequests), so other classes read and change it directly, and worker threads
 * compare requestId to drop results from a start that has since been replaced. Player listener
 * callbacks keep the wake and Wi-Fi locks, the foreground state and local status broadcasts in
 * step with playback, and online audio adds related tracks to the queue as playback nears its end.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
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
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsCollector;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/**
 * Implements the audio focus listener itself, so requestAudioFocus2 registers this instance and
 * onAudioFocusChange pauses, ducks or resumes the shared player.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The one player used by every start path and by other classes through this static field;
     * onCreate creates it and onDestroy releases it.
     */
    public static ExoPlayer player;
    /**
     * Queue the player is prepared with. Each start path puts a new instance here, and worker
     * threads append to whatever instance the field holds when they finish, which is why they
     * compare requestId before appending.
     */
    public static ConcatenatingMediaSource playlistSource;
    public static PlayerNotificationManager notificationManager;

    /**
     * Songs in queue order. The notification adapter, buildMediaDescription and the discontinuity
     * listener index it with currentIndex or the player's current item index, so its order has to
     * match the items in playlistSource.
     */
    public static ArrayList<Song> playlist;
    /**
     * Ids of online songs already queued; a new list is made for each online start, and
     * loadRelatedTracks checks it to avoid queueing a related item again.
     */
    public static ArrayList<String> playedIds;

    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    /**
     * Set by callers before the service is started; picks online playback (resolved stream links
     * over HTTP) or local files in onStartCommand, and gates the Wi-Fi lock and related-track
     * loading.
     */
    public static boolean isOnlineMode = false;
    /**
     * Index into playlist of the track now playing; -1 until a start path sets it, then updated by
     * onPositionDiscontinuity when the player moves to another item.
     */
    public static int currentIndex = -1;
    /**
     * Set just before a new queue is prepared, so the position jump from preparing and seeking is
     * not taken as a track change; the next discontinuity clears it.
     */
    public static boolean skipNextDiscontinuity = false;
    // Request ids whose pending start has been cancelled.
    public static ArrayList<Integer> cancelledRequests = new ArrayList<>();

    /**
     * True for both video start paths; it makes onPlaybackStateChanged broadcast the playing state
     * as well as the stopped state.
     */
    public static boolean isVideoMode = false;

    /**
     * Carries queue changes and player calls from worker threads back to the main looper; posts
     * run in the order they were made.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stops loadRelatedTracks from starting another loader while one is flagged as running; the
     * loader thread clears it in its finally block.
     */
    private static boolean isLoadingMore = false;
    /**
     * Counter raised by every start path. Workers compare a copy of it with the live value and
     * drop their result when it differs, which cancels work for an older start. It starts at -1,
     * so the first start uses 0.
     */
    private static int requestId = -1;

    /**
     * Command value compared with the command extra in onStartCommand to choose the audio path.
     */
    static final String ACTION_PLAY = new String(new char[]{'P', 'L', 'A', 'Y'});
    /**
     * Command value compared with the command extra in onStartCommand to choose the video path.
     */
    static final String ACTION_PLAY_VIDEO = new String(new char[]{'P', 'L', 'A', 'Y', 'V', 'I', 'D', 'E', 'O'});

    /**
     * Records whether startForeground was called from the notification listener, so it runs once
     * per ongoing notification and is undone when the notification stops being ongoing.
     */
    private static boolean isForeground = false;
    public static MediaSessionCompat mediaSession;
    public static MediaSessionConnector mediaSessionConnector;

    /**
     * Registered in onCreate for the becoming-noisy broadcast and unregistered in onDestroy.
     */
    private static NoisyAudioReceiver noisyAudioReceiver = null;

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything the start paths rely on, in this order: locks, notification channel,
     * notification manager, player and its listener, and last the media session connected to the
     * player.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The locks are created once here and only acquired or released through updateWakeLock and
        // updateWifiLock as playback starts and stops. The partial wake lock keeps the CPU running
        // with the screen off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getSimpleName());
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, PlayerService.class.getSimpleName());

        // On Android O and later the channel has to exist before the notification manager or
        // buildNotification posts on it.
        createNotificationChannel();

        // Supplies the text and artwork the media notification shows for the current item.
        PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            // Returns the title of playlist[currentIndex]. An index of -1, an index past the end
            // or a null playlist throws inside the try, and the result falls back to
            // PlayerScreen.emptyText.
            @NonNull
            @Override
            public String b(@NonNull Player player) {
                Song song = null;
                try {
                    song = playlist.get(currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (song != null)
                    return song.title;
                else return PlayerScreen.emptyText;
            }

            @Nullable
            @Override
            public String c(@NonNull Player player) {
                return null;
            }

            @Nullable
            @Override
            public PendingIntent a(@NonNull Player player) {
                return null;
            }

            // Returns null at once and hands the bitmap to callback later from a worker thread,
            // because both the network download and reading embedded art block. Online songs load
            // thumbnailLink with Picasso; local songs read the picture embedded in the file. Any
            // failure leaves the notification without artwork.
            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(@NonNull Player player, @NonNull PlayerNotificationManager.BitmapCallback callback) {
                try {
                    if (isOnlineMode) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // currentIndex can be -1 before playback starts or out of
                                    // range after the playlist changes, so it is range-checked
                                    // before use.
                                    if (currentIndex < 0 || currentIndex > playlist.size() - 1)
                                        return;
                                    Song song = playlist.get(currentIndex);
                                    if (song != null) {
                                        String url = song.thumbnailLink;
                                        if (StringUtils.e(url)) {
                                            Bitmap icon = Picasso.get().load(url).get();
                                            callback.onBitmap(icon);
                                        }
                                    }
                                } catch (Exception | Error e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } else {
                        // Local mode indexes by the player's current item. When the song has no
                        // audio path, the video path is used, matching playLocalVideo, which plays
                        // filePathVideo.
                        String path = playlist.get(player.getCurrentMediaItemIndex()).filePath;
                        if (path == null)
                            path = playlist.get(player.getCurrentMediaItemIndex()).filePathVideo;
                        // Copied to an effectively final local so the lambda can capture it.
                        String finalPath = path;
                        new Thread(() -> loadArtwork(callback, finalPath)).start();
                    }
                } catch (Exception e) {
                }
                return null;
            }

            // Runs on a worker thread. A null or unreadable path gives a null bitmap, which is
            // still passed to the callback.
            private static void loadArtwork(PlayerNotificationManager.BitmapCallback callback, String finalPath) {
                try {
                    Bitmap bitmap = loadEmbeddedArtwork(finalPath);
                    callback.onBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Moves the service into the foreground when the notification becomes ongoing and lets it
        // leave when the notification is no longer ongoing.
        PlayerNotificationManager.NotificationListener notificationListener
                = new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, @NonNull Notification notification, boolean ongoing) {
                // isForeground keeps startForeground from being called again on every update of an
                // ongoing notification.
                if (ongoing && !isForeground) {
                    try {
                        // A failure here is only logged and isForeground stays false, so a later
                        // ongoing post tries again.
                        PlayerService.this.startForeground(notificationId, notification);
                        isForeground = true;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                } else if (!ongoing && isForeground) {
                    isForeground = false;
                    // After a transient focus loss resumeOnFocus is true, and the service stays in
                    // the foreground so it can resume when focus returns; otherwise it leaves the
                    // foreground, and passing false keeps the notification shown.
                    if (!resumeOnFocus)
                        PlayerService.this.stopForeground(false);
                }
            }
        };

        // Uses notification id 900, the same id that startForeground uses in onStartCommand.
        notificationManager = new PlayerNotificationManager.Builder(App.getAppContext(), 900, Strings.getString(this, R.string.channel_id))
                .setMediaDescriptionAdapter(mediaDescriptionAdapter)
                .setNotificationListener(notificationListener)
                .build();
        notificationManager.x(true);
        notificationManager.y(false);
        notificationManager.z(false);
        notificationManager.v(false);
        notificationManager.w(false);


        // An empty queue until a start path replaces it.
        playlistSource = new ConcatenatingMediaSource();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).f();

        // Holds a reference to the player; it is registered for the becoming-noisy action here and
        // unregistered in onDestroy.
        noisyAudioReceiver = new NoisyAudioReceiver(player);
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyAudioReceiver, intentFilter);

        player.s(new Player.Listener() {

            // When paused or ended, both locks are released, the service leaves the foreground
            // (keeping its notification) and a stopped state is broadcast. Otherwise the wake lock
            // is held, the Wi-Fi lock only for online media, and video mode also broadcasts the
            // playing state.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                if (!player.getPlayWhenReady() || playbackState == Player.STATE_ENDED) {
                    updateWakeLock(false);
                    updateWifiLock(false);
                    stopForeground(false);
                    sendPlaybackState(PlayerService.this, false);
                } else {
                    updateWakeLock(true);
                    if (PlayerService.isOnlineMode) {
                        updateWifiLock(true);
                    }
                    if (isVideoMode) {
                        sendPlaybackState(PlayerService.this, true);
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                // A pause while ready changes only playWhenReady, not the state, so the locks
                // follow it here too. The foreground state is left to the notification listener,
                // which keeps it after a transient focus loss.
                boolean wanted = playWhenReady && player.getPlaybackState() != Player.STATE_ENDED;
                updateWakeLock(wanted);
                // Releasing always happens, but the Wi-Fi lock is only acquired online, so local
                // playback never takes it here.
                if (!wanted || PlayerService.isOnlineMode) {
                    updateWifiLock(wanted);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // Playing is stopped, and the status broadcast reports the playlist as not loaded.
                player.setPlayWhenReady(false);
                sendStatus(PlayerService.this, false, false);
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);

                // The first discontinuity after startPlayback comes from its seek and is not a
                // track change, so it is used up once and ignored.
                if (skipNextDiscontinuity) {
                    skipNextDiscontinuity = false;
                    return;
                }

                int newIndex = player.getCurrentMediaItemIndex();

                // Only a change of item updates currentIndex and broadcasts the title; seeks
                // within the same item also fire this callback.
                if (newIndex != currentIndex) {
                    currentIndex = newIndex;
                    try {
                        sendTrackTitle(PlayerService.this, playlist.get(currentIndex).title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Online mode refills when at most one track follows the current one. With 5
                    // songs, size - 2 is 3, so index 3 (one left) or index 4 (none left) triggers
                    // loading.
                    if (isOnlineMode && currentIndex >= playlist.size() - 2) {
                        loadRelatedTracks();
                    }
                }
            }
        });

        // The session is activated before its token is given to the notification.
        mediaSession = new MediaSessionCompat(getApplicationContext(), Strings.getString(getApplicationContext(), R.string.app_name));
        mediaSession.setActive(true);

        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Each queue item gets the description of the current song from buildMediaDescription,
        // whatever windowIndex is asked for.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @NonNull
            @Override
            public MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                return buildMediaDescription(PlayerService.this);
            }
        });

        // The player is attached to the session connector and the notification only after both are
        // configured.
        mediaSessionConnector.setPlayer(player);
        notificationManager.setPlayer(player);

    }

    /**
     * Reads the picture embedded in a media file. Paths that start with the content prefix
     * resource open as content URIs through the app context, and other paths open as file paths. A
     * null path, a source that cannot be opened or a file with no picture gives null. The
     * retriever is released before decoding.
     */
    static Bitmap loadEmbeddedArtwork(String path) {
        if (path == null) return null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith(Strings.getString(App.getAppContext(), R.string.content_file_beginning))) {
                retriever.setDataSource(App.getAppContext(), Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }

        byte[] artworkData = retriever.getEmbeddedPicture();
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (artworkData != null) {
            // decodeByteArray itself returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the command extra. Both commands first call startForeground with a plain
     * media-style notification, keep the player from playing on its own, and then start the path
     * that matches isOnlineMode. Any other command does nothing. START_NOT_STICKY means the system
     * does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the default handling without touching the player.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (Objects.equals(intent.getStringExtra(Strings.getString(this, R.string.command)), ACTION_PLAY)) {
            // Called first, so the service is in the foreground before any queue work begins.
            startForeground(900, buildNotification());
            if (!isOnlineMode) {
                player.setPlayWhenReady(false);
                // The start index comes from the play-index extra and defaults to 0.
                playTrackAt(intent.getIntExtra(Strings.getString(this, R.string.play_index), 0));
                notificationManager.setPlayer(player);
                // The loaded status is broadcast at once; on the online branch this happens while
                // startPlaylist is still resolving the link on its worker.
                sendStatus(this, true, false);
            } else {
                player.setPlayWhenReady(false);
                // A new playedIds list for each online start, so related-track checks only see
                // this session's queue.
                playedIds = new ArrayList<>();
                startPlaylist();
                notificationManager.setPlayer(player);
                sendStatus(this, true, false);
            }
        } else if (Objects.equals(intent.getStringExtra(Strings.getString(this, R.string.command)), ACTION_PLAY_VIDEO)) {
            startForeground(900, buildNotification());
            if (!isOnlineMode) {
                player.setPlayWhenReady(false);
                notificationManager.setPlayer(player);
                playLocalVideo();
                // Local video reports gotDirectLinkToVideo as true at once; online video leaves
                // that broadcast to the worker in startVideoPlaylist, once the link resolves.
                sendStatus(this, true, true);
            } else {
                player.setPlayWhenReady(false);
                playedIds = new ArrayList<>();
                notificationManager.setPlayer(player);
                startVideoPlaylist();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts local audio at index. The chosen track is queued alone and started on the main
     * thread, then a worker resolves the other songs and adds them around it, so playback does not
     * wait for the whole list. Raising requestId first makes any older worker's result be dropped.
     */
    void playTrackAt(int index) {
        requestId++;

        isVideoMode = false;

        // Returns after requestId was raised, so a null playlist still cancels earlier workers.
        if (this.playlist == null) return;

        DefaultDataSource.Factory dataSourceFactory = (new DefaultDataSource.Factory(this));
        ProgressiveMediaSource.Factory mediaSourceFactory
                = new ProgressiveMediaSource.Factory(dataSourceFactory, (new DefaultExtractorsFactory()).g(true));

        // An index out of range throws here; a file that no longer exists gives a null URI, and
        // nothing is played.
        Uri uri = resolveUri(this.playlist.get(index));

        if (uri == null)
            return;

        // Start with the chosen track alone, the rest is added around it in the background.
        playlistSource = new ConcatenatingMediaSource();
        playlistSource.addMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)));
        // Posted to the main looper so startPlayback always runs there. Because the post comes
        // before the worker starts, it runs before the worker's later insertion post on the same
        // handler.
        mainHandler.post(() -> startPlayback(index));

        ArrayList<MediaSource> sourcesBefore = new ArrayList<>();
        ArrayList<MediaSource> sourcesAfter = new ArrayList<>();

        // sourcesBefore and sourcesAfter are filled only by the worker and read only once its post
        // reaches the main thread.
        Thread thread = new Thread(() -> buildPlaylistSources(index, sourcesBefore, mediaSourceFactory, sourcesAfter));
        thread.start();
    }

    /**
     * Turns a song's filePath into a playable URI. Strings with the content prefix are parsed as
     * they are, and other paths become a file URI through App.getFileUri only if the file exists.
     * A null path or a missing file returns null, and callers skip that song.
     */
    private Uri resolveUri(Song track) {
        Uri uri = null;
        if (track.filePath != null) {
            if (track.filePath.startsWith(Strings.getString(this, R.string.content_file_beginning))) {
                uri = Uri.parse(track.filePath);
            } else {
                File file = new File(track.filePath);
                if (file.exists()) {
                    uri = App.getFileUri(this, file);
                }
            }
        }
        return uri;
    }

    /**
     * Must run on the main thread. skipNextDiscontinuity is set before preparing so the jump from
     * seekTo(0, 0) is not counted, and currentIndex is set to the song index directly, because the
     * lone queued track is item 0 in the player.
     */
    private void startPlayback(int index) {
        skipNextDiscontinuity = true;
        requestAudioFocus2();
        player.a(playlistSource);
        player.prepare();
        player.seekTo(0, 0);
        player.setPlayWhenReady(true);
        currentIndex = index;
    }

    /**
     * Must run on the main thread because it is posted there. Earlier songs go to position 0 and
     * push the chosen track to position sourcesBefore.size(). Later songs go to
     * sourcesBefore.size() + 1, right after the chosen track.
     */
    private static void insertPlaylistItems(ArrayList<MediaSource> sourcesBefore, int index, ArrayList<MediaSource> sourcesAfter) {
        try {
            playlistSource.addMediaSources(0, sourcesBefore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Example with index 3 and every song resolvable: the three earlier songs go to
            // positions 0 to 2, the chosen track moves to 3, and the later songs start at 3 + 1 =
            // 4.
            playlistSource.addMediaSources(sourcesBefore.size() + 1, sourcesAfter);
        } catch (Exception e) {
            e.printStackTrace();
            // If that position is beyond the current end, addMediaSources throws and the later songs
            // are retried at index.
            try {
                playlistSource.addMediaSources(index, sourcesAfter);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread. It sorts the other songs by position relative to index, skipping
     * the chosen one and any with no URI, then posts the insertion. The requestId copied at the
     * start is compared on the main thread, so a newer start made meanwhile drops both lists.
     */
    private void buildPlaylistSources(int index, ArrayList<MediaSource> sourcesBefore, ProgressiveMediaSource.Factory mediaSourceFactory, ArrayList<MediaSource> sourcesAfter) {
        int currentRequestId = requestId;
        for (int i = 0; i < playlist.size(); i++) {
            if (i == index) continue;

            Song otherSong = playlist.get(i);
            Uri otherUri = resolveUri(otherSong);

            if (otherUri == null) continue;

            if (i < index) {
                sourcesBefore.add(mediaSourceFactory.createMediaSource(MediaItem.fromUri(otherUri)));
            } else {
                sourcesAfter.add(mediaSourceFactory.createMediaSource(MediaItem.fromUri(otherUri)));
            }
        }
        mainHandler.post(() -> {
            if (currentRequestId == requestId)
                insertPlaylistItems(sourcesBefore, index, sourcesAfter);
        });
    }

    /**
     * Online queue extender. Starting from the last queued song, it follows the first related
     * item, skips ones already in playedIds, resolves a direct link and appends the source and the
     * Song, until two tracks follow the current one. It returns at once when the checked setting
     * or PlayerScreen.lyricsVisible is on, a loader is flagged as running, or the mode or queue
     * does not fit.
     */
    void loadRelatedTracks() {
        if (AppSettings.getInstance(this).checked || PlayerScreen.lyricsVisible) return;
        if (isLoadingMore) return;
        if (!isOnlineMode) return;
        if (playlistSource == null) return;
        if (playlist == null) return;

        // Keep up to two tracks queued after the current one.
        final int[] tracksToLoad = {2 - ((playlist.size() - 1) - currentIndex)};

        // tracksToLoad example: with 6 songs and currentIndex 4, one track follows, so 2 - (5 - 4)
        // = 1 track is fetched. The one-element array lets the anonymous thread decrement it.
        Thread t = new Thread() {
            public void run() {
                // requestId is copied inside the thread, and the loop and the append both check
                // it, so starting another playlist stops the loader.
                int currentRequestId = requestId;
                isLoadingMore = true;
                try {
                    while (tracksToLoad[0] > 0 && currentRequestId == requestId) {
                        Optional<InfoItem> resultOptional;
                        // Always builds from the current last song, so each new track is related
                        // to the one appended before it.
                        Song lastSong = playlist.get(playlist.size() - 1);

                        StreamingService streamingService = ServiceProvider.getService(0);
                        StreamExtractor streamExtractor = streamingService.j(lastSong.videoLink);
                        streamExtractor.b();
                        InfoItemsCollector infoItemsCollector = streamExtractor.p();

                        // When the collector is null or yields no first item, url is null and the
                        // thread returns with nothing added.
                        String url = (infoItemsCollector == null || !(resultOptional = infoItemsCollector.f().stream().findFirst()).isPresent()) ? null : resultOptional.get().f();
                        if (url == null) return;

                        StreamExtractor streamExtractor2 = streamingService.j(url);
                        streamExtractor2.b();
                        String nextId = streamExtractor2.g();
                        int i = 0;

                        // Skip related items that were already played, up to a few times.
                        while (true) {
                            // At most four replacements are tried: i counts 0 to 3 and rises each
                            // time, and after that the item is queued even if it was already
                            // played. A changed requestId also goes to the else branch, where the
                            // append check stops it.
                            if (playedIds.contains(nextId) && i <= 3 && currentRequestId == requestId) {
                                i++;
                                InfoItemsCollector infoItemsCollector1 = streamExtractor2.p();
                                String url2 = (infoItemsCollector1 == null || !(resultOptional = infoItemsCollector1.f().stream().findFirst()).isPresent()) ? null : resultOptional.get().f();
                                if (url2 == null) return;

                                streamExtractor2 = streamingService.j(url2);
                                streamExtractor2.b();
                                nextId = streamExtractor2.g();
                            } else {
                                Song song = new Song(streamExtractor2.g());
                                song.thumbnailLink = streamExtractor2.q().get(0).b();
                                song.title = streamExtractor2.i();
                                // videoLink is rebuilt from the watch-link resource and the id,
                                // because the next round uses this song as the last song.
                                song.videoLink = Strings.getString(PlayerService.this, R.string.watch_link) + song.id;

                                boolean result = false;

                                try {
                                    // song.directLinkToPreview is read after a successful resolve,
                                    // both for the origin header and for the media URI.
                                    result = new StreamLinkResolver(song, PlayerService.this, true).retryDirect();
                                } catch (StreamLinkException e) {
                                    e.printStackTrace();
                                }

                                // A failed resolution still uses up one slot, so the outer loop
                                // looks up the same last song again only while slots remain.
                                if (result) {
                                    // The id is recorded only when the link resolved, so an item
                                    // that failed can be offered again later.
                                    playedIds.add(nextId);
                                    // Every data source this factory makes sends the user-agent
                                    // resource and an origin header that holds the song's direct
                                    // link.
                                    HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {
                                        @NonNull
                                        @Override
                                        protected HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties requestProperties) {
                                            HttpDataSource httpDataSource = (new DefaultHttpDataSource.Factory()).setUserAgent(Strings.getString(PlayerService.this, R.string.user_agent)).createDataSource();
                                            httpDataSource.setRequestProperty(Strings.getString(PlayerService.this, R.string.http_header_origin), song.directLinkToPreview);
                                            return httpDataSource;
                                        }
                                    };

                                    try {
                                        ProgressiveMediaSource newAudioSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, (new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).g(true)).createMediaSource(MediaItem.fromUri(Uri.parse(song.directLinkToPreview)));
                                        // Checked again after the network work, since a new start
                                        // may have replaced the queue while it ran.
                                        if (currentRequestId != requestId) return;
                                        ConcatenatingMediaSource plSource = playlistSource;
                                        if (plSource == null) return;
                                        // Source and song are appended together so playlist
                                        // indices stay in line with queue items.
                                        plSource.addMediaSource(newAudioSource);
                                        playlist.add(song);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                tracksToLoad[0]--;
                                break;
                            }
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    isLoadingMore = false;
                }
            }
        };
        t.start();
    }

    /**
     * True once focus is granted and cleared only on permanent loss, so after a transient loss it
     * stays true and no new request is made.
     */
    private boolean hasAudioFocus = false;
    /**
     * Set on a transient loss if the player was playing, so regaining focus resumes it; it also
     * keeps the service in the foreground meanwhile.
     */
    private boolean resumeOnFocus = false;

    /**
     * Asks for permanent music focus unless it is already held, and returns whether focus is held.
     * Callers ignore the result, so playback starts even when the request is denied.
     */
    private boolean requestAudioFocus2() {
        if (!hasAudioFocus) {
            AudioManager am = (AudioManager) App.getAppContext().getSystemService(AUDIO_SERVICE);
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
        return hasAudioFocus;
    }

    /**
     * Permanent loss pauses and clears the resume flag; transient loss pauses and remembers
     * whether to resume; ducking lowers the volume to 0.3; gain sets the volume back to 1.0 and
     * resumes only if a transient loss caused the pause.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        player.setVolume(1.0f);
                        if (resumeOnFocus) {
                            player.setPlayWhenReady(true);
                            resumeOnFocus = false;
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    hasAudioFocus = false;
                    if (player != null) {
                        resumeOnFocus = false;
                        player.setPlayWhenReady(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null) {
                        resumeOnFocus = player.isPlaying();
                        player.setPlayWhenReady(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        player.setVolume(0.3f);
                    }
                    break;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Starts online audio from playlist[0]. A worker builds the first source, straight from
     * filePath when the checked setting is on or from a resolved direct link otherwise, then posts
     * the player start and begins related-track loading. The Wi-Fi lock is taken before the
     * network work and released when the start is cancelled or no source could be built.
     */
    void startPlaylist() {
        updateWifiLock(true);
        requestId++;
        isVideoMode = false;
        playlistSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        if (playlist == null) return;
        Song first = playlist.get(0);
        // The first song's id is recorded so loadRelatedTracks does not queue it again.
        playedIds.add(first.id);
        int currentRequestId = requestId;
        Thread startPlaylistThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The origin header reads first.directLinkToPreview only when a data source is
                    // created, so it uses the link resolved below.
                    HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {
                        @NonNull
                        @Override
                        protected HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties requestProperties) {
                            HttpDataSource httpDataSource = (new DefaultHttpDataSource.Factory()).setUserAgent(Strings.getString(PlayerService.this, R.string.user_agent)).createDataSource();
                            httpDataSource.setRequestProperty(Strings.getString(PlayerService.this, R.string.http_header_origin), first.directLinkToPreview);
                            return httpDataSource;
                        }
                    };
                    // Cancellation is checked both before and after the slow resolution. A newer
                    // requestId quietly abandons this start, while an id found in
                    // cancelledRequests is removed and the Wi-Fi lock released.
                    if (currentRequestId == requestId) {
                        if (cancelledRequests.contains(currentRequestId)) {
                            cancelledRequests.remove((Integer) currentRequestId);
                            updateWifiLock(false);
                            return;
                        }
                        ProgressiveMediaSource startAudioSource = null;
                        // With the checked setting on, filePath itself is used as the stream URI
                        // through the same HTTP factory.
                        if (AppSettings.getInstance(PlayerService.this).checked) {
                            startAudioSource =
                                    new ProgressiveMediaSource.Factory(httpDataSourceFactory,
                                            (new DefaultExtractorsFactory()).g(true))
                                            .createMediaSource(MediaItem.fromUri(Uri.parse(first.filePath)));
                        } else {
                            StreamLinkResolver streamer = new StreamLinkResolver(first, PlayerService.this, true);
                            boolean result = streamer.retryDirect();
                            if (result) {
                                startAudioSource =
                                        new ProgressiveMediaSource.Factory(httpDataSourceFactory,
                                                (new DefaultExtractorsFactory()).g(true))
                                                .createMediaSource(MediaItem.fromUri(Uri.parse(first.directLinkToPreview)));
                            }
                        }
                        if (currentRequestId == requestId) {
                            if (cancelledRequests.contains(currentRequestId)) {
                                cancelledRequests.remove((Integer) currentRequestId);
                                updateWifiLock(false);
                                return;
                            }

                            if (startAudioSource == null) {
                                updateWifiLock(false);
                                // No source means no playable link. The throw lands in the catch
                                // below, which broadcasts command 15 with the song and stops the
                                // player.
                                throw new IllegalStateException();
                            }

                            if (startAudioSource != null && playlistSource != null) {
                                playlistSource.addMediaSource(startAudioSource);

                                // The player is driven only through the posted start.
                                // loadRelatedTracks is called from this worker and starts its own
                                // thread.
                                mainHandler.post(() -> {
                                    startPlayer();
                                });
                                loadRelatedTracks();
                            }
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    Intent errorIntent = new Intent(Strings.getString(PlayerService.this, R.string.broadcast_player_status));
                    errorIntent.putExtra(Strings.getString(PlayerService.this, R.string.command), 15);
                    errorIntent.putExtra(Strings.getString(PlayerService.this, R.string.track), first);
                    LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(errorIntent);
                    mainHandler.post(() -> stopPlayer());
                }
            }

            // Runs on the main thread; once playback is started it clears every pending
            // cancellation id.
            private void startPlayer() {
                try {
                    requestAudioFocus2();
                    player.a(playlistSource);
                    player.prepare();
                    player.setPlayWhenReady(true);
                    cancelledRequests.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Posted after a failed start so the player is stopped on the main thread.
            private static void stopPlayer() {
                player.stop();
                player.c();
            }
        };
        startPlaylistThread.start();
    }

    /**
     * Online video counterpart of startPlaylist for playlist[0]. The player is stopped at once on
     * the calling thread. A worker resolves a direct MP4 link, passing in the current Wi-Fi and
     * mobile connectivity, and the start and its status broadcast are posted to the main thread.
     * Failures broadcast command 16 with the song.
     */
    void startVideoPlaylist() {
        updateWifiLock(true);
        requestId++;
        isVideoMode = true;
        playlistSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        if (playlist == null) return;
        Song firstVid = playlist.get(0);
        int currentRequestId = requestId;
        playedIds.add(playlist.get(0).id);
        player.stop();
        player.c();
        player.setPlayWhenReady(true);
        Thread startPlaylistThread = new Thread() {
            @Override
            public void run() {
                try {
                    StreamLinkResolver streamer = new StreamLinkResolver(firstVid, PlayerService.this, false);
                    boolean result = streamer.tryDirectLinks(NetworkUtils.isWifiConnected(PlayerService.this), NetworkUtils.isMobileConnected(PlayerService.this));
                    if (result) {
                        HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {
                            @NonNull
                            @Override
                            protected HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties requestProperties) {
                                HttpDataSource httpDataSource = (new DefaultHttpDataSource.Factory()).setUserAgent(Strings.getString(PlayerService.this, R.string.user_agent)).createDataSource();
                                // Read only when a data source is created, so it uses the MP4 link
                                // set by the resolver.
                                httpDataSource.setRequestProperty(Strings.getString(PlayerService.this, R.string.http_header_origin), firstVid.directLinkToMp4);
                                return httpDataSource;
                            }
                        };
                        // The same pair of checks runs at three points, because resolving the link
                        // and building the source can each outlast a newer start.
                        if (currentRequestId != requestId)
                            return;
                        if (cancelledRequests.contains(currentRequestId)) {
                            cancelledRequests.remove((Integer) currentRequestId);
                            updateWifiLock(false);
                            return;
                        }
                        ProgressiveMediaSource startVideoSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, (new DefaultExtractorsFactory()).g(true)).createMediaSource(MediaItem.fromUri(Uri.parse(firstVid.directLinkToMp4)));
                        if (currentRequestId != requestId)
                            return;
                        if (cancelledRequests.contains(currentRequestId)) {
                            cancelledRequests.remove((Integer) currentRequestId);
                            updateWifiLock(false);
                            return;
                        }
                        playlistSource.addMediaSource(startVideoSource);
                    }
                    if (currentRequestId != requestId)
                        return;
                    if (cancelledRequests.contains(currentRequestId)) {
                        cancelledRequests.remove((Integer) currentRequestId);
                        updateWifiLock(false);
                        return;
                    }
                    // An unresolved link releases the Wi-Fi lock and throws into the catch, which
                    // reports the failure and stops the player.
                    if (!result) {
                        updateWifiLock(false);
                        throw new IllegalStateException();
                    }
                    mainHandler.post(() -> {
                        startPlayer();
                    });
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    Intent errorIntent = new Intent(Strings.getString(PlayerService.this, R.string.broadcast_player_status));
                    errorIntent.putExtra(Strings.getString(PlayerService.this, R.string.command), 16);
                    errorIntent.putExtra(Strings.getString(PlayerService.this, R.string.track), firstVid);
                    LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(errorIntent);
                    mainHandler.post(() -> stopPlayer());
                }
            }

            // Unlike the audio paths, the status with gotDirectLinkToVideo set to true is sent
            // only from here, after the video source is prepared.
            private void startPlayer() {
                requestAudioFocus2();
                player.a(playlistSource);
                player.prepare();
                player.setPlayWhenReady(true);
                cancelledRequests.clear();
                sendStatus(getApplicationContext(), true, true);
            }

            private static void stopPlayer() {
                player.stop();
                player.c();
            }
        };
        startPlaylistThread.start();
    }

    /**
     * Plays the first song's filePathVideo directly on the calling thread, with no worker and no
     * requestId check. A null path or missing file returns after the queue has been replaced by an
     * empty one that is not given to the player.
     */
    void playLocalVideo() {
        requestId++;
        currentIndex = 0;
        isVideoMode = true;
        playlistSource = new ConcatenatingMediaSource();
        if (playlist == null) return;
        Song localVid = playlist.get(0);
        if (localVid.filePathVideo == null) {
            return;
        }

        Uri uri = null;

        // The same prefix rule as resolveUri, applied to the video path.
        if (localVid.filePathVideo.startsWith(Strings.getString(this, R.string.content_file_beginning))) {
            uri = Uri.parse(localVid.filePathVideo);
        } else {
            File file = new File(localVid.filePathVideo);
            if (file.exists()) {
                uri = App.getFileUri(this, file);
            }
        }
        if (uri == null) return;
        ProgressiveMediaSource.Factory mediaSourceFactory =
                new ProgressiveMediaSource.Factory(
                        (new DefaultDataSource.Factory(this)), (new DefaultExtractorsFactory()).g(true));
        ProgressiveMediaSource startAudioSorce = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
        playlistSource.addMediaSource(startAudioSorce);
        requestAudioFocus2();
        player.a(playlistSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Broadcast on the player-status action with command code 100 and a boolean state.
     */
    static void sendPlaybackState(Context context, boolean state) {
        Intent intent = new Intent(Strings.getString(context, R.string.broadcast_player_status));
        intent.putExtra(Strings.getString(context, R.string.state), state);
        intent.putExtra(Strings.getString(context, R.string.command), 100);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action with command 101; the title travels under the same state key, as a String.
     */
    static void sendTrackTitle(Context context, String title) {
        Intent intent = new Intent(Strings.getString(context, R.string.broadcast_player_status));
        intent.putExtra(Strings.getString(context, R.string.state), title);
        intent.putExtra(Strings.getString(context, R.string.command), 101);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Command 102 carries whether a playlist is loaded and whether a direct video link was
     * obtained; onDestroy and player errors send false for both.
     */
    static void sendStatus(Context context, boolean playlistLoaded, boolean gotDirectLinkToVideo) {
        Intent intent = new Intent(Strings.getString(context, R.string.broadcast_player_status));
        intent.putExtra(Strings.getString(context, R.string.state), playlistLoaded);
        intent.putExtra(Strings.getString(context, R.string.got_direct_link), gotDirectLinkToVideo);
        intent.putExtra(Strings.getString(context, R.string.command), 102);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Acquires only if not held and releases only if held, so repeated listener calls never stack
     * or over-release the reference-counted lock.
     */
    private void updateWakeLock(boolean lock) {
        if (wakeLock != null) {
            if (lock) {
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
            } else {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }

    /**
     * Same guard as updateWakeLock, so the many calls from listeners and workers stay balanced.
     */
    private void updateWifiLock(boolean lock) {
        if (wifiLock != null) {
            if (lock) {
                if (!wifiLock.isHeld())
                    wifiLock.acquire();
            } else {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }
    }

    /**
     * Releases the locks, the player, the session and the noisy receiver, drops the static queue
     * and playlist references, and broadcasts an unloaded status.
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

        if (playlistSource != null) {
            playlistSource = null;
        }

        if (playlist != null) {
            playlist = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (mediaSessionConnector != null) {
            mediaSessionConnector = null;
        }

        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }

        if (noisyAudioReceiver != null) {
            try {
                unregisterReceiver(noisyAudioReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendStatus(this, false, false);
    }

    /**
     * Records the current requestId as cancelled. A start worker with that id sees it at its next
     * check, stops and releases the Wi-Fi lock. An id added after the start finished stays until a
     * later start clears the list.
     */
    static void markRequestCancelled() {
        cancelledRequests.add(requestId);
    }

    /**
     * Minimal media-style notification tied to the session, used for the startForeground calls in
     * onStartCommand on the same channel.
     */
    private Notification buildNotification() {
        return new androidx.core.app.NotificationCompat.Builder(
                this, Strings.getString(this, R.string.channel_id)
        )
                .setSmallIcon(2131755008)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .build();
    }

    /**
     * Channels exist only on Android O and later, so earlier versions return at once. Low
     * importance keeps it silent; badges and vibration are off and content is shown on the lock
     * screen.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        CharSequence name = Strings.getString(this, R.string.channel_name);
        String description = Strings.getString(this, R.string.channel_description);

        NotificationChannel chan = null;
        chan = new NotificationChannel(
                Strings.getString(this, R.string.channel_id),
                name,
                NotificationManager.IMPORTANCE_LOW);
        chan.setDescription(description);
        chan.setShowBadge(false);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        chan.enableVibration(false);

        NotificationManager manager = getSystemService(NotificationManager.class);

        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
    }

    /**
     * Describes playlist[currentIndex] for the media session. Online songs take the artist from
     * channelTitle; local songs look it up in MediaStore by matching the DATA column to filePath.
     * Any failure, including an index of -1, gives an empty description instead of throwing.
     */
    public static MediaDescriptionCompat buildMediaDescription(Context context) {
        try {
            Song song = playlist.get(currentIndex);

            Bundle bundle = new Bundle();
            if (isOnlineMode) {
                bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.channelTitle);
            } else {
                // The selection is built from the DATA column and two string resources, with
                // filePath bound as its argument; try-with-resources closes the cursor.
                try (Cursor cursor = context.getContentResolver().query(
                        App.getMediaUri(true),
                        new String[]{MediaStore.Audio.Media.ARTIST},
                        MediaStore.Audio.Media.DATA + Strings.getString(context, R.string.equal_sign_with_2_ins_spaces) + Strings.getString(context, R.string.question_mark),
                        new String[]{song.filePath},
                        null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(0));
                        }
                    }
                }
            }

            return new MediaDescriptionCompat.Builder()
                    .setMediaId(song.id)
                    .setTitle(song.title)
                    .setExtras(bundle)
                    .build();
        } catch (Exception | Error e) {
            e.printStackTrace();
            return new MediaDescriptionCompat.Builder().build();
        }
    }
}
