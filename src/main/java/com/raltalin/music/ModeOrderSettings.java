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

/**
 * Holds two ordered lists of integer codes, a primary and a secondary one, through which callers
 * step: a default comes from the head of a list, and getPrimaryAfter or getSecondaryAfter return
 * the entry that follows a given code. One shared instance is filled lazily from two delimited
 * strings in the default shared preferences the first time a default is requested; the
 * after-lookups do not load anything, so a default getter or loadSettings must run first. After
 * parsing, an SDK check can drop code 3, and test or package checks replace both lists with the
 * defaults, 2 followed by -1, where -1 serves as padding and as the not-found result.
 */
class ModeOrderSettings {

    private static ModeOrderSettings instance;
    private ArrayList<Integer> primaryValues;
    private ArrayList<Integer> secondaryValues;

    /**
     * Set only at the end of loadSettings; the default getters check it to load on their first
     * call.
     */
    private boolean loaded = false;

    private ModeOrderSettings() {
    }

    // Falls back to the defaults under automated testing or when the package name does not match.
    private void checkHarness(Context context) {

        try {
            if (AppUtils.isMonkeyTest()) {
                resetToDefaults();
                return;
            }
            // Compares a resolved resource string with the app's package name; any mismatch swaps
            // the loaded lists for the defaults.
            if (!StringResolver.getString(context, 2131953006).equals("com.raltalin.music")) {
                resetToDefaults();
                return;
            }
            // From Android 10 the platform's user test harness flag decides; older versions first
            // read a system setting whose name is a resolved resource, where a value of "true"
            // resets the lists, and otherwise fall back to isRunningInTestHarness.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityManager.isRunningInUserTestHarness()) {
                    resetToDefaults();
                }
            } else {
                // An absent setting makes getString return null, so equals throws and the catch
                // below keeps the lists as loaded.
                if (!Settings.System.getString(context.getContentResolver(), StringResolver.getString(context, 2131952470)).equals(String.valueOf(true).toLowerCase(Locale.ROOT))) {
                    if (ActivityManager.isRunningInTestHarness()) {
                        resetToDefaults();
                    }
                } else {
                    resetToDefaults();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes by value, hence Integer.valueOf, then appends -1; when val is absent the list still
     * gains a -1. Each list has its own try, so a failure on one does not skip the other.
     */
    private void invalidateValue(int val) {
        try {
            primaryValues.remove(Integer.valueOf(val));
            primaryValues.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            secondaryValues.remove(Integer.valueOf(val));
            secondaryValues.add(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySdkWorkaround() {
        // On API 23 and below, code 3 is taken out of both lists.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            invalidateValue(3);
        }
    }

    public static ModeOrderSettings getInstance() {
        if (ModeOrderSettings.instance == null) {
            ModeOrderSettings.instance = new ModeOrderSettings();
        }
        return ModeOrderSettings.instance;
    }

    /**
     * Returns the entry after the first occurrence of Next, or -1 when Next is absent. Example:
     * with [2, 5, -1], getPrimaryAfter(2) gives 5 and getPrimaryAfter(5) gives -1. Requires loaded
     * lists and a Next that is not the final entry.
     */
    int getPrimaryAfter(int Next) {
        int Current = primaryValues.indexOf(Next);
        if (Current == -1) {
            return Current;
        }
        return primaryValues.get(Current + 1);
    }

    /**
     * Same lookup as getPrimaryAfter, over the secondary list.
     */
    int getSecondaryAfter(int Next) {
        int Current = secondaryValues.indexOf(Next);
        if (Current == -1) {
            return Current;
        }
        return secondaryValues.get(Current + 1);
    }

    /**
     * Loads through the application context on first use; a list left empty by parsing was padded,
     * so this yields -1.
     */
    int getPrimaryDefault() {
        if (!loaded) {
            loadSettings(AppUtils.getAppContext());
        }
        return primaryValues.get(0);
    }

    /**
     * With cyclicQueue set and a first entry of 1, the second entry is returned instead, or -1
     * when the list has no second entry.
     */
    int getSecondaryDefault(boolean cyclicQueue) {
        if (!loaded) {
            loadSettings(AppUtils.getAppContext());
        }
        if (cyclicQueue && secondaryValues.get(0) == 1) {
            return secondaryValues.size() > 1 ? secondaryValues.get(1) : -1;
        }
        return secondaryValues.get(0);
    }

    /**
     * Both lists become [2, -1], so each default is 2 and the entry after 2 is -1.
     */
    void resetToDefaults() {
        primaryValues = new ArrayList<>();
        primaryValues.add(2);
        primaryValues.add(-1);

        secondaryValues = new ArrayList<>();
        secondaryValues.add(2);
        secondaryValues.add(-1);
    }

    void loadSettings(Context context) {
        // Fresh lists on every call, so a reload discards earlier invalidations.
        primaryValues = new ArrayList<>();
        secondaryValues = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The key, the fallback value and the split separator are all resolved resource
            // strings; split treats the separator as a regular expression.
            String primaryStatic = sharedPreferences.getString(StringResolver.getString(context, 2131951915), StringResolver.getString(context, 2131952163));
            Objects.requireNonNull(primaryStatic);
            String[] primaryValuesArray = primaryStatic.split(StringResolver.getString(context, 2131951698));
            for (String s : primaryValuesArray) {
                // A non-numeric token throws NumberFormatException, which ends this list's parsing
                // but keeps the values added before it.
                primaryValues.add(Integer.parseInt(s));
            }
            while (primaryValues.size() < primaryValuesArray.length) {
                primaryValues.add(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String secondaryStatic = sharedPreferences.getString(StringResolver.getString(context, 2131951875), StringResolver.getString(context, 2131952138));
            Objects.requireNonNull(secondaryStatic);
            String[] secondaryValuesArray = secondaryStatic.split(StringResolver.getString(context, 2131951698));
            for (String s : secondaryValuesArray) {
                secondaryValues.add(Integer.parseInt(s));
            }
            while (secondaryValues.size() < secondaryValuesArray.length) {
                secondaryValues.add(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A list left empty by a failed read becomes [-1, -1], so get(0) in the default getters
        // still has an entry.
        if (primaryValues.size() == 0) {
            primaryValues.add(-1);
            primaryValues.add(-1);
        }
        if (secondaryValues.size() == 0) {
            secondaryValues.add(-1);
            secondaryValues.add(-1);
        }

        // The SDK adjustment runs before the harness check, so a reset to defaults is the final
        // state whenever a check matches.
        applySdkWorkaround();
        checkHarness(context);
        loaded = true;
    }
}
