/*
 * Provides search suggestions by extending the recent-queries provider and adding its own rows to
 * what the base query returns. For an empty query, or one that equals one of the fixed entries,
 * query places a fixed list of resource strings above the saved queries. That list can include a
 * country row that loadLocaleInfo resolves once and keeps in AppState. For any other query it
 * fetches online suggestions for the typed text and appends them after the saved queries. Each
 * branch is built twice, for a five-column and a four-column base cursor, and any failure falls
 * back to the plain base query.
 */
package com.raltalin.music;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import j$.net.URLEncoder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base class supplies the saved-query storage; query wraps its cursor in a MergeCursor with
 * extra MatrixCursor rows.
 */
public class CelloFitAffectBeginning extends SearchRecentSuggestionsProvider {
    public CelloFitAffectBeginning() {
        // The base query reads its table through this authority, so the string must match the
        // authority under which the provider is registered; DATABASE_MODE_QUERIES stores only the
        // query text.
        setupSuggestions("com.raltalin.music.CelloFitAffectBeginning",
                DATABASE_MODE_QUERIES);
    }

    // Resolves the device country once and caches its label and mapped value
    private void loadLocaleInfo()
    {
        // A non-null countryCode means an earlier call already reached the lookup, so later calls
        // reuse the cached values.
        if (AppState.countryCode != null)
            return;

        AppState.countryCode = Locale.getDefault().getCountry();
        // A locale without a two-letter country, such as one whose country is empty, resets the
        // code to null so the next call tries again.
        if (AppState.countryCode.length() != 2)
        {
            AppState.countryCode = null;
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the device language, so the JSON key
        // lookup below sees the same code everywhere.
        AppState.countryCode = AppState.countryCode.toLowerCase(Locale.ROOT);

        // The label is set before the value lookup, so it can be non-null while countryValue stays
        // null; query checks both before showing the country row.
        AppState.countryLabel = Locale.getDefault().getDisplayCountry();
        AppState.countryLabel = String.format(StringResources.getResourceString(getContext(),
                R.string.IncludesBackupMeasures), AppState.countryLabel);

        try
        {
            // The resource holds a JSON object keyed by lowercase country code; a missing key
            // makes getString throw, countryValue keeps its earlier value, and because countryCode
            // is already set the lookup is not retried.
            String str = new JSONObject(StringResources.getResourceString(getContext(),
                    R.string.BarsMarketplaceRepeatingAsmeDomination))
                    .getString(AppState.countryCode);
            AppState.countryValue = str;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses one of three results from the base cursor's column count and the typed text: fixed
     * entries plus saved queries, saved queries plus online suggestions, or the base cursor
     * unchanged.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // Returning null rather than the base cursor shows no suggestions at all, not even saved
        // queries.
        if (!AppState.suggestionsEnabled)
            return null;

        // The typed text comes from the first selection argument, so selectionArgs must hold at
        // least one element; this line is outside the try, so a failure here is not caught.
        final String q = selectionArgs[0];
        Cursor cur = null;
        try {
            // The base cursor holds the saved queries; it is closed in the catch below if building
            // the merged result fails.
            cur = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cur != null){
                // Five columns are handled with rows laid out as format, icon, text, query and
                // _id, matching the MatrixCursor built here.
                if (cur.getColumnCount() == 5) {
                    // A null or empty query skips both branches below and falls through to the
                    // fixed list after them.
                    if (q != null && q.length() != 0) {
                        // Picking one of the fixed entries shows the fixed list again instead of
                        // searching online; countryLabel is null until loadLocaleInfo has run, and
                        // equals(null) is false, so before that only the resource entries match.
                        if (q.equals(StringResources.getResourceString(getContext(),
                                R.string.CountryDesEasierAcross)) ||
                                q.equals(AppState.countryLabel) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.FullEissnProcess)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.OfferedTechnicalSubstanceAdultsContinuum)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.IncidentalComposerWhichCapo)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.SpacesSocioeconomicCompetingLiechtenstein))) {
                            // Runs before the rows are built so countryLabel and countryValue are
                            // ready for the country row.
                            loadLocaleInfo();
                            MatrixCursor mc = new MatrixCursor(new String[]{
                                    SearchManager.SUGGEST_COLUMN_FORMAT,
                                    SearchManager.SUGGEST_COLUMN_ICON_1,
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                    BaseColumns._ID
                            });

                            // Ids count up from 0 in the order rows are added: with both country
                            // values present and extras shown the ids run 0 to 5, without the
                            // country row 0 to 4, and with hideExtraSuggestions only 0.
                            int row = 0;

                            mc.addRow(new Object[]{
                                    null,
                                    null,
                                    StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                                    StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                                    row++
                            });

                            // With hideExtraSuggestions set, the list holds only the first entry.
                            if (!AppState.hideExtraSuggestions)
                            {
                                // The country row needs both values; if the country's code is
                                // missing from the JSON object, the label exists but the row is
                                // left out.
                                if (AppState.countryLabel != null) {
                                    if (AppState.countryValue != null)
                                    {
                                        mc.addRow(new Object[]{
                                                null,
                                                null,
                                                AppState.countryLabel,
                                                AppState.countryLabel,
                                                row++
                                        });
                                    }
                                }

                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                        StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                        StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                        StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                        StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                        row++
                                });
                            }

