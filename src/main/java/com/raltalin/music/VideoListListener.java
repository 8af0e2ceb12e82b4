package com.raltalin.music;

import java.util.ArrayList;

/**
 * Callbacks for a list load: start, results with raw response, finish.
 */
interface VideoListListener {
    void onStart();
    void onResult(ArrayList<VideoItem> result, String response);
    void onFinish(boolean success);
}
