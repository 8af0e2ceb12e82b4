package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Lyrics: a result's thumbnail opens the bottom sheet, which shows the lyrics page of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        StandInServer.start();
        StandInServer.clearReceived();
        activity = SearchTest.open();
    }

    /** Taps the thumbnail of the one result of the query; returns the view of the sheet's lyrics fragment. */
    private View tapThumbnail(String query) throws InterruptedException {
        SearchTest.search(activity, query, 1).getChildAt(0).findViewById(R.id.thumbImageLookup).performClick();
        StartTest.waitFor(() -> lyrics() != null && lyrics().getView() != null);
        return lyrics().getView();
    }

    private Fragment lyrics() {
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag(BottomSheetHostFragment.class.getName());
        return sheet == null ? null : sheet.getChildFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void lyricsOfACatalogTitleShowInTheSheetWithTheScreenKeptOn() throws Exception {
        View sheet = tapThumbnail("harbour");
        TextView lyrics = sheet.findViewById(R.id.song_lyrics);
        StartTest.waitFor(() -> lyrics.getText().toString().startsWith("The harbour hums a single chord\n"));

        assertTrue(lyrics.getText().toString().contains("\n\nFour seconds long and then it ends\n"));
        assertEquals("Sea Choir\nHarbour Song", ((TextView) sheet.findViewById(R.id.song_title)).getText().toString());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // the title has two words, so the channel is appended to what the lyrics page is asked for
        assertTrue(StandInServer.requests("/lyrics").get(0).startsWith("GET /lyrics?q=harbour%20song%20sea%20choir%20"));
    }

    @Test
    public void titleWithoutLyricsShowsTheNotFoundText() throws Exception {
        View sheet = tapThumbnail("midnight");
        TextView lyrics = sheet.findViewById(R.id.song_lyrics);
        StartTest.waitFor(() -> lyrics.getText().toString().equals(activity.getString(R.string.no_lyrics_found)));

        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
