package com.raltalin.music;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Default bodies of SongConverter.ConvertEngine, called by the engines that only convert one kind
 * of media: an audio engine has no video link to offer and a video engine no audio link.
 */
final class ConvertEngineDefaults {

    private ConvertEngineDefaults() {
    }

    static boolean tryMp3(SongConverter.ConvertEngine engine, LocalBroadcastManager lbm, Context context) {
        return false;
    }

    static boolean tryMp4(SongConverter.ConvertEngine engine, LocalBroadcastManager lbm, Context context,
                          boolean setCanBeBlocked, boolean setIsAgeRestricted) {
        return false;
    }
}
