package com.raltalin.music;

import androidx.media3.common.Player;

import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.screen.ScreenAdContentCallback;
import com.cleversolutions.ads.AdError;

/**
 * Pauses and resumes the shared player around full-screen ads, and requests another ad when
 * conditions allow. f pauses playback only if it was playing and sets activity.resumePlayback. b
 * later resumes only when that flag is set and the player is still paused, and then clears the
 * flag. a and f both set the static MainActivity.adShown flag, while c and d only forward to the
 * superclass.
 */
class AdPlaybackCallback extends ScreenAdContentCallback {
    final MainActivity activity;

    AdPlaybackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(AdContentInfo adInfo) {
        super.a(adInfo);
        MainActivity.adShown = true;
    }

    @Override
    public void b(AdContentInfo adInfo) {
        super.b(adInfo);
        // resumePlayback is set only by f when it paused the player. It is cleared only when
        // playback is actually resumed, so a null or already-playing player leaves the flag set
        // for a later b.
        if (activity.resumePlayback) {
            Player player = PlayerHolder.player;
            if (player != null && !player.getPlayWhenReady()) {
                PlayerHolder.player.setPlayWhenReady(true);
                activity.resumePlayback = false;
            }
        }
    }

    @Override
    public void c(AdFormat adInfo, AdError error) {
        super.c(adInfo, error);
    }

    @Override
    public void d(AdFormat adInfo, AdError error) {
        super.d(adInfo, error);
    }

    @Override
    public void e(AdContentInfo adInfo) {
        super.e(adInfo);
        // The checks and the fragment and helper calls run on the UI thread. All four must hold:
        // ads allowed, ads showable, activity in the foreground, and AppGlobals.isLoading false.
        activity.runOnUiThread(() -> {
            if (activity.isAdAllowed()) {
                if (activity.canShowAds()) {
                    if (activity.isForeground && !AppGlobals.isLoading) {
                        PlayerFragment fragment = activity.getPlayerFragment();
                        // The fragment may be null. When present, its scrolling is stopped before
                        // activity.adHelper.e is called.
                        if (fragment != null)
                            fragment.stopScrolling();
                        activity.adHelper.e(activity);
                    }
                }
            }
        });
    }

    @Override
    public void f(AdContentInfo adInfo) {
        super.f(adInfo);
        activity.saveLastRun();
        MainActivity.adShown = true;
        Player player = PlayerHolder.player;
        // Pauses only when playWhenReady is true, so resumePlayback records that this callback did
        // the pausing and b restores only that case.
        if (player != null && player.getPlayWhenReady()) {
            PlayerHolder.player.setPlayWhenReady(false);
            activity.resumePlayback = true;
        }

    }

}
