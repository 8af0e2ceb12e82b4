/*
 * Loads pages of track entries on a single background thread and hands them to a callback on the
 * main thread. startLoad queues a state reset or a page advance, followed by a retrieveAsync
 * runnable. That runnable picks one of three sources by global flags: searchStreams gathers about
 * 20 stream items across several extractor pages, queryLocalMusic reads the device media store,
 * and loadItems fetches one search or playlist page per call. The paging state (nextPage,
 * currentQuery, playlistMode, endReached, pageNumber) is shared by these methods and is only
 * written from executor tasks, so the single-thread executor keeps reads and writes in queue
 * order. Each extractor item becomes a RitardandoSimultaneousSizeInstrumentDynamic, with download
 * state and file paths added from ChamberMacedoniaDistributors.
 */
package com.raltalin.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

class MarchCobbHelped {

    private final Context appContext;
    private final ViaderExistingLargest resultCallback;
    /**
     * Service index passed to getService in loadItems. The constructor fixes it at 0;
     * searchStreams chooses its service separately.
     */
    private final int sourceMode;
    /**
     * Single-thread executor, so tasks queued by startLoad run one after another and a reset
     * lambda always finishes before the load queued after it.
     */
    ExecutorService executor;
    /**
     * Bound to the main looper, so every resultCallback call runs on the UI thread in the order it
     * was posted.
     */
    Handler mainHandler;
    /**
     * Continuation token for the extractor's next page; null means the next fetch starts from the
     * first page.
     */
    private Page nextPage;
    private String currentQuery;
    private boolean playlistMode;
    /**
     * Set once the extractor reports no further page; the load methods then return null or stop
     * looping.
     */
    private boolean endReached;
    /**
     * Multiplied by 20 to build each item's index. startLoad sets it to 0 on a fresh load and adds
     * 1 per follow-up load, while searchStreams sets it to 1 on clear and adds 1 per continuation
     * page.
     */
    private int pageNumber;
    /**
     * These format strings and regexes are static but are filled by the constructor from
     * resources. formatDuration and the id helpers therefore depend on at least one instance
     * having been built, and each new instance overwrites them.
     */
    private static String dayTimeFormat;
    private static String hourTimeFormat;
    private static String minuteTimeFormat;
    private static String[] idPatterns;
    private static String noisePattern;

    MarchCobbHelped(ViaderExistingLargest callback, Context mAppContext) {
        this.sourceMode = 0;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.nextPage = null;
        this.currentQuery = null;
        this.playlistMode = false;
        this.endReached = false;
        this.pageNumber = -1;
        this.resultCallback = callback;
        this.appContext = mAppContext;
        // Initialize static fields here
        noisePattern = GeissenklosterleNightclubsBook.getString(appContext, 2131952206);
        // Candidate id regexes, tried in this order by extractId; the first one that matches wins,
        // and each must define capture group 1.
        idPatterns = new String[]{
                GeissenklosterleNightclubsBook.getString(appContext, 2131952013),
                GeissenklosterleNightclubsBook.getString(appContext, 2131951707),
                GeissenklosterleNightclubsBook.getString(appContext, 2131952502),
                GeissenklosterleNightclubsBook.getString(appContext, 2131952316)
        };
        dayTimeFormat = GeissenklosterleNightclubsBook.getString(appContext, 2131951618);
        hourTimeFormat = GeissenklosterleNightclubsBook.getString(appContext, 2131952355);
        minuteTimeFormat = GeissenklosterleNightclubsBook.getString(appContext, 2131952485);
    }

    /**
     * Strips the noise match from the URL with removeNoise, then returns capture group 1 of the
     * first idPatterns entry that finds a match, or null when none match. The patterns are
     * recompiled on every call.
     */
    private String extractId(String url) {
        String cleaned = removeNoise(url);
        String id = null;
        for (String p : idPatterns) {
            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(cleaned);
            if (matcher.find()) {
                id = matcher.group(1);
                break;
            }
        }
        return id;
    }

