/*
 * Runs one check-in with a remote server and applies the reply to local settings, reusing a cached
 * reply when one was saved earlier on the same calendar day under the same secret key.
 * doInBackground gathers converter counters and pending stats, encrypts them with CryptoHelper,
 * posts them as a form and returns the validated reply, re-encrypted as hex when it arrived
 * encrypted. onPostExecute then caches that string with its key and time, decrypts it, and copies
 * its fields into SharedPreferences and into static fields of Globals and AppSettings. The
 * saveResults flag links the two halves: it tells the main-thread half whether the string is
 * fresh, and so whether to cache it and apply the cloud and display settings. TaskCallback gets
 * preExecute first and postExecute with a saved count or null afterwards; reply mode 1 can show a
 * three-button message dialog, and mode 2 can hand the reply to MainActivity.setBannedState.
 */
package com.raltalin.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer arguments passed to execute are never read. The String result is the server reply, a
 * cached reply, a fixed free-access string, or null, and onPostExecute handles each of these.
 */
class SoloistsIntentGapChoiceIgor extends AsyncTask<Integer, Void, String> {
    /**
     * Set to 1 by the only constructor and sent as the request field, so every check-in made by
     * this class uses request type 1.
     */
    private final int requestType;
    /**
     * Held weakly, and get() is called again at each use rather than kept in a local, so each step
     * sees whatever the reference holds at that moment.
     */
    private final WeakReference<Context> contextRef;
    private final TaskCallback callback;
    /**
     * Starts true for a fresh reply. doInBackground clears it when it returns today's cached
     * reply, and onPostExecute clears it when it falls back to an older cache, so a reused reply
     * is never re-saved and skips the settings block.
     */
    private boolean saveResults = true;
    /**
     * Taken once from the default shared preferences of the context given to the constructor;
     * every read and write in this class goes through this instance.
     */
    private final SharedPreferences prefs;

    SoloistsIntentGapChoiceIgor(Context context, TaskCallback c) {
        contextRef = new WeakReference<>(context);
        callback = c;
        requestType = 1;
        prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
    }



    /**
     * The shown flag is keyed per message id, but the last-shown time is a single value shared by
     * all messages. Both are written and applied before the link is opened, so a missing url or a
     * failed startActivity is printed and swallowed while the flags still count the message as
     * shown.
     */
    private void onPositiveClicked(int msgId, JSONObject jsonObject, DialogInterface dialog, int which) {
        // OK button - save preference and open link
        try {
            prefs.edit()
                    .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.shown) + msgId, true)
                    .putLong(ResourceStrings.getString(contextRef.get(), R.string.shown_last_time), System.currentTimeMillis())
                    .apply();
            dialog.dismiss();
            // The url read here is the one onPostExecute parsed, so it may already be the
            // this_server_anywhere replacement that doInBackground substituted when the server's
            // url failed the status check.
            String url = jsonObject.getString(ResourceStrings.getString(contextRef.get(), R.string.url));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            contextRef.get().startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes nothing, so the same message id is offered again on a later mode-1 reply once the
     * display check in onPostExecute passes.
     */
    private static void onNeutralClicked(DialogInterface dialog, int which) {
        // Later button
        dialog.dismiss();
    }

