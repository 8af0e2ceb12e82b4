// Stand-in for AppRater (org.codechimp.apprater), which no registry serves.
// Written from the calls of MainActivity (AppRater) and StoreMarket (Market).
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches; from the 10th launch, once 5 days have passed since the count began, asks the user to
 * rate the app: "Open the store" opens the app's store page, "Not now" begins the count again, "Never" stops asking.
 */
public class AppRater {
    private static final String FILE = "rate_prompt";
    private static final String LAUNCHES = "launches";
    private static final String SINCE = "counting_since";
    private static final String DONE = "done";
    private static final int MIN_LAUNCHES = 10;
    private static final long MIN_MS = 5 * 24 * 60 * 60 * 1000L;

    private static int theme;

    /** The dialog theme of the prompt. */
    public static void setTheme(int theme) {
        AppRater.theme = theme;
    }

    /** Call on each launch: counts it and asks when it is time. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONE, false)) return;

        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        long since = prefs.getLong(SINCE, System.currentTimeMillis());
        prefs.edit().putLong(LAUNCHES, launches).putLong(SINCE, since).apply();
        if (launches >= MIN_LAUNCHES && System.currentTimeMillis() - since >= MIN_MS) {
            ask(context, prefs);
        }
    }

    private static void ask(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context, theme)
                .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setMessage("Do you like this app? A rating in the store helps it.")
                .setPositiveButton("Open the store", (dialog, which) -> {
                    prefs.edit().putBoolean(DONE, true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                })
                .setNeutralButton("Not now", (dialog, which) -> prefs.edit().remove(LAUNCHES).remove(SINCE).apply())
                .setNegativeButton("Never", (dialog, which) -> prefs.edit().putBoolean(DONE, true).apply())
                .show();
    }
}