                            // Fixed entries come first and the saved queries follow them.
                            return new MergeCursor(new Cursor[] {mc, cur});
                        } else
                        {
                            // Online suggestions are numbered after the recent queries
                            int row = cur.moveToFirst() ? cur.getInt(4) + 1 : 1;

                            // Same five-column layout as the base cursor so MergeCursor can join
                            // them.
                            MatrixCursor mc = new MatrixCursor(new String[]{
                                    SearchManager.SUGGEST_COLUMN_FORMAT,
                                    SearchManager.SUGGEST_COLUMN_ICON_1,
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                    BaseColumns._ID
                            });

                            // The URL is a resource prefix followed by the typed text, URL-encoded
                            // with the character set named by a resource string.
                            String strJson = HttpHelper.fetchText(
                                    StringResources.getResourceString(getContext(), R.string.PassionateEthiopiaSpiritMostDescribes) +
                                    URLEncoder.encode(q,
                                    StringResources.getResourceString(
                                            AppUtils.getAppContext(),
                                            R.string.EssentialExtremelyRecreatingBells)));

                            // Index 1 of the top-level JSON array must itself be an array of
                            // strings; a parse failure or any other type throws, which leads to
                            // the catch and the plain base query.
                            JSONArray ja = (JSONArray) new JSONArray(strJson).get(1);
                            // With a first saved-query _id of 12, the online rows get ids 13, 14,
                            // 15 and so on; with no saved queries they start at 1.
                            for (int i = 0; i < ja.length(); i++)
                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        ja.getString(i),
                                        ja.getString(i),
                                        row + i
                                });

                            // Here the order is reversed: saved queries first, online suggestions
                            // after them.
                            return new MergeCursor(new Cursor[]{cur, mc});
                        }
                    }

                    // Reached only when the query is null or empty; builds the same fixed list as
                    // the matching-entry branch above.
                    loadLocaleInfo();
                    MatrixCursor mc = new MatrixCursor(new String[]{
                            SearchManager.SUGGEST_COLUMN_FORMAT,
                            SearchManager.SUGGEST_COLUMN_ICON_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_QUERY,
                            BaseColumns._ID
                    });

                    int row = 0;

                    mc.addRow(new Object[]{
                            null,
                            null,
                            StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                            StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                            row++
                    });

                    if (!AppState.hideExtraSuggestions) {
                        if (AppState.countryLabel != null) {
                            if (AppState.countryValue != null) {
                                mc.addRow(new Object[]{
                                        null,
                                        null,
                                        AppState.countryLabel,
                                        AppState.countryLabel,
                                        row++
                                });
                            }
                        }

                        mc.addRow(new Object[]{
                                null,
                                null,
                                StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                null,
                                StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                null,
                                StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                null,
                                StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                row++
                        });
                    }

                    // Fixed entries above the saved queries, as in the matching-entry branch.
                    return new MergeCursor(new Cursor[]{mc, cur});
                }
                else if (cur.getColumnCount() == 4){
                    if (q != null && q.length() != 0) {
                        // Same list of fixed entries as the five-column test, compared with exact,
                        // case-sensitive equality.
                        if (q.equals(StringResources.getResourceString(getContext(),
                                R.string.CountryDesEasierAcross)) ||
                                q.equals(AppState.countryLabel) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.FullEissnProcess)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.OfferedTechnicalSubstanceAdultsContinuum)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.IncidentalComposerWhichCapo)) ||
                                q.equals(StringResources.getResourceString(getContext(),
                                        R.string.SpacesSocioeconomicCompetingLiechtenstein))) {
                            // Loaded first for the same reason as in the five-column branch: the
                            // country row needs both cached values.
                            loadLocaleInfo();
                            MatrixCursor mc = new MatrixCursor(new String[]{
                                    SearchManager.SUGGEST_COLUMN_FORMAT,
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                    BaseColumns._ID
                            });

                            // Ids start at 0 in the same order as in the five-column list.
                            int row = 0;

                            mc.addRow(new Object[]{
                                    null,
                                    StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                                    StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                                    row++
                            });

                            if (!AppState.hideExtraSuggestions)
                            {
                                if (AppState.countryLabel != null) {
                                    if (AppState.countryValue != null)
                                    {
                                        mc.addRow(new Object[]{
                                                null,
                                                AppState.countryLabel,
                                                AppState.countryLabel,
                                                row++
                                        });
                                    }
                                }

                                mc.addRow(new Object[]{
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                        StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                        StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                        StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                        row++
                                });

                                mc.addRow(new Object[]{
                                        null,
                                        StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                        StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                        row++
                                });
                            }

                            // Fixed entries first, then the saved queries.
                            return new MergeCursor(new Cursor[] {mc, cur});
                        } else
                        {
                            // Online suggestions are numbered after the recent queries
                            int row = cur.moveToFirst() ? cur.getInt(3) + 1 : 1;

                            // Four columns, to match the base cursor.
                            MatrixCursor mc = new MatrixCursor(new String[]{
                                    SearchManager.SUGGEST_COLUMN_FORMAT,
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                    BaseColumns._ID
                            });

                            // Same request as in the five-column branch; only the row layout
                            // differs.
                            String strJson = HttpHelper.fetchText(
                                    StringResources.getResourceString(getContext(), R.string.PassionateEthiopiaSpiritMostDescribes) +
                                    URLEncoder.encode(q,
                                    StringResources.getResourceString(
                                            AppUtils.getAppContext(),
                                            R.string.EssentialExtremelyRecreatingBells)));

                            // A response without an array at index 1 throws and falls back to the
                            // plain base query.
                            JSONArray ja = (JSONArray) new JSONArray(strJson).get(1);
                            // Ids continue from the first saved-query id, as in the five-column
                            // loop.
                            for (int i = 0; i < ja.length(); i++)
                                mc.addRow(new Object[]{
                                        null,
                                        ja.getString(i),
                                        ja.getString(i),
                                        row + i
                                });

                            // Saved queries first, then online suggestions.
                            return new MergeCursor(new Cursor[]{cur, mc});
                        }
                    }

                    // Empty-query path for the four-column layout, mirroring the five-column block
                    // above.
                    loadLocaleInfo();
                    MatrixCursor mc = new MatrixCursor(new String[]{
                            SearchManager.SUGGEST_COLUMN_FORMAT,
                            SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_QUERY,
                            BaseColumns._ID
                    });

                    // Ids 0 to 5 at most, the same numbering as in the other fixed lists.
                    int row = 0;

                    mc.addRow(new Object[]{
                            null,
                            StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                            StringResources.getResourceString(getContext(), R.string.CountryDesEasierAcross),
                            row++
                    });

                    if (!AppState.hideExtraSuggestions)
                    {
                        if (AppState.countryLabel != null) {
                            if (AppState.countryValue != null)
                            {
                                mc.addRow(new Object[]{
                                        null,
                                        AppState.countryLabel,
                                        AppState.countryLabel,
                                        row++
                                });
                            }
                        }

                        mc.addRow(new Object[]{
                                null,
                                StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                StringResources.getResourceString(getContext(), R.string.FullEissnProcess),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                StringResources.getResourceString(getContext(), R.string.OfferedTechnicalSubstanceAdultsContinuum),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                StringResources.getResourceString(getContext(), R.string.IncidentalComposerWhichCapo),
                                row++
                        });

                        mc.addRow(new Object[]{
                                null,
                                StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                StringResources.getResourceString(getContext(), R.string.SpacesSocioeconomicCompetingLiechtenstein),
                                row++
                        });
                    }

                    // Fixed entries above the saved queries.
                    return new MergeCursor(new Cursor[]{mc, cur});
                }
                else return cur;
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a network or JSON error, ends here.
            ex.printStackTrace();
            // The cursor from the first base query is closed before a second one is opened below.
            if (cur != null)
                cur.close();
        }

        // Reached after an exception or when the base query returned null; in that second case the
        // base query runs once more.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

}
