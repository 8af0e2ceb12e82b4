package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Set;

import standin.StandInServer;

/** Downloads tab and playback: list, play, delete, becoming-noisy, online preview. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (MusicPlayerService.player != null) {
            MusicPlayerService.player.release();
            MusicPlayerService.player = null;
        }
        MusicPlayerService.setInForeground(false);
        // an online preview's related-items thread stops at its next look at the queue
        MusicPlayerService.tracks = null;
    }

    /** A catalog file of the stand-in copied into the app's storage. */
    private File copy(String file) throws Exception {
        File copy = new File(app.getExternalFilesDir(null), file);
        Files.copy(new File("stubs/server/catalog", file).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /** A finished download: the copied file, saved in the download index. */
    private File download(String id, String file, String title) throws Exception {
        File copy = copy(file);
        PathsDatabaseHelper.getInstance(app).saveAudioPath(id, copy.getPath(), title);
        return copy;
    }

    /** Opens the Downloads tab of the main screen and waits until it lists the given number of rows. */
    private static RecyclerView openDownloads(MainActivity activity, int rows) throws InterruptedException {
        TabLayout tabs = activity.findViewById(2131362301);
        StartTest.waitFor(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        StartTest.waitFor(() -> activity.getDownloadFragment() != null && activity.getDownloadFragment().getView() != null
                && activity.getDownloadFragment().getDownloadCount() == rows);
        RecyclerView list = activity.getDownloadFragment().getView().findViewById(R.id.recycler_view);
        StartTest.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /** Runs the service for the intent the app started it with, as the system would. */
    private MusicPlayerService startPlayer() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void tapOnFirstOfTwoDownloadsPlaysItWithTheSecondQueuedAfterIt() throws Exception {
        File morning = download("morning0001", "morning.m4a", "Morning Sine Song");
        File evening = download("evening0002", "evening.mp3", "Evening Bells");
        RecyclerView list = openDownloads(StartTest.launch(), 2);
        String firstTitle = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        String secondTitle = ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString();
        assertEquals(2, Set.of(firstTitle, secondTitle).size());

        list.getChildAt(0).performClick();
        startPlayer();
        StartTest.waitFor(() -> MusicPlayerService.player.getMediaItemCount() == 2);

        assertEquals(firstTitle, MusicPlayerService.tracks.get(0).title);
        assertEquals(secondTitle, MusicPlayerService.tracks.get(1).title);
        assertEquals(0, MusicPlayerService.player.getCurrentMediaItemIndex());
        assertTrue(MusicPlayerService.player.getPlayWhenReady());
        File firstFile = firstTitle.equals("Morning Sine Song") ? morning : evening;
        File secondFile = firstFile == morning ? evening : morning;
        assertEquals(MusicApplication.GetUriForFile(app, firstFile), MusicPlayerService.player.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(MusicApplication.GetUriForFile(app, secondFile), MusicPlayerService.player.getMediaItemAt(1).localConfiguration.uri);
    }

    @Test
    public void deletingWithTheFileRemovesFileAndRow() throws Exception {
        File harbour = download("harbour0003", "harbour.m4a", "Harbour Song");
        RecyclerView list = openDownloads(StartTest.launch(), 1);

        list.getChildAt(0).findViewById(R.id.actionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("harbour.m4a"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StartTest.waitFor(() -> !harbour.exists() && PathsDatabaseHelper.getInstance(app).getPendingLinks().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void tapOnADownloadWhoseFileIsGoneOffersToClearItsRecord() throws Exception {
        File evening = download("evening0002", "evening.mp3", "Evening Bells");
        RecyclerView list = openDownloads(StartTest.launch(), 1);
        assertTrue(evening.delete());

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_file_not_found), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(PathsDatabaseHelper.getInstance(app).getPendingLinks().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOnADownloadedVideoPlaysItInTheVideoViewWhoseButtonOpensFullScreen() throws Exception {
        File clip = copy("clip.mp4");
        PathsDatabaseHelper.getInstance(app).saveVideoPath("clip0005", clip.getPath(), "Clip");
        MainActivity activity = StartTest.launch();
        openDownloads(activity, 1).getChildAt(0).performClick();
        startPlayer();
        StartTest.waitFor(() -> activity.mExoPlayerViewVideo.getVisibility() == View.VISIBLE);

        assertEquals(MusicPlayerService.player, activity.mExoPlayerViewVideo.getPlayer());
        assertEquals(MusicApplication.GetUriForFile(app, clip), MusicPlayerService.player.getMediaItemAt(0).localConfiguration.uri);
        activity.mExoPlayerViewVideo.findViewById(2131362341).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void becomingNoisyPausesPlayback() throws Exception {
        File midnight = copy("midnight.mp3");
        MusicPlayerService.isOnlineStream = false;
        MusicPlayerService.tracks = new ArrayList<>();
        MusicPlayerService.tracks.add(new MediaItem("midnight004", "Midnight Tone", midnight.getPath(), null));
        app.startService(new Intent(app, MusicPlayerService.class)
                .putExtra(app.getString(R.string.extra_action), MusicPlayerService.PLAY));
        startPlayer();
        StartTest.waitFor(() -> MusicPlayerService.player.getPlayWhenReady());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MusicPlayerService.player.getPlayWhenReady());
    }

    @Test
    public void previewStreamsTheStandInsFile() throws Exception {
        MainActivity activity = StartTest.launch();
        TabLayout tabs = activity.findViewById(2131362301);
        StartTest.waitFor(() -> tabs.getTabCount() == 2);
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morning"));
        RecyclerView results = activity.getSearchFragment().getView().findViewById(R.id.my_recycler_view);
        StartTest.waitFor(() -> results.getChildCount() > 0);
        View card = results.getChildAt(0);
        assertEquals("Morning Sine Song", ((TextView) card.findViewById(R.id.search_single_item_title)).getText().toString());

        card.findViewById(R.id.previewButton).performClick();
        startPlayer();
        String stream = StandInServer.base() + "/file/morning.m4a";
        StartTest.waitFor(() -> MusicPlayerService.player.getMediaItemCount() > 0);
        assertEquals(stream, MusicPlayerService.player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertTrue(MusicPlayerService.player.getPlayWhenReady());
        StartTest.waitFor(() -> StandInServer.requests("/file/morning.m4a").size() > 0);
        // its first related item is queued after it
        StartTest.waitFor(() -> MusicPlayerService.player.getMediaItemCount() > 1);
        assertEquals(StandInServer.base() + "/file/harbour.m4a", MusicPlayerService.player.getMediaItemAt(1).localConfiguration.uri.toString());
    }
}
