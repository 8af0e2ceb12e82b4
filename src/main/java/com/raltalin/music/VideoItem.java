/*
 * Holds one media entry: its id, listing metadata, audio and video download and conversion state,
 * and lists of the converters that succeeded or failed for it. Most fields are package-private and
 * have no accessors. Four constructors build a full listing entry, a copy, an entry for already
 * downloaded files, and a bare id; each sets idHash from the id's hash, so a null id throws.
 * updateConverterStats folds the two converter lists into per-converter counters in the default
 * shared preferences.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoItem implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable while the field layout is compatible.
     */
    private static final long serialVersionUID = 1L;
    final String id;
    int idx;
    /**
     * Final copy of id.hashCode(), unlike idx, which package code can reassign.
     */
    private final int idHash;
    String published;
    String title;
    String description;
    String videoLink;
    String thumbnailLink;
    String thumbnailLinkHigh;
    float rating;
    String viewCount;
    String duration;
    String directLinkToMp3;
    String directLinkToMp4;
    String channelTitle;
    String size;
    String directLinkToPreview;
    String filePath;
    String filePathVideo;
    long convertedAt = -1;
    private int source;
    int bitrate = 0;
    int forcedConverter = -1;
    int forcedQuality = 1;
    int progress = 0;
    int progressVideo = 0;
    boolean isDownloaded = false;
    boolean isDownloading = false;
    boolean isDownloadedVideo = false;
    boolean isDownloadingVideo = false;
    boolean isQueued = false;
    boolean isQueuedVideo = false;
    boolean isPreparingMp3 = false;
    boolean isPreviewingMp3 = false;
    boolean isBroken = false;
    int previewTime = 0;
    int bufferedPercentage = 0;
    int convertingWith = -1;
    int convertedWith = -1;
    boolean convertingSucceeded = false;
    Exception exception = null;
    /**
     * Converter ids collected during conversion and later counted by updateConverterStats.
     */
    ArrayList<Integer> failedWithConverter = new ArrayList<>();
    ArrayList<Integer> succeedWithConverter = new ArrayList<>();
    int index;
    StringBuilder debug = new StringBuilder();
    boolean isVideoItem = false;
    long chunk;
    long filesize;

    String cookie3 = null;
    private int retries = 0;


    public VideoItem(int source, String id, String published, String title, String description, String videoLink,
                                            String thumbnailLink, float rating, String viewCount, String duration, boolean isDownloaded, boolean isDownloadedVideo) {
        this.source = source;
        this.id = id;
        // Both idx and idHash start as the id's hash, and a null id throws here.
        this.idx = id.hashCode();
        this.idHash = id.hashCode();
        this.published = published;
        this.title = title;
        this.description = description;
        this.videoLink = videoLink;
        this.thumbnailLink = thumbnailLink;
        this.rating = rating;
        this.viewCount = viewCount;
        this.duration = duration;
        this.isDownloaded = isDownloaded;
        this.isDownloadedVideo = isDownloadedVideo;
    }

    // Counts per converter how often converting succeeded or failed.
    void updateConverterStats(Context context) {
        // Nothing to record, so no preferences editor is opened.
        if (succeedWithConverter.size() == 0 && failedWithConverter.size() == 0)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();

        // Each converter id becomes a key of the success prefix string plus the id, and its stored
        // count is read and raised by one. For example, a stored value of 3 for converter 2
        // becomes 4.
        for (int id : succeedWithConverter) {
            e.putInt(ResourceUtils.getResourceString(AppUtils.getAppContext(), R.string.converter_success_prefix) + id, preferences.getInt(ResourceUtils.getResourceString(AppUtils.getAppContext(), R.string.converter_success_prefix) + id, 0) + 1);
        }
        for (int id : failedWithConverter) {
            e.putInt(ResourceUtils.getResourceString(AppUtils.getAppContext(), R.string.converter_failure_prefix) + id, preferences.getInt(ResourceUtils.getResourceString(AppUtils.getAppContext(), R.string.converter_failure_prefix) + id, 0) + 1);
        }
        // apply() writes the edits to disk asynchronously and does not report failure.
        e.apply();
    }


    @Override
    public String toString() {
        // Returns null when no title was set, as with the id-only constructor.
        return this.title;
    }

    /**
     * copy-constructor (duplicate)
     */
    public VideoItem(VideoItem e) {
        // Copies identity, listing metadata, retry count, source, progress, file paths, status
        // flags and the mp3 link. Fields not assigned here, such as the converter lists, exception
        // and debug text, keep their declared defaults in the copy.
        this.id = e.id;
        this.idx = e.idx;
        this.idHash = e.idHash;
        this.published = e.published;
        this.title = e.title;
        this.description = e.description;
        this.videoLink = e.videoLink;
        this.thumbnailLink = e.thumbnailLink;
        this.thumbnailLinkHigh = e.thumbnailLinkHigh;
        this.rating = e.rating;
        this.viewCount = e.viewCount;
        this.duration = e.duration;

        this.retries = e.retries;
        this.source = e.source;
        this.progress = e.progress;
        this.progressVideo = e.progressVideo;
        this.filePath = e.filePath;
        this.filePathVideo = e.filePathVideo;
        this.isDownloaded = e.isDownloaded;
        this.isDownloading = e.isDownloading;
        this.isDownloadedVideo = e.isDownloadedVideo;
        this.isDownloadingVideo = e.isDownloadingVideo;
        this.isLoadingInfo = e.isLoadingInfo;
        this.isLoadedInfo = e.isLoadedInfo;
        this.isBroken = e.isBroken;
        this.isVideoItem = e.isVideoItem;
        this.directLinkToMp3 = e.directLinkToMp3;

    }

    /**
     * for downloaded videos
     */
    public VideoItem(String id, String title, String file, String fileVideo) {
        this.id = id;
        this.idx = id.hashCode();
        // Only a non-empty video path marks the entry as a video item.
        if (fileVideo != null && !fileVideo.isEmpty()) {
            isVideoItem = true;
        }
        this.idHash = id.hashCode();
        this.title = title;
        this.filePath = file;
        this.filePathVideo = fileVideo;
        // Both progress values start at 100 because the files already exist.
        this.progress = 100;
        this.progressVideo = 100;

    }

    /**
     * Creates an item that only carries its id.
     */
    public VideoItem(String id) {
        // idx is not set, so it stays 0 rather than the id's hash.
        this.id = id;
        this.idHash = id.hashCode();
    }

    boolean backup_user_agent = false;
    boolean skip_self_referer = false;
    String customReferer = null;
    boolean isDeleteDisabled = false;
    boolean isLocal = false;
    private boolean isLoadingInfo = false;
    private boolean isLoadedInfo = false;

}
