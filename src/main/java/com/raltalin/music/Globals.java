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
}
