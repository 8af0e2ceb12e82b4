/*
 * Keeps two SQLite tables behind one process-wide helper. The links table holds an audio path, a
 * video path, a title and a save time per item id. The items table holds partial-download state
 * (path, size, chunk, links) per item id and type flag. Table names, column names and most SQL
 * fragments are string resources loaded into fields, so every query is assembled by concatenation
 * at call time. Callers get the helper through getInstance, write rows with the save methods, read
 * them back as MediaItem lists or path arrays, and clear or consume them; fillPathsAndRemove reads
 * an items row and then deletes it.
 */
package com.raltalin.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// Database handler for storing paths
class PathsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared helper created lazily by getInstance; every data method queries through this field,
     * and the private constructor means it is set before any of them can run.
     */
    private static PathsDatabaseHelper instance;
    /**
     * Context stored by the constructor, used to resolve every table, column and SQL string
     * resource.
     */
    private final Context appContext;
    /**
     * Names read from string resources by loadColumnNames; they stay null until then, and every
     * query and create statement is built from them.
     */
    private String linksTable, itemsTable, itemIdColumn, filePathColumn, videoFilePathColumn, titleColumn, timestampColumn, isVideoColumn, fileSizeColumn, chunkColumn, mp3LinkColumn, mp4LinkColumn, thumbnailColumn, idColumn, sortOrder;
    private PathsDatabaseHelper(Context context) {
        // The database name comes from a resource, version 3 drives onUpgrade, and no custom
        // cursor factory is used.
        super(context, ResourceStrings.get(context, R.string.database), null, 3);
        appContext = context;
        // Names are loaded eagerly so they are ready before onCreate, onUpgrade or any query needs
        // them.
        loadColumnNames();
    }

    private void loadColumnNames() {
        // linksTable serves as the loaded marker: once it is set, later calls such as the one from
        // onCreate return without rereading resources.
        if (linksTable == null) {
            linksTable = ResourceStrings.get(appContext, R.string.linksTable);
            itemsTable = ResourceStrings.get(appContext, R.string.itemsTable);
            idColumn = ResourceStrings.get(appContext, R.string.idColumn);
            itemIdColumn = ResourceStrings.get(appContext, R.string.idItemColumn);
            filePathColumn = ResourceStrings.get(appContext, R.string.filePathColumn);
            titleColumn = ResourceStrings.get(appContext, R.string.titleColumn);
            timestampColumn = ResourceStrings.get(appContext, R.string.timestampColumn);
            isVideoColumn = ResourceStrings.get(appContext, R.string.isVideoColumn);
            fileSizeColumn = ResourceStrings.get(appContext, R.string.fileSizeColumn);
            chunkColumn = ResourceStrings.get(appContext, R.string.chunkColumn);
            mp3LinkColumn = ResourceStrings.get(appContext, R.string.mp3LinkColumn);
            mp4LinkColumn = ResourceStrings.get(appContext, R.string.mp4LinkColumn);
            thumbnailColumn = ResourceStrings.get(appContext, R.string.thumbnailColumn);
            videoFilePathColumn = ResourceStrings.get(appContext, R.string.videoFilePathColumn);

            linksTable = ResourceStrings.get(appContext, R.string.linksTable);
            itemsTable = ResourceStrings.get(appContext, R.string.itemsTable);
            mp4LinkColumn = ResourceStrings.get(appContext, R.string.mp4LinkColumn);
            mp3LinkColumn = ResourceStrings.get(appContext, R.string.mp3LinkColumn);
            thumbnailColumn = ResourceStrings.get(appContext, R.string.thumbnailColumn);
            sortOrder = ResourceStrings.get(appContext, R.string.sortOrder);
        }
    }

    /**
     * Synchronized so concurrent first calls still build only one helper; later calls ignore their
     * context argument and return the existing instance.
     */
    public static synchronized PathsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // activity.
            instance = new PathsDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Save a song or video to the database
    void saveItem(String id, String path, String title, int isVideo, long filesize, long chunk, String mp3Link, String mp4Link) {
        // Upsert keyed on item id plus type flag: the selection joins two column conditions, and
        // the arguments bind in order to the id and then the flag. A matching row is rewritten in
        // place with every field; otherwise a new row is inserted.
        try {
            Cursor cursor = instance.getReadableDatabase()
                    .query(itemsTable,
                            new String[]{idColumn},
                            itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue) + " " + ResourceStrings.get(appContext, R.string.with) + " " + isVideoColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                            new String[]{id, String.valueOf(isVideo)},
                            null, null, null);
            // Errors raised while handling the cursor close it, attach any close failure as
            // suppressed, and are rethrown. The outer catch then logs any Exception, so callers
            // get no signal that the save failed.
            try {
                if (cursor.getCount() > 0) {
                    // Update the existing record if it already exists
                    ContentValues values = new ContentValues();
                    values.put(itemIdColumn, id);
                    // Only path and mp3Link get an empty-string fallback, so those two columns
                    // never receive SQL NULL from this method; title and mp4Link are written as
                    // given.
                    values.put(filePathColumn, path != null ? path : Globals.emptyString);
                    values.put(titleColumn, title);
                    values.put(isVideoColumn, isVideo);
                    values.put(fileSizeColumn, filesize);
                    values.put(chunkColumn, chunk);
                    values.put(mp3LinkColumn, mp3Link != null ? mp3Link : Globals.emptyString);
                    values.put(thumbnailColumn, mp4Link);
                    cursor.close();

                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.update(itemsTable,
                            values,
                            itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue) + " " + ResourceStrings.get(appContext, R.string.with) + " " + isVideoColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                            new String[]{id, String.valueOf(isVideo)});
                } else {
                    // Insert a new record if it does not exist
                    ContentValues values = new ContentValues();
                    values.put(itemIdColumn, id);
                    values.put(filePathColumn, path != null ? path : Globals.emptyString);
                    values.put(titleColumn, title);
                    values.put(isVideoColumn, isVideo);
                    values.put(fileSizeColumn, filesize);
                    values.put(chunkColumn, chunk);
                    values.put(mp3LinkColumn, mp3Link != null ? mp3Link : Globals.emptyString);
                    values.put(thumbnailColumn, mp4Link);
                    cursor.close();

                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.insert(itemsTable, null, values);
                }
            } catch (Throwable throwable) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                }
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert on the links table keyed by item id alone. An existing row gets only its audio path
     * replaced, keeping title, timestamp and video path. A new row also records the title and the
     * current time, which getPendingLinks sorts by. Database errors propagate to the caller,
     * unlike in saveItem.
     */
    void saveAudioPath(String id, String path, String title) {
        // If the link isn't in the database, then create it.
        Cursor alreadyExists = instance.getReadableDatabase()
                .query(linksTable,
                        new String[]{idColumn},
                        itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                        new String[]{id},
                        null, null, null);

        if (alreadyExists.getCount() > 0) {
            // If it was already in the database - update the existing entry.
            ContentValues newValues = new ContentValues();
            newValues.put(filePathColumn, path);
            alreadyExists.close();

            SQLiteDatabase db = instance.getWritableDatabase();
            db.update(linksTable,
                    newValues,
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id});
        } else {
            // Otherwise, make a new one.
            ContentValues toAdd = new ContentValues();
            toAdd.put(itemIdColumn, id);
            toAdd.put(filePathColumn, path);
            toAdd.put(titleColumn, title);
            toAdd.put(timestampColumn, System.currentTimeMillis());
            alreadyExists.close();

            SQLiteDatabase db = instance.getWritableDatabase();
            db.insert(linksTable, null, toAdd);
        }
    }

    /**
     * Video counterpart of saveAudioPath, so one link row can hold both paths: saveAudioPath(id,
     * a, t) then saveVideoPath(id, v, t) leaves a single row carrying a and v, with the time of
     * the first save.
     */
    void saveVideoPath(String id, String videoPath, String title) {
        // If the link isn't in the database, then create it.
        Cursor alreadyExists = instance.getReadableDatabase()
                .query(linksTable,
                        new String[]{idColumn},
                        itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                        new String[]{id},
                        null, null, null);

        if (alreadyExists.getCount() > 0) {
            // If it was already in the database - update the existing entry.
            ContentValues newValues = new ContentValues();
            newValues.put(videoFilePathColumn, videoPath);
            alreadyExists.close();

            SQLiteDatabase db = instance.getWritableDatabase();
            db.update(linksTable,
                    newValues,
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id});
        } else {
            // Otherwise, make a new one.
            ContentValues toAdd = new ContentValues();
            toAdd.put(itemIdColumn, id);
            toAdd.put(videoFilePathColumn, videoPath);
            toAdd.put(titleColumn, title);
            toAdd.put(timestampColumn, System.currentTimeMillis());
            alreadyExists.close();

            SQLiteDatabase db = instance.getWritableDatabase();
            db.insert(linksTable, null, toAdd);
        }
    }

    /**
     * Deletes every links row; a failure is only logged.
     */
    void clearLinks() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            db.delete(linksTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the audio path to SQL NULL instead of deleting the row, so the title and any video path
     * remain; hasPaths and getPendingLinks then treat the audio side as absent.
     */
    boolean clearAudioPath(String id) {
        // Clear an audio link from the database, and return TRUE if a row was modified.
        boolean modified = false;
        try {
            ContentValues values = new ContentValues();
            // The cast selects the String overload of ContentValues.put, since a bare null would
            // be ambiguous among its overloads.
            values.put(filePathColumn, (String) null);

            SQLiteDatabase db = instance.getWritableDatabase();
            int mod = db.update(linksTable,
                    values,
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id});
            // Any matched row counts as modified, even one whose audio path was already null.
            if (mod > 0) {
                modified = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modified;
    }

    /**
     * The type flag is inverted from isVideoItem: a video item looks up flag 0 and an audio item
     * flag 1, matching the rule that 1 marks audio. Only the first matching row is read; column 3
     * is the stored path and column 6 the stored download link, copied into the item's video or
     * audio fields.
     */
    void fillPathsAndRemove(MediaItem item) {
        // This function fills the paths for a song or video from the database, and also deletes it from the database.
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor itemCursor = db.query(itemsTable,
                    new String[]{itemIdColumn, titleColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, mp3LinkColumn, thumbnailColumn},
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue) + " " + ResourceStrings.get(appContext, R.string.with) + " " + isVideoColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{item.id, item.isVideoItem ? String.valueOf(0) : String.valueOf(1)},
                    null,
                    null,
                    null);
            // A miss leaves the item's fields untouched but still reaches the delete below.
            if (itemCursor.getCount() > 0) {
                itemCursor.moveToFirst();
                if (item.isVideoItem) {
                    item.filePathVideo = itemCursor.getString(3);
                    item.directLinkToMp4 = itemCursor.getString(6);
                } else {
                    item.filePath = itemCursor.getString(3);
                    item.directLinkToMp3 = itemCursor.getString(6);
                }
            }
            itemCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The delete sits outside the try, so it runs even when the read failed or found nothing,
        // and its own failure propagates to the caller. It uses the same id and flag as the read;
        // for example, a video item with id X deletes the X row with flag 0.
        SQLiteDatabase db = instance.getReadableDatabase();
        db.delete(itemsTable,
                itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue) + " " + ResourceStrings.get(appContext, R.string.with) + " " + isVideoColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                new String[]{item.id, item.isVideoItem ? String.valueOf(0) : String.valueOf(1)});
    }

    /**
     * Video counterpart of clearAudioPath: nulls only the video path column, keeps the row, and
     * reports whether any row matched.
     */
    boolean clearVideoPath(String id) {
        // Clear a video link from the database, and return TRUE if a row was modified.
        boolean modified = false;
        try {
            ContentValues values = new ContentValues();
            values.put(videoFilePathColumn, (String) null);
            SQLiteDatabase db = instance.getWritableDatabase();
            int mod = db.update(linksTable,
                    values,
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id});
            if (mod > 0) {
                modified = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modified;
    }

    /**
     * Each items row becomes one MediaItem marked broken, in idColumn order; an empty table gives
     * an empty list.
     */
    ArrayList getBrokenItems() {
        // Get a list of songs and videos which need to complete download.
        ArrayList itemArray = new ArrayList();
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor items = db.query(itemsTable,
                new String[]{itemIdColumn, titleColumn, filePathColumn, isVideoColumn, fileSizeColumn, chunkColumn, mp3LinkColumn, thumbnailColumn},
                null, null, null, null, idColumn);
        // An empty result skips the loop because moveToFirst returns false.
        if (items != null) {
            if (items.moveToFirst()) {
                do {
                    // A value of 1 in the type column marks an audio item.
                    if (items.getInt(3) != 1) {
                        // Video rows pass the stored path as the fourth constructor argument and
                        // the link into directLinkToMp4. Audio rows below use the third argument
                        // and directLinkToMp3.
                        MediaItem newItem = new MediaItem(items.getString(0), items.getString(1), null, items.getString(2));
                        newItem.isBroken = true;
                        newItem.filesize = items.getInt(4);
                        newItem.chunk = items.getInt(5);
                        newItem.directLinkToMp4 = items.getString(6);
                        newItem.thumbnailLink = items.getString(7);
                        // Progress is a percentage computed in float and then truncated: chunk 250
                        // of filesize 1000 gives 25. With filesize 0, Java's float-to-int cast
                        // yields Integer.MAX_VALUE for a positive chunk and 0 when chunk is also
                        // 0.
                        newItem.progress = (int) ((float) newItem.chunk / newItem.filesize * 100);
                        newItem.isVideoItem = true;
                        // videoLink is the playlistLink resource with the item id appended, for
                        // both types.
                        newItem.videoLink = ResourceStrings.get(appContext, R.string.playlistLink) + newItem.id;
                        itemArray.add(newItem);
                    } else {
                        MediaItem newItem = new MediaItem(items.getString(0), items.getString(1), items.getString(2), null);
                        newItem.isBroken = true;
                        newItem.filesize = items.getInt(4);
                        newItem.chunk = items.getInt(5);
                        newItem.directLinkToMp3 = items.getString(6);
                        newItem.thumbnailLink = items.getString(7);
                        newItem.progress = (int) ((float) newItem.chunk / newItem.filesize * 100);
                        newItem.isVideoItem = false;
                        newItem.videoLink = ResourceStrings.get(appContext, R.string.playlistLink) + newItem.id;
                        itemArray.add(newItem);
                    }
                } while (items.moveToNext());
            }
        }
        if (items != null) {
            items.close();
        }

        return itemArray;
    }

    /**
     * Rows are ordered by save time, with the sortOrder resource appended after the timestamp
     * column in the ORDER BY clause.
     */
    ArrayList getPendingLinks() {
        // Returns an arraylist with one item for each stored audio or video path
        ArrayList itemArray = new ArrayList();
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor items = db.query(linksTable,
                new String[]{itemIdColumn, titleColumn, filePathColumn, videoFilePathColumn},
                null, null, null, null, timestampColumn + Globals.spaceString + sortOrder);

        if (items != null) {
            if (items.moveToFirst()) {
                do {
                    // One link row can yield two items: a row holding both paths adds an audio
                    // item, then a video item with the same id and title. A row with both paths
                    // null adds none.
                    if (items.getString(2) != null) {
                        MediaItem newItem = new MediaItem(items.getString(0),
                                items.getString(1), items.getString(2), null);
                        itemArray.add(newItem);
                    }
                    if (items.getString(3) != null) {
                        MediaItem newItem = new MediaItem(items.getString(0), items.getString(1), null, items.getString(3));
                        itemArray.add(newItem);
                    }
                } while (items.moveToNext());
            }
        }
        if (items != null) {
            items.close();
        }

        return itemArray;
    }

    /**
     * Index 0 holds the audio path and index 1 the video path. Both stay null when no row matches
     * or an error is logged. If several rows share the id, the loop leaves the last row's values.
     */
    String[] getLinkPaths(String id) {
        // This function reads the audio and video paths of a link from the database.
        String[] paths = new String[2];
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor itemCursor = db.query(linksTable,
                    new String[]{filePathColumn, videoFilePathColumn},
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id},
                    null,
                    null,
                    null);

            if (itemCursor != null) {
                try {
                    if (itemCursor.moveToFirst()) {
                        do {
                            paths[0] = itemCursor.getString(0); //audio file path
                            paths[1] = itemCursor.getString(1); //video file path
                        } while (itemCursor.moveToNext());
                    }
                } catch (Throwable throwable) {
                    // A close failure is attached as suppressed before rethrowing to the outer
                    // catch, which logs it and returns whatever was filled so far.
                    try {
                        itemCursor.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }
            }

            if (itemCursor != null) {
                itemCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paths;
    }

    /**
     * Looks up the items row for an id and type flag. A stored flag of 1 puts the path into
     * filePath; any other value puts it into filePathVideo and marks the item as video. Returns
     * null when nothing matches or an Exception is logged.
     */
    MediaItem getItem(String id, int isVideo) {
        // Get a single item from the database, or null if it isn't stored
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor cursor = db.query(itemsTable,
                    new String[]{itemIdColumn, titleColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, mp3LinkColumn, thumbnailColumn},
                    itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue) + " " + ResourceStrings.get(appContext, R.string.with) + " " + isVideoColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                    new String[]{id, String.valueOf(isVideo)},
                    null,
                    null,
                    null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    MediaItem myItem = new MediaItem(cursor.getString(0));
                    myItem.title = cursor.getString(1);
                    if (cursor.getInt(2) == 1) {
                        myItem.filePath = cursor.getString(3);
                    } else {
                        myItem.filePathVideo = cursor.getString(3);
                        myItem.isVideoItem = true;
                    }
                    myItem.filesize = cursor.getInt(4);
                    myItem.chunk = cursor.getInt(5);
                    myItem.directLinkToMp3 = cursor.getString(6);
                    myItem.thumbnailLink = cursor.getString(7);
                    myItem.videoLink = ResourceStrings.get(appContext, R.string.playlistLink) + myItem.id;
                    cursor.close();
                    return myItem;
                } else {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                }
                throw throwable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Index 0 is true when the first matching row has a non-null audio path, and index 1 when it
     * has a non-null video path; with no row, both stay false. Errors propagate to the caller.
     */
    boolean[] hasPaths(String id) {
        // Get availability from the database
        boolean[] pathArr = new boolean[2];
        SQLiteDatabase db = instance.getReadableDatabase();
        // The queryTemplateLink resource is formatted with the two path columns, the table and the
        // id column, then followed by the same id condition fragments, with the id bound as the
        // only argument.
        Cursor items = db.rawQuery(String.format(ResourceStrings.get(appContext, R.string.queryTemplateLink), filePathColumn, videoFilePathColumn, linksTable, itemIdColumn) + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                new String[]{id});
        if (items.getCount() > 0) {
            items.moveToFirst();
            if (items.getString(0) != null) {
                pathArr[0] = true;
            }
            if (items.getString(1) != null) {
                pathArr[1] = true;
            }
        }
        items.close();
        return pathArr;
    }

    /**
     * Writes the video or audio path column according to isVideoItem, and only when a links row
     * for the id already exists. With no such row nothing is inserted, unlike saveAudioPath and
     * saveVideoPath.
     */
    void setFilePath(MediaItem item, String path) {
        // Find the link of the item, then write the audio or video path to it.
        Cursor alreadyExists = instance.getReadableDatabase()
                .query(linksTable,
                        new String[]{idColumn},
                        itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue),
                        new String[]{item.id},
                        null, null, null);

        if (alreadyExists.getCount() > 0) {
            // If it was already in the database - update the existing entry.
            ContentValues newValues = new ContentValues();
            if (item.isVideoItem) {
                newValues.put(videoFilePathColumn, path);
            } else {
                newValues.put(filePathColumn, path);
            }
            alreadyExists.close();

            SQLiteDatabase db = instance.getWritableDatabase();
            db.update(linksTable, newValues, itemIdColumn + ResourceStrings.get(appContext, R.string.convertToString) + ResourceStrings.get(appContext, R.string.requestValue), new String[]{item.id});
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of the null guard, this reload does nothing when the constructor already filled
        // the names.
        loadColumnNames();
        // Format arguments must stay in the order the links create template expects; reordering
        // would put names into the wrong placeholders.
        db.execSQL(String.format(
                ResourceStrings.get(appContext, R.string.createTableLinksQuery),
                linksTable,
                idColumn,
                itemIdColumn,
                titleColumn,
                filePathColumn,
                timestampColumn,
                videoFilePathColumn));

        // Items table names are likewise passed in the order its template expects, mirrored in
        // onUpgrade.
        db.execSQL(String.format(
                ResourceStrings.get(appContext, R.string.createTableItemsQuery),
                itemsTable,
                idColumn,
                itemIdColumn,
                isVideoColumn,
                filePathColumn,
                fileSizeColumn,
                chunkColumn,
                titleColumn,
                mp3LinkColumn,
                mp4LinkColumn,
                thumbnailColumn));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 3 is current. From version 2, the items table is dropped, discarding stored
        // partial-download rows, and onCreate then runs both create statements. From version 1,
        // the items table is also created here before onCreate runs.
        if (oldVersion < 3) {
            db.execSQL(ResourceStrings.get(appContext, R.string.dropTableIfExists) + Globals.spaceString + itemsTable);
        }
        if (oldVersion < 2) {
            db.execSQL(String.format(
                    ResourceStrings.get(appContext, R.string.createTableItemsQuery),
                    itemsTable,
                    idColumn,
                    itemIdColumn,
                    isVideoColumn,
                    filePathColumn,
                    fileSizeColumn,
                    chunkColumn,
                    titleColumn,
                    mp3LinkColumn,
                    mp4LinkColumn,
                    thumbnailColumn));
        }
        onCreate(db);
    }
}
