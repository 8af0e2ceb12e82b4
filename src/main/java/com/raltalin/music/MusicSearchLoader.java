/*
 * Loads pages of media results on a background thread and reports them to a SearchListener on the
 * main thread. retrieve queues a state update plus a retrieveAsync task on a single-thread
 * executor. The task picks the SoundCloud loader when Globals.isLoading is set, the HTML page when
 * debugging is enabled, and the extractor loader otherwise. The loaders share the paging fields,
 * so a reset call starts a query and later calls continue it. Each result becomes a MediaItem
 * marked with its local download state from PathsDatabaseHelper.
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

class MusicSearchLoader {
    /**
     * Every constructor call overwrites these static fields from its context's resources.
     * formatDuration is static but reads the format strings, so an instance must be constructed
     * before it is called.
     */
    private static String[] videoIdPatterns;
    private static String cleanupPattern;
    private static String durationDaysFormat;
    private static String durationHoursFormat;
    private static String durationMinutesFormat;
    private final Context context;
    private final SearchListener listener;
    private final int startIndex = 0;
    /**
     * One worker thread runs queued tasks in submission order, which lets retrieve queue a state
     * reset ahead of the load that depends on it. The paging fields are written only by tasks on
     * this thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private Page nextPage = null;
    private String currentQuery = null;
    private boolean isPlaylist = false;
    /**
     * Once set, non-reset loads in the SoundCloud and extractor loaders return null, which is
     * reported as an error, until a reset clears the flag.
     */
    private boolean hasNoMorePages = false;
    /**
     * Starts at -1. A reset through retrieve sets it to 0 and each follow-up adds one.
     * loadSoundCloudItems sets it to 1 on reset and adds one per extra page. It scales the
     * MediaItem index.
     */
    private int pageCount = -1;

    MusicSearchLoader(SearchListener listener, Context context) {
        this.listener = listener;
        this.context = context;

        cleanupPattern = ResourceStrings.get(context, R.string.remove_underlined_phrases);

        videoIdPatterns = new String[]{
                ResourceStrings.get(context, R.string.patternYouTube),
                ResourceStrings.get(context, R.string.patternYouTubeMusic),
                ResourceStrings.get(context, R.string.patternAmp),
                ResourceStrings.get(context, R.string.patternShortLink)
        };

        durationDaysFormat = ResourceStrings.get(context, R.string.durationDaysFormat);
        durationHoursFormat = ResourceStrings.get(context, R.string.durationHoursFormat);
        durationMinutesFormat = ResourceStrings.get(context, R.string.durationMinutesFormat);
    }

    /**
     * Strips the cleanup match, then returns capture group 1 of the first pattern, in array order,
     * that matches anywhere in the URL, or null if none does. Each pattern resource therefore
     * needs a capture group.
     */
    private String extractVideoId(String videoUrl) {
        String _videoUrl = cleanQuery(videoUrl);

        for (String pattern : videoIdPatterns) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(_videoUrl);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Picks the shortest format whose leading unit is nonzero. For example, 90061 seconds is 1 day
     * with 3661 left, which gives 1 hour, 1 minute and 1 second, so the day format gets (1, 1, 1,
     * 1). 125 seconds has no days or hours, so the minute format gets (2, 5).
     */
    static String formatDuration(long totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        long days = totalSeconds / 86400;
        long remainder = totalSeconds % 86400;
        long hours = remainder / 3600;
        remainder %= 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;

        if (days > 0) {
            return String.format(Locale.US, durationDaysFormat, days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, durationHoursFormat, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, durationMinutesFormat, minutes, seconds);
        }
    }

    private ArrayList parseHtmlItems(boolean isReset,String currentQuery) {
        ArrayList items = new ArrayList<>();

        // Only a reset produces items; follow-up page requests get an empty list, so this source
        // has a single page.
        if (!isReset) return items;

        try {
            String htmlContent = HttpHelper.getText(ResourceStrings.get(context, R.string.debuggingURL));

            if (htmlContent != null) {
                Element doc = Jsoup.parse(htmlContent);
                PathsDatabaseHelper outerThiz = PathsDatabaseHelper.getInstance(context);

                // Each element matched by the item selector becomes one MediaItem. A child
                // selector that finds nothing yields an empty string from Jsoup's text or attr.
                Elements elements = doc.select(ResourceStrings.get(context, R.string.item_selector));

                for (int i = 0; i < elements.size(); i++) {
                    String title = elements.get(i).select(ResourceStrings.get(context, R.string.title_selector)).text();
                    String link = elements.get(i).select(ResourceStrings.get(context, R.string.__other_linkSelector)).attr(ResourceStrings.get(context, R.string.href));
                    String __id = elements.get(i).select(ResourceStrings.get(context, R.string.link_selector)).attr(ResourceStrings.get(context, R.string.data_api));
                    String duration = elements.get(i).select(ResourceStrings.get(context, R.string.duration_selector)).text();
                    MediaItem foundItem = new MediaItem(__id);

                    // Only the first hasPaths flag is used here. The video flag is forced to
                    // false, and the page link serves as file path, MP3 link and preview link.
                    boolean[] paths = outerThiz.hasPaths(foundItem.id);
                    foundItem.isDownloaded =  paths[0];
                    foundItem.isDownloadedVideo =  false;
                    foundItem.idx = 100 + i;
                    foundItem.title = title;
                    foundItem.duration = duration;
                    foundItem.directLinkToMp3 = link;
                    foundItem.filePath = link;
                    foundItem.directLinkToPreview = foundItem.directLinkToMp3;
                    
                    foundItem.rating = 100;
                    foundItem.thumbnailLink = ResourceStrings.get(context, R.string.defaultUrl);

                    items.add(foundItem);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Fetches SoundCloud search results, or a fixed playlist when queryIn is the last-played
     * label. A reset clears the paging fields and stores queryIn as currentQuery. A follow-up
     * passes a null query, so it takes the playlist branch while isPlaylist is set and otherwise
     * searches currentQuery. Returns null once an earlier call reached the last page.
     */
    private ArrayList loadSoundCloudItems(boolean isReset, String queryIn){

        ArrayList streamItems = new ArrayList<>();

        String query = queryIn;

        if (isReset){
            nextPage = null;
            pageCount = 1;
            hasNoMorePages = false;
            currentQuery = queryIn;
            isPlaylist = false;
        }

        if (hasNoMorePages){
            return null;
        }

        // The "last played" label switches to the built-in playlist
        if (ResourceStrings.get(context, R.string.get_last_played_NEWsongs).equals(queryIn)) {
            query = null;
            isPlaylist = true;
        }

        try {
            StreamingService service = HttpDownloader.getService(ServiceList.SoundCloud.getServiceId());
            ListExtractor.InfoItemsPage infoItemsPageIN;
            ListExtractor.InfoItemsPage infoItemsPage;

            PathsDatabaseHelper thiz_ = PathsDatabaseHelper.getInstance(context);

            // There is no query text both for the label on a reset and for any follow-up call, so
            // isPlaylist decides the branch.
            if (StringUtils.isEmpty(query) && isPlaylist) {
                PlaylistExtractor searchExtractor;

                String playlistUrl = "https://soundcloud.com/example-user/sets/example-playlist";
                searchExtractor = service.getPlaylistExtractor(playlistUrl);
                searchExtractor.fetchPage();

                int trys = 0;
                int count = 0;
                // Each pass fetches one page. The loop stops at 20 items or after three passes, so
                // a call can return more than 20 items when one page pushes the count past it.
                while (streamItems.size() < 20) {
                    trys++;
                    if (trys>3){
                        break;
                    }

                    // A null nextPage here means either the first pass or that an earlier pass hit
                    // the last page. In the latter case hasNoMorePages is set, so the gathered
                    // items are returned instead of re-adding the first page.
                    if (nextPage == null) {
                        infoItemsPageIN = searchExtractor.getInitialPage();
                        if (hasNoMorePages){
                            return streamItems;
                        }
                    } else {
                        infoItemsPage = searchExtractor.getPage(nextPage);
                        infoItemsPageIN = infoItemsPage;
                        pageCount++;
                    }

                    // Saving the continuation before the items are read lets the next pass or the
                    // next call resume after this page. Without one, the flag makes the following
                    // call return null.
                    if (infoItemsPageIN.hasNextPage()) {
                        nextPage = infoItemsPageIN.getNextPage();
                    } else {
                        nextPage = null;
                        hasNoMorePages = true;
                    }

                    if (infoItemsPageIN.getItems().size() < 1){
                        return streamItems;
                    }

                    for (Object item : infoItemsPageIN.getItems()) {
                        StreamInfoItem info = (StreamInfoItem) item;
                        if (info.getInfoType() == InfoItem.InfoType.STREAM) {
                            String thumbnailLinkHigh = Globals.emptyString;
                            String __id = info.getUrl();
                            String uploadDate = info.getTextualUploadDate();
                            String title = info.getName();
                            String channelTitle = info.getUploaderName();
                            String directLink = info.getUrl();
                            String thumbnailLink = info.getThumbnails().get(0).getUrl();
                            String duration = formatDuration(info.getDuration());
                            String viewCount = Globals.emptyString;

                            // Uses the default locale's grouping, so 1234567 shows as 1,234,567
                            // under a US locale. A count of zero or less leaves the field empty.
                            if (info.getViewCount() > 0) {
                                viewCount = NumberFormat.getIntegerInstance().format(info.getViewCount());
                            }

                            // The first flag pairs with filePath and the second with
                            // filePathVideo. Stored paths are read only when either flag is set.
                            boolean[] paths = thiz_.hasPaths(__id);
                            MediaItem foundItem = new MediaItem(1, __id, uploadDate, title, thumbnailLinkHigh,
                                    directLink, thumbnailLink, 0, viewCount, duration, paths[0], paths[1]);

                            foundItem.channelTitle = channelTitle;
                            // count keeps running across the pages of one call, so with pageCount
                            // 1 the fourth item (count 3) gets index 23.
                            foundItem.index = (pageCount) * 20 + count;

                            if (paths[0] || paths[1]) {
                                String[] filePaths = thiz_.getLinkPaths(foundItem.id);

                                foundItem.filePath = filePaths[0];
                                foundItem.filePathVideo = filePaths[1];
                            }
                            foundItem.thumbnailLinkHigh = thumbnailLinkHigh;

                            streamItems.add(foundItem);
                            count++;
                        }
                    }
                }
                return streamItems;
            }


            // Always searches currentQuery, the text stored at reset, so a follow-up with a null
            // query continues the same search.
            SearchExtractor searchExtractor = service.getSearchExtractor(currentQuery);
            searchExtractor.fetchPage();
            
            int trys = 0;
            int count = 0;
            while (streamItems.size() < 20) {
                trys++;
                if (trys>3){
                    break;
                }
                searchExtractor.getInitialPage();

                if (nextPage == null) {
                    infoItemsPageIN = searchExtractor.getInitialPage();
                    if (hasNoMorePages){
                        return streamItems;
                    }
                } else {
                    infoItemsPage = searchExtractor.getPage(nextPage);
                    infoItemsPageIN = infoItemsPage;
                    pageCount++;
                }
                
                if (infoItemsPageIN.hasNextPage()) {
                    nextPage = infoItemsPageIN.getNextPage();
                } else {
                    nextPage = null;
                    hasNoMorePages = true;
                }
                
                if (infoItemsPageIN.getItems().size() < 1){
                    return streamItems;
                }

                for (Object item : infoItemsPageIN.getItems()) {
                    InfoItem infoItem = (InfoItem) item;
                    if (infoItem.getInfoType() == InfoItem.InfoType.STREAM) {
                        StreamInfoItem info = (StreamInfoItem) item;
                        String thumbnailLinkHigh = Globals.emptyString;
                        String __id = info.getUrl();
                        String uploadDate = info.getTextualUploadDate();
                        String title = info.getName();
                        String channelTitle = info.getUploaderName();
                        String directLink = info.getUrl();
                        String thumbnailLink = info.getThumbnails().get(0).getUrl();
                        String duration = formatDuration(info.getDuration());
                        String viewCount = Globals.emptyString;

                        if (info.getViewCount() > 0) {
                            viewCount = NumberFormat.getIntegerInstance().format(info.getViewCount());
                        }

                        boolean[] paths = thiz_.hasPaths(__id);
                        MediaItem foundItem = new MediaItem(1, __id, uploadDate, title, thumbnailLinkHigh, 
                                directLink, thumbnailLink, 0, viewCount,   duration, paths[0], paths[1]);
                        foundItem.channelTitle = channelTitle;
                        foundItem.index = (pageCount) * 20 + count;

                        if (paths[0] || paths[1]) {
                            String[] filePaths = thiz_.getLinkPaths(foundItem.id);

                            foundItem.filePath = filePaths[0];
                            foundItem.filePathVideo = filePaths[1];
                        }
                        foundItem.thumbnailLinkHigh = thumbnailLinkHigh;

                        streamItems.add(foundItem);
                        count++;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return streamItems;
    }

    /**
     * Loads exactly one page from the service with index 0, as a playlist for known labels and as
     * a search otherwise. A reset needs non-blank text and clears the paging fields except
     * pageCount, which retrieve resets. Exceptions propagate to run, which reports them as an
     * error.
     */
    private ArrayList loadExtractorItems(String queryIn, boolean isReset) throws IOException, ExtractionException {
        String query = null;
        if (isReset){
            currentQuery = null;
            isPlaylist = false;
            nextPage = null;
            hasNoMorePages = false;
            if (StringUtils.isNotBlank(queryIn)){
                query = queryIn;
            } else {
                // A blank query on reset yields null, which run turns into onError.
                return null;
            }

        } else {
            if (hasNoMorePages){
                return null;
            }
        }

        if (StringUtils.isNotBlank(queryIn)){
            query = queryIn;
        }

        // With no new query, a follow-up continues currentQuery only when a next page was saved;
        // otherwise it returns null.
        if (query == null){
            if (hasNoMorePages){
                return null;
            }

            if (nextPage == null){
                return null;
            }

            query = currentQuery;
        }

        // Known labels are replaced by their fixed playlist
        if (query.equals( ResourceStrings.get(context, R.string.get_last_played_NEWsongs ) )) {
            query = ResourceStrings.get(context, R.string.nytimes_music_billboard_instruments );
            isPlaylist = true;
        }  else if ( (query.equals(Globals.titleText)) && (Globals.artistText != null) ){
            query = Globals.artistText;
            isPlaylist = true;
        }  else if (query.equals(ResourceStrings.get(context, R.string._remote_music ))) { 
            query = ResourceStrings.get(context, R.string.remote_music_songs );
            isPlaylist = true;
        }   else if (query.equals(ResourceStrings.get(context, R.string.career_music ))) {
            query = ResourceStrings.get(context, R.string.music_for_films );
            isPlaylist = true;
        }   else if (query.equals(ResourceStrings.get(context, R.string.learning_music ))) { 
            query = ResourceStrings.get(context, R.string.music_training );
            isPlaylist = true;
        }   else if (query.equals(ResourceStrings.get(context, R.string.healing_music ))) { 
            query = ResourceStrings.get(context, R.string.polytoo_soundtrack );
            isPlaylist = true;
        }   

        currentQuery = query;

        ArrayList streamItems = new ArrayList<>();

        StreamingService service = HttpDownloader.getService(0);

        if (isPlaylist){
            PlaylistExtractor searchExtractor = service.getPlaylistExtractor(query);
            searchExtractor.fetchPage();

            ListExtractor.InfoItemsPage<StreamInfoItem> infoItemsPage;
            
            if (nextPage == null) {
                infoItemsPage = searchExtractor.getInitialPage();
            } else {
                infoItemsPage = searchExtractor.getPage(nextPage);
            }
            
            // When the last page arrives, nextPage keeps its old value; hasNoMorePages alone makes
            // the next follow-up return null.
            if (infoItemsPage.hasNextPage()) {
                nextPage = infoItemsPage.getNextPage();
            }  else {
                hasNoMorePages = true;
            }

            PathsDatabaseHelper thiz_ = PathsDatabaseHelper.getInstance(context);

            int count = 0;

            for (StreamInfoItem item : infoItemsPage.getItems()) {
                if (item.getInfoType() == InfoItem.InfoType.STREAM) {
                    String thumbnailLinkHigh = Globals.emptyString;
                    // extractVideoId returns null when no pattern matches, while directLink keeps
                    // the full URL.
                    String __id = extractVideoId(item.getUrl());
                    String uploadDate = item.getTextualUploadDate();
                    String title = item.getName();
                    String channelTitle = item.getUploaderName();
                    String directLink = item.getUrl();
                    String thumbnailLink = item.getThumbnails().get(0).getUrl();
                    String duration = formatDuration(item.getDuration());
                    String viewCount = Globals.emptyString;

                    boolean[] paths = thiz_.hasPaths(__id);
                    MediaItem foundItem = new MediaItem(1, __id, uploadDate, title, thumbnailLinkHigh, 
                            directLink, thumbnailLink, 0, viewCount,  duration, paths[0], paths[1]);
                    foundItem.channelTitle = channelTitle;
                    // retrieve sets pageCount to 0 on reset and adds one per follow-up, so the
                    // second item of the first follow-up page gets 1 * 20 + 1 = 21.
                    foundItem.index = (pageCount) * 20 + count;

                    if (paths[0] || paths[1]) {
                        String[] filePaths = thiz_.getLinkPaths(foundItem.id);

                        foundItem.filePath = filePaths[0];
                        foundItem.filePathVideo = filePaths[1];
                    }
                    foundItem.thumbnailLinkHigh = thumbnailLinkHigh;

                    streamItems.add(foundItem);
                    count++;
                }
            }
            
        } else {
            SearchExtractor searchExtractor = service.getSearchExtractor(query);
            searchExtractor.fetchPage();

            ListExtractor.InfoItemsPage<InfoItem> infoItemsPage;
            
            if (nextPage == null) {
                infoItemsPage = searchExtractor.getInitialPage();
            } else {
                infoItemsPage = searchExtractor.getPage(nextPage);
            }
            
            if (infoItemsPage.hasNextPage()) {
                nextPage = infoItemsPage.getNextPage();
            } else {
                hasNoMorePages = true;
            }

            PathsDatabaseHelper thiz_ = PathsDatabaseHelper.getInstance(context);

            int count = 0;

            for (InfoItem item : infoItemsPage.getItems()) {
                if (item.getInfoType() == InfoItem.InfoType.STREAM) {
                    StreamInfoItem info = (StreamInfoItem) item;
                    String thumbnailLinkHigh = Globals.emptyString;
                    String __id = extractVideoId(info.getUrl());
                    String uploadDate = info.getTextualUploadDate();
                    String title = info.getName();
                    String channelTitle = info.getUploaderName();
                    String directLink = info.getUrl();
                    String thumbnailLink = info.getThumbnails().get(0).getUrl();
                    String duration = formatDuration(info.getDuration());
                    String viewCount = Globals.emptyString;

                    if (info.getViewCount() > 0) {
                        viewCount = NumberFormat.getIntegerInstance().format(info.getViewCount());
                    }

                    boolean[] paths = thiz_.hasPaths(__id);
                    MediaItem foundItem = new MediaItem(1, __id, uploadDate, title, thumbnailLinkHigh, 
                            directLink, thumbnailLink, 0,viewCount, duration, paths[0], paths[1]);
                    foundItem.channelTitle = channelTitle;
                    foundItem.index = (pageCount) * 20 + count;

                    if (paths[0] || paths[1]) {
                        String[] filePaths = thiz_.getLinkPaths(foundItem.id);

                        foundItem.filePath = filePaths[0];
                        foundItem.filePathVideo = filePaths[1];
                    }
                    foundItem.thumbnailLinkHigh = thumbnailLinkHigh;

                    streamItems.add(foundItem);
                    count++;
                }
            }
            
        }

        return streamItems;
    }
    

    /**
     * Only the first match is looked up, but String.replace removes every occurrence of that same
     * matched text anywhere in the query. With no match, the query is returned unchanged.
     */
    private String cleanQuery(String query) {
        Pattern pattern = Pattern.compile(cleanupPattern);
        Matcher matcher = pattern.matcher(query);

        if (matcher.find()) {
            String bracketContent = matcher.group();
            return query.replace(bracketContent, Globals.emptyString);
        } else {
            return query;
        }
    }

     /**
      * A reset queues a task that clears the paging fields and sets pageCount to 0, followed by a
      * load of videoUrl. A follow-up queues a pageCount increment and a load with a null query.
      * With one executor thread, each state change runs after earlier loads and before its own
      * load.
      */
     void retrieve( String videoUrl, boolean isReset ){
        if (isReset){
            executor.execute(() -> {
                nextPage = null;
                hasNoMorePages = false;
                pageCount = 0;
                isPlaylist = false;
            });
            executor.execute(new retrieveAsync( videoUrl, true));
        } else {
            executor.execute(() -> pageCount ++);
            executor.execute(new retrieveAsync(null, false));
        }
    }

    private class retrieveAsync implements Runnable {
        private final String query;
        private final boolean isReset;

        retrieveAsync(String query, boolean isReset) {
            this.query = query;
            this.isReset = isReset;
        }

        private void notifyStart() {
            listener.onStart( isReset);
        }
        private void notifyCachedResult(ArrayList items) {
            listener.onComplete(items, Globals.candidateTitles[0]);
        }
        /**
         * A null result from a loader means nothing to load or a failure and becomes onError. Any
         * list, even an empty one, goes to onComplete with the first candidate title.
         */
        private void notifyResultOrError(ArrayList items) {
            if (items != null)
                listener.onComplete(items, Globals.candidateTitles[0]);
            else
                listener.onError();
        }

        @Override
        public void run() {
            // onStart is posted before loading begins, so on the main thread it precedes the
            // result callback.
            mainHandler.post(() -> notifyStart());

            if (Globals.isLoading){
                final ArrayList streamItems = loadSoundCloudItems(isReset, query);
                mainHandler.post(() -> notifyResultOrError(streamItems));
                return;
            }

            // The HTML loader returns a list, not null, in the paths shown, so its result goes to
            // onComplete.
            if (AppSettings.getInstance(context).debugEnabled){
                final ArrayList streamItems = parseHtmlItems(isReset, query);
                mainHandler.post(() -> notifyCachedResult(streamItems));
            } else {
                ArrayList streamItems = null;
                try {
                    streamItems = loadExtractorItems(query, isReset);
                } catch (Exception | Error e){
                    e.printStackTrace();
                }

                final ArrayList finalItems = streamItems;

                mainHandler.post(() -> notifyResultOrError(finalItems));
            }
        }
    }
}
