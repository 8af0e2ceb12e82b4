package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Catalog;
import standin.StandInServer;

/** Search: the search tab, its loader, the NewPipe stand-in and the suggestions provider. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity activity;

    @Before
    public void startServer() {
        StandInServer.start();
        StandInServer.clearReceived();
        // created at process start on a device (Robolectric registers it without creating it); Picasso.get() needs it
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The main screen from the launcher, once its first list (the preset search) is asked for. */
    static MainActivity open() throws InterruptedException {
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(() -> StandInServer.requests("/search").contains("GET /search?q=result_empty"));
        return activity;
    }

    /** Searches as the search field does (ACTION_SEARCH to the single-top activity) and waits for the cards. */
    static RecyclerView search(MainActivity activity, String query, int cards) throws InterruptedException {
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return cards(activity, cards);
    }

    static RecyclerView cards(MainActivity activity, int cards) throws InterruptedException {
        StartTest.waitFor(() -> {
            RecyclerView list = list(activity);
            return list != null && list.getAdapter().getItemCount() == cards && (cards == 0 || list.getChildCount() > 0);
        });
        return list(activity);
    }

    private static RecyclerView list(MainActivity activity) {
        SearchFragment fragment = activity.getSearchFragment();
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.my_recycler_view);
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static Cursor suggestions(String typed) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + PhilosopherSoundingParticularly.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{typed}, null);
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    @Test
    public void queryMatchingTwoCatalogItemsShowsTheirCards() throws Exception {
        activity = open();
        PathsDatabaseHelper.getInstance(activity).saveAudioPath("harbour0003", "/sdcard/Music/Harbour Song.mp3", "Harbour Song");
        RecyclerView list = search(activity, "song", 2);

        View morning = list.getChildAt(0);
        View harbour = list.getChildAt(1);
        assertEquals("Morning Sine Song", text(morning, R.id.search_single_item_title));
        assertEquals("Harbour Song", text(harbour, R.id.search_single_item_title));
        SearchFragment.MyRecyclerViewAdapter adapter = (SearchFragment.MyRecyclerViewAdapter) list.getAdapter();
        assertEquals("Tone Works", adapter.getItem(0).channelTitle);
        assertEquals("Sea Choir", adapter.getItem(1).channelTitle);
        assertEquals("0:04", text(morning, R.id.thumbImageDurationText));
        assertEquals(activity.getString(R.string.viewCount2) + " 15,230", text(morning, R.id.search_single_view_count));
        assertEquals("2 weeks ago", text(morning, R.id.search_single_changed_time));
        // the thumbnail is the server's 120x90 image (the default art is 96x96)
        ImageView thumbnail = morning.findViewById(R.id.thumbImageLookup);
        StartTest.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // downloaded state from the database: the saved track shows its done button instead of the download button
        assertEquals(View.VISIBLE, morning.findViewById(R.id.downloadButtonMp3).getVisibility());
        assertEquals(View.VISIBLE, harbour.findViewById(R.id.downloadDoneButtonMp3).getVisibility());
        assertEquals(View.GONE, harbour.findViewById(R.id.downloadButtonMp3).getVisibility());
    }

    @Test
    public void queryMatchingNothingLeavesTheListEmptyUnderTheQueryAsTitle() throws Exception {
        activity = open();
        search(activity, "song", 2);
        RecyclerView list = search(activity, "nothing here", 0);
        StartTest.waitFor(() -> StandInServer.requests("/search").contains("GET /search?q=nothing+here"));
        for (int i = 0; i < 20; i++) {  // lets the empty reply arrive
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("nothing here", activity.getTitle().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        activity = open();
        RecyclerView list = search(activity, "practice", 12);
        list.scrollBy(0, 100000);
        cards(activity, 14);
        assertEquals("Practice Scale 14", ((SearchFragment.MyRecyclerViewAdapter) list.getAdapter()).getItem(13).title);
        assertTrue(StandInServer.requests("/search").contains("GET /search?q=practice&page=2"));
    }

    @Test
    public void sharedWatchLinkShowsItsTrack() throws Exception {
        activity = open();
        String link = StandInServer.base() + "/watch?v=harbour0003&si=x";
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        RecyclerView list = cards(activity, 1);
        assertEquals("Harbour Song", text(list.getChildAt(0), R.id.search_single_item_title));
    }

    @Test
    public void presetSuggestionOpensItsPlaylist() throws Exception {
        activity = open();
        Cursor presets = suggestions("");
        presets.moveToFirst();
        String preset = presets.getString(presets.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
        RecyclerView list = search(activity, preset, 3);
        assertEquals("Midnight Tone", text(list.getChildAt(2), R.id.search_single_item_title));
        assertTrue(StandInServer.requests("/playlist").contains("GET /playlist?list=example-playlist"));
    }

    @Test
    public void savedQueryAndRemoteSuggestionsComeFromTheProvider() throws Exception {
        activity = open();
        search(activity, "harbour song", 1);
        assertEquals(List.of("harbour song", "Harbour Song"), column(suggestions("harbour"), SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertTrue(StandInServer.requests("/suggest").contains("GET /suggest?q=harbour"));
    }

    @Test
    public void withoutTheLauncherTheReducedModeListsTheTrackPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // the permission request the reduced mode starts with, allowed by the user
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(1, asked, granted);

        List<Catalog.Track> tracks = Catalog.get().tracks();
        RecyclerView list = cards(activity, tracks.size());
        assertEquals(activity.getString(2131952197), ((TabLayout) activity.findViewById(2131362301)).getTabAt(0).getText().toString());
        assertEquals(tracks.get(0).title, text(list.getChildAt(0), R.id.search_single_item_title));
        assertEquals("0:04", text(list.getChildAt(0), R.id.thumbImageDurationText));
        assertTrue(StandInServer.requests("/tracks").size() > 0);
    }
}
