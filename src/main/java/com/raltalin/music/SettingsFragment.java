/*
 * Builds the settings screen in code by loading a preference resource with three categories and
 * then creating checkbox and action preferences and adding them to those categories. The listeners
 * on these preferences update static flags in Globals, write to the default SharedPreferences or
 * launch system document pickers. Three ActivityResultLaunchers, registered during construction,
 * receive the picker results. A folder result flows through handleDirectoryChoice into
 * setPathForDownloads, setReadablePath and updateDownloadPathOption, and backup or restore results
 * go to createBackupFile or restoreFromBackupFile. Theme changes end in saveThemeAndRestart, which
 * asks MainActivity to rebuild the fragment and passes it the list's scroll state so that
 * onViewCreated can restore it.
 */
package com.raltalin.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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

import com.google.android.material.snackbar.Snackbar;

import static com.raltalin.music.Globals.emptyString;
import static com.raltalin.music.Globals.isExpanded;
import static com.raltalin.music.Globals.isFavourite;
import static com.raltalin.music.Globals.isHighlighted;
import static com.raltalin.music.Globals.isOffline;
import static com.raltalin.music.Globals.isSaved;
import static com.raltalin.music.Globals.isSearching;
import static com.raltalin.music.Globals.selectedTheme;
import static com.raltalin.music.Globals.spaceString;
import static com.raltalin.music.MusicApplication.GetColorsForTheme;
import static com.raltalin.music.MusicApplication.GetPersonalizedAdString;
import static com.raltalin.music.MusicApplication.GetThemeIdForTheme;
import static com.raltalin.music.MusicApplication.GetThemeNameForTheme;
import static com.raltalin.music.MusicApplication.SaveThemeToPref;
import static com.raltalin.music.MusicApplication.ShowSnackbarNotification;
import static com.raltalin.music.MusicApplication.createBackupFile;
import static com.raltalin.music.MusicApplication.getPathForDownloads;
import static com.raltalin.music.MusicApplication.isPathInternal;
import static com.raltalin.music.MusicApplication.isPathWritable;
import static com.raltalin.music.MusicApplication.isScopedStorageForced;
import static com.raltalin.music.MusicApplication.isSystemNightMode;
import static com.raltalin.music.MusicApplication.restoreFromBackupFile;
import static com.raltalin.music.MusicApplication.setPathForDownloads;
import static com.raltalin.music.MainActivity.skipInterAdOnNextResume;
import static com.raltalin.music.ResourceStrings.get;

