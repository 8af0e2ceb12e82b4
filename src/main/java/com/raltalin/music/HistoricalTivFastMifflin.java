/*
 * Runs as the app's Application: at startup it stores the application context for the static
 * helpers, gives each non-main process its own WebView data directory, installs the OkDownload
 * singleton and applies the current theme to itself. Most of the class is static helpers that
 * share state through the default SharedPreferences and the static fields of
 * LikelyMedievalLudwigResponsesMuziek. loadSettings fills those fields from preferences, and the
 * theme, drawable and text helpers read them later. Storage locations are found by a write probe
 * over a fixed list of candidate directories, and backups move the cached item list to and from a
 * JSON document. Helpers that call getAppContext, such as cleanTitle, work only after onCreate has
 * stored the context, and stripHtmlWrapper and the status drawables depend on loadSettings having
 * run.
 */
package com.raltalin.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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

import com.applovin.sdk.R;
import com.google.android.material.snackbar.Snackbar;
import com.liulishuo.okdownload.OkDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an Application subclass, one instance exists per process, and the static fields below are per
 * process as well.
 */
public class HistoricalTivFastMifflin extends MultiDexApplication {

    /**
     * Assigned only in onCreate from getApplicationContext; until then getAppContext returns null.
     */
    private static Context appContext;

    static String currentTag;

    /**
     * Parses the saved-id preference into integers in stored order, returning an empty list when
     * nothing is stored. Each token that passes the StringUtils.g check is trimmed and parsed, so
     * a token that is not a plain integer makes Integer.parseInt throw NumberFormatException out
     * of this method. String.split drops trailing empty strings, so the separator that
     * toggleSavedId writes after the last id yields no extra token.
     */
    public static ArrayList<Integer> getSavedIds(Context context)
    {
        ArrayList<Integer> arrayList = new ArrayList<>();

        String stringValue = PreferenceManager.getDefaultSharedPreferences(context).getString(IndexReadingChironNiecks.getString(context, 2131952471), null);

        // Only when ids were saved
        if (stringValue != null)
        {
            // Then split it to single ids strings
            String[] stringArray = stringValue.split(IndexReadingChironNiecks.getString(context, 2131951698));

            // Then loop over string ids
            for (String text : stringArray)
            {
                if (StringUtils.g(text)) {
                    // Add each int id from string
                    arrayList.add(Integer.parseInt(text.trim()));
                }
            }
        }

        return arrayList;
    }

