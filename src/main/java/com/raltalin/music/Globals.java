package com.raltalin.music;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

/**
 * Process-wide mutable state shared by every screen, with no locking. For example, selectedTheme
 * is written by the theme list before the settings are saved and the app restarts.
 */
abstract class Globals {
    static boolean wasRestarted, isPaused, hasLyrics, autoPlay = true, isLoading, showAds = true, isDarkMode, isNightMode, isSearching, isHighlighted, isExpanded, isSaved, isFavourite, isOffline;
    static String emptyString = "", spaceString = " ", newlineString = "\n", currentUrl, titleText, artistText, lyricsText, currentLanguage, lastQuery, pendingTitle, pendingArtist;
    static int retryDelayMs = 1000, sampleSize = 1, selectedTheme;
    static String[] candidateTitles, candidateArtists;
    static Typeface customTypeface;
    static AnimationDrawable loadingAnimation;
    static Drawable backgroundDrawable, placeholderDrawable, errorDrawable;
    // Downloads tab: a tap plays the file in MusicPlayerService rather than in another app
    static boolean useBuiltInPlayer = true;
    // Search tab flags (nothing sets them in this build): download buttons are driven, mp3 conversion is used,
    // login is used; no preset search label
    static boolean DOWNLOADS_ENABLED = true, USECONVERTTOMP3 = true, DONTUSELOGIN;
    static String PRESET_SEARCH;
    // Words the startup check's reply lists; a title holding one is not downloaded
    static String[] wEntries;
    // Main screen: started without the launcher's extra
    static boolean coldStart;
    // Startup check: the server's save limit and display settings
    static boolean forceServerCheck, limitSaves, canUseInternalStorage, displayTitle = true, displayAsList, autoLangSwitching = true;
    static int maxInputFiles, maxSeparate = 1;
}
