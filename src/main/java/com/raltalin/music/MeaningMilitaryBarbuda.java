/*
 * Stores where downloaded audio and video files are kept, and the state of unfinished downloads,
 * in a local SQLite database with two tables. The main table has one row per item id, with an
 * audio path and a video path. The queue table is keyed by item id plus a numeric type. Table and
 * column names and SQL fragments all come from string resources, loaded into the fields before any
 * query runs. getInstance hands out one shared helper built on the application context, and the
 * two async wrappers run work on a two-thread pool and report back on the main thread.
 */
package com.raltalin.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MeaningMilitaryBarbuda extends SQLiteOpenHelper {

    /**
     * Single shared helper; the instance methods reach the database through this field rather than
     * this, so they depend on getInstance having created it.
     */
    private static MeaningMilitaryBarbuda instance;
    private final Context context;
    /**
     * Fixed pool of two threads, so at most two async loads or clears run at once and later ones
     * wait in the pool's queue.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper, so callbacks from the async methods run on the main thread.
     */
    private final Handler mainHandler;

    /**
     * Table and column names filled from string resources by loadStrings; every query and both
     * table-creation templates concatenate or format these values.
     */
    private String mainTable;
    private String queueTable;
    private String primaryKeyColumn;
    private String itemIdColumn;
    private String filePathColumn;
    private String filePathVideoColumn;
    private String titleColumn;
    private String timestampColumn;
    private String typeColumn;
    private String filesizeColumn;
    private String chunkColumn;
    private String directMp3LinkColumn;
    private String directMp4LinkColumn;
    private String thumbnailColumn;
    /**
     * Appended after a space to the timestamp column to form the ordering clause of getAllItems.
     */
    private String orderSuffix;

    private MeaningMilitaryBarbuda(Context context) {
        // The database name comes from a string resource; version 3 means a database created with
        // a lower version goes through onUpgrade.
        super(context, EmployedCourtsAudience.getString(context, R.string.InfluentialEuropeanIndia), null, 3);
        this.context = context;
        this.executor = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Loaded in the constructor so the names are set before onCreate or onUpgrade can run on
        // first database access.
        loadStrings();
    }

    // Загружаем строки, если они ещё не загружены
    private void loadStrings() {
        // Only mainTable is checked as the marker, because all fields are filled together in one
        // pass.
        if (mainTable == null) {
            mainTable = EmployedCourtsAudience.getString(context, R.string.AccentedProgressiveBarbudaKosovo);
            queueTable = EmployedCourtsAudience.getString(context, R.string.AbuseMunmedAffordSpeechHit);
            primaryKeyColumn = EmployedCourtsAudience.getString(context, R.string.ProceedingClientsBeginnerMixKelsey);
            itemIdColumn = EmployedCourtsAudience.getString(context, R.string.OrlandoHallsPmid);
            filePathColumn = EmployedCourtsAudience.getString(context, R.string.EachRespectivelySuccession);
            titleColumn = EmployedCourtsAudience.getString(context, R.string.DistinctivePlatformsMotifsEmployedDoijx);
            timestampColumn = EmployedCourtsAudience.getString(context, R.string.WashingtonBrunoLeast);
            typeColumn = EmployedCourtsAudience.getString(context, R.string.CohesionSpeedingBoundaries);
            filesizeColumn = EmployedCourtsAudience.getString(context, R.string.SocioeconomicCoincidingSchwind);
            chunkColumn = EmployedCourtsAudience.getString(context, R.string.ComposedCollectedTalwar);
            directMp3LinkColumn = EmployedCourtsAudience.getString(context, R.string.StaccatoArrangementPost);
            directMp4LinkColumn = EmployedCourtsAudience.getString(context, R.string.BrahmsPrintSignificantlyNightFindings);
            thumbnailColumn = EmployedCourtsAudience.getString(context, R.string.ContinuoStoredNetworks);
            filePathVideoColumn = EmployedCourtsAudience.getString(context, R.string.ContextsIntellectFlutesUnderlyingPrized);
            orderSuffix = EmployedCourtsAudience.getString(context, R.string.SufficientOmanDissonanceInternet);
        }
    }

    /**
     * Synchronized so concurrent first calls create a single helper; only the application context
     * is kept, not whatever context the caller passed in.
     */
    public static synchronized MeaningMilitaryBarbuda getInstance(Context context) {
        if (instance == null) {
            instance = new MeaningMilitaryBarbuda(context.getApplicationContext());
            // The constructor has already loaded the names, so this call returns at the mainTable
            // check.
            instance.loadStrings();
        }
        return instance;
    }

    // получение коллекции (синхронный метод)
    ArrayList getAllItems() {
        // Raw list holding PhraseOriginEither entries.
        ArrayList list = new ArrayList();
        SQLiteDatabase database = instance.getReadableDatabase();
        // Reads the id, title and both path columns of every main-table row, ordered by the
        // timestamp column followed by the resource suffix.
        Cursor cursor = database.query(mainTable,
                new String[]{itemIdColumn, titleColumn, filePathColumn, filePathVideoColumn},
                null,
                null,
                null,
                null,
                timestampColumn + SignificantlyDubnovLithuania.spaceSeparator + orderSuffix);

        // A null cursor or an empty table yields an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // One row can produce two entries: one for a non-null audio path and one for a
                // non-null video path, both carrying the same id and title. For example, a row
                // with both paths gives an audio entry followed by a video entry, while a row with
                // both paths null adds nothing.
                if (cursor.getString(2) != null)
                    list.add(new PhraseOriginEither(
                            cursor.getString(0),    //id
                            cursor.getString(1),    //title
                            cursor.getString(2),    //file path of mp3
                            null
                    ));

                if (cursor.getString(3) != null)
                    list.add(new PhraseOriginEither(
                            cursor.getString(0),    //id
                            cursor.getString(1),    //title
                            null,
                            cursor.getString(3)     //file path of mp4
                    ));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    // ============ АСИНХРОННЫЕ МЕТОДЫ ============

    interface TracksCallback {
        void onLoaded(ArrayList tracks);
        void onError(Exception e);
    }

    interface CompletionCallback {
        void onComplete();
        void onError(Exception e);
    }

    // Асинхронный метод загрузки треков (выполнение в фоновом потоке)
    void loadItemsAsync(final TracksCallback callback) {
        // getAllItems runs on a pool thread, and its result or any exception it throws is handed
        // to the callback through mainHandler, so the callback never runs on the pool thread.
        executor.execute(() -> {
            try {
                ArrayList tracks = getAllItems();
                mainHandler.post(() -> callback.onLoaded(tracks));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    // get all saved file paths from DB by ID of audio/video track (audio and video have same string ID)
    String[] getFilePaths(String id) {
        // Index 0 holds the audio path and index 1 the video path; both stay null when no row
        // matches or the query throws.
        String[] paths = new String[2];
        Cursor cursor;

        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            // The selection is built from the id column plus two resource fragments and takes the
            // id as its one bound argument.
            cursor = db.query(
                    mainTable,
                    new String[]{filePathColumn, filePathVideoColumn},
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{id},
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // If several rows share the id, the values from the last row read are the
                        // ones returned.
                        do {
                            paths[0] = cursor.getString(0);
                            paths[1] = cursor.getString(1);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            // Errors are printed and swallowed, so callers get the null-filled array instead of an
            // exception.
            e.printStackTrace();
        }

        return paths;
    }

    // look for broken download in queue (table queueTable)
    PhraseOriginEither findItem(String id, int type) {

        // Stays null when the queue has no entry for this id and type, or when reading fails.
        PhraseOriginEither fileData = null;

        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor cursor;
            // Matches queue rows on both item id and numeric type, joined by a resource fragment
            // and bound to the two selection arguments in that order.
            String selection = itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident) + " " + EmployedCourtsAudience.getString(context, R.string.GutenbergsDecisionsGeorgiaSheets) + " " + typeColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident);
            cursor = db.query(
                    queueTable,
                    new String[]{itemIdColumn, titleColumn, typeColumn, filePathColumn, filesizeColumn, chunkColumn, directMp3LinkColumn, thumbnailColumn},
                    selection,
                    new String[]{id, String.valueOf(type)},
                    null,
                    null,
                    null
            );

            try {
                // Only the first matching row is read.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    fileData = new PhraseOriginEither(cursor.getString(0));
                    fileData.title = cursor.getString(1);
                    // Type 1 puts the stored path into the audio field; any other type puts it
                    // into the video field and marks the item as video.
                    if (cursor.getInt(2) == 1) {        // 1 = audio track, otherwise video track
                        fileData.filePath = cursor.getString(3);
                    } else {
                        fileData.filePathVideo = cursor.getString(3);
                        fileData.isVideoItem = true;
                    }
                    // Size and chunk are read as ints, although saveQueueItem stores them from
                    // longs.
                    fileData.filesize = cursor.getInt(4);
                    fileData.chunk = cursor.getInt(5);
                    // The queue row's single link column is copied into the mp3 link field
                    // whatever the type.
                    fileData.directLinkToMp3 = cursor.getString(6);
                    fileData.thumbnailLink = cursor.getString(7);
                    // The video link is a resource prefix followed by the item id.
                    fileData.videoLink = EmployedCourtsAudience.getString(context, R.string.StandingChartsCeremonies) + fileData.id;
                }

            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly filled object is discarded on failure, so callers get either a complete
            // item or null.
            fileData = null;
        }
        return fileData;
    }


    // check if a saved file path is exist
    boolean[] hasFiles(String id) {
        // Both flags start false; index 0 reports a stored audio path and index 1 a stored video
        // path.
        boolean[] result = new boolean[2];
        SQLiteDatabase db = instance.getReadableDatabase();
        // The query text is a resource template filled with the two path columns, the table and
        // the id column, followed by the id comparison fragment with one bound argument.
        String query = String.format(EmployedCourtsAudience.getString(context, R.string.ThompsonGenresAuthorOrchestration),
                filePathColumn, filePathVideoColumn, mainTable, itemIdColumn)
                + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident);

        Cursor cursor = db.rawQuery(query, new String[]{id});
        // Only the first matching row is checked.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null) {
                result[0] = true;
            }
            if (cursor.getString(1) != null) {
                result[1] = true;
            }
        }

        cursor.close();
        return result;
    }

    void updateFilePath(PhraseOriginEither item, String filePath) {
        // First checks that a main-table row exists for the item's id before writing.
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(
                mainTable,
                new String[]{primaryKeyColumn},
                itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                new String[]{item.id},
                null,
                null,
                null
        );

        // This method only updates and never inserts, so an id missing from the main table leaves
        // the database unchanged.
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            // isVideoItem picks which path column to replace; the other path column keeps its
            // value.
            if (item.isVideoItem) {
                values.put(filePathVideoColumn, filePath);
            } else {
                values.put(filePathColumn, filePath);
            }

            // The read cursor is closed before the write is opened.
            cursor.close();
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.update(
                    mainTable,
                    values,
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{item.id}
            );
        } else {
            cursor.close();
        }
    }

    // try to save broken track to database (table queueTable)
    void saveQueueItem(String id, String filePath, String title, int type, long size,
                       long chunk, String directLinkToMp3, String thumbnail) {

        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor cursor;
            // The same id-and-type selection as findItem, so each id and type pair maps to one
            // queue entry.
            String selection = itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident) + " " + EmployedCourtsAudience.getString(context, R.string.GutenbergsDecisionsGeorgiaSheets) + " " + typeColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident);
            cursor = db.query(
                    queueTable,
                    new String[]{primaryKeyColumn},
                    selection,
                    new String[]{id, String.valueOf(type)},
                    null,
                    null,
                    null
            );

            try {
                // An existing entry gets every field overwritten; otherwise a new entry is
                // inserted, so repeated saves for the same pair update a row rather than add one.
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put(itemIdColumn, id);
                    // A null file path or link is stored as the emptyText constant instead of
                    // null, while title and thumbnail are stored as given.
                    values.put(filePathColumn, filePath != null ? filePath : SignificantlyDubnovLithuania.emptyText);
                    values.put(titleColumn, title);
                    values.put(typeColumn, type);
                    values.put(filesizeColumn, size);
                    values.put(chunkColumn, chunk);
                    // The link goes into the mp3 link column for every type; getBrokenItems and
                    // restoreFromQueue read it back as the mp4 link for video rows.
                    values.put(directMp3LinkColumn, directLinkToMp3 != null ? directLinkToMp3 : SignificantlyDubnovLithuania.emptyText);
                    values.put(thumbnailColumn, thumbnail);

                    cursor.close();
                    SQLiteDatabase wDB = instance.getWritableDatabase();
                    wDB.update(
                            queueTable,
                            values,
                            itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident) + " " + EmployedCourtsAudience.getString(context, R.string.GutenbergsDecisionsGeorgiaSheets) + " " + typeColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                            new String[]{id, String.valueOf(type)}
                    );
                } else {
                    ContentValues values = new ContentValues();
                    values.put(itemIdColumn, id);
                    values.put(filePathColumn, filePath != null ? filePath : SignificantlyDubnovLithuania.emptyText);
                    values.put(titleColumn, title);
                    values.put(typeColumn, type);
                    values.put(filesizeColumn, size);
                    values.put(chunkColumn, chunk);
                    values.put(directMp3LinkColumn, directLinkToMp3 != null ? directLinkToMp3 : SignificantlyDubnovLithuania.emptyText);
                    values.put(thumbnailColumn, thumbnail);

                    cursor.close();
                    SQLiteDatabase wDB = instance.getWritableDatabase();
                    wDB.insert(queueTable, null, values);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so a failed save leaves the queue as it was
            // without telling the caller.
            e.printStackTrace();
        }
    }


    // update file path of audio (if exist) or insert row with saved path of downloaded file (table mainTable)
    void upsertTrack(String itemId, String filePath, String title) {
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(
                mainTable,
                new String[]{primaryKeyColumn},
                itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                new String[]{itemId},
                null,
                null,
                null
        );

        // An existing row only gets its audio path replaced; its title, video path and original
        // timestamp stay, which keeps its position in getAllItems order.
        if (cursor.getCount() > 0) {            // update if row exist
            ContentValues values = new ContentValues();
            values.put(filePathColumn, filePath);

            cursor.close();
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.update(
                    mainTable,
                    values,
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{itemId}
            );
        } else {                                // row not exist, create one
            ContentValues values = new ContentValues();
            values.put(itemIdColumn, itemId);
            values.put(filePathColumn, filePath);
            values.put(titleColumn, title);
            // The timestamp is set only on insert, in epoch milliseconds, and is the sort key of
            // getAllItems.
            values.put(timestampColumn, System.currentTimeMillis());

            cursor.close();
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.insert(mainTable, null, values);
        }
    }


    // update file path of video-only track (if exist) or insert row with saved path of downloaded file (table mainTable)
    void upsertVideoTrack(String itemId, String filePathVideo, String title) {
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(
                mainTable,
                new String[]{primaryKeyColumn},
                itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                new String[]{itemId},
                null,
                null,
                null
        );

        // Same pattern as upsertTrack, but only the video path column is replaced on update.
        if (cursor.getCount() > 0) {            // update if row exist
            ContentValues values = new ContentValues();
            values.put(filePathVideoColumn, filePathVideo);

            cursor.close();
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.update(
                    mainTable,
                    values,
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{itemId}
            );
        } else {                                // row not exist, create one
            ContentValues values = new ContentValues();
            values.put(itemIdColumn, itemId);
            // A new row gets only a video path, with the audio path column left null, so
            // getAllItems lists just a video entry for it.
            values.put(filePathVideoColumn, filePathVideo);
            values.put(titleColumn, title);
            values.put(timestampColumn, System.currentTimeMillis());

            cursor.close();
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.insert(mainTable, null, values);
        }
    }


    /**
     * Deletes every row of the main table; the queue table is left untouched.
     */
    void clearAll() {
        try {
            SQLiteDatabase wDB = instance.getWritableDatabase();
            wDB.delete(
                    mainTable,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Асинхронный метод очистки БД (выполнение в фоновом потоке)
    void clearAllAsync(final CompletionCallback callback) {
        executor.execute(() -> {
            try {
                // clearAll catches its own exceptions, so a failed delete still reaches
                // onComplete; onError only sees what escapes clearAll.
                clearAll();
                mainHandler.post(callback::onComplete);
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }


    // clears audio file path field in database for specified id
    boolean clearFilePath(String id) {
        // Stays 0 if the update throws, so the method then returns false.
        int affected = 0;

        try {
            ContentValues values = new ContentValues();
            // Sets the audio path column to SQL NULL for every row with this id; the row itself
            // and its video path remain.
            values.put(filePathColumn, (String) null);
            SQLiteDatabase wDB = instance.getWritableDatabase();
            affected = wDB.update(
                    mainTable,
                    values,
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{id}
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
        // True when at least one row matched the id; false when none did or the update threw.
        return affected > 0;
    }


    // clears video file path field in database for specified id
    boolean clearFilePathVideo(String id) {
        int affected = 0;

        try {
            ContentValues values = new ContentValues();
            // Sets the video path column to SQL NULL for every row with this id, leaving the audio
            // path and the row itself in place.
            values.put(filePathVideoColumn, (String) null);
            SQLiteDatabase wDB = instance.getWritableDatabase();
            affected = wDB.update(
                    mainTable,
                    values,
                    itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident),
                    new String[]{id}
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return affected > 0;
    }

    //return a collection of broken items from queue table
    ArrayList getBrokenItems() {
        // Returns every queue entry, in primary-key order, as an item flagged as broken.
        ArrayList list = new ArrayList();

        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(
                queueTable,
                new String[]{itemIdColumn, titleColumn, filePathColumn, typeColumn, filesizeColumn, chunkColumn, directMp3LinkColumn, thumbnailColumn},
                null,
                null,
                null,
                null,
                primaryKeyColumn);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Type 1 builds an audio item with the stored path as its audio path; any other
                // type builds a video item.
                if (cursor.getInt(3) == 1) { // 1 = audio track, otherwise video track
                    PhraseOriginEither brokenItem = new PhraseOriginEither(
                            cursor.getString(0),    //id
                            cursor.getString(1),    //title
                            cursor.getString(2),    //file path
                            null
                    );
                    brokenItem.isBroken = true;
                    brokenItem.filesize = cursor.getInt(4);
                    brokenItem.chunk = cursor.getInt(5);
                    brokenItem.directLinkToMp3 = cursor.getString(6);
                    brokenItem.thumbnailLink = cursor.getString(7);
                    // Progress is a percentage truncated toward zero. For example, with chunk 512
                    // and filesize 2048, 512/2048 is 0.25, and times 100 gives 25.
                    brokenItem.progress = (int) (((float) brokenItem.chunk / brokenItem.filesize) * 100);
                    brokenItem.isVideoItem = false;
                    brokenItem.videoLink = EmployedCourtsAudience.getString(context, R.string.StandingChartsCeremonies) + brokenItem.id;
                    list.add(brokenItem);
                } else {
                    PhraseOriginEither brokenItem = new PhraseOriginEither(
                            cursor.getString(0),    //id
                            cursor.getString(1),    //title
                            null,
                            cursor.getString(2)     //file path
                    );
                    brokenItem.isBroken = true;
                    brokenItem.filesize = cursor.getInt(4);
                    brokenItem.chunk = cursor.getInt(5);
                    // Video rows take the shared link column as their mp4 link.
                    brokenItem.directLinkToMp4 = cursor.getString(6);
                    brokenItem.thumbnailLink = cursor.getString(7);
                    brokenItem.progress = (int) (((float) brokenItem.chunk / brokenItem.filesize) * 100);
                    brokenItem.isVideoItem = true;
                    brokenItem.videoLink = EmployedCourtsAudience.getString(context, R.string.StandingChartsCeremonies) + brokenItem.id;
                    list.add(brokenItem);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // onCreate can be reached through onUpgrade or the first database open, so the names are
        // ensured here as well.
        loadStrings(); // Загружаем строки перед созданием таблиц

        // The resource template is filled positionally, so the order of these arguments must match
        // its placeholders; reordering them changes the generated schema.
        String targetQuery = String.format(
                EmployedCourtsAudience.getString(context, R.string.FormattingTagenSeasonsCatchy),
                mainTable, primaryKeyColumn, itemIdColumn, titleColumn, filePathColumn,
                timestampColumn, filePathVideoColumn);
        database.execSQL(targetQuery);

        // The queue table is built from its own resource template, filled positionally with the
        // queue columns.
        String queueQuery = String.format(
                EmployedCourtsAudience.getString(context, R.string.DivineIdiosyncrasyGrenada),
                queueTable, primaryKeyColumn, itemIdColumn, typeColumn, filePathColumn,
                filesizeColumn, chunkColumn, titleColumn, directMp3LinkColumn,
                directMp4LinkColumn, thumbnailColumn);
        database.execSQL(queueQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database below version 3 runs the resource statement followed by a space and the
        // queue table name.
        if (oldVersion < 3) {
            String query = EmployedCourtsAudience.getString(context, R.string.PresidedActivitiesHousesWalkure) + SignificantlyDubnovLithuania.spaceSeparator + queueTable;
            db.execSQL(query);
        }
        // A database below version 2 also builds the queue table from the same template onCreate
        // uses.
        if (oldVersion < 2) {
            String queueQuery = String.format(
                    EmployedCourtsAudience.getString(context, R.string.DivineIdiosyncrasyGrenada),
                    queueTable, primaryKeyColumn, itemIdColumn, typeColumn, filePathColumn,
                    filesizeColumn, chunkColumn, titleColumn, directMp3LinkColumn,
                    directMp4LinkColumn, thumbnailColumn);
            db.execSQL(queueQuery);
        }
        // onCreate runs at the end of every upgrade, whatever the old version.
        onCreate(db);
    }

    // take saved file path and direct link from queue table, then remove the entry from the queue
    void restoreFromQueue(PhraseOriginEither item) {

        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            Cursor cursor;
            String selection = itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident) + " " + EmployedCourtsAudience.getString(context, R.string.GutenbergsDecisionsGeorgiaSheets) + " " + typeColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident);
            // The type argument is 0 for video items and 1 for audio, matching the convention that
            // 1 means audio in findItem and getBrokenItems.
            cursor = db.query(
                    queueTable,
                    new String[]{itemIdColumn, titleColumn, typeColumn, filePathColumn, filesizeColumn, chunkColumn, directMp3LinkColumn, thumbnailColumn},
                    selection,
                    new String[]{item.id, item.isVideoItem ? String.valueOf(0) : String.valueOf(1)},
                    null,
                    null,
                    null
            );

            try {
                // Only the fields for the item's own kind are filled; without a matching entry the
                // item is left unchanged.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (item.isVideoItem) {
                        item.filePathVideo = cursor.getString(3);
                        // For video items, the shared link column is read back as the mp4 link.
                        item.directLinkToMp4 = cursor.getString(6);
                    } else {
                        item.filePath = cursor.getString(3);
                        item.directLinkToMp3 = cursor.getString(6);
                    }
                }

            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The entry is deleted even when the read failed, and this step sits outside the try, so
        // an exception here reaches the caller.
        SQLiteDatabase db = instance.getReadableDatabase();
        String selection = itemIdColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident) + " " + EmployedCourtsAudience.getString(context, R.string.GutenbergsDecisionsGeorgiaSheets) + " " + typeColumn + EmployedCourtsAudience.getString(context, R.string.EvenSexyChinaPhrasing) + EmployedCourtsAudience.getString(context, R.string.PulseSimplerHearsPlatelAccident);
        db.delete(
                queueTable,
                selection,
                new String[]{item.id, item.isVideoItem ? String.valueOf(0) : String.valueOf(1)}
        );
    }
}
