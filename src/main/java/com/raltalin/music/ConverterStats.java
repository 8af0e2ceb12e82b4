/*
 * Keeps per-converter statistics in memory and persists them as JSON in the default shared
 * preferences. getInstance loads the single shared object from that JSON on first use, or starts
 * empty when nothing is stored or parsing fails. addStat and addDownloadSpeed record results,
 * keeping the last ten samples for times and speeds. The getters turn those samples and counters
 * into averages and a percentage, and save writes the shared object back.
 */
package com.raltalin.music;

import static com.raltalin.music.MusicApplication.getAppContext;
import static com.raltalin.music.Globals.emptyString;
import static com.raltalin.music.ResourceStrings.get;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;

public class ConverterStats {

    /**
     * Loaded lazily by getInstance; save serializes this field rather than the object it is called
     * on.
     */
    private static ConverterStats instance;

    /**
     * Counts every recorded conversion per converter id, successful or not; the denominator of the
     * success rate.
     */
    private final ConcurrentHashMap<Integer, Integer> conversionCounts;
    private final ConcurrentHashMap<Integer, Integer> conversionSuccessCount;
    /**
     * Holds at most ten recent times per converter, oldest first, so averages follow recent
     * behaviour.
     */
    private final ConcurrentHashMap<Integer, ArrayList<Integer>> conversionTimes;
    private final ConcurrentHashMap<Integer, ArrayList<Integer>> downloadSpeeds;

    public ConverterStats() {
        conversionCounts = new ConcurrentHashMap<>();
        conversionSuccessCount = new ConcurrentHashMap<>();
        conversionTimes = new ConcurrentHashMap<>();
        downloadSpeeds = new ConcurrentHashMap<>();
    }

    /**
     * Integer average, truncated: [3, 4] gives 7 / 2 = 3. An empty list returns the untouched sum,
     * 0, and a null list throws inside the try, which is caught, also giving 0.
     */
    private int calculateAverage(List<Integer> list) {
        int sum = 0;
        try {
            if (!list.isEmpty()) {
                for (Integer time : list) {
                    sum += time;
                }
                return sum / list.size();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return sum;
    }

    public static ConverterStats getInstance() {
        // Reads the field once into a local so the null check and the return use the same value.
        ConverterStats localInstance = instance;
        if (localInstance == null) {
            Gson gson = new Gson();
            // The key comes from a string resource, so loading here and writing in save use the
            // same preference entry.
            String conversionStat = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString(get(getAppContext(), R.string.converter_stats), emptyString);
            if (isNotEmpty(conversionStat)) {
                try {
                    // Gson fills the fields from the stored JSON, replacing the empty maps the
                    // constructor would create.
                    localInstance = gson.fromJson(conversionStat, new TypeToken<ConverterStats>() {
                    }.getType());
                    instance = localInstance;
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    instance = new ConverterStats();
                } catch (Throwable e) {
                    e.printStackTrace();
                    instance = new ConverterStats();
                }
            } else {
                instance = new ConverterStats();
            }
            return instance;
        }
        return localInstance;
    }

    public void addDownloadSpeed(int converter, int downloadSpeed) {
        try {
            if (downloadSpeeds.containsKey(converter)) {
                ArrayList<Integer> downloadSpeedList = downloadSpeeds.get(converter);
                if (downloadSpeedList != null) {
                    downloadSpeedList.add(downloadSpeed);
                    // Caps the list at ten: the eleventh add grows it to 11, then index 0, the
                    // oldest, is removed, leaving 10.
                    if (downloadSpeedList.size() > 10) {
                        downloadSpeedList.remove(0);
                    }
                }
            } else {
                // a plain ArrayList, since Gson writes anonymous subclasses as null
                ArrayList<Integer> downloadSpeedList = new ArrayList<>();
                downloadSpeedList.add(downloadSpeed);
                downloadSpeeds.put(converter, downloadSpeedList);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public void addStat(int converter, boolean success, int timeToConvert) {
        try {
            if (conversionCounts.containsKey(converter)) {
                Integer totalCount = conversionCounts.get(converter);
                if (totalCount != null) {
                    // The total is bumped for every call, so failures lower the success rate
                    // computed later.
                    conversionCounts.put(converter, totalCount + 1);
                }
            } else {
                conversionCounts.put(converter, 1);
            }

            // Only successes touch the second counter, while the time below is recorded either
            // way.
            if (success) {
                if (conversionSuccessCount.containsKey(converter)) {
                    Integer successCount = conversionSuccessCount.get(converter);
                    if (successCount != null) {
                        conversionSuccessCount.put(converter, successCount + 1);
                    }
                } else {
                    conversionSuccessCount.put(converter, 1);
                }
            }

            if (conversionTimes.containsKey(converter)) {
                ArrayList<Integer> times = conversionTimes.get(converter);
                if (times != null) {
                    times.add(timeToConvert);
                    if (times.size() > 10) {
                        times.remove(0);
                    }
                }
            } else {
                // a plain ArrayList, since Gson writes anonymous subclasses as null
                ArrayList<Integer> times = new ArrayList<>();
                times.add(timeToConvert);
                conversionTimes.put(converter, times);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for a converter with no recorded times, the same value an average of zeros would
     * give.
     */
    public int getConverterConversionTime(int converter) {
        int time = 0;
        try {
            if (conversionTimes.containsKey(converter)) {
                ArrayList<Integer> times = conversionTimes.get(converter);
                if (times != null) {
                    time = calculateAverage(times);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return time;
    }

    public int getConverterDownloadSpeed(int converter) {
        int speed = 0;
        try {
            if (downloadSpeeds.containsKey(converter)) {
                ArrayList<Integer> downloadSpeed = downloadSpeeds.get(converter);
                if (downloadSpeed != null) {
                    speed = calculateAverage(downloadSpeed);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return speed;
    }

    public int getConverterSuccessRate(int converter) {
        int rate = 0;
        try {
            // Needs both counters; a converter that has only failed has no success entry and
            // reports 0.
            if (conversionCounts.containsKey(converter) && conversionSuccessCount.containsKey(converter)) {
                Integer successCount = conversionSuccessCount.get(converter);
                Integer totalCount = conversionCounts.get(converter);
                if (successCount != null && totalCount != null) {
                    // The float cast avoids integer division: 7 successes of 9 give 0.777… × 100 =
                    // 77.7…, rounded to 78.
                    rate = Math.round(((float) successCount / totalCount) * 100);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return rate;
    }

    public void save() {
        try {
            String conversionStats = new Gson().toJson(instance);
            // apply() stores the string without waiting for the write to finish.
            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putString(get(getAppContext(), R.string.converter_stats), conversionStats).apply();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
