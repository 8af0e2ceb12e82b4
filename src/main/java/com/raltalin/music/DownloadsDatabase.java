/*
 * Keeps a SQLite record of media downloads in two tables whose names, column names, SQL templates
 * and query fragments all come from string resources. A main table holds rows keyed by id with an
 * audio file path, a video file path, a title and a save timestamp. An item table holds rows keyed
 * by id plus a numeric type, with a file path, file size, chunk count, direct link and thumbnail
 * link; type 1 is read back as audio and any other value as video. Callers get the one shared
 * helper from getInstance, then upsert rows with the save methods, read them back as MediaItem
 * lists or single items, and clear or consume them. Every method reaches the database through the
 * static instance, so getInstance must run before any of them.
 */
package com.raltalin.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The constructor is private, so the only object is the one getInstance stores; that is why the
 * methods below can use the static instance field in place of this.
 */
class DownloadsDatabase extends SQLiteOpenHelper {
    /**
     * Table and column names are read from string resources by initColumnNames. They stay null
     * until it runs, and every SQL string built below concatenates them.
     */
    private String mainTableName;
    private String filePathColumn;
    private String rowIdColumn;
    private String idColumn;
    private String titleColumn;
    private String timestampColumn;
    /**
     * Appended after the timestamp column to form the ORDER BY clause in getCompletedItems.
     */
    private String sortOrder;
    private String filePathVideoColumn;
    private String itemTableName;
    private String typeColumn;
    private String fileSizeColumn;
    /**
     * Together with fileSizeColumn, gives the progress percentage computed in getBrokenItems.
     */
    private String chunkColumn;
    private String directLinkColumn;
    private String linkColumn;
    private String thumbnailColumn;
    private static DownloadsDatabase instance;
    /**
     * When built through getInstance, this is the application context, and every resource lookup
     * goes through it.
     */
    private final Context context;

    private DownloadsDatabase(Context context) {
        // The database file name comes from a resource. 3 is the schema version SQLiteOpenHelper
        // compares with the stored one to choose between onCreate and onUpgrade.
        super(context, ResourceStrings.get(context, R.string.KwabenaExerciseAlso), null, 3);
        this.context = context;
        // Names must be loaded before onCreate or onUpgrade can run, since those build their SQL
        // from them.
        initColumnNames();
    }

