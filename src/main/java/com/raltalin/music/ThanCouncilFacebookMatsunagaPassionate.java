/*
 * Supplies search suggestions by merging recent queries with either remote suggestions for the
 * typed text or a fixed set of default entries. query handles recents cursors of five columns
 * (with an icon column) or four, and builds matching rows for each layout. initCountryInfo fills
 * the shared AppGlobals country fields, which query then reads to decide whether a trending entry
 * appears. AppGlobals flags can turn all suggestions off or cut the defaults down to one entry,
 * and any failure falls back to plain recent queries.
 */
package com.raltalin.music;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThanCouncilFacebookMatsunagaPassionate extends SearchRecentSuggestionsProvider {
    public ThanCouncilFacebookMatsunagaPassionate() {
        // Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES, so recents are stored
        // as single-line queries under this authority.
        setupSuggestions("com.raltalin.music.ThanCouncilFacebookMatsunagaPassionate", 1);
    }

    /**
     * Runs its body only while countryCode is null. A locale country that is not two letters (for
     * example empty) resets countryCode to null, so the next call tries again.
     */
    private void initCountryInfo() {
        if (AppGlobals.countryCode != null) {
            return;
        }
        if ((AppGlobals.countryCode = Locale.getDefault().getCountry()).length() != 2) {
            AppGlobals.countryCode = null;
        } else {
            // For example "US" becomes "us", the key used for the JSON lookup below.
            AppGlobals.countryCode = AppGlobals.countryCode.toLowerCase(Locale.ROOT);
            AppGlobals.trendingTitle = Locale.getDefault().getDisplayCountry();
            AppGlobals.trendingTitle = String.format(StringResources.get(getContext(), 2131952244), AppGlobals.trendingTitle);
            try {
                // If the JSON has no entry for the code, the exception is caught and regionCode
                // stays unset, which later drops the trending row; countryCode is already set, so
                // the lookup is not retried.
                AppGlobals.regionCode = new JSONObject(StringResources.get(getContext(), 2131952100)).getString(AppGlobals.countryCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges recent queries with remote suggestions for a typed query, or with the default
     * entries when the query is empty or is itself one of the default entries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With suggestions off, not even recent queries are shown.
        if (!AppGlobals.suggestionsEnabled) {
            return null;
        }
        String query = selectionArgs[0];
        try {
            // Recent queries from the base provider, filtered by the typed text.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                if (cursor.getColumnCount() == 5) {
                    // Only non-empty text that matches none of the default labels goes to the
                    // remote service; empty text or a chosen default label shows the defaults
                    // again.
                    if (query != null && query.length() != 0
                            && !query.equals(StringResources.get(getContext(), 2131952532))
                            && !query.equals(AppGlobals.trendingTitle)
                            && !query.equals(StringResources.get(getContext(), 2131952505))
                            && !query.equals(StringResources.get(getContext(), 2131952358))
                            && !query.equals(StringResources.get(getContext(), 2131952344))
                            && !query.equals(StringResources.get(getContext(), 2131951652))) {
                        // Remote ids continue from the first recent row's _id: if it is 7, remote
                        // rows get 8, 9 and so on; with no recents they start at 1.
                        int nextId = cursor.moveToFirst() ? cursor.getInt(4) + 1 : 1;
                        MatrixCursor suggestions = new MatrixCursor(new String[]{"suggest_format", "suggest_icon_1",
                                "suggest_text_1", "suggest_intent_query", "_id"});
                        // The query is URL-encoded with the charset named by a resource string and
                        // appended to a resource URL prefix.
                        String response = HttpHelper.fetchUrl(StringResources.get(getContext(), 2131951857)
                                + URLEncoder.encode(query, StringResources.get(AppUtils.getAppContext(), 2131952104)));
                        // the suggestion list is the second element of the response array
                        JSONArray results = (JSONArray) new JSONArray(response).get(1);
                        // Each remote string is both the shown text and the query sent when the
                        // row is picked.
                        for (int index = 0; index < results.length(); index++) {
                            suggestions.addRow(new Object[]{null, null, results.getString(index), results.getString(index),
                                    Integer.valueOf(nextId + index)});
                        }
                        // Recents come first here, then the remote rows.
                        return new MergeCursor(new Cursor[]{cursor, suggestions});
                    }
                    // Country data must be ready before the trending check below.
                    initCountryInfo();
                    MatrixCursor defaults = new MatrixCursor(new String[]{"suggest_format", "suggest_icon_1",
                            "suggest_text_1", "suggest_intent_query", "_id"});
                    // This first default row, id 0, is added even when limitedSuggestions is set.
                    defaults.addRow(new Object[]{null, null, StringResources.get(getContext(), 2131952532),
                            StringResources.get(getContext(), 2131952532), Integer.valueOf(0)});
                    if (!AppGlobals.limitedSuggestions) {
                        int nextId;
                        // The trending row needs both the title and the region code. With it, ids
                        // run 0 to 5; without it, 0 to 4, because nextId shifts every later row.
                        if (AppGlobals.trendingTitle != null && AppGlobals.regionCode != null) {
                            Object[] trendingRow = new Object[5];
                            trendingRow[0] = null;
                            trendingRow[1] = null;
                            // The chained assignment sets the shown text and the query text to the
                            // same title.
                            trendingRow[3] = trendingRow[2] = AppGlobals.trendingTitle;
                            trendingRow[4] = 1;
                            defaults.addRow(trendingRow);
                            nextId = 2;
                        } else {
                            nextId = 1;
                        }
                        Object[] firstRow = new Object[5];
                        firstRow[0] = null;
                        firstRow[1] = null;
                        firstRow[2] = StringResources.get(getContext(), 2131952505);
                        firstRow[3] = StringResources.get(getContext(), 2131952505);
                        int secondId = nextId + 1;
                        firstRow[4] = nextId;
                        defaults.addRow(firstRow);
                        Object[] secondRow = new Object[5];
                        secondRow[0] = null;
                        secondRow[1] = null;
                        secondRow[2] = StringResources.get(getContext(), 2131952358);
                        secondRow[3] = StringResources.get(getContext(), 2131952358);
                        int thirdId = secondId + 1;
                        secondRow[4] = secondId;
                        defaults.addRow(secondRow);
                        Object[] thirdRow = new Object[5];
                        thirdRow[0] = null;
                        thirdRow[1] = null;
                        thirdRow[2] = StringResources.get(getContext(), 2131952344);
                        thirdRow[3] = StringResources.get(getContext(), 2131952344);
                        thirdRow[4] = thirdId;
                        defaults.addRow(thirdRow);
                        defaults.addRow(new Object[]{null, null, StringResources.get(getContext(), 2131951652),
                                StringResources.get(getContext(), 2131951652), Integer.valueOf(thirdId + 1)});
                    }
                    // Defaults are placed before recents, the reverse of the remote case.
                    return new MergeCursor(new Cursor[]{defaults, cursor});
                }
                // Same flow as above for the layout without an icon column, so _id is at index 3.
                if (cursor.getColumnCount() == 4) {
                    if (query != null && query.length() != 0
                            && !query.equals(StringResources.get(getContext(), 2131952532))
                            && !query.equals(AppGlobals.trendingTitle)
                            && !query.equals(StringResources.get(getContext(), 2131952505))
                            && !query.equals(StringResources.get(getContext(), 2131952358))
                            && !query.equals(StringResources.get(getContext(), 2131952344))
                            && !query.equals(StringResources.get(getContext(), 2131951652))) {
                        int nextId = cursor.moveToFirst() ? cursor.getInt(3) + 1 : 1;
                        MatrixCursor suggestions = new MatrixCursor(new String[]{"suggest_format", "suggest_text_1",
                                "suggest_intent_query", "_id"});
                        String response = HttpHelper.fetchUrl(StringResources.get(getContext(), 2131951857)
                                + URLEncoder.encode(query, StringResources.get(AppUtils.getAppContext(), 2131952104)));
                        // the suggestion list is the second element of the response array
                        JSONArray results = (JSONArray) new JSONArray(response).get(1);
                        for (int index = 0; index < results.length(); index++) {
                            suggestions.addRow(new Object[]{null, results.getString(index), results.getString(index),
                                    Integer.valueOf(nextId + index)});
                        }
                        return new MergeCursor(new Cursor[]{cursor, suggestions});
                    }
                    initCountryInfo();
                    MatrixCursor defaults = new MatrixCursor(new String[]{"suggest_format", "suggest_text_1",
                            "suggest_intent_query", "_id"});
                    defaults.addRow(new Object[]{null, StringResources.get(getContext(), 2131952532),
                            StringResources.get(getContext(), 2131952532), Integer.valueOf(0)});
                    if (!AppGlobals.limitedSuggestions) {
                        int nextId;
                        if (AppGlobals.trendingTitle != null && AppGlobals.regionCode != null) {
                            Object[] trendingRow = new Object[4];
                            trendingRow[0] = null;
                            trendingRow[2] = trendingRow[1] = AppGlobals.trendingTitle;
                            trendingRow[3] = 1;
                            defaults.addRow(trendingRow);
                            nextId = 2;
                        } else {
                            nextId = 1;
                        }
                        Object[] firstRow = new Object[4];
                        firstRow[0] = null;
                        firstRow[1] = StringResources.get(getContext(), 2131952505);
                        firstRow[2] = StringResources.get(getContext(), 2131952505);
                        int secondId = nextId + 1;
                        firstRow[3] = nextId;
                        defaults.addRow(firstRow);
                        Object[] secondRow = new Object[4];
                        secondRow[0] = null;
                        secondRow[1] = StringResources.get(getContext(), 2131952358);
                        secondRow[2] = StringResources.get(getContext(), 2131952358);
                        int thirdId = secondId + 1;
                        secondRow[3] = secondId;
                        defaults.addRow(secondRow);
                        Object[] thirdRow = new Object[4];
                        thirdRow[0] = null;
                        thirdRow[1] = StringResources.get(getContext(), 2131952344);
                        thirdRow[2] = StringResources.get(getContext(), 2131952344);
                        thirdRow[3] = thirdId;
                        defaults.addRow(thirdRow);
                        defaults.addRow(new Object[]{null, StringResources.get(getContext(), 2131951652),
                                StringResources.get(getContext(), 2131951652), Integer.valueOf(thirdId + 1)});
                    }
                    return new MergeCursor(new Cursor[]{defaults, cursor});
                }
                // Any other column count returns the recents unchanged.
                return cursor;
            }
        } catch (Exception e) {
            // Network errors, bad JSON, or a non-array second element (ClassCastException) all
            // land here.
            e.printStackTrace();
        }
        // Also reached when the first cursor is null; this runs a fresh recents query with the
        // same arguments.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
