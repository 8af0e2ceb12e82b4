/*
 * Looks up a track by title and optional artist through an HTTP search and keeps the first result
 * whose words match the query. The constructor does the whole lookup: it builds a lowercase
 * pattern from the title and artist, fetches and parses the JSON response, and filters the results
 * word by word. On a match it copies title, artist, album and cover URL into fields. The getters
 * then expose those fields, with isFound telling whether a match was taken, and any failure during
 * the lookup is only logged.
 */
package com.raltalin.music;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackInfo {
    private String title = null;
    private String artist = null;
    private boolean found;

    /**
     * title must not be null, since it is lowercased directly; a null artist simply adds nothing
     * to the pattern.
     */
    TrackInfo(final String title, final String artist) {
        final String query = MusicApplication.normaliseTitleForSearch(title, true, false);

        this.found = false;

        final String titleLower = title.toLowerCase(Locale.ENGLISH);
        final String artistLower = (artist != null ? Globals.spaceString + artist.toLowerCase(Locale.ENGLISH) : Globals.emptyString);
        // Result words are tested with contains against this string, so they also match inside
        // longer words; for example, a result word "art" is accepted within "heart".
        final String pattern = titleLower + artistLower;

        final String urlString = ResourceStrings.get(MusicApplication.getAppContext(), R.string.search_url) + query;

        try {
            final String response = HttpHelper.getText(urlString);

            if (response != null) {
                final JSONObject json = new JSONObject(response);

                // A zero total means there are no results, so found stays false and every field
                // stays null.
                if (json.getInt(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_total)) == 0) {
                    this.title = null;
                    this.artist = null;
                    this.album = null;

                    return;
                }

                final String filter = ResourceStrings.get(MusicApplication.getAppContext(), R.string.ignored_word);
                final JSONArray jsonArray = json.getJSONArray(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_data));
                String artistTitle;

                // A result is accepted only if each of its words (other than the ignored one) occurs in the searched title and artist
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    artistTitle = MusicApplication.normaliseTitleForPureChars(jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_artist)));
                    final String[] parts = artistTitle.split(Globals.spaceString);
                    // Each result is assumed to match until one of its words fails the test.
                    this.found = true;

                    // With a single result the artist words are not checked, so that result always
                    // passes this step.
                    if (jsonArray.length() > 1) {
                        for (String part : parts) {
                            if (!part.equals(filter) && !pattern.contains(part)) {
                                this.found = false;

                                break;
                            }
                        }
                    }

                    if (this.found) {
                        // For artist names of at most two words the result's title words must also
                        // appear in the pattern; this check runs even when there is only one
                        // result.
                        if (parts.length <= 2) {
                            artistTitle = MusicApplication.normaliseTitleForPureChars(jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_title)));
                            final String[] parts2 = artistTitle.split(Globals.spaceString);

                            for (String part : parts2) {
                                if (!part.equals(filter) && !pattern.contains(part)) {
                                    this.found = false;

                                    break;
                                }
                            }
                        }

                        if (this.found) {
                            this.title = jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_title));
                            this.artist = jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_artist));
                            album = jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_album));
                            url = jsonObject.getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.json_cover));
                            this.found = true;
                            // Stops at the first accepted result, so earlier results take
                            // precedence over later ones.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (final Exception | Error e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Although declared after the constructor, this initialiser runs before the constructor body,
     * so the value assigned there is kept; the same holds for album.
     */
    private String url = null;

    // Puts the given size for both dimensions in place of the size placeholder
    String getSizedUrl(int dimension) {
        // Returns null rather than an empty string when no cover URL was stored.
        if(StringUtils.isNotEmpty(url)) {
            return url.replace(ResourceStrings.get(MusicApplication.getAppContext(), R.string.cover_size_placeholder),
                    dimension + ResourceStrings.get(MusicApplication.getAppContext(), R.string.cover_size_separator) + dimension);
        }

        return null;
    }

    private String album = null;

    String getAlbum() {
        return album;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    /**
     * False when the search returned nothing or no result passed the word checks.
     */
    boolean isFound() {
        return this.found;
    }
}
