/*
 * Builds a settings screen in code: it loads a preference resource, fills its first three
 * categories with checkbox and click preferences, and wires each one to a handler in this class.
 * The handlers start system file and folder pickers through launchers registered as fields, show
 * dialogs, write shared preferences and copy values into static fields of
 * LikelyMedievalLudwigResponsesMuziek. While the fragment is resumed it listens for shared
 * preference changes and mirrors four keys into those static fields. A theme change recomputes
 * LikelyMedievalLudwigResponsesMuziek.errorCount and hands the list's saved scroll state to the
 * host activity's openPlaybackFragment, and onViewCreated reapplies any such state found in the
 * arguments.
 */
package com.raltalin.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.sdk.R;

/**
 * Preference fragment that also acts as its own shared preference listener; registration is tied
 * to onResume and onPause rather than to construction.
 */
public class AlthoughReginaldPlaybackHindustaniImplied extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds only the list dialog created by showListDialog, so onDestroy can dismiss it; the other
     * dialogs are shown without being kept.
     */
    private AlertDialog dialog;

    /**
     * Default shared preferences, assigned in onCreatePreferences; onResume, onPause and
     * onChoiceSelected rely on it having been set there first.
     */
    private SharedPreferences prefs;
    /**
     * Kept as a field because updateFolderSummary and updateFolderPreference change its summary,
     * icon and click listener after creation.
     */
    private Preference folderPreference;
    /**
     * Kept so onViewCreated can enable or disable it according to customSizeToggle.
     */
    private Preference cacheInfoPreference;
    /**
     * Kept so onViewCreated can read its checked state when deciding whether cacheInfoPreference
     * is enabled.
     */
    private CheckBoxPreference customSizeToggle;
    /**
     * Launchers are created in field initializers because registerForActivityResult must be called
     * before the fragment reaches the created state; registering later, for example inside a click
     * handler, throws.
     */
    ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onCreateDocumentResult
    );
    ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onOpenDocumentResult
    );
    /**
     * Handles the document picked by launchOpenDocument. A cancelled picker, missing data or a
     * null Uri does nothing, and the snackbar appears only when importFromUri returns true.
     */
    private void onOpenDocumentResult(ActivityResult result) {
        Context context = requireContext();
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri uri = null;
            if (result.getData() != null) {
                uri = result.getData().getData();
            }
            if (uri != null && HistoricalTivFastMifflin.importFromUri(context, uri)) {
                HistoricalTivFastMifflin.showSnackbar(getListView(), IndexReadingChironNiecks.getString(context, 2131952232), -1, null, null);
            }
        }
    }
    /**
     * Handles the folder picked by launchFolderPicker. A Uri whose string starts with the
     * configured prefix gets persistent read and write access and is saved as a full Uri string.
     * Any other Uri is passed on as its path component only.
     */
    private void onOpenTreeResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Context context = requireContext();
            if (result.getData() != null && result.getData().getData() != null && result.getData().getData().toString().startsWith(IndexReadingChironNiecks.getString(context, 2131951821))) {
                Uri uri = result.getData().getData();
                if (uri != null) {
                    // Grant permission for access.
                    context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Save selection.
                    applyFolderUri(uri.toString());
                }
            } else {
                // Fallback branch: the path part of the Uri is saved, not the Uri string, so
                // updateFolderSummary will show it as a plain path.
                Uri uri = null;
                if (result.getData() != null) {
                    uri = result.getData().getData();
                }
                if (uri != null) {
                    applyFolderUri(uri.getPath());
                }
            }
        }
    }
    /**
     * Declared after the methods but still a field initializer, so it is registered at
     * construction like the other two launchers.
     */
    ActivityResultLauncher<Intent> openTreeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onOpenTreeResult
    );
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process death.
     */
    public AlthoughReginaldPlaybackHindustaniImplied() {

    }
    /**
     * Change listener for syncSummaryPreference. It swaps the summary text and mirrors the new
     * value into isFirstRun, which onCreatePreferences reads to choose the initial summary. It
     * always returns true, so the change is stored; a non-Boolean value is accepted but ignored.
     */
    private static boolean syncSummaryOnChange(CheckBoxPreference checkBoxPreference, Context context, Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean bool = ((Boolean) newValue);
            if (bool) {
                checkBoxPreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951680));
            } else {
                checkBoxPreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951805));
            }
            LikelyMedievalLudwigResponsesMuziek.isFirstRun = bool;
        }

        return true;
    }
    /**
     * Relies on newValue being a Boolean, as a CheckBoxPreference supplies. Returning true lets
     * the new checked state be stored.
     */
    private boolean onThemeToggled(Preference preference, Object newValue) {

        applyThemeSetting((Boolean) newValue);
        return true;
    }
    /**
     * Shows a plain list in an AlertDialog using the GuideDaviesZikr adapter. It returns false, so
     * the click is reported as not consumed and the preference's default click handling still
     * runs.
     */
    private boolean showListDialog(Context context, Preference preference) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(new GuideDaviesZikr(context, this));
        // Stored in the field so onDestroy can dismiss a dialog that is still open.
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(listView);
        // Showing a dialog on a finishing activity can fail with a bad window token, so it is
        // skipped then; the same check guards every dialog here.
        if (!requireActivity().isFinishing()) {
            dialog.show();
        }

        return false;
    }
    /**
     * Choice index 0 mutes and 1 unmutes. The static isMuted flag and the stored boolean are
     * written together so they stay in agreement. Any other index changes nothing, but the summary
     * is still refreshed from isMuted.
     */
    private void onChoiceSelected(Context context, Preference preference, DialogInterface dialog, int which) {

        dialog.dismiss();
        switch (which) {
            case 0:
                LikelyMedievalLudwigResponsesMuziek.isMuted = true;
                prefs.edit()
                        .putBoolean(IndexReadingChironNiecks.getString(context, 2131952423), true)
                        .apply();
                break;
            case 1:
                LikelyMedievalLudwigResponsesMuziek.isMuted = false;
                prefs.edit()
                        .putBoolean(IndexReadingChironNiecks.getString(context, 2131952423), false)
                        .apply();
                break;
        }
        preference.setSummary(HistoricalTivFastMifflin.getMuteSummary(context, LikelyMedievalLudwigResponsesMuziek.isMuted));
    }

    /**
     * preference1 is the play-or-mute preference captured in onCreatePreferences; its summary is
     * updated after a choice. The second preference argument is not used.
     */
    private boolean showChoiceDialog(Context context, Preference preference1, Preference preference) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(IndexReadingChironNiecks.getString(context, 2131952504));

        // Item order must match the switch in onChoiceSelected: index 0 is the mute choice and
        // index 1 is the unmute choice.
        String[] items = {IndexReadingChironNiecks.getString(context, 2131952051), IndexReadingChironNiecks.getString(context, 2131952012)};

        builder.setItems(items, (dialog, which) -> onChoiceSelected(context, preference1, dialog, which));
        if (!requireActivity().isFinishing()) {
            builder.show();
        }

        return false;
    }
    /**
     * The BritannicaMusicnhaIntellectual instance is discarded at once, so whatever happens comes
     * from its constructor.
     */
    private static boolean openStorageCleaner(Context context, Preference preference) {

        new BritannicaMusicnhaIntellectual(context);
        return true;
    }
    /**
     * Mirror of onOpenDocumentResult for the export path: the chosen Uri goes to exportToUri, and
     * the snackbar appears only when that call returns true.
     */
    private void onCreateDocumentResult(ActivityResult result) {
        Context context = requireContext();
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri uri = null;
            if (result.getData() != null) {
                uri = result.getData().getData();
            }
            if (uri != null && HistoricalTivFastMifflin.exportToUri(context, uri)) {
                HistoricalTivFastMifflin.showSnackbar(getListView(), IndexReadingChironNiecks.getString(context, 2131952232), -1, null, null);
            }
        }
    }
    /**
     * Asks the system to create one local document with a MIME type and a suggested name read from
     * resources; the outcome arrives in onCreateDocumentResult.
     */
    private boolean launchCreateDocument(Context context, Preference preference) {

        Intent act = new Intent(Intent.ACTION_CREATE_DOCUMENT); // Write new file.
        act.addCategory(Intent.CATEGORY_DEFAULT);

        act.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        act.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // Local only.
        act.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        act.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        act.setType(IndexReadingChironNiecks.getString(context, 2131951851));
        act.putExtra(Intent.EXTRA_TITLE, IndexReadingChironNiecks.getString(context, 2131952405)); // Initial name.
        createDocumentLauncher.launch(act);
        return true;
    }

    /**
     * Positive-button handler of the warning dialog in showFolderWarning; the button index is
     * ignored.
     */
    private void onFolderPickerFallback(DialogInterface dialog, int which) {
        launchFolderPicker();
    }
    private boolean onFolderPreferenceClicked(Preference preference) {
        launchFolderPicker();
        return true;
    }
    /**
     * Shown instead of the picker when updateFolderPreference selects the fallback mode. The
     * neutral button has no listener, so it only closes the dialog, while the positive button goes
     * on to the folder picker.
     */
    private boolean showFolderWarning(Context context, Preference preference) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(IndexReadingChironNiecks.getString(context, 2131951957))
                .setMessage(IndexReadingChironNiecks.getString(context, 2131952290))
                .setNeutralButton(IndexReadingChironNiecks.getString(context, 2131952255), null)
                .setPositiveButton(IndexReadingChironNiecks.getString(context, 2131952174), this::onFolderPickerFallback)
                .create();
        if (!requireActivity().isFinishing()) {
            dialog.show();
        }

        return true;
    }
    /**
     * Same setup as launchCreateDocument but for opening an existing document; the outcome arrives
     * in onOpenDocumentResult.
     */
    private boolean launchOpenDocument(Context context, Preference preference) {

        Intent act = new Intent(Intent.ACTION_OPEN_DOCUMENT); // Open file.
        act.addCategory(Intent.CATEGORY_DEFAULT);

        act.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        act.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // Local only.
        act.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        act.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        act.setType(IndexReadingChironNiecks.getString(context, 2131951851));
        act.putExtra(Intent.EXTRA_TITLE, IndexReadingChironNiecks.getString(context, 2131952405)); // Initial name.
        openDocumentLauncher.launch(act);
        return true;
    }
    /**
     * Sets isPaused as soon as the checkbox changes. onSharedPreferenceChanged also sets it for
     * the same key once the value is written, so both paths end up with the same value.
     */
    private static boolean onFlagChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            LikelyMedievalLudwigResponsesMuziek.isPaused = (boolean) newValue;
        }
        return true;
    }
    /**
     * Clears stored search queries. The authority string must match the suggestions provider
     * declared for the app, or the history of a different provider is addressed.
     */
    private boolean clearSearchHistory(Context context, Preference preference) {

        new SearchRecentSuggestions(context, "com.raltalin.music.ThanCouncilFacebookMatsunagaPassionate", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
        // Any exception from showing the snackbar is only logged, so the click is still reported
        // as handled after the history has been cleared.
        try {
            HistoricalTivFastMifflin.showSnackbar(getListView(), IndexReadingChironNiecks.getString(context, 2131952042), -1, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
    /**
     * Runs only when the reset is confirmed. It clears the cache held by the
     * EasierGreekIndusContentMarino singleton, then sets a boolean flag to true in the default
     * preferences.
     */
    private static void onResetConfirmed(Context context, DialogInterface dialog, int which) {

        EasierGreekIndusContentMarino.getInstance(context).clearCache();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IndexReadingChironNiecks.getString(context, 2131952405), true)
                .apply();
    }
    /**
     * Asks for confirmation before resetting. The negative button has no listener, so choosing it
     * only dismisses the dialog.
     */
    private boolean showResetDialog(Context context, Preference preference) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(IndexReadingChironNiecks.getString(context, 2131952121))
                .setMessage(IndexReadingChironNiecks.getString(context, 2131952061))
                .setPositiveButton(IndexReadingChironNiecks.getString(context, 2131952419), (dialog, which) -> onResetConfirmed(context, dialog, which))
                .setNegativeButton(IndexReadingChironNiecks.getString(context, 2131951952), null);
        if (!requireActivity().isFinishing()) {
            builder.show();
        }

        return true;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {

        // The resource must hold at least three PreferenceCategory entries at indexes 0 to 2;
        // otherwise the casts below fail with ClassCastException or the lookups go out of range.
        addPreferencesFromResource(2132148228);

        Context context = requireContext();
        // Assigned here because onCreatePreferences runs during onCreate, before onResume
        // registers the listener on this object.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        final PreferenceCategory categoryGeneral = (PreferenceCategory) getPreferenceScreen().getPreference(0);
        categoryGeneral.setTitle(IndexReadingChironNiecks.getString(context, 2131951774));
        categoryGeneral.setIconSpaceReserved(false);
        final PreferenceCategory categoryAppearance = (PreferenceCategory) getPreferenceScreen().getPreference(1);
        categoryAppearance.setTitle(IndexReadingChironNiecks.getString(context, 2131951662));
        categoryAppearance.setIconSpaceReserved(false);
        final PreferenceCategory categoryStorage = (PreferenceCategory) getPreferenceScreen().getPreference(2);
        categoryStorage.setTitle(IndexReadingChironNiecks.getString(context, 2131951746));
        categoryStorage.setIconSpaceReserved(false);
        CheckBoxPreference offerAdvicePreference = new CheckBoxPreference(context);
        offerAdvicePreference.setTitle(IndexReadingChironNiecks.getString(context, 2131952183));
        offerAdvicePreference.setSummary(IndexReadingChironNiecks.getString(context, 2131952161));
        // Setting a key makes the checkbox persist its state; the default value applies only while
        // nothing is stored under that key.
        offerAdvicePreference.setKey(IndexReadingChironNiecks.getString(context, 2131952101));
        offerAdvicePreference.setDefaultValue(true); // default
        offerAdvicePreference.setIconSpaceReserved(false);

        CheckBoxPreference emulateActions = new CheckBoxPreference(context);
        emulateActions.setTitle(IndexReadingChironNiecks.getString(context, 2131952286));
        emulateActions.setSummary(IndexReadingChironNiecks.getString(context, 2131952212));
        emulateActions.setKey(IndexReadingChironNiecks.getString(context, 2131951733));
        emulateActions.setDefaultValue(true); // default is on.
        emulateActions.setIconSpaceReserved(false);
        CheckBoxPreference allowOrientationChangePreference = new CheckBoxPreference(context);
        allowOrientationChangePreference.setTitle(IndexReadingChironNiecks.getString(context, 2131952438));
        allowOrientationChangePreference.setSummary(IndexReadingChironNiecks.getString(context, 2131952198));
        allowOrientationChangePreference.setKey(IndexReadingChironNiecks.getString(context, 2131951871));
        allowOrientationChangePreference.setDefaultValue(false); // default is off.
        allowOrientationChangePreference.setIconSpaceReserved(false);

        CheckBoxPreference additionalTogglePreference = new CheckBoxPreference(context);
        additionalTogglePreference.setTitle(IndexReadingChironNiecks.getString(context, 2131951729));
        additionalTogglePreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951959));
        additionalTogglePreference.setKey(IndexReadingChironNiecks.getString(context, 2131951869));
        additionalTogglePreference.setDefaultValue(true); // default is on.
        additionalTogglePreference.setIconSpaceReserved(false);

        Preference offerCleanupPreference = new Preference(context);
        offerCleanupPreference.setTitle(IndexReadingChironNiecks.getString(context, 2131951950));
        offerCleanupPreference.setKey(IndexReadingChironNiecks.getString(context, 2131952274));
        // A click preference with no stored value; each click runs openStorageCleaner and reports
        // the click as handled.
        offerCleanupPreference.setOnPreferenceClickListener(preference -> openStorageCleaner(context, preference));
        offerCleanupPreference.setIconSpaceReserved(false);

        folderPreference = new Preference(context);
        folderPreference.setTitle(IndexReadingChironNiecks.getString(context, 2131951835));

        // With scoped storage, an unavailable saved folder gets a fallback label; in every other
        // case the saved folder itself is formatted by updateFolderSummary.
        if (HistoricalTivFastMifflin.usesScopedStorage() && HistoricalTivFastMifflin.isFolderUnavailable(context, HistoricalTivFastMifflin.getDownloadFolder(context))) {
            // Saved folder unavailable: show the fallback label.
            updateFolderSummary(IndexReadingChironNiecks.getString(context, 2131952538));
        } else {
            // Use the folder preference.
            updateFolderSummary(HistoricalTivFastMifflin.getDownloadFolder(context));
        }
        folderPreference.setIconSpaceReserved(false);
        // Chooses the folder preference's icon and click behaviour from the folder that is
        // currently saved.
        updateFolderPreference();

        CheckBoxPreference locationSetting = new CheckBoxPreference(context);
        locationSetting.setTitle(IndexReadingChironNiecks.getString(context, 2131952525));
        locationSetting.setSummary(IndexReadingChironNiecks.getString(context, 2131952243));
        locationSetting.setKey(IndexReadingChironNiecks.getString(context, 2131951979));
        // No default value is set, so until the user toggles it the stored value is absent and
        // readers fall back to their own defaults; onSharedPreferenceChanged uses false.
        locationSetting.setOnPreferenceChangeListener((preference, newValue) -> onFlagChanged(preference, newValue));
        locationSetting.setIconSpaceReserved(false);

        Preference searchWordsPreference = new Preference(context);
        searchWordsPreference.setTitle(IndexReadingChironNiecks.getString(context, 2131952201));
        searchWordsPreference.setKey(IndexReadingChironNiecks.getString(context, 2131952443));
        searchWordsPreference.setOnPreferenceClickListener(preference -> clearSearchHistory(context, preference));
        searchWordsPreference.setIconSpaceReserved(false);

        Preference resetSearchAndPlaylist = new Preference(context);
        resetSearchAndPlaylist.setTitle(IndexReadingChironNiecks.getString(context, 2131952121));
        resetSearchAndPlaylist.setSummary(IndexReadingChironNiecks.getString(context, 2131952061));
        resetSearchAndPlaylist.setOnPreferenceClickListener(preference -> showResetDialog(context, preference));
        resetSearchAndPlaylist.setIconSpaceReserved(false);

        Preference createExternalDocument = new Preference(context);
        createExternalDocument.setTitle(IndexReadingChironNiecks.getString(context, 2131951983));
        createExternalDocument.setSummary(IndexReadingChironNiecks.getString(context, 2131951619));
        createExternalDocument.setOnPreferenceClickListener(preference -> launchCreateDocument(context, preference));
        createExternalDocument.setIconSpaceReserved(false);

        Preference openExternalDocument = new Preference(context);
        openExternalDocument.setTitle(IndexReadingChironNiecks.getString(context, 2131951629));
        openExternalDocument.setSummary(IndexReadingChironNiecks.getString(context, 2131952080));
        openExternalDocument.setOnPreferenceClickListener(preference -> launchOpenDocument(context, preference));
        openExternalDocument.setIconSpaceReserved(false);

        CheckBoxPreference syncSummaryPreference = new CheckBoxPreference(context);
        syncSummaryPreference.setTitle(IndexReadingChironNiecks.getString(context, 2131952227));
        syncSummaryPreference.setKey(IndexReadingChironNiecks.getString(context, 2131952011));
        syncSummaryPreference.setDefaultValue(false); // default is off.
        syncSummaryPreference.setOnPreferenceChangeListener((preference, newValue)  -> syncSummaryOnChange(syncSummaryPreference, context, preference, newValue));
        syncSummaryPreference.setIconSpaceReserved(false);
        // The initial summary follows the static isFirstRun flag rather than the stored checkbox
        // value, matching what syncSummaryOnChange writes on each change.
        if (LikelyMedievalLudwigResponsesMuziek.isFirstRun) {
            syncSummaryPreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951680));
        } else {
            syncSummaryPreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951805));
        }

        // first category.
        categoryGeneral.addPreference(offerAdvicePreference);
        // 2nd category.
        categoryAppearance.addPreference(folderPreference);
        categoryAppearance.addPreference(locationSetting);
        categoryAppearance.addPreference(syncSummaryPreference);
        categoryAppearance.addPreference(emulateActions);
        categoryAppearance.addPreference(allowOrientationChangePreference);
        categoryAppearance.addPreference(additionalTogglePreference);
        categoryAppearance.addPreference(offerCleanupPreference);
        // last category.
        categoryStorage.addPreference(createExternalDocument);
        categoryStorage.addPreference(openExternalDocument);
        categoryStorage.addPreference(searchWordsPreference);
        categoryStorage.addPreference(resetSearchAndPlaylist);

        // Created after the storage category is filled, so it and cacheInfoPreference appear below
        // the reset entry.
        customSizeToggle = new CheckBoxPreference(context);
        customSizeToggle.setTitle(IndexReadingChironNiecks.getString(context, 2131951872));
        customSizeToggle.setKey(IndexReadingChironNiecks.getString(context, 2131951671));
        customSizeToggle.setDefaultValue(true);
        customSizeToggle.setSummary(IndexReadingChironNiecks.getString(context, 2131952169));
        customSizeToggle.setOnPreferenceChangeListener((preference, newValue) -> onThemeToggled(preference, newValue));
        customSizeToggle.setIconSpaceReserved(false);

        cacheInfoPreference = new Preference(context);
        cacheInfoPreference.setTitle(IndexReadingChironNiecks.getString(context, 2131951779));
        // The summary is built once: the name for the stored int (default 0) plus, when
        // customSizeToggle's key is true (default true), spaceText and a suffix, otherwise
        // emptyText. For example, stored 0 with the toggle on gives getThemeName(context, 0) +
        // spaceText + suffix. Nothing here rebuilds it when either value changes.
        cacheInfoPreference.setSummary(HistoricalTivFastMifflin.getThemeName(context, prefs.getInt(IndexReadingChironNiecks.getString(context, 2131952263), 0)) + ((prefs.getBoolean(IndexReadingChironNiecks.getString(context, 2131951671), true)) ? (LikelyMedievalLudwigResponsesMuziek.spaceText + IndexReadingChironNiecks.getString(context, 2131952209)) : LikelyMedievalLudwigResponsesMuziek.emptyText));
        cacheInfoPreference.setOnPreferenceClickListener(preference -> showListDialog(context, preference));
        cacheInfoPreference.setIconSpaceReserved(false);

        categoryStorage.addPreference(customSizeToggle);
        categoryStorage.addPreference(cacheInfoPreference);

        Preference choosePlayOrMute = new Preference(context);
        choosePlayOrMute.setTitle(IndexReadingChironNiecks.getString(context, 2131952504));
        choosePlayOrMute.setSummary(HistoricalTivFastMifflin.getMuteSummary(context, LikelyMedievalLudwigResponsesMuziek.isMuted));
        // The same preference is passed twice; only the first argument is used for the summary
        // update.
        choosePlayOrMute.setOnPreferenceClickListener(preference -> showChoiceDialog(context, choosePlayOrMute, preference));
        choosePlayOrMute.setIconSpaceReserved(false);
        categoryStorage.addPreference(choosePlayOrMute);

        // Reassigns the screen that was loaded from the resource so the preferences added in code
        // are bound to the list.
        setPreferenceScreen(preferenceScreen);
    }
    /**
     * Dismissing the list dialog after super.onDestroy prevents it from outliving the fragment;
     * setting the field to null drops the reference.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * Sets a static flag on MaterialsGlobalEvidentUsaMan each time the options menu closes; this
     * class never resets it.
     */
    @Override
    public void onOptionsMenuClosed(@NonNull Menu menu) {

        super.onOptionsMenuClosed(menu);
        MaterialsGlobalEvidentUsaMan.optionsMenuClosed = true;
    }
    /**
     * Registered on resume and removed on pause, so preference changes made while the fragment is
     * in the background are not mirrored until it returns.
     */
    @Override
    public void onResume() {

        prefs.registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }
    @Override
    public void onPause() {

        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    /**
     * Mirrors four keys into static fields with the defaults true, true, false and false; changes
     * to any other key are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Callbacks can arrive after the fragment is detached, when requireContext would throw, so
        // they are dropped.
        if (!isAdded()) {
            // Fragment is not attached.
            return;
        }
        Context context = requireContext();
        if (key.equals(IndexReadingChironNiecks.getString(context, 2131952101))) {
            LikelyMedievalLudwigResponsesMuziek.isRefreshing = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(IndexReadingChironNiecks.getString(context, 2131951796))) {
            LikelyMedievalLudwigResponsesMuziek.hasPermission = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(IndexReadingChironNiecks.getString(context, 2131952164))) {
            LikelyMedievalLudwigResponsesMuziek.isLoggedIn = sharedPreferences.getBoolean(key, false);
        } else if (key.equals(IndexReadingChironNiecks.getString(context, 2131951979))) {
            LikelyMedievalLudwigResponsesMuziek.isPaused = sharedPreferences.getBoolean(key, false);
        }
    }
    /**
     * Sets the list background from a theme attribute: colorPrimaryDark when errorCount is 1,
     * another attribute otherwise. White is the fallback, and the first element is taken because
     * only one attribute is requested.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        if (LikelyMedievalLudwigResponsesMuziek.errorCount == 1) {
            getListView().setBackgroundColor(HistoricalTivFastMifflin.resolveColors(view.getContext(), new int[]{R.attr.colorPrimaryDark}, new int[] {android.R.color.white})[0]);
        } else {
            getListView().setBackgroundColor(HistoricalTivFastMifflin.resolveColors(view.getContext(), new int[]{2130968995}, new int[] {android.R.color.white})[0]);
        }
        // restore the list position from before
        if (getArguments() != null) {
            RecyclerView.LayoutManager layoutManager = getListView().getLayoutManager();
            if (layoutManager != null) {
                layoutManager.onRestoreInstanceState(getArguments().getParcelable(IndexReadingChironNiecks.getString(view.getContext(), 2131952151)));
            }
        }
        // cacheInfoPreference is enabled only while customSizeToggle is unchecked. This is
        // evaluated only when the view is created, not when the toggle changes later.
        TwoStatePreference toggle = customSizeToggle;
        if (toggle != null) {
            Preference preference = cacheInfoPreference;
            if (preference != null) {
                preference.setEnabled(!toggle.isChecked());
            }
        }
    }
    /**
     * Acts only when the host is MaterialsGlobalEvidentUsaMan. The theme is applied from
     * errorCount, the activity theme is set to the matching resource, and the list's current
     * scroll state is passed to openPlaybackFragment so the position can carry over. With no
     * layout manager, openPlaybackFragment is not called.
     */
    public void applyThemeToActivity(boolean isFollow) {

        Activity activity = getActivity();
        if (activity instanceof MaterialsGlobalEvidentUsaMan) {
            HistoricalTivFastMifflin.applyTheme(activity, LikelyMedievalLudwigResponsesMuziek.errorCount, isFollow);
            activity.setTheme(HistoricalTivFastMifflin.getThemeResId(LikelyMedievalLudwigResponsesMuziek.errorCount));
            RecyclerView.LayoutManager layoutManager = getListView().getLayoutManager();
            if (layoutManager != null) {
                ((MaterialsGlobalEvidentUsaMan) activity).openPlaybackFragment(layoutManager.onSaveInstanceState());
            }
        }
    }
    /**
     * A true force while the system is in dark mode sets errorCount to 1; in every other case
     * errorCount comes from the stored int (default 0). For example, force true with the system in
     * light mode still uses the stored value. applyThemeToActivity is always called with false,
     * whatever force is.
     */
    public void applyThemeSetting(boolean force) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (force && HistoricalTivFastMifflin.isSystemDarkMode(getContext())) {
            LikelyMedievalLudwigResponsesMuziek.errorCount = 1;
        } else {
            LikelyMedievalLudwigResponsesMuziek.errorCount = PreferenceManager.getDefaultSharedPreferences(activity).getInt(IndexReadingChironNiecks.getString(activity, 2131952263), 0);
        }
        applyThemeToActivity(false);
    }
    /**
     * A path starting with the configured prefix is parsed as a Uri and its path is split on a
     * separator from resources (String.split treats it as a regex). If the path is "AsepB", the
     * summary is "B"; with a third piece only the second is shown; with fewer than two pieces a
     * fallback label is shown. A null Uri path leaves the summary unchanged, and any other string
     * is shown as is.
     */
    private void updateFolderSummary(String path) {
        Context context = requireContext();
        if (path.startsWith(IndexReadingChironNiecks.getString(context, 2131951821))) {
            try {
                Uri uri = Uri.parse(path);
                String documentName = uri.getPath();
                if (documentName != null) {
                    String sanitize = IndexReadingChironNiecks.getString(context, 2131951825);
                    String[] split = documentName.split(sanitize);
                    if (split.length < 2) {
                        folderPreference.setSummary(IndexReadingChironNiecks.getString(context, 2131951968));
                    } else {
                        folderPreference.setSummary(split[1]);
                    }
                }
            } catch (Exception e) {
                // In case of exception show the raw path.
                e.printStackTrace();
                folderPreference.setSummary(path);
            }
        } else {
            folderPreference.setSummary(path);
        }
    }
    /**
     * Opens the system folder picker. Persistable read and write grants are requested so
     * onOpenTreeResult can keep access to the chosen tree.
     */
    private void launchFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // Local only.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Launching can throw, for example when no activity handles the intent; the error is
        // logged and its message shown in a toast instead of crashing.
        try {
            openTreeLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Called at setup and after each accepted folder, so the warning icon and the click behaviour
     * always follow the currently saved folder.
     */
    private void updateFolderPreference() {
        Context context = requireContext();
        // Warn when the folder lies inside the app's own storage on older devices.
        boolean useFallback = !HistoricalTivFastMifflin.usesScopedStorage() && HistoricalTivFastMifflin.getDownloadFolder(context).contains("com.raltalin.music");
        // In fallback mode a click opens showFolderWarning, which leads to the picker only through
        // its positive button; otherwise a click opens the picker directly.
        if (useFallback) {
            folderPreference.setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, requireActivity().getTheme()));
            folderPreference.setOnPreferenceClickListener(preference -> showFolderWarning(context, preference));
        } else {
            folderPreference.setIcon(null);
            folderPreference.setOnPreferenceClickListener(this::onFolderPreferenceClicked);
        }
    }
    /**
     * Only a folder that isValidFolder accepts is stored. Saving comes first, so the
     * getDownloadFolder call made by updateFolderPreference happens after the new folder is
     * stored; the summary is updated from the given path. A rejected folder leaves everything as
     * it was and shows an explanatory dialog.
     */
    private void applyFolderUri(String path) {
        Context context = requireContext();
        // Adequate folder has been selected.
        if (HistoricalTivFastMifflin.isValidFolder(context, path)) {
            HistoricalTivFastMifflin.saveDownloadFolder(context, path);
            updateFolderSummary(path);
            updateFolderPreference();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(IndexReadingChironNiecks.getString(context, 2131952111));
            builder.setMessage(IndexReadingChironNiecks.getString(context, 2131951647));
            builder.setPositiveButton(IndexReadingChironNiecks.getString(context, android.R.string.ok), null);
            if (!requireActivity().isFinishing()) {
                builder.create().show();
            }
        }
    }
}
