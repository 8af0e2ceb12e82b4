package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Test
    public void probe() throws Exception {
        MainActivity activity = StartTest.launch();
        idle(2000);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour song");
        activity.onNewIntent(search);
        idle(2000);
        Cursor c = activity.getContentResolver().query(Uri.parse("content://" + PhilosopherSoundingParticularly.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{"harbour"}, null);
        System.out.println("PROBE cursor " + (c == null ? null : c.getCount()));
        while (c != null && c.moveToNext()) {
            System.out.println("PROBE row " + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        c = activity.getContentResolver().query(Uri.parse("content://" + PhilosopherSoundingParticularly.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{""}, null);
        while (c != null && c.moveToNext()) {
            System.out.println("PROBE empty row " + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        System.out.println("PROBE items " + list.getAdapter().getItemCount());
        System.out.println("PROBE requests " + StandInServer.requests("/"));
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
