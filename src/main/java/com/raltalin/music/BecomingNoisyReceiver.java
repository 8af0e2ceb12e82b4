/*
 * Pauses the ExoPlayer given to the constructor when the audio-becoming-noisy broadcast arrives,
 * first showing a short toast.
 */
package com.raltalin.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;

import j$.util.Objects;

public class BecomingNoisyReceiver extends BroadcastReceiver {

    private final ExoPlayer player;

    BecomingNoisyReceiver(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null player, another action, or a player already paused makes no toast and no change.
        if (Objects.equals(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY) && player != null && player.getPlayWhenReady()) {
            Toast.makeText(context, StringResolver.get(context, 2131952039), Toast.LENGTH_SHORT).show();
            player.setPlayWhenReady(false);
        }
    }
}
