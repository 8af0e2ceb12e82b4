/*
 * Resolves a playable audio or video link for a Song through several independent routes: remote
 * conversion services reached with HttpRequests, the NewPipe extractor's StreamExtractor, and
 * repeated fetches of one URL built from a hex form of the song id. Each route returns true only
 * after isValidUrl accepts the link it found. It then writes its results into the shared Song,
 * mainly directLinkToMp3, directLinkToMp4 or directLinkToPreview plus referer and user-agent
 * flags, and the four audio conversion routes first record a number in convertingWith. All header
 * names, parameter keys, JSON keys and endpoints come from string resources through
 * ResourceStrings and the given Context. Several routes poll with Thread.sleep, blocking the
 * calling thread for many seconds.
 */
package com.raltalin.music;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class StreamLinkResolver {

    /**
     * Audio route marked 0 in convertingWith, made of two queryRequest calls that share one
     * header. The first returns JSON whose nested object at param_3_resp_1, then audio_format,
     * then audio_format with "128" appended holds a download URL. The second sends that URL with
     * the song id and must answer with a status equal to downloadSuccess. A null body from either
     * request gives false, while a missing JSON key throws JSONException to the caller.
     */
    static boolean convertWithFirstApi(Context context, Song song) throws IOException, JSONException {
        song.convertingWith = 0;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put(ResourceStrings.get(context, R.string.header_3_key_1), ResourceStrings.get(context, R.string.header_3_value_1));
        params.put(ResourceStrings.get(context, R.string.param_3_key_1), song.videoLink);
        params.put(ResourceStrings.get(context, R.string.param_3_key_2), ResourceStrings.get(context, R.string.audio_format));
        String json = HttpRequests.queryRequest(ResourceStrings.get(context, R.string.end_points_3_audio_convert), params, headers);
        if (json == null)
            return false;
        JSONObject temp = new JSONObject(json);
        String dlink = temp.getJSONObject(ResourceStrings.get(context, R.string.param_3_resp_1)).getJSONObject(ResourceStrings.get(context, R.string.audio_format)).getJSONObject(ResourceStrings.get(context, R.string.audio_format) + "128").getString(ResourceStrings.get(context, R.string.key_downloadUrl));
        params.clear();
        params.put(ResourceStrings.get(context, R.string.param_3_key_3), song.id);
        params.put(ResourceStrings.get(context, R.string.key_downloadUrl), dlink);
        json = HttpRequests.queryRequest(ResourceStrings.get(context, R.string.end_points_3_download_mp3_with_progress), params, headers);
        if (json == null)
            return false;
        JSONObject response = new JSONObject(json);
        // The song fields are written only on this path, so a false return leaves directLinkToMp3
        // and the referer fields as they were.
        if (response.getString(ResourceStrings.get(context, R.string.status)).equals(ResourceStrings.get(context, R.string.downloadSuccess))) {
            String response_dlink = response.getString(ResourceStrings.get(context, R.string.param_3_resp_2));
            if (isValidUrl(response_dlink)) {
                song.directLinkToMp3 = response_dlink;
                song.skip_self_referer = false;
                song.customReferer = ResourceStrings.get(context, R.string.customReferer_3);
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-step exchange as convertWithFirstApi, but it uses formRequest and an extra header.
     * Its first response must carry status_success under param_4_resp_1 before the nested download
     * URL is read. Unlike the other audio routes, it also stamps convertedAt on success.
     */
    static boolean convertWithSecondApi(Context context, Song song) throws JSONException, IOException, InterruptedException {
        song.convertingWith = 1;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put(ResourceStrings.get(context, R.string.header_3_key_1), ResourceStrings.get(context, R.string.header_3_value_1));
        headers.put(ResourceStrings.get(context, R.string.header_4_key_2), ResourceStrings.get(context, R.string.header_4_value_2));
        params.put(ResourceStrings.get(context, R.string.param_4_key_1), song.videoLink);
        params.put(ResourceStrings.get(context, R.string.param_3_key_2), ResourceStrings.get(context, R.string.audio_format));
        String json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_audio_convert), params, headers);

        if (json == null)
            return false;
        JSONObject temp = new JSONObject(json);
        boolean success = temp.getString(ResourceStrings.get(context, R.string.param_4_resp_1)).equals(ResourceStrings.get(context, R.string.status_success));
        if (success) {
            String dlink = temp.getJSONObject(ResourceStrings.get(context, R.string.param_3_resp_1)).getJSONObject(ResourceStrings.get(context, R.string.audio_format)).getJSONObject(ResourceStrings.get(context, R.string.audio_format).concat(String.valueOf(128))).getString(ResourceStrings.get(context, R.string.key_downloadUrl));
            params.clear();
            params.put(ResourceStrings.get(context, R.string.param_3_key_3), song.id);
            params.put(ResourceStrings.get(context, R.string.key_downloadUrl), dlink);
            json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_download_mp3_with_progress), params, headers);
            if (json != null) {
                JSONObject response = new JSONObject(json);
                // poll until the conversion reports success; a changed response restarts the countdown
                for (int retry = 10; retry > 0 && !response.get(ResourceStrings.get(context, R.string.status)).equals(ResourceStrings.get(context, R.string.downloadSuccess)); retry--) {
                    Thread.sleep(3000);
                    String json1 = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_download_mp3_with_progress), params, headers);
                    if (json1 != null && !json1.equals(json)) {
                        response = new JSONObject(json1);
                        json = json1;
                        retry = 10;
                    }
                }
                // The link is read whether the loop stopped on success or ran out of retries; if
                // the key is absent, getString throws JSONException.
                String response_dlink = response.getString(ResourceStrings.get(context, R.string.param_3_resp_2));
                if (isValidUrl(response_dlink)) {
                    song.directLinkToMp3 = response_dlink;
                    song.skip_self_referer = false;
                    song.customReferer = ResourceStrings.get(context, R.string.customReferer_4);
                    song.convertedAt = System.currentTimeMillis();
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Route marked 2 asks a status endpoint about the task named by song.id. The integer under
     * param_4_resp_1 picks the case: below 2 starts polling, exactly 2 means the link is already
     * under param_5_resp_3, and anything above 2 returns false. A successful link sets
     * backup_user_agent rather than a referer.
     */
    static boolean convertWithThirdApi(Context context, Song song) throws IOException, JSONException, InterruptedException {
        song.convertingWith = 2;
        Map<String, String> params = new HashMap<>();
        params.put(ResourceStrings.get(context, R.string.task_status_key), ResourceStrings.get(context, R.string.task_status));
        params.put(ResourceStrings.get(context, R.string.task_id_key), song.id);
        Map<String, String> headers = new HashMap<>();
        headers.put(ResourceStrings.get(context, R.string.param_1_header_key), ResourceStrings.get(context, R.string.param_1_header_value));

        String json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.EndPoints_Status), params, headers);
        if (json == null)
            return false;
        JSONObject temp = new JSONObject(json);
        if (temp.getInt(ResourceStrings.get(context, R.string.param_4_resp_1)) < 2) {
            Thread.sleep(2000);
            params.clear();
            // The follow-up requests replace task_status with the literal "2" and reuse this same
            // parameter map for every poll.
            params.put(ResourceStrings.get(context, R.string.task_status_key), String.valueOf(2));
            params.put(ResourceStrings.get(context, R.string.task_id_key), song.id);
            json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.EndPoints_Status), params, headers);
            if (json == null)
                return false;
            int retry = 10;
            JSONObject response = new JSONObject(json);
            // every poll counts against the retries
            while (response.getString(ResourceStrings.get(context, R.string.param_4_resp_1)).equals(ResourceStrings.get(context, R.string.task_status_over)) && response.getInt(ResourceStrings.get(context, R.string.task_status_error)) == 0 && retry > 0) {
                Thread.sleep(2000);
                String json1 = HttpRequests.formRequest(ResourceStrings.get(context, R.string.EndPoints_Status), params, headers);
                if (json1 == null)
                    return false;
                retry--;
                if (!json1.equals(json)) {
                    // A changed response replaces the one being checked.
                    json = json1;
                }
                response = new JSONObject(json);
            }
            // Both status_success and a zero error are required after the loop, so running out of
            // retries while still at task_status_over returns false.
            if (response.getString(ResourceStrings.get(context, R.string.param_4_resp_1)).equals(ResourceStrings.get(context, R.string.status_success)) && response.getInt(ResourceStrings.get(context, R.string.task_status_error)) == 0) {
                String dlink = response.getString(ResourceStrings.get(context, R.string.param_4_resp_2));
                if (isValidUrl(dlink)) {
                    song.directLinkToMp3 = dlink;
                    song.backup_user_agent = true;
                    return true;
                }
            }
        } else if (temp.getInt(ResourceStrings.get(context, R.string.param_4_resp_1)) == 2) {
            String dlink = temp.getString(ResourceStrings.get(context, R.string.param_5_resp_3));
            if (isValidUrl(dlink)) {
                song.directLinkToMp3 = dlink;
                song.backup_user_agent = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Route marked 3 polls one endpoint formatted once from a resource template, a cookie
     * resource, song.id and the current time, so every poll reuses the same timestamp. Polling
     * runs in two stages before the link under param_1_resp_2 is read.
     */
    static boolean convertWithFourthApi(Context context, Song song) throws JSONException, IOException, InterruptedException {
        song.convertingWith = 3;
        Map<String, String> headers = new HashMap<>();
        headers.put(ResourceStrings.get(context, R.string.param_1_header_key), ResourceStrings.get(context, R.string.InfoTrack_Header_Value));

        String endpoint = String.format(ResourceStrings.get(context, R.string.InfoTrack_EndPoint), ResourceStrings.get(context, R.string.InfoTrack_First_Cookies), song.id, System.currentTimeMillis());

        String json = HttpRequests.fetchString(endpoint, headers);
        if (json != null) {
            // Stage one refetches at most 4 times, 3 s apart; a body still two characters long
            // after those tries is parsed anyway.
            int retry = 4;
            // a two-character response means the result is not ready yet
            while (retry > 0) {
                if (json != null && json.length() == 2) {
                    Thread.sleep(3000);
                    // A null result here ends the first stage early, and the method then
                    // returns false.
                    json = HttpRequests.fetchString(endpoint, headers);
                    retry--;
                } else
                    break;
            }
            if (json == null)
                return false;
            JSONObject response = new JSONObject(json);
            String response_dlink = "";
            // Stage two waits for param_4_resp_1 to read "1". Six identical responses in a row end
            // it, a changed one resets the count to 6, and a null one returns false. Example:
            // starting from A, fetches of A, A, B and then six of B give two decrements, a reset,
            // then six decrements before stopping.
            retry = 6;
            while (retry > 0) {
                if (!response.getString(ResourceStrings.get(context, R.string.param_4_resp_1)).equals(String.valueOf(1))) {
                    Thread.sleep(3000);
                    String json1 = HttpRequests.fetchString(endpoint, headers);
                    if (json1 == null)
                        return false;
                    if (!json1.equals(json)) {
                        json = json1;
                        retry = 6;
                        response = new JSONObject(json);
                    } else
                        retry--;
                } else
                    break;
            }
            // As in the other routes, the link is taken even when stage two ended without "1",
            // provided the key exists and the URL parses.
            if (response.has(ResourceStrings.get(context, R.string.param_1_resp_2))) {
                response_dlink = response.getString(ResourceStrings.get(context, R.string.param_1_resp_2));
                if (isValidUrl(response_dlink)) {
                    song.directLinkToMp3 = response_dlink;
                    song.skip_self_referer = false;
                    song.customReferer = ResourceStrings.get(context, R.string.InfoTrack_Header_Value);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Uses the stream extractor instead of a conversion service. In preview mode the current
     * directLinkToMp3 is kept aside and restored, so the found link lands only in
     * directLinkToPreview. Otherwise directLinkToMp3 is cleared and convertingWith set to 4 before
     * extraction, so a failure or an exception leaves the link null.
     */
    static boolean extractAudioStreamLink(Context context, Song song, boolean preview) throws InterruptedException, ExtractionException, IOException {
        String dlink = null;
        String backupLink;
        if (preview) {
            backupLink = song.directLinkToMp3;
        } else {
            song.directLinkToMp3 = null;
            song.convertingWith = 4;
            backupLink = null;
        }
        StreamExtractor extractor;
        // The service index comes from ServiceList.b.i() when AppConfig.altServiceEnabled is set
        // and is 0 otherwise; the same flag later widens the accepted formats.
        if (AppConfig.altServiceEnabled) {
            extractor = StreamServices.getService(ServiceList.b.i()).j(song.videoLink);
        } else {
            extractor = StreamServices.getService(0).j(song.videoLink);
        }
        extractor.b();
        // The first stream whose lowercased c() text equals opus_format wins; with the flag set,
        // one equal to audio_format wins as well. The loop breaks on that match, so later streams
        // are not compared.
        for (AudioStream audioStream : extractor.o()) {
            if (AppConfig.altServiceEnabled) {
                if (audioStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, R.string.audio_format)) || audioStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, R.string.opus_format))) {
                    dlink = audioStream.d();
                    break;
                }
            } else {
                if (audioStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, R.string.opus_format))) {
                    dlink = audioStream.d();
                    break;
                }
            }
        }
        // When no stream matched, dlink stays null, fails isValidUrl and gives false with no
        // further change to the song.
        if (isValidUrl(dlink)) {
            song.directLinkToMp3 = dlink;
            if (preview) {
                song.directLinkToPreview = dlink;
                song.directLinkToMp3 = backupLink;
            }
            return true;
        }
        return false;
    }

    /**
     * Video variant of convertWithSecondApi: it asks the same endpoints for video_format and
     * stores the result in directLinkToMp4, with skip_self_referer set to true. It does not set
     * convertingWith.
     */
    static boolean convertWithFifthApi(Context context, Song song) throws IOException, JSONException, InterruptedException {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put(ResourceStrings.get(context, R.string.header_3_key_1), ResourceStrings.get(context, R.string.header_3_value_1));
        params.put(ResourceStrings.get(context, R.string.param_4_key_1), song.videoLink);
        params.put(ResourceStrings.get(context, R.string.param_3_key_2), ResourceStrings.get(context, R.string.video_format));
        String json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_audio_convert), params, headers);
        if (json != null) {
            JSONObject temp = new JSONObject(json);
            JSONObject data = temp.getJSONObject(ResourceStrings.get(context, R.string.param_3_resp_1)).getJSONObject(ResourceStrings.get(context, R.string.video_format));
            // The nested object keyed "137" is preferred, then "136"; when neither exists, the
            // video_format object itself is searched for the download URL key.
            if (data.has(String.valueOf(137)))
                data = data.getJSONObject(String.valueOf(137));
            else if (data.has(String.valueOf(136)))
                data = data.getJSONObject(String.valueOf(136));
            String dlink = data.getString(ResourceStrings.get(context, R.string.key_downloadUrl));
            params.clear();
            params.put(ResourceStrings.get(context, R.string.param_3_key_3), song.id);
            params.put(ResourceStrings.get(context, R.string.key_downloadUrl), dlink);
            json = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_download_mp3_with_progress), params, headers);
            if (json == null)
                return false;
            JSONObject response = new JSONObject(json);
            // Same polling as convertWithSecondApi but 2 s apart: 10 polls at first and 9 after
            // each changed response, so about 20 s of sleeping with no change.
            for (int retry = 10; retry > 0 && !response.get(ResourceStrings.get(context, R.string.status)).equals(ResourceStrings.get(context, R.string.downloadSuccess)); retry--) {
                Thread.sleep(2000);
                String json1 = HttpRequests.formRequest(ResourceStrings.get(context, R.string.end_points_4_download_mp3_with_progress), params, headers);
                if (json1 != null && !json1.equals(json)) {
                    response = new JSONObject(json1);
                    json = json1;
                    retry = 10;
                }
            }
            String response_dlink = response.getString(ResourceStrings.get(context, R.string.param_3_resp_2));
            if (isValidUrl(response_dlink)) {
                song.directLinkToMp4 = response_dlink;
                song.skip_self_referer = true;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Picks one video stream from the extractor and stores its link in directLinkToMp4. accept720p
     * is set only when the private-mode setting is on and privateOnly was passed, or the
     * shared-mode setting is on and sharedOnly was passed.
     */
    static boolean findVideoStreamLink(Context context, Song song, boolean privateOnly, boolean sharedOnly) throws InterruptedException, IOException, ExtractionException, JSONException {
        boolean accept720p = false;
        song.directLinkToMp4 = null;
        if ((Settings.isPrivateModeEnabled(context) && privateOnly) || (Settings.isSharedModeEnabled(context) && sharedOnly))
            accept720p = true;

        StreamExtractor extractor = StreamServices.getService(0).j(song.videoLink);
        extractor.b();
        Stream selectedStream = null;
        // Streams for which f() is true are skipped. The first remaining stream becomes the
        // default, and each later one whose e() equals mp4_360, or mp4_720 when accept720p is set,
        // replaces it, so the last match wins. Example: eligible streams X, then a 360 one, then a
        // 720 one select the 720 stream with accept720p and the 360 stream without it.
        for (VideoStream video : extractor.r()) {
            if (!video.f()) {
                if (selectedStream != null) {
                    if ((accept720p && video.e().equals(ResourceStrings.get(context, R.string.mp4_720))) || video.e().equals(ResourceStrings.get(context, R.string.mp4_360)))
                        selectedStream = video;
                } else {
                    selectedStream = video;
                }
            }
        }
        // The assignment inside the condition stores the link before it is checked, so the reset
        // below is what clears an unparseable link.
        if (selectedStream != null && isValidUrl(song.directLinkToMp4 = selectedStream.d())) {
            return true;
        }
        song.directLinkToMp4 = null;
        return false;
    }

    /**
     * Builds one URL from yt_mp3_index, yt_mp3_kind and reverseAndHash(song.id) and fetches it 15
     * times. The loop has no early exit, so all 15 fetches run and the result is whatever the last
     * iteration that set found decided.
     */
    static boolean resolveWithRetries(Context context, Song song, boolean privateOnly, boolean sharedOnly) throws InterruptedException, IOException, ExtractionException, JSONException {
        song.directLinkToMp4 = null;
        int maxRetries = 15;
        int reTry = 0;
        String reversedId = reverseAndHash(song.id);
        String url = String.format(ResourceStrings.get(context, R.string.yt_mp3_index), ResourceStrings.get(context, R.string.yt_mp3_kind), reversedId);

        boolean found = false;
        while (reTry < maxRetries) {
            reTry++;
            Response response = HttpRequests.fetchResponse(url);
            // A response without a body is skipped but still counts as one of the 15 tries.
            if (response.body() == null) {
                continue;
            }
            String headerValue = response.header(ResourceStrings.get(context, R.string.header_3_key_1));
            if (headerValue != null) {
                // The header named by header_3_key_1 decides the case. A value containing
                // awaitingData has its JSON body read and sleeps 1 s when the error field is the
                // string "false". A value containing yt_mp3_kind moves on to the size check, and
                // any other value sets found to false. A missing header changes nothing.
                if (headerValue.contains(ResourceStrings.get(context, R.string.awaitingData))) {
                    String json = response.body().string();
                    JSONObject temp = new JSONObject(json);
                    if (temp.has(ResourceStrings.get(context, R.string.task_status_error)) && temp.getString(ResourceStrings.get(context, R.string.task_status_error)).equals(String.valueOf(false).toLowerCase(Locale.ROOT)))
                        Thread.sleep(1000);
                } else if (headerValue.contains(ResourceStrings.get(context, R.string.yt_mp3_kind))) {
                    String length = response.header(ResourceStrings.get(context, R.string.content_length));
                    // Only bodies whose length header reports more than 5000 are checked further;
                    // a non-numeric length throws NumberFormatException out of the method.
                    if (length != null && Long.parseLong(length) > 5000) {
                        // compare against the known size of a reference file
                        response = HttpRequests.fetchResponse(String.format(ResourceStrings.get(context, R.string.yt_mp3_index), ResourceStrings.get(context, R.string.yt_mp3_kind), reverseAndHash(ResourceStrings.get(context, R.string.videoId_Test))));
                        length = response.header(ResourceStrings.get(context, R.string.content_length));
                        if (length != null) {
                            // The reference fetch, for the id in videoId_Test, must report exactly
                            // 19125338. Any other size sets found to false, and a match stores the
                            // song's URL.
                            if (Long.parseLong(length) != 19125338)
                                found = false;
                            else if (isValidUrl(url)) {
                                song.directLinkToMp4 = url;
                                found = true;
                            }
                        }
                        try {
                            if (response.body() != null)
                                response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    found = false;
            }
            try {
                if (response.body() != null)
                    response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    /**
     * Reverses the id and hex-encodes it. For "abc", the reversed "cba" has bytes 0x63 0x62 0x61,
     * so the formatted digits are 0000000000636261.
     */
    private static String reverseAndHash(String str) throws UnsupportedEncodingException {
        StringBuilder finalString = new StringBuilder(str);
        return toHexHash(finalString.reverse().toString());
    }

    /**
     * Only checks that java.net.URL can parse the string, which needs a known protocol. For
     * example, "not a url" has no protocol, throws MalformedURLException and yields false after
     * the stack trace is printed; null also yields false.
     */
    static boolean isValidUrl(String url) {
        if (url != null) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // hex-encodes the ASCII bytes of the string
    public static String toHexHash(String str) throws UnsupportedEncodingException {
        // BigInteger with signum 1 reads the bytes as an unsigned number, and %016x pads to at
        // least 16 digits, so strings over 8 characters give longer output. The charset name and
        // the format both start with AppConfig.stringPrefix.
        return String.format(AppConfig.stringPrefix + "%016x", new BigInteger(1, str.getBytes(AppConfig.stringPrefix + "ASCII")));
    }
}
