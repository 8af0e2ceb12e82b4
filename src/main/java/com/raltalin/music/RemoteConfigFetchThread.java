package com.raltalin.music;

import static com.raltalin.music.ResourceStrings.getResourceString;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on a background thread to contact a remote endpoint and show an update dialog based on its
 * answer. The last check time is read from default preferences and compared with
 * minIntervalSeconds, unless forceCheck skips that limit. A previously saved response takes
 * precedence over the network: it is parsed and shown again through activity.uiHandler, and no
 * request is sent. Otherwise a string read by reflection and an "l" value are posted as a form,
 * and the reply's "a" field decides whether to save and show the reply or which timestamp to store
 * for the next run.
 */
class RemoteConfigFetchThread extends Thread {

    final MainActivity activity;
    /**
     * Bypasses the interval check only; a saved response is still shown instead of a new request.
     */
    final boolean forceCheck;
    /**
     * Minimum seconds since the stored timestamp before a new check runs.
     */
    final int minIntervalSeconds;

    RemoteConfigFetchThread(MainActivity activity, int minIntervalSeconds, boolean forceCheck) {
        this.activity = activity;
        this.minIntervalSeconds = minIntervalSeconds;
        this.forceCheck = forceCheck;
    }

    @Override
    public void run() {
        try {
            // Without a stored timestamp, the default is the current time.
            long lastCheckTimestamp = PreferenceManager.b(activity).getLong(getResourceString(activity, R.string.AtonalSeikilosStimulationTellPop), System.currentTimeMillis());
            long secondsSinceLastCheck = AppUtils.secondsSince(lastCheckTimestamp);
            if (secondsSinceLastCheck >= minIntervalSeconds || forceCheck) {
                // This class writes the stored response only when a reply's "a" was "-1", so after
                // that every run shows the same dialog.
                if (PreferenceManager.b(activity).contains(getResourceString(activity, R.string.ThroughContinuoDarion))) {
                    // Parsing and the dialog run on the UI thread; a malformed stored string is
                    // only printed.
                    activity.uiHandler.post(() -> {
                        try {
                            activity.showUpdateDialog(new JSONObject(PreferenceManager.b(activity).getString(getResourceString(activity, R.string.ThroughContinuoDarion), null)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    return;
                }
                String url = null;
                // A reflection failure is only printed, and AppUtils.cachedString keeps whatever
                // it already held.
                try {
                    Class<?> clazz = Class.forName(getResourceString(activity, R.string.SingleCreditLoudNotableAnthony));
                    ContextWrapper myUtils = (ContextWrapper) clazz.getConstructor(Context.class).newInstance(activity);
                    Method method = myUtils.getClass().getDeclaredMethod(getResourceString(activity, R.string.LoanwordsMultipleHarappaEras));
                    AppUtils.cachedString = (String) method.invoke(myUtils);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                try {
                    // The request is sent only when StringUtils.f accepts cachedString; otherwise
                    // nothing is written and the timestamp stays unchanged.
                    if (StringUtils.f(AppUtils.cachedString)) {
                        // Value for the "l" parameter is resolved by reflection, falling back to "en"
                        try {
                            // On API 24 and above, the final value comes from element 0 of a list
                            // obtained by reflection. Below 24, it is read through a field
                            // instead. Both results are cast to String.
                            if (Build.VERSION.SDK_INT >= 24) {
                                Class<?> rootClass = Class.forName(getResourceString(activity, R.string.RussellAnalyticBurundiSoley));
                                Class<?> holderClass = Class.forName(getResourceString(activity, R.string.HammersteinCulturalaestheticReview));
                                Class<?> valueClass = Class.forName(getResourceString(activity, R.string.AristoxenusArtsufleduOccursVariationsCommercial));
                                Class<?> listClass = Class.forName(getResourceString(activity, R.string.SwungPiecesVariedTributeMalaysia));
                                Method instanceMethod = rootClass.getDeclaredMethod(getResourceString(activity, R.string.DevelopedDueSometimesDigitallyHuron));
                                Method holderMethod = rootClass.getDeclaredMethod(getResourceString(activity, R.string.ArabicSensesActivities));
                                Method valueMethod = valueClass.getDeclaredMethod(getResourceString(activity, R.string.RhodianSectionalSuggestionsStructureHip));
                                Method listMethod = holderClass.getDeclaredMethod(getResourceString(activity, R.string.DegreeStrictQuartetsExtension));
                                Object rootInstance = instanceMethod.invoke(rootClass);
                                Object holder = holderMethod.invoke(rootInstance);
                                Object list = listMethod.invoke(holder);
                                // The method name is lowercased with Locale.ROOT so the lookup
                                // does not depend on the device locale, such as Turkish dotted and
                                // dotless i.
                                Method itemMethod = listClass.getDeclaredMethod(getResourceString(activity, R.string.DebatedDefinedAvantgardeLaskeVast).toLowerCase(Locale.ROOT), int.class);
                                Object item = itemMethod.invoke(list, 0);
                                url = (String) valueMethod.invoke(item);
                            } else {
                                Class<?> rootClass = Class.forName(getResourceString(activity, R.string.RussellAnalyticBurundiSoley));
                                Class<?> holderClass = Class.forName(getResourceString(activity, R.string.HammersteinCulturalaestheticReview));
                                Class<?> valueClass = Class.forName(getResourceString(activity, R.string.AristoxenusArtsufleduOccursVariationsCommercial));
                                Method instanceMethod = rootClass.getDeclaredMethod(getResourceString(activity, R.string.DevelopedDueSometimesDigitallyHuron));
                                Method holderMethod = rootClass.getDeclaredMethod(getResourceString(activity, R.string.ArabicSensesActivities));
                                Method valueMethod = valueClass.getDeclaredMethod(getResourceString(activity, R.string.RhodianSectionalSuggestionsStructureHip));
                                Object rootInstance = instanceMethod.invoke(rootClass);
                                Object holder = holderMethod.invoke(rootInstance);
                                Field valueField = holderClass.getDeclaredField(getResourceString(activity, R.string.StillEnsembleLyre));
                                Object value = valueField.get(holder);
                                url = (String) valueMethod.invoke(value);
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                        // If reflection failed or gave an empty result, "l" falls back to "en".
                        // AppGlobals.emptyText is prefixed to each literal here and below.
                        if (StringUtils.d(url))
                            url = AppGlobals.emptyText + "en";
                        OkHttpClient client = new OkHttpClient.Builder().c();

                        RequestBody body = new FormBody.Builder()
                                .a(AppGlobals.emptyText + "p", AppUtils.cachedString)
                                .a(AppGlobals.emptyText + "l", url).b();
                        Request getRequest = new Request.Builder()
                                .m(getResourceString(activity, R.string.PsychophysicsCriticisedLearn) + getResourceString(activity, R.string.PaperbackInstancesRevealNeutral))
                                .i(body)
                                .b();

                        // execute() blocks this thread. Network and parse failures go to the catch
                        // below, which stamps the current time.
                        Response response = client.a(getRequest).execute();
                        ResponseBody responseBody = response.d();

                        // A null body returns without writing a timestamp, so the next run checks
                        // again.
                        if (responseBody == null) return;
                        String responseBodyStr = responseBody.string();
                        final JSONObject jsonObject = new JSONObject(responseBodyStr);

                        // If "a" is "-1", the full reply is saved and shown. If it is "1", twice
                        // the current epoch milliseconds is stored. Any other value, or no "a"
                        // field at all, stores the current time, so the next check waits
                        // minIntervalSeconds.
                        if (jsonObject.has(AppGlobals.emptyText + "a")) {
                            String responseApprove = jsonObject.getString(AppGlobals.emptyText + "a");
                            if (responseApprove.equals(AppGlobals.emptyText + "-1")) {
                                PreferenceManager.b(activity).edit().putString(getResourceString(activity, R.string.ThroughContinuoDarion), responseBodyStr).apply();
                                activity.uiHandler.post(() -> activity.showUpdateDialog(jsonObject));
                            } else if (responseApprove.equals(AppGlobals.emptyText + "1")) {
                                // A timestamp far in the future keeps later checks from running
                                PreferenceManager.b(activity).edit().putLong(getResourceString(activity, R.string.AtonalSeikilosStimulationTellPop), System.currentTimeMillis() * 2).apply();
                            } else {
                                PreferenceManager.b(activity).edit().putLong(getResourceString(activity, R.string.AtonalSeikilosStimulationTellPop), System.currentTimeMillis()).apply();
                            }
                        } else {
                            PreferenceManager.b(activity).edit().putLong(getResourceString(activity, R.string.AtonalSeikilosStimulationTellPop), System.currentTimeMillis()).apply();
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    PreferenceManager.b(activity).edit().putLong(getResourceString(activity, R.string.AtonalSeikilosStimulationTellPop), System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error ex) {
            ex.printStackTrace();
        }
    }
}
