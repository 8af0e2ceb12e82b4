/*
 * Looks up album details for a title and optional author by fetching JSON from a search URL and
 * keeping the first album whose words are all found in a lowercased search key. All the lookup
 * work runs in the constructor. Afterwards the getters return the chosen title, artist and art
 * URL, and buildUrl puts a track number into the stored track URL template. Exceptions and errors
 * thrown while fetching or parsing are caught and printed, so construction itself still completes.
 */
package com.raltalin.music;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AlbumLookup {
    private String name = null;
    private String artist = null;
    private String imageUrl = null;
    private boolean matched = false;
    private String urlTemplate = null;

    AlbumLookup(final String titleString, final String author) {
        final String resultsString = AppUtils.cleanTitle(titleString, true, false);

        // The key is the title, then a space and the author when one is given, all lowercased with
        // the English locale. For example, "Abbey Road" with "Beatles" gives "abbey road beatles".
        // Matching below uses substring containment, so a word like "road" also matches inside
        // "railroad".
        String searchKey = titleString.toLowerCase(Locale.ENGLISH);
        searchKey += author != null ? TextConstants.spaceText + author.toLowerCase(Locale.ENGLISH) : TextConstants.emptyText;

        String spiritualSearchUrl = ResourceStrings.getString(AppUtils.getAppContext(), R.string.spiritualSearchUrl) + resultsString;
        try {
            String jsonS = WebReader.getText(spiritualSearchUrl);
            // A null response ends the constructor with every field still at its initial value, so
            // isMatched returns false.
            if (jsonS == null)
                return;
            JSONObject jsonObject = new JSONObject(jsonS);
            if (jsonObject.getInt(ResourceStrings.getString(AppUtils.getAppContext(), R.string.count)) == 0) {
                name = null;
                artist = null;
                imageUrl = null;
            } else {
                final String variousArtistStr = ResourceStrings.getString(AppUtils.getAppContext(), R.string.variousArtist);
                final JSONArray albums = jsonObject.getJSONArray(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albums));
                for (int i = 0; i < albums.length(); i++) {
                    final JSONObject firstAlbum = albums.getJSONObject(i);
                    final String albumArtist = AppUtils.toSearchKey(firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albumArtist)));
                    final String[] artistWords = albumArtist.split(TextConstants.spaceText);

                    // Each album starts as matched. The artist words are only checked when more
                    // than one album came back, so a single result passes this step unchecked.
                    matched = true;
                    if (albums.length() > 1) {
                        for (final String artist : artistWords) {
                            // A word equal to the various-artist string is skipped, so compilation
                            // entries are not rejected for that word.
                            if (!artist.equals(variousArtistStr) && !searchKey.contains(artist)) {
                                matched = false;
                                break;
                            }
                        }
                    }
                    if (matched) {
                        // Title words are only compared when the artist has at most two words.
                        // Albums with longer artist names skip the title check.
                        if (artistWords.length <= 2) {
                            final String albumTitle = AppUtils.toSearchKey(firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albumTitle)));
                            final String[] titleWords = albumTitle.split(TextConstants.spaceText);
                            for (final String word : titleWords) {
                                if (!word.equals(variousArtistStr) && !searchKey.contains(word)) {
                                    matched = false;
                                    break;
                                }
                            }
                        }
                        if (matched) {
                            name = firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albumTitle));
                            artist = firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albumArtist));
                            imageUrl = firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.albumArtUrl));
                            urlTemplate = firstAlbum.getString(ResourceStrings.getString(AppUtils.getAppContext(), R.string.trackTable));
                            matched = true;
                            // The first album that passes wins. If none passes, matched keeps the
                            // false set by the last album's failed check.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception | Error e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    String buildUrl(final int trackNumber) {
        if (StringUtils.f(urlTemplate)) {
            final String numberString = ResourceStrings.getString(AppUtils.getAppContext(), R.string.trackNumber);
            // Numbers below 10 get the zero-fill prefix before replacing the placeholder. For
            // example, 7 becomes zero-fill plus "7", while 12 stays "12".
            return urlTemplate.replace(numberString, (trackNumber < 10 ? ResourceStrings.getString(AppUtils.getAppContext(), R.string.zeroFill) : TextConstants.emptyText) + trackNumber);
        }
        // Null is returned when the template check fails, which includes the case where no album
        // matched and the template was never set.
        return null;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getName() {
        return name;
    }

    String getArtist() {
        return artist;
    }

    boolean isMatched() {
        return matched;
    }
}