    /**
     * Get content URI for audio or video, using the primary external volume on newer versions
     * @param isAudio {@link Boolean} - Whether audio only
     * @return {@link Uri} - {@link MediaStore} content URI
     */
    static Uri getMediaUri(boolean isAudio) {
        // isAndroidQOrLater is true only above Q, so on Q itself the legacy EXTERNAL_CONTENT_URI
        // constants are returned; from the next release on, the URI for the primary external
        // volume is used.
        if (isAndroidQOrLater())
            return isAudio ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            return isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * The three display flags read boolean preferences with defaults of true, true and false, so
     * with nothing stored hints and thumbnails are on and compact mode is off.
     */
    public static boolean isShowHintsEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IndexReadingChironNiecks.getString(context, 2131951729), true);
    }
    public static boolean isShowThumbnails(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IndexReadingChironNiecks.getString(context, 2131952286), true);
    }
    public static boolean isCompactModeEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IndexReadingChironNiecks.getString(context, 2131952438), false);
    }


    /**
     * Rebuilt on every call and never stored. Each call reruns findWritableStorageDir, which may
     * create directories and write and delete a probe file, so the result can change when
     * writability changes. The parts are the chosen root, the separator string and a folder-name
     * string.
     */
    public static String getStoragePath(Context context)
    {
        // Construct the base path
        return HistoricalTivFastMifflin.findWritableStorageDir(context)[0]
                + IndexReadingChironNiecks.getString(context, 2131951968)
                + IndexReadingChironNiecks.getString(context, 2131952057);
    }

    /**
     * Returns the stored storage path as is unless the StringUtils.d test holds for it. In that
     * case a path is derived from findWritableStorageDir, saved under the same key, and the
     * internal-storage flag is set or removed to match the root it came from. Later calls return
     * the saved string without probing again, until saveStoragePath replaces it.
     */
    public static String getOrCreateStoragePath(Context context)
    {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String storagePath =
                sharedPreferences.getString(IndexReadingChironNiecks.getString(context, 2131952464), null);

        if (StringUtils.d(storagePath))
        {
            Object[] storageInfo = HistoricalTivFastMifflin.findWritableStorageDir(context);

            // Construct the base path
            storagePath =
                    storageInfo[0]
                            + IndexReadingChironNiecks.getString(context, 2131951968)
                            + IndexReadingChironNiecks.getString(context, 2131952079);

            // Save the built storage path
            sharedPreferences.edit().putString(IndexReadingChironNiecks.getString(context, 2131952464),
                    storagePath)
                    .apply();

            // If internal storage is used
            if (storageInfo[1] instanceof Integer && storageInfo[1].equals(0))
            {
                // Reached when findWritableStorageDir reported flag 0, which happens for the app
                // files directory and also for its last-resort fallback, so both are marked as
                // internal.
                sharedPreferences.edit().putBoolean(IndexReadingChironNiecks.getString(context, 2131952006),
                        true).apply();
            }
            else
            {
                // The key is removed rather than set to false, so for external roots readers get
                // whatever default they pass.
                sharedPreferences.edit().remove(IndexReadingChironNiecks.getString(context, 2131952006))
                        .apply();
            }
        }

        return storagePath;
    }

    /**
     * Unlike getOrCreateStoragePath, a derived path is returned but not saved, so every call
     * without a stored value reruns the writability probe. The file-name part comes from string
     * resource 2131952405, which importBackup also uses as a boolean preference key.
     */
    public static String getBackupFilePath(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String backupFilePath = sharedPreferences.getString(IndexReadingChironNiecks.getString(context, 2131952211), null);

        // If no backup file path is found, construct one
        if (StringUtils.d(backupFilePath))
        {
            // Construct the base path
            backupFilePath = HistoricalTivFastMifflin.findWritableStorageDir(context)[0]
                    + IndexReadingChironNiecks.getString(context, 2131951968)
                    + IndexReadingChironNiecks.getString(context, 2131952405);
        }

        return backupFilePath;
    }

    /**
     * On API 23 and later the PendingIntent.FLAG_IMMUTABLE bit is ORed into the given value; on
     * earlier versions the value comes back unchanged. Existing bits are kept either way.
     */
    static int addTranslucentNavigationFlag(int layoutFlags)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            layoutFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return layoutFlags;
    }

    /**
     * Returns a two-element array. Index 0 is the chosen path as a String, and index 1 is an
     * Integer: 1 for the external root or the public Downloads directory, 0 for the app files
     * directory or the final fallback. Candidates are tried in that order and the first one
     * isWritableDir accepts wins, so probing may leave directories in each candidate visited.
     */
    public static Object[] findWritableStorageDir(Context context)
    {
        // Try external storage first
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (isWritableDir(context, path))
        {
            return new Object[] {path, 1};
        }

        // Then the public downloads directory
        path =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        if (isWritableDir(context, path))
        {
            return new Object[] {path, 1};
        }


        // Otherwise use internal directory
        path = context.getFilesDir().getAbsolutePath();

        // Even the files directory is probed; if its write fails, control reaches the fallback
        // below, which carries the same 0 flag.
        if (isWritableDir(context, path)) {
            return new Object[] {path, 0}; // 0 indicates internal storage
        }

        // Nothing is writable, fall back to an empty path
        return new Object[] {LikelyMedievalLudwigResponsesMuziek.emptyText, 0};
    }

    /**
     * Does nothing unless the context is an Activity with a focused view, whose window token
     * identifies the window whose soft keyboard is hidden. HIDE_NOT_ALWAYS leaves up a keyboard
     * the user opened explicitly.
     */
    static void hideKeyboard(Context context)
    {
        if (context instanceof Activity) {
            // Only when a view has focus
            View currentFocusedView = ((Activity) context).getCurrentFocus();

            if (currentFocusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (null != inputManager) {
                    inputManager.hideSoftInputFromWindow(
                            currentFocusedView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS
                    );
                }
            }
        }
    }

    /**
     * Builds the shared status drawables
     */
    private void initDrawables() {

        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // These arrays round only the two top corners, with radius 2 px, and keep the bottom
        // corners square; all five shapes share the radii and differ only in fill color.
        GradientDrawable defaultArtworkD = new GradientDrawable();
        defaultArtworkD.setShape(GradientDrawable.RECTANGLE);
        defaultArtworkD.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        defaultArtworkD.setColor(Color.argb(255, 224, 224, 224));

        LikelyMedievalLudwigResponsesMuziek.defaultArtwork = defaultArtworkD;

        GradientDrawable pauseDrawableD = new GradientDrawable();
        pauseDrawableD.setShape(GradientDrawable.RECTANGLE);
        pauseDrawableD.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        pauseDrawableD.setColor(Color.argb(255, 239, 83, 80));

        LikelyMedievalLudwigResponsesMuziek.pauseDrawable = pauseDrawableD;

        GradientDrawable playDrawableD = new GradientDrawable();
        playDrawableD.setShape(GradientDrawable.RECTANGLE);
        playDrawableD.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        playDrawableD.setColor(Color.argb(255, 102, 187, 106));

        LikelyMedievalLudwigResponsesMuziek.playDrawable = playDrawableD;


        // This shape and the transparent one below are not kept in fields; they exist only as the
        // two frames of loadingAnimation.
        GradientDrawable animateDrawableD = new GradientDrawable();
        animateDrawableD.setShape(GradientDrawable.RECTANGLE);
        animateDrawableD.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        animateDrawableD.setColor(Color.argb(255, 255, 196, 0));


        GradientDrawable transparentDrawableD = new GradientDrawable();
        transparentDrawableD.setShape(GradientDrawable.RECTANGLE);
        transparentDrawableD.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        transparentDrawableD.setColor(Color.TRANSPARENT);

        // Two 200 ms frames give a 400 ms cycle between the colored shape and an empty frame.
        // AnimationDrawable is not one-shot by default, so once started it repeats until stopped.
        // Each call replaces the previous instance.
        LikelyMedievalLudwigResponsesMuziek.loadingAnimation = new AnimationDrawable();

        LikelyMedievalLudwigResponsesMuziek.loadingAnimation.addFrame(animateDrawableD, 200);

        LikelyMedievalLudwigResponsesMuziek.loadingAnimation.addFrame(transparentDrawableD, 200);
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the installed ApplicationInfo, so it reflects how the
     * package was built, not whether a debugger is attached.
     */
    public static boolean isDebuggable(Context context) {
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * True only when the autoPlayEnabled setting is on and the system reports a monkey run; with
     * autoPlayEnabled false it returns false even under the monkey.
     */
    public static boolean isMonkeyTest()
    {
        return LikelyMedievalLudwigResponsesMuziek.autoPlayEnabled && ActivityManager.isUserAMonkey();
    }

    /**
     * A plain string prefix test against the absolute files-directory path. The given path is not
     * resolved or normalized first, so a relative path never matches, and a null filePath throws
     * NullPointerException.
     */
    public static boolean isInsideFilesDir(Context context, String filePath) {
        String internalDirPath = context.getFilesDir().getAbsolutePath();
        return filePath.startsWith(internalDirPath);
    }
    /**
     * Tests writability by writing one byte to a probe file and then deleting it, and returns true
     * only when that sequence completes. Any exception, such as a missing permission or a
     * malformed URI, is printed and becomes false. The file branch calls mkdirs first, so a
     * rejected path may still leave new empty directories behind.
     */
    static boolean isWritableDir(Context context, String path)
    {
        try
        {
            // Tree URIs are tested through DocumentFile
            if (path.startsWith(IndexReadingChironNiecks.getString(context, 2131951821)))
            {
                // Get the tree uri
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(path));

                // fromTreeUri can give null. Then, as when createFile or openOutputStream returns
                // null, the method falls through to false.
                if (documentFile != null) {
                    // Create new file to test permission
                    DocumentFile testFile = documentFile.createFile(IndexReadingChironNiecks.getString(context, 2131951851),
                            IndexReadingChironNiecks.getString(context, 2131951941));

                    // If file could be created
                    if (testFile != null) {
                        // Get the output stream of the created file
                        OutputStream outputStream = context.getContentResolver()
                                .openOutputStream(testFile.getUri());

                        if (outputStream != null) {
                            // Try to write in that file
                            outputStream.write(40);
                            outputStream.flush();
                            outputStream.close();
                            testFile.delete();
                            return true;
                        }
                    }
                }
            }
            else
            {
                // Try to make directories
                File file = new File(path);
                // The result of mkdirs is not needed, because the isDirectory check below covers
                // both a newly created directory and one that already existed.
                file.mkdirs();

                // If it's a directory and it writable
                if (file.isDirectory() && file.canRead() && file.canWrite())
                {
                    // Create new file to test permission
                    File testFile = new File(path + IndexReadingChironNiecks.getString(context, 2131951968)
                            + IndexReadingChironNiecks.getString(context, 2131951941));

                    // Create the output stream
                    FileOutputStream outputStream = new FileOutputStream(testFile);

                    // Try to write in that folder
                    outputStream.write(40);

                    outputStream.flush();
                    outputStream.close();

                    testFile.delete();
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The comparison is strictly greater than, so devices on Q itself get false and only later
     * releases get true.
     */
    static boolean isAndroidQOrLater()
    {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so UNDEFINED
     * and NO both give false. An exception while reading the configuration also yields false.
     */
    static boolean isNightMode(Context context)
    {
        try {
            int nightModeFlags = context.getResources()
                    .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Serves as the action callback set up in showSnackbar. The listener receives the clicked
     * action view, and a null listener means the click has no effect beyond the snackbar call
     * above it.
     */
    private static void onSnackbarAction(Snackbar snackbar, View.OnClickListener listener, View view) {
        // Dismiss the snackbar
        snackbar.x();

        // Call the original action listener if it's not null
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * Null-tolerant wrappers, so the lambdas posted by postNotifyDataSetChanged and
     * postNotifyItemChanged can hold a null adapter without failing when they run.
     */
    private static void notifyAdapterChanged(RecyclerView.Adapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static void notifyAdapterItemChanged(RecyclerView.Adapter adapter, int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Lowercases with the English locale, so the result does not depend on the device locale. It
     * then replaces every punctuation character with spaceText and collapses each run of blanks
     * into one spaceText. \p{Punct} covers ASCII punctuation only, and \p{Blank} matches only
     * spaces and tabs, so newlines and non-ASCII symbols pass through.
     */
    public static String toSearchKey(String str) {
        return str.toLowerCase(Locale.ENGLISH)
                .replaceAll("\\p{Punct}", LikelyMedievalLudwigResponsesMuziek.spaceText)
                .replaceAll("\\p{Blank}+", LikelyMedievalLudwigResponsesMuziek.spaceText);
    }

    /**
     * Simplifies a title in a fixed order. It lowercases, cuts at the first occurrence of either
     * of two marker strings, replaces two two-part sequences and each run of non-word characters
     * with spaceText, replaces one more string, and can URL-encode the result. Cutting comes
     * first, so anything after a marker is gone before any replacement. All strings come through
     * getAppContext, so this needs onCreate to have stored the context.
     */
    public static String cleanTitle(String str, boolean shouldUrlEncode, boolean shouldLocatedToEnglish) {
        String st = shouldLocatedToEnglish ? str.toLowerCase(Locale.ENGLISH) : str.toLowerCase();

        // When the marker is present, only the part before its first occurrence is kept; with
        // marker M, "abcMdefMg" becomes "abc".
        if (st.contains(IndexReadingChironNiecks.getString(getAppContext(), 2131952276)))
            st = st.substring(0, st.indexOf(IndexReadingChironNiecks.getString(getAppContext(), 2131952276)));
        if (st.contains(IndexReadingChironNiecks.getString(getAppContext(), 2131952118)))
            st = st.substring(0, st.indexOf(IndexReadingChironNiecks.getString(getAppContext(), 2131952118)));
        st = st.replace(IndexReadingChironNiecks.getString(getAppContext(), 2131951721) + IndexReadingChironNiecks.getString(getAppContext(), 2131952398), LikelyMedievalLudwigResponsesMuziek.spaceText);
        st = st.replace(IndexReadingChironNiecks.getString(getAppContext(), 2131952043) + IndexReadingChironNiecks.getString(getAppContext(), 2131952398), LikelyMedievalLudwigResponsesMuziek.spaceText);
        // Without the Unicode flag, \W+ matches any run of characters other than ASCII letters,
        // digits and underscore, so accented letters and non-Latin scripts are replaced by
        // spaceText as well.
        st = st.replaceAll("\\W+", LikelyMedievalLudwigResponsesMuziek.spaceText);
        st = st.replace(IndexReadingChironNiecks.getString(getAppContext(), 2131951786), LikelyMedievalLudwigResponsesMuziek.spaceText);

        // The charset is named by string resource 2131952104. If it is unsupported, the exception
        // is printed and the unencoded text is returned.
        if (shouldUrlEncode) {
            try {
                st = URLEncoder.encode(st, IndexReadingChironNiecks.getString(getAppContext(), 2131952104));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return st;
    }

    /**
     * Get the context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. The notify runs as a later message, after the current one
     * has returned, rather than at once.
     */
    static void postNotifyDataSetChanged(RecyclerView.Adapter adapter)
    {
        Handler handler = new Handler();
        handler.post(() -> notifyAdapterChanged(adapter));
    }

    /**
     * Uses the same deferral as postNotifyDataSetChanged. The position is captured when posting,
     * so if the list changes before the message runs, the notification refers to whatever item is
     * then at that position.
     */
    static void postNotifyItemChanged(RecyclerView.Adapter adapter, int position)
    {
        Handler handler = new Handler();
        handler.post(() -> notifyAdapterItemChanged(adapter, position));
    }

    /**
     * Restart a certain activity with new extras
     * @param activity {@link Activity} - Activity to be restarted
     * @param extras {@link Bundle} - Extras to be passed to the restarted activity
     */
    public static void restartActivity(Activity activity, Bundle extras) {
        // The activity is finished first, and a new instance of the same class is started from it.
        // When extras are given they are put on the intent, and the same bundle is also passed as
        // the options argument.
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        if (extras != null)
            intent.putExtras(extras);
        ContextCompat.startActivity(activity, intent, extras);
    }

    /**
     * Reads a JSON backup from the given content URI, or from the default backup file when uri is
     * null, and saves each listed item into the EasierGreekIndusContentMarino cache. It returns
     * false when the source is missing or any step fails, and true after showing a toast. Items
     * are saved one at a time, so a failure partway leaves the earlier items saved.
     */
    static boolean importBackup(Context context, Uri uri)
    {
        File file =
                new File(HistoricalTivFastMifflin.getBackupFilePath(context));

        DocumentFile documentFile = null;

        if (uri != null)
        {
            documentFile = DocumentFile.fromSingleUri(context, uri);
        }

        // Nothing to import when the source is missing
        if (uri == null)
        {
            // With no uri the default backup file must exist. With a uri, only a non-null
            // DocumentFile is checked with exists().
            if (!file.exists())
                return false;
        }
        else if (documentFile != null && !documentFile.exists())
        {
            return false;
        }


        try
        {
            InputStream inputStream;

            // The source is chosen by documentFile, not by uri: a null documentFile means the
            // default file is read, including when a uri was given but fromSingleUri returned
            // null.
            if (documentFile == null)
            {
                inputStream = new FileInputStream(file);
            }
            else
            {
                inputStream = context.getContentResolver().openInputStream(uri);
            }

            // InputStreamReader here decodes with the platform default charset.
            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            // readLine strips line terminators and the lines are joined without separators. JSON
            // parsing does not need them, since line breaks can only appear as whitespace between
            // tokens.
            while ((line = bufferedReader.readLine()) != null)
            {
                stringBuilder.append(line);
            }

            bufferedReader.close();

            if (inputStream != null) {
                inputStream.close();
            }

            JSONObject jsonObject =
                    new JSONObject(stringBuilder.toString());

            // getJSONArray throws JSONException when the key is missing or its value is not an
            // array; the catch below turns that into false before any item is saved.
            JSONArray jSonArray =
                    jsonObject.getJSONArray(IndexReadingChironNiecks.getString(context, 2131952287));

            int countSaved = 0;

            // Loop over song information
            for (int i = 0; i < jSonArray.length(); i++) {
                // The cast throws ClassCastException for an element that is not an object, which
                // is caught below and ends the import after the items already saved.
                JSONObject arrayObject =
                        (JSONObject) jSonArray.get(i);

                String arrayAudioFile;
                String arrayVideoFile;

                // Audio takes precedence: the video field is looked at only when the audio field
                // is absent or equals emptyText. Both branches read id and title with getString,
                // which throws when either key is missing.
                if (arrayObject.has(IndexReadingChironNiecks.getString(context, 2131952324))
                        && !arrayObject.getString(IndexReadingChironNiecks
                        .getString(context, 2131952324))
                        .equals(LikelyMedievalLudwigResponsesMuziek.emptyText)) {
                    arrayAudioFile = arrayObject.getString(
                            IndexReadingChironNiecks.getString(context, 2131952324));
                    EasierGreekIndusContentMarino.getInstance(context)
                            .saveCacheAudio(arrayObject.getString(
                                    IndexReadingChironNiecks.getString(context, 2131951772)),
                                    arrayAudioFile,
                                    arrayObject.getString(IndexReadingChironNiecks.getString(context, 2131952132)));
                } else if (arrayObject.has(IndexReadingChironNiecks.getString(context, 2131951909))
                        && !arrayObject.getString(
                        IndexReadingChironNiecks.getString(context, 2131951909))
                        .equals(LikelyMedievalLudwigResponsesMuziek.emptyText)) {
                    arrayVideoFile = arrayObject.getString(
                            IndexReadingChironNiecks.getString(context, 2131951909));
                    EasierGreekIndusContentMarino.getInstance(context)
                            .saveCacheVideo(arrayObject.getString(
                                    IndexReadingChironNiecks.getString(context, 2131951772)),
                                    arrayVideoFile,
                                    arrayObject.getString(IndexReadingChironNiecks.getString(context, 2131952132)));
                }

                // Every entry is counted, including ones with neither audio nor video, so any
                // non-empty array sets the flag below.
                countSaved++;

            }

            if (countSaved > 0)
            {
                // Written only when the array had entries; an empty array still gets the toast and
                // returns true. The key, string resource 2131952405, is also the file-name part
                // used by getBackupFilePath.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(IndexReadingChironNiecks.getString(context, 2131952405), true)
                        .apply();
            }

            // Toast.makeText needs a thread with a Looper. Called from any other thread it throws,
            // which lands in the catch and returns false even though the items were saved.
            Toast.makeText(context, IndexReadingChironNiecks.getString(context, 2131951833), Toast.LENGTH_SHORT)
                    .show();
            return true;

        }
        catch (Exception | Error e)
        {
            // Error is caught too, so even an OutOfMemoryError from a very large file ends in
            // false instead of propagating.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes every cached item as an object with id, title, audio path and video path into an
     * array under the key importBackup reads. The JSON text goes to uri, or over the default
     * backup file when uri is null. Returns false on any exception or when the content resolver
     * gives no stream.
     */
    static boolean exportBackup(Context context, Uri uri)
    {
        try
        {
            File file =
                    new File(HistoricalTivFastMifflin.getBackupFilePath(context));
            // Without a target uri, make sure the default backup file exists
            if (uri == null && !file.exists())
            {
                // createNewFile does not create parent directories; if they are missing it throws
                // IOException and the method returns false.
                file.createNewFile();
            }

            JSONObject jsonObject = new JSONObject();

            JSONArray jSonArray = new JSONArray();

            for (InvestigatingAgainstMagerEdwardsThough cachedData :
                    EasierGreekIndusContentMarino.getInstance(context).getCachedItems()) {

                JSONObject object = new JSONObject();

                // org.json's put removes the key when the value is null, so an item without a
                // video path is written without that field, and the has check in importBackup then
                // skips it.
                object.put(IndexReadingChironNiecks.getString(context, 2131951772), cachedData.id);
                object.put(IndexReadingChironNiecks.getString(context, 2131952132), cachedData.title);
                object.put(IndexReadingChironNiecks.getString(context, 2131952324),
                        cachedData.filePath);
                object.put(IndexReadingChironNiecks.getString(context, 2131951909),
                        cachedData.filePathVideo);

                jSonArray.put(object);
            }

            jsonObject.put(IndexReadingChironNiecks.getString(context, 2131952287), jSonArray);

            OutputStream outputStream;

            if (uri == null)
            {
                // The false append flag truncates the file, so the previous backup is replaced,
                // not extended.
                outputStream = new FileOutputStream(file, false);
            }
            else
            {
                outputStream = context.getContentResolver().openOutputStream(uri);
            }

            if (outputStream != null) {
                // The bytes are encoded with the charset named by string resource 2131952104.
                outputStream.write(jsonObject.toString()
                        .getBytes(IndexReadingChironNiecks.getString(context, 2131952104)));
                outputStream.flush();
                outputStream.close();
            }
            else
            {
                return false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rounds the elapsed milliseconds to the nearest whole second: 1499 ms ago gives 1 and 1500 ms
     * gives 2. A timestamp in the future gives a negative result.
     */
    public static int secondsSince(long timeMilliseconds)
    {
        return Math.round((System.currentTimeMillis() - timeMilliseconds) / 1000f);
    }

    /**
     * Builds a two-layer drawable whose top layer is a ClipDrawable clipped horizontally from the
     * start edge. LayerDrawable passes its level on to its layers, so setLevel on the result shows
     * that fraction of the foreground color over the base: 0 hides it, 5000 shows the start half
     * and 10000 shows all of it. Colors come from two attributes of the given theme mode, with
     * color resources as fallbacks.
     */
    public static Drawable createDividerDrawable(Context context, int theme) {
        // Get colors from theme attributes with defaults
        int[] colors = resolveColorsForTheme(context,
                new int[]{2130969000, 2130969001},
                new int[]{2131100245, 2131100247},
                theme
        );

        int outlineVariantColor = colors[0];
        int outlineColor = colors[1];

        // Background layer - rounded, full size
        GradientDrawable baseLayer = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{outlineVariantColor, outlineVariantColor}
        );
        // A two-stop gradient with the same color at both ends draws as a flat fill; radius 8 px
        // rounds all four corners.
        baseLayer.setCornerRadius(8f);

        // Foreground layer - same rounded style, clipped from the start
        GradientDrawable foregroundShape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{outlineColor, outlineColor}
        );
        foregroundShape.setCornerRadius(8f);

        ClipDrawable foregroundLayer = new ClipDrawable(
                foregroundShape,
                Gravity.START,
                ClipDrawable.HORIZONTAL
        );

        // Combine layers
        return new LayerDrawable(new Drawable[]{
                baseLayer,
                foregroundLayer
        });
    }

    /**
     * Reads the tab order as separator-joined integers and returns it only when it parses into
     * exactly five numbers. A missing preference, a wrong count or a non-numeric part resets the
     * stored value and returns the default. The values themselves are not checked for range or
     * duplicates. For example, an empty stored string splits into one empty part, parseInt throws,
     * and the default is saved and returned.
     */
    public static int[] loadTabOrder(Context context)
    {
        int[] order;
        try {
            String orderStr = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(IndexReadingChironNiecks.getString(context, 2131952114), null);

            if (orderStr != null) {
                // split treats the separator string as a regular expression and drops trailing
                // empty parts, so a trailing separator does not change the count.
                String[] parts = orderStr.split(IndexReadingChironNiecks.getString(context, 2131951698));
                order = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    order[i] = Integer.parseInt(parts[i].trim());
                }
                // Validate array length matches expected
                if (order.length != 5) {
                    resetTabOrder(context);
                    order = getDefaultTabOrder();
                }
            } else {
                resetTabOrder(context);
                order = getDefaultTabOrder();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Reset to default on corrupted data
            resetTabOrder(context);
            order = getDefaultTabOrder();
        }
        return order;
    }

    /**
     * Returns a new array on each call, so callers can modify it without affecting later defaults.
     */
    public static int[] getDefaultTabOrder()
    {
        return new int[] {4, 2, 3, 1, 0};
    }

    /**
     * Copies settings from the default preferences into the static fields of
     * LikelyMedievalLudwigResponsesMuziek. It also prepares shared resources: four
     * single-character strings, a typeface from an asset path, the status drawables, the theme
     * mode and the ignored-word list. Boolean fields get fixed defaults, while bufferTimeout and
     * retryCount default to their current field values, so without a stored value they keep what
     * they held before.
     */
    public void loadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // stripHtmlWrapper joins the first three of these characters into its prefix, so it relies
        // on this method having run.
        LikelyMedievalLudwigResponsesMuziek.tagValue = String
                .valueOf('<');

        LikelyMedievalLudwigResponsesMuziek.pendingText = String
                .valueOf('!');

        LikelyMedievalLudwigResponsesMuziek.currentText = String
                .valueOf('[');

        LikelyMedievalLudwigResponsesMuziek.genreText = String
                .valueOf('>');

        // createFromAsset throws when the asset cannot be found. Nothing here catches it, so the
        // exception leaves this method before the remaining settings are read.
        LikelyMedievalLudwigResponsesMuziek.appTypeface =
                Typeface.createFromAsset(getAssets(), IndexReadingChironNiecks.getString(this, 2131951762));

        LikelyMedievalLudwigResponsesMuziek.hasPermission = IndexReadingChironNiecks.getString(this,
                2131951659);

        initDrawables();

        LikelyMedievalLudwigResponsesMuziek.shuffleEnabled = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131951644), false);

        LikelyMedievalLudwigResponsesMuziek.isRefreshing = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952101), true);

        LikelyMedievalLudwigResponsesMuziek.permissionRequested = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131951796), false);

        LikelyMedievalLudwigResponsesMuziek.isLoggedIn = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952164), false);

        LikelyMedievalLudwigResponsesMuziek.isFirstRun = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952011), false);

        LikelyMedievalLudwigResponsesMuziek.isPaused = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131951979),
                false);

        LikelyMedievalLudwigResponsesMuziek.autoPlayEnabled = prefs
                .getBoolean(IndexReadingChironNiecks.getString(this, 2131952510), true);

        LikelyMedievalLudwigResponsesMuziek.isSearching = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952492),
                false);

        LikelyMedievalLudwigResponsesMuziek.showNotifications =
                prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952096), true);

        LikelyMedievalLudwigResponsesMuziek.bufferTimeout =
                prefs.getInt(IndexReadingChironNiecks.getString(this, 2131951860), LikelyMedievalLudwigResponsesMuziek.bufferTimeout);

        LikelyMedievalLudwigResponsesMuziek.retryCount =
                prefs.getInt(IndexReadingChironNiecks.getString(this, 2131952203), LikelyMedievalLudwigResponsesMuziek.retryCount);

        // The queue list is split only when its key exists, and a missing key sets queueNames to
        // null. getString throws ClassCastException when the key holds a non-string; that is
        // caught and printed, leaving queueNames unchanged.
        try {

            if (prefs.contains(IndexReadingChironNiecks.getString(this, 2131952486))) {

                String queueString =
                        prefs.getString(IndexReadingChironNiecks.getString(this, 2131952486),
                                LikelyMedievalLudwigResponsesMuziek.emptyText);

                if (queueString != null) {
                    LikelyMedievalLudwigResponsesMuziek.queueNames = queueString
                            .split(IndexReadingChironNiecks.getString(this, 2131951698));
                }

            } else {
                LikelyMedievalLudwigResponsesMuziek.queueNames = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateThemeMode(this);
        LikelyMedievalLudwigResponsesMuziek.isMuted = prefs.getBoolean(IndexReadingChironNiecks.getString(this, 2131952423), false);

        // Runs last and rebuilds queueUrls from the built-in list plus any stored user words.
        loadIgnoredWords(this);
    }

    /**
     * Sets themeMode. When the adaptive preference is on (default true) and the system is in night
     * mode, it forces mode 1; otherwise it uses the stored mode, default 0. For example, with a
     * stored 5: adaptive on and night off gives 5, adaptive on and night on gives 1, adaptive off
     * and night on gives 5.
     */
    static void updateThemeMode(final Context c) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        if (prefs.getBoolean(IndexReadingChironNiecks.getString(c, 2131951671), true)) {
            if (isNightMode(c)) {
                LikelyMedievalLudwigResponsesMuziek.themeMode = 1;
            } else {
                LikelyMedievalLudwigResponsesMuziek.themeMode = prefs.getInt(
                        IndexReadingChironNiecks.getString(c, 2131952263),
                        0);
            }

        } else {
            LikelyMedievalLudwigResponsesMuziek.themeMode = prefs.getInt(
                    IndexReadingChironNiecks.getString(c, 2131952263),
                    0);
        }

    }

    /**
     * Maps a theme mode to its app theme style resource
     * @param themeMode {@link Integer} - Theme mode constant
     * @return {int}
     */
    public static int getAppThemeRes(int themeMode) {
        // Modes 1 to 17 each map to their own style resource; 0 and every other value, including
        // negatives, use the default style.
        return switch (themeMode) {
            case 1 -> 2132017199;
            case 2 -> 2132017219;
            case 3 -> 2132017221;
            case 4 -> 2132017203;
            case 5 -> 2132017205;
            case 6 -> 2132017195;
            case 7 -> 2132017197;
            case 8 -> 2132017207;
            case 9 -> 2132017209;
            case 10 -> 2132017227;
            case 11 -> 2132017229;
            case 12 -> 2132017223;
            case 13 -> 2132017225;
            case 14 -> 2132017215;
            case 15 -> 2132017217;
            case 16 -> 2132017211;
            case 17 -> 2132017213;
            default -> 2132017201;
        };
    }


    /**
     * Maps a theme mode to its accent style resource
     * @param themeMode {@link Integer} - Theme mode constant
     * @return {int}
     */
    public static int getAccentThemeRes(int themeMode) {
        // Uses the same numbering as getAppThemeRes: the same cases 1 to 17 and a default for
        // every other value.
        return switch (themeMode) {
            case 1 -> 2132017609;
            case 2 -> 2132017618;
            case 3 -> 2132017619;
            case 4 -> 2132017610;
            case 5 -> 2132017611;
            case 6 -> 2132017606;
            case 7 -> 2132017607;
            case 8 -> 2132017612;
            case 9 -> 2132017613;
            case 10 -> 2132017622;
            case 11 -> 2132017623;
            case 12 -> 2132017620;
            case 13 -> 2132017621;
            case 14 -> 2132017616;
            case 15 -> 2132017617;
            case 16 -> 2132017614;
            case 17 -> 2132017615;
            default -> 2132017608;
        };
    }

    public static String getStatusText(
            Context context,
            boolean isConnected) {

        if (isConnected) {
            return IndexReadingChironNiecks.getString(context, 2131952051);
        } else {
            return IndexReadingChironNiecks.getString(context, 2131952012);
        }
    }

    /**
     * Resolves each attribute against the style of the given theme mode, not the context's current
     * theme, with one obtainStyledAttributes call per attribute. When that style does not define
     * the attribute, getColor returns the matching fallback color resource. fallbackColors is
     * indexed with the same i, so it must be at least as long as attrColors; the result has one
     * entry per attribute, in order.
     */
    public static int[] resolveColorsForTheme(Context context, int[] attrColors, int[] fallbackColors, int themeMode) {
        int[] result = new int[attrColors.length];
        int themeRes = getAppThemeRes(themeMode);

        for (int i = 0; i < attrColors.length; i++) {
            TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{attrColors[i]});
            result[i] = a.getColor(0, ContextCompat.getColor(context, fallbackColors[i]));
            // Each TypedArray is recycled right after use, as the platform requires, before the
            // next one is obtained.
            a.recycle();
        }

        return result;
    }

    /** Drops the first nine and the last three characters when the text starts with the wrapper prefix. */
    public static String stripHtmlWrapper(String str) {
        // The prefix is only three characters, but nine are dropped from the front and three from
        // the end: "<![CDATA[abc]]>" becomes "abc". Text that starts with the prefix but is
        // shorter than twelve characters makes substring throw StringIndexOutOfBoundsException.
        String prefix = LikelyMedievalLudwigResponsesMuziek.tagValue + LikelyMedievalLudwigResponsesMuziek.pendingText + LikelyMedievalLudwigResponsesMuziek.currentText;
        if (str.startsWith(prefix)) {
            return str.substring(9, str.length() - 3);
        }
        return str;
    }

    /**
     * Positions 0 to 17 each select a string resource; position 0 and any position outside that
     * range return the same string.
     */
    public static String getLocaleName(Context context, int position) {
        return switch (position) {
            case 0 -> IndexReadingChironNiecks.getString(context, 2131952102);
            case 1 -> IndexReadingChironNiecks.getString(context, 2131951854);
            case 2 -> IndexReadingChironNiecks.getString(context, 2131952050);
            case 3 -> IndexReadingChironNiecks.getString(context, 2131952091);
            case 4 -> IndexReadingChironNiecks.getString(context, 2131952370);
            case 5 -> IndexReadingChironNiecks.getString(context, 2131952383);
            case 6 -> IndexReadingChironNiecks.getString(context, 2131951741);
            case 7 -> IndexReadingChironNiecks.getString(context, 2131951928);
            case 8 -> IndexReadingChironNiecks.getString(context, 2131952098);
            case 9 -> IndexReadingChironNiecks.getString(context, 2131951971);
            case 10 -> IndexReadingChironNiecks.getString(context, 2131952058);
            case 11 -> IndexReadingChironNiecks.getString(context, 2131951681);
            case 12 -> IndexReadingChironNiecks.getString(context, 2131952067);
            case 13 -> IndexReadingChironNiecks.getString(context, 2131952536);
            case 14 -> IndexReadingChironNiecks.getString(context, 2131952159);
            case 15 -> IndexReadingChironNiecks.getString(context, 2131951988);
            case 16 -> IndexReadingChironNiecks.getString(context, 2131951958);
            case 17 -> IndexReadingChironNiecks.getString(context, 2131952135);
            default -> IndexReadingChironNiecks.getString(context, 2131952102);
        };
    }

    /** Converts dip to native screen pixels. */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px. For negative dp the cast truncates toward zero, so
        // -3 dp at 1.5 gives -4, not -5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * scale + 0.5f);
    }

    /** Keeps the screen on, or lets it turn off, while the activity is shown. */
    public static void setKeepScreenOn(final Activity activity, final boolean on) {
        // A null activity is ignored. The flag is set or cleared on the activity's window, so
        // repeating a call with the same value has no further effect.
        if (activity != null) {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /** Creates a pressed-state drawable for touch feedback on list items. */
    public static StateListDrawable createPressedStateDrawable(int pressedColor) {
        // States are matched in the order they are added, and the empty state set matches every
        // state, so the pressed entry has to be added first. setAlpha(30) dims the whole drawable
        // to 30 of 255, so the pressed color shows faintly; switching into a state fades over 100
        // ms and out of it over 300 ms.
        StateListDrawable drawable = new StateListDrawable();
        drawable.setExitFadeDuration(300);
        drawable.setEnterFadeDuration(100);
        drawable.setAlpha(30);

        // Pressed state color
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(pressedColor));

        // Default state (transparent)
        drawable.addState(new int[]{},
                new ColorDrawable(Color.TRANSPARENT));

        return drawable;
    }

    /**
     * Adds or removes one id in the saved-id preference and writes the list back. Without
     * forceRemove it toggles: with 3 and 5 stored, id 5 leaves just 3, and id 7 gives 3, 5, 7.
     * With forceRemove, an id already present returns at once and nothing is written, while an
     * absent id is still appended. Any negative id is dropped when the list is rebuilt, so it is
     * never kept.
     */
    public static void toggleSavedId(Context context, int id, boolean forceRemove) {
        ArrayList<Integer> savedIds = new ArrayList<>();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // Get the current saved ids
        String stringValue =
                sharedPreferences.getString(
                        IndexReadingChironNiecks.getString(context, 2131952471), LikelyMedievalLudwigResponsesMuziek.emptyText);

        if (stringValue != null)
        {
            // Then split it to single ids strings
            String[] idsStrings = stringValue.split(IndexReadingChironNiecks.getString(context, 2131951698));

            // Then loop over string ids
            for (String text : idsStrings)
            {
                if (StringUtils.g(text))
                {
                    // Add each int id from string
                    savedIds.add(Integer.parseInt(text.trim()));
                }
            }
        }

        boolean existsId = false;

        for (int i = 0; i < savedIds.size(); i++)
        {
            // get(i) returns an Integer that is unboxed for the comparison with the int id, so
            // values compare by number, and every duplicate of the id is marked.
            if (savedIds.get(i) == id)
            {
                if (forceRemove) {
                    // Already saved, leave the list unchanged
                    return;
                }
                savedIds.set(i, -1);
                existsId = true;
            }
        }

        // Save the id now
        if (!existsId)
        {
            savedIds.add(id);
        }

        StringBuilder result = new StringBuilder();

        // Construct the new saved songs ids string
        for (int savedId : savedIds) {
            // -1 marks entries removed above. Filtering here, instead of removing during the
            // earlier loop, keeps the indexes of that loop stable.
            if (savedId > -1) {
                result.append(savedId).append(IndexReadingChironNiecks.getString(context, 2131951698));
            }
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getSavedIds call right after already sees the new list.
        sharedPreferences.edit()
                .putString(IndexReadingChironNiecks.getString(context, 2131952471), result.toString())
                .apply();
    }
    /**
     * Show a snackbar
     * @param view {@link View} - View for binding the snackbar
     * @param message {@link String} - snackbar message text
     * @param duration {@link  int} - snackbar duration
     * @param actionText {@link String} - action text
     * @param actionListener {@link android.view.View.OnClickListener} - snackbar action listener
     */
    public static void showSnackbar(View view, String message, int duration, String actionText, View.OnClickListener actionListener) {
        // Any exception, such as Snackbar.make finding no suitable parent for the view, is
        // printed, and the snackbar is not shown.
        try {
            Snackbar snackbar = Snackbar.make(view, message, duration);

            if (actionText != null) {
                // The action is added only when actionText is non-null; a click goes through
                // onSnackbarAction, which also copes with a null listener.
                snackbar.setAction(actionText, v -> onSnackbarAction(snackbar, actionListener, v));
            }

            // Set max lines to 5
            TextView snackbarTextView = snackbar.G()
                    .findViewById(R.id.snackbar_text);
            snackbarTextView.setMaxLines(5);

            // Apply theme colors
            int[] colors = HistoricalTivFastMifflin.getThemeColors(view.getContext(),
                    new int[]{R.attr.colorPrimary, android.R.attr.textColor},
                    new int[]{2131100191, 2131100249});

            // colors[0], from the primary-color attribute, becomes the background, and colors[1],
            // from the text-color attribute, the message color. Both are resolved for the current
            // themeMode, not the view's own theme.
            if (colors.length == 2) {
                snackbar.G().setBackgroundColor(colors[0]);
                ((TextView) snackbar.G().findViewById(R.id.snackbar_text))
                        .setTextColor(colors[1]);
            }

            snackbar.W();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply the theme to a certain activity
     * @param activity {@link Activity} - The activity to be applied
     */
    public static void applyTheme(Activity activity) {
        // Check and update the value of night mode if adaptive theme is enabled
        HistoricalTivFastMifflin.updateThemeMode(activity);
        // setTheme affects only views inflated afterwards, so this belongs before setContentView
        // in the activity's onCreate.
        activity.setTheme(HistoricalTivFastMifflin.getAppThemeRes(LikelyMedievalLudwigResponsesMuziek.themeMode));
    }

    /**
     * Apply the theme to a certain context
     * @param context {@link Context} - The context to be applied
     */
    public static void applyThemeToContext(Context context) {
        // Check and update the value of night mode if adaptive theme is enabled
        HistoricalTivFastMifflin.updateThemeMode(context);
        // onCreate of the application calls this, so the application context carries the same
        // style that applyTheme gives activities.
        context.setTheme(HistoricalTivFastMifflin.getAppThemeRes(LikelyMedievalLudwigResponsesMuziek.themeMode));
    }

    /**
     * Replaces the path that getOrCreateStoragePath returns. The internal-storage flag is left
     * alone, so it keeps the value set when a path was last derived.
     */
    public static void saveStoragePath(Context context, String storagePath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IndexReadingChironNiecks.getString(context, 2131952464), storagePath)
                .apply();
    }

    /**
     * Resets queueUrls to the seven built-in strings. If a user string set is stored, the list is
     * then rebuilt with the user strings first and the built-in ones after. Each call starts again
     * from the built-in list, so user entries are never added twice, and an empty stored set
     * leaves just the seven.
     */
    public static void loadIgnoredWords(Context context)
    {
        LikelyMedievalLudwigResponsesMuziek.queueUrls = new String[]{
                IndexReadingChironNiecks.getString(context, 2131951686),
                IndexReadingChironNiecks.getString(context, 2131951656),
                IndexReadingChironNiecks.getString(context, 2131951653),
                IndexReadingChironNiecks.getString(context, 2131952457),
                IndexReadingChironNiecks.getString(context, 2131951785),
                IndexReadingChironNiecks.getString(context, 2131951640),
                IndexReadingChironNiecks.getString(context, 2131952310)
        };

        // if user added ignored words, update the list
        Set<String> userIgnoredWords = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(IndexReadingChironNiecks.getString(context, 2131952403), null);
        if (userIgnoredWords != null) {
            // The array is sized exactly for both lists, so index ends at its length. User strings
            // appear in the set's iteration order, which a stored string set does not fix.
            String[] combinedArray = new String[LikelyMedievalLudwigResponsesMuziek.queueUrls.length + userIgnoredWords.size()];
            int index = 0;

            for (String arrayStr : userIgnoredWords.toArray(new String[0])) {
                combinedArray[index++] = arrayStr;
            }

            for (String arrayStr : LikelyMedievalLudwigResponsesMuziek.queueUrls) {
                combinedArray[index++] = arrayStr;
            }

            LikelyMedievalLudwigResponsesMuziek.queueUrls = combinedArray.clone();
        }
    }

    /** Saves the tab order as a single preference string. */
    public static void saveTabOrder(Context context, int[] tabOrder) {
        // For the default order, Arrays.toString gives "[4, 2, 3, 1, 0]". Occurrences of spaceText
        // are removed, then substring drops the first and last characters, the brackets.
        // loadTabOrder trims each part, so padding left around the separators still parses.
        String orderStr = Arrays.toString(tabOrder)
                .replace(LikelyMedievalLudwigResponsesMuziek.spaceText, LikelyMedievalLudwigResponsesMuziek.emptyText);
        orderStr = orderStr.substring(1, orderStr.length() - 1);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IndexReadingChironNiecks.getString(context, 2131952114), orderStr)
                .apply();
    }

    /**
     * Resolves theme colors for the current theme mode.
     *
     * @param context        the context
     * @param attrs          theme attribute ids
     * @param fallbackColors color resources used when an attribute is missing
     * @return resolved colors
     */
    public static int[] getThemeColors(Context context, int[] attrs, int[] fallbackColors) {
        return resolveColorsForTheme(context, attrs, fallbackColors, LikelyMedievalLudwigResponsesMuziek.themeMode);
    }

    /**
     * Saves the theme mode preference when asked to
     *
     * @param context       The context.
     * @param value         The value to save.
     * @param isConditional Should we save the value or not
     */
    public static void saveIntIf(Context context, int value, boolean isConditional) {
        // updateThemeMode reads this key back as themeMode the next time it runs, unless the
        // adaptive setting with night mode on forces mode 1.
        if (isConditional)
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(IndexReadingChironNiecks.getString(context, 2131952263), value)
                    .apply();
    }


    /**
     * Get a URI for a file through the FileProvider, falling back to Uri.fromFile()
     * @param file {@link File} - The file to get URI for
     * @return {@link Uri} - The file URI, or null if both methods fail
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;

        // Try FileProvider first
        try {
            uri = FileProvider.getUriForFile(context,
                    "com.raltalin.music" + IndexReadingChironNiecks.getString(context, 2131952398)
                            + IndexReadingChironNiecks.getString(context, 2131952292),
                    file);
        } catch (Exception e) {
            e.printStackTrace();

            // Fallback to Uri.fromFile only if FileProvider fails
            try {
                // Uri.fromFile throws for a null file; that is caught as well, and null is
                // returned.
                uri = Uri.fromFile(file);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * Writes the default order, so the next loadTabOrder reads back five valid values.
     */
    public static void resetTabOrder(Context context)
    {
        saveTabOrder(context, getDefaultTabOrder());
    }

    /**
     * Runs only on API 26 and later, where notification channels exist. The channel has low
     * importance, so it makes no sound; it shows no launcher badge, and its notifications show
     * their full content on the lock screen.
     */
    public void createMainNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = IndexReadingChironNiecks.getString(this, 2131951695);
            String description = IndexReadingChironNiecks.getString(this, 2131952350);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel =
                    new NotificationChannel(IndexReadingChironNiecks.getString(this, 2131951972), name, importance);

            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install is called after super.attachBaseContext, so the base context it needs
        // is already in place.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that static helpers relying on getAppContext work for the rest of
        // onCreate, including the OkDownload setup below.
        appContext = getApplicationContext();

        // From API 28 a WebView data directory cannot be shared between processes. Every process
        // whose name differs from the package name, the main process's name, gets its own suffix.
        // This has to happen before any WebView is used in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName;
            try {
                processName = Application.getProcessName();
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Installs a process-wide OkDownload instance built from the stored application context.
        OkDownload.setSingletonInstance(new OkDownload.Builder(HistoricalTivFastMifflin.getAppContext()).a());

        // Themes the application context itself, reading the theme preferences through
        // updateThemeMode.
        HistoricalTivFastMifflin.applyThemeToContext(this);

    }
}