    /**
     * Splits a second count into days, hours, minutes and seconds, then picks the shortest of
     * three formats whose leading unit is non-zero; negative input is clamped to 0. Example: 90061
     * gives 1, 1, 1, 1 with the day format, 3725 gives 1, 2, 5 with the hour format, and 59 gives
     * 0, 59 with the minute format. Locale.US keeps the digits stable whatever the device locale.
     */
    static String formatDuration(long totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        long days = totalSeconds / 86400;
        long dayRemainder = totalSeconds % 86400;
        long hours = dayRemainder / 3600;
        long hourRemainder = dayRemainder % 3600;
        long minutes = hourRemainder / 60;
        long secs = hourRemainder % 60;
        if (days > 0) {
            return String.format(Locale.US, dayTimeFormat, days, hours, minutes, secs);
        } else if (hours > 0) {
            return String.format(Locale.US, hourTimeFormat, hours, minutes, secs);
        } else {
            return String.format(Locale.US, minuteTimeFormat, minutes, secs);
        }
    }

    /**
     * Reads every music entry from the media store into list items and also uses the file path as
     * the thumbnail link. Only a fresh load (clear true) returns anything; a follow-up load gets
     * an empty list because this source has no paging.
     */
    private ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> queryLocalMusic(boolean clear, String query) {
        ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> newItems = new ArrayList<>();
        if (!clear) return newItems;

        Uri uri = SeemResultAsideConfused.getMediaUri(true);
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME};
        // The selection is built by joining the IS_MUSIC column name, a resource string and the
        // literal 1.
        String selection = MediaStore.Audio.Media.IS_MUSIC + GeissenklosterleNightclubsBook.getString(appContext, 2131952272) + "1";

