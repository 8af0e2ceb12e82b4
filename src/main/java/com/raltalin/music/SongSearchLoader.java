/*
 * Loads pages of song results on one background thread and delivers them to a SearchResultListener
 * on the main thread. load only queues work on a single-thread executor; each retrieveAsync task
 * then picks one of three sources at run time: loadSearchItems when the alternate-service setting
 * is on, parseHtmlItems when app state is initialized, and fetchItems otherwise. The paging fields
 * nextPage, pageIndex, endReached, currentQuery and isPlaylist carry state from one call to the
 * next, and after construction they are changed only by tasks on that executor, so queued calls
 * see them in submission order. Regex and duration-format strings are read from resources in the
 * constructor into static fields that extractId and formatDuration depend on.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

class SongSearchLoader {

    /**
     * Every callback to this listener is posted through mainHandler, so it runs on the main thread
     * and never on the executor.
     */
    private final SearchResultListener listener;
    private final Context context;
    private final int initialCount = 0;
    /**
     * One worker thread runs queued tasks one at a time in submission order, which is what lets
     * the paging fields below be shared without locking.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Multiplied by 20 and added to an item's position to give Song.index; it is -1 until the
     * first reset sets it.
     */
    private int pageIndex;
    /**
     * Null means the next request asks for the first page; otherwise it holds the page handle
     * returned with the previous result.
     */
    private Page nextPage = null;
    private String currentQuery = null;
    private boolean isPlaylist = false;
    /**
     * Once set, continuation calls stop early (null or no items) until a reset clears it.
     */
    private boolean endReached = false;
    /**
     * Static, so every loader shares one copy and each new loader overwrites it; formatDuration
     * fails with a NullPointerException from String.format if no loader has been built yet.
     */
    private static String daysFormat;
    private static String hoursFormat;
    private static String minutesFormat;

    /**
     * Regex whose first match is removed from a URL before the id patterns run.
     */
    private static String stripPattern;
    /**
     * Tried in array order by extractId; each must have at least one capturing group, because
     * group 1 is read on a match.
     */
    private static String[] urlPatterns;

    SongSearchLoader(SearchResultListener listener, Context context) {
        pageIndex = -1;
        this.listener = listener;
        this.context = context;

        // Assigning static fields from an instance constructor means the most recently constructed
        // loader decides the patterns and formats used by all loaders.
        stripPattern = ResourceHelper.getResourceString(context,R.string.noise_pattern);

        urlPatterns = new String[]{
                ResourceHelper.getResourceString(context,R.string.id_pattern_1),
                ResourceHelper.getResourceString(context,R.string.id_pattern_2),
                ResourceHelper.getResourceString(context,R.string.id_pattern_3),
                ResourceHelper.getResourceString(context,R.string.id_pattern_4)
        };

        daysFormat = ResourceHelper.getResourceString(context,R.string.duration_format_days);
        hoursFormat = ResourceHelper.getResourceString(context,R.string.duration_format_hours);
        minutesFormat = ResourceHelper.getResourceString(context,R.string.duration_format_minutes);
    }

    /**
     * Returns group 1 of the first pattern that matches the cleaned input, or null if none match;
     * patterns are compiled anew on each call.
     */
    private String extractId(String input) {
        input = removeNoise(input);
        for (String pattern : urlPatterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(input);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    static String formatDuration(long seconds) {
        // Negative durations are shown as zero rather than producing negative parts.
        if (seconds < 0) seconds = 0;

        // Splits the total into days, hours, minutes and seconds; for example 90061 becomes 1 day,
        // 1 hour, 1 minute and 1 second.
        long days = seconds / 86400;
        seconds %= 86400;

        long hours = seconds / 3600;
        seconds %= 3600;

        long minutes = seconds / 60;
        seconds %= 60;

        // The largest non-zero unit picks the format: 90061 uses the days format with (1, 1, 1,
        // 1), 3725 uses the hours format with (1, 2, 5), and 59 uses the minutes format with (0,
        // 59).
        if (days > 0) {
            // Locale.US keeps digits and separators the same whatever the device locale is.
            return String.format(Locale.US, daysFormat, days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, hoursFormat, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, minutesFormat, minutes, seconds);
        }
    }

    /**
     * Builds songs from one fetched HTML page, and only on a reset; a continuation gets an empty
     * list. An IOException is logged and the songs built so far are returned.
     */
    private ArrayList parseHtmlItems(boolean reset, String query) {
        ArrayList resultSongs = new ArrayList();
        if (reset) {
            String resultDoc;
            try {
                resultDoc = NetworkHelper.fetchText(ResourceHelper.getResourceString(context,R.string.html_source_url));
                // A null fetch result yields an empty list rather than an error.
                if (resultDoc != null) {
                    Element doc = Jsoup.a(resultDoc);
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                    // The song, title, link, image and duration selectors and the attribute names
                    // all come from string resources.
                    Elements songs = doc.M0(ResourceHelper.getResourceString(context,R.string.html_song_selector));
                    for (int i = 0; i < songs.size(); i++) {
                        String name = songs.get(i).M0(ResourceHelper.getResourceString(context,R.string.html_title_selector)).u();
                        String url = songs.get(i).M0(ResourceHelper.getResourceString(context,R.string.html_link_selector)).m(ResourceHelper.getResourceString(context,R.string.html_link_attr));
                        String imageUrl = songs.get(i).M0(ResourceHelper.getResourceString(context,R.string.html_image_selector)).m(ResourceHelper.getResourceString(context,R.string.html_image_attr));
                        String duration = songs.get(i).M0(ResourceHelper.getResourceString(context,R.string.html_duration_selector)).u();

                        // The id the Song constructor derives from imageUrl is the key used for
                        // the download lookup on the next line.
                        Song song = new Song(imageUrl);
                        boolean[] isFilesAvailable = dbHelper.checkFileAvailability(song.id);
                        // Only the first availability flag is used here; video is marked as not
                        // downloaded regardless of the second.
                        song.isDownloaded = isFilesAvailable[0];
                        song.isDownloadedVideo = false;
                        // Offsets these items by 100, so the first scraped song has idx 100.
                        song.idx = i + 100;
                        song.title = name;
                        song.duration = duration;

                        // The same scraped link serves as the audio link, the file path and the
                        // preview link.
                        song.directLinkToMp3 = url;
                        song.filePath = url;
                        song.directLinkToPreview = url;
                        song.rating = 100f;
                        // The thumbnail comes from a fixed resource, not from the scraped image
                        // URL.
                        song.thumbnailLink = ResourceHelper.getResourceString(context,R.string.default_thumbnail_url);
                        resultSongs.add(song);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultSongs;
    }

    /**
     * Collects up to 20 stream items by fetching up to three pages in one call; returns null only
     * when a continuation starts after the end was reached, since a reset clears endReached first.
     */
    private ArrayList loadSearchItems(boolean reset, String query) {
        ArrayList<Song> items = new ArrayList<>();
        if (reset) {
            nextPage = null;
            pageIndex = 1;
            endReached = false;
            currentQuery = query;
            isPlaylist = false;
        }

        if (endReached) return null;

        // Matching the default playlist keyword switches to playlist mode and drops the query; on
        // continuations load passes a null query, so isPlaylist left over from the reset keeps
        // later pages on the same source.
        if (ResourceHelper.getResourceString(context,R.string.playlist_keyword_default).equals(query)) {
            isPlaylist = true;
            query = null;
        }

        try {
            StreamingService service = ServiceProvider.getService(ServiceList.b.i());
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            if (StringUtils.d(query) && isPlaylist) {
                final String playlistUrl = "https://soundcloud.com/sample-user/sets/trap-remixes-of-popular-songs";
                PlaylistExtractor extractor = service.c(playlistUrl);
                extractor.b();
                ListExtractor.InfoItemsPage playlistPage;
                int attempts = 0;
                int index = 0;
                // Each attempt reads one page, so a call ends after 20 items, three pages, an
                // empty page or the end of the list, whichever comes first.
                while (items.size() < 20 && attempts < 3) {
                    attempts++;
                    if (nextPage == null) {
                        playlistPage = extractor.o();
                        // After the end has been reached nextPage is null again, so without this
                        // check a second attempt would re-read the first page.
                        if (endReached) return items;
                    } else {
                        playlistPage = extractor.q(nextPage);
                        pageIndex++;
                    }
                    // A page that passes this check supplies the handle for the next one;
                    // otherwise paging ends and endReached stops later calls.
                    if (playlistPage.d()) {
                        nextPage = playlistPage.c();
                    } else {
                        nextPage = null;
                        endReached = true;
                    }
                    if (playlistPage.b().size() < 1) break;
                    for (StreamInfoItem item : (List<StreamInfoItem>) playlistPage.b()) {
                        // Non-stream items are skipped and do not advance index.
                        if (item.d() == InfoItem.InfoType.STREAM) {
                            String artistId = AppSettings.EMPTY;
                            final String id = item.j();
                            final String title = item.m();
                            final String directLinkToMp3 = item.g();
                            final String channelTitle = item.n();
                            final String subscriberNum = item.j();
                            final String thumbNailUrl = item.i().get(0).d();
                            final String durationString = formatDuration(item.l());
                            // A positive count is grouped by the device locale, for example
                            // 1234567 becomes 1,234,567 in US English; zero or less gives an empty
                            // string.
                            final String viewsCount = item.o() > 0 ? NumberFormat.getIntegerInstance().format(item.o()) : AppSettings.EMPTY;
                            // Element 0 and element 1 of this array line up with element 0 and
                            // element 1 of getFilePaths, so paths are only looked up when at least
                            // one is true.
                            final boolean[] isFilesAvailable = dbHelper.checkFileAvailability(id);
                            Song cur = new Song(1, id, title, directLinkToMp3, artistId, subscriberNum, thumbNailUrl,
                                            0f, viewsCount, durationString, isFilesAvailable[0], isFilesAvailable[1]
                                    );
                            cur.channelTitle = channelTitle;
                            // index keeps counting across attempts within one call: if the first
                            // page gives 15 streams at pageIndex 1 (indexes 20 to 34), the next
                            // page raises pageIndex to 2 and its first stream gets 2*20+15 = 55.
                            cur.index = pageIndex * 20 + index;
                            if (isFilesAvailable[0] || isFilesAvailable[1]) {
                                final String[] filePaths = dbHelper.getFilePaths(cur.id);
                                cur.filePath = filePaths[0];
                                cur.filePathVideo = filePaths[1];
                            }
                            cur.thumbnailLinkHigh = artistId;
                            items.add(cur);
                            index++;
                        }
                    }
                }
            } else {
                // Searches currentQuery, set on reset, not the local query, so continuations with
                // a null query still search the original text.
                SearchExtractor extractor = service.f(currentQuery);
                extractor.b();
                ListExtractor.InfoItemsPage resultsList;
                int attempts = 0;
                int index = 0;
                while (items.size() < 20 && attempts < 3) {
                    attempts++;
                    extractor.o();
                    if (nextPage == null) {
                        resultsList = extractor.o();
                        // Stops instead of re-reading the first page once the end has been
                        // reached.
                        if (endReached) break;
                    } else {
                        resultsList = extractor.q(nextPage);
                        pageIndex++;
                    }
                    if (resultsList.d()) {
                        nextPage = resultsList.c();
                    } else {
                        nextPage = null;
                        endReached = true;
                    }
                    if (resultsList.b().size() < 1) break;
                    for (InfoItem item : (List<InfoItem>) resultsList.b()) {
                        if (item.d() == InfoItem.InfoType.STREAM) {
                            StreamInfoItem item2 = (StreamInfoItem) item;
                            String artistId = AppSettings.EMPTY;
                            final String id = item2.j();
                            final String title = item2.m();
                            final String directLinkToMp3 = item2.g();
                            final String channelTitle = item2.n();
                            final String subscriberNum = item2.j();
                            final String thumbNailUrl = item2.i().get(0).d();
                            final String durationString = formatDuration(item2.l());
                            final String viewsCount = item2.o() > 0 ? NumberFormat.getIntegerInstance().format(item2.o()) : AppSettings.EMPTY;
                            final boolean[] isFilesAvailable = dbHelper.checkFileAvailability(id);
                            Song cur = new Song(1, id, title, directLinkToMp3, artistId, subscriberNum, thumbNailUrl,
                                            0f, viewsCount, durationString, isFilesAvailable[0], isFilesAvailable[1]
                                    );
                            cur.channelTitle = channelTitle;
                            cur.index = pageIndex * 20 + index;
                            if (isFilesAvailable[0] || isFilesAvailable[1]) {
                                final String[] filePaths = dbHelper.getFilePaths(cur.id);
                                cur.filePath = filePaths[0];
                                cur.filePathVideo = filePaths[1];
                            }
                            cur.thumbnailLinkHigh = artistId;
                            items.add(cur);
                            index++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Fetches exactly one page per call with no retry; pageIndex is not changed here but by the
     * step load queues before the task. Extraction exceptions propagate to the caller.
     */
    private ArrayList<Song> fetchItems(String query, boolean reset) throws IOException, ExtractionException {
        if (reset) {
            currentQuery = null;
            isPlaylist = false;
            nextPage = null;
            endReached = false;
            // On reset a query that fails the StringUtils check ends the call with null, which the
            // task reports through onStart.
            query = StringUtils.e(query) ? query : null;
            if (query == null) return null;
        } else {
            if (endReached) return null;
        }

        query = StringUtils.e(query) ? query : null;
        // A continuation reuses currentQuery, but only while a next-page handle exists and the end
        // has not been reached.
        if (query == null) {
            if (endReached) return null;

            if (nextPage == null) {
                return null;
            }

            query = currentQuery;
        }

        // Fixed keywords are mapped to curated playlists
        if (query.equals(ResourceHelper.getResourceString(context,R.string.playlist_keyword_default))) {
            query = ResourceHelper.getResourceString(context,R.string.playlist_url_default);
            isPlaylist = true;
        } else if (query.equals(AppSettings.customPlaylistKeyword) && AppSettings.customPlaylistUrl != null) {
            query = AppSettings.customPlaylistUrl;
            isPlaylist = true;
        } else if (query.equals(ResourceHelper.getResourceString(context,R.string.playlist_keyword_1))) {
            query = ResourceHelper.getResourceString(context,R.string.playlist_url_1);
            isPlaylist = true;
        } else if (query.equals(ResourceHelper.getResourceString(context,R.string.playlist_keyword_2))) {
            query = ResourceHelper.getResourceString(context,R.string.playlist_url_2);
            isPlaylist = true;
        } else if (query.equals(ResourceHelper.getResourceString(context,R.string.playlist_keyword_3))) {
            query = ResourceHelper.getResourceString(context,R.string.playlist_url_3);
            isPlaylist = true;
        } else if (query.equals(ResourceHelper.getResourceString(context,R.string.playlist_keyword_4))) {
            query = ResourceHelper.getResourceString(context,R.string.playlist_url_4);
            isPlaylist = true;
        }
        // After the mapping currentQuery holds the playlist URL, not the keyword, so continuations
        // go straight to that URL.
        currentQuery = query;

        final ArrayList<Song> items = new ArrayList<>();
        ListExtractor.InfoItemsPage resultsList;
        final StreamingService service = ServiceProvider.getService(0);
        int index = 0;
        // isPlaylist survives from the earlier call, so a continuation reads the same playlist or
        // search it started with.
        if (isPlaylist) {
            PlaylistExtractor extractor = service.c(query);
            extractor.b();
            if (nextPage == null) {
                resultsList = extractor.o();
            } else {
                resultsList = extractor.q(nextPage);
            }
            if (resultsList.d()) {
                nextPage = resultsList.c();
            } else {
                // nextPage keeps its old value here, but endReached makes the next continuation
                // return null before it is used.
                endReached = true;
            }
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            for (StreamInfoItem item : (List<StreamInfoItem>) resultsList.b()) {
                if (item.d() == InfoItem.InfoType.STREAM) {
                    String artistId = AppSettings.EMPTY;
                    // Unlike loadSearchItems, ids here come from extractId, so they depend on the
                    // resource patterns and can be null when none match.
                    final String id = extractId(item.j());
                    final String title = item.m();
                    final String directLinkToMp3 = item.g();
                    final String channelTitle = item.n();
                    final String subscriberNum = item.j();
                    final String thumbNailUrl = item.i().get(0).d();
                    final String durationString = formatDuration(item.l());
                    // View counts are left empty for playlist items.
                    final String viewsCount = AppSettings.EMPTY;
                    boolean[] isFilesAvailable = dbHelper.checkFileAvailability(id);
                    Song cur = new Song(1, id, title, directLinkToMp3, artistId, subscriberNum, thumbNailUrl,
                                    0f, viewsCount, durationString, isFilesAvailable[0], isFilesAvailable[1]
                            );
                    cur.channelTitle = channelTitle;
                    // pageIndex is the value set by load's queued steps: 0 after a reset and
                    // raised by one per continuation, so the first page is numbered from 0.
                    cur.index = pageIndex * 20 + index;
                    if (isFilesAvailable[0] || isFilesAvailable[1]) {
                        final String[] filePaths = dbHelper.getFilePaths(cur.id);
                        cur.filePath = filePaths[0];
                        cur.filePathVideo = filePaths[1];
                    }
                    cur.thumbnailLinkHigh = artistId;
                    items.add(cur);
                    index++;
                }
            }
        } else {
            SearchExtractor extractor = service.f(query);
            extractor.b();
            if (nextPage == null) {
                resultsList = extractor.o();
            } else {
                resultsList = extractor.q(nextPage);
            }
            if (resultsList.d()) {
                nextPage = resultsList.c();
            } else {
                endReached = true;
            }
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            for (InfoItem item : (List<InfoItem>) resultsList.b()) {
                if (item.d() == InfoItem.InfoType.STREAM) {
                    StreamInfoItem item2 = (StreamInfoItem) item;
                    String artistId = AppSettings.EMPTY;
                    final String id = extractId(item2.j());
                    final String title = item2.m();
                    final String directLinkToMp3 = item2.g();
                    final String channelTitle = item2.n();
                    final String subscriberNum = item2.j();
                    final String thumbNailUrl = item2.i().get(0).d();
                    final String durationString = formatDuration(item2.l());
                    final String viewsCount = item2.o() > 0 ? NumberFormat.getIntegerInstance().format(item2.o()) : AppSettings.EMPTY;
                    boolean[] isFilesAvailable = dbHelper.checkFileAvailability(id);
                    Song cur = new Song(1, id, title, directLinkToMp3, artistId, subscriberNum, thumbNailUrl,
                                    0f, viewsCount, durationString, isFilesAvailable[0], isFilesAvailable[1]);
                    cur.channelTitle = channelTitle;
                    cur.index = pageIndex * 20 + index;
                    if (isFilesAvailable[0] || isFilesAvailable[1]) {
                        final String[] filePaths = dbHelper.getFilePaths(cur.id);
                        cur.filePath = filePaths[0];
                        cur.filePathVideo = filePaths[1];
                    }
                    cur.thumbnailLinkHigh = artistId;
                    items.add(cur);
                    index++;
                }
            }
        }
        return items;
    }


    /**
     * Only the first match is found, but String.replace then removes every literal occurrence of
     * that matched text, so a match "ab" removes both copies in "ab-ab".
     */
    private String removeNoise(String inputString) {
        final Pattern re = Pattern.compile(stripPattern);
        final Matcher m = re.matcher(inputString);
        if (m.find()) {
            inputString = inputString.replace(m.group(), AppSettings.EMPTY);
        }
        return inputString;
    }


    /**
     * pageIndex is changed on the worker thread in a step queued just before the task. Each
     * continuation call bumps it once, right before its own task runs.
     */
    void load(final String query, boolean reset) {
        // Both branches only queue work, so load returns at once and results arrive later through
        // the listener.
        if (reset) {
            executor.execute(() -> {
                nextPage = null;
                endReached = false;
                pageIndex = 0;
                isPlaylist = false;
            });
            // A reset clears the paging fields in a queued step as well as inside the task, so
            // any continuation queued after it sees fresh state.
            executor.execute(new retrieveAsync(query, true));
        } else {
            executor.execute(() -> pageIndex++);
            executor.execute(new retrieveAsync(null, false));
        }
    }

    /**
     * Runs one load on the executor thread and reports back through mainHandler.
     */
    private class retrieveAsync implements Runnable {

        private final String query;
        private final boolean reset;


        retrieveAsync(String query, boolean reset) {
            this.query = query;
            this.reset = reset;
        }

        @Override
        public void run() {
            // Posted before any work starts, so on the main thread onFinish for this task always
            // runs before its onResult or onStart.
            mainHandler.post(() -> {
                listener.onFinish(reset);
            });

            // The source is chosen when the task runs, so changing these settings affects loads
            // already queued but not yet started.
            if (AppSettings.useAlternateService) {
                final ArrayList items = loadSearchItems(reset, query);
                mainHandler.post(() -> {
                    // Continuations pass a null query here, because load queues them with null.
                    listener.onResult(items, query);
                });
            } else if (AppState.getInstance(context).initialized) {
                final ArrayList items = parseHtmlItems(reset, query);
                mainHandler.post(() -> {
                    listener.onResult(items, query);
                });
            } else {
                // Stays null when fetchItems returns null or throws, including Errors such as
                // out-of-memory.
                ArrayList<Song> items = null;
                try {
                    items = fetchItems(query, reset);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                final ArrayList<Song> finalItems = items;
                mainHandler.post(() -> {
                    // A null result is reported through onStart instead of onResult, while an
                    // empty list still goes to onResult.
                    if (finalItems != null) {
                        listener.onResult(finalItems, query);
                    } else {
                        listener.onStart();
                    }
                });
            }
        }
    }

}
