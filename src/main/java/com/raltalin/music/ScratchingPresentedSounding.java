package com.raltalin.music;

import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

// Ignores exceptions thrown by the default media button handling.
public class ScratchingPresentedSounding extends MediaButtonReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception from the default handling is printed and dropped instead of ending the
            // broadcast with a crash.
            super.onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
