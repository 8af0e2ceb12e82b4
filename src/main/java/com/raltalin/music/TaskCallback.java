package com.raltalin.music;

/**
 * Implemented by RequestSongDialog, which answers both calls with alert dialogs.
 */
interface TaskCallback {

    void showDialog();

    void showResult(Object result, boolean viaJsoup);
}
