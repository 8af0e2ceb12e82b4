package com.raltalin.music;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps per-id playback figures: how often an id was played, how often a play completed, and the
 * ten most recent durations and speeds, all in concurrent maps keyed by id. A shared instance is
 * restored with Gson from a JSON string in default shared preferences, and save writes the static
 * instance back under the same key. Averages are integer means of the kept samples, and the
 * completion rate is a rounded percentage. The recording and reading methods catch their own
 * errors and return 0 or leave state unchanged.
 */
public class PlaybackStatistics {
    private static PlaybackStatistics instance;

    private final ConcurrentHashMap<Integer, Integer> playCounts;
    private final ConcurrentHashMap<Integer, Integer> completeCounts;
    private final ConcurrentHashMap<Integer, ArrayList<Integer>> durations;
    private final ConcurrentHashMap<Integer, ArrayList<Integer>> speeds;

    public PlaybackStatistics() {
        this.playCounts = new ConcurrentHashMap<>();
        this.completeCounts = new ConcurrentHashMap<>();
        this.durations = new ConcurrentHashMap<>();
        this.speeds = new ConcurrentHashMap<>();
    }

    /**
     * Integer division truncates: [3, 4] gives 7 / 2 = 3. An empty list returns the initial sum,
     * 0; a sum past Integer.MAX_VALUE wraps around.
     */
    private int average(List<Integer> list) {
        Integer sum = 0;
        try {
            if (!list.isEmpty()) {
                for (Integer mark : list) {
                    sum += mark;
                }
                return sum / list.size();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return sum;
    }

    public static PlaybackStatistics getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            // The key is a resolved resource string; AppGlobals.defaultString is the fallback when
            // nothing was saved.
            String json = PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).getString(StringResolver.getString(AppUtils.getAppContext(), 2131952407), AppGlobals.defaultString);
            if (StringUtils.f(json)) {
                try {
                    // Gson builds the instance from the stored JSON; any parse error or other
                    // Throwable leaves a new empty instance instead.
                    instance = gson.fromJson(json, new TypeToken<PlaybackStatistics>() {
                    }.e());
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    instance = new PlaybackStatistics();
                } catch (Throwable e) {
                    e.printStackTrace();
                    instance = new PlaybackStatistics();
                }
            } else {
                instance = new PlaybackStatistics();
            }
        }
        return instance;
    }

    public void addSpeed(int id, int spd) {
        try {
            // Capped at ten: the eleventh speed pushes out the oldest, so the average covers only
            // the last ten samples.
            if (speeds.containsKey(id)) {
                ArrayList<Integer> rates = speeds.get(id);
                if (rates != null) {
                    rates.add(spd);
                    if (rates.size() > 10) {
                        rates.remove(0);
                    }
                }
            } else {
                // A new id starts with a plain ArrayList holding the first speed.
                speeds.put(id, new ArrayList<>(Collections.singletonList(spd)));
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds one play, adds one completion when completed is true, and appends the
     * duration to a ten-sample window that drops the oldest.
     */
    public void recordPlay(int id, boolean completed, int duration) {
        try {
            if (playCounts.containsKey(id)) {
                Integer plays = playCounts.get(id);
                if (plays != null) {
                    playCounts.put(id, plays + 1);
                }
            } else {
                playCounts.put(id, 1);
            }

            // Completions are counted apart from plays so that getCompletionRate can divide
            // completes by plays.
            if (completed) {
                if (completeCounts.containsKey(id)) {
                    Integer completes = completeCounts.get(id);
                    if (completes != null) {
                        completeCounts.put(id, completes + 1);
                    }
                } else {
                    completeCounts.put(id, 1);
                }
            }

            if (durations.containsKey(id)) {
                ArrayList<Integer> durations_ = durations.get(id);
                if (durations_ != null) {
                    durations_.add(duration);
                    if (durations_.size() > 10) {
                        durations_.remove(0);
                    }
                }
            } else {
                durations.put(id, new ArrayList<>(Collections.singletonList(duration)));
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for an id with no recorded duration.
     */
    public int getAverageDuration(int id) {
        try {
            if (durations.containsKey(id)) {
                ArrayList<Integer> durations_ = durations.get(id);
                if (durations_ != null) {
                    return average(durations_);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 for an id with no recorded speed.
     */
    public int getAverageSpeed(int id) {
        try {
            if (speeds.containsKey(id)) {
                ArrayList<Integer> speeds_ = speeds.get(id);
                if (speeds_ != null) {
                    return average(speeds_);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Example: 3 completions of 4 plays gives round(0.75 * 100) = 75. An id never completed has no
     * completeCounts entry and yields 0.
     */
    public int getCompletionRate(int id) {
        try {
            if (playCounts.containsKey(id) && completeCounts.containsKey(id)) {
                Integer completes = completeCounts.get(id);
                Integer plays = playCounts.get(id);
                if (completes != null && plays != null) {
                    return Math.round((float) completes / (float) plays * 100f);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Serializes the static instance field under the key getInstance reads; apply stores the
     * string asynchronously.
     */
    public void save() {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(instance);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
            sharedPreferences.edit().putString(StringResolver.getString(AppUtils.getAppContext(), 2131952407), json).apply();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
