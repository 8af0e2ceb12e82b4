package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.BackendRoutes;
import standin.StandInServer;

/** The app's own backend: feedback, rating, the startup message, refused words and the approval switch. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() {
        StandInServer.start();
        StandInServer.clearReceived();
        BackendRoutes.reset();
    }

    @After
    public void forget() {
        BackendRoutes.reset();
    }

    /** The main screen, once the startup check built it. */
    private static MainActivity open() throws InterruptedException {
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(() -> activity.getSearchFragment() != null);
        return activity;
    }

    /** Waits for a shown dialog with this title. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        StartTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(title(ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The last form the backend was sent. */
    private static Map<String, String> lastForm() throws InterruptedException {
        StartTest.waitFor(() -> !StandInServer.received("/string_2131952202").isEmpty());
        List<String> forms = StandInServer.received("/string_2131952202");
        return StandInServer.form(forms.get(forms.size() - 1));
    }

    @Test
    public void feedbackFromTheMenuReachesTheBackendAndShowsThanks() throws Exception {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(2131362898);
        StartTest.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LyricsDownloadDialog && f.getView() != null));
        Fragment form = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LyricsDownloadDialog).findFirst().get();
        View view = form.getView();
        ((EditText) view.findViewById(2131361979)).setText("Player");
        ((EditText) view.findViewById(2131362573)).setText("It stops after one track");
        view.findViewById(2131362349).performClick();

        AlertDialog thanks = dialog(activity.getString(2131952452));
        assertEquals(activity.getString(2131952050), ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        Map<String, String> sent = lastForm();
        assertEquals("1", sent.get(activity.getString(2131952413)));
        assertEquals("It stops after one track", sent.get(activity.getString(2131951649)));
        assertEquals("Player", sent.get(activity.getString(2131951912)));
        assertTrue(StandInServer.requests("/update_check_url").contains("GET /update_check_url"));
    }

    @Test
    public void lowRatingPostsItsTextAndHighRatingOpensTheStorePage() throws Exception {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(2131362138);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("Too slow");
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();

        dialog(activity.getString(2131952452));
        Map<String, String> sent = lastForm();
        assertEquals("3", sent.get(activity.getString(2131952413)));
        assertEquals("Too slow", sent.get(activity.getString(2131951649)));

        shadowOf(activity).clickMenuItem(2131362138);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.raltalin.music"), store.getData());
    }

    @Test
    public void everyFifthLaunchAsksToShareTheAppWhichOpensTheChooser() throws Exception {
        prefs.edit().putInt("string_2131952459", 4).apply();  // launched four times before
        MainActivity activity = open();
        dialog(activity.getString(2131952319)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(2131951744), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialItemOpensItsPage() throws Exception {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(2131362136);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(activity.getString(2131952025)), page.getData());
    }

    @Test
    public void refusedWordRefusesTheDownloadOfAMatchingTitle() throws Exception {
        BackendRoutes.refuseDownloadsOf("Harbour");
        MainActivity activity = SearchTest.open();
        RecyclerView list = SearchTest.search(activity, "song", 2);

        list.getChildAt(1).findViewById(R.id.downloadButtonMp3).performClick();
        AlertDialog refusal = dialog(activity.getString(R.string.app_name));
        assertEquals(activity.getString(R.string.error_download_not_allowed), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        list.getChildAt(0).findViewById(R.id.downloadButtonMp3).performClick();
        assertEquals(DownloadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withdrawnAppShowsTheBlockingDialogOnEachLaunch() throws Exception {
        BackendRoutes.withdraw("com.raltalin.music", "Moved", "Get the new app", StandInServer.base() + "/update/apk");
        prefs.edit().putBoolean("string_2131951804", true).putLong("string_2131952003", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).apply();

        for (int launch = 0; launch < 2; launch++) {
            MainActivity activity = open();
            AlertDialog blocking = dialog("Moved");
            assertEquals("Get the new app", ((TextView) blocking.findViewById(android.R.id.message)).getText().toString());
            blocking.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        assertEquals(1, StandInServer.received("/string_2131951742").size());  // the second launch shows the kept reply
    }

    @Test
    public void startupMessageShowsOnceAndNotAgainAfterNeverShowAgain() throws Exception {
        BackendRoutes.publishMessage(7, "News", "A new version is out", StandInServer.base() + "/update/apk");
        open();
        dialog("News").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        open();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> "News".equals(title(d))).count());
    }
}
