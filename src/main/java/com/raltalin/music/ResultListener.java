/*
 * Callback contract for delivering a result object with a reset flag, plus a separate reset
 * notification.
 */
package com.raltalin.music;

interface ResultListener {
    void onResult(Object jsonObject, boolean resetImmediately);

    void onReset();
}
