/*
 * Fetches lyrics on a background thread in two HTTP steps. First it loads a search page built from
 * a cleaned query, whose first regex match gives a lyrics link, an artist and a song name; then it
 * loads the page at that link and cuts text fragments out of it. doInBackground returns a
 * two-element array of lyrics and a song caption, or null on any failure. onPostExecute then calls
 * onLyricsFound or onLyricsNotFound, after onPreExecute has already called onLoading.
 */
package com.raltalin.music;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up lyrics for a query in the background.
 * <br/>
 * Pass a listener to the constructor to be told about loading, success and failure
 * through LyricsFinderAsyncListener.
 **/

class LyricsFinderAsync extends AsyncTask<String, Void, String[]> {

    /**
     * Used by onPreExecute and onPostExecute, which AsyncTask runs on the main thread; both call
     * it unconditionally, so it must not be null.
     */
    private final LyricsFinderAsyncListener listener;

    LyricsFinderAsync(LyricsFinderAsyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... queries) {
        try {
            // Only the first argument is used; with none, the index throws and the catch returns
            // null.
            String queryString = Utils.cleanTitle(queries[0], false, true);
            String htmlResponse = HttpClientHelper.getText(
                    StringResolver.getString(Utils.getAppContext(), 2131952400) +
                            StringResolver.getString(Utils.getAppContext(), 2131951881) +
                            StringResolver.getString(Utils.getAppContext(), 2131951968) +
                            queryString
            );

            if (htmlResponse == null) {
                return null;
            }

            // The pattern comes from a string resource and must have three capture groups, read
            // below as link, artist and song; only the first match counts.
            Pattern titleArtistPattern = Pattern.compile(StringResolver.getString(Utils.getAppContext(), 2131952090));
            Matcher matcher = titleArtistPattern.matcher(htmlResponse);

            if (!matcher.find()) {
                return null;
            }

            String lyricsLink = matcher.group(1);
            String artistName = matcher.group(2);
            String songName = matcher.group(3);

            // The link is appended to the same base string that starts the search URL.
            String htmlLyrics = HttpClientHelper.postForm(
                    StringResolver.getString(Utils.getAppContext(), 2131952400) + lyricsLink, null, null
            );

            // An empty page is handled like a missing one: both end with a null result.
            if (htmlLyrics == null || htmlLyrics.equals(Constants.emptyText)) {
                return null;
            }

            StringBuilder result = new StringBuilder(Constants.emptyText);
            // Each pass cuts from the next marker to one character past the delimiter's index,
            // then appends text up to the next titleText plus a newline. Each pass drops text from
            // the front, so the loop ends; a marker with no delimiter after it stops it early. If
            // titleText is absent, indexOf gives -1, append throws, and the catch returns null.
            while (htmlLyrics.contains(StringResolver.getString(Utils.getAppContext(), 2131951661))) {
                String html = htmlLyrics.substring(htmlLyrics.indexOf(StringResolver.getString(Utils.getAppContext(), 2131951661)));
                int delimiterIndex = html.indexOf(Constants.genreText);
                if (delimiterIndex < 0) {
                    break;
                }
                htmlLyrics = html.substring(delimiterIndex + 1);
                result.append(htmlLyrics, 0, htmlLyrics.indexOf(Constants.titleText));
                result.append(Constants.newlineText);
            }

            // onPostExecute strips newlines before its blank test, so these two alone never count
            // as found lyrics.
            result.append(Constants.newlineText).append(Constants.newlineText);

            String footer = Constants.spaceText +
                    StringResolver.getString(Utils.getAppContext(), 2131952453) +
                    Constants.spaceText +
                    artistName;

            // Element 0 is the lyrics; element 1 is the song name, then a space, a resource
            // string, a space and the artist.
            return new String[]{result.toString(), songName + footer};

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] lyricsSongHolder) {
        // Only a two-element array gets the blank test; null, or lyrics that are empty once
        // newlines are removed and spaces trimmed, report not found.
        if (lyricsSongHolder == null || (
                lyricsSongHolder.length == 2 && lyricsSongHolder[0].replace(Constants.newlineText, Constants.emptyText
                ).trim().length() == 0)) {
            listener.onLyricsNotFound();
        } else {
            listener.onLyricsFound(lyricsSongHolder[0], lyricsSongHolder[1]);
        }
        super.onPostExecute(lyricsSongHolder);
    }

    @Override
    protected void onPreExecute() {
        listener.onLoading();
        super.onPreExecute();
    }

    interface LyricsFinderAsyncListener {
        void onLoading();

        void onLyricsNotFound();

        void onLyricsFound(String lyrics, String songName);
    }

}
