package com.raltalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.google.android.material.tabs.TabLayout;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Catalog;
import standin.StandInServer;

/** Settings: theme list, backup and restore, search history, a toggle the downloader reads, download folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity mainScreen() throws InterruptedException {
        MainActivity activity = StartTest.launch();
        TabLayout tabs = activity.findViewById(2131362301);
        StartTest.waitFor(() -> tabs.getTabCount() == 2);
        return activity;
    }

    /** The settings shown over the main screen, opened from the menu the first time. */
    private static SettingsFragment settings(MainActivity activity) {
        if (!(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment)) {
            assertTrue(shadowOf(activity).clickMenuItem(2131362293));
            idle();
        }
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the preference with the given title. */
    private static void click(MainActivity activity, int title) {
        Preference found = find(settings(activity).getPreferenceScreen(), activity.getString(title));
        assertTrue(found.isEnabled());
        found.performClick();
        idle();
    }

    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null) {
                return find((PreferenceGroup) p, title);
            }
        }
        return null;
    }

    /** Answers the document picker the settings just opened with the given uri. */
    private static void pick(MainActivity activity, String action, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static int colorPrimary(android.content.Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void nightModeAppliesADarkThemeAndAChosenThemeRestartsTheMainScreenInIt() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity activity = mainScreen();
        TypedArray light = activity.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme});
        assertFalse(light.getBoolean(0, true));  // following the system (the default), night mode applies theme 1
        click(activity, R.string.follow_system_dark);
        click(activity, R.string.theme);

        ListView themes = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(18, themes.getAdapter().getCount());
        themes.getAdapter().getView(5, null, themes).performClick();
        idle();
        activity.onBackPressed();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        int themeColor = colorPrimary(new ContextThemeWrapper(app, MusicApplication.GetThemeIdForTheme(5)));
        assertEquals(themeColor, colorPrimary(restarted));
        assertNotEquals(colorPrimary(new ContextThemeWrapper(app, MusicApplication.GetThemeIdForTheme(0))), themeColor);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backupThenRestoreBringsBackTheDownloadIndex() throws Exception {
        PathsDatabaseHelper db = PathsDatabaseHelper.getInstance(app);
        db.saveAudioPath("evening0002", "/music/Evening Bells.mp3", "Evening Bells");
        MainActivity activity = mainScreen();
        Uri backup = MusicApplication.GetUriForFile(app, new File(app.getFilesDir(), "index.json"));

        click(activity, R.string.backup_glosses);
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, backup);
        click(activity, R.string.clear_gloss_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(db.getPendingLinks().isEmpty());

        click(activity, R.string.import_glosses);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, backup);

        List<?> restored = db.getPendingLinks();
        assertEquals(1, restored.size());
        MediaItem item = (MediaItem) restored.get(0);
        assertEquals("evening0002", item.id);
        assertEquals("Evening Bells", item.title);
        assertEquals("/music/Evening Bells.mp3", item.filePath);
    }

    private List<String> suggestions() {
        List<String> texts = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.raltalin.music.PhilosopherSoundingParticularly/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null)) {
            while (c.moveToNext()) {
                texts.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        }
        return texts;
    }

    @Test
    public void clearingTheSearchHistoryEmptiesTheSuggestions() throws Exception {
        MainActivity activity = mainScreen();
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Harbour"));
        idle();
        assertTrue(suggestions().contains("Harbour"));

        click(activity, R.string.clear_search_history);

        assertFalse(suggestions().contains("Harbour"));
    }

    @Test
    public void untickingTheTagsToggleLeavesTheNextDownloadWithoutCover() throws Exception {
        MainActivity activity = mainScreen();
        click(activity, 2131952451);
        assertFalse(MusicApplication.getOptionAddID3Tags(app));

        Catalog.Track track = Catalog.get().track("morning0001");
        assertEquals(17, DownloadTest.type(DownloadTest.download(DownloadTest.tap(DownloadTest.card(track), 1))));
        Tag tag = AudioFileIO.read(new File(MusicApplication.getPathForDownloads(app), track.title + ".m4a")).getTag();
        assertEquals(track.title, tag.getFirst(FieldKey.TITLE));
        assertNull(tag.getFirstArtwork());
    }

    @Test
    public void aChosenDownloadFolderIsWhereTheNextDownloadGoes() throws Exception {
        MainActivity activity = mainScreen();
        File folder = new File(app.getExternalFilesDir(null), "Chosen");

        click(activity, R.string.download_directory);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder));

        assertEquals(folder.getPath(), String.valueOf(find(settings(activity).getPreferenceScreen(),
                activity.getString(R.string.download_directory)).getSummary()));
        Catalog.Track track = Catalog.get().track("morning0001");
        ShadowStatFs.registerStats(folder, 100_000, 100_000, 100_000);
        assertEquals(17, DownloadTest.type(DownloadTest.download(DownloadTest.tap(DownloadTest.card(track), 1))));
        assertTrue(new File(folder, track.title + ".m4a").isFile());
    }
}
