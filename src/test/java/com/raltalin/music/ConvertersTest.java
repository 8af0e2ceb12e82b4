package com.raltalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.Catalog;
import standin.StandInServer;
import standin.UpdateRoutes;

/** The converters dialog of the version menu item: order, switching off, stats, testing; the update check. */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.clearReceived();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Opens the dialog as the version menu item does; returns its content (title, converters, update button). */
    private LinearLayout openDialog() {
        new ConvertersDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tempDialogLL);
    }

    private static ConverterListAdapter.MyViewHolder row(LinearLayout dialog, int position) {
        return (ConverterListAdapter.MyViewHolder) ((RecyclerView) dialog.getChildAt(1)).findViewHolderForAdapterPosition(position);
    }

    /** Downloads a catalog track with the MP3 button and returns the converter that delivered it. */
    private int downloadedWith(String id) throws InterruptedException {
        Intent end = DownloadTest.download(DownloadTest.tap(DownloadTest.card(Catalog.get().track(id)), 1));
        assertEquals(17, DownloadTest.type(end));
        return ((MediaItem) end.getSerializableExtra(ResourceStrings.get(context, 2131952192))).convertedWith;
    }

    @Test
    public void droppedOrderIsKeptAndIsTheOrderTheDownloaderTries() throws Exception {
        RecyclerView list = (RecyclerView) openDialog().getChildAt(1);
        ConverterListAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), ConverterListAdapter.class);
        // converter 2 (second row) dragged above converter 4
        adapter.onItemDragStarted(1);
        adapter.onItemDragFinished(1, 0, true);

        assertArrayEquals(new int[]{2, 4, 3, 1, 0}, MusicApplication.getConverterOrder(context));
        assertEquals(2, row(openDialog(), 0).getItemId());
        assertEquals(2, downloadedWith("morning0001"));
        assertTrue(StandInServer.requests("/stream").isEmpty());
    }

    @Test
    public void switchedOffConverterIsSkipped() throws Exception {
        RecyclerView list = (RecyclerView) openDialog().getChildAt(1);
        ConverterListAdapter.MyViewHolder converter4 = (ConverterListAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(0);
        converter4.toggleButton.performClick();
        // the switched-off row recycled for converter 2, which stays on
        list.getAdapter().onBindViewHolder(converter4, 1);

        assertEquals(Collections.singletonList(4), MusicApplication.getDisabledConverters(context));
        assertEquals(2, downloadedWith("morning0001"));
        assertTrue(StandInServer.requests("/stream").isEmpty());
    }

    @Test
    public void testingConverter4ReportsSuccessAndUpdatesItsStats() throws Exception {
        ConverterListAdapter.MyViewHolder converter4 = row(openDialog(), 0);
        converter4.mButton.performClick();
        String passed = ResourceStrings.get(context, 2131952509) + ResourceStrings.get(context, android.R.string.ok);
        DownloadTest.waitFor(() -> converter4.mTextViewStatus.getText().toString().equals(passed));

        assertTrue(converter4.mButton.isEnabled());
        assertEquals(100, ConverterStats.getInstance().getConverterSuccessRate(4));
        assertEquals(1, StandInServer.requests("/stream").size());
    }

    /** Taps the dialog's update button and returns it once the check is done. */
    private AppCompatButton checkForUpdate() throws InterruptedException {
        LinearLayout dialog = openDialog();
        AppCompatButton update = (AppCompatButton) dialog.getChildAt(dialog.getChildCount() - 1);
        update.performClick();
        DownloadTest.waitFor(() -> !update.getText().toString().equals(ResourceStrings.get(context, R.string.checking)));
        return update;
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdatePromptThatOpensTheReleaseAndTheSameVersionNone() throws Exception {
        UpdateRoutes.publish(514, new byte[]{0});
        AppCompatButton update = checkForUpdate();
        assertEquals(ResourceStrings.get(context, R.string.download_update), update.getText().toString());
        update.performClick();
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        UpdateRoutes.publish(513, new byte[]{0});
        assertEquals(ResourceStrings.get(context, R.string.no_update_available), checkForUpdate().getText().toString());
    }
}
