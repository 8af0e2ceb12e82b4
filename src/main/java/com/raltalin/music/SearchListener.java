/*
 * Callbacks that a search reports through: its start, its results with the query, or an error.
 */
package com.raltalin.music;

import java.util.ArrayList;

interface SearchListener {
    void onStart(boolean showToast);
    void onComplete(ArrayList data, String query);
    void onError();
}
