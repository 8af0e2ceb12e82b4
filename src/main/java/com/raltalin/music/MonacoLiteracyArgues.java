/*
 * Holds two ordered integer lists, read lazily from shared preferences, and answers lookups on
 * them: the first entry, or the entry that follows a given value. loadFromPreferences parses each
 * delimited preference string and substitutes [-1, -1] for a list that ended up empty. It then
 * removes entry 3 on older platforms and finally lets checkRestrictions replace both lists with
 * [2, -1] when certain environment checks hit. The getFirst methods trigger loading through the
 * application context on first use, while the getNext methods expect loading to have happened
 * already.
 */
package com.raltalin.music;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

class MonacoLiteracyArgues {
    private static MonacoLiteracyArgues instance;

    private ArrayList<Integer> primaryHistory;
    private ArrayList<Integer> secondaryHistory;
    private boolean loaded = false;

    private MonacoLiteracyArgues() {
    }

    /**
     * Resets both lists to their defaults in three cases: the environment check reports
     * unsupported, a resource string differs from the literal package name, or the device runs in
     * a test harness. Any exception, such as a null setting value on older versions, is printed
     * and leaves the lists as loaded.
     */
    private void checkRestrictions(Context mAppContext) {
        try {
            if (SeemResultAsideConfused.isUnsupportedEnvironment()) {
                resetDefaults();
            } else if (!GeissenklosterleNightclubsBook.getString(mAppContext, 2131952962).equals("com.raltalin.music")) {
                resetDefaults();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityManager.isRunningInUserTestHarness()) resetDefaults();
                } else {
                    if (Settings.System.getString(mAppContext.getContentResolver(), GeissenklosterleNightclubsBook.getString(mAppContext, 2131951811)).equals(String.valueOf(true).toLowerCase(Locale.ROOT)) || ActivityManager.isRunningInTestHarness()) resetDefaults();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Integer cast selects remove(Object), so the first element equal to value is deleted
     * rather than the element at that index. -1 is appended even if nothing was removed, so [3, 2,
     * -1] becomes [2, -1, -1].
     */
    private void replaceWithSentinel(int value) {
        try {
            this.primaryHistory.remove((Integer) value);
            this.primaryHistory.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.secondaryHistory.remove((Integer) value);
            this.secondaryHistory.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replaces entry 3 with -1 on API 23 and below
    private void clearLegacyEntry() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) replaceWithSentinel(3);
    }


    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static MonacoLiteracyArgues getInstance() {
        if (instance == null) {
            instance = new MonacoLiteracyArgues();
        }
        return instance;
    }

    /**
     * Returns the element after the first occurrence of value, or -1 when value is absent. For [2,
     * 5, -1], value 2 gives 5 and value 5 gives -1. A value in the last position has no successor,
     * and get then throws.
     */
    int getNextPrimary(int value) {
        int index = primaryHistory.indexOf(value);
        if (index == -1) return index;
        int memIndex = index + 1;
        return primaryHistory.get(memIndex);
    }

    int getNextSecondary(int reqTheme) {
        int currentThemePos;
        if ((currentThemePos = secondaryHistory.indexOf(reqTheme)) == -1) {
            return currentThemePos;
        }
        int nextPos = currentThemePos + 1;

        return secondaryHistory.get(nextPos);
    }

    int getFirstPrimary() {
        if (!loaded) {
            Context mApplContext = SeemResultAsideConfused.getAppContext();
            loadFromPreferences(mApplContext);
        }

        return primaryHistory.get(0);
    }

    /**
     * When isDefaultLight is true and the first entry is 1, the second entry is returned instead,
     * so [1, 2, -1] gives 2.
     */
    int getFirstSecondary(boolean isDefaultLight) {
        if (!loaded) {
            Context mApplContext = SeemResultAsideConfused.getAppContext();
            loadFromPreferences(mApplContext);
        }

        if (isDefaultLight && secondaryHistory.get(0) == 1) {
            return secondaryHistory.get(1);
        }

        return secondaryHistory.get(0);
    }

    // Restore defaults
    void resetDefaults() {
        primaryHistory = new ArrayList<>();
        primaryHistory.add(2);
        primaryHistory.add(-1);

        secondaryHistory = new ArrayList<>();
        secondaryHistory.add(2);
        secondaryHistory.add(-1);
    }

    // Load history from preferences
    void loadFromPreferences(Context mAppContext) {
        primaryHistory = new ArrayList<>();
        secondaryHistory = new ArrayList<>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        //  Primary history from preference
        try {
            String str = sharedPref.getString(GeissenklosterleNightclubsBook.getString(mAppContext, 2131951835), GeissenklosterleNightclubsBook.getString(mAppContext, 2131951777));
            String[] primaryArray = Objects.requireNonNull(str).split(GeissenklosterleNightclubsBook.getString(mAppContext, 2131952198));
            // A non-numeric piece throws and leaves the list with the entries parsed before it;
            // the catch lets the other list still load.
            for (String s : primaryArray) primaryHistory.add(Integer.parseInt(s));
            // Ensure sentinel position
            while (primaryHistory.size() < primaryArray.length) primaryHistory.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Secondary history from preference
        try {
            String str = sharedPref.getString(GeissenklosterleNightclubsBook.getString(mAppContext, 2131951800), GeissenklosterleNightclubsBook.getString(mAppContext, 2131952356));
            String[] secondaryArray = Objects.requireNonNull(str).split(GeissenklosterleNightclubsBook.getString(mAppContext, 2131952198));
            for (String s : secondaryArray) secondaryHistory.add(Integer.parseInt(s));
            // Ensure sentinel position
            while (secondaryHistory.size() < secondaryArray.length) secondaryHistory.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty list, for example when the first piece failed to parse, is replaced by two -1
        // entries so that indexes 0 and 1 exist.
        if (primaryHistory.size() == 0) {
            primaryHistory.add(-1);
            primaryHistory.add(-1);
        }

        if (secondaryHistory.size() == 0) {
            secondaryHistory.add(-1);
            secondaryHistory.add(-1);
        }

        // checkRestrictions runs after this step, so its defaults override both the parsed values
        // and the legacy removal.
        clearLegacyEntry();

        // History restrictions
        checkRestrictions(mAppContext);

        // Set only after every step has run, so the getFirst methods load at most once.
        loaded = true;
    }
}
