/*
 * Looks up song lyrics on a background thread. The title is normalised, a fixed string resource is
 * appended to form the search term, and the page at a resource URL plus that term is fetched and
 * parsed with Jsoup. The text of the selected elements is joined into lyrics and credits. The
 * listener gets onSearchStarted before the work, then either onLyricsFound or onSearchFailed on
 * the main thread.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class LyricsFinderTask extends AsyncTask<String, Void, String[]> {
    interface LyricsFinderAsyncListener {
        void onLyricsFound(String lyrics, String credits);
        void onSearchStarted();
        void onSearchFailed();
    }

    private final LyricsFinderAsyncListener listener;

    LyricsFinderTask(LyricsFinderAsyncListener lyricsListener) {
        super();
        listener = lyricsListener;
    }

    /**
     * Returns {lyrics, artist + newline + album name}. It returns null if the fetch gives null or
     * any step throws, including when either credit selector matches nothing, because first() then
     * yields null and text() throws.
     */
    private String[] fetchLyrics(String query) {
        try {
            Context context = MusicApplication.getAppContext();
            String searchQuery = query + Globals.spaceString + ResourceStrings.get(context, 2131951775);
            String url = ResourceStrings.get(context, 2131951740) + searchQuery;
            String response = HttpHelper.getWithHeaders(url, null);
            if (response == null) {
                return null;
            }
            Document doc = Jsoup.parse(response);
            StringBuilder lyrics = new StringBuilder();
            Elements containers = doc.select(ResourceStrings.get(context, 2131952196));
            // Each container adds its verses one per line, then a blank line. For example, two
            // containers with verses a,b and c,d give "a\nb\n\nc\nd\n\n".
            for (int i = 0; i < containers.size(); i++) {
                Elements verses = containers.get(i).select(ResourceStrings.get(context, 2131951910));
                for (int j = 0; j < verses.size(); j++) {
                    lyrics.append(verses.get(j).text());
                    lyrics.append(Globals.newlineString);
                }
                lyrics.append(Globals.newlineString);
            }
            String artist = doc.select(ResourceStrings.get(context, 2131952414)).first().text();
            String albumName = doc.select(ResourceStrings.get(context, 2131952351)).first().text();
            return new String[]{lyrics.toString(), artist + Globals.newlineString + albumName};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String[] doInBackground(String... params) {
        String result = null;
        try {
            // Only params[0] is read. Calling with no argument throws here, and the catch turns
            // that into a null result.
            result = MusicApplication.normaliseTitleForSearch(params[0], false, true);
            return fetchLyrics(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Counts as a failure when the result is null or the lyrics hold only newlines and
        // whitespace, such as "\n\n" from one container with no verses.
        if (result == null || ( result.length == 2 && result[0].replace(Globals.newlineString, Globals.emptyString).trim().length() == 0 ) )
            listener.onSearchFailed();
        else
            listener.onLyricsFound(result[0], result[1]);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onSearchStarted();
        super.onPreExecute();
    }
}
