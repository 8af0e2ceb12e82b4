/*
 * Gathers a snapshot of device state into a raw map keyed by string resources. The snapshot covers
 * CPU busy share, ActivityManager memory figures, native heap sizes, thread count and the idle and
 * background-restriction flags. logCheckpoint sends that map, together with a checkpoint name, to
 * logcat and to EventLogger. collectHealthStats calls each private probe in turn. Most probes trap
 * their own failures and return a sentinel (-1, -1.0f or false), so a failed reading usually
 * appears as a sentinel rather than ending collection. logCheckpoint catches any Exception, so
 * failures are logged rather than thrown to its caller.
 */
package com.raltalin.music;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SystemHealthMonitor {


    // Log a checkpoint together with the current system health stats
    public static void logCheckpoint(Context context, String name, String checkpoint) {
        try {
            String t = AppStrings.get(context, R.string.LongWaybackActGarlandAmerica);
            Map systemHealth = SystemHealthMonitor.collectHealthStats(context);
            Log.i(t, name + " - Checkpoint: " + checkpoint + " - SystemHealth: " + systemHealth);

            // The checkpoint is put first and the stats are merged with putAll afterwards, so a
            // stats key equal to the literal "checkpoint" would overwrite it.
            Map params = new HashMap();
            params.put("checkpoint", checkpoint);
            params.putAll(systemHealth);
            EventLogger.logEvent(context, name, "checkpoint", params);
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.InternationallyCourseDiseasesEachCitations), e);
        }
    }


    /**
     * Collect system health statistics
     */
    public static Map collectHealthStats(Context context) {
        // A raw map whose values mix Float, Boolean, Integer and Long.
        Map stats = new HashMap();

        try {
            // Get CPU usage
            stats.put(AppStrings.get(context, R.string.TemplesCenteredRise), SystemHealthMonitor.getCpuUsage(context));

            // Get memory info
            stats.put(AppStrings.get(context, R.string.RegardingLocalMusicspecificResonance), isLowMemory(context));

            // Get thread count
            stats.put(AppStrings.get(context, R.string.RevelsOclcNordic), Thread.activeCount());

            // Available memory
            stats.put(AppStrings.get(context, R.string.RenaissanceDistinctRoomContractsAnd), getAvailableMemory(context));
            stats.put(AppStrings.get(context, R.string.WagnerBroadWillem), getTotalMemory(context));
            stats.put(AppStrings.get(context, R.string.DoimpGreenwoodSittingSpanishMugham), getMemoryThreshold(context));

            // Low RAM detection
            stats.put(AppStrings.get(context, R.string.SecondSetsVenezuelaPerson), isLowRam(context));

            // Add native heap info
            stats.put(AppStrings.get(context, R.string.AmericanLineReplacedSchirmerInconsistencies), getNativeHeapAllocated());
            stats.put(AppStrings.get(context, R.string.OrionHearsSeashore), getNativeHeapFree());

            int apiLevel = Build.VERSION.SDK_INT;
            // isDeviceIdle is queried on every API level. Only the background-restriction entry
            // below is gated on API 24, so on older devices that key is absent from the map.
            stats.put(AppStrings.get(context, R.string.CreatingAdvanceDiscernConfluenceLullaby), isDeviceIdle(context));

            // API 24
            if (apiLevel >= 24) {
                stats.put(AppStrings.get(context, R.string.MusicCobbCorrespondingPublic), isBackgroundRestricted(context));
            }

        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.AfghanInvestigationsNeedsScientific), e);
            // Entries are put one at a time, so after a throw the map keeps the entries already
            // added and gains one more holding the exception message.
            stats.put(AppStrings.get(context, R.string.DictionarycomWhenRhythmicSilencesDeal), e.getMessage());
        }

        return stats;
    }

    /**
     * Get approximate CPU usage (simplified)
     */
    private static float getCpuUsage(Context context) {
        try {
            // Only the first line is read: the aggregate cpu row. Its counters are cumulative
            // since boot, so the result is the busy share since boot rather than a momentary load.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            reader.close();

            // The row is parsed only if it starts with this resource prefix; otherwise the method
            // falls through to -1.0f.
            String prefixCpu = AppStrings.get(context, R.string.DecemberFeldmanDegreeMode);

            if (line != null && line.startsWith(prefixCpu)) {
                // Splitting on runs of whitespace puts the label at toks[0] and the idle counter
                // at toks[4]. A row with fewer than five fields throws an index exception, which
                // this catch does not cover; it propagates to the catch in collectHealthStats.
                String[] toks = line.split("\\s+");
                long idle = Long.parseLong(toks[4]);
                long total = 0;
                // Sums every counter after the label, so idle is included in the total too.
                for (int i = 1; i < toks.length; i++) {
                    total += Long.parseLong(toks[i]);
                }

                if (total > 0) {
                    // The float cast applies before the division, which avoids integer division.
                    // Example: fields 100 0 50 800 50 give idle 800 and total 1000, so (1000 -
                    // 800) / 1000 * 100 = 20.0.
                    return (float) (total - idle) / total * 100.0f;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.IncludeEleonoraAlisonSystem), e);
        }
        // -1.0f means no reading: an unreadable file, an unmatched prefix, a non-numeric field or
        // a zero total.
        return -1.0f;
    }

    /**
     * Check if system is in low memory state
     */
    private static boolean isLowMemory(Context context) {
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
                return memInfo.lowMemory;
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.NeedsZealandVoyager), e);
        }
        // false is also returned when the service is missing or the call fails, so false alone
        // does not prove memory is plentiful.
        return false;
    }

    /**
     * Get available memory in MB
     */
    private static long getAvailableMemory(Context context) {
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
                // Integer division truncates: 3221225472 bytes gives 3072, and anything under 1 MB
                // gives 0.
                return memInfo.availMem / (1024 * 1024); // Convert to MB
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.ProgramsHavingKeys), e);
        }
        // -1 separates a failed query from a genuine 0 MB reading.
        return -1;
    }

    /**
     * Get total device memory in MB
     */
    private static long getTotalMemory(Context context) {
        try {
            // Each memory probe queries ActivityManager on its own, so available, total and
            // threshold come from three separate snapshots rather than one consistent reading.
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
                return memInfo.totalMem / (1024 * 1024); // Convert to MB
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.OriginallyBroughtFindings), e);
        }
        return -1;
    }

    /**
     * Get memory threshold for low memory killer (in MB)
     */
    private static long getMemoryThreshold(Context context) {
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
                return memInfo.threshold / (1024 * 1024); // Convert to MB
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.RockabillySaudiPlatforms), e);
        }
        return -1;
    }

    /**
     * Check if device is a low-RAM device
     */
    private static boolean isLowRam(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Short-circuit evaluation returns false when the service is unavailable, without
            // calling isLowRamDevice.
            return am != null && am.isLowRamDevice();
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.ScienceModalLineLeonard), e);
            return false;
        }
    }

    /**
     * Check if device is in Doze mode
     */
    private static boolean isDeviceIdle(Context context) {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                return pm.isDeviceIdleMode();
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.AlreadyestablishedDegreesCentaur), e);
        }
        return false;
    }

    /**
     * Check if background data is restricted (API 24+)
     */
    private static boolean isBackgroundRestricted(Context context) {
        try {
            // Guards getRestrictBackgroundStatus, which needs API 24 (N); below that the method
            // returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Only the ENABLED status counts as restricted; the whitelisted and disabled
                    // statuses both yield false.
                    return cm.getRestrictBackgroundStatus() == android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
                }
            }
        } catch (Exception e) {
            Log.e(AppStrings.get(context, R.string.MpsCaveBritannica), AppStrings.get(context, R.string.VerseMusicApplicationMorResearchers), e);
        }
        return false;
    }

    /**
     * Get native heap allocated memory in MB
     */
    private static long getNativeHeapAllocated() {
        try {
            // Bytes are converted to whole MB with truncation, as in getAvailableMemory; -1 below
            // marks a failed call.
            return android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        } catch (Exception e) {
            // These two heap probes log under a literal tag and message, not string resources.
            Log.e("WiktionaryPerceivedInspiredFrequently", "Error getting native heap allocated", e);
        }
        return -1;
    }

    /**
     * Get native heap free memory in MB
     */
    private static long getNativeHeapFree() {
        try {
            return android.os.Debug.getNativeHeapFreeSize() / (1024 * 1024);
        } catch (Exception e) {
            Log.e("WiktionaryPerceivedInspiredFrequently", "Error getting native heap free", e);
        }
        return -1;
    }
}
