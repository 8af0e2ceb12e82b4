/*
 * Loads lists of Track objects on one background thread and posts each outcome to a
 * TrackLoaderListener on the main thread. startLoad resets or advances the paging fields on the
 * caller's thread, then queues a retrieveAsync task. That task reads from one of three sources:
 * fetchTracks when lyrics are visible, loadLocalTracks when settings limit playback to local
 * tracks, and fetchPage otherwise. fetchTracks and fetchPage share the paging fields nextPage,
 * pageIndex, currentQuery, isPlaylistMode and endReached, so a follow-up call continues from where
 * the previous load stopped. The constructor reads format strings and URL patterns from resources
 * into static fields, which formatDuration, extractId and stripUrlPrefix then use.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

class TrackLoader {
    /**
     * Static and filled by every constructor call, so all instances share whatever the most
     * recently built loader read, and formatDuration can use them without an instance.
     */
    private static String durationWithDaysFormat;
    private static String durationWithHoursFormat;
    private static String durationFormat;
    private static String urlPrefixPattern;
    /**
     * Checked in array order by extractId; the first pattern that matches supplies capture group 1
     * as the id.
     */
    private static String[] urlPatterns;
    private final int startOffset = 0;
    /**
     * A single worker thread, so queued retrieveAsync tasks run one at a time in submission order
     * and never run alongside each other.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lets the worker hand listener callbacks back to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TrackLoaderListener callback;
    private final Context context;
    /**
     * Used to build Track.index as pageIndex * 20 + position; for example pageIndex 2 and the
     * fourth stream (idx 3) give 43. It stays -1 until startLoad or a refresh sets it.
     */
    private int pageIndex;
    /**
     * Continuation saved from the last fetched page; while it is null, the next fetch asks for the
     * first page.
     */
    private Page nextPage = null;
    private String currentQuery = null;
    /**
     * Set when the query resolves to a playlist rather than a search, and cleared by every reset.
     */
    private boolean isPlaylistMode = false;
    /**
     * Once set, later follow-up fetches stop early until a reload or refresh clears it.
     */
    private boolean endReached = false;

    TrackLoader(final TrackLoaderListener callback, final Context context) {
        pageIndex = -1;
        this.callback = callback;
        this.context = context;
        // These static fields must be set before any task runs, because formatDuration and
        // extractId read them.
        urlPrefixPattern = ResourceStrings.getString(context,R.string.youtube_url_prefix_pattern);
        urlPatterns = new String[] {
                ResourceStrings.getString(context,R.string.yt_pattern_watch_playlist),
                ResourceStrings.getString(context,R.string.yt_pattern_shorts),
                ResourceStrings.getString(context,R.string.yt_pattern_tracks),
                ResourceStrings.getString(context,R.string.yt_pattern_watch)
        };
        // Duration format
        durationWithDaysFormat = ResourceStrings.getString(context,R.string.duration_with_days_format);
        durationWithHoursFormat = ResourceStrings.getString(context,R.string.duration_with_hours_format);
        durationFormat = ResourceStrings.getString(context,R.string.duration_format);
    }

    /**
     * One load request. query and refresh are captured when the task is queued, so later startLoad
     * calls cannot change a task that is already waiting.
     */
    private class retrieveAsync implements Runnable {
        private final String query;
        private final boolean refresh;

        retrieveAsync(final String query, final boolean refresh) {
            this.query = query;
            this.refresh = refresh;
        }

        /**
         * Passes refresh as the loading flag, so the listener gets true only for reloads.
         */
        private void notifyLoadingChanged() {
            callback.onLoadingChanged(refresh);
        }

        private void publishStreamResults(final ArrayList<Track> result) {
            callback.onTracksLoaded(result, AppState.queueUrls[0]);
        }

        /**
         * Forwards the list with no null check; its only caller passes loadLocalTracks output,
         * which is never null.
         */
        private void publishSearchResults(final ArrayList<Track> result) {
            callback.onTracksLoaded(result, AppState.queueUrls[0]);
        }

        /**
         * A null list means nothing was loaded (end already reached, no usable query, or a
         * fetchPage failure) and goes to onEmpty. An empty non-null list still goes to
         * onTracksLoaded, along with AppState.queueUrls[0] as read on the main thread.
         */
        private void publishResults(final ArrayList<Track> result) {
            if (result != null) {
                callback.onTracksLoaded(result, AppState.queueUrls[0]);
            } else {
                callback.onEmpty();
            }
        }

        @Override
        public void run() {
            // Posted before the fetch starts, so the main-thread queue delivers the loading change
            // before the result posted later.
            mainHandler.post(this::notifyLoadingChanged);
            // Lyrics visibility is checked first, so it takes priority over the local-only
            // setting.
            if (AppState.lyricsVisible) {
                final ArrayList<Track> result = fetchTracks(refresh, query);
                mainHandler.post(() -> publishResults(result));
            } else if (AppSettings.get(context).localTracksOnly) {
                final ArrayList<Track> result = loadLocalTracks(refresh, query);
                mainHandler.post(() -> publishSearchResults(result));
            } else {
                ArrayList<Track> result = null;
                // Any Exception or Error from fetchPage, including extractor and IO failures,
                // leaves result null, and publishResults then reports it through onEmpty.
                try {
                    result = fetchPage(query, refresh);
                } catch (final Exception | Error e) {
                    // Default to null
                    e.printStackTrace();
                }

                // Copied into a final local because the lambda can capture only effectively final
                // variables.
                final ArrayList<Track> finalResult = result;
                mainHandler.post(() -> publishResults(finalResult));
            }
        }
    }

    /**
     * Removes the URL prefix, then returns group 1 of the first pattern that matches. Returns null
     * when no pattern matches, so ids built from it can be null. Each pattern is compiled again on
     * every call.
     */
    private String extractId(final String input) {
        final String url = stripUrlPrefix(input);
        for (String pattern : urlPatterns) {
            final Matcher matcher = Pattern.compile(pattern).matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and picks the shortest format that
     * fits. For example 90061 gives 1 day, 1 h, 1 min, 1 s with the days format; 3725 gives 1 h, 2
     * min, 5 s with the hours format; 125 gives 2 min, 5 s with the short format. Negative input
     * is treated as 0.
     */
    static String formatDuration(long totalSeconds) {
        // Ensure non-negative seconds
        if (totalSeconds < 0) totalSeconds = 0;

        final long days = totalSeconds / 86400;
        final long hours = (totalSeconds % 86400) / 3600;
        final long minutes = ((totalSeconds % 86400) % 3600) / 60;
        final long seconds = ((totalSeconds % 86400) % 3600) % 60;

        if (days > 0) {
            // Locale.US keeps the digits in the same form whatever the device locale is.
            return String.format(Locale.US, durationWithDaysFormat, days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, durationWithHoursFormat, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, durationFormat, minutes, seconds);
        }
    }

    /**
     * Builds tracks from a JSON array kept as a string resource. Only a refresh loads them; a
     * follow-up call returns an empty list, because the whole list arrives in one load.
     */
    private ArrayList<Track> loadLocalTracks(final boolean refresh, final String query) {
        final ArrayList<Track> page = new ArrayList<>();

        if (!refresh)
            return page;
        try {
            // Parse the list of local tracks
            final JSONArray arr = new JSONArray(ResourceStrings.getString(context,R.string.localTracksList));

            // Get list of downloaded links/ids
            TrackCache aCache = TrackCache.getInstance(context);

            // Append local tracks to the end of the result list
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject element = arr.getJSONObject(i);
                // The id is the entry's integer field turned into text, and it also keys the cache
                // lookup on the next line.
                final Track t = new Track(String.valueOf(element.getInt(ResourceStrings.getString(context,R.string.local_id_key))));
                // Only the first cache flag is used; local entries are never marked as downloaded
                // video.
                t.isDownloaded = aCache.getCachedLinkFlags(t.id)[0];
                t.isDownloadedVideo = false; // Never a downloaded video
                t.idx = i + 100; // artificial index
                t.title = element.getString(ResourceStrings.getString(context,R.string.local_title_key));
                t.duration = element.getString(ResourceStrings.getString(context,R.string.local_duration_key));
                t.directLinkToMp3 = element.getString(ResourceStrings.getString(context,R.string.local_path_key));
                // The download link, file path and preview link all point at the one local path.
                t.filePath = t.directLinkToMp3;
                t.directLinkToPreview = t.directLinkToMp3;
                t.rating = 100f;
                t.thumbnailLink = ResourceStrings.getString(context,R.string.localtracks_thumbail_link);
                page.add(t);
            }
        } catch (final Error | Exception e) {
            // A bad entry or failed lookup stops the loop but keeps the tracks already added, so
            // the result can be a partial list rather than null.
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Collects tracks from several pages into one list. It pulls pages until the list holds 20 or
     * three pages have been read, using either a fixed playlist (home title) or a search on
     * currentQuery. Whole pages are added, so the list can pass 20. It returns null only when
     * endReached was already set at entry; a caught exception returns whatever was gathered.
     */
    private ArrayList<Track> fetchTracks(final boolean refresh, final String query) {
        final ArrayList<Track> page = new ArrayList<>();
        String q = query;

        // Reset state on refresh
        if (refresh) {
            // A refresh restarts paging at pageIndex 1 and stores the query, so later non-refresh
            // calls, which get a null query, search the same text again.
            nextPage = null;
            pageIndex = 1;
            endReached = false;
            currentQuery = query;
            isPlaylistMode = false;
        }

        // No more pages to load
        if (endReached) return null;

        // On the home title, sets isPlaylistMode and clears q; both are checked by the branch
        // condition below.
        if (ResourceStrings.getString(context,R.string.home_title).equals(query)) {
            isPlaylistMode = true;
            q = null;
        }

        try {
            final StreamingService srv = ServiceProvider.getService(ServiceList.b.i());

            // Get list of downloaded links/ids
            final TrackCache aCache = TrackCache.getInstance(context);

            if (StringUtils.d(q) && isPlaylistMode) {
                // Home query: retrieve the tracks of the fixed playlist
                final PlaylistExtractor pe = srv.c("https://soundcloud.com/sample-uploader/sets/trap-remixes-of-popular-songs");
                pe.b();

                // Try to get tracks until minimum reached or 3 attempts have been made
                int retryAttempt = 0;
                // Track order for playlist
                int idx = 0;
                // Three attempts cap the network calls per load. For example, pages of 12 and then
                // 10 streams give 22 tracks and end the loop after two attempts.
                while (page.size() < 20 && retryAttempt < 3) {
                    ListExtractor.InfoItemsPage<StreamInfoItem> playlistStreamPage;

                    retryAttempt++;

                    // Get next page
                    if (nextPage == null) {
                        // With no saved continuation, the first page is read.
                        playlistStreamPage = pe.o();
                        if (endReached) return page;
                    } else {
                        // Continuation pages advance pageIndex, so their tracks get higher index
                        // values than the previous page.
                        playlistStreamPage = pe.q(nextPage);
                        pageIndex++;
                    }

                    // Continue if there are more pages
                    if (playlistStreamPage.d())
                        nextPage = playlistStreamPage.c();
                    else {
                        // When the d() check fails, the continuation is dropped and endReached
                        // set, so the next call returns null at its early exit.
                        nextPage = null;
                        endReached = true;
                    }

                    // An empty item list ends the loop at once, even when attempts remain.
                    if (playlistStreamPage.b().size() < 1) break;

                    // Only STREAM items become tracks; other items are skipped and do not advance
                    // idx.
                    for (final StreamInfoItem item : playlistStreamPage.b()) {
                        if (item.b() == InfoItem.InfoType.STREAM) {
                            final String url = item.f();
                            final String title = item.i();
                            final String uploader = item.c();
                            final String uploaderUrl = item.j();
                            final String dlink = item.f();
                            // If the e() list is empty, get(0) throws, and the outer catch returns
                            // the tracks gathered so far.
                            final String thumbnailLink = item.e().get(0).b();
                            final String time = formatDuration(item.h());

                            String strViews;
                            // Formatted with grouping for the default locale, for example 1234567
                            // as 1,234,567 in an English locale; zero or a negative count gives
                            // empty text.
                            if (item.k() > 0)
                                strViews = NumberFormat.getIntegerInstance().format(item.k());
                            else
                                strViews = AppState.emptyText;

                            // st[0] and st[1] feed the Track's two downloaded flags; when either
                            // is set, the cached paths below replace the file paths.
                            final boolean[] st = aCache.getCachedLinkFlags(url);
                            final Track t = new Track(1, url, title, uploader, AppState.emptyText, dlink, thumbnailLink, 0f, strViews, time, st[0], st[1]);

                            t.channelTitle = uploaderUrl;
                            // For example pageIndex 1 and idx 5 give index 25.
                            t.index = pageIndex * 20 + idx;
                            // Update filepath if it isdownloaded/cached
                            if (st[0] || st[1]) {
                                final String[] sl = aCache.getCachedLinks(t.id);
                                t.filePath = sl[0];
                                t.filePathVideo = sl[1];
                            }
                            t.thumbnailLinkHigh = AppState.emptyText;
                            page.add(t);
                            idx++;
                        }
                    }
                }

            } else {
                // Searches currentQuery rather than q, so follow-up calls with a null query
                // continue the search stored by the last refresh.
                final SearchExtractor searchExtractor = srv.f(currentQuery);
                searchExtractor.b();
                // Try to get search results until minimum reached or 3 attempts have been made
                int retryAttempt = 0;
                // Track order for search results
                int idx = 0;

                while (page.size() < 20 && retryAttempt < 3) {
                    ListExtractor.InfoItemsPage<InfoItem> searchPage;
                    retryAttempt++;
                    searchExtractor.o();
                    // Get next page
                    if (nextPage == null) {
                        searchPage = searchExtractor.o();
                        if (endReached) return page;
                    } else {
                        searchPage = searchExtractor.q(nextPage);
                        pageIndex++;
                    }
                    // Continue if there are more pages
                    if (searchPage.d())
                        nextPage = searchPage.c();
                    else {
                        nextPage = null;
                        endReached = true;
                    }
                    if (searchPage.b().size() < 1) break;
                    for (final InfoItem item : searchPage.b()) {
                        if (item.b() == InfoItem.InfoType.STREAM) {
                            // The cast depends on the STREAM type check just above.
                            final StreamInfoItem scInfoItem = (StreamInfoItem) item;
                            final String url = scInfoItem.f();
                            final String title = scInfoItem.i();
                            final String uploader = scInfoItem.c();
                            final String uploaderUrl = scInfoItem.j();
                            final String dlink = scInfoItem.f();
                            final String thumbnailLink = scInfoItem.e().get(0).b();
                            final String time = formatDuration(scInfoItem.h());
                            String strViews;
                            if (scInfoItem.k() > 0)
                                strViews = NumberFormat.getIntegerInstance().format(scInfoItem.k());
                            else
                                strViews = AppState.emptyText;
                            final boolean[] st = aCache.getCachedLinkFlags(url);
                            final Track t = new Track(1, url, title, uploader, AppState.emptyText, dlink, thumbnailLink, 0f, strViews, time, st[0], st[1]);
                            t.channelTitle = uploaderUrl;
                            t.index = pageIndex * 20 + idx;
                            // Update filepath if it isdownloaded/cached
                            if (st[0] || st[1]) {
                                final String[] sl = aCache.getCachedLinks(t.id);
                                t.filePath = sl[0];
                                t.filePathVideo = sl[1];
                            }
                            t.thumbnailLinkHigh = AppState.emptyText;
                            page.add(t);
                            idx++;
                        }
                    }
                }
            }
        } catch (
                final Exception e) {
            // Only Exception is caught here; an Error leaves run without any result being posted.
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Fetches one page from a playlist or a search. It returns null when there is nothing to
     * fetch: a reload whose query fails the StringUtils.e check, a follow-up after endReached, or
     * a follow-up with no query and no saved continuation. Exceptions and Errors go up to run,
     * which reports them as empty.
     */
    private ArrayList<Track> fetchPage(final String query, final boolean reload) throws ExtractionException, IOException, Error {
        String q;

        // Reset if it is  refresh
        if (reload) {
            // A reload clears every paging field before the new query is checked, so a rejected
            // query also ends any earlier paging.
            q = null;
            currentQuery = null;
            isPlaylistMode = false;
            nextPage = null;
            endReached = false;

            // Determine the query to use
            if (StringUtils.e(query)) {
                // Only a query that passes the check starts a new load.
                q = query;
            } else {
                return null; // invalid first query, nothing to retrieve
            }
        } else {
            // this is not a reset
            q = null;

            // No more pages to load
            if (endReached) return null;
            // Get query if available
            if (StringUtils.e(query)) {
                q = query;
            }
        }



        // With no new query, a follow-up reuses currentQuery only while a continuation exists.
        // currentQuery already holds the resolved value, so the title mapping below finds no match
        // and isPlaylistMode keeps its earlier value.
        if (q == null) {
            if (endReached) {
                return null;
            } else if (nextPage == null) {
                return null;
            } else {
                // Use existing query if available
                q = currentQuery;
            }
        }

        // Known titles map to their resource URLs and switch to playlist mode, and previousText
        // maps to currentText when that is set. Any other text is searched as typed.
        if (q.equals(ResourceStrings.getString(context,R.string.home_title))) {
            q = ResourceStrings.getString(context,R.string.home_url);
            isPlaylistMode = true;
        } else if (q.equals(AppState.previousText) && AppState.currentText != null) {
            q = AppState.currentText;
            isPlaylistMode = true;
        } else if (q.equals(ResourceStrings.getString(context,R.string.latest_title))) {
            q = ResourceStrings.getString(context,R.string.latest_url);
            isPlaylistMode = true;
        } else if (q.equals(ResourceStrings.getString(context,R.string.trending_title))) {
            q = ResourceStrings.getString(context,R.string.trending_url);
            isPlaylistMode = true;
        } else if (q.equals(ResourceStrings.getString(context,R.string.latestlisten_title))) {
            q = ResourceStrings.getString(context,R.string.latestlisten_url);
            isPlaylistMode = true;
        } else if (q.equals(ResourceStrings.getString(context,R.string.Favorites_title))) {
            q = ResourceStrings.getString(context,R.string.Favorites_url);
            isPlaylistMode = true;
        }
        // Stores the resolved value, not the title, so follow-up calls reach the same playlist or
        // search directly.
        currentQuery = q;
        final ArrayList<Track> page = new ArrayList<>();
        final StreamingService srv = ServiceProvider.getService(0);
        if (isPlaylistMode) {
            // If current query is playlist id, retrieve playlist tracks
            final PlaylistExtractor pe = srv.c(q);
            pe.b();
            ListExtractor.InfoItemsPage<StreamInfoItem> playlistStreamPage;
            // Fetch next page
            if (nextPage == null) {
                // With no saved continuation, the first page is read.
                playlistStreamPage = pe.o();
            } else {
                playlistStreamPage = pe.q(nextPage);
            }
            // Continue if there are more pages
            if (playlistStreamPage.d())
                nextPage = playlistStreamPage.c();
            else
                endReached = true;
            // Unlike fetchTracks, this keeps the old nextPage when the end is reached; endReached
            // alone stops later calls.
            final TrackCache aCache = TrackCache.getInstance(context);
            // Track order for playlist
            int idx = 0;
            for (final StreamInfoItem item : playlistStreamPage.b()) {
                if (item.b() == InfoItem.InfoType.STREAM) {
                    // The track id comes from extractId and keys the cache lookup, while dlink
                    // keeps the full item URL. When no pattern matches, both id and lookup key are
                    // null.
                    final String url = extractId(item.f());
                    final String title = item.i();
                    final String uploader = item.c();
                    final String uploaderUrl = item.j();
                    final String dlink = item.f();
                    final String thumbnailLink = item.e().get(0).b();
                    // Playlist tracks carry no view count on this path.
                    String strViews = AppState.emptyText;
                    final String time = formatDuration(item.h());
                    final boolean[] st = aCache.getCachedLinkFlags(url);
                    final Track t = new Track(1, url, title, uploader, AppState.emptyText, dlink, thumbnailLink, 0f, strViews, time, st[0], st[1]);

                    t.channelTitle = uploaderUrl;
                    // pageIndex is not advanced in this method, so it comes only from startLoad;
                    // for example pageIndex 2 and idx 0 give 40.
                    t.index = pageIndex * 20 + idx;
                    // Update filepath if it is downloaded/cached
                    if (st[0] || st[1]) {
                        final String[] sl = aCache.getCachedLinks(t.id);
                        t.filePath = sl[0];
                        t.filePathVideo = sl[1];
                    }
                    t.thumbnailLinkHigh = AppState.emptyText;
                    page.add(t);

                    idx++;
                }
            }
        } else {
            // Default search for current query
            final SearchExtractor searchExtractor = srv.f(q);
            // Same paging rules as the playlist branch, with non-stream items skipped.
            searchExtractor.b();
            ListExtractor.InfoItemsPage<InfoItem> searchPage;
            // Fetch next page
            if (nextPage == null) {
                searchPage = searchExtractor.o();
            }else {
                searchPage = searchExtractor.q(nextPage);
            }
            // Continue if there are more pages
            if (searchPage.d())
                nextPage = searchPage.c();
            else
                endReached = true;
            final TrackCache aCache = TrackCache.getInstance(context);
            // Track order for search results
            int idx = 0;
            for (final InfoItem item : searchPage.b()) {
                if (item.b() == InfoItem.InfoType.STREAM) {
                    final StreamInfoItem scInfoItem = (StreamInfoItem) item;
                    final String url = extractId(item.f());
                    final String title = scInfoItem.i();
                    final String uploader = scInfoItem.c();
                    final String uploaderUrl = scInfoItem.j();
                    final String dlink = scInfoItem.f();
                    final String thumbnailLink = scInfoItem.e().get(0).b();
                    String strViews = AppState.emptyText;
                    // Only a positive count is shown, formatted for the default locale.
                    if (scInfoItem.k() > 0)
                        strViews = NumberFormat.getIntegerInstance().format(scInfoItem.k());
                    final String time = formatDuration(scInfoItem.h());
                    final boolean[] st = aCache.getCachedLinkFlags(url);
                    final Track t = new Track(1, url, title, uploader, AppState.emptyText, dlink, thumbnailLink, 0f, strViews, time, st[0], st[1]);
                    t.channelTitle = uploaderUrl;
                    t.index = pageIndex * 20 + idx;
                    if (st[0] || st[1]) {
                        final String[] sl = aCache.getCachedLinks(t.id);
                        t.filePath = sl[0];
                        t.filePathVideo = sl[1];
                    }
                    t.thumbnailLinkHigh = AppState.emptyText;
                    page.add(t);
                    idx++;
                }
            }
        }
        return page;
    }

    /**
     * Removes the text of the first prefix-pattern match. String.replace removes every occurrence
     * of that text, not only the one that matched.
     */
    private String stripUrlPrefix(String str) {
        final Matcher matcher = Pattern.compile(urlPrefixPattern).matcher(str);
        if (matcher.find()) {
            str = str.replace(matcher.group(), AppState.emptyText);
        }
        return str;
    }

    /**
     * Entry point for callers. Only a reload passes a query; a follow-up passes null and depends
     * on the currentQuery and continuation saved by the previous load.
     */
    void startLoad(final String query, final boolean reload) {
        if (reload) {
            nextPage = null;
            endReached = false;
            // fetchPage keeps this 0 on reload, while fetchTracks overwrites it with 1 on refresh.
            pageIndex = 0;
            isPlaylistMode = false;
            executor.execute(new retrieveAsync(query, true));
        } else {
            // Advanced before the task runs; fetchTracks may advance it further while it reads
            // continuation pages.
            pageIndex++;
            executor.execute(new retrieveAsync(null, false));
        }
    }
}
