/*
 * Runs music playback as an Android service. onCreate builds one ExoPlayer, a media session and a
 * player notification, and keeps them in public static fields that other code reads directly.
 * Start intents choose between a queue built from local files and an endless queue, which starts
 * with one streamed track and grows in the background, each new track chained from the last entry
 * in tracks. Every play method bumps a generation counter, so a background loader can tell that a
 * newer queue replaced its own and stop. Wake and wifi locks follow the player state, and the
 * notification listener moves the service in and out of the foreground.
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.d.a.a.i_2;

public class RenewalOnesSimultaneousBiased extends Service {

	/**
	 * Static so that code outside the service can reach the player without a binder, since onBind
	 * returns null; onCreate sets it and onDestroy releases it.
	 */
	public static SimpleExoPlayer player;
	public static ConcatenatingMediaSource playlistSource;
	public static PlayerNotificationManager notificationManager;
	public static MediaSessionCompat mediaSession;
	public static MediaSessionConnector mediaSessionConnector;

	/**
	 * Bound to the main looper so background threads can hand prepare and play calls back to the
	 * thread the player was created on.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Index-aligned with the playlist windows: entry i describes window i, which the title,
	 * artwork and media descriptions rely on.
	 */
	public static ArrayList<Track> tracks;
	/**
	 * Ids already queued in endless mode. Each endless start resets it, and loadMoreTracks checks
	 * it to avoid picking a track again.
	 */
	public static ArrayList<String> playedIds;

	public static boolean endlessMode = false;
	/**
	 * Index of the window now playing; -1 until something has played.
	 */
	public static int currentIndex = -1;
	/**
	 * Set while a loadMoreTracks thread is running, so a second call returns early instead of
	 * starting a parallel loader.
	 */
	private static boolean loadingMore = false;
	/**
	 * Bumped by every play method. A background thread stores the value it started with and stops
	 * once the two differ, so it never adds a source to a newer queue.
	 */
	private static int loadGeneration = -1;

	/**
	 * Compared with the action extra in onStartCommand to choose the audio path or the video path.
	 */
	@SuppressWarnings("WeakerAccess")
	static final String playAction = new String(new char[]{'P', 'L', 'A', 'Y'});
	@SuppressWarnings("WeakerAccess")
	static final String playVideoAction = new String(new char[]{'P', 'L', 'A', 'Y', 'V', 'I', 'D', 'E', 'O'});

	/**
	 * Tracks whether startForeground is in effect, so each change between ongoing and not ongoing
	 * is acted on only once.
	 */
	private static boolean isForeground = false;
	private static NoisyAudioReceiver noisyReceiver = null;

	/**
	 * Created once in onCreate and held only through setWakeLockHeld and setWifiLockHeld.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;

	/**
	 * Creates the locks, the notification channel on Android O and later, the notification
	 * manager, the player and the media session, then attaches the player to both the notification
	 * and the session. These objects live until onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RenewalOnesSimultaneousBiased.class.getSimpleName());
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, RenewalOnesSimultaneousBiased.class.getSimpleName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = ResourceStrings.getString(this, R.string.RecallCarnaticClassesPaid);
			String description = ResourceStrings.getString(this, R.string.LearningArdentlyCreatedDarker);
			NotificationChannel channel = new NotificationChannel(ResourceStrings.getString(this, R.string.SculpturesDeriveConvention), name, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(description);
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(false);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		// 900 is the notification id, which is also the id passed to startForeground in the
		// listener below.
		notificationManager = new PlayerNotificationManager(this,
				ResourceStrings.getString(this, R.string.SculpturesDeriveConvention), 900, new PlayerNotificationManager.MediaDescriptionAdapter() {

					public PendingIntent createCurrentContentIntent(Player player) {
						return null;
					}

					public String getCurrentContentText(Player player) {
						return null;
					}

					public String getCurrentContentTitle(Player player) {
						try {
							return tracks.get(currentIndex).title;
						} catch (Exception ignored) {ignored.printStackTrace();}

						return null;
					}

					@Override
					public Bitmap getCurrentLargeIcon(Player player, final PlayerNotificationManager.BitmapCallback callback) {
						try {
							if (endlessMode) {
								new Thread() {
									@Override public void run() {
										try {
											if (currentIndex >= 0 && currentIndex <= tracks.size()-1) {
												callback.onBitmap(Picasso.get().load(tracks.get(currentIndex).thumbnailUrl).get());
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}.start();

								return null;
							}

							return extractAlbumArt(tracks.get(player.getCurrentWindowIndex()).filePath);
						} catch (Exception ignored) {}

						return null;
					}

				}, new PlayerNotificationManager.NotificationListener() {

		           // An ongoing notification, which means playback is active, promotes the service
		           // to the foreground. A non-ongoing one drops it, while stopForeground(false)
		           // keeps the notification on screen.
		           public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
		           		if (ongoing && !isForeground) {
		           			isForeground = true;
							startForeground(notificationId, notification);
						} else if (!ongoing && isForeground) {
							isForeground = false;
		           			stopForeground(false);
						}
		           }

			}
		);

		// A zero increment hides the fast-forward and rewind buttons, leaving only previous/next
		// and play/pause.
		notificationManager.setFastForwardIncrementMs(0);
		notificationManager.setRewindIncrementMs(0);
		notificationManager.setUseNavigationActions(true);
		notificationManager.setUsePlayPauseActions(true);
		notificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
		notificationManager.setVisibility(Notification.VISIBILITY_PUBLIC);

		playlistSource = new ConcatenatingMediaSource();
		player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());

		// Pauses the player when audio becomes noisy, for example when headphones are unplugged.
		noisyReceiver = new NoisyAudioReceiver(player);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		player.addListener(new Player.EventListener() {

		    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // While playing, hold the wake lock (and the wifi lock when streaming in endless mode)
                if (playWhenReady && playbackState != Player.STATE_ENDED) {
                    setWakeLockHeld(true);
                    if (endlessMode) setWifiLockHeld(true);
                } else {
                    setWakeLockHeld(false);
                    setWifiLockHeld(false);
                    // Leaving the foreground once playback pauses or ends lets the system stop the
                    // service later.
                    stopForeground(false);
                }
		    }

			public void onPositionDiscontinuity(int reason) {
				int newIndex = player.getCurrentWindowIndex();

				// Don't do anything unless changed track
				if (newIndex == currentIndex) return;
				currentIndex = newIndex;

				if (DaviesThomasTypes.titleView != null) {
					try {
						DaviesThomasTypes.titleView.setText(tracks.get(currentIndex).title);
					} catch (Exception ignored) {ignored.printStackTrace();}
				}

				// Example: with 5 tracks, moving to index 3 meets 3 >= 3 and starts loading more,
				// so the queue does not run dry.
				if (endlessMode && currentIndex >= tracks.size()-2) {
					loadMoreTracks();
				}
			}

			public void onPlayerError(ExoPlaybackException e) {
				// Playback stops on any player error. No retry or skip is attempted.
				player.setPlayWhenReady(false);
				DaviesThomasTypes.onPlayerStopped();
			}

        });

		mediaSession = new MediaSessionCompat(this, ResourceStrings.getString(this, R.string.CompetingRichnessTreatiesTellThan));
		mediaSession.setActive(true);

		notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

		mediaSessionConnector = new MediaSessionConnector(mediaSession);
		mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
			@Override
			public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
				// Each queue index gets the description of its own window.
				return buildMediaDescription(RenewalOnesSimultaneousBiased.this, windowIndex);
			}
		});
		mediaSessionConnector.setPlayer(player);

		notificationManager.setPlayer(player);

	}

	/**
	 * Releases the locks, the player, the media session and the receiver, and clears the static
	 * queue state so a later onCreate starts fresh.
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playlistSource != null)
			playlistSource = null;
		if (tracks != null)
			tracks = null;
		if (mediaSession != null) mediaSession.release();
		if (mediaSessionConnector != null) {
			mediaSessionConnector = null;
		}
		if (notificationManager != null) {
			notificationManager.setPlayer(null);
		}
		if (noisyReceiver != null) {
			try {
				unregisterReceiver(noisyReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DaviesThomasTypes.onPlayerStopped();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A null intent, which can come on a restart, does nothing. Otherwise the action extra picks
	 * audio or video, and endlessMode picks local files or streaming. START_NOT_STICKY asks the
	 * system not to recreate the service once it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(null, flags, startId);
		}
		// The audio path: local mode starts at the index extra, defaulting to 0, and endless mode
		// starts a fresh played list and streams the first track.
		if (intent.getStringExtra(ResourceStrings.getString(this, R.string.HeldFormulateCompositionalScratching)).equals(playAction)) {
			if (!endlessMode) {
				player.setPlayWhenReady(false);
				playLocalQueue(intent.getIntExtra(ResourceStrings.getString(this, R.string.DirectIntonationitChordplayingWidespreadStructure), 0));
				notificationManager.setPlayer(player);
				DaviesThomasTypes.setVideoMode(false);
			} else {
				player.setPlayWhenReady(false);
				playedIds = new ArrayList<>();
				playRemoteQueue();
				notificationManager.setPlayer(player);
				DaviesThomasTypes.setVideoMode(false);
			}
		} else if (intent.getStringExtra(ResourceStrings.getString(this, R.string.HeldFormulateCompositionalScratching)).equals(playVideoAction)) {
			// The video path detaches the notification from the player, so no media notification
			// is shown while video mode is on.
			if (!endlessMode) {
				player.setPlayWhenReady(false);
				notificationManager.setPlayer(null);
				playFirstLocal();
				DaviesThomasTypes.setVideoMode(true);
			} else {
				player.setPlayWhenReady(false);
				playedIds = new ArrayList<>();
				notificationManager.setPlayer(null);
				playFallbackQueue();
				DaviesThomasTypes.setVideoMode(true);
			}
		}

		return START_NOT_STICKY;
	}

	@SuppressWarnings("WeakerAccess")
	void playLocalQueue(final int startIndex) {
		loadGeneration++;
		playlistSource = new ConcatenatingMediaSource();
		if (tracks == null) return;
		ArrayList<Track> playable = new ArrayList<>();
		int startWindow = 0;
		int position = -1;
		for (Track track : tracks) {
			position++;
			DataSource.Factory dataSourceFactory =
					new DefaultDataSourceFactory(
							this,
							Util.getUserAgent(this, ResourceStrings.getString(this, R.string.app_name)));

			// Tracks without a usable file are skipped; only tracks that get a playlist window are
			// kept, so window indexes and tracks indexes stay in step.
			if (track.filePath == null) continue;
			File file = new File(track.filePath);
			if (!file.exists()) continue;

			Uri uri = SixMultipleLandscapesCurrent.getFileUri(this, file);

			if (uri == null) continue;

			MediaSource mediaSource =
					new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
							.createMediaSource(uri);
			playlistSource.addMediaSource(mediaSource);
			// Counts the kept tracks before startIndex. Example: tracks [A missing, B, C] with
			// startIndex 2 keeps B at 1 < 2, so startWindow becomes 1, and C, which is window 1,
			// plays. If the track at startIndex was itself skipped, the next kept track plays.
			if (position < startIndex) startWindow++;
			playable.add(track);
		}
		if (playable.size() != tracks.size()) tracks = playable;

        player.prepare(playlistSource);
        // startWindow is the window in the filtered playlist matching startIndex in tracks.
        player.seekTo(startWindow, 0);
		player.setPlayWhenReady(true);
		currentIndex = startWindow;
	}

	@SuppressWarnings("WeakerAccess")
	void playRemoteQueue() {
		setWifiLockHeld(true);

		loadGeneration++;
		playlistSource = new ConcatenatingMediaSource();
		// currentIndex is set before the null check, so a later onPositionDiscontinuity to window
		// 0 is treated as no change.
		currentIndex = 0;

		if (tracks == null) return;
		final Track track = tracks.get(0);
		playedIds.add(track.id);

		final int generation = loadGeneration;
		new Thread() {
			@Override public void run() {
				try {
					DataSource.Factory dataSourceFactory =
							new HttpDataSource.BaseFactory() {
								@Override protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
									HttpDataSource httpds = new DefaultHttpDataSource(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.BeingViewedDirectlyBreezetheFocus), null);
									httpds.setRequestProperty(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.AdditionSelectionPatchworkArdently), track.url);
									return httpds;
								}
							};

					if (generation != loadGeneration) return;

					MediaSource mediaSource = null;

					// With streamDirectly the track's directUrl is played as is. Otherwise
					// resolveSource must succeed before track.url is used, and on failure nothing
					// is queued and nothing plays.
					if (AppSettings.getInstance(RenewalOnesSimultaneousBiased.this).streamDirectly) {
						mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
								.createMediaSource(Uri.parse(track.directUrl));
					} else {
						if (track.resolveSource(null, RenewalOnesSimultaneousBiased.this, true)) {
							mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
									.createMediaSource(Uri.parse(track.url));
						}
					}

					if (generation != loadGeneration) return;

					if (mediaSource == null || playlistSource == null) return;
					playlistSource.addMediaSource(mediaSource);

					// prepare and play run on the main thread through mainHandler, because the
					// player was created there.
					mainHandler.post(new Runnable() {
						@Override public void run() {
							player.prepare(playlistSource);
							player.setPlayWhenReady(true);
						}
					});
					// Called from this worker thread. It returns at once when streamDirectly is
					// set, so direct streaming plays only the first track.
					loadMoreTracks();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InterruptedIOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@SuppressWarnings("WeakerAccess")
	void playFallbackQueue() {
		setWifiLockHeld(true);

		loadGeneration++;
		playlistSource = new ConcatenatingMediaSource();
		currentIndex = 0;

		if (tracks == null) return;
		final Track track = tracks.get(0);
		final int generation = loadGeneration;

		playedIds.add(tracks.get(0).id);

		new Thread() {
			@Override public void run() {
				try {
					if (track.resolveFallbackSource(RenewalOnesSimultaneousBiased.this, ConnectionInfo.getConnectionType(RenewalOnesSimultaneousBiased.this), ConnectionInfo.getConnectionSubtype(RenewalOnesSimultaneousBiased.this), 1)) {
						DataSource.Factory dataSourceFactory =
								new HttpDataSource.BaseFactory() {
									@Override protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
										HttpDataSource httpds = new DefaultHttpDataSource(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.BeingViewedDirectlyBreezetheFocus), null);
										httpds.setRequestProperty(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.AdditionSelectionPatchworkArdently), track.fallbackUrl);
										return httpds;
									}
								};

						// The generation is checked again after each slow step, so a queue
						// replaced meanwhile is left untouched.
						if (generation != loadGeneration) return;
						MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
								.createMediaSource(Uri.parse(track.fallbackUrl));

						if (generation != loadGeneration) return;
						playlistSource.addMediaSource(mediaSource);
					}
					if (generation != loadGeneration) return;

					mainHandler.post(new Runnable() {
						@Override public void run() {
							player.prepare(playlistSource);
							player.setPlayWhenReady(true);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InterruptedIOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@SuppressWarnings("WeakerAccess")
	void playFirstLocal() {
		loadGeneration++;
		currentIndex = 0;
		playlistSource = new ConcatenatingMediaSource();
		if (tracks == null) return;

		Track track = tracks.get(0);

		if (track.localFilePath == null) return;
		File file = new File(track.localFilePath);
		if (!file.exists()) return;
		Uri uri = SixMultipleLandscapesCurrent.getFileUri(this, file);

		DataSource.Factory dataSourceFactory =
				new DefaultDataSourceFactory(
						this,
						Util.getUserAgent(this, ResourceStrings.getString(this, R.string.app_name)));

		MediaSource mediaSource =
				new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
					.createMediaSource(uri);
		playlistSource.addMediaSource(mediaSource);

		player.prepare(playlistSource);
		player.setPlayWhenReady(true);
	}

	/**
	 * Tops up the endless queue so that two tracks follow the current one. Each new track comes
	 * from following relatedItemsInfo from the page of the last track in tracks, so the queue
	 * forms a chain.
	 */
	void loadMoreTracks() {
		if (AppSettings.getInstance(this).streamDirectly) return;
		if (loadingMore) return;
		if (!endlessMode) return;
		if (playlistSource == null) return;
		if (tracks == null) return;

		// Number of tracks still needed to keep two queued after the current one
		int toAdd = 2;
		// Example: 5 tracks with currentIndex 3 gives ahead 1 and toAdd 1. With ahead 2 or more,
		// toAdd is 0 or less and the loop below never runs.
		int ahead = (tracks.size() - 1) - currentIndex;
		toAdd -= ahead;
		// A one-element array so the worker thread can count down a value captured from this
		// method.
		final int[] finalToAdd = {toAdd};

		new Thread() {
			@Override public void run() {
				try {
					// The generation is captured when the thread starts. Once a new play method
					// bumps loadGeneration, the loop stops adding.
					int generation = loadGeneration;

					loadingMore = true;

					try {
						while (finalToAdd[0] > 0 && generation == loadGeneration) {
							Track track = tracks.get(tracks.size()-1);
							org.d.a.a.k downloader = i_2.a(0);
							org.d.a.a.h.c streamExtractor = downloader.c(track.pageUrl);
							streamExtractor.b();
							org.d.a.a.h.d relatedItemsInfo = streamExtractor.p();

							// With no relatedItemsInfo there is nothing to chain to, so loading
							// stops. The finally block still clears loadingMore.
							if (relatedItemsInfo == null) {
								return;
							}

							streamExtractor = downloader.c(relatedItemsInfo.c());
							streamExtractor.b();

							String id = streamExtractor.d();
							int attempts = 0;

							// Find a video that's not been played yet
							while (playedIds.contains(id) && attempts <= 3 && generation == loadGeneration) {
								attempts++;
								relatedItemsInfo = streamExtractor.p();

								if (relatedItemsInfo == null) {
									return;
								}

								// Get the video's links from the newest link
								streamExtractor = downloader.c(relatedItemsInfo.c());
								streamExtractor.b();
								id = streamExtractor.d();
                            }

							// Add it to memory
                            playedIds.add(id);
							final Track nextSong = new Track(streamExtractor.d());
							nextSong.thumbnailUrl = streamExtractor.l();
							nextSong.title = streamExtractor.e();
							// pageUrl is built from a prefix and the id so that a later call can
							// chain from this track as the last entry.
							nextSong.pageUrl = ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.GlobalAntoninGenericAbacadaeaChord) + nextSong.id;
							nextSong.resolveSource(null, RenewalOnesSimultaneousBiased.this, true);

							// Add its source to the queue
							DataSource.Factory dataSourceFactory =
									new HttpDataSource.BaseFactory() {
										@Override protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
											HttpDataSource httpds = new DefaultHttpDataSource(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.BeingViewedDirectlyBreezetheFocus), null);
											httpds.setRequestProperty(ResourceStrings.getString(RenewalOnesSimultaneousBiased.this, R.string.AdditionSelectionPatchworkArdently), nextSong.url);
											return httpds;
										}
									};
							try {
								MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
										.createMediaSource(Uri.parse(nextSong.url));

								// Checked after building the source, so a queue that was replaced
								// while the network calls ran gets no new track.
								if (generation != loadGeneration) return;
								if (playlistSource == null) return;
								playlistSource.addMediaSource(mediaSource);
								tracks.add(nextSong);
							} catch (Exception e) {
								e.printStackTrace();
							}

							finalToAdd[0]--;
						}
					} catch (org.d.a.a.b.b_2 e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					loadingMore = false;
				} finally {
					loadingMore = false;
				}
			}
		}.start();
	}
	/**
	 * The isHeld checks keep acquire and release balanced. A wake lock is reference counted by
	 * default, so repeated acquires would need as many releases.
	 */
	private void setWakeLockHeld(boolean wakeLockHeld) {
		if (wakeLock != null) {
			if (wakeLockHeld) {
				if (!wakeLock.isHeld()) wakeLock.acquire();
			} else {
				if (wakeLock.isHeld()) wakeLock.release();
			}
		}
	}

	// Set whether the WifiLock is held by the service or not
	private void setWifiLockHeld(boolean wifiLockHeld) {
		// The same guard as the wake lock: acquire only when not held and release only when held,
		// so calls can repeat safely.
		if (wifiLock != null) {
			if (wifiLockHeld) {
				if (!wifiLock.isHeld()) wifiLock.acquire();
			} else {
				if (wifiLock.isHeld()) wifiLock.release();
			}
		}
	}

	/**
	 * Reads the picture embedded in the file at path. The caller in getCurrentLargeIcon catches
	 * any exception, including the one thrown when no picture is embedded.
	 */
	static Bitmap extractAlbumArt(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		byte[] data = retriever.getEmbeddedPicture();
		retriever.release();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Describes the current track for callers outside the service.
	 */
	public static MediaDescriptionCompat buildMediaDescription(Context context) {
		return buildMediaDescription(context, currentIndex);
	}

	private static MediaDescriptionCompat buildMediaDescription(Context context, int index) {
		try {
			Track track = tracks.get(index);
			Bundle extras = new Bundle();
			// Endless tracks carry their artist in the Track. A local track's artist is read from
			// the file's own metadata, and read errors leave the artist out while still returning
			// the title and id.
			if (endlessMode) {
				extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);
			} else {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				// When the check on filePath passes, localFilePath is read instead.
				String filePath = org.apache.a.a.c.a(track.filePath) ? track.localFilePath : track.filePath;
				Uri uri = Uri.fromFile(new File(filePath));
				try {
					retriever.setDataSource(context, uri);
					extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			return new MediaDescriptionCompat.Builder()
					.setMediaId(track.id)
					.setTitle(track.title)
					.setExtras(extras).build();
		} catch (Exception | Error ignored) {
			ignored.printStackTrace();
		}

		// An empty description is returned when tracks is null or the index is out of range,
		// for example -1 before anything has played.
		return new MediaDescriptionCompat.Builder().build();
	}
}
