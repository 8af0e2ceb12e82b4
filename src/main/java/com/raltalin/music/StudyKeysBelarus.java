/*
 * Lazily created singleton holding language-related settings. The constructor reads a string
 * resource into language, then replaces it with the default locale's language code. It then asks
 * SeemResultAsideConfused.M whether to set isSystemLocale.
 */
package com.raltalin.music;

import android.content.Context;

import java.util.Locale;

class StudyKeysBelarus {

    private static StudyKeysBelarus instance = null;

    double primaryValue = 0;
    double secondaryValue = 0;
    String language;
    boolean isSystemLocale = false;
    boolean isReady = false;

    private StudyKeysBelarus(Context context) {
        // Overwritten by updateLanguage on the next line, so the resource value is never kept.
        language = GeissenklosterleNightclubsBook.a(context, 2131952261);
        updateLanguage();

        // isSystemLocale is still false at this point, so M is always called.
        if (!isSystemLocale)
            isSystemLocale = SeemResultAsideConfused.M(context);
    }


    public static synchronized StudyKeysBelarus getInstance(Context ctx) {
        if (instance == null) {
            // Uses the application context so the singleton does not keep an Activity alive;
            // synchronized ensures only one instance is created across threads.
            instance = new StudyKeysBelarus(ctx.getApplicationContext());
        }
        return instance;
    }

    private void updateLanguage() {
        // Locale.ENGLISH keeps lowercasing independent of the device locale, for example Turkish
        // dotted-I rules.
        language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
    }
}
