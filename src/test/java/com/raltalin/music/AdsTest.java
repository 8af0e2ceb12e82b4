package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cleversolutions.ads.MediationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import games.moisoni.google_iab.BillingConnector;
import standin.StandInServer;

/** Ads and the remove-ads subscription: the CAS stand-in answers no fill, billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @After
    public void emptyTheStore() {
        BillingConnector.setTestPurchase(null);
        MediationManager.setTestFill(false);
    }

    /** The app was first run two days ago: the first-day grace period is over. */
    private void firstRunTwoDaysAgo() {
        prefs.edit().putBoolean("string_2131951804", true).putBoolean("string_2131952335", true)
                .putLong("string_2131952043", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).apply();
    }

    /** Launched after the grace period, unpaid: the ad slot shows the remove-ads link. */
    private MainActivity launchUnpaid() throws InterruptedException {
        firstRunTwoDaysAgo();
        MainActivity activity = StartTest.launch();
        View link = activity.findViewById(2131362790);
        StartTest.waitFor(() -> link.getVisibility() == View.VISIBLE);
        assertFalse(Globals.hasLyrics);
        return activity;
    }

    @Test
    public void unpaidAfterTheGracePeriodShowsTheRemoveAdsLinkInTheAdSlot() throws Exception {
        launchUnpaid();
    }

    @Test
    public void firstDayKeepsAdsOff() throws Exception {
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(() -> Globals.hasLyrics);
        assertEquals(View.GONE, activity.findViewById(2131362790).getVisibility());
        assertFalse(prefs.getBoolean("string_2131952346", false));
    }

    @Test
    public void subscribingStaysUnpaidUntilATestSetPurchaseWhichHidesAdsAndShowsUnsubscribe() throws Exception {
        MainActivity activity = launchUnpaid();
        View link = activity.findViewById(2131362790);
        shadowOf(activity).clickMenuItem(2131362584);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Globals.hasLyrics);

        String sku = activity.getString(2131952123);
        BillingConnector.setTestPurchase(sku);
        shadowOf(activity).clickMenuItem(2131362584);
        StartTest.waitFor(() -> prefs.getBoolean("string_2131952346", false));
        assertTrue(Globals.hasLyrics);
        assertEquals(View.GONE, link.getVisibility());
        Toolbar toolbar = activity.findViewById(2131362922);
        toolbar.showOverflowMenu();  // the user opens the menu
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = toolbar.getMenu();
        assertFalse(menu.findItem(2131362584).isVisible());
        assertTrue(menu.findItem(2131362798).isVisible());
        shadowOf(activity).clickMenuItem(2131362798);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(String.format(activity.getString(2131951984), sku, "com.raltalin.music")), page.getData());
    }

    @Test
    public void noSecondInterstitialInsideTheInterval() throws Exception {
        firstRunTwoDaysAgo();
        MediationManager.setTestFill(true);
        MainActivity activity = SearchTest.open();
        RecyclerView list = SearchTest.search(activity, "song", 2);  // a second result page: an interstitial shows
        long shown = prefs.getLong("string_2131951764", 0);
        assertTrue(shown > 0);

        Thread.sleep(5);
        list.getChildAt(0).findViewById(R.id.downloadButtonMp3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, prefs.getLong("string_2131951764", 0));

        prefs.edit().putLong("string_2131951764", shown - 201_000).apply();  // as if it was shown 201 s earlier
        list.getChildAt(1).findViewById(R.id.downloadButtonMp4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("string_2131951764", 0) > shown);
    }
}
