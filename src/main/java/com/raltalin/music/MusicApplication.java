/*
 * Holds the app's Application subclass and a large set of static helpers that other code calls
 * with a Context. Theme handling turns a stored or system-derived index into
 * Globals.selectedTheme. Three parallel switch tables map that index to theme styles, dialog
 * styles and display names, and the colour helpers read attributes from those styles. Storage
 * helpers probe candidate directories by writing a test file, keep the downloads path in default
 * SharedPreferences, and back up or restore pending media paths as JSON. Most settings use
 * preference keys read from string resources through ResourceStrings. onCreate must run before
 * helpers that use getAppContext, and preloadAllVariables must run before stripCDATA, because
 * those helpers read state that these two methods set.
 */
package com.raltalin.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.liulishuo.okdownload.OkDownload;

import java.net.URLEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends MultiDexApplication, and attachBaseContext also calls MultiDex.install, so secondary dex
 * files are loaded before onCreate runs.
 */
public class MusicApplication extends MultiDexApplication {
    static String packageName;
    static String pn;
    /**
     * Application context captured in onCreate. It is null until then, and normaliseTitleForSearch
     * reads resource strings through it.
     */
    private static Context appContext;

    /**
     * Uses the current Globals.selectedTheme, so the result follows whatever checkThemeIntoV last
     * set.
     */
    public static int[] GetColorsForTheme(Context context, int[] colors, int[] fallbacks) {
        return GetColorsForTheme(context, colors, fallbacks, Globals.selectedTheme);
    }

    /**
     * Resolves each attribute in colors against the style for theme rather than the context's own
     * theme, so it can read colours of a theme that is not applied. fallbacks is indexed in step
     * with colors and must be at least as long. An attribute the style lacks gets the fallback
     * colour resource instead. Each TypedArray is recycled right after use because the platform
     * pools them.
     */
    public static int[] GetColorsForTheme(Context context, int[] colors, int[] fallbacks, int theme) {
        int[] colorList = new int[colors.length];
        int attr = GetThemeIdForTheme(theme);

        for(int i = 0; i < colors.length; ++i) {
            TypedArray arr = context.obtainStyledAttributes(attr, new int[]{colors[i]});
            colorList[i] = arr.getColor(0, ContextCompat.getColor(context, fallbacks[i]));
            arr.recycle();
        }

        return colorList;
    }

    /**
     * Masks Configuration.uiMode with the night-mode bits (48) and compares the result with the
     * night-yes value (32). Any exception while reading the configuration counts as day.
     */
    static boolean isSystemNightMode(Context context) {
        try {
            return (context.getResources().getConfiguration().uiMode & 48) == 32;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets Globals.selectedTheme from preferences. Following the system defaults to true. When it
     * is on and the system is in night mode, index 1 is forced regardless of the saved choice. In
     * every other case the saved theme index is used, defaulting to 0, which all three switch
     * tables send to their default branch.
     */
    static void checkThemeIntoV(Context context) {
        boolean followSystemNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, 2131951957), true);
        if (followSystemNightMode) {
            if (isSystemNightMode(context)) {
                Globals.selectedTheme = 1;
            } else {
                Globals.selectedTheme = PreferenceManager.getDefaultSharedPreferences(context).getInt(ResourceStrings.get(context, 2131952492), 0);
            }
        } else {
            Globals.selectedTheme = PreferenceManager.getDefaultSharedPreferences(context).getInt(ResourceStrings.get(context, 2131952492), 0);
        }

    }

    /**
     * Finishes the activity and starts a fresh instance of the same class. The bundle is copied
     * into the Intent extras and is also passed as the options argument of startActivity. A null
     * bundle starts the activity with neither extras nor options.
     */
    public static void restartActivity(Activity activity, Bundle bundle) {
        activity.finish();
        Intent restartIntent = new Intent(activity, activity.getClass());
        if (bundle != null) {
            restartIntent.putExtras(bundle);
        }

        ContextCompat.startActivity(activity, restartIntent, bundle);
    }

    /**
     * Must run before the activity inflates its views, because setTheme only affects views created
     * after it.
     */
    public static void applySelectedTheme(Activity activity) {
        checkThemeIntoV(activity);
        activity.setTheme(GetThemeIdForTheme(Globals.selectedTheme));
    }

    /**
     * Context variant, used from onCreate with the Application itself. It re-reads the preferences
     * on each call.
     */
    public static void applySelectedTheme(Context context) {
        checkThemeIntoV(context);
        context.setTheme(GetThemeIdForTheme(Globals.selectedTheme));
    }

    /**
     * Display name for a theme index. It uses the same 1 to 17 range and default branch as
     * GetThemeIdForTheme.
     */
    public static String GetThemeNameForTheme(Context context, int theme) {
        String themeName;
        switch(theme) {
            case 1:
                themeName = ResourceStrings.get(context, 2131952374);
                break;
            case 2:
                themeName = ResourceStrings.get(context, 2131952502);
                break;
            case 3:
                themeName = ResourceStrings.get(context, 2131952299);
                break;
            case 4:
                themeName = ResourceStrings.get(context, 2131951994);
                break;
            case 5:
                themeName = ResourceStrings.get(context, 2131951648);
                break;
            case 6:
                themeName = ResourceStrings.get(context, 2131951707);
                break;
            case 7:
                themeName = ResourceStrings.get(context, 2131952168);
                break;
            case 8:
                themeName = ResourceStrings.get(context, 2131952392);
                break;
            case 9:
                themeName = ResourceStrings.get(context, 2131952103);
                break;
            case 10:
                themeName = ResourceStrings.get(context, 2131952230);
                break;
            case 11:
                themeName = ResourceStrings.get(context, 2131951925);
                break;
            case 12:
                themeName = ResourceStrings.get(context, 2131952080);
                break;
            case 13:
                themeName = ResourceStrings.get(context, 2131951945);
                break;
            case 14:
                themeName = ResourceStrings.get(context, 2131952010);
                break;
            case 15:
                themeName = ResourceStrings.get(context, 2131952082);
                break;
            case 16:
                themeName = ResourceStrings.get(context, 2131952116);
                break;
            case 17:
                themeName = ResourceStrings.get(context, 2131951906);
                break;
            default:
                themeName = ResourceStrings.get(context, 2131951696);
        }

        return themeName;
    }

