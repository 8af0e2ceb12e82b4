/*
 * Writes a structured event record to logcat and hands the same map to RemoteLogger. logEvent
 * gathers the event name, message, time, thread name and device state from the three private
 * helpers, merges any caller data, and picks debug or info level from debugEnabled. Each helper
 * catches its own failure and returns a fallback value, and logEvent catches any Exception from
 * building or sending the record and logs it as an error.
 */
package com.raltalin.music;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class EventLogger {

    private static boolean debugEnabled;

    public static void logEvent(Context context, String eventName, String message) {
        // Null custom data means only the standard fields are recorded.
        logEvent(context, eventName, message, null);
    }

    public static void logEvent(Context context, String eventName, String message, Map customData) {
        try {
            String TAG = ResourceStrings.get(context, R.string.log_tag);

            // Create log entry with standard metadata
            Map<String, Object> logData = new HashMap<>();
            logData.put(ResourceStrings.get(context, R.string.key_event), eventName);
            logData.put(ResourceStrings.get(context, R.string.key_message), message);
            logData.put(ResourceStrings.get(context, R.string.key_timestamp), System.currentTimeMillis());
            logData.put(ResourceStrings.get(context, R.string.key_thread), Thread.currentThread().getName());

            // Add memory info
            logData.put(ResourceStrings.get(context, R.string.key_available_memory), getAvailableMemoryMb(context));

            // Add process importance info
            logData.put(ResourceStrings.get(context, R.string.key_process_importance), getProcessImportance(context));

            // Add power save mode info
            logData.put(ResourceStrings.get(context, R.string.key_power_save), isPowerSaveEnabled(context));

            // Add Android version
            logData.put(ResourceStrings.get(context, R.string.key_sdk_int), Build.VERSION.SDK_INT);

            // Merge custom data if provided
            if (customData != null) {
                // Caller entries are merged last, so a caller key equal to a standard key replaces
                // the standard value.
                logData.putAll(customData);
            }

            String logMessage = ResourceStrings.get(context, R.string.log_message_prefix) + logData.toString();

            // Debug vs info log level
            if (debugEnabled) {
                Log.d(TAG, logMessage);
            } else {
                Log.i(TAG, logMessage);
            }

            // Always forward to the remote logger
            RemoteLogger.init(context);
            RemoteLogger.log(logData);
            ResourceStrings.get(context, R.string.logged_marker);

        } catch (Exception loggingError) {
            // Fallback: logging errors never propagate
            String TAG = ResourceStrings.get(context, R.string.log_tag);
            Log.e(TAG, ResourceStrings.get(context, R.string.error_logging), loggingError);
        }
    }


    private static long getAvailableMemoryMb(Context context) {
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memInfo);
                // availMem is in bytes and the division truncates: 3,221,225,472 bytes gives 3072.
                // A missing ActivityManager or any failure yields -1.
                return memInfo.availMem / (1024 * 1024); // Convert to MB
            }
        } catch (Exception e) {
            String TAG = ResourceStrings.get(context, R.string.log_tag);
            Log.e(TAG, ResourceStrings.get(context, R.string.error_memory_info), e);
        }
        return -1;
    }

    private static String getProcessImportance(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                // getMyMemoryState is static and fills processInfo for this process; the null
                // check on am only decides whether it is called.
                ActivityManager.getMyMemoryState(processInfo);

                // Return human-readable importance level
                switch (processInfo.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        return ResourceStrings.get(context, R.string.importance_foreground);
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                        return ResourceStrings.get(context, R.string.importance_background);
                    default:
                        return ResourceStrings.get(context, R.string.importance_other_prefix) + processInfo.importance;
                }
            }
        } catch (Exception e) {
            String TAG = ResourceStrings.get(context, R.string.log_tag);
            Log.e(TAG, ResourceStrings.get(context, R.string.error_process_importance), e);
        }
        return ResourceStrings.get(context, R.string.importance_unknown);
    }

    private static boolean isPowerSaveEnabled(Context context) {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager, or any exception, reads as power save off.
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception e) {
            String TAG = ResourceStrings.get(context, R.string.log_tag);
            Log.e(TAG, ResourceStrings.get(context, R.string.error_power_save), e);
            return false;
        }
    }
}
