/*
 * Holds process-wide settings in one lazily built instance tied to the application context, with
 * the language set from resources and then replaced by the device locale's lowercase language
 * code.
 */
package com.raltalin.music;

import android.content.Context;

import java.util.Locale;

class AppConfig {
    double ratioFirst = 0.0;
    double ratioSecond = 0.0;
    String language;
    boolean checked = false;
    boolean enabled = false;

    private static AppConfig instance;

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    private AppConfig(Context context) {
        language = ResourceStrings.getString(context, R.string.language);
        // Overwrites the resource value read just above, so language ends up as the locale code.
        detectLanguage();

        if (!checked)
            checked = AppUtils.isDebuggable(context);
    }

    private void detectLanguage() {
        language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
    }
}
