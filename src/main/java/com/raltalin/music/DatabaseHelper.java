/*
 * Keeps two SQLite tables for media items. One is a cache of audio and video links for each item
 * id. The other holds partial downloads, keyed by item id plus a flag. A single helper instance,
 * made through getInstance, owns the database; table and column names are loaded once when it is
 * built, while SQL fragments are looked up through ResourceStrings on each call. Save and update
 * methods first query for a matching row, close that cursor, then update or insert. Read methods
 * turn rows back into MediaItem objects, and loadAndRemoveDownload reads a download entry into an
 * item and then deletes it.
 */
package com.raltalin.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper subclass used as one shared helper per process; callers reach it only through
 * getInstance.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Application context passed in by getInstance, kept to look up resource strings for every
     * query and SQL statement.
     */
    private final Context context;
    /**
     * The shared helper. Instance methods go through it rather than this; they are the same
     * object, because the constructor is private and only getInstance calls it.
     */
    private static DatabaseHelper instance;

    // Variables to hold string resources loaded at runtime
    private String cacheTable;
    private String downloadTable;
    private String idColumn;
    private String itemIdColumn;
    private String titleColumn;
    private String audioLinkColumn;
    private String videoLinkColumn;
    private String isVideoColumn;
    private String fileSizeColumn;
    private String downloadedBytesColumn;
    private String directLinkColumn;
    private String directLinkVideoColumn;
    private String thumbnailColumn;
    private String addedTimeColumn;
    private String limitClause;

    private DatabaseHelper(Context context) {
        // The database name comes from a resource string. SQLiteOpenHelper compares version 3 with
        // the stored version to choose between onCreate and onUpgrade.
        super(context, ResourceStrings.getString(context, R.string.date), null, 3);
        this.context = context;
        // Names must be loaded here because the query methods use the fields directly, and
        // onCreate only runs later, on the first database open.
        initStrings();
    }

    private void initStrings() {
        // The check on cacheTable means a second call, such as the one from onCreate, returns
        // without reloading.
        if (cacheTable == null) {
            cacheTable = ResourceStrings.getString(context, R.string.modification);
            downloadTable = ResourceStrings.getString(context, R.string.callable);
            idColumn = ResourceStrings.getString(context, R.string.packaging);
            itemIdColumn = ResourceStrings.getString(context, R.string.care);
            audioLinkColumn = ResourceStrings.getString(context, R.string.title);
            titleColumn = ResourceStrings.getString(context, R.string.link);
            addedTimeColumn = ResourceStrings.getString(context, R.string.sample);
            isVideoColumn = ResourceStrings.getString(context, R.string.isVideo);
            fileSizeColumn = ResourceStrings.getString(context, R.string.file_size);
            downloadedBytesColumn = ResourceStrings.getString(context, R.string.downloadedBytes);
            directLinkColumn = ResourceStrings.getString(context, R.string.directLink);
            directLinkVideoColumn = ResourceStrings.getString(context, R.string.directLinkVideo);
            thumbnailColumn = ResourceStrings.getString(context, R.string.thumbnailLink);
            videoLinkColumn = ResourceStrings.getString(context, R.string.added_time);
            limitClause = ResourceStrings.getString(context, R.string.limit_15);

            cacheTable = ResourceStrings.getString(context, R.string.modification);
            downloadTable = ResourceStrings.getString(context, R.string.callable);
            directLinkVideoColumn = ResourceStrings.getString(context, R.string.directLinkVideo);
            directLinkColumn = ResourceStrings.getString(context, R.string.directLink);
            thumbnailColumn = ResourceStrings.getString(context, R.string.thumbnailLink);
        }
    }

    /**
     * Synchronized so that two concurrent first calls still build only one helper. Storing the
     * application context means the helper never holds an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Upserts one download entry keyed by item id plus the isVideo flag; whether any row matches
     * decides between update and insert. Null link and direct link are stored as Constants.EMPTY,
     * while title and thumbnail are stored as given. Any failure is printed and swallowed, so the
     * caller gets no signal.
     */
    void saveDownloadItem(String id, String link, String title, int isVideo, long fileSize, long downloadedBytes, String directLink, String thumbnailLink) {
        try {
            // The selection joins itemIdColumn and isVideoColumn with resource pieces. Its two
            // arguments are bound in order: the id, then the flag as text, e.g. "1".
            Cursor s = instance.getReadableDatabase().query(
                    downloadTable, new String[]{idColumn}, 
                    itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question) + 
                    " " + ResourceStrings.getString(context, R.string.and) + " " + isVideoColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), 
                    new String[]{id, String.valueOf(isVideo)}, null, null, null);
            try {
                // Only the count matters here; the returned id column is never read.
                if (s.getCount() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(itemIdColumn, id);
                    cv.put(audioLinkColumn, link != null ? link : Constants.EMPTY);
                    cv.put(titleColumn, title);
                    cv.put(isVideoColumn, isVideo);
                    cv.put(fileSizeColumn, fileSize);
                    cv.put(downloadedBytesColumn, downloadedBytes);
                    cv.put(directLinkColumn, directLink != null ? directLink : Constants.EMPTY);
                    cv.put(thumbnailColumn, thumbnailLink);
                    // The lookup cursor is closed before the write. The finally block closes it
                    // again on every path.
                    s.close();
                    instance.getWritableDatabase().update(downloadTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question) + " " + ResourceStrings.getString(context, R.string.and) + " " + isVideoColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id, String.valueOf(isVideo)});
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put(itemIdColumn, id);
                    cv.put(audioLinkColumn, link != null ? link : Constants.EMPTY);
                    cv.put(titleColumn, title);
                    cv.put(isVideoColumn, isVideo);
                    cv.put(fileSizeColumn, fileSize);
                    cv.put(downloadedBytesColumn, downloadedBytes);
                    cv.put(directLinkColumn, directLink != null ? directLink : Constants.EMPTY);
                    cv.put(thumbnailColumn, thumbnailLink);
                    s.close();
                    instance.getWritableDatabase().insert(downloadTable, null, cv);
                }
            } finally {
                if (s != null) s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveCacheAudio(String id, String link, String title) {
        // Cache rows are keyed by item id alone, so audio and video links share one row. There is
        // no try here, unlike the download methods, so database errors reach the caller.
        Cursor s = instance.getReadableDatabase().query(cacheTable, new String[]{idColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id}, null, null, null);
        if (s.getCount() > 0) {
            ContentValues cv = new ContentValues();
            // An existing row only gets its audio link replaced; title and added time keep the
            // values from the first insert.
            cv.put(audioLinkColumn, link);
            s.close();
            instance.getWritableDatabase().update(cacheTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(itemIdColumn, id);
            cv.put(audioLinkColumn, link);
            cv.put(titleColumn, title);
            // Added time is set only when the row is first inserted, and getCachedItems sorts on
            // it.
            cv.put(addedTimeColumn, System.currentTimeMillis());
            s.close();
            instance.getWritableDatabase().insert(cacheTable, null, cv);
        }
    }
    
    /**
     * Same flow as saveCacheAudio but writing the video link column. A row first created by either
     * method keeps the title and time from that first call.
     */
    void saveCacheVideo(String id, String link, String title) {
        Cursor s = instance.getReadableDatabase().query(cacheTable, new String[]{idColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id}, null, null, null);
        if (s.getCount() > 0) {
            ContentValues cv = new ContentValues();
            cv.put(videoLinkColumn, link);
            s.close();
            instance.getWritableDatabase().update(cacheTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(itemIdColumn, id);
            cv.put(videoLinkColumn, link);
            cv.put(titleColumn, title);
            cv.put(addedTimeColumn, System.currentTimeMillis());
            s.close();
            instance.getWritableDatabase().insert(cacheTable, null, cv);
        }
    }

    void clearCache() {
        try {
            // A null where clause deletes every cache row. Errors are printed and ignored.
            instance.getWritableDatabase().delete(cacheTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the audio link to SQL NULL without deleting the row, so getCachedItems stops listing
     * that audio entry and getCachedLinkFlags reports false for it. Returns true when at least one
     * row matched, and false when none matched or the update threw.
     */
    boolean clearAudioLink(String id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(audioLinkColumn, (String) null);
            int rows = instance.getWritableDatabase().update(cacheTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id});
            return rows > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the item's path and direct link from its stored download entry, then deletes that
     * entry. The bound flag is "1" for an audio item and "0" for a video item, the same meaning
     * getAllDownloads and getDownload read back.
     */
    void loadAndRemoveDownload(MediaItem item) {
        try {
            Cursor s = instance.getReadableDatabase().query(downloadTable, new String[]{itemIdColumn, titleColumn, isVideoColumn, audioLinkColumn, fileSizeColumn, downloadedBytesColumn, directLinkColumn, thumbnailColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question) + " " + ResourceStrings.getString(context, R.string.and) + " " + isVideoColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{item.id, !item.isVideoItem ? String.valueOf(1) : String.valueOf(0)}, null, null, null);
            if (s.getCount() > 0) {
                s.moveToFirst();
                if (item.isVideoItem) {
                    // In the projection above, index 3 is the audio link column and index 6 the
                    // direct link column.
                    item.filePathVideo = s.getString(3);
                    item.directLinkToMp4 = s.getString(6);
                } else {
                    item.filePath = s.getString(3);
                    item.directLinkToMp3 = s.getString(6);
                }
            }
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the read whether or not a row was found. It sits outside the try, so a
        // failing delete throws to the caller.
        instance.getReadableDatabase().delete(downloadTable, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question) + " " + ResourceStrings.getString(context, R.string.and) + " " + isVideoColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{item.id, !item.isVideoItem ? String.valueOf(1) : String.valueOf(0)});
    }

    /**
     * Video counterpart of clearAudioLink: only the video link column of the row is set to null.
     */
    boolean clearVideoLink(String id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(videoLinkColumn, (String) null);
            int rows = instance.getWritableDatabase().update(cacheTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id});
            return rows > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds one MediaItem per download row, in order of the row id column, with every item marked
     * isBroken.
     */
    ArrayList<MediaItem> getAllDownloads() {
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor s = instance.getReadableDatabase().query(downloadTable, new String[]{itemIdColumn, titleColumn, audioLinkColumn, isVideoColumn, fileSizeColumn, downloadedBytesColumn, directLinkColumn, thumbnailColumn}, null, null, null, null, idColumn);
        if (s != null && s.moveToFirst()) {
            do {
                // A stored flag of 1 becomes an audio item and any other value a video item. The
                // link at index 2 goes into the third constructor argument for audio and the
                // fourth for video.
                int isVideo = s.getInt(3);
                if (isVideo == 1) {
                    MediaItem item = new MediaItem(s.getString(0), s.getString(1), s.getString(2), null);
                    item.isBroken = true;
                    item.filesize = s.getInt(4);
                    item.chunk = s.getInt(5);
                    item.directLinkToMp3 = s.getString(6);
                    item.thumbnailLink = s.getString(7);
                    // Percent done from bytes, e.g. chunk 250 of filesize 1000 gives 0.25 * 100 =
                    // 25. A filesize of 0 with chunk 0 gives NaN, which the int cast turns into 0.
                    item.progress = (int) ((float) item.chunk / (float) item.filesize * 100);
                    item.isVideoItem = false;
                    // The item's link is the link2 resource with the item id appended, the same
                    // rule getDownload uses.
                    item.videoLink = ResourceStrings.getString(context, R.string.link2) + item.id;
                    list.add(item);
                } else {
                    MediaItem item = new MediaItem(s.getString(0), s.getString(1), null, s.getString(2));
                    item.isBroken = true;
                    item.filesize = s.getInt(4);
                    item.chunk = s.getInt(5);
                    item.directLinkToMp4 = s.getString(6);
                    item.thumbnailLink = s.getString(7);
                    item.progress = (int) ((float) item.chunk / (float) item.filesize * 100);
                    item.isVideoItem = true;
                    item.videoLink = ResourceStrings.getString(context, R.string.link2) + item.id;
                    list.add(item);
                }
            } while (s.moveToNext());
        }
        // The cursor is closed whether or not any row was read; an empty table returns an empty
        // list.
        if (s != null) s.close();
        return list;
    }

    ArrayList<com.raltalin.music.MediaItem> getCachedItems() {
        ArrayList<com.raltalin.music.MediaItem> list = new ArrayList<>();
        // The order-by text is the added-time column, a space, then the clause held in
        // limitClause.
        Cursor s = instance.getReadableDatabase().query(cacheTable, new String[]{itemIdColumn, titleColumn, audioLinkColumn, videoLinkColumn}, null, null, null, null, addedTimeColumn + Constants.SPACE + limitClause);
        if (s != null && s.moveToFirst()) {
            do {
                // One row can yield two items, audio first and then video. A row whose two links
                // are both null yields nothing.
                if (s.getString(2) != null) {
                    list.add(new com.raltalin.music.MediaItem(s.getString(0), s.getString(1), s.getString(2), null));
                }
                if (s.getString(3) != null) {
                    list.add(new com.raltalin.music.MediaItem(s.getString(0), s.getString(1), null, s.getString(3)));
                }
            } while (s.moveToNext());
        }
        if (s != null) s.close();
        return list;
    }

    /**
     * Returns the audio link at index 0 and the video link at index 1. Both stay null when no row
     * matches or the query fails.
     */
    String[] getCachedLinks(String id) {
        String[] both = new String[2];
        try {
            Cursor s = instance.getReadableDatabase().query(cacheTable, new String[]{audioLinkColumn, videoLinkColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id}, null, null, null);
            try {
                if (s != null && s.moveToFirst()) {
                    do {
                        // If several rows matched, each pass overwrites the array, so the last
                        // row's values are returned.
                        both[0] = s.getString(0);
                        both[1] = s.getString(1);
                    } while (s.moveToNext());
                }
            } finally {
                if (s != null) s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return both;
    }

    /**
     * Loads one download entry by item id and flag. Returns null when no row matches or any error
     * occurs.
     */
    MediaItem getDownload(String id, int isVideo) {
        try {
            Cursor s = instance.getReadableDatabase().query(downloadTable, new String[]{itemIdColumn, titleColumn, isVideoColumn, audioLinkColumn, fileSizeColumn, downloadedBytesColumn, directLinkColumn, thumbnailColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question) + " " + ResourceStrings.getString(context, R.string.and) + " " + isVideoColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id, String.valueOf(isVideo)}, null, null, null);
            try {
                if (s.getCount() > 0) {
                    s.moveToFirst();
                    MediaItem item = new MediaItem(s.getString(0));
                    item.title = s.getString(1);
                    // Reads the stored flag rather than the isVideo argument; the query matched
                    // them, so they agree, and 1 fills the audio fields.
                    if (s.getInt(2) == 1) {
                        item.filePath = s.getString(3);
                        item.directLinkToMp3 = s.getString(6);
                    } else {
                        item.isVideoItem = true;
                        item.filePathVideo = s.getString(3);
                        item.directLinkToMp4 = s.getString(6);
                    }
                    // Size and byte count are read the same way for both kinds of entry.
                    item.filesize = s.getInt(4);
                    item.chunk = s.getInt(5);
                    item.thumbnailLink = s.getString(7);
                    item.videoLink = ResourceStrings.getString(context, R.string.link2) + item.id;
                    s.close();
                    return item;
                } else {
                    s.close();
                    return null;
                }
            } finally {
                if (s != null) s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;


    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // initStrings returns at once when the names are already loaded; the call makes sure the
        // formats below never receive null names.
        initStrings();
        // Each template receives the names in exactly this order, so the argument list and the
        // template string must be changed together.
        db.execSQL(String.format(ResourceStrings.getString(context, R.string.INSTALL), cacheTable, idColumn, itemIdColumn, titleColumn, audioLinkColumn, addedTimeColumn, videoLinkColumn));
        db.execSQL(String.format(ResourceStrings.getString(context, R.string.unmounted), downloadTable, idColumn, itemIdColumn, isVideoColumn, audioLinkColumn, fileSizeColumn, downloadedBytesColumn, titleColumn, directLinkColumn, directLinkVideoColumn, thumbnailColumn));
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run oldest first. Any stored version below 3 runs the statement built from the
        // description resource and the download table name. A version below 2 also runs the
        // download-table template. onCreate then runs both creation templates.
        if (oldVersion < 3) db.execSQL(ResourceStrings.getString(context, R.string.description) + Constants.SPACE + downloadTable);
        if (oldVersion < 2) db.execSQL(String.format(ResourceStrings.getString(context, R.string.unmounted), downloadTable, idColumn, itemIdColumn, isVideoColumn, audioLinkColumn, fileSizeColumn, downloadedBytesColumn, titleColumn, directLinkColumn, directLinkVideoColumn, thumbnailColumn));
        onCreate(db);
    }
    
    

    boolean[] getCachedLinkFlags(String id) {
        boolean[] flags = new boolean[2];
        // Formats the desc template with both link columns, the cache table and the id column,
        // then appends the comparison and a placeholder bound to id. flags[0] is true when an
        // audio link is stored and flags[1] when a video link is; with no row, both stay false.
        Cursor s = instance.getReadableDatabase().rawQuery(String.format(ResourceStrings.getString(context, R.string.desc), audioLinkColumn, videoLinkColumn, cacheTable, itemIdColumn) + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{id});
        if (s.getCount() > 0) {
            s.moveToFirst();
            if (s.getString(0) != null) flags[0] = true;
            if (s.getString(1) != null) flags[1] = true;
        }
        s.close();
        return flags;
    }
    
    /**
     * Replaces the audio or video link of an existing cache row, chosen by item.isVideoItem. When
     * no row has the item's id, nothing is written, unlike saveCacheAudio and saveCacheVideo,
     * which insert.
     */
    void updateCachedLink(MediaItem item, String link) {
        Cursor s = instance.getReadableDatabase().query(cacheTable, new String[]{idColumn}, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{item.id}, null, null, null);
        if (s.getCount() > 0) {
            ContentValues cv = new ContentValues();
            if (item.isVideoItem) cv.put(videoLinkColumn, link);
            else cv.put(audioLinkColumn, link);
            s.close();
            instance.getWritableDatabase().update(cacheTable, cv, itemIdColumn + ResourceStrings.getString(context, R.string.equals) + ResourceStrings.getString(context, R.string.question), new String[]{item.id});
        } else {
            // The no-row path only closes the cursor; errors from the query are not caught here.
            s.close();
        }
    }
}
