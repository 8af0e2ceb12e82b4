/*
 * Pauses the given ExoPlayer when Android reports that audio output is becoming noisy, as on a
 * headphone disconnect, and shows a short toast.
 */
package com.raltalin.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.Objects;

public class NoisyAudioReceiver extends BroadcastReceiver {
    private final ExoPlayer player;

    NoisyAudioReceiver(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Objects.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Nothing happens when the player is absent or already paused, so no toast shows in
            // that case.
            if (player != null && player.getPlayWhenReady()) {
                Toast.makeText(context, ResourceStrings.getString(context, 2131952496), Toast.LENGTH_SHORT).show();
                player.setPlayWhenReady(false);
            }
        }

    }

}
