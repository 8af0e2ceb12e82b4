/*
 * Turns a Uri into a filesystem path when it can, returning null otherwise. getPathFromUri
 * branches first on whether the Uri is a document Uri, then on its provider authority as tested by
 * the helper checks. It then either builds a path from storage directories and the document id, or
 * asks the content resolver through queryDataColumn. The separators, column names, selection and
 * authorities it uses come from StringProvider resources, so those resources decide which Uris
 * match.
 */
package com.raltalin.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public final class UriPathUtils {

    /**
     * The ten standard public directory names that isInMediaDirectories accepts, all taken from
     * Environment constants.
     */
    public static final String[] mediaDirectories = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS};

    /**
     * Reads one string from the first row of the query, in a column whose name joins two
     * resources; returns null when the cursor is null or empty. getColumnIndexOrThrow throws if
     * that column is absent, and the finally block closes the cursor on every path.
     */
    public static String queryDataColumn(final Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = StringProvider.getString(context, R.string._data) + StringProvider.getString(context, R.string.equalTo);
        final String[] projection = {column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Resolves uri in this order: document Uris by authority (external storage, downloads, media),
     * then the content scheme, then the file scheme. Anything else, and any document branch that
     * finds no match, falls through to null.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static @Nullable
    String getPathFromUri(final Context context, final Uri uri) {

        if (DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id is split on a separator resource; the part before it names the
                // volume or type, and the part after it, when present, is the relative path.
                final String[] split = docId.split(StringProvider.getString(context, R.string.division));

                final String type = split[0];

                if (type != null && StringProvider.getString(context, R.string.primary).equalsIgnoreCase(type)) {

                    String fullPath = Environment.getExternalStorageDirectory() + StringProvider.getString(context, R.string.slash);
                    // A primary-volume id with no second part returns just the external storage
                    // root with a trailing separator.
                    return split.length > 1 ? fullPath + split[1] : fullPath;
                } else if (type != null && StringProvider.getString(context, R.string.downloads).equalsIgnoreCase(type)) {
                    // For example, a second part equal to Environment.DIRECTORY_MUSIC resolves to
                    // the public Music directory. Any other second part is treated as relative to
                    // the public Documents directory.
                    if (split.length > 1 && isInMediaDirectories(split[1])) {
                        String fullPath = Environment.getExternalStoragePublicDirectory(split[1]) + StringProvider.getString(context, R.string.slash);
                        return fullPath;
                    } else {

                        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + StringProvider.getString(context, R.string.slash);
                        return split.length > 1 ? fullPath + split[1] : fullPath;
                    }
                } else if (type != null) {
                    // Any other type is looked up among this app's external files directories.
                    // Those on the primary volume are skipped, and a remaining path qualifies when
                    // its second and third segments match the Android data resource and the type.
                    final String PrimaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                    File[] filesDirs = context.getExternalFilesDirs(null);
                    final int length = filesDirs != null ? filesDirs.length : 0;

                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < length; i++) {
                        final File file = filesDirs[i];
                        if (file != null && file.getAbsolutePath().startsWith(PrimaryPath))
                            continue;

                        String path = file != null ? file.getAbsolutePath() : null;
                        if (!TextUtils.isEmpty(path) && path != null) {

                            String[] paths = path.split(StringProvider.getString(context, R.string.slash));

                            int length2 = paths.length;

                            if (length2 > 2 && StringProvider.getString(context, R.string.Android_data).equalsIgnoreCase(paths[1]) && type.equalsIgnoreCase(paths[2])) {

                                boolean fold_shud_be_del = false;
                                builder.setLength(0);
                                builder.append(StringProvider.getString(context, R.string.slash));
                                builder.append(paths[1]);


                                // Copies segments up to, but not including, the first one matching
                                // the Files resource. Only when such a segment is found is a path
                                // returned; otherwise the next directory is tried.
                                for (int z = 2; z < length2; z++) {


                                    if (StringProvider.getString(context, R.string.Files).equalsIgnoreCase(paths[z])) {
                                        fold_shud_be_del = true;
                                        break;
                                    }
                                    builder.append(StringProvider.getString(context, R.string.slash));
                                    builder.append(paths[z]);
                                }


                                if (fold_shud_be_del) {
                                    return new File(new File(builder.toString()), split[1]).getAbsolutePath();
                                }
                            }
                        }
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                final Uri contentUri;
                try {
                    // A non-numeric download id cannot be appended to the public downloads Uri, so
                    // null is returned instead of running a lookup.
                    contentUri = ContentUris.withAppendedId(Uri.parse(StringProvider.getString(context, R.string.content_downloads_public_downloads)), Long.parseLong(id));
                } catch (NumberFormatException e) {
                    return null;
                }
                return queryDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {

                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringProvider.getString(context, R.string.division));
                final String type = split[0];

                // Stays null for a type other than image, video or audio, and null is then
                // returned without a query.
                Uri contentUri = null;
                if (StringProvider.getString(context, R.string.image).equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (StringProvider.getString(context, R.string.video).equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (StringProvider.getString(context, R.string.audio).equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null) {
                    return null;
                }

                // The selection placeholder is bound to the id part after the separator, so the
                // row for that media id is queried.
                final String selection = StringProvider.getString(context, R.string._id_place_holder);
                final String[] selectionArgs = new String[]{split[1]};

                return queryDataColumn(context, contentUri, selection, selectionArgs);

            }
        } else if (StringProvider.getString(context, R.string.contenturi).equalsIgnoreCase(uri.getScheme())) {

            // For this authority the last path segment itself is returned, without any query.
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }

            return queryDataColumn(context, uri, null, null);

        } else if (StringProvider.getString(context, R.string.file).equalsIgnoreCase(uri.getScheme())) {


            return uri.getPath();
        }


        return null;
    }


    /**
     * Exact, case-sensitive match against mediaDirectories: "Music" matches and "music" does not.
     */
    public static boolean isInMediaDirectories(@NonNull String item) {
        try {
            for (String val : mediaDirectories)
                if (val.equals(item))
                    return true;
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * Each authority check uses String.equals, so it is case-sensitive and a null authority yields
     * false; the resource strings are read through the app context.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return StringProvider.getString(MusicApp.getAppContext(), R.string.downloads_authority).equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return StringProvider.getString(MusicApp.getAppContext(), R.string.externalstorage_authority).equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return StringProvider.getString(MusicApp.getAppContext(), R.string.google_photo_authority).equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return StringProvider.getString(MusicApp.getAppContext(), R.string.media_authority).equals(uri.getAuthority());
    }

}
