/*
 * Holds one media item's metadata, links, file paths, progress and state flags. It is Serializable
 * so the download service can receive it as an intent extra. Three constructors cover an item
 * known only by id, an item already stored locally, and an item built from listing metadata. A
 * copy constructor duplicates part of another item. saveConverterStats turns the converter ids
 * recorded on the item into per-converter success and failure counters in the default
 * SharedPreferences.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class RitardandoSimultaneousSizeInstrumentDynamic implements Serializable {
    /**
     * Fixed so that serialized items stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    String published = null;
    int progress = 0;
    int progressVideo = 0;
    String directLinkToMp3 = null;
    String directLinkToMp4 = null;
    String directLinkToPreview = null;
    String cookie3 = null;
    private int retries = 0;
    private boolean isLoadingInfo = false;
    private boolean isLoadedInfo = false;
    final String id;
    /**
     * Set to id.hashCode() by every constructor except the id-only one, where it stays 0. idHash,
     * by contrast, is always set to id.hashCode().
     */
    int idx;
    private final int idHash;
    String description = null;
    float rating;
    String duration = null;
    String thumbnailLink = null;
    String thumbnailLinkHigh = null;
    String videoLink = null;
    String channelTitle = null;
    String size = null;
    long filesize = 0;
    int index;
    private int source;
    long chunk = 0;
    String viewCount = null;
    String title = null;
    boolean isDownloaded = false;
    String filePath = null;
    String filePathVideo = null;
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
    StringBuilder debug = new StringBuilder();

    /**
     * Only id and idHash are set; title and all other fields keep their declared defaults, so
     * toString returns null for such an item.
     */
    public RitardandoSimultaneousSizeInstrumentDynamic(String id) {
        this.id = id;
        this.idHash = id.hashCode();
    }

    public RitardandoSimultaneousSizeInstrumentDynamic(String id, String title, String filePath, String filePathVideo) {
        this.id = id;
        this.idx = id.hashCode();
        // A null or empty video path leaves isVideoItem false. Field initializers run before the
        // constructor body even though isVideoItem is declared further down, so this true is not
        // overwritten.
        if (filePathVideo != null && !filePathVideo.isEmpty())
            this.isVideoItem = true;
        this.idHash = id.hashCode();
        this.title = title;
        this.filePath = filePath;
        this.filePathVideo = filePathVideo;
        // Local items count as complete for both progress values.
        this.progress = 100;
        this.progressVideo = 100;
    }

    /**
     * Progress, file paths and direct links stay at their defaults here.
     */
    public RitardandoSimultaneousSizeInstrumentDynamic(int source, String id, String published, String title, String description, String videoLink, String thumbnailLink, float rating, String viewCount, String duration, boolean isDownloaded, boolean isDownloadedVideo) {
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

    void saveConverterStats(Context context) {
        // Returns before touching preferences when no converter result was recorded.
        if (this.succeedWithConverter.size() == 0 && this.failedWithConverter.size() == 0)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Integer id : this.succeedWithConverter) {
            // Reads go to the stored prefs, not to the pending editor, so a converter id listed
            // twice counts once. For example, with [3, 3] and a stored 5, both passes read 5 and
            // write 6.
            int stats = prefs.getInt(GeissenklosterleNightclubsBook.a(SeemResultAsideConfused.x(), 2131951770) + id.intValue(), 0);
            editor.putInt(GeissenklosterleNightclubsBook.a(SeemResultAsideConfused.x(), 2131951770) + id.intValue(), stats + 1);
        }
        for (Integer id : this.failedWithConverter) {
            // Failures use a different key prefix, so each converter id keeps separate success and
            // failure counters.
            int stats = prefs.getInt(GeissenklosterleNightclubsBook.a(SeemResultAsideConfused.x(), 2131952410) + id.intValue(), 0);
            editor.putInt(GeissenklosterleNightclubsBook.a(SeemResultAsideConfused.x(), 2131952410) + id.intValue(), stats + 1);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    long convertedAt = -1;
    int bitrate = 0;

    /**
     * Same default the service uses when no forced converter extra is sent; the service overwrites
     * this value on each item it receives.
     */
    int forcedConverter = -1;

    int forcedQuality = 1;

    int convertingWith = -1;

    int convertedWith = -1;

    Exception exception = null;

    ArrayList<Integer> failedWithConverter = new ArrayList<>();

    ArrayList<Integer> succeedWithConverter = new ArrayList<>();

    boolean isVideoItem = false;

    boolean isDeleteDisabled = false;

    boolean isLocal = false;

    boolean backup_user_agent = false;

    boolean skip_self_referer = false;

    String customReferer = null;

    boolean convertingSucceeded = false;

    @Override
    @NonNull
    public String toString() {
        return this.title;
    }

    /**
     * Copies identity, metadata, retries, source, progress, file paths, download and info flags,
     * and directLinkToMp3. Every other field, including the other links, cookie, converter lists,
     * forced settings and debug buffer, takes its declared default.
     */
    public RitardandoSimultaneousSizeInstrumentDynamic(RitardandoSimultaneousSizeInstrumentDynamic sound) {
        this.id = sound.id;
        this.idx = sound.idx;
        this.idHash = sound.idHash;
        this.published = sound.published;
        this.title = sound.title;
        this.description = sound.description;
        this.videoLink = sound.videoLink;
        this.thumbnailLink = sound.thumbnailLink;
        this.thumbnailLinkHigh = sound.thumbnailLinkHigh;
        this.rating = sound.rating;
        this.viewCount = sound.viewCount;
        this.duration = sound.duration;
        this.retries = sound.retries;
        this.source = sound.source;
        this.progress = sound.progress;
        this.progressVideo = sound.progressVideo;
        this.filePath = sound.filePath;
        this.filePathVideo = sound.filePathVideo;
        this.isDownloaded = sound.isDownloaded;
        this.isDownloading = sound.isDownloading;
        this.isDownloadedVideo = sound.isDownloadedVideo;
        this.isDownloadingVideo = sound.isDownloadingVideo;
        this.isLoadingInfo = sound.isLoadingInfo;
        this.isLoadedInfo = sound.isLoadedInfo;
        this.isBroken = sound.isBroken;
        this.isVideoItem = sound.isVideoItem;
        this.directLinkToMp3 = sound.directLinkToMp3;
    }
}
