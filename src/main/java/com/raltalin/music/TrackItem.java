/*
 * Holds one track's state: its identity, metadata, audio and video download progress and paths,
 * and conversion bookkeeping. It is serializable so a whole item can be stored or passed on. The
 * id is fixed at construction and idHash is id.hashCode(). The three field-wise constructors
 * differ in which further fields they fill, and the copy constructor carries over only part of the
 * state. recordConverterStats folds the per-track success and failure lists into counters kept in
 * default shared preferences.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackItem implements Serializable {
    private static final long serialVersionUID = 1;
    final String id;
    private final int idHash;
    int idx;
    String published;
    String directLinkToMp3;
    String directLinkToMp4;
    String directLinkToPreview;
    String thumbnailLinkHigh;
    String videoLink;
    String title, channelTitle, description, thumbnailLink, viewCount;
    private int source;
    float rating;
    String duration;
    private int retries;
    /**
     * -1 until a conversion time is stored; convertingWith and convertedWith below also start at
     * -1, written as -0x1.
     */
    long convertedAt = -1L;
    boolean isLocal;
    int bitrate = 0;
    int forcedConverter = -1;
    int forcedQuality = 1;
    boolean backup_user_agent;
    boolean skip_self_referer;
    int progress = 0;
    int progressVideo = 0;
    boolean isDownloaded = false;
    boolean isDownloading = false;
    boolean isDownloadedVideo = false;
    boolean isDownloadingVideo = false;
    boolean isDeleteDisabled, isQueued, isQueuedVideo, isPreparingMp3, isPreviewingMp3;
    private boolean isLoadingInfo, isLoadedInfo;
    boolean isBroken;
    int previewTime = 0, bufferedPercentage;
    String filePath;
    String filePathVideo;
    String customReferer;
    int convertingWith = -0x1;
    int convertedWith = -0x1;
    boolean convertingSucceeded;
    long chunk;
    long filesize;
    String size;
    Exception exception;
    /**
     * Converter indexes recorded for this track; recordConverterStats turns each entry into one
     * counter increment.
     */
    ArrayList<Integer> failedWithConverter = new ArrayList<>();
    ArrayList<Integer> succeedWithConverter = new ArrayList<>();
    StringBuilder debug = new StringBuilder();
    boolean isVideoItem = false;
    int index;
    String cookie3 = null;

    /**
     * Returns without touching preferences when both lists are empty. Otherwise each index builds
     * a key from the localized success or fail string plus the number: index 3 with two stored
     * successes writes 3 under the success key for 3. Reads come from stored values, not pending
     * edits, so an index listed twice in one list still adds only one. The lists are not cleared,
     * so a second call counts the same entries again. apply() writes asynchronously.
     */
    void recordConverterStats(Context context) {
        if (succeedWithConverter.size() == 0 && failedWithConverter.size() == 0) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int converterIndex : succeedWithConverter) {
            int curr = sharedPreferences.getInt(StringProvider.getString(MusicApp.getAppContext(), R.string.success) + converterIndex, 0);
            editor.putInt(StringProvider.getString(MusicApp.getAppContext(), R.string.success) + converterIndex, curr + 1);
        }
        for (int converterIndex : failedWithConverter) {
            int curr = sharedPreferences.getInt(StringProvider.getString(MusicApp.getAppContext(), R.string.fail) + converterIndex, 0);
            editor.putInt(StringProvider.getString(MusicApp.getAppContext(), R.string.fail) + converterIndex, curr + 1);
        }
        editor.apply();
    }

    /**
     * Returns the title, which is null when the constructor used did not set it.
     */
    @Override
    @NonNull
    public String toString() {
        return title;
    }

    /**
     * Copies identity, metadata, progress, paths and state flags, but not every field.
     * channelTitle, the mp4 and preview links, the converter fields, size, bitrate and debug data
     * keep their declaration defaults. So convertingWith is -1, and both converter lists start
     * empty and are not shared with the source item.
     */
    public TrackItem(TrackItem item) {
        id = item.id;
        idx = item.idx;
        idHash = item.idHash;
        published = item.published;
        title = item.title;
        description = item.description;
        videoLink = item.videoLink;
        thumbnailLink = item.thumbnailLink;
        thumbnailLinkHigh = item.thumbnailLinkHigh;
        rating = item.rating;
        viewCount = item.viewCount;
        duration = item.duration;
        retries = item.retries;
        source = item.source;
        progress = item.progress;
        progressVideo = item.progressVideo;
        filePath = item.filePath;
        filePathVideo = item.filePathVideo;
        isDownloaded = item.isDownloaded;
        isDownloading = item.isDownloading;
        isDownloadedVideo = item.isDownloadedVideo;
        isDownloadingVideo = item.isDownloadingVideo;
        isLoadingInfo = item.isLoadingInfo;
        isLoadedInfo = item.isLoadedInfo;
        isBroken = item.isBroken;
        isVideoItem = item.isVideoItem;
        directLinkToMp3 = item.directLinkToMp3;
    }

    /**
     * Sets only the id and idHash; idx stays 0 here, unlike the other constructors, which set it
     * to id.hashCode().
     */
    public TrackItem(String id) {
        this.id = id;
        idHash = id.hashCode();
    }

    /**
     * Describes a track already on disk: both progress values start at 100, and isVideoItem is set
     * only for a non-null, non-empty video path.
     */
    public TrackItem(String id, String title, String filePath, String filePathVideo) {
        this.id = id;
        idx = id.hashCode();
        if (filePathVideo != null && !filePathVideo.isEmpty())
            isVideoItem = true;
        idHash = id.hashCode();
        this.title = title;
        this.filePath = filePath;
        this.filePathVideo = filePathVideo;
        progress = 100;
        progressVideo = 100;
    }

    /**
     * Builds an item from listing metadata with the given source; the file paths stay null and
     * both progress values stay 0.
     */
    public TrackItem(int source, String id, String published, String title, String description, String videoLink, String thumbnailLink,
                     float rating, String viewCount, String duration, boolean isDownloaded, boolean isDownloadedVideo) {
        this.source = source;
        this.id = id;
        idx = id.hashCode();
        idHash = id.hashCode();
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
}
