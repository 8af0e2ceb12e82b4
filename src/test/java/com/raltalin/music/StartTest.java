package com.raltalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.BackendRoutes;
import standin.StandInServer;
import standin.UpdateRoutes;

/** The app starts as a user starts it: the launcher forwards to the main screen, which asks the backend first. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Taps the launcher icon: LauncherActivity, then the MainActivity it starts. */
    static MainActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds (the startup check runs on a background thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void restartServer() {
        StandInServer.start();
        BackendRoutes.reset();
    }

    @Test
    public void launcherShowsMainScreenWithSearchAndDownloadsTabs() throws Exception {
        StandInServer.start();
        BackendRoutes.publishLatestVersion(514);
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(2131362301);
        waitFor(() -> tabs.getTabCount() == 2);

        Toolbar toolbar = activity.findViewById(2131362922);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(toolbar.isShown());
        assertEquals(activity.getString(2131951741), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(2131951633), tabs.getTabAt(1).getText().toString());
        assertTrue(StandInServer.requests("/hello").contains("POST /hello"));
        waitFor(() -> toolbar.getMenu().findItem(2131362553).getIcon() != null);  // the newer version marks the item
    }

    @Test
    public void moveScreenDownloadsTheApkWithTheWorkerAndOffersInstall() throws Exception {
        StandInServer.start();
        byte[] apk = new byte[200_000];
        new Random(514).nextBytes(apk);
        UpdateRoutes.publish(514, apk);
        BackendRoutes.publishMove("com.raltalin.music.next", 514, "Moved", "Get the new app");
        Robolectric.setupContentProvider(InitializationProvider.class);  // WorkManager, as the manifest starts it
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(2131362945) != null);
        assertEquals("Moved", ((TextView) activity.findViewById(2131362087)).getText().toString());

        activity.findViewById(2131362945).performClick();
        Button install = activity.findViewById(2131362306);
        waitFor(install::isEnabled);
        assertArrayEquals(apk, Files.readAllBytes(new File(MusicApplication.getPathForDownloadYT3App(activity)).toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(2131362010)).getProgress());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        install.performClick();
        Intent installing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installing.getAction());
    }

    @Test
    @Config(qualifiers = "fr")
    public void approvalCheckAsksServerADayAfterFirstRunInTheDeviceLanguageAndStopsWhenApproved() throws Exception {
        StandInServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        prefs.edit().putBoolean("string_2131951804", true).putLong("string_2131952003", dayAgo).apply();
        launch();
        waitFor(() -> prefs.getLong("string_2131952003", 0) != dayAgo);

        List<String> asked = StandInServer.received("/string_2131951742");
        assertEquals("p=com.raltalin.music&l=fr", asked.get(asked.size() - 1));
        assertTrue(prefs.getLong("string_2131952003", 0) > 2 * dayAgo);  // approved: no check for a long time
    }

    @Test
    public void unreachableServerShowsCannotConnectDialogWhoseButtonFinishes() throws Exception {
        Object[] server = (Object[]) System.getProperties().remove("standin.server.state");
        if (server != null) {
            ((HttpServer) server[0]).stop(0);
        }
        MainActivity activity = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(2131952026), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(2131951871), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, ((TabLayout) activity.findViewById(2131362301)).getTabCount());
    }
}
