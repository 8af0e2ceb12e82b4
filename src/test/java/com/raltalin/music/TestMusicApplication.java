package com.raltalin.music;

import com.liulishuo.okdownload.OkDownload;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (src/test/resources/robolectric.properties). Each test starts the app as a new
 * process would, but the classes stay loaded between tests, so the process-wide singletons are emptied first:
 * OkDownload's (MusicApplication.onCreate may set it only once), AppSettings', PathsDatabaseHelper's and ConverterStats'.
 */
public class TestMusicApplication extends MusicApplication {
    @Override
    public void onCreate() {
        clear(OkDownload.class, "singleton");
        clear(AppSettings.class, "instance");
        clear(PathsDatabaseHelper.class, "instance");
        clear(ConverterStats.class, "instance");
        super.onCreate();
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
