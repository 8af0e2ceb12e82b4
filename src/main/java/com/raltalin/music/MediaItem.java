/*
 * Holds one track's metadata, its download state, its conversion state and the direct links that
 * the converter engines fill in. The engines write convertingWith, the direct links, convertedAt
 * and skip_self_referer on it. It is Serializable, so it can be written or passed as a whole. The
 * copy constructor carries over metadata, paths and status flags, but leaves most conversion
 * fields at their defaults.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String videoLink;

    int idx;
    /**
     * Every constructor other than the copy calls id.hashCode(), so id must be non-null. idHash
     * caches that hash.
     */
    final String id;
    final private int idHash;
    String published;
    String title;
    String channelTitle;
    String description;

    String thumbnailLink;
    String thumbnailLinkHigh;
    float rating;
    String viewCount;
    String duration;
    private int retries = 0;
    private int source;

    int progress = 0;
    int progressVideo = 0;
    String filePath;
    String filePathVideo;

    long filesize;
    int index;

    boolean isDownloaded = false;
    boolean isDownloading = false;
    boolean isDownloadedVideo = false;
    boolean isDownloadingVideo = false;

    boolean isQueued = false;
    boolean isQueuedVideo = false;

    private boolean isLoadingInfo = false;
    private boolean isLoadedInfo = false;

    boolean isPreparingMp3 = false;
    boolean isPreviewingMp3 = false;
    boolean isBroken = false;

    String size;
    int previewTime = 0;
    int bufferedPercentage = 0;
    /**
     * Each engine writes its own number here, 0 to 4, before it starts work; -1 means no engine
     * has run yet.
     */
    int convertingWith = -1;
    int convertedWith = -1;
    boolean convertingSucceeded = false;

    String directLinkToMp3;
    String directLinkToMp4;

    int forcedConverter = -1;
    int forcedQuality = 1;
    String directLinkToPreview;

    /**
     * Holds epoch milliseconds of the last success from the engine that stamps it, and stays -1
     * until then.
     */
    long convertedAt = -1;
    int bitrate = 0;

    Exception exception = null;
    /**
     * pushConvertionsInfoIntoPref tallies the converter indexes recorded in these lists into
     * preferences.
     */
    ArrayList<Integer> failedWithConverter = new ArrayList<>();
    ArrayList<Integer> succeedWithConverter = new ArrayList<>();

    StringBuilder debug = new StringBuilder();
    long chunk;
    boolean isLocal = false;

    /**
     * Adds one to a stored counter per entry in each list, keyed by a prefix plus the converter
     * index, and applies the edit asynchronously. Each read sees the stored value, not the pending
     * edit, so an index listed twice still adds only one. The lists are not cleared, so a second
     * call counts them again. The prefixes come from the application context, not from the passed
     * one.
     */
    void pushConvertionsInfoIntoPref(Context context) {

        if (succeedWithConverter.size() == 0 && failedWithConverter.size() == 0)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        for (int idx : succeedWithConverter) {
            editor.putInt(ResourceStrings.get(MusicApplication.getAppContext(), 2131952360) + idx,
                    sp.getInt(ResourceStrings.get(MusicApplication.getAppContext(), 2131952360) + idx, 0) + 1);
        }
        for (int idx : failedWithConverter) {
            editor.putInt(ResourceStrings.get(MusicApplication.getAppContext(), 2131951969) + idx,
                    sp.getInt(ResourceStrings.get(MusicApplication.getAppContext(), 2131951969) + idx, 0) + 1);

        }
        editor.apply();
    }

    @NonNull
    @Override
    public String toString() {
        return this.title;
    }

    /**
     * Fields not copied here, such as channelTitle, directLinkToMp4, convertingWith and both
     * converter lists, keep their initial values, so the copy starts with fresh empty lists.
     */
    public MediaItem(MediaItem reference) {
        this.id = reference.id;
        this.idx = reference.idx;
        this.idHash = reference.idHash;
        this.published = reference.published;
        this.title = reference.title;
        this.description = reference.description;
        this.videoLink = reference.videoLink;
        this.thumbnailLink = reference.thumbnailLink;
        this.thumbnailLinkHigh = reference.thumbnailLinkHigh;
        this.rating = reference.rating;
        this.viewCount = reference.viewCount;
        this.duration = reference.duration;
        this.retries = reference.retries;
        this.source = reference.source;
        this.progress = reference.progress;
        this.progressVideo = reference.progressVideo;
        this.filePath = reference.filePath;
        this.filePathVideo = reference.filePathVideo;
        this.isDownloaded = reference.isDownloaded;
        this.isDownloading = reference.isDownloading;
        this.isDownloadedVideo = reference.isDownloadedVideo;
        this.isDownloadingVideo = reference.isDownloadingVideo;
        this.isLoadingInfo = reference.isLoadingInfo;
        this.isLoadedInfo = reference.isLoadedInfo;
        this.isBroken = reference.isBroken;
        // isVideoItem is declared further down, but field initializers run before this body, so
        // the copied value is the one kept.
        this.isVideoItem = reference.isVideoItem;
        this.directLinkToMp3 = reference.directLinkToMp3;
    }

    boolean isVideoItem = false;
    String cookie3 = null;
    boolean isDeleteDisabled = false;

    /**
     * Both progress values start at 100, and a non-empty filePathVideo marks the item as a video
     * item. idx and idHash both take id.hashCode().
     */
    public MediaItem(String id, String title, String filePath, String filePathVideo) {
        this.id = id;
        this.idx = id.hashCode();
        if (filePathVideo != null && !filePathVideo.isEmpty())
            this.isVideoItem = true;
        this.idHash = id.hashCode();
        this.title = title;
        this.filePath = filePath;
        this.filePathVideo = filePathVideo;
        this.progress = 100;
        this.progressVideo = 100;
    }

    /**
     * Only id and idHash are set here, so idx stays 0, unlike in the other constructors.
     */
    public MediaItem(String id) {
        this.id = id;
        this.idHash = id.hashCode();
    }

    public MediaItem(int source, String id, String published, String title, String description,
                     String videoLink, String thumbnailLink, float rating, String viewCount, String duration,
                     boolean isDownloaded, boolean isDownloadedVideo) {
        this.source = source;
        this.id = id;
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

    boolean backup_user_agent = false;

    boolean skip_self_referer = false;
    String customReferer = null;
}
