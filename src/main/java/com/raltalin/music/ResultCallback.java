/*
 * Callback that receives result objects, each flagged as matching or not, plus a completion
 * notice.
 */
package com.raltalin.music;

interface ResultCallback {
    void onResult(Object result, boolean isMatch);
    void onCompleted();
}
