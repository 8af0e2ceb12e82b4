package com.raltalin.music;

import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

public class MusicspecificPopImpromptu extends MediaButtonReceiver {


    @Override
    public void onReceive(Context aContext, Intent anIntent) {

        try {
            super.onReceive(aContext, anIntent);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

}