    /**
     * The never flag for this msgId is tested first in the mode-1 display check, so once set, that
     * message is never shown again regardless of the shown flag or the time since last showing.
     */
    private void onNegativeClicked(int msgId, DialogInterface dialog, int which) {
        // Never button - save preference to not show again
        prefs.edit()
                .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.never) + msgId, true)
                .apply();
        dialog.dismiss();
    }

    /**
     * Builds one flat string from two counter families, then zeroes them. With two converters the
     * result reads converter0, delim, n, separator, converter1, delim, n, separator, then
     * converter_texts0 and converter_texts1 in the same form. Every entry, the last included, ends
     * with the separator. Counters that were never set read as 0.
     */
    private String collectAndResetCounters(SharedPreferences prefs) {
        StringBuilder converterRequestsCount = new StringBuilder(Globals.emptyString);

        // Only the length of the order array is used; the loops walk indices 0 to count minus 1,
        // not the values stored in the order.
        int[] tabOrder = MusicApplication.getConverterOrder(contextRef.get());
        int count = tabOrder.length;

        for (int i = 0; i < count; i++) {
            converterRequestsCount.append(ResourceStrings.getString(contextRef.get(), R.string.converter)).append(i)
                    .append(ResourceStrings.getString(contextRef.get(), R.string.delim))
                    .append(prefs.getInt(ResourceStrings.getString(contextRef.get(), R.string.converter) + i, 0))
                    .append(ResourceStrings.getString(contextRef.get(), R.string.separator));
        }

        for (int i = 0; i < count; i++) {
            converterRequestsCount.append(ResourceStrings.getString(contextRef.get(), R.string.converter_texts)).append(i)
                    .append(ResourceStrings.getString(contextRef.get(), R.string.delim))
                    .append(prefs.getInt(ResourceStrings.getString(contextRef.get(), R.string.converter_texts) + i, 0))
                    .append(ResourceStrings.getString(contextRef.get(), R.string.separator));
        }

        // Zeroing happens here, before the post in doInBackground, so a post that fails afterwards
        // does not restore these counts. Each reset uses its own editor and apply call.
        for (int i = 0; i < count; i++) {
            prefs.edit().putInt(ResourceStrings.getString(contextRef.get(), R.string.converter) + i, 0).apply();
        }

        for (int i = 0; i < count; i++) {
            prefs.edit().putInt(ResourceStrings.getString(contextRef.get(), R.string.converter_texts) + i, 0).apply();
        }

        return converterRequestsCount.toString();
    }

    /**
     * Reads the two pending values (0 when absent), puts them into a JSON object, then removes
     * both keys, so the next check-in sends 0 unless they are set again. If put throws, the object
     * is returned as far as it was filled and the removal is skipped.
     */
    private JSONObject collectPendingStats(SharedPreferences prefs) {
        JSONObject statsJson = new JSONObject();
        try {
            statsJson.put(ResourceStrings.getString(contextRef.get(), R.string.installed), prefs.getInt(ResourceStrings.getString(contextRef.get(), R.string.installed_date), 0));
            statsJson.put(ResourceStrings.getString(contextRef.get(), R.string.converter), prefs.getInt(ResourceStrings.getString(contextRef.get(), R.string.converter_export), 0));
            prefs
                    .edit()
                    .remove(ResourceStrings.getString(contextRef.get(), R.string.installed_date))
                    .remove(ResourceStrings.getString(contextRef.get(), R.string.converter_export))
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statsJson;
    }

    @Override
    protected String doInBackground(Integer... integers) {
        // With free access and no forced server check, the fixed free string is returned without
        // encryption and saveResults stays true. onPostExecute therefore caches it as today's
        // reply, its decrypt attempt fails and is printed, and the raw string is parsed as JSON,
        // with the outer catch ending the method if that parse fails.
        if (AppSettings.getInstance(contextRef.get()).freeAccess && !Globals.forceServerCheck)
            return ResourceStrings.getString(contextRef.get(), R.string.free);

        Calendar now = Calendar.getInstance();
        Calendar rememberDate = Calendar.getInstance();
        // request_time defaults to 0, which falls in 1970. On a first run the year never matches,
        // so the server is always contacted.
        rememberDate.setTimeInMillis(prefs.getLong(ResourceStrings.getString(contextRef.get(), R.string.request_time), 0));
        CryptoHelper scc = new CryptoHelper();
        // Both the calendar day and the secret key must match. A reply saved yesterday, or saved
        // under a different key, forces a new request even when the other condition holds.
        if (now.get(Calendar.YEAR) == rememberDate.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == rememberDate.get(Calendar.DAY_OF_YEAR) &&
                scc
                        .getSecretkey()
                        .equals(prefs.getString(ResourceStrings.getString(contextRef.get(), R.string.request_key), Globals.emptyString))) {
            // We already have results for today, return them
            saveResults = false;
            // The cached string is returned in the form it was stored, normally encrypted hex. It
            // is null if nothing was ever stored, and onPostExecute then takes its null path.
            return prefs.getString(ResourceStrings.getString(contextRef.get(), R.string.request_results), null);
        }

        String response;
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            // The payload places the counter string under the converter_texts key and the
            // pending-stats object under the url key. The number 507 is the same constant that
            // onPostExecute compares the server's version against.
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.request), String.valueOf(requestType));
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.current_raltalin_version), String.valueOf(507));
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.android_version), String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.language), Locale.getDefault().getLanguage());
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.converter_texts), collectAndResetCounters(prefs));
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.url), collectPendingStats(prefs));
            jsonObject.put(ResourceStrings.getString(contextRef.get(), R.string.version), "release");



            // The JSON payload is encrypted and hex-encoded into the data parameter. If building
            // or encrypting throws, the exception is printed and the post below still goes out
            // with whatever parameters were filled by then.
            params.put(
                    ResourceStrings.getString(contextRef.get(), R.string.data),
                    CryptoHelper.bytesToHex(scc.encrypt(jsonObject.toString()))
            );
            params.put(
                    ResourceStrings.getString(contextRef.get(), R.string.url),
                    "com.raltalin.music"
            );
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The endpoint is base_url followed by hello. An IOException returns null, and
            // onPostExecute responds to null by trying the cached reply.
            response = HttpHelper.postForm(ResourceStrings.getString(contextRef.get(), R.string.base_url) + ResourceStrings.getString(contextRef.get(), R.string.hello), params, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Records whether the reply arrived encrypted. If decrypt throws, the raw text is parsed
        // as plain JSON instead, and the value returned from this method is then left unencrypted.
        boolean mustEncrypt = true;
        try {
            response = new String(scc.decrypt(response));
        } catch (Exception e) {
            e.printStackTrace();
            mustEncrypt = false;
        }

        JSONObject jsonResp = null;
        // A null reply or one that is not valid JSON leaves jsonResp null, and the method then
        // returns null.
        if (response != null) {
            try {
                jsonResp = new JSONObject(response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (jsonResp != null) {
            // A reply without the request field is discarded as null, so any string returned from
            // here has already passed this key check.
            if (jsonResp.has(ResourceStrings.getString(contextRef.get(), R.string.request))) {
                try {
                    // When success is true but the url fails HttpHelper.isStatusOk, the reply is
                    // rewritten with success false and url set to the this_server_anywhere string.
                    // Later steps in onPostExecute and in onPositiveClicked see only this
                    // rewritten reply.
                    if (jsonResp.has(ResourceStrings.getString(contextRef.get(), R.string.request)) &&
                            jsonResp.has(ResourceStrings.getString(contextRef.get(), R.string.success)) &&
                            jsonResp.has(ResourceStrings.getString(contextRef.get(), R.string.url))) {
                        boolean success = jsonResp.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.success));
                        if (success && !HttpHelper.isStatusOk(jsonResp.getString(ResourceStrings.getString(contextRef.get(), R.string.url)))) {
                            jsonResp.remove(ResourceStrings.getString(contextRef.get(), R.string.success));
                            jsonResp.put(ResourceStrings.getString(contextRef.get(), R.string.success), false);
                            jsonResp.remove(ResourceStrings.getString(contextRef.get(), R.string.url));
                            jsonResp.put(ResourceStrings.getString(contextRef.get(), R.string.url), ResourceStrings.getString(contextRef.get(), R.string.this_server_anywhere));
                        }
                    }
                    // Re-serialised even when nothing was changed. If the rewrite throws, the
                    // reply text from before this block is kept.
                    response = jsonResp.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Re-encrypting only a reply that arrived encrypted keeps the cache in one form
                // per reply; onPostExecute's decrypt then either restores the JSON or fails and
                // leaves the plain text as it is.
                if (mustEncrypt)
                    try {
                        response = CryptoHelper.bytesToHex(scc.encrypt(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else
                response = null;
        } else
            response = null;

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // With no fresh reply, the cached one is tried. If there is no cache, or the stored key
        // equals the current secret key, the callback receives null and true and the method
        // returns. Only a cache stored under a different key goes on, with saveResults cleared so
        // it is neither re-saved nor re-applied.
        if (response == null) {
            response = prefs.getString(ResourceStrings.getString(contextRef.get(), R.string.request_results), null);
            if (response == null || new CryptoHelper().getSecretkey().equals(prefs.getString(ResourceStrings.getString(contextRef.get(), R.string.request_key), null))) {
                if (callback != null)
                    callback.postExecute(null, true);
                return;
            }
            saveResults = false;
        }
        try {
            CryptoHelper scc = new CryptoHelper();
            // Reply, key and time are stored through three separate editors. The stored time and
            // key are what let doInBackground reuse this reply for the rest of the day.
            if (saveResults) {
                prefs.edit().putString(ResourceStrings.getString(contextRef.get(), R.string.request_results), response).apply();
                prefs.edit().putString(ResourceStrings.getString(contextRef.get(), R.string.request_key), scc.getSecretkey()).apply();
                prefs.edit().putLong(ResourceStrings.getString(contextRef.get(), R.string.request_time), System.currentTimeMillis()).apply();
            }
            try {
                // A failure here is expected for an unencrypted reply and is only printed; the
                // string is then parsed as it stands.
                response = new String(scc.decrypt(response));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            JSONObject jsonResponse = new JSONObject(response);
            // mode is read from the request field. If the reply lacks it, the outer catch ends the
            // method and the callback is not called.
            int mode = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.request));
            // Runs for fresh and reused replies alike. A positive day count turns on trial and
            // free access, lifts the save limit, and removes request_time, so the next run
            // contacts the server instead of reusing today's cache.
            if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.free_trial_days))) {
                int nbDaysTrial = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.free_trial_days));
                if (nbDaysTrial > 0) {
                    AppSettings.getInstance(contextRef.get()).trialActive = true;
                    AppSettings.getInstance(contextRef.get()).freeAccess = true;
                    Globals.limitSaves = false;
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.request_time))
                            .apply();
                }
            }

            // Only a reply that was fetched and cached on this run enters this block; a reused
            // reply skips every preference write and Globals assignment inside it.
            if (saveResults) {

                try {
                    // Each field below has its own try, so a malformed value is printed and
                    // skipped without blocking the others. This one is Base64-decoded with
                    // NO_WRAP, using the charset name held in the utf8 resource, before it is
                    // stored.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.all_saved_ids))) {
                        String strAllSavedIds = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.all_saved_ids));
                        String strAllSavedIdsDecoded = new String(Base64.decode(strAllSavedIds.getBytes(ResourceStrings.getString(contextRef.get(), R.string.utf8)), Base64.NO_WRAP));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.last_saved_ids_from_cloud), strAllSavedIdsDecoded)
                                .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Stored exactly as received, an empty string included, unlike the fields
                    // below that remove their key when the value is empty.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.client_id))) {
                        String strClientId = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.client_id));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.client_id), strClientId)
                                .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.cloud_version))) {
                        String strCloudVersion = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.cloud_version));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.cloud_version), strCloudVersion)
                                .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // A non-empty value replaces the stored one and an empty value removes the
                    // key. When the reply has no such field, the stored value is left untouched.
                    // The same three-way rule repeats for each of the following string fields.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.generated_key))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.generated_key));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.generated_key), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.generated_key))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the cloud_user key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.cloud_user))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.cloud_user));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.cloud_user), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.cloud_user))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the local_backup key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.local_backup))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.local_backup));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.local_backup), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.local_backup))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the cloud key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.cloud))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.cloud));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.cloud), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.cloud))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the local_first key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.local_first))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.local_first));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.local_first), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.local_first))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the cloud_restore key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.cloud_restore))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.cloud_restore));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.cloud_restore), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.cloud_restore))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the local_backup_download key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.local_backup_download))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.local_backup_download));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.local_backup_download), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.local_backup_download))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same store-or-remove rule, applied to the ga key.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.ga))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.ga));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.ga), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), R.string.ga))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same rule, for the key that ResourceStrings resolves from this numeric id.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), 2131952140))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), 2131952140));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), 2131952140), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), 2131952140))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same rule again, for the key resolved from this second numeric id.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), 2131951642))) {
                        String strCloudData = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), 2131951642));
                        if (strCloudData.length() > 0)
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), 2131951642), strCloudData)
                                    .apply();
                        else
                            prefs
                                    .edit()
                                    .remove(ResourceStrings.getString(contextRef.get(), 2131951642))
                                    .apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Applies only while app_can_use_internal_storage has never been stored, so
                    // the first reply carrying the field decides it for good. The value is stored
                    // inverted: skip true gives false, and Globals.canUseInternalStorage is set to
                    // match.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.skip_pin_move_to_external_storage)) &&
                            !prefs.contains(ResourceStrings.getString(contextRef.get(), R.string.app_can_use_internal_storage))) {
                        boolean skipPinMoveToExternalStorage = jsonResponse.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.skip_pin_move_to_external_storage));
                        prefs
                                .edit()
                                .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.app_can_use_internal_storage), !skipPinMoveToExternalStorage)
                                .apply();
                        Globals.canUseInternalStorage = !skipPinMoveToExternalStorage;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This block has no try of its own: a getString failure goes to the outer catch,
                // which skips every later step, the callback call and the mode handling included.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.new_saved_ids))) {
                    String strNewSavedIds = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.new_saved_ids));
                    // String.split treats the separator as a regular expression, so the separator
                    // resource is matched as a pattern, not as literal text.
                    String[] newConvIdsTab = strNewSavedIds.split(ResourceStrings.getString(contextRef.get(), R.string.separator));
                    String alreadySavedIdsFromCloud = prefs.getString(ResourceStrings.getString(contextRef.get(), R.string.really_new_saved_ids), null);
                    StringBuilder strReallyNewSavedIds = new StringBuilder();
                    // Keeps only new ids absent from the stored list, comparing trimmed values.
                    // With new ids 3, 5 and 7 and a stored list holding 5, the result is 3 and 7
                    // joined by the separator. The stored list is then replaced by this result, so
                    // ids filtered out here are not carried into it.
                    if (alreadySavedIdsFromCloud != null) {
                        String[] archivedIdsTab = alreadySavedIdsFromCloud.split(ResourceStrings.getString(contextRef.get(), R.string.separator));
                        for (String id1 : newConvIdsTab) {
                            boolean archived = false;
                            for (String id2 : archivedIdsTab)
                                if (id2.trim().equals(id1.trim())) {
                                    archived = true;
                                    break;
                                }
                            if (!archived)
                                strReallyNewSavedIds.append(id1).append(ResourceStrings.getString(contextRef.get(), R.string.separator));
                        }
                        // setLength drops exactly one character from the end, the tail of the
                        // separator appended after the last kept id. An empty builder is left as
                        // it is and stored as an empty string.
                        if (strReallyNewSavedIds.length() > 0)
                            strReallyNewSavedIds.setLength(strReallyNewSavedIds.length() - 1);
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.really_new_saved_ids), strReallyNewSavedIds.toString())
                                .apply();
                    } else {
                        // With no list stored yet, the server's list is stored unchanged, without
                        // filtering or trimming.
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.really_new_saved_ids), strNewSavedIds)
                                .apply();
                    }
                }

                // Adjust stored tab order
                try {
                    // A SongConverter built over an empty MediaItem is used only to count engines.
                    // If the stored order has a different length, it is reset to defaults, so
                    // later code that reads the order by index matches the current engine count.
                    SongConverter build = new SongConverter(new MediaItem(Globals.emptyString), contextRef.get(), true);
                    if (MusicApplication.getConverterOrder(contextRef.get()).length != build.getEngineCount())
                        MusicApplication.SetConverterOrderToDefaults(contextRef.get());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Clear the stored collapsed index
                prefs
                        .edit()
                        .remove(ResourceStrings.getString(contextRef.get(), R.string.collapsed_index))
                        .apply();

                // Every numeric id in the list disables the converter with that index. Entries
                // that StringUtils.isNumeric rejects, such as an empty string or a negative sign,
                // are skipped. A parse failure, for example a digit string beyond int range, ends
                // the whole loop through the catch.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.new_texts_ids))) {
                    try {
                        String strHashChecksumIds = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.new_texts_ids));
                        String[] hashChecksumIdsTab = strHashChecksumIds.split(ResourceStrings.getString(contextRef.get(), R.string.separator));
                        for (String id : hashChecksumIdsTab) {
                            if (StringUtils.isNumeric(id)) {
                                int intId = Integer.parseInt(id);
                                MusicApplication.setDisabledConverter(contextRef.get(), intId, true);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Store update info when the server reports a newer version
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), 2131952304)) &&
                        jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.success_url)) &&
                        jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.success)) &&
                        jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.url))) {
                    // Requires all four keys, a version above 507, and a MainActivity context. The
                    // success and url values stored here are the ones doInBackground may have
                    // rewritten. Each value goes through its own apply, and the badge is shown
                    // after the last write.
                    try {
                        int currVer = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), 2131952304));
                        if (currVer > 507 && contextRef.get() instanceof MainActivity) {
                            prefs
                                    .edit()
                                    .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.update_available), true)
                                    .apply();
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.latest_release_url), jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.url)))
                                    .apply();
                            prefs
                                    .edit()
                                    .putBoolean(ResourceStrings.getString(contextRef.get(), 2131951637), jsonResponse.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.success)))
                                    .apply();
                            prefs
                                    .edit()
                                    .putInt(ResourceStrings.getString(contextRef.get(), R.string.raltalin_version_available), jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), 2131952304)))
                                    .apply();
                            prefs
                                    .edit()
                                    .putString(ResourceStrings.getString(contextRef.get(), R.string.release_notes_url), jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.success_url)))
                                    .apply();
                            ((MainActivity) contextRef.get()).showNewVersionBadge();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // A present field is stored raw and also split into Globals.wEntries. An
                    // absent field removes the stored copy and sets wEntries to null, so the
                    // in-memory value always follows the latest fresh reply.
                    if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.w))) {
                        String strW = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.w));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.new_w), strW)
                                .apply();
                        String[] newW = strW.split(ResourceStrings.getString(contextRef.get(), R.string.separator));
                        Globals.wEntries = newW;
                    } else {
                        prefs
                                .edit()
                                .remove(ResourceStrings.getString(contextRef.get(), R.string.new_w))
                                .apply();
                        Globals.wEntries = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stored as received when present. An absent field leaves the earlier value,
                // unlike the display flags further down, which are removed when absent.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.wopos))) {
                    try {
                        String strPopupWindows = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.wopos));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.wopos), strPopupWindows)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Same rule as the previous field: stored when present, left untouched when
                // absent.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.pop_cancel))) {
                    try {
                        String strPopupCancels = jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.pop_cancel));
                        prefs
                                .edit()
                                .putString(ResourceStrings.getString(contextRef.get(), R.string.pop_cancel), strPopupCancels)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Read as an int, so a non-numeric value throws and is printed, and the stored
                // hour range keeps its old value.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.pohi))) {
                    try {
                        int intHoursRange = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.pohi));
                        prefs
                                .edit()
                                .putInt(ResourceStrings.getString(contextRef.get(), R.string.pohi), intHoursRange)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The chained assignment updates Globals.displayTitle and the local together; a
                // type error throws before either is set. An absent field removes the stored flag
                // and restores the default of true.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.tit))) {
                    try {
                        boolean dispTitle =
                                Globals.displayTitle =
                                        jsonResponse.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.tit));
                        prefs
                                .edit()
                                .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.tit), dispTitle)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.tit))
                            .apply();
                    Globals.displayTitle = true;
                }

                // Same pattern as the title flag, but the default restored when the field is
                // absent is false.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.ste))) {
                    try {
                        boolean displayAsList =
                                Globals.displayAsList =
                                        jsonResponse.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.ste));
                        prefs
                                .edit()
                                .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.ste), displayAsList)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.ste))
                            .apply();
                    Globals.displayAsList = false;
                }

                // Same pattern again, with a default of true when the field is absent.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.alu))) {
                    try {
                        boolean enableAutoLangSwitching =
                                Globals.autoLangSwitching =
                                        jsonResponse.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.alu));
                        prefs
                                .edit()
                                .putBoolean(ResourceStrings.getString(contextRef.get(), R.string.alu), enableAutoLangSwitching)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.alu))
                            .apply();
                    Globals.autoLangSwitching = true;
                }

                // A present value updates both Globals.maxInputFiles and the stored int. When
                // absent, only the stored int is removed and the Globals field is left as it is.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.inputFiles))) {
                    try {
                        int maxInputFiles =
                                Globals.maxInputFiles =
                                        jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.inputFiles));
                        prefs
                                .edit()
                                .putInt(ResourceStrings.getString(contextRef.get(), R.string.inputFiles), maxInputFiles)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.inputFiles))
                            .apply();
                }

                // A present value updates both copies. When absent, the stored int is removed and
                // Globals.maxSeparate is reset to 1.
                if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.maxSeparate))) {
                    try {
                        int maxSeparate =
                                Globals.maxSeparate =
                                        jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.maxSeparate));
                        prefs
                                .edit()
                                .putInt(ResourceStrings.getString(contextRef.get(), R.string.maxSeparate), maxSeparate)
                                .apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.maxSeparate))
                            .apply();
                    Globals.maxSeparate = 1;
                }
            }

            // Applies to fresh and reused replies alike. A value of -1 without next_saved falls
            // back to the stored count (itself -1 when missing). For example, -1 from the server
            // with 12 stored gives 12, so the save limit stays on. A final -1 means free access,
            // no limit, and request_time removed.
            if (jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.nb_saved))) {
                int intNbSaved = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.nb_saved));
                if (intNbSaved == -1 && !jsonResponse.has(ResourceStrings.getString(contextRef.get(), R.string.next_saved))) {
                    intNbSaved = prefs.getInt(ResourceStrings.getString(contextRef.get(), R.string.nb_saved), -1);
                }
                if (intNbSaved == -1) {
                    AppSettings.getInstance(contextRef.get()).freeAccess = true;
                    Globals.limitSaves = false;
                    prefs
                            .edit()
                            .remove(ResourceStrings.getString(contextRef.get(), R.string.request_time))
                            .apply();
                } else {
                    prefs.edit().putInt(ResourceStrings.getString(contextRef.get(), R.string.nb_saved), intNbSaved).apply();
                    Globals.limitSaves = true;
                }
                // The second argument is false for modes 1 and 2 and true for any other mode. When
                // nb_saved is absent, the callback is not called anywhere on this path.
                if (callback != null)
                    callback.postExecute(intNbSaved, (mode == 1 || mode == 2) ? false : true);
            }

            // Any mode other than 1 or 2 does nothing further.
            switch (mode) {
                case 1:
                    // Shown unless the never flag is set, and then only if the message was never
                    // shown or a full day (86400000 ms) has passed since the last showing of any
                    // message. For example, a showing at 10:00 blocks a repeat until 10:00 the
                    // next day. A shown flag with no stored time gives a difference of 0, which
                    // blocks it.
                    int msgId = jsonResponse.getInt(ResourceStrings.getString(contextRef.get(), R.string.msgid));
                    if (!prefs.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.never) + msgId, false) &&
                            (!prefs.getBoolean(ResourceStrings.getString(contextRef.get(), R.string.shown) + msgId, false) ||
                                    System.currentTimeMillis() - prefs.getLong(ResourceStrings.getString(contextRef.get(), R.string.shown_last_time), System.currentTimeMillis()) >= 86400000)) {
                        // Not cancelable, so only a button closes it, and all three button labels
                        // come from the reply. A missing title, text or label throws, ending the
                        // method through the outer catch.
                        Dialog dlg = new AlertDialog.Builder(contextRef.get())
                                .setTitle(jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.message_title)))
                                .setMessage(jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.message_text)))
                                .setCancelable(false)
                                .setPositiveButton(jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.ok)), (dialog, which) -> onPositiveClicked(msgId, jsonResponse, dialog, which))
                                .setNeutralButton(jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.later)), (dialog, which) -> onNeutralClicked(dialog, which))
                                .setNegativeButton(jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.never_show_again)), (dialog, which) -> onNegativeClicked(msgId, dialog, which))
                                .create();
                        // The dialog is shown only for an Activity that is not finishing; for any
                        // other context it is created and dropped without being shown.
                        if (contextRef.get() instanceof Activity) {
                            Activity activity = (Activity) contextRef.get();
                            if (!activity.isFinishing())
                                dlg.show();
                        }
                    }
                    break;

                case 2:
                    try {
                        // A package_name equal to this app's own package ends the case with no
                        // effect. A different value, or a missing key whose exception is printed
                        // here, leads on to setBannedState.
                        if (jsonResponse.getString(ResourceStrings.getString(contextRef.get(), R.string.package_name)).equals(contextRef.get().getPackageName()))
                            break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ((MainActivity) contextRef.get()).setBannedState(jsonResponse);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (callback != null) {
            callback.preExecute();
        }
    }
}
