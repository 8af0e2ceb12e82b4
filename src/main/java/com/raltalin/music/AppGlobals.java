/*
 * Process-wide mutable state kept in static fields on an abstract class, which cannot be
 * instantiated directly, so code in the package reads and writes these fields directly. Nothing
 * here synchronizes or persists them, so each value lasts only as long as the process.
 */
package com.raltalin.music;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

abstract class AppGlobals {

	static String artistName;
	static String albumName;

    static String songName;
	static Drawable coverArt;

    static String prefixText;
	static String suffixText;
	static String trackName;
    static String labelText;
	
	/**
	 * Of the flags and numbers, only isEnabledByDefault, isShuffleOn, delayMillis and stepCount
	 * start with set values; the rest start as false or 0 until assigned.
	 */
	static boolean isEnabledByDefault = true;
	static boolean isFirstRun;
	static boolean isNotifyOnComplete;
	static boolean isDoubleTapOn;	
	static boolean isSelected;
    static boolean isVisible;
    static boolean isHighlighted;
    static boolean isExpanded;
	static boolean isMuted;	
	static boolean isLocked;
	static boolean isLoading;
	static boolean isBusy;
	static boolean isRepeating;
	static int mode;
	
	static boolean isShuffleOn = true;
	static int delayMillis = 1000;
	static int stepCount = 1;
	
	
	static Typeface fontFace;
	static AnimationDrawable loadingAnimation;
	static Drawable fallbackIcon;
	static Drawable placeholderIcon;
	
	static String[] nameList; 
	static String[] valueList;
	static String currentKey;
	/**
	 * These strings are not final, so they can be reassigned at runtime; ServerListAdapter joins
	 * row text with spaceSeparator.
	 */
	static String emptyText = "";
	static String spaceSeparator = " ";
	static String newlineSeparator = "\n";
}