    /**
     * Same lookup as the int[] version but without fallback resources. A missing attribute yields
     * colour 0, which is fully transparent.
     */
    public static ArrayList<Integer> GetColorsForTheme(Context context, ArrayList<Integer> colors, int theme) {
        ArrayList<Integer> colorList = new ArrayList();
        int attr = GetThemeIdForTheme(theme);

        for(int i = 0; i < colors.size(); ++i) {
            TypedArray arr = context.obtainStyledAttributes(attr, new int[]{(Integer)colors.get(i)});
            colorList.add(arr.getColor(0, 0));
            arr.recycle();
        }

        return colorList;
    }

    /**
     * Dialog style for a theme index. It must stay aligned case by case with GetThemeIdForTheme
     * and GetThemeNameForTheme, since all three are keyed by the same index. Indices outside 1 to
     * 17, including 0, get the default style.
     */
    public static int GetDialogStyleIdForTheme(int theme) {
        int themeId;
        switch(theme) {
            case 1:
                themeId = 2132017625;
                break;
            case 2:
                themeId = 2132017634;
                break;
            case 3:
                themeId = 2132017635;
                break;
            case 4:
                themeId = 2132017626;
                break;
            case 5:
                themeId = 2132017627;
                break;
            case 6:
                themeId = 2132017622;
                break;
            case 7:
                themeId = 2132017623;
                break;
            case 8:
                themeId = 2132017628;
                break;
            case 9:
                themeId = 2132017629;
                break;
            case 10:
                themeId = 2132017638;
                break;
            case 11:
                themeId = 2132017639;
                break;
            case 12:
                themeId = 2132017636;
                break;
            case 13:
                themeId = 2132017637;
                break;
            case 14:
                themeId = 2132017632;
                break;
            case 15:
                themeId = 2132017633;
                break;
            case 16:
                themeId = 2132017630;
                break;
            case 17:
                themeId = 2132017631;
                break;
            default:
                themeId = 2132017624;
        }

        return themeId;
    }

    /**
     * Central mapping from theme index to style, used by applySelectedTheme and the colour
     * helpers. Example: the stored default index 0 hits the default branch, while night mode
     * through checkThemeIntoV yields index 1 and the case 1 style.
     */
    public static int GetThemeIdForTheme(int theme) {
        int themeId;
        switch(theme) {
            case 1:
                themeId = 2132017201;
                break;
            case 2:
                themeId = 2132017221;
                break;
            case 3:
                themeId = 2132017223;
                break;
            case 4:
                themeId = 2132017205;
                break;
            case 5:
                themeId = 2132017207;
                break;
            case 6:
                themeId = 2132017197;
                break;
            case 7:
                themeId = 2132017199;
                break;
            case 8:
                themeId = 2132017209;
                break;
            case 9:
                themeId = 2132017211;
                break;
            case 10:
                themeId = 2132017229;
                break;
            case 11:
                themeId = 2132017231;
                break;
            case 12:
                themeId = 2132017225;
                break;
            case 13:
                themeId = 2132017227;
                break;
            case 14:
                themeId = 2132017217;
                break;
            case 15:
                themeId = 2132017219;
                break;
            case 16:
                themeId = 2132017213;
                break;
            case 17:
                themeId = 2132017215;
                break;
            default:
                themeId = 2132017203;
        }

        return themeId;
    }

    /**
     * Picks one of two resource strings from the flag alone.
     */
    public static String GetPersonalizedAdString(Context context, boolean isPersonalizedAds) {
        String disclaimer;
        if (isPersonalizedAds) {
            disclaimer = ResourceStrings.get(context, 2131952556);
        } else {
            disclaimer = ResourceStrings.get(context, 2131952585);
        }

        return disclaimer;
    }

    /**
     * Returns a fresh array on each call, so callers may modify it. getConverterOrder requires
     * exactly five entries, matching this length.
     */
    public static int[] getConverterOrderDefault() {
        return new int[]{4, 2, 3, 1, 0};
    }

    /**
     * Parses the stored list of disabled converter indices. Pieces are split on the separator
     * resource and kept only if StringUtils.isNumeric accepts them, so empty pieces and negative
     * numbers are skipped. A missing preference gives an empty list.
     */
    public static ArrayList<Integer> getDisabledConverters(Context context) {
        ArrayList<Integer> disabledPrefsIndexes = new ArrayList();
        String respectivePositionOfConverters = PreferenceManager.getDefaultSharedPreferences(context).getString(ResourceStrings.get(context, 2131952096), null);
        if (respectivePositionOfConverters != null) {
            String[] convertersList = respectivePositionOfConverters.split(ResourceStrings.get(context, 2131951631));
            String[] entries = convertersList;
            int count = convertersList.length;

            for(int index = 0; index < count; ++index) {
                String rawConverterIndex = entries[index];
                if (StringUtils.isNumeric(rawConverterIndex)) {
                    disabledPrefsIndexes.add(Integer.parseInt(rawConverterIndex.trim()));
                }
            }
        }

        return disabledPrefsIndexes;
    }

