/*
 * Keeps per-chapter playback statistics in one process-wide object that is loaded from and written
 * back to the default shared preferences as JSON. getInstance builds the object once: it parses
 * the stored JSON with Gson, then normalises each map so that keys are Integer and values are
 * Integer or lists of Integer, and it falls back to empty maps on any failure. recordPlay and
 * recordSpeed update play and flagged counters and keep the ten most recent time and speed samples
 * per chapter. The getters turn those into integer averages and a flagged percentage, and nothing
 * is persisted until save is called.
 */
package com.raltalin.music;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlaybackStats {
    /**
     * Shared object created lazily by getInstance; save serialises this object rather than the
     * receiver.
     */
    private static PlaybackStats instance;

    /**
     * Maps a chapter to its number of recorded plays; getFlaggedPercent divides flaggedCounts by
     * this.
     */
    private final ConcurrentHashMap playCounts;
    private final ConcurrentHashMap flaggedCounts;
    /**
     * Maps a chapter to a list of at most the ten latest play times, oldest first; speedSamples
     * holds speed indexes the same way.
     */
    private final ConcurrentHashMap timeSamples;
    private final ConcurrentHashMap speedSamples;

    /**
     * Integer mean with truncating division: for example, samples 3, 4 and 6 sum to 13 and give 4.
     * An empty list returns the zero sum, and a failing cast is logged and returns whatever sum
     * had been reached.
     */
    private int average(List list) {
        Integer sum = 0;

        try {
            if(!list.isEmpty()) {
                for(Integer mark : (List<Integer>)list) {
                    sum += mark;
                }

                return sum / list.size();
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * After Gson parsing, map keys come back as strings and numbers not as Integer, so lookups by
     * an int chapter and the Integer casts elsewhere would fail; each entry is therefore re-put
     * with an Integer key and Integer values.
     */
    private static void restoreKeys(final ConcurrentHashMap map) {
        // Iterates over a copy of the keys because entries are removed and re-added inside the
        // loop.
        for(final Object key : new ArrayList<Object>(map.keySet())) {
            Object value = map.remove(key);

            if(value instanceof List) {
                final ArrayList<Integer> list = new ArrayList<>();

                for(final Object item : (List)value) {
                    list.add(((Number)item).intValue());
                }

                value = list;
            } else if(value instanceof Number) {
                value = ((Number)value).intValue();
            }

            // A key that is not a decimal integer throws here, and getInstance then falls back to
            // empty statistics.
            map.put(Integer.valueOf(key.toString()), value);
        }
    }

    public PlaybackStats() {
        playCounts = new ConcurrentHashMap<>();
        flaggedCounts = new ConcurrentHashMap<>();
        timeSamples = new ConcurrentHashMap<>();
        speedSamples = new ConcurrentHashMap<>();
    }

    /**
     * Reads the preference only on the first call; later calls return the cached object even if
     * the stored JSON has changed.
     */
    public static PlaybackStats getInstance() {
        if(instance == null) {
            final Gson gson = new Gson();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
            final String json = preferences.getString(StringResources.get(AppUtils.getContext(), R.string.pref_playback_stats), Constants.DEFAULT_STRING);

            // When this check fails, no parsing is attempted and the statistics start empty.
            if(StringUtils.f(json)) {
                try {
                    final Type type = new TypeToken<PlaybackStats>(){}.getType();
                    instance = gson.fromJson(json, type);
                    // Every map must be restored before any record or get method runs, since they
                    // look chapters up by Integer.
                    restoreKeys(instance.playCounts);
                    restoreKeys(instance.flaggedCounts);
                    restoreKeys(instance.timeSamples);
                    restoreKeys(instance.speedSamples);
                } catch(final Exception | Error e) {
                    e.printStackTrace();
                    instance = new PlaybackStats();
                } catch(final Throwable e) {
                    e.printStackTrace();
                    instance = new PlaybackStats();
                }
            } else {
                instance = new PlaybackStats();
            }
        }

        return instance;
    }

    /**
     * A new chapter gets a one-element list; otherwise the index is appended to the window that
     * getAverageSpeed averages.
     */
    public void recordSpeed(final int chapter, final int speedIndex) {
        try {
            if(speedSamples.containsKey(chapter)) {
                final ArrayList<Integer> speeds = (ArrayList<Integer>) speedSamples.get(chapter);

                if(speeds != null) {
                    speeds.add(speedIndex);

                    // Adding an eleventh sample makes the size 11, so index 0, the oldest, is
                    // removed and the ten latest remain.
                    if(speeds.size() > 10) {
                        speeds.remove(0);
                    }
                }
            } else {
                speedSamples.put(chapter, new ArrayList<Integer>() {{
                    add(speedIndex);
                }});
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call counts one play, counts a flagged play only when flagged is true, and adds
     * playTime to the chapter's ten-sample window that getAverageTime reads.
     */
    public void recordPlay(final int chapter, final boolean flagged, final int playTime) {
        try {
            if(playCounts.containsKey(chapter)) {
                final Object object = playCounts.get(chapter);

                if(object != null) {
                    playCounts.put(chapter, ((Integer)object) + 1);
                }
            } else {
                playCounts.put(chapter, 1);
            }

            // Chapters that were never flagged have no entry here, which getFlaggedPercent treats
            // as zero percent.
            if(flagged) {
                if(flaggedCounts.containsKey(chapter)) {
                    final Object object = flaggedCounts.get(chapter);

                    if(object != null) {
                        flaggedCounts.put(chapter, ((Integer)object) + 1);
                    }
                } else {
                    flaggedCounts.put(chapter, 1);
                }
            }

            if(timeSamples.containsKey(chapter)) {
                final ArrayList<Integer> times = (ArrayList<Integer>) timeSamples.get(chapter);

                if(times != null) {
                    times.add(playTime);

                    if(times.size() > 10) {
                        times.remove(0);
                    }
                }
            } else {
                timeSamples.put(chapter, new ArrayList<Integer>() {{
                    add(playTime);
                }});
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for a chapter with no samples, the same value an average of zeros would give.
     */
    public int getAverageTime(final int chapter) {
        try {
            if(timeSamples.containsKey(chapter)) {
                final ArrayList<Integer> times = (ArrayList<Integer>)timeSamples.get(chapter);

                if(times != null) {
                    return average(times);
                }
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int getAverageSpeed(final int chapter) {
        try {
            if(speedSamples.containsKey(chapter)) {
                final ArrayList<Integer> speeds = (ArrayList<Integer>) speedSamples.get(chapter);

                if(speeds != null) {
                    return average(speeds);
                }
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Rounded share of plays that were flagged: for example, 3 flagged out of 8 plays gives 37.5,
     * which rounds to 38.
     */
    public int getFlaggedPercent(final int chapter) {
        try {
            if(playCounts.containsKey(chapter) && flaggedCounts.containsKey(chapter)) {
                final Object flaggedCount = flaggedCounts.get(chapter);
                final Object totalCount = playCounts.get(chapter);

                if(flaggedCount != null && totalCount != null) {
                    // Dividing in float keeps every share below one from truncating to zero, as
                    // integer division would.
                    return Math.round(((Integer)flaggedCount) / (float)((Integer)totalCount) * 100.f);
                }
            }
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Serialises the shared instance to JSON and stores it through apply, which writes
     * asynchronously, under the same key that getInstance reads.
     */
    public void save() {
        try {
            final Gson gson = new Gson();
            final String json = gson.toJson(PlaybackStats.instance);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(StringResources.get(AppUtils.getContext(), R.string.pref_playback_stats), json);
            editor.apply();
        } catch(final Exception | Error e) {
            e.printStackTrace();
        }
    }
}
