/*
 * Turns a document, content or file Uri into a filesystem path string and returns null when no
 * branch produces one. getPath first checks for document Uris and tells them apart by authority:
 * external storage builds the path from the document id, downloads and media query a content
 * provider, and anything else gives null. Non-document Uris are handled by comparing their scheme
 * with two decoded strings. Every literal compared or joined (separators, volume names,
 * authorities, schemes, selection, column name) is read through ResourceStrings. queryColumn does
 * all the ContentResolver lookups.
 */
package com.raltalin.music;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Resolves real filesystem paths from Android {@link Uri} values.
 *
 * <p>Strings come from encoded resources decoded by {@link ResourceStrings}.</p>
 */
public abstract class UriPathResolver {

    /**
     * When the external-storage document id names one of these exactly (case-sensitive), the path
     * becomes that public directory itself.
     */
    public static final String[] MEDIA_DIRECTORIES = {
            Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS
    };

    public static String getPath(final Context context, final Uri uri) {
        String result = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // The document id is split on the PhdRetrievedSlow string: split[0] is the volume
                // type and split[1], if present, is the path within it. For example, "A<sep>B"
                // gives type "A" and remainder "B".
                String[] split = documentId.split(ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow));

                String type = split[0];

                if (null != type) {
                    // For this type the path is the primary external storage root, the
                    // BreakGenerativePercy separator, then the remainder. An id without a
                    // separator gives the root followed only by the separator.
                    if (ResourceStrings.getResourceString(context, R.string.DescendedPianoMedieval).equalsIgnoreCase(type)) {
                        result = Environment.getExternalStorageDirectory() +
                                ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) +
                                (split.length > 1 ? split[1] : "");
                    } else if (ResourceStrings.getResourceString(context, R.string.ActualAuditoryMaledominatedNorwayDen).equalsIgnoreCase(type)) {
                        // If the remainder names a public directory, the result is that directory
                        // plus a separator. Otherwise the remainder is placed under the Documents
                        // public directory.
                        if (split.length > 1 && isPublicDirectory(split[1])) {
                            result = Environment.getExternalStoragePublicDirectory(split[1]) +
                                    ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy);
                        } else {
                            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                                    ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy) +
                                    (split.length > 1 ? split[1] : "");
                        }
                    } else {
                        // Secondary storage: look for the volume among the app's external files dirs
                        String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

                        // Entries may be null for unavailable volumes. If the array itself is
                        // null, dirsL stays 0 and the loop does not run.
                        File[] dirs = context.getExternalFilesDirs(null);
                        int dirsL = 0;
                        if (null != dirs) {
                            dirsL = dirs.length;
                        }

                        StringBuilder storagePath = new StringBuilder();
                        for (int ig = 0; ig < dirsL; ++ig) {
                            final File dir = dirs[ig];
                            // Only directories outside the primary storage root, that is on other
                            // volumes, are inspected.
                            if (null == dir || !(dir.getAbsolutePath()).startsWith(externalStorageDirectory)) {
                                String dirAbPath = null;
                                if (null != dir) {
                                    dirAbPath = dir.getAbsolutePath();
                                }

                                if (!TextUtils.isEmpty(dirAbPath)) {
                                    String innerPath = dirAbPath;
                                    if (null != innerPath) {
                                        // A leading separator makes parts[0] empty, so parts[1] is
                                        // the first path component and parts[2] the second. A
                                        // match needs parts[1] to equal
                                        // DiscouragedClayOperettaNotes and parts[2] to equal the
                                        // document's type.
                                        String[] parts = innerPath.split(ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy));
                                        int countParts = parts.length;
                                        if (countParts > 2 && ResourceStrings.getResourceString(context, R.string.DiscouragedClayOperettaNotes).equalsIgnoreCase(parts[1])
                                                && type.equalsIgnoreCase(parts[2])) {
                                            // The root is rebuilt for each matching directory.
                                            // Components are appended until one equals
                                            // PrintworldAvailableBeats. For parts ["", P, V, M, …]
                                            // where M matches, the volume root is sep+P+sep+V.
                                            storagePath.setLength(0);
                                            storagePath.append(ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy));
                                            storagePath.append(parts[1]);
                                            for (int innerIndex = 2; innerIndex < countParts; ++innerIndex) {
                                                if (ResourceStrings.getResourceString(context, R.string.PrintworldAvailableBeats).equalsIgnoreCase(parts[innerIndex])) {
                                                    File volumeRoot = new File(storagePath.toString());
                                                    // A document id with no separator (the volume
                                                    // root) resolves to the volume root itself.
                                                    File documentFile = new File(volumeRoot, split.length > 1 ? split[1] : "");
                                                    // Returns at the first matching volume. If no
                                                    // directory matches, result stays null.
                                                    return documentFile.getAbsolutePath();
                                                }
                                                storagePath.append(ResourceStrings.getResourceString(context, R.string.BreakGenerativePercy));
                                                storagePath.append(parts[innerIndex]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (isDownloadsDocument(uri)) {
                // Download document ids are appended as a numeric row id to the
                // DealsAuthorInvestigations base Uri, and the row is queried with no selection.
                String id = DocumentsContract.getDocumentId(uri);

                Uri downloadsContentUri = Uri.parse(ResourceStrings.getResourceString(context, R.string.DealsAuthorInvestigations));
                // Long.parseLong throws NumberFormatException when the document id is not purely
                // numeric; such ids yield null.
                try {
                    Uri downloadUri = ContentUris.withAppendedId(downloadsContentUri, Long.parseLong(id));

                    result = queryColumn(context, downloadUri, null, null);
                } catch (NumberFormatException ignore) {
                }
            }
            else if (isMediaDocument(uri)) {

                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(ResourceStrings.getResourceString(context, R.string.PhdRetrievedSlow));

                // The type picks the MediaStore collection. These comparisons are case-sensitive,
                // unlike those in the external-storage branch.
                String type = split[0];

                // Stays null for an unrecognised type, in which case no query is issued and null
                // is returned.
                Uri contentUri = null;

                if (ResourceStrings.getResourceString(context, R.string.QuestionSloveniaMaestro).equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (ResourceStrings.getResourceString(context, R.string.OriginsTwoHeldLewis).equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (ResourceStrings.getResourceString(context, R.string.ThemselvesAlbumsPatternCanus).equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = ResourceStrings.getResourceString(context, R.string.WholeArabicGrove);
                // The docId must contain the separator. Otherwise split has one element and
                // split[1] throws ArrayIndexOutOfBoundsException, even for an unrecognised type.
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                if (contentUri != null) {
                    result = queryColumn(context, contentUri, selection, selectionArgs);
                }
            }
        }
        else if (ResourceStrings.getResourceString(context, R.string.EnoughFrancoisbernardEverMentoringExperienced).equalsIgnoreCase(uri.getScheme())) {

            // Raw-document Uris carry the path as their last segment, so no query is made for
            // them.
            if (isRawDocument(uri)) {
                result = uri.getLastPathSegment();
            }
            else {
                result = queryColumn(context, uri, null, null);
            }
        }
        else if (ResourceStrings.getResourceString(context, R.string.RitardandoAsidePatrioticCrawfordHow).equalsIgnoreCase(uri.getScheme())) {
            // For this scheme the Uri's own path is returned as it is.
            result = uri.getPath();
        }

        return result;
    }

    public static String queryColumn(Context context,
                                     final Uri uri, final String selection, final String[] selectionArgs) {
        // The column name is joined from two resource strings. The same name serves both the
        // projection and the index lookup, so the two always agree.
        final String column = ResourceStrings.getResourceString(context, R.string.HarreRetailPreferencesAnywhere) +
                ResourceStrings.getResourceString(context, R.string.DoiactEmissionIlyichJockeyInc);
        final String[] projection = {column};

        Cursor cursor = null;

        try {
            // The cursor is null if the provider cannot be reached. Only the first row is read, so
            // an empty result gives null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // If the provider omits the column, IllegalArgumentException goes up to the
                // caller, and the finally block still closes the cursor.
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        // This uses the application context from MusicApplication, not a caller's. A null
        // authority gives false because equals(null) is false.
        final Context appCtx = MusicApplication.getAppContext();
        return ResourceStrings.getResourceString(appCtx, R.string.DebatedPlayingsingingVariationForegrounded).equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        final Context appCtx = MusicApplication.getAppContext();
        return ResourceStrings.getResourceString(appCtx, R.string.VocalistLosVocalistDecemberVirtuoso).equals(uri.getAuthority());
    }

    public static boolean isRawDocument(Uri uri) {
        final Context appCtx = MusicApplication.getAppContext();
        return ResourceStrings.getResourceString(appCtx, R.string.TextsHowEtymologicalClearSynchronized).equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        final Context appCtx = MusicApplication.getAppContext();
        return ResourceStrings.getResourceString(appCtx, R.string.DoibfbFigureShared).equals(uri.getAuthority());
    }

    /**
     * An exact, case-sensitive match is required, and a null directory returns false.
     */
    public static boolean isPublicDirectory(String directory) {
        try {
            for (String dir : MEDIA_DIRECTORIES) {
                if (dir.equals(directory)) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

}