    private void initColumnNames() {
        // mainTableName doubles as the "already loaded" flag, so the repeated calls from the
        // constructor, getInstance and onCreate read the resources only once.
        if (mainTableName == null) {
            mainTableName = ResourceStrings.get(context, R.string.ConstraintsThroughoutFidelesEvident);
            itemTableName = ResourceStrings.get(context, R.string.LowVeryDrummerAlsoSolos);
            rowIdColumn = ResourceStrings.get(context, R.string.AngolaWwwsoundonsoundcomAngklung);
            idColumn = ResourceStrings.get(context, R.string.MerkerConsumersSlowingHumans);
            filePathColumn = ResourceStrings.get(context, R.string.SongwritersMifflinRepertoirePetSerialism);
            titleColumn = ResourceStrings.get(context, R.string.CymbalsDemandUkraine);
            timestampColumn = ResourceStrings.get(context, R.string.TapedAccentBeboperaFrancoisbernardDimensions);
            typeColumn = ResourceStrings.get(context, R.string.BasedTelemannPrintingPentatonicdiatonicDer);
            fileSizeColumn = ResourceStrings.get(context, R.string.ChangingSeashoreSimilar);
            chunkColumn = ResourceStrings.get(context, R.string.NineVarietyCourtRange);
            directLinkColumn = ResourceStrings.get(context, R.string.LookstheCzechDescendedPhysics);
            linkColumn = ResourceStrings.get(context, R.string.PressStatesIntroduction);
            thumbnailColumn = ResourceStrings.get(context, R.string.AlignedOboeStressManIslands);
            filePathVideoColumn = ResourceStrings.get(context, R.string.ScidPierluigiPrecededRedModern);
            sortOrder = ResourceStrings.get(context, R.string.AndersonDenserTechnical);
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a helper. The long-lived
     * singleton keeps the application context rather than the caller's context.
     */
    public static synchronized DownloadsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadsDatabase(context.getApplicationContext());
            instance.initColumnNames();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initColumnNames();
        String CREATE_TABLE = ResourceStrings.get(context, R.string.BachelorLessonImportanceAfghanistanGrazian);
        // The template is formatted with the main table name and six column names in this
        // positional order, so the resource's placeholders and this argument list must change
        // together.
        db.execSQL(String.format(CREATE_TABLE, mainTableName, rowIdColumn,idColumn,titleColumn,filePathColumn,timestampColumn,filePathVideoColumn));
        CREATE_TABLE = ResourceStrings.get(context, R.string.CarriedStoredTheyExpressUniquely);
        // Same scheme for the item table: its name followed by ten column names in the order the
        // item template expects.
        db.execSQL(String.format(CREATE_TABLE, itemTableName, rowIdColumn,idColumn,typeColumn,filePathColumn, fileSizeColumn, chunkColumn, titleColumn, directLinkColumn, linkColumn, thumbnailColumn));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For any stored version below 3, runs a statement built from a resource string,
        // Constants.SEPARATOR and the item table name.
        if (oldVersion < 3) db.execSQL(ResourceStrings.get(context, R.string.RelativeTestInventionMultiethnicMorley) + Constants.SEPARATOR + itemTableName);
        if (oldVersion < 2) db.execSQL(String.format(ResourceStrings.get(context, R.string.CarriedStoredTheyExpressUniquely), itemTableName, rowIdColumn,idColumn,typeColumn,filePathColumn, fileSizeColumn, chunkColumn, titleColumn, directLinkColumn, linkColumn, thumbnailColumn));
        // onCreate then runs after every upgrade, re-issuing both create statements.
        onCreate(db);
    }

    /**
     * Upsert on the main table keyed by id. An existing row only gets its audio path replaced,
     * keeping its title, timestamp and any video path. A new row gets the id, audio path, title
     * and the current time in milliseconds.
     */
    void saveAudioItem(String id, String filePath, String title) {
        Cursor cursor = instance.getReadableDatabase().query(
                mainTableName,
                new String[]{rowIdColumn},
                idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                new String[]{id}, null, null, null);
        // A count above zero means a row exists; the update then applies to every row sharing that
        // id.
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(filePathColumn, filePath);
            // The cursor is closed before the write in both branches, so the read handle is
            // released before the writable database is used.
            cursor.close();
            instance.getWritableDatabase().update(mainTableName, values,
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id});
        } else {
            ContentValues values = new ContentValues();
            values.put(idColumn, id);
            values.put(filePathColumn, filePath);
            values.put(titleColumn, title);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            instance.getWritableDatabase().insert(this.mainTableName, null, values);
        }
    }

    /**
     * Mirror of saveAudioItem that writes the video path column, so one id can hold both paths in
     * a single row. For example, saving audio and then video for id "x" leaves one row with both
     * paths and the timestamp from the first save.
     */
    void saveVideoItem(String id, String filePathVideo, String title) {
        Cursor cursor = instance.getReadableDatabase().query(
                mainTableName,
                new String[]{rowIdColumn},
                idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                new String[]{id}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(filePathVideoColumn, filePathVideo);
            cursor.close();
            instance.getWritableDatabase().update(mainTableName, values,
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id});
        } else {
            ContentValues values = new ContentValues();
            values.put(idColumn, id);
            values.put(filePathVideoColumn, filePathVideo);
            values.put(titleColumn, title);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            instance.getWritableDatabase().insert(this.mainTableName, null, values);
        }
    }

    /**
     * Turns every item-table row into a MediaItem marked broken, ordered by row id. The
     * projection's column order fixes the indexes 0 to 7 read below.
     */
    ArrayList getBrokenItems() {
        ArrayList playlist = new ArrayList();
        Cursor c = instance.getReadableDatabase().query(
                itemTableName,
                new String[]{idColumn, titleColumn,filePathColumn, typeColumn, fileSizeColumn, chunkColumn, directLinkColumn, thumbnailColumn},
                null, null, null, null,rowIdColumn);
        if (c != null && c.moveToFirst()) {
            do {
                // type 1 marks an audio item, anything else a video item
                if (c.getInt(3)==1) {
                    // The stored path goes in the third constructor argument for audio and the
                    // fourth for video, the same split getCompletedItems uses.
                    MediaItem item = new MediaItem(c.getString(0), c.getString(1),c.getString(2),null);
                    item.isBroken = true;
                    item.filesize = c.getInt(4);
                    item.chunk = c.getInt(5);
                    item.directLinkToMp3 = c.getString(6);
                    item.thumbnailLink = c.getString(7);
                    // Progress is chunk divided by size, times 100, in float, then truncated:
                    // chunk 250 and size 1000 give 25. A size of 0 yields NaN when chunk is 0,
                    // which casts to 0, and infinity otherwise, which casts to Integer.MAX_VALUE.
                    item.progress = (int)(((float)item.chunk/(float)item.filesize)*100);
                    item.isVideoItem = false;
                    // The link is a resource prefix followed by the id, built the same way for
                    // both types.
                    item.videoLink = ResourceStrings.get(context, R.string.PromotingHansDhrupad) + item.id;
                    playlist.add(item);
                } else {
                    MediaItem item = new MediaItem(c.getString(0), c.getString(1),null,c.getString(2));
                    item.isBroken = true;
                    item.filesize = c.getInt(4);
                    item.chunk = c.getInt(5);
                    // For video rows, the direct link column fills the mp4 field instead of the
                    // mp3 one.
                    item.directLinkToMp4 = c.getString(6);
                    item.thumbnailLink = c.getString(7);
                    item.progress = (int)(((float)item.chunk/(float)item.filesize)*100);
                    item.isVideoItem = true;
                    item.videoLink = ResourceStrings.get(context, R.string.PromotingHansDhrupad) + item.id;
                    playlist.add(item);
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return playlist;
    }

    /**
     * Deletes every row of the main table only; item-table rows remain. Failures are printed and
     * swallowed.
     */
    void clearAll() {
        try {
            instance.getWritableDatabase().delete(this.mainTableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert on the item table keyed by both id and type, so one id can have an audio row and a
     * video row. A null file path or direct link is stored as Constants.DEFAULT_VALUE, while a
     * null title or thumbnail is stored as null. Any exception, including one from the query, is
     * printed and swallowed, so the caller cannot tell whether the save happened.
     */
    void saveItem(String id, String filePath, String title, int type, long filesize, long chunk, String directLinkMp3, String thumbnailLink) {
        try {
            Cursor cursor = instance.getReadableDatabase().query(
                    itemTableName,
                    new String[]{rowIdColumn},
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked)
                            + " " +  ResourceStrings.get(context, R.string.GuillaumeYogyakartaEmotional) + " " + typeColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id,String.valueOf(type)}, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    // The update writes the same full set of values as the insert, including the
                    // id and type it matched on.
                    ContentValues values = new ContentValues();
                    values.put(idColumn, id);
                    values.put(filePathColumn, filePath == null ? Constants.DEFAULT_VALUE : filePath);
                    values.put(titleColumn, title);
                    values.put(typeColumn, type);
                    values.put(fileSizeColumn, filesize);
                    values.put(chunkColumn, chunk);
                    values.put(directLinkColumn, directLinkMp3 == null ? Constants.DEFAULT_VALUE : directLinkMp3);
                    values.put(thumbnailColumn, thumbnailLink);
                    cursor.close();
                    instance.getWritableDatabase().update(itemTableName, values,
                            idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked)
                                    + " " +  ResourceStrings.get(context, R.string.GuillaumeYogyakartaEmotional) + " " + typeColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                            new String[]{id,String.valueOf(type)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put(idColumn, id);
                    values.put(filePathColumn, filePath == null ? Constants.DEFAULT_VALUE : filePath);
                    values.put(titleColumn, title);
                    values.put(typeColumn, type);
                    values.put(fileSizeColumn, filesize);
                    values.put(chunkColumn, chunk);
                    values.put(directLinkColumn, directLinkMp3 == null ? Constants.DEFAULT_VALUE : directLinkMp3);
                    values.put(thumbnailColumn, thumbnailLink);
                    cursor.close();
                    instance.getWritableDatabase().insert(this.itemTableName, null, values);
                }
            } finally {
                // The finally block closes the cursor even if building the values or the write
                // throws.
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists main-table rows sorted by the timestamp column followed by Constants.SEPARATOR and
     * sortOrder. Each row yields an audio item if its audio path is non-null and a video item if
     * its video path is non-null. A row with both gives two items, audio first; a row with neither
     * gives none.
     */
    ArrayList getCompletedItems() {
        ArrayList playlist = new ArrayList();
        Cursor c = instance.getReadableDatabase().query(
                mainTableName,
                new String[]{idColumn, titleColumn,filePathColumn, filePathVideoColumn},
                null, null, null, null, timestampColumn + Constants.SEPARATOR + sortOrder);
        if (c != null && c.moveToFirst()) {
            do {
                if (c.getString(2) != null) {
                    playlist.add(new MediaItem(c.getString(0), c.getString(1),c.getString(2),null));
                }
                if (c.getString(3) != null) {
                    playlist.add(new MediaItem(c.getString(0), c.getString(1),null, c.getString(3)));
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return playlist;
    }

    /**
     * Returns {audio path, video path} for the id. No matching row, or an exception, leaves both
     * entries null. If several rows match, the loop keeps the last row's values.
     */
    String[] getFilePaths(String id) {
        String[] result = new String[2];
        try {
            Cursor cursor = instance.getReadableDatabase().query(mainTableName, new String[]{filePathColumn,filePathVideoColumn},
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked), new String[]{id}, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result[0] = cursor.getString(0);
                            result[1] = cursor.getString(1);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports which paths are set for the id as {audio, video}; with no row, both are false. The
     * SQL is a resource template formatted with the two path columns, the table and the id column,
     * followed by the same id condition used elsewhere. Unlike getFilePaths, exceptions reach the
     * caller.
     */
    boolean[] checkFileAvailability(String id) {
        boolean[] result = new boolean[2];
        Cursor cursor = instance.getReadableDatabase().rawQuery(String.format(ResourceStrings.get(context, R.string.MajorityArtificialTransactionsMosesWhen), filePathColumn, filePathVideoColumn, mainTableName, idColumn)+ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked), new String[]{id});
        if (cursor.getCount() > 0) {
            // Only the first matching row is inspected.
            cursor.moveToFirst();
            if (cursor.getString(0)!=null) result[0] = true;
            if (cursor.getString(1)!=null) result[1] = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Loads the item-table row matching both id and type into a new MediaItem. Returns null when
     * no row matches or when any exception occurs.
     */
    MediaItem findItem(String id, int type) {
        MediaItem item = null;
        try {
            Cursor cursor = instance.getReadableDatabase().query(
                    itemTableName,
                    new String[]{idColumn, titleColumn, typeColumn, filePathColumn, fileSizeColumn, chunkColumn, directLinkColumn, thumbnailColumn},
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked)
                            + " " +  ResourceStrings.get(context, R.string.GuillaumeYogyakartaEmotional) + " " + typeColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id,String.valueOf(type)}, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    item = new MediaItem(cursor.getString(0));
                    item.title = cursor.getString(1);
                    // Type 1 puts the stored path in filePath; any other type marks the item as
                    // video and puts the path in filePathVideo.
                    if (cursor.getInt(2)==1) item.filePath = cursor.getString(3);
                    else {
                        item.filePathVideo = cursor.getString(3);
                        item.isVideoItem = true;
                    }
                    item.filesize = cursor.getInt(4);
                    item.chunk = cursor.getInt(5);
                    item.directLinkToMp3 = cursor.getString(6);
                    item.thumbnailLink = cursor.getString(7);
                    item.videoLink = ResourceStrings.get(context, R.string.PromotingHansDhrupad) + item.id;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Replaces one path of an existing main-table row, chosen by item.isVideoItem. With no row,
     * nothing is inserted, so saveAudioItem or saveVideoItem must have created the row first.
     */
    void updateFilePath(MediaItem item, String filePath) {
        Cursor cursor = instance.getReadableDatabase().query(
                mainTableName,
                new String[]{rowIdColumn},
                idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                new String[]{item.id}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            if (item.isVideoItem) values.put(filePathVideoColumn, filePath);
            else values.put(filePathColumn, filePath);
            cursor.close();
            instance.getWritableDatabase().update(mainTableName, values,
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{item.id});
        } else {
            cursor.close();
        }
    }

    /**
     * Sets the audio path to SQL NULL, keeping the row and its video path. Returns true when at
     * least one row changed, and false when the id is absent or the update throws. Afterwards,
     * getCompletedItems no longer lists that audio item, and checkFileAvailability reports false
     * for it.
     */
    boolean clearFilePath(String id) {
        try {
            ContentValues values = new ContentValues();
            // The cast selects the put(String, String) overload, since a bare null would be
            // ambiguous among ContentValues.put overloads.
            values.put(filePathColumn, (String) null);
            int i = instance.getWritableDatabase().update(mainTableName, values,
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id});
            return (i > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Video counterpart of clearFilePath: nulls only the video path and reports the same way.
     */
    boolean clearVideoFilePath(String id) {
        try {
            ContentValues values = new ContentValues();
            values.put(filePathVideoColumn, (String) null);
            int i = instance.getWritableDatabase().update(mainTableName, values,
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{id});
            return (i > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Consumes the item-table row for the item's id and type, where type 0 stands for video and 1
     * for audio, taken from isVideoItem. It copies the stored path and direct link onto the item's
     * video or audio fields, then deletes the row. Title, size, chunk and thumbnail are not
     * copied.
     */
    void takeItem(MediaItem item) {
        try {
            Cursor cursor = instance.getReadableDatabase().query(
                    itemTableName,
                    new String[]{idColumn, titleColumn, typeColumn, filePathColumn, fileSizeColumn, chunkColumn, directLinkColumn, thumbnailColumn},
                    idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked)
                            + " " +  ResourceStrings.get(context, R.string.GuillaumeYogyakartaEmotional) + " " + typeColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                    new String[]{item.id,item.isVideoItem?String.valueOf(0):String.valueOf(1)}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (item.isVideoItem) {
                    item.filePathVideo = cursor.getString(3);
                    item.directLinkToMp4 = cursor.getString(6);
                } else {
                    item.filePath = cursor.getString(3);
                    item.directLinkToMp3 = cursor.getString(6);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The delete sits outside the try, so it runs even when the lookup found nothing or threw,
        // and any exception it raises reaches the caller.
        instance.getReadableDatabase().delete(itemTableName, idColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked)
                        + " " +  ResourceStrings.get(context, R.string.GuillaumeYogyakartaEmotional) + " " + typeColumn + ResourceStrings.get(context, R.string.DiscoursesCambodianAmericanInterweave) + ResourceStrings.get(context, R.string.LuciaProceedingAnalogSeeksWorked),
                new String[]{item.id,item.isVideoItem?String.valueOf(0):String.valueOf(1)});
    }
}