        // try-with-resources closes the cursor, and a null cursor yields an empty list. Columns
        // are read by position, so their order must match projection.
        try (Cursor cursor = appContext.getContentResolver().query(uri, projection, selection, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RitardandoSimultaneousSizeInstrumentDynamic item = new RitardandoSimultaneousSizeInstrumentDynamic(cursor.getString(0));
                    item.filePath = cursor.getString(1);
                    item.title = cursor.getString(2);
                    item.isLocal = true;
                    item.thumbnailLink = item.filePath;
                    newItems.add(item);
                }
            }
        }
        return newItems;
    }

    /**
     * Collects stream items until it has at least 20 or has made three page fetches, continuing
     * from nextPage across calls. A clear call resets paging and stores the query. Once endReached
     * is set, a later call returns null. Any exception is printed and the items gathered so far
     * are returned.
     */
    private ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> searchStreams(boolean clear, String query) {
        ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> newItems = new ArrayList<>();

        if (clear) {
            nextPage = null;
            pageNumber = 1;
            endReached = false;
            currentQuery = query;
            playlistMode = false;
        }
        if (endReached) return null;

        // Hardcoded query override
        if (GeissenklosterleNightclubsBook.getString(appContext, 2131952501).equals(query)) {
            query = null;
            playlistMode = true;
        }


        try {
            StreamingService streamingService = PassingSometimesFictional.getService(ServiceList.b.i());
            ChamberMacedoniaDistributors adb = ChamberMacedoniaDistributors.getInstance(appContext);
            StreamInfoItem item;
            String artistCover = InternetToprankedInstrumentation.placeholderText;

            if (StringUtils.d(query) && playlistMode) {
                // The playlist branch always reads one hard-coded playlist URL; the query is not
                // used here.
                PlaylistExtractor extr = streamingService.c("https://soundcloud.com/sample-curator/sets/sample-playlist");
                extr.b();
                int retryCount = 0;
                int maxRetries = 3;
                int streamIndexOnPage = 0;
                // The size is checked before each fetch and a whole page is added at once. One
                // call can therefore return more than 20, for example 15 items plus a page of 10
                // gives 25.
                while (newItems.size() < 20 && retryCount < maxRetries) {
                    retryCount++;
                    ListExtractor.InfoItemsPage<StreamInfoItem> page;
                    // Without a token the first page is fetched. If an earlier pass already hit
                    // the end, that fetch is discarded and the loop stops.
                    if (nextPage == null) {
                        page = extr.o();
                        if (endReached) break;
                    } else {
                        page = extr.q(nextPage);
                        pageNumber++;
                    }
                    // Keeps the continuation token when another page exists; otherwise marks the
                    // end so the next pass or call stops.
                    if (page.d()) nextPage = page.c();
                    else {
                        nextPage = null;
                        endReached = true;
                    }

                    // An empty page ends the call early and returns whatever was collected so far.
                    if (page.b().size() < 1) {
                        return newItems;
                    }

                    for (StreamInfoItem streamInfo : page.b()) {
                        if (streamInfo.b() == InfoItem.InfoType.STREAM) {
                            item = streamInfo;
                            artistCover = InternetToprankedInstrumentation.placeholderText;
                            // Both id and url come from the same extractor field here, whereas
                            // loadItems derives the id with extractId.
                            String itemId = item.f();
                            String itemTitle = item.i();
                            String artist = item.c();
                            String channelTitle = item.j();
                            String url = item.f();
                            String uploadDate2 = item.e();
                            String duration2 = formatDuration(item.h());


                            // Likes stay as the placeholder unless the count is positive. A
                            // positive count is grouped using the default locale, so 12345 becomes
                            // 12,345 in an English locale.
                            String likes2 = artistCover;
                            if (item.k() > 0) {
                                likes2 = NumberFormat.getIntegerInstance().format(item.k());
                            }

                            // Two flags from the download store; when either is set, the stored
                            // audio and video paths are attached below.
                            boolean[] installStatus = adb.getDownloadState(itemId);

                            RitardandoSimultaneousSizeInstrumentDynamic stream = new RitardandoSimultaneousSizeInstrumentDynamic(
                                    1, itemId, itemTitle, artist, artistCover, url, uploadDate2, 0.0f, likes2, duration2,
                                    installStatus[0], installStatus[1]
                            );
                            stream.channelTitle = channelTitle;
                            // The index keeps counting across pages within one call because
                            // streamIndexOnPage is not reset per page. For example, pageNumber 2
                            // with counter 5 gives 45.
                            stream.index = (pageNumber * 20) + streamIndexOnPage;

                            if (installStatus[0] || installStatus[1]) {
                                String[] fp = adb.getFilePaths(stream.id);
                                stream.filePath = fp[0];
                                stream.filePathVideo = fp[1];
                            }
                            stream.thumbnailLinkHigh = artistCover;

                            newItems.add(stream);
                            streamIndexOnPage++;
                        }
                    }
                }

            } else {

                // The search branch uses currentQuery from the last clear call, so the query
                // argument of a follow-up call has no effect here.
                SearchExtractor extr = streamingService.f(currentQuery);
                extr.b();

                int retryCount = 0;
                int maxRetries = 3;
                int streamIndexOnPage = 0;

                while (newItems.size() < 20 && retryCount < maxRetries) {
                    retryCount++;

                    extr.o();
                    ListExtractor.InfoItemsPage<InfoItem> page;
                    if (nextPage == null) {
                        page = extr.o();
                        if (endReached) break;
                    } else {
                        page = extr.q(nextPage);
                        pageNumber++;
                    }
                    if (page.d()) nextPage = page.c();
                    else {
                        nextPage = null;
                        endReached = true;
                    }

                    if (page.b().size() < 1) {
                        return newItems;
                    }

                    // Only STREAM items are kept; other result types in the page are skipped and
                    // do not advance the index.
                    for (InfoItem infoItem : page.b()) {
                        if (infoItem.b() == InfoItem.InfoType.STREAM) {
                            item = (StreamInfoItem) infoItem;
                            artistCover = InternetToprankedInstrumentation.placeholderText;
                            String itemId = item.f();
                            String itemTitle = item.i();
                            String artist = item.c();
                            String channelTitle = item.j();
                            String url = item.f();
                            String uploadDate2 = item.e();
                            String duration2 = formatDuration(item.h());


                            String likes2 = artistCover;
                            if (item.k() > 0) {
                                likes2 = NumberFormat.getIntegerInstance().format(item.k());
                            }

                            boolean[] installStatus = adb.getDownloadState(itemId);


                            RitardandoSimultaneousSizeInstrumentDynamic stream = new RitardandoSimultaneousSizeInstrumentDynamic(
                                    1, itemId, itemTitle, artist, artistCover, url, uploadDate2, 0.0f, likes2, duration2,
                                    installStatus[0], installStatus[1]
                            );
                            stream.channelTitle = channelTitle;
                            stream.index = (pageNumber * 20) + streamIndexOnPage;

                            if (installStatus[0] || installStatus[1]) {
                                String[] fp = adb.getFilePaths(stream.id);
                                stream.filePath = fp[0];
                                stream.filePathVideo = fp[1];
                            }
                            stream.thumbnailLinkHigh = artistCover;

                            newItems.add(stream);
                            streamIndexOnPage++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newItems;
    }

    /**
     * Fetches exactly one page per call from the service chosen by sourceMode, either as a search
     * or as a playlist. It returns null when there is nothing to load: on a clear call whose query
     * fails StringUtils.e, on a follow-up after the end, or on a follow-up with no query and no
     * next page. Extraction errors propagate to the caller.
     */
    private ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> loadItems(String query, boolean clear) throws ExtractionException, IOException, Error {
        if (clear) {
            currentQuery = null;
            playlistMode = false;
            nextPage = null;
            endReached = false;

            if (StringUtils.e(query)) {
                currentQuery = query;
            } else {
                return null;
            }
        } else if (endReached) {
            return null;
        }

        // On a follow-up call, a query that passes the same check replaces currentQuery. Without
        // such a query, paging continues only while a next-page token exists.
        if (StringUtils.e(query)) {
            currentQuery = query;
        }
        if (!StringUtils.e(query)) {
            if (endReached) return null;
            if (nextPage == null) return null;
        }

        // Hardcoded query override
        if (currentQuery.equals(GeissenklosterleNightclubsBook.getString(appContext, 2131952501))) {
            // Certain fixed query strings are swapped for replacement sources and force
            // playlistMode. playlistMode is cleared only on a clear call, so follow-up calls keep
            // paging the replacement source in the same mode.
            currentQuery = GeissenklosterleNightclubsBook.getString(appContext, 2131952053);
            playlistMode = true;
        }
        else if (currentQuery.equals(InternetToprankedInstrumentation.featuredQuery) && InternetToprankedInstrumentation.featuredPlaylistUrl != null) {
            currentQuery = InternetToprankedInstrumentation.featuredPlaylistUrl;
            playlistMode = true;
        }
        else if (currentQuery.equals(GeissenklosterleNightclubsBook.getString(appContext, 2131952216))) {
            currentQuery = GeissenklosterleNightclubsBook.getString(appContext, 2131952009);
            playlistMode = true;
        }
        else if (currentQuery.equals(GeissenklosterleNightclubsBook.getString(appContext, 2131951715))) {
            currentQuery = GeissenklosterleNightclubsBook.getString(appContext, 2131952202);
            playlistMode = true;
        }
        else if (currentQuery.equals(GeissenklosterleNightclubsBook.getString(appContext, 2131952406))) {
            currentQuery = GeissenklosterleNightclubsBook.getString(appContext, 2131951619);
            playlistMode = true;
        }
        else if (currentQuery.equals(GeissenklosterleNightclubsBook.getString(appContext, 2131952178))) {
            currentQuery = GeissenklosterleNightclubsBook.getString(appContext, 2131951651);
            playlistMode = true;
        }

        ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> newItems = new ArrayList<>();
        StreamingService streamingService = PassingSometimesFictional.getService(sourceMode);

        // In playlistMode, currentQuery is handed to the extractor as a playlist address rather
        // than search text.
        if (playlistMode) {
            PlaylistExtractor extr = streamingService.c(currentQuery);
            extr.b();
            ListExtractor.InfoItemsPage<StreamInfoItem> page;
            if (nextPage == null) {
                page = extr.o();
            } else {
                page = extr.q(nextPage);
            }
            // Only the end flag is set here. nextPage keeps its last token, but endReached makes
            // the next non-clear call return null first.
            if (page.d()) nextPage = page.c();
            else endReached = true;
            ChamberMacedoniaDistributors adb = ChamberMacedoniaDistributors.getInstance(appContext);
            int count = 0;
            StreamInfoItem item;
            String artistCover = InternetToprankedInstrumentation.placeholderText;
            for (StreamInfoItem streamInfo : page.b()) {
                if (streamInfo.b() == InfoItem.InfoType.STREAM) {
                    item = streamInfo;
                    artistCover = InternetToprankedInstrumentation.placeholderText;
                    // The id is derived from the URL through extractId and is null when no pattern
                    // matches.
                    String itemId = extractId(item.f());
                    String itemTitle = item.i();
                    String artist = item.c();
                    String channelTitle = item.j();
                    String url = item.f();
                    String uploadDate2 = item.e();
                    String duration2 = formatDuration(item.h());
                    // Playlist items never show a like count; the placeholder is kept.
                    String likes2 = artistCover;


                    boolean[] installStatus = adb.getDownloadState(itemId);

                    RitardandoSimultaneousSizeInstrumentDynamic stream = new RitardandoSimultaneousSizeInstrumentDynamic(
                            1, itemId, itemTitle, artist, artistCover, url, uploadDate2, 0.0f, likes2, duration2,
                            installStatus[0], installStatus[1]
                    );
                    stream.channelTitle = channelTitle;
                    // The index is pageNumber * 20 plus the position among the streams on this
                    // page. After two follow-up loads pageNumber is 2, so the fifth stream (count
                    // 4) gets 44.
                    stream.index = (pageNumber * 20) + count;

                    if (installStatus[0] || installStatus[1]) {
                        String[] fp = adb.getFilePaths(stream.id);
                        stream.filePath = fp[0];
                        stream.filePathVideo = fp[1];
                    }
                    stream.thumbnailLinkHigh = artistCover;

                    newItems.add(stream);
                    count++;
                }
            }

        } else {
            SearchExtractor extr = streamingService.f(currentQuery);
            extr.b();
            ListExtractor.InfoItemsPage<InfoItem> page;
            if (nextPage == null) {
                page = extr.o();
            } else {
                page = extr.q(nextPage);
            }
            if (page.d()) nextPage = page.c();
            else endReached = true;
            ChamberMacedoniaDistributors adb = ChamberMacedoniaDistributors.getInstance(appContext);
            int count = 0;
            StreamInfoItem item;
            String artistCover = InternetToprankedInstrumentation.placeholderText;
            for (InfoItem infoItem : page.b()) {
                if (infoItem.b() == InfoItem.InfoType.STREAM) {
                    item = (StreamInfoItem) infoItem;
                    artistCover = InternetToprankedInstrumentation.placeholderText;
                    String itemId = extractId(item.f());
                    String itemTitle = item.i();
                    String artist = item.c();
                    String channelTitle = item.j();
                    String url = item.f();
                    String uploadDate2 = item.e();
                    String duration2 = formatDuration(item.h());


                    String likes2 = artistCover;
                    if (item.k() > 0) {
                        likes2 = NumberFormat.getIntegerInstance().format(item.k());
                    }

                    boolean[] installStatus = adb.getDownloadState(itemId);

                    RitardandoSimultaneousSizeInstrumentDynamic stream = new RitardandoSimultaneousSizeInstrumentDynamic(
                            1, itemId, itemTitle, artist, artistCover, url, uploadDate2, 0.0f, likes2, duration2,
                            installStatus[0], installStatus[1]
                    );
                    stream.channelTitle = channelTitle;
                    stream.index = (pageNumber * 20) + count;

                    if (installStatus[0] || installStatus[1]) {
                        String[] fp = adb.getFilePaths(stream.id);
                        stream.filePath = fp[0];
                        stream.filePathVideo = fp[1];
                    }
                    stream.thumbnailLinkHigh = artistCover;

                    newItems.add(stream);
                    count++;
                }
            }
        }
        return newItems;
    }

    /**
     * Finds the first match of noisePattern and replaces every literal occurrence of that matched
     * text with the placeholder, since String.replace is not regex-based. Text with no match is
     * returned unchanged.
     */
    private String removeNoise(String text) {
        Pattern pattern = Pattern.compile(noisePattern);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String match = matcher.group();
            return text.replace(match, InternetToprankedInstrumentation.placeholderText);
        }
        return text;
    }

    /**
     * Queues a state change followed by a load. A fresh load clears paging and sets pageNumber to
     * 0, then searches with the new query. A follow-up increments pageNumber and loads with a null
     * query, so the stored currentQuery and nextPage drive the fetch.
     */
    void startLoad(String query, boolean clear) {
        if (clear) {
            executor.execute(() -> {
                nextPage = null;
                endReached = false;
                pageNumber = 0;
                playlistMode = false;
            });
            executor.execute(new retrieveAsync(query, true));
        } else {
            executor.execute(() -> pageNumber++);
            executor.execute(new retrieveAsync(null, false));
        }
    }

    /**
     * Background task that reports the start, loads from the active source and posts the result
     * back through mainHandler. The reset flag tells the load methods whether paging state should
     * restart.
     */
    private class retrieveAsync implements Runnable {
        private final String query;
        private final boolean reset;

        retrieveAsync(String query, boolean reset) {
            this.query = query;
            this.reset = reset;
        }

        private void notifyStart() {
            resultCallback.onLoadStarted(reset);
        }

        /**
         * Passes the result unchanged, so a null from searchStreams after the end reaches
         * onResultsLoaded rather than onLoadFailed.
         */
        private void deliverSearch(ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> result) {
            resultCallback.onResultsLoaded(result, InternetToprankedInstrumentation.resultTypes[0]);
        }

        private void deliverLocal(ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> result) {
            resultCallback.onResultsLoaded(result, InternetToprankedInstrumentation.resultTypes[0]);
        }

        /**
         * A null result, whether from a caught exception or because loadItems had nothing to
         * fetch, is reported through onLoadFailed.
         */
        private void deliverLoaded(ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> result) {
            if (result != null) {
                resultCallback.onResultsLoaded(result, InternetToprankedInstrumentation.resultTypes[0]);
            } else {
                resultCallback.onLoadFailed();
            }
        }

        @Override
        public void run() {
            // Posted before the work starts, so the main thread sees onLoadStarted ahead of the
            // result posted at the end.
            mainHandler.post(this::notifyStart);
            // Sources are chosen in priority order: the stream search flag first, then the
            // system-locale flag for local media, otherwise loadItems.
            if (InternetToprankedInstrumentation.useStreamSearch) {
                ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> searchResult = searchStreams(reset, query);
                mainHandler.post(() -> deliverSearch(searchResult));
                return;
            }
            if (StudyKeysBelarus.getInstance(appContext).isSystemLocale) {
                ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> localResult = queryLocalMusic(reset, query);
                mainHandler.post(() -> deliverLocal(localResult));
                return;
            }
            ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> loadResult = null;
            try {
                loadResult = loadItems(query, reset);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local so the lambda below can capture it.
            ArrayList<RitardandoSimultaneousSizeInstrumentDynamic> finalResult = loadResult;
            mainHandler.post(() -> deliverLoaded(finalResult));
        }
    }
}
