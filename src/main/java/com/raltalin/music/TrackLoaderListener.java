/*
 * Receives TrackLoader results, empty outcomes and loading-state changes.
 */
package com.raltalin.music;

import java.util.ArrayList;

interface TrackLoaderListener {
    void onTracksLoaded(ArrayList<Track> tracks, String uri);

    void onEmpty();

    void onLoadingChanged(boolean loading);
}