    /**
     * Adds or removes convIndex in the stored disabled list, then writes the whole list back.
     * Disabling an index that is already present returns without writing. Enabling marks every
     * matching entry as -1, so duplicates are all removed. Example: with 3 and 1 stored, disabling
     * 4 gives 3, 1, 4. Enabling 3 afterwards gives -1, 1, 4, and only 1 and 4 are stored.
     */
    public static void setDisabledConverter(Context context, int convIndex, boolean isDisable) {
        ArrayList<Integer> disabledPrefsIndexes = new ArrayList();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String respectivePositionOfConverters = sharedPreferences.getString(ResourceStrings.get(context, 2131952096), Globals.emptyString);
        if (respectivePositionOfConverters != null) {
            String[] convertersList = respectivePositionOfConverters.split(ResourceStrings.get(context, 2131951631));
            String[] entries = convertersList;
            int count = convertersList.length;

            for(int index = 0; index < count; ++index) {
                String rawConverterIndex = entries[index];
                if (StringUtils.isNumeric(rawConverterIndex)) {
                    disabledPrefsIndexes.add(Integer.parseInt(rawConverterIndex.trim()));
                }
            }
        }

        // found only matters when enabling, because a match while disabling has already returned.
        boolean found = false;

        int c;
        for(int position = 0; position < disabledPrefsIndexes.size(); ++position) {
            c = (Integer)disabledPrefsIndexes.get(position);
            if (c == convIndex) {
                if (isDisable) {
                    return;
                }

                found = true;
                disabledPrefsIndexes.set(position, -1);
            }
        }

        if (!found && isDisable) {
            disabledPrefsIndexes.add(convIndex);
        }

        // Each kept index is followed by the separator, so the stored string ends with one.
        // String.split drops trailing empty pieces when the string is read back.
        StringBuilder rawConverterIndex = new StringBuilder();
        Iterator indexIterator = disabledPrefsIndexes.iterator();

        while(indexIterator.hasNext()) {
            c = (Integer)indexIterator.next();
            // entries marked -1 were re-enabled and are left out
            if (c > -1) {
                rawConverterIndex.append(c);
                rawConverterIndex.append(ResourceStrings.get(context, 2131951631));
            }
        }

        sharedPreferences.edit().putString(ResourceStrings.get(context, 2131952096), rawConverterIndex.toString()).apply();
    }

