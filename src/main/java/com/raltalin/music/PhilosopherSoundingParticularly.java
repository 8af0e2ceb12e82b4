/*
 * Supplies search suggestions by extending the recent-query history from
 * SearchRecentSuggestionsProvider. When the query is empty or equals one of the fixed entries,
 * those entries are placed before the history. Any other query gets suggestions fetched over HTTP,
 * placed after the history. Extra rows go into a MatrixCursor shaped like the history cursor, with
 * five columns including an icon or four without, and are joined to it by a MergeCursor. A country
 * entry appears only after setupCountrySuggestion has filled Globals.titleText and
 * Globals.artistText from the default locale.
 */
package com.raltalin.music;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.net.URLEncoder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhilosopherSoundingParticularly extends SearchRecentSuggestionsProvider{

    /**
     * Callers that record queries through SearchRecentSuggestions must use this authority and
     * mode, which equal the values given to setupSuggestions in the constructor.
     */
    public final static String AUTHORITY = "com.raltalin.music.PhilosopherSoundingParticularly";
    /**
     * DATABASE_MODE_QUERIES stores queries only, with no second line of text.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public PhilosopherSoundingParticularly() {

        setupSuggestions("com.raltalin.music.PhilosopherSoundingParticularly",MODE);
    }

    /**
     * Sets Globals.lyricsText to the lower-case two-letter country code of the default locale.
     * Sets Globals.titleText to the country's display name inserted into a stored format string.
     * Sets Globals.artistText to the value stored under that code in a JSON object held in
     * resources. Once lyricsText is set, the method returns at once. A locale without a country
     * gives a code whose length is not 2, which leaves lyricsText null, so detection runs again on
     * the next call.
     */
    private void setupCountrySuggestion() {

        if (Globals.lyricsText != null) {
            // No need to detect country on each call.
            return;
        }

        Globals.lyricsText = Locale.getDefault().getCountry();
        if (Globals.lyricsText.length() != 2) {
            // Invalid country code.
            Globals.lyricsText = null;
        }
        else {
            // Locale.ROOT keeps the lower-casing independent of locale-specific rules, so the JSON
            // key lookup is stable.
            Globals.lyricsText = Globals.lyricsText.toLowerCase(Locale.ROOT);

            Globals.titleText = Locale.getDefault().getDisplayCountry();
            Globals.titleText = String.format(ResourceStrings.get(getContext(), 2131952528), Globals.titleText);

            // Look up the entry for this country code.
            try {
                JSONObject countryArtists = new JSONObject(ResourceStrings.get(getContext(), 2131951805));
                // If the key is missing, getString throws and artistText stays unset. The country
                // row is then left out later, even though titleText is set.
                Globals.artistText = countryArtists.getString(Globals.lyricsText);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public  Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Do not suggest when disabled.
        if (!Globals.isHighlighted) {
            return null;
        }

        // Get user query back, from Android auto generated arguments.
        String query = selectionArgs[0];

        Cursor cursor = null;
        try {
            // The parent returns the history cursor. Its column count decides which layout the
            // extra rows must copy.
            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

            // Cursor may be null, namely onDatabaseCleared.
            // But do not use if then return at begin of the method, since recent query suggestions may be present.
            if (null != cursor) {

                // Five columns means the history includes the icon column besides format, text,
                // query and _ID.
                if(cursor.getColumnCount() == 5){ // including query suggestion

                    // Empty text, or text equal to a fixed entry or to the country title, counts
                    // as idle input. The fixed list is then shown again and nothing is fetched.
                    if (null == query || query.length() == 0 || query.equals(ResourceStrings.get(getContext(), 2131951689)) || query.equals(Globals.titleText) || query.equals(ResourceStrings.get(getContext(), 2131952521)) || query.equals(ResourceStrings.get(getContext(), 2131951827)) || query.equals(ResourceStrings.get(getContext(), 2131952187)) || query.equals(ResourceStrings.get(getContext(), 2131952525)) ) {

                        // Add custom suggestions before history.

                        // Set the strings of the country suggestion.
                        setupCountrySuggestion();

                        // The columns follow the history cursor's order so that MergeCursor lines
                        // the rows up.
                        MatrixCursor extras = new MatrixCursor(new String[] { SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID});

                        // The first fixed entry is added even while loading, with _ID 0.
                        extras.addRow(new Object[] { null, null, ResourceStrings.get(getContext(), 2131951689), ResourceStrings.get(getContext(), 2131951689), 0 });

                        // While Globals.isLoading is true, only that first entry is offered.
                        if(!Globals.isLoading) {
                            // Later rows get _IDs counting up from 1. With the country row, the
                            // four fixed entries get 2 to 5; without it, they get 1 to 4.
                            int pos = 1;

                            if (Globals.titleText != null && Globals.artistText != null) {
                                extras.addRow(new Object[]{null, null, Globals.titleText, Globals.titleText, pos++}); // country
                            }

                            extras.addRow(new Object[]{null, null, ResourceStrings.get(getContext(), 2131952521), ResourceStrings.get(getContext(), 2131952521), pos++});
                            extras.addRow(new Object[]{null, null, ResourceStrings.get(getContext(), 2131951827), ResourceStrings.get(getContext(), 2131951827), pos++});
                            extras.addRow(new Object[]{null, null, ResourceStrings.get(getContext(), 2131952187), ResourceStrings.get(getContext(), 2131952187), pos++});
                            extras.addRow(new Object[]{null, null, ResourceStrings.get(getContext(), 2131952525), ResourceStrings.get(getContext(), 2131952525), pos++});
                        }
                        // Fixed rows come before the history rows.
                        Cursor[] cursors = new Cursor[] { extras, cursor };
                        Cursor extendedCursor = new MergeCursor(cursors);

                        return extendedCursor;
                    }
                    else
                    {

                        int pos=1;
                        // It's already query text typing.
                        if (cursor.moveToFirst()) { // The cursor is found
                            // Column 4 is _ID in this layout. If the first history row has _ID 7,
                            // three fetched suggestions get 8, 9 and 10; with no history, they
                            // start at 1.
                            pos = cursor.getInt(4) + 1; // set next position after the id of the first row
                        }

                        MatrixCursor extras = new MatrixCursor(new String[] { SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID});

                        //DownLoad Query to Suggest

                        String parsedText="";

                        // The query is URL-encoded using the charset name held in a stored string,
                        // then appended to a stored base URL.
                        String builtUrl = ResourceStrings.get(getContext(), 2131951952) + URLEncoder.encode(query, ResourceStrings.get(MusicApplication.getAppContext(), 2131952322));

                        parsedText = HttpHelper.getText(builtUrl);

                        // The response is read as a JSON array whose element at index 1 is the
                        // array of suggestion strings. Any other shape throws and reaches the
                        // catch below.
                        JSONArray responseArray = new JSONArray(parsedText);

                        JSONArray sug = (JSONArray) responseArray
                                .get(1);

                        for (int i = 0; i < sug.length(); i++) {
                            // Each suggestion fills both the shown text and the query submitted
                            // when it is picked.
                            extras.addRow(new Object[]{null, null, sug.getString(i), sug.getString(i), pos + i});
                        }


                        // In this case history rows come first and fetched suggestions follow.
                        Cursor[] cursors = new Cursor[] { cursor, extras};
                        Cursor extendedCursor = new MergeCursor(cursors);

                        return extendedCursor;
                    }
                }
                else if (cursor.getColumnCount() == 4) {    //If query suggestion unavailable

                    if (null == query || query.length() == 0 || query.equals(ResourceStrings.get(getContext(), 2131951689)) || query.equals(Globals.titleText) || query.equals(ResourceStrings.get(getContext(), 2131952521)) || query.equals(ResourceStrings.get(getContext(), 2131951827)) || query.equals(ResourceStrings.get(getContext(), 2131952187)) || query.equals(ResourceStrings.get(getContext(), 2131952525)) ) {

                        // Set the strings of the country suggestion.
                        setupCountrySuggestion();

                        // Add custom suggestions before history.
                        MatrixCursor extras = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID});
                        extras.addRow(new Object[]{null, ResourceStrings.get(getContext(), 2131951689), ResourceStrings.get(getContext(), 2131951689), 0});

                        if (!Globals.isLoading) {
                            int pos = 1;

                            if (Globals.titleText != null && Globals.artistText != null) {
                                // This row has four values, matching the four columns of the cursor.
                                extras.addRow(new Object[]{null, Globals.titleText, Globals.titleText, pos++}); // country
                            }

                            extras.addRow(new Object[]{null, ResourceStrings.get(getContext(), 2131952521), ResourceStrings.get(getContext(), 2131952521), pos++});
                            extras.addRow(new Object[]{null, ResourceStrings.get(getContext(), 2131951827), ResourceStrings.get(getContext(), 2131951827), pos++});
                            extras.addRow(new Object[]{null, ResourceStrings.get(getContext(), 2131952187), ResourceStrings.get(getContext(), 2131952187), pos++});
                            extras.addRow(new Object[]{null, ResourceStrings.get(getContext(), 2131952525), ResourceStrings.get(getContext(), 2131952525), pos++});
                        }

                        Cursor[] cursors = new Cursor[]{extras, cursor};
                        Cursor extendedCursor = new MergeCursor(cursors);

                        return extendedCursor;
                    }
                    else
                    {
                        int pos=1;
                        // It's already query text typing.
                        if (cursor.moveToFirst()) { // The cursor is found
                            // Column 3 is _ID in the four-column layout.
                            pos = cursor.getInt(3) + 1; // set next position after the id of the first row
                        }


                        MatrixCursor extras = new MatrixCursor(new String[] { SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID});

                        //DownLoad Query to Suggest

                        String parsedText="";

                        String builtUrl = ResourceStrings.get(getContext(), 2131951952) + URLEncoder.encode(query, ResourceStrings.get(MusicApplication.getAppContext(), 2131952322));

                        parsedText = HttpHelper.getText(builtUrl);

                        JSONArray responseArray = new JSONArray(parsedText);

                        JSONArray sug = (JSONArray) responseArray
                                .get(1);

                        for (int i = 0; i < sug.length(); i++) {
                            extras.addRow(new Object[]{null, sug.getString(i), sug.getString(i), pos + i});
                        }

                        // History comes first and fetched suggestions follow, as in the
                        // five-column branch.
                        Cursor[] cursors = new Cursor[] { cursor, extras};
                        Cursor extendedCursor = new MergeCursor(cursors);

                        return extendedCursor;

                    }
                }
                else {
                    // Do not display matrix, for simplicity.
                    return cursor;
                }
            }
        }
        catch (Exception e) {
            // Errors from the fetch, from JSON parsing or from resource lookups end up here. The
            // history cursor is closed and a fresh parent query is returned below. A null first
            // cursor also reaches that fallback.
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        }

        // Fall back to the plain recent suggestions.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