/**
 * Implements the shared-preference listener itself so that onResume and onPause can register and
 * unregister this instance. The fields hold preferences and a dialog that callbacks still need
 * after onCreatePreferences returns.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreatePreferences, which the preference fragment base class runs during
     * onCreate. onResume and onPause dereference it, so they depend on that earlier call.
     */
    private SharedPreferences pref;
    /**
     * Kept so onViewCreated can read its checked state and enable or disable themeButton to match.
     */
    private CheckBoxPreference pAutoDarkMode;
    /**
     * Replaced on every click of the theme preference and kept so onDestroy can dismiss whichever
     * dialog is current.
     */
    private AlertDialog dialogThemeChooser;
    private Preference themeButton;
    /**
     * Created in onCreatePreferences before the first calls to setReadablePath and
     * updateDownloadPathOption. Both methods dereference it, so calling either one earlier would
     * throw a NullPointerException.
     */
    private Preference pDownloadFolder;

    /**
     * Registered as a field initializer, so registration happens during construction, which the
     * fragment result API requires before the fragment is created. Only a RESULT_OK result
     * carrying a non-null data Uri reaches createBackupFile. A cancelled picker or a missing
     * Intent does nothing, and the snackbar appears only when createBackupFile reports success.
     */
    ActivityResultLauncher<Intent> activityResultCreateBackup =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Context context = requireContext();
                        if (result.getResultCode() == Activity.RESULT_OK) {
                           Uri uri = null;
                            if (result.getData() != null) {
                                uri = result.getData().getData();
                            }

                            // Short-circuit evaluation means createBackupFile is never called with
                            // a null Uri.
                            if (uri != null && createBackupFile(context, uri)) {
                                ShowSnackbarNotification(getListView(), get(context, R.string.backup_created), Snackbar.LENGTH_SHORT, null, null);
                            }
                        }
                    });

    /**
     * Follows the same result flow as the backup launcher, but hands the chosen document to
     * restoreFromBackupFile.
     */
    ActivityResultLauncher<Intent> activityResultRestore =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Context context = requireContext();
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Uri uri = null;
                            if (result.getData() != null) {
                                uri = result.getData().getData();
                            }

                            if (uri != null && restoreFromBackupFile(context, uri)) {
                                ShowSnackbarNotification(getListView(), get(context, R.string.backup_created), Snackbar.LENGTH_SHORT, null, null);
                            }
                        }
                    });

    /**
     * Assigned in the constructor rather than in a field initializer. Either way, registration
     * happens before onCreate.
     */
    ActivityResultLauncher<Intent> activityResultDirectory;

    /**
     * The constructor only registers the folder-picker launcher. When a RESULT_OK result returns a
     * Uri whose string form starts with the primary_sd_card resource, the app gets persistent read
     * and write access and stores the full Uri string. Any other Uri is stored by its path
     * component.
     */
    public SettingsFragment() {
        activityResultDirectory = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Context context = requireContext();
                        // The chained && checks reach toString() only when both the Intent and its
                        // Uri exist. If the Intent is present but its Uri is null, control falls
                        // into the else branch, where uri is also null and nothing is stored.
                        if (result.getData() != null && result.getData().getData() != null && result.getData().getData().toString().startsWith(get(context, R.string.primary_sd_card))) {
                            Uri uri = result.getData().getData();
                            if(uri != null) {
                                // Grants read and write access to the app's own package first,
                                // then takes the persistable grant, so the tree can still be used
                                // by later sessions.
                                context.grantUriPermission(context.getPackageName(), uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // Save permissions across reboots
                                context.getContentResolver().takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                // Passes the whole Uri string rather than getPath(), so
                                // setReadablePath can recognise the primary_sd_card prefix and
                                // shorten the summary.
                                handleDirectoryChoice(uri.toString());
                            }
                        } else {
                            final Uri uri = result.getData() != null ? result.getData().getData() : null;

                            if(uri != null) {
                                // Otherwise, proceed with the result directly
                                handleDirectoryChoice(uri.getPath());
                            }
                        }
                    }
                });
    }

    /**
     * Only a writable path is saved. setPathForDownloads must run before updateDownloadPathOption,
     * because that method reads getPathForDownloads to choose the icon and the click behaviour. A
     * path that is not writable leaves the stored setting unchanged and shows a warning dialog
     * with only an OK button.
     */
    private void handleDirectoryChoice(String path) {
        Context context = requireContext();
        if(isPathWritable(context, path)) {
            setPathForDownloads(context, path);
            setReadablePath(path);

            updateDownloadPathOption();
        } else {
            AlertDialog.Builder permissionDeniedDialogBuilder = new AlertDialog.Builder(context);
            permissionDeniedDialogBuilder.setTitle(get(context, R.string.warning));
            permissionDeniedDialogBuilder.setMessage(get(context, R.string.write_permission_denied));
            permissionDeniedDialogBuilder.setPositiveButton(get(context, android.R.string.ok), null);

            // Skips the dialog while the activity is finishing, because a dialog cannot attach a
            // window to an activity that is being torn down.
            if (!requireActivity().isFinishing()) {
                permissionDeniedDialogBuilder.create().show();
            }
        }
    }

    /**
     * Changes only the summary text and never the stored download path.
     */
    private void setReadablePath(String path) {
        Context context = requireContext();

        // Try to display a human-readable value in the
        // preference summary

        // Detect the share URI and show a simplified summary.
        // e.g.
        // content://com.android.externalstorage.documents/tree/primary%3AMusic
        // [...]/tree/primary:Music'
        if(path.startsWith(get(context, R.string.primary_sd_card))) {
            // Uri.getPath() returns the percent-decoded path. String.split treats the split
            // resource as a regular expression. With two or more pieces, only piece 1 is shown, so
            // any text after a second match is dropped: for example, /a/X/b/X/c split on X shows
            // /b/. Because split discards trailing empty strings, a path that ends with the
            // separator yields fewer than two pieces and falls back to the generic message.
            try {
                Uri uri = Uri.parse(path);
                String decodedPath = uri.getPath();
                // A null decoded path leaves whatever summary was already set.
                if (decodedPath != null) {
                    String[] splitPath = decodedPath.split(
                            get(context, R.string.primary_sd_card_split_string));
                    if (splitPath.length < 2) {
                        // A simplified message for displaying where music
                        // is downloaded to when the path cannot be determined
                        pDownloadFolder.setSummary(
                                get(context, R.string.storage_path_uri_location));
                    } else {
                        pDownloadFolder.setSummary(splitPath[1]);
                    }
                }
            } catch(Exception e) {
                // Any parsing or splitting failure is printed and the raw string is shown instead.
                e.printStackTrace();
                // Fall back to using the path if something goes wrong
                pDownloadFolder.setSummary(path);
            }
        } else {
            // Plain filesystem paths and the internal-location resource string are shown exactly
            // as given.
            pDownloadFolder.setSummary(path);
        }
    }

    /**
     * Opens the system tree picker for a single, local-only directory, and activityResultDirectory
     * handles the result. launch throws ActivityNotFoundException when no app can handle the
     * intent; that case and any other exception are reported in a short toast.
     */
    private void showFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            activityResultDirectory.launch(intent);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebinds both the icon and the click listener on every call, so it must run again whenever
     * the stored path changes, as handleDirectoryChoice does.
     */
    private void updateDownloadPathOption() {
        // Check if app-local path to display warning
        Context context = requireContext();
        // The warning branch is taken only when scoped storage is not forced and the stored path
        // contains the app's package name string. When scoped storage is forced, the plain picker
        // is always used.
        if(!isScopedStorageForced() && getPathForDownloads(context).contains("com.raltalin.music")) {
            pDownloadFolder.setIcon(ResourcesCompat.getDrawable(getResources(),
                    android.R.drawable.ic_dialog_alert, requireActivity().getTheme()));
            pDownloadFolder.setOnPreferenceClickListener(preference -> {
                        Dialog dlg = new AlertDialog.Builder(context)
                                .setTitle(get(context, R.string.download_folder_warning))
                                .setMessage(
                                        get(context, R.string.folder_permission_dialog))
                                .setNeutralButton(get(context, R.string.ignore), null)
                                .setPositiveButton(get(context, R.string.change),
                                        (dialogInterface, i) -> {
                                            // The Change button leads to the same picker as the
                                            // branch without a warning. The Ignore button only
                                            // closes the dialog.
                                            showFolderPicker();
                                        })
                                .create();

                        if (!requireActivity().isFinishing()) {
                            dlg.show();
                        }
                        // Returning true marks the click as handled by this listener.
                        return true;
                    });
        } else {
            // Unset the warning icon
            pDownloadFolder.setIcon(null);
            pDownloadFolder.setOnPreferenceClickListener(preference -> {
                        showFolderPicker();
                        return true;
                    });
        }
    }

    /**
     * Chooses a theme and then saves it and restarts the fragment. With newValue true and the
     * system in night mode, selectedTheme becomes 1. In every other case, such as newValue true
     * during the day or newValue false, it falls back to the stored key_selected_theme, which
     * defaults to 0. The change listener calls this before the new checkbox value is saved, so the
     * code relies on newValue rather than reading key_auto_dark_mode.
     */
    public void autoDarkChanged(boolean newValue) {
        FragmentActivity activity = getActivity();

        // When the fragment is detached, it returns without touching selectedTheme.
        if (activity == null) {
            return;
        }

        if (newValue && isSystemNightMode(getContext()))
            selectedTheme = 1;
        else
            selectedTheme = PreferenceManager.getDefaultSharedPreferences(activity).getInt(get(activity, R.string.key_selected_theme), 0);

        // Passes false for activityRecreated through to SaveThemeToPref.
        saveThemeAndRestart(false);
    }

    /**
     * Only delegates to the base class. The base onCreate is what triggers onCreatePreferences.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Expects R.xml.preferences to have PreferenceCategory children at indexes 0, 1 and 2. A
     * different layout makes these casts throw ClassCastException. Preferences appear within each
     * category in the order of the addPreference calls below.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        Context context = requireContext();

        // Also used for the theme summary, the personalized-ads choice and listener registration
        // in onResume and onPause.
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        PreferenceCategory prefCatGeneral = (PreferenceCategory) getPreferenceScreen().getPreference(0);
        prefCatGeneral.setTitle(get(context, R.string.other_settings));
        prefCatGeneral.setIconSpaceReserved(false);
        PreferenceCategory prefCatStorage = (PreferenceCategory) getPreferenceScreen().getPreference(1);
        prefCatStorage.setTitle(get(context, R.string.storage));
        prefCatStorage.setIconSpaceReserved(false);
        PreferenceCategory prefCatAppearance = (PreferenceCategory) getPreferenceScreen().getPreference(2);
        prefCatAppearance.setTitle(get(context, R.string.appearance));
        prefCatAppearance.setIconSpaceReserved(false);

        // A CheckBoxPreference with a key saves its value to the default SharedPreferences by
        // itself. setDefaultValue applies only when no value is stored yet. The keys are also the
        // ones onSharedPreferenceChanged compares against.
        CheckBoxPreference pLyricHighlights = new CheckBoxPreference(context);
        pLyricHighlights.setTitle(get(context, R.string.lyric_highlights));
        pLyricHighlights.setSummary(get(context, R.string.enables_highlights_which_mark_up_glosses));
        pLyricHighlights.setKey(get(context, R.string.key_show_lyric_highlights));
        pLyricHighlights.setDefaultValue(true);
        pLyricHighlights.setIconSpaceReserved(false);

        CheckBoxPreference pAutoDownloadGlosses = new CheckBoxPreference(context);
        pAutoDownloadGlosses.setTitle(get(context, R.string.auto_download_glosses));
        pAutoDownloadGlosses.setSummary(get(context, R.string.gloss_suggestions_which_query_the_internet_should_auto_download));
        pAutoDownloadGlosses.setKey(get(context, R.string.key_auto_download_glosses));
        pAutoDownloadGlosses.setDefaultValue(true);
        pAutoDownloadGlosses.setIconSpaceReserved(false);

        CheckBoxPreference pAsk = new CheckBoxPreference(context);
        pAsk.setTitle(get(context, R.string.offline));
        pAsk.setSummary(get(context, R.string.enables_offline_mode_so_that_lyric_analysis_can_be_done_without_a_connection));
        pAsk.setKey(get(context, R.string.key_offline_mode));
        pAsk.setDefaultValue(false);
        pAsk.setIconSpaceReserved(false);

        CheckBoxPreference pPreserveOld = new CheckBoxPreference(context);
        pPreserveOld.setTitle(get(context, R.string.preserve_old_files));
        pPreserveOld.setSummary(get(context, R.string.preserves_files_in_the_old_directory));
        pPreserveOld.setKey(get(context, R.string.key_preserve_old_data));
        pPreserveOld.setDefaultValue(true);
        pPreserveOld.setIconSpaceReserved(false);

        // Constructing FolderCleaner is the whole action. The instance is not kept.
        Preference cleanupHeadworkFolder = new Preference(context);
        cleanupHeadworkFolder.setTitle(get(context, R.string.clear_headworked_data));
        cleanupHeadworkFolder.setKey(get(context, R.string.key_clean));
        cleanupHeadworkFolder.setOnPreferenceClickListener(preference -> {
                    new FolderCleaner(context);

                    return true;
                });
        cleanupHeadworkFolder.setIconSpaceReserved(false);

        // Create a Preference which can be used to trigger intents
        // which change the default downloads directory
        pDownloadFolder = new Preference(context);
        pDownloadFolder.setTitle(get(context, R.string.download_directory));
        // The summary will be different depending on whether or not a warning is shown
        // It will attempt to make a friendly path that is easier to read given the various
        // types of paths that can be provided on different installs of Android
        if (isScopedStorageForced() && isPathInternal(context, getPathForDownloads(context)))
            setReadablePath(get(context, R.string.storage_path_internal_location));
        else
            setReadablePath(getPathForDownloads(context));
        pDownloadFolder.setIconSpaceReserved(false);
        // Must run after pDownloadFolder is created and its summary set. It adds the warning icon
        // and the matching click listener.
        updateDownloadPathOption();

        CheckBoxPreference pShowFavourites = new CheckBoxPreference(context);
        pShowFavourites.setTitle(get(context, R.string.show_favourites));
        pShowFavourites.setSummary(get(context, R.string.adds_favourites_tab));
        pShowFavourites.setKey(get(context, R.string.key_favourites));
        // Sets Globals.isFavourite as soon as the box is toggled. Because the key is also handled
        // in onSharedPreferenceChanged, the flag is written a second time after the value is
        // stored while the fragment is resumed. Returning true lets the new value be saved.
        pShowFavourites.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        isFavourite = (boolean) newValue;
                    }

                    return true;
                });
        pShowFavourites.setIconSpaceReserved(false);

        Preference pClearSearchHistory = new Preference(context);
        pClearSearchHistory.setTitle(get(context, R.string.clear_search_history));
        pClearSearchHistory.setKey(get(context, R.string.key_clear_search_history));
        pClearSearchHistory.setOnPreferenceClickListener(preference -> {
                    // Clear the search suggestions provider
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, "com.raltalin.music.PhilosopherSoundingParticularly", 1);
                    suggestions.clearHistory();

                    // By this point the history is already cleared, so any exception from the
                    // notification is printed and ignored.
                    try {
                        ShowSnackbarNotification(getListView(), get(context, R.string.search_history_was_cleared), Snackbar.LENGTH_SHORT, null, null);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                });
        pClearSearchHistory.setIconSpaceReserved(false);

        Preference pClearGlossHistory = new Preference(context);
        pClearGlossHistory.setTitle(get(context, R.string.clear_gloss_history));
        pClearGlossHistory.setSummary(get(context, R.string.lyrics_glossed_by_the_user_will_not_be_affected));
        // Has no key, so nothing is saved for it and onSharedPreferenceChanged never sees it. Only
        // the Clear button in the confirmation dialog removes the links from PathsDatabaseHelper
        // and sets key_is_cleared_recently to true.
        pClearGlossHistory.setOnPreferenceClickListener(preference -> {
                    AlertDialog.Builder builderWarnClear = new AlertDialog.Builder(context)
                            .setTitle(get(context, R.string.clear_gloss_history))
                            .setMessage(get(context, R.string.lyrics_glossed_by_the_user_will_not_be_affected))
                            .setPositiveButton(get(context, R.string.clear),
                                    (dialog, which) -> {
                                        PathsDatabaseHelper dbHelper = PathsDatabaseHelper.getInstance(context);
                                        dbHelper.clearLinks();

                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                        // apply() writes the flag asynchronously.
                                        prefs.edit().putBoolean(get(context, R.string.key_is_cleared_recently), true).apply();
                                    })
                            .setNegativeButton(get(context, R.string.cancel), null);

                    if (!requireActivity().isFinishing()) {
                        builderWarnClear.show();
                    }
                    return true;
                });
        pClearGlossHistory.setIconSpaceReserved(false);

        // ACTION_CREATE_DOCUMENT lets the user choose a destination file of the type given by the
        // database_only_mime_type resource. activityResultCreateBackup receives the chosen Uri.
        Preference pBackupGlosses = new Preference(context);
        pBackupGlosses.setTitle(get(context, R.string.backup_glosses));
        pBackupGlosses.setSummary(get(context, R.string.select_a_destination));
        pBackupGlosses.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType(get(context, R.string.database_only_mime_type));
                    intent.putExtra(Intent.EXTRA_TITLE, get(context, R.string.key_is_cleared_recently));

                    activityResultCreateBackup.launch(intent);

                    return true;
                });
        pBackupGlosses.setIconSpaceReserved(false);

        // ACTION_OPEN_DOCUMENT lets the user pick an existing file of the same MIME type.
        // activityResultRestore handles the result.
        Preference pImportGlosses = new Preference(context);
        pImportGlosses.setTitle(get(context, R.string.import_glosses));
        pImportGlosses.setSummary(get(context, R.string.browse_files));
        pImportGlosses.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType(get(context, R.string.database_only_mime_type));
                    intent.putExtra(Intent.EXTRA_TITLE, get(context, R.string.key_is_cleared_recently));

                    activityResultRestore.launch(intent);

                    return true;
                });
        pImportGlosses.setIconSpaceReserved(false);

        CheckBoxPreference pSaveMaximized = new CheckBoxPreference(context);
        pSaveMaximized.setTitle(get(context, R.string.save_maximized));
        pSaveMaximized.setKey(get(context, R.string.key_saved));
        pSaveMaximized.setDefaultValue(false);
        // The local isSaved shadows the statically imported Globals field, which is why the
        // assignment below names Globals.isSaved explicitly. The summary and the global flag
        // change together, and returning true lets the checkbox value be saved.
        pSaveMaximized.setOnPreferenceChangeListener((preference, o) -> {
            if (o instanceof Boolean) {
                boolean isSaved = (Boolean) o;

                if (isSaved) {
                    pSaveMaximized.setSummary(get(context, R.string.save_the_song_to_display_maximized));
                } else {
                    pSaveMaximized.setSummary(get(context, R.string.save_the_song_to_display_minimized));
                }

                Globals.isSaved = isSaved;
            }

            return true;
        });
        pSaveMaximized.setIconSpaceReserved(false);

        // The starting summary comes from the global flag, not from the stored key_saved value.
        if (isSaved) {
            pSaveMaximized.setSummary(get(context, R.string.save_the_song_to_display_maximized));
        } else {
            pSaveMaximized.setSummary(get(context, R.string.save_the_song_to_display_minimized));
        }

        // The general category gets only the highlights option. pAutoDownloadGlosses and
        // pLyricHighlights are shown in different categories.
        prefCatGeneral.addPreference(pLyricHighlights);

        prefCatStorage.addPreference(pDownloadFolder);
        prefCatStorage.addPreference(pShowFavourites);
        prefCatStorage.addPreference(pSaveMaximized);
        prefCatStorage.addPreference(pAutoDownloadGlosses);
        prefCatStorage.addPreference(pAsk);
        prefCatStorage.addPreference(pPreserveOld);
        prefCatStorage.addPreference(cleanupHeadworkFolder);

        prefCatAppearance.addPreference(pBackupGlosses);
        prefCatAppearance.addPreference(pImportGlosses);
        prefCatAppearance.addPreference(pClearSearchHistory);
        prefCatAppearance.addPreference(pClearGlossHistory);

        // The default of true matches the default used when building themeButton's summary below,
        // so both read the same initial state.
        pAutoDarkMode = new CheckBoxPreference(context);
        pAutoDarkMode.setTitle(get(context, R.string.follow_system_dark));
        pAutoDarkMode.setKey(get(context, R.string.key_auto_dark_mode));
        pAutoDarkMode.setDefaultValue(true);
        pAutoDarkMode.setSummary(get(context, R.string.follow_system_dark_summ));
        // A CheckBoxPreference passes a Boolean, so the unboxing cast holds for this preference.
        pAutoDarkMode.setOnPreferenceChangeListener((preference, newValue) -> {
            autoDarkChanged((boolean) newValue);

            return true;
        });
        pAutoDarkMode.setIconSpaceReserved(false);

        themeButton = new Preference(context);
        themeButton.setTitle(get(context, R.string.theme));
        // The summary shows the name of the stored theme (index 0 when none is stored), followed
        // by a space and the auto-theme warning while key_auto_dark_mode is true. It is computed
        // once here and changes only when the fragment is rebuilt.
        themeButton.setSummary(GetThemeNameForTheme(context, pref.getInt(get(context, R.string.key_selected_theme), 0)) + (
                pref.getBoolean(get(context, R.string.key_auto_dark_mode), true)
                        ? spaceString + get(context, R.string.auto_theme_warning)
                        : emptyString));
        themeButton.setOnPreferenceClickListener(preference -> {

            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(lp);

            ListView listView = new ListView(context);
            LinearLayout.LayoutParams listViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(listViewLP);

            // ThemeListAdapter receives this fragment. The dialog is stored in dialogThemeChooser
            // so onDestroy can dismiss it.
            ThemeListAdapter adapter = new ThemeListAdapter(context, SettingsFragment.this);
            listView.setAdapter(adapter);

            dialogThemeChooser = new AlertDialog.Builder(context).create();
            dialogThemeChooser.setView(listView);

            if(!requireActivity().isFinishing()) {
                dialogThemeChooser.show();
            }

            // Returns false after showing the dialog, so the preference's own click handling is
            // not suppressed.
            return false;
        });
        themeButton.setIconSpaceReserved(false);
        prefCatAppearance.addPreference(pAutoDarkMode);
        prefCatAppearance.addPreference(themeButton);

        Preference pPersonalizedAds = new Preference(context);
        pPersonalizedAds.setTitle(get(context, R.string.personalized_ads));
        // The summary reflects Globals.isSearching and is refreshed after each choice in the
        // dialog.
        pPersonalizedAds.setSummary(GetPersonalizedAdString(context, isSearching));
        pPersonalizedAds.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder dialogBuilderPersonalizedAds = new AlertDialog.Builder(context);
            dialogBuilderPersonalizedAds.setTitle(get(context, R.string.personalized_ads));
            // The dialog's `which` is the index into this array: 0 means on and 1 means off. For
            // example, tapping the second item sets isSearching to false and saves false under
            // key_is_searching. The global flag is set before the write in both cases.
            dialogBuilderPersonalizedAds.setItems(new CharSequence[]{get(context,R.string.on), get(context,R.string.off)}, (dialog, which) -> {
                dialog.dismiss();

                switch (which) {
                    case 0:
                        isSearching = true;

                        // Save new preference
                        pref.edit().putBoolean(get(context, R.string.key_is_searching), true).apply();

                        break;
                    case 1:
                        isSearching = false;

                        // Save new preference
                        pref.edit().putBoolean(get(context, R.string.key_is_searching), false).apply();

                        break;
                }

                // Runs after either case, so the summary always matches the value just chosen.
                pPersonalizedAds.setSummary(GetPersonalizedAdString(context, isSearching));

            });

            if(!requireActivity().isFinishing()) {
                dialogBuilderPersonalizedAds.show();
            }
            return false;
        });
        pPersonalizedAds.setIconSpaceReserved(false);
        prefCatAppearance.addPreference(pPersonalizedAds);
        // Sets the same screen again after all the preferences have been added.
        setPreferenceScreen(preferenceScreen);
    }

    /**
     * Dismisses the last theme dialog so its window does not outlive the fragment, then clears the
     * reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup dialogThemeChooser
        if (dialogThemeChooser != null) {
            dialogThemeChooser.dismiss();
            dialogThemeChooser = null;
        }
    }

    @Override
    public void onOptionsMenuClosed(@NonNull Menu menu) {
        super.onOptionsMenuClosed(menu);

        // Sets the static flag on MainActivity each time the options menu closes.
        skipInterAdOnNextResume = true;
    }

    @Override
    public void onPause() {
        // The listener is active only while the fragment is resumed, so preference changes made
        // while it is paused are not mirrored into Globals from here.
        pref.unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Pairs with the unregister call in onPause, so at most one registration is active at a
        // time.
        pref.registerOnSharedPreferenceChangeListener(this);

        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Stops early when the fragment is detached, because requireContext would throw in that
        // state.
        if(!this.isAdded()) return;

        Context context = requireContext();

        // Doesn't handle key_offline_mode
        if(key.equals(get(context, R.string.key_show_lyric_highlights))) {
            // The defaults apply when a key has no stored value: true for highlights and offline,
            // false for auto-expand and favourites.
            isHighlighted = sharedPreferences.getBoolean(key, true);
        } else if(key.equals(get(context, R.string.key_work_offline))) {
            isOffline = sharedPreferences.getBoolean(key, true);
        } else if(key.equals(get(context, R.string.key_auto_expand_translated_verses))) {
            isExpanded = sharedPreferences.getBoolean(key, false);
        } else if(key.equals(get(context, R.string.key_favourites))) {
            isFavourite = sharedPreferences.getBoolean(key, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // selectedTheme 1 takes the dark preference brush and any other value takes the normal
        // one. White is the fallback colour, and [0] picks the single requested attribute.
        if (selectedTheme == 1) {
            getListView().setBackgroundColor(GetColorsForTheme(view.getContext(), new int[]{R.attr.preferencesBrushDark}, new int[]{android.R.color.white})[0]);
        } else {
            getListView().setBackgroundColor(GetColorsForTheme(view.getContext(), new int[]{R.attr.preferencesBrush}, new int[]{android.R.color.white})[0]);
        }

        if(getArguments() != null && getListView().getLayoutManager() != null) {
            // Restores the list scroll state saved under args_recycler_view in the fragment
            // arguments. It is skipped when there are no arguments or no layout manager.
            getListView().getLayoutManager().onRestoreInstanceState(getArguments().getParcelable(get(view.getContext(), R.string.args_recycler_view)));
        }

        // Disable the theme button while auto dark mode is checked
        if((pAutoDarkMode != null) && (themeButton != null)) {
            // The preferences already exist because onCreatePreferences runs before the view is
            // created. The checked state is read only once here; a later toggle goes through
            // autoDarkChanged, which rebuilds the fragment.
            themeButton.setEnabled(!pAutoDarkMode.isChecked());
        }
    }

    /**
     * Does nothing unless the host is MainActivity. It first saves selectedTheme, then applies the
     * matching theme id to the activity, and only then asks MainActivity to restart the fragment
     * with the list's saved layout state. When the layout manager is null, the theme is still
     * saved and applied, but the fragment is not restarted.
     */
    public void saveThemeAndRestart(boolean activityRecreated) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            SaveThemeToPref(activity, selectedTheme, activityRecreated);

            activity.setTheme(GetThemeIdForTheme(selectedTheme));

            if (getListView().getLayoutManager() != null) {
                ((MainActivity) activity).restartPrefFragment(getListView().getLayoutManager().onSaveInstanceState());
            }
        }
    }
}