    /**
     * Shows a Snackbar on mainView coloured from the current theme. When undoStr is non-null, an
     * action is added that dismisses the bar before invoking callback, which may be null. Any
     * exception, such as Snackbar.make finding no suitable parent view, is caught and printed, so
     * a failure shows nothing.
     */
    public static void ShowSnackbarNotification(View mainView, String notification, int duration, String undoStr, final View.OnClickListener callback) {
        try {
            final Snackbar snackbar = Snackbar.make(mainView, notification, duration);
            if (undoStr != null) {
                snackbar.setAction(undoStr, (v) -> {
                    snackbar.dismiss();
                    if (callback != null) {
                        callback.onClick(v);
                    }

                });
            }

            ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
            // Background and text colours come from Globals.selectedTheme, with colour resources
            // as fallbacks for a theme that lacks either attribute.
            int[] snackbarColors = GetColorsForTheme(mainView.getContext(), new int[]{2130968918, android.R.attr.textColor}, new int[]{2131100195, 2131100253});
            if (snackbarColors.length == 2) {
                snackbar.getView().setBackgroundColor(snackbarColors[0]);
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(snackbarColors[1]);
            }

            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a Handler on the calling thread's Looper, so this must be called from a thread that
     * has one. The notify is posted and runs on that thread after the current message finishes. A
     * null adapter is ignored.
     */
    static void notifyDatasetChanged(final RecyclerView.Adapter adapter) {
        final Handler handler = new Handler();
        handler.post(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Same deferral as the other overload, but refreshes only the row at position.
     */
    static void notifyDatasetChanged(final RecyclerView.Adapter adapter, final int position) {
        final Handler handler = new Handler();
        handler.post(() -> {
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }

        });
    }

    /**
     * Builds a content Uri through FileProvider. Its authority is the package name plus two
     * resource strings, and it must match the provider declared for the app. If that throws, for
     * example for a file outside the configured roots, a plain file Uri is returned instead. The
     * result is null only if both attempts fail.
     */
    public static Uri GetUriForFile(Context context, File file) {
        Uri fileUri = null;

        try {
            fileUri = FileProvider.getUriForFile(context, "com.raltalin.music" + ResourceStrings.get(context, 2131951899) + ResourceStrings.get(context, 2131952325), file);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                fileUri = Uri.fromFile(file);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return fileUri;
    }

    /**
     * On API 23 and later, ORs FLAG_IMMUTABLE into the given flags. Earlier versions get the flags
     * back unchanged.
     */
    static int getPendingIntentFlag(int flags) {
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }

    /**
     * Builds the shared status drawables stored in Globals. The corner radii are four x/y pairs
     * for top-left, top-right, bottom-right and bottom-left, so only the top corners are rounded,
     * by 2 pixels.
     */
    private void initStatusDrawables() {
        GradientDrawable backdraft = new GradientDrawable();
        backdraft.setShape(GradientDrawable.RECTANGLE);
        backdraft.setCornerRadii(new float[]{2.0F, 2.0F, 2.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        backdraft.setColor(Color.argb(255, 224, 224, 224));
        Globals.backgroundDrawable = backdraft;
        GradientDrawable error = new GradientDrawable();
        error.setShape(GradientDrawable.RECTANGLE);
        error.setCornerRadii(new float[]{2.0F, 2.0F, 2.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        error.setColor(Color.argb(255, 239, 83, 80));
        Globals.errorDrawable = error;
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.RECTANGLE);
        placeholder.setCornerRadii(new float[]{2.0F, 2.0F, 2.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        placeholder.setColor(Color.argb(255, 102, 187, 106));
        Globals.placeholderDrawable = placeholder;
        GradientDrawable yellow = new GradientDrawable();
        yellow.setShape(GradientDrawable.RECTANGLE);
        yellow.setCornerRadii(new float[]{2.0F, 2.0F, 2.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        yellow.setColor(Color.argb(255, 255, 196, 0));
        // Colour 0 makes this frame fully transparent.
        GradientDrawable transparent = new GradientDrawable();
        transparent.setShape(GradientDrawable.RECTANGLE);
        transparent.setCornerRadii(new float[]{2.0F, 2.0F, 2.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        transparent.setColor(0);
        // blinks between yellow and transparent
        Globals.loadingAnimation = new AnimationDrawable();
        // Each frame lasts 200 ms, giving a 400 ms blink cycle. AnimationDrawable repeats by
        // default once started.
        Globals.loadingAnimation.addFrame(yellow, 200);
        Globals.loadingAnimation.addFrame(transparent, 200);
    }

    /**
     * Stores the downloads path. getPathForDownloads computes a default only when this value is
     * empty or absent.
     */
    public static void setPathForDownloads(Context context, String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ResourceStrings.get(context, 2131952494), path).apply();
    }

    // returns {path, 1} for shared storage or {path, 0} for app-internal / no writable storage
    public static Object[] getWritablePath(Context context) {
        // Probes, in order, the external storage root, the public Downloads folder and the app's
        // files directory, and returns the first that passes isPathWritable. Each probe may create
        // directories and writes then deletes a test file, so repeated calls have file system side
        // effects. If none is writable, the path is Globals.emptyString with flag 0.
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        Object[] returnArray1 = new Object[]{externalStorage, 1};
        if (isPathWritable(context, externalStorage)) {
            return returnArray1;
        } else {
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            Object[] returnArray2 = new Object[]{downloadsPath, 1};
            if (isPathWritable(context, downloadsPath)) {
                return returnArray2;
            } else {
                String filesPath = context.getFilesDir().getAbsolutePath();
                Object[] returnArray3 = new Object[]{filesPath, 0};
                return isPathWritable(context, filesPath) ? returnArray3 : new Object[]{Globals.emptyString, 0};
            }
        }
    }

    /**
     * A non-empty stored path wins. Otherwise the path is rebuilt from getWritablePath on each
     * call and is not saved.
     */
    public static String getPathForYT3AppConfig(Context context) {
        String YT3AppConfigPath = PreferenceManager.getDefaultSharedPreferences(context).getString(ResourceStrings.get(context, 2131952584), null);
        if (StringUtils.isEmpty(YT3AppConfigPath)) {
            YT3AppConfigPath = getWritablePath(context)[0] + ResourceStrings.get(context, 2131952119) + ResourceStrings.get(context, 2131951836);
        }

        return YT3AppConfigPath;
    }

    /**
     * Recomputed from getWritablePath on each call, so the result changes if a different candidate
     * becomes writable.
     */
    public static String getPathForDownloadYT3App(Context context) {
        return getWritablePath(context)[0] + ResourceStrings.get(context, 2131952119) + ResourceStrings.get(context, 2131952366);
    }

    /**
     * When no path is stored, picks a location through getWritablePath and saves it. It also
     * records whether the result fell back to the internal files directory. That boolean is set to
     * true for flag 0 and removed otherwise, so an earlier true does not survive a new
     * non-internal default.
     */
    public static String getPathForDownloads(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String downloadsPath = prefs.getString(ResourceStrings.get(context, 2131952494), null);
        if (StringUtils.isEmpty(downloadsPath)) {
            Object[] returnArray = getWritablePath(context);
            downloadsPath = returnArray[0] + ResourceStrings.get(context, 2131952119) + ResourceStrings.get(context, 2131951685);
            prefs.edit().putString(ResourceStrings.get(context, 2131952494), downloadsPath).apply();
            Object internalPath = returnArray[1];
            // The type is checked because the array is Object[]. Flag 0 also covers the case where
            // no path was writable at all.
            if (internalPath instanceof Integer && internalPath.equals(0)) {
                prefs.edit().putBoolean(ResourceStrings.get(context, 2131952247), true).apply();
            } else {
                prefs.edit().remove(ResourceStrings.get(context, 2131952247)).apply();
            }
        }

        return downloadsPath;
    }

    public static void setOptionHDGeneral(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ResourceStrings.get(context, 2131951982), val).apply();
    }

    public static boolean getOptionHDMobileData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, 2131952292), false);
    }

    public static void setOptionHDMobileData(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ResourceStrings.get(context, 2131952292), val).apply();
    }

    /**
     * Returns true only after a one-byte test file was written and deleted. Paths starting with
     * the resource prefix are treated as document tree Uris. All other paths are plain file paths,
     * created with mkdirs first so that a missing directory can still pass. Any exception, such as
     * a SecurityException or IOException, yields false.
     */
    static boolean isPathWritable(Context context, String filePath) {
        try {
            if (filePath.startsWith(ResourceStrings.get(context, 2131951782))) {
                // document tree uri: probe by creating and deleting a test file
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(filePath));
                if (pickedDir != null) {
                    DocumentFile testClip = pickedDir.createFile(ResourceStrings.get(context, 2131951756), ResourceStrings.get(context, 2131952206));
                    if (testClip != null) {
                        OutputStream fos = context.getContentResolver().openOutputStream(testClip.getUri());
                        if (fos != null) {
                            fos.write(40);
                            fos.flush();
                            fos.close();
                            testClip.delete();
                            return true;
                        }
                    }
                }
            } else {
                // The mkdirs result is ignored. The isDirectory, canRead and canWrite checks below
                // decide instead.
                File checkFile = new File(filePath);
                checkFile.mkdirs();
                if (checkFile.isDirectory() && checkFile.canRead() && checkFile.canWrite()) {
                    checkFile = new File(filePath + ResourceStrings.get(context, 2131952119) + ResourceStrings.get(context, 2131952206));
                    FileOutputStream fos = new FileOutputStream(checkFile);
                    fos.write(40);
                    fos.flush();
                    fos.close();
                    checkFile.delete();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Plain string prefix test against filesDir. A sibling folder whose name begins with the same
     * text also matches, because no path separator is checked.
     */
    public static boolean isPathInternal(Context context, String filePath) {
        return filePath.startsWith(context.getFilesDir().getAbsolutePath());
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating. Example: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.0, so 5 pixels.
     */
    public static int GetDPtoPixel(Context context, int startdp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)((float)startdp * scale + 0.5F);
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getOptionAddID3Tags(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, 2131952451), true);
    }

    public static void setOptionAddID3Tags(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ResourceStrings.get(context, 2131952451), val).apply();
    }

    /**
     * Defaults to true, while the mobile-data variant defaults to false.
     */
    public static boolean getOptionHDGeneral(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, 2131951982), true);
    }

    /**
     * Works only for an Activity with a focused view, because that view's window token is needed.
     * Flag 2 is HIDE_NOT_ALWAYS. Other contexts are ignored.
     */
    static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity)context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
                }
            }
        }

    }

    /**
     * Rounds elapsed milliseconds to whole seconds. Example: 2500 ms ago gives 2.5, which
     * Math.round turns into 3. A time in the future gives a negative result. The float conversion
     * loses precision for very large differences.
     */
    public static int secondsSince(long time) {
        return Math.round((float)(System.currentTimeMillis() - time) / 1000.0F);
    }

    /**
     * True on API 30 and above.
     */
    static boolean isScopedStorageForced() {
        return Build.VERSION.SDK_INT > 29;
    }

    /**
     * On API 30 and above, queries the external_primary volume explicitly. Below that, uses the
     * older EXTERNAL_CONTENT_URI constants.
     */
    static Uri getMediastoreCollection(boolean audioOnly) {
        if (Build.VERSION.SDK_INT > 29) {
            return audioOnly ? MediaStore.Audio.Media.getContentUri("external_primary") : MediaStore.Video.Media.getContentUri("external_primary");
        } else {
            return audioOnly ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Writes every pending link from PathsDatabaseHelper into a JSON object holding one array.
     * Each element carries id, title, audio path and video path under resource keys. With a null
     * uri, the target is the config file from getPathForYT3AppConfig, created if missing and then
     * overwritten. Otherwise the target is the content Uri. Returns false on any exception or when
     * the Uri's stream cannot be opened.
     */
    static boolean createBackupFile(Context context, Uri uri) {
        try {
            File YT3AppBackupFile = new File(getPathForYT3AppConfig(context));
            if (uri == null && !YT3AppBackupFile.exists()) {
                YT3AppBackupFile.createNewFile();
            }

            JSONObject YT3AppBackup = new JSONObject();
            JSONArray IDsAndPaths = new JSONArray();
            Iterator pendingIterator = PathsDatabaseHelper.getInstance(context).getPendingLinks().iterator();

            while(pendingIterator.hasNext()) {
                MediaItem pendingMedia = (MediaItem)pendingIterator.next();
                JSONObject YT3AppTriplet = new JSONObject();
                YT3AppTriplet.put(ResourceStrings.get(context, 2131952321), pendingMedia.id);
                YT3AppTriplet.put(ResourceStrings.get(context, 2131951777), pendingMedia.title);
                YT3AppTriplet.put(ResourceStrings.get(context, 2131951626), pendingMedia.filePath);
                YT3AppTriplet.put(ResourceStrings.get(context, 2131952280), pendingMedia.filePathVideo);
                IDsAndPaths.put(YT3AppTriplet);
            }

            YT3AppBackup.put(ResourceStrings.get(context, 2131952252), IDsAndPaths);
            // The output stream is opened only after all entries are collected, so a failure while
            // reading the database leaves the existing file untouched.
            OutputStream os;
            if (uri == null) {
                os = new FileOutputStream(YT3AppBackupFile, false);
            } else {
                os = context.getContentResolver().openOutputStream(uri);
            }

            if (os != null) {
                os.write(YT3AppBackup.toString().getBytes(ResourceStrings.get(context, 2131952322)));
                os.flush();
                os.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads a backup in the format createBackupFile writes. Each entry is saved as an audio path,
     * or as a video path when the audio path is missing or empty. With a null uri it reads the
     * config file and fails if that file is absent. With a uri it fails if the document does not
     * exist. Returns false on any parse or IO problem, and it also catches Error.
     */
    static boolean restoreFromBackupFile(Context context, Uri uri) {
        File YT3AppBackupFile = new File(getPathForYT3AppConfig(context));
        DocumentFile YT3AppBackupFileAsUri = null;
        if (uri != null) {
            YT3AppBackupFileAsUri = DocumentFile.fromSingleUri(context, uri);
        }

        if (uri == null) {
            if (!YT3AppBackupFile.exists()) {
                return false;
            }
        } else if (YT3AppBackupFileAsUri != null && !YT3AppBackupFileAsUri.exists()) {
            return false;
        }

        try {
            InputStream is;
            // If a uri was given but DocumentFile.fromSingleUri returned null, reading falls back
            // to the local config file.
            if (YT3AppBackupFileAsUri == null) {
                is = new FileInputStream(YT3AppBackupFile);
            } else {
                is = context.getContentResolver().openInputStream(uri);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder jsonInString = new StringBuilder();

            String line;
            // Lines are joined without separators, which JSON parsing does not need.
            while((line = reader.readLine()) != null) {
                jsonInString.append(line);
            }

            reader.close();
            if (is != null) {
                is.close();
            }

            JSONObject YT3AppBackup = new JSONObject(jsonInString.toString());
            JSONArray IDsAndPaths = YT3AppBackup.getJSONArray(ResourceStrings.get(context, 2131952252));
            int successfullyAdded = 0;

            for(int i = 0; i < IDsAndPaths.length(); ++i) {
                JSONObject YT3AppTriplet = (JSONObject)IDsAndPaths.get(i);
                if (YT3AppTriplet.has(ResourceStrings.get(context, 2131951626)) && !YT3AppTriplet.getString(ResourceStrings.get(context, 2131951626)).equals(Globals.emptyString)) {
                    String filePath = YT3AppTriplet.getString(ResourceStrings.get(context, 2131951626));
                    PathsDatabaseHelper.getInstance(context).saveAudioPath(YT3AppTriplet.getString(ResourceStrings.get(context, 2131952321)), filePath, YT3AppTriplet.getString(ResourceStrings.get(context, 2131951777)));
                } else if (YT3AppTriplet.has(ResourceStrings.get(context, 2131952280)) && !YT3AppTriplet.getString(ResourceStrings.get(context, 2131952280)).equals(Globals.emptyString)) {
                    String filePath = YT3AppTriplet.getString(ResourceStrings.get(context, 2131952280));
                    PathsDatabaseHelper.getInstance(context).saveVideoPath(YT3AppTriplet.getString(ResourceStrings.get(context, 2131952321)), filePath, YT3AppTriplet.getString(ResourceStrings.get(context, 2131951777)));
                }

                // Counted for every element, including ones that had neither path.
                ++successfullyAdded;
            }

            if (successfullyAdded > 0) {
                // The same resource string is used as the config file name in
                // getPathForYT3AppConfig and as this boolean's preference key.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ResourceStrings.get(context, 2131951836), true).apply();
            }

            // Toast.makeText needs a thread with a Looper. The toast appears even when the array
            // was empty.
            Toast.makeText(context, ResourceStrings.get(context, 2131951967), Toast.LENGTH_SHORT).show();
        } catch (Error | Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE.
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & 2) != 0;
    }

    /**
     * True only when ads are enabled and the platform reports a monkey test run.
     */
    public static boolean isMonkey() {
        return Globals.showAds && ActivityManager.isUserAMonkey();
    }

    /**
     * Accepts the installer only if its package name equals one of two resource strings. A null
     * installer name returns false.
     */
    static boolean verifyInstallerIdGooglePlay(Context context) {
        List<String> validInstallers = new ArrayList(Arrays.asList(ResourceStrings.get(context, 2131951676), ResourceStrings.get(context, 2131951844)));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * On API 28 and later, reads signers through signingInfo; earlier versions use the signatures
     * field. Both branches return the last entry of the array. Only NameNotFoundException is
     * caught, and it yields null.
     */
    public static Signature getSignature(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
                return signatures[signatures.length - 1];
            } else {
                Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                return signatures[signatures.length - 1];
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a search key from a title. It lower-cases with the English locale when asAscii is
     * set, otherwise with the default locale. It then cuts everything from the first occurrence of
     * each of two marker strings and replaces two fixed two-part tokens with Globals.spaceString.
     * Next, every run of non-word characters becomes that string, and one more token is replaced.
     * Cutting happens first, so the markers are matched against the lower-cased original text.
     * Needs onCreate to have set the app context.
     */
    public static String normaliseTitleForSearch(String artistTitle, boolean isUrlEnc, boolean asAscii) {
        String normalised;
        if (asAscii) {
            normalised = artistTitle.toLowerCase(Locale.ENGLISH);
        } else {
            normalised = artistTitle.toLowerCase();
        }

        if (normalised.contains(ResourceStrings.get(getAppContext(), 2131952277))) {
            normalised = normalised.substring(0, normalised.indexOf(ResourceStrings.get(getAppContext(), 2131952277)));
        }

        if (normalised.contains(ResourceStrings.get(getAppContext(), 2131951761))) {
            normalised = normalised.substring(0, normalised.indexOf(ResourceStrings.get(getAppContext(), 2131951761)));
        }

        normalised = normalised.replace(ResourceStrings.get(getAppContext(), 2131951940) + ResourceStrings.get(getAppContext(), 2131951899), Globals.spaceString);
        normalised = normalised.replace(ResourceStrings.get(getAppContext(), 2131952217) + ResourceStrings.get(getAppContext(), 2131951899), Globals.spaceString);
        // In Java, \W without UNICODE_CHARACTER_CLASS treats every character outside ASCII
        // letters, digits and underscore as non-word, so accented and non-Latin letters are
        // replaced too.
        normalised = normalised.replaceAll("\\W+", Globals.spaceString);
        normalised = normalised.replace(ResourceStrings.get(getAppContext(), 2131951775), Globals.spaceString);
        String urlEnc = normalised;

        try {
            if (isUrlEnc) {
                // URL-encodes with the charset named by a resource string. If that charset is
                // unsupported, the un-encoded text is returned.
                urlEnc = URLEncoder.encode(normalised, ResourceStrings.get(getAppContext(), 2131952322));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return urlEnc;
    }

    /**
     * Always lower-cases with the English locale. In Java, \p{Punct} and \p{Blank} are ASCII POSIX
     * classes, so only ASCII punctuation is replaced, and only runs of spaces and tabs are
     * collapsed.
     */
    public static String normaliseTitleForPureChars(String artistTitle) {
        String normalised = artistTitle.toLowerCase(Locale.ENGLISH);
        normalised = normalised.replaceAll("\\p{Punct}", Globals.spaceString);
        normalised = normalised.replaceAll("\\p{Blank}+", Globals.spaceString);
        return normalised;
    }

    // the prefix is "<![" assembled from single characters in preloadAllVariables
    public static String stripCDATA(String txt) {
        // Needs Globals.pendingTitle, pendingArtist and currentUrl to have been set by
        // preloadAllVariables. On a match it drops the first nine and the last three characters,
        // so a matching string shorter than twelve characters makes substring throw.
        if (txt.startsWith(Globals.pendingTitle + Globals.pendingArtist + Globals.currentUrl)) {
            txt = txt.substring(9, txt.length() - 3);
        }

        return txt;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the converter order as integers joined by the separator resource. A missing value, a
     * count other than five, or a piece that is not an integer resets the stored order to 4, 2, 3,
     * 1, 0 and returns that default. Values are not range-checked, so duplicates or out-of-range
     * numbers pass if there are exactly five of them.
     */
    public static int[] getConverterOrder(Context context) {
        int[] selectedOrder = null;

        try {
            String rawOrder = PreferenceManager.getDefaultSharedPreferences(context).getString(ResourceStrings.get(context, 2131952164), null);
            if (rawOrder != null) {
                String[] splitOrder = rawOrder.split(ResourceStrings.get(context, 2131951631));
                selectedOrder = new int[splitOrder.length];

                for(int i = 0; i < splitOrder.length; ++i) {
                    selectedOrder[i] = Integer.parseInt(splitOrder[i].trim());
                }

                if (selectedOrder.length != 5) {
                    SetConverterOrderToDefaults(context);
                    selectedOrder = getConverterOrderDefault();
                }
            } else {
                SetConverterOrderToDefaults(context);
                selectedOrder = getConverterOrderDefault();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            SetConverterOrderToDefaults(context);
            selectedOrder = getConverterOrderDefault();
        }

        return selectedOrder;
    }

    public static void SetConverterOrderToDefaults(Context context) {
        SaveCurrentConverterOrder(context, getConverterOrderDefault());
    }

    public static void SaveCurrentConverterOrder(Context context, int[] order) {
        // Arrays.toString gives text such as [4, 2, 3, 1, 0]. The replace removes occurrences of
        // Globals.spaceString.
        String ca = Arrays.toString(order).replace(Globals.spaceString, Globals.emptyString);
        // Drops the opening and closing bracket that Arrays.toString adds.
        String ca2 = ca.substring(1, ca.length() - 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ResourceStrings.get(context, 2131952164), ca2).apply();
    }

    /**
     * Only persists the index. It neither changes Globals.selectedTheme nor applies the theme, so
     * applySelectedTheme must follow for the change to take effect.
     */
    public static void SaveThemeToPref(Context context, int theme, boolean saveToPref) {
        if (saveToPref) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(ResourceStrings.get(context, 2131952492), theme).apply();
        }

    }

    /**
     * The pressed state (16842919, android.R.attr.state_pressed) shows colorPressed, and every
     * other state shows transparent colour 0. The empty state array must be added last because
     * StateListDrawable uses the first matching entry. setAlpha(30) makes the whole drawable about
     * 12 percent opaque.
     */
    public static StateListDrawable CreateStateListDrawable(int colorPressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setExitFadeDuration(300);
        stateListDrawable.setEnterFadeDuration(100);
        stateListDrawable.setAlpha(30);
        stateListDrawable.addState(new int[]{16842919}, new ColorDrawable(colorPressed));
        stateListDrawable.addState(new int[0], new ColorDrawable(0));
        return stateListDrawable;
    }

    /**
     * Stacks two rounded layers in the colours of theme themePos. The bottom layer is a full
     * background in the first colour. The top is a ClipDrawable of the second colour, clipped
     * horizontally from the start edge, since gravity 8388611 is START. A ClipDrawable starts at
     * level 0 and shows nothing until setLevel is called. Levels run up to 10000, so 5000 reveals
     * half the width.
     */
    public static Drawable createDrawable(Context context, int themePos) {
        int[] orgLayoutColors = GetColorsForTheme(context, new int[]{2130969011, 2130969012}, new int[]{2131100249, 2131100251}, themePos);
        int color1 = orgLayoutColors[0];

        int color2 = orgLayoutColors[1];
        GradientDrawable allFGDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color1});
        allFGDrawable.setCornerRadius(8.0F);
        GradientDrawable coverDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color2});
        coverDrawable.setCornerRadius(8.0F);
        Drawable[] layersFG = new Drawable[]{allFGDrawable, new ClipDrawable(coverDrawable, 8388611, 1)};
        return new LayerDrawable(layersFG);
    }

    /**
     * Resets Globals.candidateTitles to seven resource strings on each call. If a saved string set
     * exists, the saved entries come first, in the set's iteration order, followed by the seven
     * defaults, and duplicates between the two are kept. Example: two saved keys give a
     * nine-element array.
     */
    public static void LoadSearchApiKeys(Context context) {
        Globals.candidateTitles = new String[]{ResourceStrings.get(context, 2131952045), ResourceStrings.get(context, 2131952111), ResourceStrings.get(context, 2131951800), ResourceStrings.get(context, 2131952087), ResourceStrings.get(context, 2131952328), ResourceStrings.get(context, 2131952227), ResourceStrings.get(context, 2131951697)};
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> savedAPIKeys = sharedPrefs.getStringSet(ResourceStrings.get(context, 2131952473), null);
        if (savedAPIKeys != null) {
            // saved keys first, built-in keys after them
            String[] moreKeys = new String[Globals.candidateTitles.length + savedAPIKeys.size()];
            int i = 0;
            String[] savedKeys = (String[])savedAPIKeys.toArray(new String[0]);
            int count = savedKeys.length;

            int index;
            String moreKey;
            for(index = 0; index < count; ++index) {
                moreKey = savedKeys[index];
                moreKeys[i] = moreKey;
                ++i;
            }

            String[] defaultKeys = Globals.candidateTitles;
            count = defaultKeys.length;

            for(index = 0; index < count; ++index) {
                moreKey = defaultKeys[index];
                moreKeys[i] = moreKey;
                ++i;
            }

            Globals.candidateTitles = (String[])moreKeys.clone();
        }

    }

    /**
     * Window flag 128 is FLAG_KEEP_SCREEN_ON. It is set for video and cleared otherwise. A null
     * activity is ignored.
     */
    public static void toggleKeepScreenOn(Activity context, boolean isVideo) {
        if (context != null) {
            if (isVideo) {
                context.getWindow().addFlags(128);
            } else {
                context.getWindow().clearFlags(128);
            }
        }

    }

    /**
     * MultiDex.install must run here, before onCreate and before any class from a secondary dex is
     * loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Runs only on API 26 and later, where notification channels exist. The channel has low
     * importance and no badge, and lock-screen visibility 1 is VISIBILITY_PUBLIC. The channel id
     * comes from a resource string and must match the id used when posting notifications.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ResourceStrings.get(this, 2131952453);
            String description = ResourceStrings.get(this, 2131951713);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(ResourceStrings.get(this, 2131951730), name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(1);
            NotificationManager notificationManager = ((NotificationManager)getSystemService(NotificationManager.class));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * Captures the application context first so that static helpers can use getAppContext. It then
     * sets up WebView, the OkDownload singleton and the theme.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // On API 28 and later, each process that uses WebView needs its own data
                // directory. Any process whose name differs from the package name therefore gets
                // its process name as a suffix.
                if (!this.getPackageName().equals(Application.getProcessName())) {
                    WebView.setDataDirectorySuffix(Application.getProcessName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Installs one OkDownload instance for the process, built with the application context.
        OkDownload.setSingletonInstance((new OkDownload.Builder(getAppContext())).build());
        applySelectedTheme(this);
    }

    /**
     * Loads cached settings and shared objects into Globals. The four single-character strings set
     * first are the pieces stripCDATA matches against. Many boolean flags are read with their own
     * defaults, while retryDelayMs and sampleSize keep their current values when no preference is
     * stored. The theme and the search key list are refreshed last.
     */
    public void preloadAllVariables() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Globals.pendingTitle = String.valueOf('<');
        Globals.pendingArtist = String.valueOf('!');
        Globals.currentUrl = String.valueOf('[');
        Globals.currentLanguage = String.valueOf('>');
        Globals.customTypeface = Typeface.createFromAsset(this.getAssets(), ResourceStrings.get(this, 2131951652));
        Globals.lastQuery = ResourceStrings.get(this, 2131952073);
        this.initStatusDrawables();
        Globals.hasLyrics = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952346), false);
        Globals.isHighlighted = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952071), true);
        Globals.isOffline = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131951886), false);
        Globals.isExpanded = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952541), false);
        Globals.isSaved = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952004), false);
        Globals.isFavourite = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952191), false);
        Globals.showAds = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952384), true);
        Globals.wasRestarted = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131951790), false);
        Globals.autoPlay = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131951726), true);
        Globals.retryDelayMs = sharedPrefs.getInt(ResourceStrings.get(this, 2131952378), Globals.retryDelayMs);
        Globals.sampleSize = sharedPrefs.getInt(ResourceStrings.get(this, 2131951803), Globals.sampleSize);

        try {
            // candidateArtists becomes null when the key is absent and the split array when it is
            // present. An exception leaves the previous value in place.
            if (sharedPrefs.contains(ResourceStrings.get(this, 2131951998))) {
                String candidateArtistsString = sharedPrefs.getString(ResourceStrings.get(this, 2131951998), Globals.emptyString);
                if (candidateArtistsString != null) {
                    Globals.candidateArtists = candidateArtistsString.split(ResourceStrings.get(this, 2131951631));
                }
            } else {
                Globals.candidateArtists = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refreshes Globals.selectedTheme from preferences, as applySelectedTheme does in
        // onCreate, but without calling setTheme.
        checkThemeIntoV(this);
        Globals.isSearching = sharedPrefs.getBoolean(ResourceStrings.get(this, 2131952375), false);
        LoadSearchApiKeys(this);
    }

}
