package com.raltalin.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @Test
    public void probe() throws Exception {
        StandInServer.start();
        MainActivity activity = StartTest.launch();
        idle(1500);
        activity.openSettings("Morning Sine Song Tone Works");
        idle(3000);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("PROBE fragment " + f);
            if (f instanceof BottomSheetHostFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    System.out.println("PROBE child " + c + " " + ((TextView) c.getView().findViewById(R.id.song_title)).getText() + " / " + ((TextView) c.getView().findViewById(R.id.song_lyrics)).getText());
                }
            }
        }
        System.out.println("PROBE keepon " + (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        System.out.println("PROBE requests " + StandInServer.requests("/lyrics"));
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
