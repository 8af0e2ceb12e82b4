/*
 * Runs a background service that plays a shared queue of tracks through one ExoPlayer, either from
 * local files or as streams resolved on worker threads, and in radio mode keeps extending the
 * queue with related items. The player, playlist, queue and current index live in static fields so
 * other classes can reach them without binding. onCreate builds the player, notification manager,
 * media session and listeners, and onStartCommand chooses one of four play paths from the intent
 * action and radioMode. Each play path increments a generation counter, and worker threads capture
 * it and drop their results when a newer request or cancelPendingLoad supersedes them. Workers
 * post their player calls to the main thread through a main-looper Handler, and state changes go
 * to the rest of the app as local broadcasts.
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
import androidx.media.app.NotificationCompat;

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
 * Implements the audio focus listener itself, so the same instance is passed to requestAudioFocus
 * and receives the changes handled in onAudioFocusChange. The instance fields belong to that
 * listener; nearly all other state is static, so it outlives any one service instance.
 */
public class MusicPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Single player for every play path; created in onCreate, where listeners, the notification
     * manager and the media session are attached to it, and stopped and released in onDestroy.
     */
    public static ExoPlayer player;
    /**
     * Playlist handed to the player; every play path replaces it with a fresh instance before
     * loading. The notification adapter reads queue at the player's current media item index, so
     * positions in this list have to match positions in queue for the right track to be shown.
     */
    public static ConcatenatingMediaSource mediaSource;
    /**
     * Tracks to play, filled outside this class; each play path returns early when it is null, and
     * onDestroy sets it to null.
     */
    public static ArrayList<Track> queue;
    /**
     * Selects streamed playback in onStartCommand and enables related loading in loadMoreRelated
     * and on track changes; when false, tracks come from local files.
     */
    public static boolean radioMode = false;
    public static MediaSessionCompat mediaSession;
    public static MediaSessionConnector mediaSessionConnector;
    /**
     * Position in queue of the track being played; -1 before any playback, so lookups with it fail
     * and fall back to an empty description or the unknown title until a play path sets it.
     */
    public static int currentIndex = -1;
    public static PlayerNotificationManager notificationManager;
    /**
     * Raised by startPlayback so the position jump from its own seek is not counted as a track
     * change; onPositionDiscontinuity lowers it on the next discontinuity.
     */
    public static boolean skipNextDiscontinuity = false;
    /**
     * Ids already queued in radio mode; recreated for each radio play request and consulted by
     * loadMoreRelated to skip repeats.
     */
    public static ArrayList<String> playedIds;
    /**
     * Generations whose pending stream loads must be abandoned. cancelPendingLoad adds to it,
     * streaming threads remove their own entry when they see it, and startPlayer clears it once a
     * stream has been prepared.
     */
    public static ArrayList<Integer> cancelledGenerations = new ArrayList<>();
    public static boolean videoMode = false;
    static final String ACTION_PLAY = "PLAY";
    static final String ACTION_PLAY_VIDEO = "PLAYVIDEO";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static boolean loadingRelated = false;
    /**
     * Counts play requests; each play path increments it and worker threads compare a captured
     * copy against it. Starting at -1 makes the first request generation 0.
     */
    private static int generation = -1;
    /**
     * True while the notification listener has put the service in the foreground, so
     * startForeground runs once per ongoing period and stopForeground only after it.
     */
    private static boolean foregroundStarted = false;
    private static NoisyReceiver noisyReceiver = null;
    /**
     * Cached result of requestAudioFocus; cleared only on permanent focus loss.
     */
    private boolean hasAudioFocus = false;
    /**
     * Set on transient focus loss when the player was playing, so regaining focus resumes only
     * then; the notification listener also reads it to keep the service in the foreground during
     * such a pause.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * Asks for permanent music focus only while none is held, so repeated play requests do not ask
     * again; otherwise the cached flag is returned. A denied request leaves the flag false, and
     * the callers start playback regardless.
     */
    private boolean requestAudioFocus() {
        if (!hasAudioFocus) {
            AudioManager am = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
        return hasAudioFocus;
    }

    /**
     * Each broadcast helper sends the same local action from broadcast_filter and puts a different
     * integer under broadcast_key (100 here, 101 for the title, 102 for the status), so receivers
     * tell the messages apart by that integer and read the payload under broadcast_data.
     */
    static void broadcastPlayingState(Context ctx, boolean playing) {
        Intent intent = new Intent(AppStrings.get(ctx, R.string.broadcast_filter));
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_data), playing);
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_key), 100);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    static void broadcastTitle(Context ctx, String title) {
        Intent intent = new Intent(AppStrings.get(ctx, R.string.broadcast_filter));
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_data), title);
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_key), 101);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Unlike the other two, this carries a second boolean under key_player_state; callers pass
     * true for loading while a new item is being prepared and false after an error or on destroy.
     */
    static void broadcastStatus(Context ctx, boolean loading, boolean hasVideo) {
        Intent intent = new Intent(AppStrings.get(ctx, R.string.broadcast_filter));
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_data), loading);
        intent.putExtra(AppStrings.get(ctx, R.string.key_player_state), hasVideo);
        intent.putExtra(AppStrings.get(ctx, R.string.broadcast_key), 102);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Checks isHeld before each change, so repeated calls with the same value do nothing; Android
     * wake locks are reference counted by default, so a second acquire would otherwise need a
     * second release. Does nothing before onCreate has created the lock.
     */
    private void setWakeLockHeld(boolean held) {
        if (wakeLock == null) return;
        if (held) {
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Same pattern for the Wi-Fi lock, which only the streaming paths and radio-mode playback
     * take.
     */
    private void setWifiLockHeld(boolean held) {
        if (wifiLock == null) return;
        if (held) {
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } else {
            if (wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Marks the current generation as cancelled without starting a new one. Only the streaming
     * threads in playPreviewStream and playRemoteVideo check this list, at their next checkpoint,
     * and they release the Wi-Fi lock before stopping; the local loader and related loading look
     * only at generation.
     */
    static void cancelPendingLoad() {
        cancelledGenerations.add(generation);
    }

    /**
     * Notification channels exist only from Android 8.0, so earlier versions skip this; the
     * channel must exist before onCreate builds the notification manager on the same CHANNEL_ID.
     * Low importance with vibration and badge off keeps the ongoing playback notification quiet,
     * and public visibility shows it on the lock screen.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = AppStrings.get(this, R.string.channel_name);
            String description = AppStrings.get(this, R.string.channel_description);
            NotificationChannel channel = new NotificationChannel(AppStrings.get(this, R.string.CHANNEL_ID), name, NotificationManager.IMPORTANCE_LOW);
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
     * Returns the embedded cover of a media file, or null when the path is null, the source cannot
     * be opened or the file has no picture. Paths starting with the file_scheme string are opened
     * as Uris through the app context and other paths as plain file paths, the same split toUri
     * makes. The notification adapter calls it off the main thread because reading and decoding
     * can be slow.
     */
    static Bitmap loadArtwork(String filePath) {
        if (filePath == null) return null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (filePath.startsWith(AppStrings.get(AppContext.get(), R.string.file_scheme))) {
                mmr.setDataSource(AppContext.get(), Uri.parse(filePath));
            } else {
                mmr.setDataSource(filePath);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        // The picture bytes are read before release because the retriever cannot be used
        // afterwards; a failing release is only logged, so the picture already read is still
        // decoded.
        byte[] cover = mmr.getEmbeddedPicture();
        try {
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cover != null) {
            return BitmapFactory.decodeByteArray(cover, 0, cover.length);
        }
        return null;
    }

    /**
     * Placeholder notification for the startForeground calls in onStartCommand, which must happen
     * right away; PlayerNotificationManager later posts on the same id 900 and replaces it. Needs
     * mediaSession, so it only works after onCreate.
     */
    private Notification buildNotification() {
        return new androidx.core.app.NotificationCompat.Builder(this, AppStrings.get(this, R.string.CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .build();
    }

    /**
     * Describes the current track for the media session, whatever position is asked for. In radio
     * mode the artist is the track's channelTitle; otherwise MediaStore is queried for the ARTIST
     * of the row whose _data column matches the track's filePath, using a selection built from two
     * string resources with the path bound as its argument. A missing row leaves the artist out,
     * and any failure, such as currentIndex still at -1 or queue being null, yields an empty
     * description instead of an exception.
     */
    public static MediaDescriptionCompat buildMediaDescription(Context context) {
        try {
            Track currentTrack = MusicPlaybackService.queue.get(MusicPlaybackService.currentIndex);
            Bundle extras = new Bundle();
            if (MusicPlaybackService.radioMode) {
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.channelTitle);
            } else {
                Uri audioUri = AppContext.audioUri(true);
                String audioPrefs = "_data" + AppStrings.get(context, R.string.equals) + AppStrings.get(context, R.string.question_mark);
                String[] queryArguments = new String[]{currentTrack.filePath};
                String[] projection = new String[]{MediaStore.MediaColumns.ARTIST};
                try (Cursor cursor = context.getContentResolver().query(audioUri, projection, audioPrefs, queryArguments, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String artistName = cursor.getString(0);
                            extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
                        }
                    }
                }
            }
            return new MediaDescriptionCompat.Builder()
                    .setMediaId(currentTrack.id)
                    .setTitle(currentTrack.title)
                    .setExtras(extras)
                    .build();
        } catch (Exception | Error e) {
            e.printStackTrace();
            return new MediaDescriptionCompat.Builder().build();
        }
    }

    /**
     * Converts a track's filePath to a playable Uri, or returns null when there is no path or a
     * plain path names a file that does not exist; callers skip or abort on null. Paths with the
     * file_scheme prefix are parsed without an existence check.
     */
    private Uri toUri(Track track) {
        Uri uri = null;
        if (track.filePath != null) {
            if (track.filePath.startsWith(AppStrings.get(MusicPlaybackService.this, R.string.file_scheme))) {
                uri = Uri.parse(track.filePath);
            } else {
                File file = new File(track.filePath);
                if (file.exists()) {
                    uri = AppContext.fileUri(MusicPlaybackService.this, file);
                }
            }
        }
        return uri;
    }

    /**
     * Runs on the main thread through mainHandler. The flag is raised before seekTo so the
     * discontinuity from that seek is ignored; without it the listener could take the player's
     * index, 0 at this point, as the new currentIndex. The playlist holds only the target track
     * here, so currentIndex is set to its queue position, which the item reaches once
     * appendSources inserts the tracks before it.
     */
    private void startPlayback(int targetIndex) {
        skipNextDiscontinuity = true;
        requestAudioFocus();
        player.a(mediaSource);
        player.prepare();
        player.seekTo(0, 0);
        player.setPlayWhenReady(true);
        currentIndex = targetIndex;
    }

    /**
     * Inserts the sources before the target at the start and those after it right behind it.
     * Example: target 3 in a queue of six whose files all exist: the list starts as [t3], the
     * prefix [t0,t1,t2] goes in at 0 putting t3 at index 3, and the suffix goes in at 4, so
     * positions match queue. If the suffix insert throws, it is tried once more at targetIndex;
     * each failure is only logged.
     */
    private static void appendSources(ArrayList<MediaSource> prefix, int targetIndex, ArrayList<MediaSource> suffix) {
        try {
            mediaSource.addMediaSources(0, prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mediaSource.addMediaSources(targetIndex + 1, suffix);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mediaSource.addMediaSources(targetIndex, suffix);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread, building a source for every other queue entry and splitting them
     * around the target; entries whose toUri is null are left out. The generation captured first
     * is compared again on the main thread, so if another play request arrived meanwhile the lists
     * are discarded rather than added to the newer playlist. This post lands after the
     * startPlayback post from playLocalAudio, so the target is already the player's playlist when
     * these are appended.
     */
    private void loadRemainingSources(int targetIndex, ArrayList<MediaSource> prefix, ProgressiveMediaSource.Factory factory, ArrayList<MediaSource> suffix) {
        int myGeneration = generation;
        for (int i = 0; i < queue.size(); i++) {
            if (i != targetIndex) {
                Uri uri = toUri(queue.get(i));
                if (uri != null) {
                    if (i < targetIndex) {
                        prefix.add(factory.createMediaSource(MediaItem.fromUri(uri)));
                    } else {
                        suffix.add(factory.createMediaSource(MediaItem.fromUri(uri)));
                    }
                }
            }
        }
        mainHandler.post(() -> {
            if (myGeneration == generation) appendSources(prefix, targetIndex, suffix);
        });
    }

    /**
     * Extends the radio queue in the background until two tracks follow the current one. It
     * returns at once when local files are used, related loading is disabled, a load is already
     * running, radio mode is off, or there is no playlist or queue.
     */
    void loadMoreRelated() {
        if (PlaybackSettings.get(MusicPlaybackService.this).useLocalFile || AppFlags.disableRelated) return;
        if (loadingRelated) return;
        if (!radioMode) return;
        if (mediaSource == null) return;
        if (queue == null) return;
        // Tracks still missing after the current one, kept in a one-element array so the anonymous
        // thread can decrement it. Example: with five queued tracks and currentIndex 3 one track
        // is ahead, so needed is 1; at index 4 it is 2; zero or less skips the loop, though the
        // thread still runs.
        final int[] needed = {2 - (queue.size() - 1 - currentIndex)};
        Thread relatedThread = new Thread() {
            @Override
            public void run() {
                // The generation is captured when the thread starts, and both the outer loop and
                // the inner search stop as soon as a new play request changes it.
                int myGeneration = generation;
                loadingRelated = true;
                // Catching Error as well as Exception logs failures from the extractor instead of
                // letting them end the thread uncaught; the finally block clears loadingRelated on
                // every exit, including the early returns, so a later call can start a new load.
                try {
                    while (needed[0] > 0 && myGeneration == generation) {
                        // Each round extends from the last queued track, not the current one, so
                        // added tracks chain onto each other.
                        Track lastTrack = queue.get(queue.size() - 1);
                        StreamingService service = ServiceLocator.getService(0);
                        StreamExtractor extractor = service.j(lastTrack.videoLink);
                        extractor.b();
                        InfoItemsCollector collector = extractor.p();
                        // The link of the first item in the collector is the next candidate; a
                        // null collector, an empty list or a null link ends the thread without
                        // adding anything more.
                        Optional<InfoItem> first = null;
                        if (collector != null) {
                            first = collector.f().stream().findFirst();
                        }
                        String nextUrl = null;
                        if (first != null) {
                            if (first.isPresent()) {
                                nextUrl = first.get().f();
                            }
                        }
                        if (nextUrl == null) return;
                        extractor = service.j(nextUrl);
                        extractor.b();
                        String nextId = extractor.g();
                        // Because the check is c <= maxTries, the search below can step up to four
                        // times; if the id is still in playedIds after that, the last candidate is
                        // used anyway.
                        int maxTries = 3;
                        int c = 0;
                        // Follow related items while the id was already played, up to a few tries
                        while (playedIds.contains(nextId) && c <= maxTries && myGeneration == generation) {
                            c++;
                            collector = extractor.p();
                            String suggestedLink = null;
                            if (collector != null) {
                                first = collector.f().stream().findFirst();
                                if (first.isPresent()) {
                                    suggestedLink = first.get().f();
                                }
                            }
                            if (suggestedLink == null) return;
                            extractor = service.j(suggestedLink);
                            extractor.b();
                            nextId = extractor.g();
                        }
                        // The new track is built from the extractor the search ended on; its
                        // videoLink is a prefix string resource followed by the id.
                        Track newTrack = new Track(extractor.g());
                        newTrack.thumbnailLink = extractor.q();
                        newTrack.title = extractor.i();
                        newTrack.videoLink = AppStrings.get(MusicPlaybackService.this, R.string.youtube_watch) + newTrack.id;
                        // Resolving the stream link can fail by returning false or by throwing;
                        // either ends the thread and keeps the tracks added so far.
                        boolean linkFound;
                        try {
                            TrackResolver resolver = new TrackResolver(newTrack, MusicPlaybackService.this, true);
                            linkFound = resolver.resolve();
                        } catch (ResolveException e) {
                            e.printStackTrace();
                            linkFound = false;
                        }
                        if (linkFound) {
                            // The id is recorded as played only once its link has been found.
                            playedIds.add(nextId);
                            // Each HTTP data source gets the user_agent resource as its user agent
                            // and an extra request property taken from the track.
                            HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                                @Override
                                protected @NonNull HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties defaultRequestProperties) {
                                    DefaultHttpDataSource source = new DefaultHttpDataSource.Factory().setUserAgent(AppStrings.get(MusicPlaybackService.this, R.string.user_agent)).createDataSource();
                                    source.setRequestProperty(AppStrings.get(MusicPlaybackService.this, R.string.user_agent_key), newTrack.directLinkToPreview);
                                    return source;
                                }
                            };
                            try {
                                MediaSource extra = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().g(true))
                                        .createMediaSource(MediaItem.fromUri(Uri.parse(newTrack.directLinkToPreview)));
                                // The generation is checked again after the slow network work, so
                                // a track found for an earlier request is not appended to a newer
                                // playlist; the source is added before the track so both lists
                                // grow in step.
                                if (myGeneration != generation) return;
                                if (mediaSource == null) return;
                                mediaSource.addMediaSource(extra);
                                queue.add(newTrack);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Decremented even when building or adding the source threw, so a
                            // failed track still counts toward the two and is not retried.
                            needed[0] -= 1;
                        } else {
                            return;
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    loadingRelated = false;
                }
            }
        };
        relatedThread.start();
    }

    /**
     * Permanent loss clears the focus flag, so the next play request asks again, and pauses
     * without resuming later. Transient loss pauses and remembers whether the player was playing;
     * ducking lowers the volume to 0.3 instead of pausing. Regaining focus restores full volume
     * and resumes only if the transient loss interrupted playback. Any throwable is logged, so a
     * focus callback cannot crash the service.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                hasAudioFocus = false;
                if (MusicPlaybackService.player != null) {
                    resumeOnFocusGain = false;
                    MusicPlaybackService.player.setPlayWhenReady(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (MusicPlaybackService.player != null) {
                    resumeOnFocusGain = MusicPlaybackService.player.isPlaying();
                    MusicPlaybackService.player.setPlayWhenReady(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (MusicPlaybackService.player != null) {
                    MusicPlaybackService.player.setVolume(0.3f);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (MusicPlaybackService.player != null) {
                    MusicPlaybackService.player.setVolume(1.0f);
                    if (resumeOnFocusGain) {
                        MusicPlaybackService.player.setPlayWhenReady(true);
                        resumeOnFocusGain = false;
                    }
                }
            }
        } catch (java.lang.Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning null means the service can be started but not bound; other code works with it
     * through start intents and its static fields.
     */
    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything later play requests use, in dependency order: locks, then the channel
     * before the notification manager that posts on it, then the player before the receiver,
     * listener and session connector that need it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off and the Wi-Fi lock keeps
        // Wi-Fi on for streaming; both are only created here and are taken and dropped by the
        // player listener and the streaming paths.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MusicPlaybackService.class.getSimpleName());
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MusicPlaybackService.class.getSimpleName());

        createNotificationChannel();

        // Supplies the notification's title and artwork from queue.
        PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            // Runs on a worker thread started by getCurrentLargeIcon; a null bitmap from
            // loadArtwork is still passed to the callback.
            private static void setArtwork(PlayerNotificationManager.BitmapCallback callback, String filePath) {
                try {
                    Bitmap bitmap = loadArtwork(filePath);
                    callback.onBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns the current track's title, or AppFlags.UNKNOWN_TITLE when currentIndex and
            // queue do not yield a track, for example before playback has set currentIndex.
            @Override
            public @NonNull String b(@NonNull Player player) {
                Track currentTrack = null;
                try {
                    currentTrack = MusicPlaybackService.queue.get(MusicPlaybackService.currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentTrack != null) return currentTrack.title;
                return AppFlags.UNKNOWN_TITLE;
            }

            @Override
            public @Nullable PendingIntent a(@NonNull Player player) {
                return null;
            }

            @Override
            public @Nullable String c(@NonNull Player player) {
                return null;
            }

            // Returns null at once and delivers the artwork later through the callback from a new
            // thread, so no disk or network work runs on the caller's thread. Local mode reads the
            // track at the player's current media item index and uses filePathVideo when filePath
            // is null; radio mode reads the track at currentIndex, checked against the queue
            // bounds, and downloads its thumbnailLink with Picasso's blocking get, which must not
            // be called on the main thread.
            @Override
            public @Nullable Bitmap getCurrentLargeIcon(@NonNull Player player, @NonNull PlayerNotificationManager.BitmapCallback callback) {
                try {
                    if (!MusicPlaybackService.radioMode) {
                        String filePath = MusicPlaybackService.queue.get(player.getCurrentMediaItemIndex()).filePath;
                        if (filePath == null) {
                            filePath = MusicPlaybackService.queue.get(player.getCurrentMediaItemIndex()).filePathVideo;
                        }
                        String finalFilePath = filePath;
                        Thread thread = new Thread(() -> setArtwork(callback, finalFilePath));
                        thread.start();
                    } else {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    if (MusicPlaybackService.currentIndex < 0 || MusicPlaybackService.currentIndex > MusicPlaybackService.queue.size() - 1) return;
                                    Track track = MusicPlaybackService.queue.get(MusicPlaybackService.currentIndex);
                                    if (track == null) return;
                                    String link = track.thumbnailLink;
                                    if (StringUtils.e(link)) {
                                        Bitmap defaultArtwork = Picasso.get().load(link).get();
                                        callback.onBitmap(defaultArtwork);
                                    }
                                } catch (Exception | Error e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    }
                } catch (java.lang.Exception e) {
                }
                return null;
            }
        };

        // Moves the service into the foreground when the player's notification becomes ongoing and
        // out of it when it stops being ongoing, once per change thanks to foregroundStarted.
        // stopForeground(false) keeps the notification visible, and it is skipped while
        // resumeOnFocusGain is set, so a pause caused by transient focus loss keeps the service in
        // the foreground.
        PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int id, @NonNull Notification notification, boolean ongoing) {
                if (ongoing && !foregroundStarted) {
                    try {
                        MusicPlaybackService.this.startForeground(id, notification);
                        foregroundStarted = true;
                    } catch (java.lang.Throwable e) {
                        e.printStackTrace();
                    }
                } else if (!ongoing && foregroundStarted) {
                    foregroundStarted = false;
                    if (!resumeOnFocusGain) {
                        MusicPlaybackService.this.stopForeground(false);
                    }
                }
            }
        };

        // Uses notification id 900, the same id onStartCommand passes to startForeground, so this
        // manager's notification takes over from the placeholder.
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(AppContext.get(), 900, AppStrings.get(this, R.string.CHANNEL_ID));
        notificationManager = builder
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setNotificationListener(notificationListener)
                .build();
        notificationManager.y(true);
        notificationManager.z(false);
        notificationManager.A(false);
        notificationManager.w(false);
        notificationManager.x(false);

        // Initial empty playlist; each play path swaps in its own before preparing the player.
        mediaSource = new ConcatenatingMediaSource();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).f();

        // The receiver gets the player and is registered for the platform's becoming-noisy
        // broadcast, sent for example when headphones are unplugged; onDestroy unregisters it.
        noisyReceiver = new NoisyReceiver(player);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        // Player events drive the locks, the foreground state and the broadcasts to the UI.
        player.s(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // After an error, playback is no longer requested and the UI is told that nothing
                // is loading.
                Player.Listener.super.onPlayerError(error);
                player.setPlayWhenReady(false);
                broadcastStatus(MusicPlaybackService.this, false, false);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                // When paused or finished, both locks are released, the service leaves the
                // foreground but keeps its notification, and a not-playing broadcast goes out.
                // Otherwise the CPU stays awake, the Wi-Fi lock is taken only in radio mode since
                // local files need no network, and the playing broadcast is sent only in video
                // mode.
                if ((!player.getPlayWhenReady()) || (state == Player.STATE_ENDED)) {
                    setWakeLockHeld(false);
                    setWifiLockHeld(false);
                    stopForeground(false);
                    broadcastPlayingState(MusicPlaybackService.this, false);
                } else {
                    setWakeLockHeld(true);
                    if (radioMode) {
                        setWifiLockHeld(true);
                    }
                    if (videoMode) {
                        broadcastPlayingState(MusicPlaybackService.this, true);
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                if (skipNextDiscontinuity) {
                    skipNextDiscontinuity = false;
                    return;
                }
                int newIndex = player.getCurrentMediaItemIndex();
                if (newIndex == currentIndex) return;
                currentIndex = newIndex;
                try {
                    broadcastTitle(MusicPlaybackService.this, queue.get(currentIndex).title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (radioMode) {
                    if (currentIndex >= queue.size() - 2) {
                        loadMoreRelated();
                    }
                }
            }
        });

        // The session is activated and its token given to the notification so its controls use it;
        // the connector then forwards session commands to the player, with the queue navigator
        // below supplying item descriptions.
        mediaSession = new MediaSessionCompat(this.getApplicationContext(), AppStrings.get(this.getApplicationContext(), R.string.app_name));
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        TimelineQueueNavigator mediaSessionQueueNavigator = new TimelineQueueNavigator(mediaSession) {
            @Override
            public @NonNull
            MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                // The window index is ignored, so every position in the session queue is described
                // as the current track.
                return buildMediaDescription(MusicPlaybackService.this);
            }
        };
        mediaSessionConnector.setQueueNavigator(mediaSessionQueueNavigator);
        mediaSessionConnector.setPlayer(player);
        notificationManager.setPlayer(player);
    }

    /**
     * Releases the locks, the player and the session and unregisters the receiver. The static
     * playlist, queue and connector are cleared because static fields outlive this instance and
     * the next onCreate builds new ones; a final broadcast tells the UI that nothing is loading.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setWakeLockHeld(false);
        setWifiLockHeld(false);
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
        if (mediaSource != null) mediaSource = null;
        if (queue != null) queue = null;
        if (mediaSession != null) mediaSession.release();
        if (mediaSessionConnector != null) mediaSessionConnector = null;
        if (notificationManager != null) notificationManager.setPlayer(null);
        if (noisyReceiver != null) {
            try {
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        broadcastStatus(MusicPlaybackService.this, false, false);
    }

    /**
     * A null intent, as on a system restart, only gets the default return value and plays nothing.
     * The action comes from the broadcast_key string extra and, together with radioMode, picks one
     * of four paths; each calls startForeground at once with the placeholder notification and
     * stops requesting playback before loading. START_NOT_STICKY tells the system not to recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(null, flags, startId);
        if (Objects.equals(intent.getStringExtra(AppStrings.get(this, R.string.broadcast_key)), ACTION_PLAY)) {
            startForeground(900, buildNotification());
            if (!radioMode) {
                player.setPlayWhenReady(false);
                playLocalAudio(intent.getIntExtra(AppStrings.get(this, R.string.extra_index), 0));
                notificationManager.setPlayer(player);
                broadcastStatus(MusicPlaybackService.this, true, false);
            } else {
                player.setPlayWhenReady(false);
                // A new radio session starts with an empty played list, so tracks from earlier
                // sessions may come back.
                playedIds = new ArrayList<>();
                playPreviewStream();
                notificationManager.setPlayer(player);
                broadcastStatus(MusicPlaybackService.this, true, false);
            }
        } else if (Objects.equals(intent.getStringExtra(AppStrings.get(this, R.string.broadcast_key)), ACTION_PLAY_VIDEO)) {
            startForeground(900, buildNotification());
            if (!radioMode) {
                player.setPlayWhenReady(false);
                notificationManager.setPlayer(player);
                playLocalVideo();
                broadcastStatus(MusicPlaybackService.this, true, true);
            } else {
                player.setPlayWhenReady(false);
                playedIds = new ArrayList<>();
                notificationManager.setPlayer(player);
                // No status broadcast here: startPlayer inside playRemoteVideo sends it once the
                // source is ready.
                playRemoteVideo();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Increments the generation before any early return, so loaders of an earlier request stop
     * even when this one cannot play. Only the target track is built here and started on the main
     * thread for a quick start; the rest are built off the thread and appended around it. Nothing
     * is played when queue is null or the target's file cannot be turned into a Uri.
     */
    void playLocalAudio(int index) {
        generation++;
        videoMode = false;
        if (queue == null) return;
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().g(true));
        Track track = queue.get(index);
        Uri mediaUri = toUri(track);
        if (mediaUri == null) return;
        mediaSource = new ConcatenatingMediaSource();
        mediaSource.addMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(mediaUri)));
        mainHandler.post(() -> startPlayback(index));
        // Load prefix and suffix sources off the main thread, then append on the main thread
        ArrayList<MediaSource> prefix = new ArrayList<>();
        ArrayList<MediaSource> suffix = new ArrayList<>();
        new Thread(() -> loadRemainingSources(index, prefix, mediaSourceFactory, suffix)).start();
    }

    /**
     * Plays the first queue track as a stream. The Wi-Fi lock is taken before resolving because
     * that needs the network, and currentIndex is 0 because a radio session starts with this
     * single track. Its id goes into playedIds so related loading does not queue it again.
     */
    void playPreviewStream() {
        setWifiLockHeld(true);
        generation++;
        videoMode = false;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        if (queue == null) return;
        Track track = queue.get(0);
        playedIds.add(track.id);
        final int myGeneration = generation;
        // The worker resolves the stream link and builds the source; player calls go back to the
        // main thread through mainHandler.
        Thread thread = new Thread() {
            private void startPlayer() {
                try {
                    requestAudioFocus();
                    player.a(mediaSource);
                    player.prepare();
                    player.setPlayWhenReady(true);
                    // Clears cancellation marks once a stream has been prepared, so older marks do
                    // not linger in the list.
                    cancelledGenerations.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private static void stopPlayer() {
                player.stop();
                player.c();
            }

            @Override
            public void run() {
                try {
                    HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                        @Override
                        protected @NonNull HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties defaultRequestProperties) {
                            DefaultHttpDataSource source = new DefaultHttpDataSource.Factory().setUserAgent(AppStrings.get(MusicPlaybackService.this, R.string.user_agent)).createDataSource();
                            source.setRequestProperty(AppStrings.get(MusicPlaybackService.this, R.string.user_agent_key), track.directLinkToPreview);
                            return source;
                        }
                    };
                    MediaSource newSource = null;
                    // The generation and cancellation checks run both before and after resolving,
                    // since resolving can take long and a newer request or cancelPendingLoad may
                    // arrive meanwhile; a cancelled generation removes its own mark and releases
                    // the Wi-Fi lock.
                    if (myGeneration != generation) return;
                    if (cancelledGenerations.contains(myGeneration)) {
                        cancelledGenerations.remove(Integer.valueOf(myGeneration));
                        setWifiLockHeld(false);
                        return;
                    }
                    // With useLocalFile set, the track's filePath is parsed as the source Uri and
                    // no resolving is done.
                    if (PlaybackSettings.get(MusicPlaybackService.this).useLocalFile) {
                        newSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().g(true))
                                .createMediaSource(MediaItem.fromUri(Uri.parse(track.filePath)));
                    } else {
                        TrackResolver resolver = new TrackResolver(track, MusicPlaybackService.this, true);
                        if (resolver.resolve()) {
                            newSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().g(true))
                                    .createMediaSource(MediaItem.fromUri(Uri.parse(track.directLinkToPreview)));
                        }
                    }
                    if (myGeneration != generation) return;
                    if (cancelledGenerations.contains(myGeneration)) {
                        cancelledGenerations.remove(Integer.valueOf(myGeneration));
                        setWifiLockHeld(false);
                        return;
                    }
                    if (newSource == null) return;
                    if (mediaSource == null) return;
                    // The source is added on this worker thread and the player is then started on
                    // the main thread; loadMoreRelated runs afterwards, and its own guards decide
                    // whether to fetch more.
                    mediaSource.addMediaSource(newSource);
                    mainHandler.post(this::startPlayer);
                    loadMoreRelated();
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    // A failure broadcasts key 15 with the failed track under extra_track, and the
                    // player is stopped on the main thread.
                    Intent intent = new Intent(AppStrings.get(MusicPlaybackService.this, R.string.broadcast_filter));
                    intent.putExtra(AppStrings.get(MusicPlaybackService.this, R.string.broadcast_key), 15);
                    intent.putExtra(AppStrings.get(MusicPlaybackService.this, R.string.extra_track), track);
                    LocalBroadcastManager.getInstance(MusicPlaybackService.this).sendBroadcast(intent);
                    mainHandler.post(() -> stopPlayer());
                }
            }
        };
        thread.start();
    }

    /**
     * Video counterpart of playPreviewStream for the first queue track. Unlike it, current
     * playback is stopped right away on the calling thread, and the link is resolved with the
     * preferred video quality and audio format.
     */
    void playRemoteVideo() {
        setWifiLockHeld(true);
        generation++;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;
        if (queue == null) return;
        Track track = queue.get(0);
        final int myGeneration = generation;
        playedIds.add(queue.get(0).id);
        player.stop();
        player.c();
        player.setPlayWhenReady(true);
        Thread thread = new Thread() {
            private void startPlayer() {
                requestAudioFocus();
                player.a(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
                cancelledGenerations.clear();
                broadcastStatus(getApplicationContext(), true, true);
            }

            private static void stopPlayer() {
                player.stop();
                player.c();
            }

            @Override
            public void run() {
                try {
                    TrackResolver resolver = new TrackResolver(track, MusicPlaybackService.this, false);
                    boolean linkFound = resolver.resolveVideo(PlaybackPrefs.videoQuality(MusicPlaybackService.this), PlaybackPrefs.audioFormat(MusicPlaybackService.this));
                    if (linkFound) {
                        HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                            @Override
                            protected @NonNull HttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties defaultRequestProperties) {
                                DefaultHttpDataSource source = new DefaultHttpDataSource.Factory().setUserAgent(AppStrings.get(MusicPlaybackService.this, R.string.user_agent)).createDataSource();
                                source.setRequestProperty(AppStrings.get(MusicPlaybackService.this, R.string.user_agent_key), track.directLinkToMp4);
                                return source;
                            }
                        };
                        // Same generation and cancellation checkpoints as in playPreviewStream,
                        // repeated before building the source, before adding it and before
                        // starting the player, so a request superseded at any of these points
                        // stops there.
                        if (myGeneration != generation) return;
                        if (cancelledGenerations.contains(myGeneration)) {
                            cancelledGenerations.remove(Integer.valueOf(myGeneration));
                            setWifiLockHeld(false);
                            return;
                        }
                        MediaSource source =
                                new ProgressiveMediaSource.Factory(
                                        dataSourceFactory,
                                        new DefaultExtractorsFactory().g(true))
                                        .createMediaSource(MediaItem.fromUri(Uri.parse(track.directLinkToMp4)));
                        if (myGeneration != generation) return;
                        if (cancelledGenerations.contains(myGeneration)) {
                            cancelledGenerations.remove(Integer.valueOf(myGeneration));
                            setWifiLockHeld(false);
                            return;
                        }
                        mediaSource.addMediaSource(source);
                    }
                    if (myGeneration != generation) return;
                    if (cancelledGenerations.contains(myGeneration)) {
                        cancelledGenerations.remove(Integer.valueOf(myGeneration));
                        setWifiLockHeld(false);
                        return;
                    }
                    // startPlayer also broadcasts the loading status with the video flag set.
                    mainHandler.post(this::startPlayer);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    Intent intent = new Intent(AppStrings.get(MusicPlaybackService.this, R.string.broadcast_filter));
                    // A failure uses key 16 instead of 15 and otherwise matches playPreviewStream.
                    intent.putExtra(AppStrings.get(MusicPlaybackService.this, R.string.broadcast_key), 16);
                    intent.putExtra(AppStrings.get(MusicPlaybackService.this, R.string.extra_track), track);
                    LocalBroadcastManager.getInstance(MusicPlaybackService.this).sendBroadcast(intent);
                    mainHandler.post(() -> stopPlayer());
                }
            }
        };
        thread.start();
    }

    /**
     * Runs synchronously on the calling thread with no worker or checkpoints, since the file is
     * local. filePathVideo is converted the same way toUri converts filePath, and nothing plays
     * when it is null or the file does not exist; currentIndex is 0 because only the first queue
     * track is played.
     */
    void playLocalVideo() {
        generation++;
        currentIndex = 0;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();
        if (queue == null) return;
        Track track = queue.get(0);
        if (track.filePathVideo == null) return;
        Uri localFile = null;
        if (track.filePathVideo.startsWith(AppStrings.get(this, R.string.file_scheme))) {
            localFile = Uri.parse(track.filePathVideo);
        } else {
            File file = new File(track.filePathVideo);
            if (file.exists()) {
                localFile = AppContext.fileUri(MusicPlaybackService.this, file);
            }
        }
        if (localFile == null) return;
        DefaultDataSource.Factory factory = new DefaultDataSource.Factory(MusicPlaybackService.this);
        MediaSource newSource =
                new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory().g(true))
                        .createMediaSource(MediaItem.fromUri(localFile));
        mediaSource.addMediaSource(newSource);
        requestAudioFocus();
        player.a(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }
}
