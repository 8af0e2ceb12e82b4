/*
 * Keeps a single process-wide settings object that is created on first request. When it is built,
 * it sets the language code from the default locale and the debug flag from the application.
 */
package com.raltalin.music;

import android.content.Context;

import java.util.Locale;

class AppSettings {
    double downloadProgress = 0, maxProgress = 0;
    boolean debugEnabled = false, isReady = false, skipRemoteCheck = false, freeAccess = false, trialActive = false;
    String languageCode;
    static private AppSettings instance;

    /**
     * Synchronized, so concurrent first calls create only one instance. It is built from the
     * application context, whichever component asks first.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null)
            instance = new AppSettings(context.getApplicationContext());
        return instance;
    }

    private AppSettings(Context context) {
        languageCode = ResourceStrings.get(context, 2131952125);
        updateLanguage();
        if (!debugEnabled) {
            debugEnabled = MusicApplication.isDebug(context);
        }
    }

    private void updateLanguage() {
        // Using Locale.ENGLISH for lower-casing makes the result independent of the default
        // locale's casing rules, such as Turkish dotted and dotless I.
        languageCode = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
    }
}
