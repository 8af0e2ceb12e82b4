package com.raltalin.music;

import android.content.Context;

import java.io.File;

/**
 * Clears what downloading and tagging leave behind in the app's cache folder, such as the
 * temporary copies that document files are tagged through. Constructing it starts the cleanup on
 * a background thread.
 */
class FolderCleaner {

    FolderCleaner(Context context) {
        final File cacheDir = context.getApplicationContext().getCacheDir();
        new Thread(() -> clean(cacheDir)).start();
    }

    private static void clean(File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file);
            }
            file.delete();
        }
    }
}
