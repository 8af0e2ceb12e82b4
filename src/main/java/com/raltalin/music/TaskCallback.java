package com.raltalin.music;

/**
 * Implemented by MainActivity's callbacks, LyricsDownloadDialog, ConverterListAdapter and ConvertTask.
 */
interface TaskCallback {

    void preExecute();

    void postExecute(Object result, boolean viaJsoup);
}
