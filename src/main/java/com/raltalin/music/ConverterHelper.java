/*
 * Turns a MediaItem's videoLink into a direct MP3 or MP4 link using several engines. Each engine
 * is a static method that returns true only after it stores a link that java.net.URL accepts on
 * the item. The converter engines chain HTTP calls through HttpHelper, reading keys, URLs and
 * selectors from ResourceStrings by numeric id, and poll a status until it finishes or stops
 * changing. The NewPipe paths instead pick a stream from a StreamExtractor. The class has no
 * fields, so the item passed in is the only state the engines share.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class ConverterHelper {

    /**
     * Starts a task from a URL pattern filled with videoLink and reads its task id. It then polls
     * the status URL built from that id every 6 s until the progress field reads 1000, and stores
     * the link field in directLinkToMp3. Any null response returns false, and a missing JSON key
     * throws JSONException to the caller.
     */
    static boolean getLinkToMp3FromEngine0(Context context, MediaItem mediaItem) throws IOException, JSONException, InterruptedException {

        boolean result = false;
        // The poll budget is 6 before the first progress change and is reset to 10 after any
        // change. Because lastProgress starts at 0, a task reporting 0 on six polls in a row
        // returns false after about 36 s of sleeping.
        int stalledCount = 6;
        int lastProgress = 0;
        mediaItem.convertingWith = 0;

        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> body = new HashMap<String, String>();
        String apiUrl;
        String url;
        String content;

        apiUrl = String.format(ResourceStrings.get(context, 2131951628), mediaItem.videoLink);
        content = HttpHelper.getText(apiUrl);
        if (content == null)
            return result;
        JSONObject json = new JSONObject(content);
        String taskId = json.getString(ResourceStrings.get(context, 2131952321));

        // The status URL stays in apiUrl, so the loop below re-fetches the same address.
        apiUrl = String.format(ResourceStrings.get(context, 2131952567), taskId);
        content = HttpHelper.getText(url = apiUrl);
        if (content == null)
            return result;
        json = new JSONObject(content);

        // Poll until done; give up when the progress stops changing
        while (json.getInt(ResourceStrings.get(context, 2131952267)) != 1000) {
            Thread.sleep(6000);
            content = HttpHelper.getText(apiUrl);
            if (content == null)
                return result;
            json = new JSONObject(content);
            if (json.getInt(ResourceStrings.get(context, 2131952267)) == lastProgress)
                stalledCount--;
            else {
                lastProgress = json.getInt(ResourceStrings.get(context, 2131952267));
                stalledCount = 10;
            }
            if (stalledCount == 0)
                return result;
        }
        // This is reached only once progress is 1000, and the link is accepted only if
        // java.net.URL can parse it.
        url = json.getString(ResourceStrings.get(context, 2131952047));

        if (isValidUrl(url)) {
            mediaItem.directLinkToMp3 = url;
            result = true;
        }

        return result;
    }

    static boolean getLinkToMp3FromEngine1(Context context, MediaItem mediaItem) throws JSONException, IOException, InterruptedException {
        boolean result = false;
        mediaItem.convertingWith = 1;
        return result;
    }


    /**
     * Runs a multi-step session. Two pages supply tokens, and a form post with the video link
     * returns a video id and a list of entries. The entry whose numeric field is 128 supplies a
     * URL, which a second post turns into a converter id. That id is polled every 3 s until its
     * status string matches, and the finished page is then scraped for the link. One headers map
     * carries values across all calls, so each step relies on entries added before it.
     */
    static boolean getLinkToMp3FromEngine2(Context context, MediaItem mediaItem) throws IOException, JSONException, InterruptedException {
        boolean result = false;
        String url = null;
        int stalledCount = 6;
        int lastProgress = 0;
        int lastStage = 0;
        mediaItem.convertingWith = 2;
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> body = new HashMap<String, String>();
        String responseConverter;
        String tokenContent = null;
        String responseApi;

        responseConverter = HttpHelper.getWithHeaders(ResourceStrings.get(context, 2131951634), headers);
        if (responseConverter == null)
            return result;
        // Reads one attribute from the elements matched by a selector on the first page. Jsoup
        // gives an empty string rather than null when nothing matches.
        tokenContent = Jsoup.parse(responseConverter).select(ResourceStrings.get(context, 2131952534)).
                attr(ResourceStrings.get(context, 2131952487));

        responseConverter = HttpHelper.getWithHeaders(ResourceStrings.get(context, 2131951799), headers);
        if (responseConverter == null)
            return result;
        // The same selector and attribute are read from the second page. This token later replaces
        // the first one under the same header key.
        String convertServerMainToken = Jsoup.parse(responseConverter).select(ResourceStrings.get(context, 2131952534)).
                attr(ResourceStrings.get(context, 2131952487));

        headers.put(ResourceStrings.get(context, 2131952278),
                tokenContent);
        headers.put(ResourceStrings.get(context, 2131951894),
                ResourceStrings.get(context, 2131951999));
        body.put(ResourceStrings.get(context, 2131952519), mediaItem.videoLink);

        // videoLink is sent both inside the URL pattern and as a form field.
        String content = HttpHelper.postFormWithCookies(String.format(ResourceStrings.get(context, 2131951699),
                mediaItem.videoLink), body, headers);
        if (content == null)
            return result;
        JSONObject json = new JSONObject(content);
        String videoId = json.getString(ResourceStrings.get(context, 2131951763));
        // The video id fills both placeholders of the header pattern.
        headers.put(ResourceStrings.get(context, 2131951768),
                String.format(ResourceStrings.get(context, 2131951978), videoId, videoId));
        json = json.getJSONObject(ResourceStrings.get(context, 2131952238));
        JSONArray json2 = json.getJSONArray(ResourceStrings.get(context, 2131951819));
        // Every entry is scanned, so if several carry 128 the last one wins. If none does, url
        // stays null and is still posted below.
        for (int i=0; i < json2.length(); i++) {
            if (json2.getJSONObject(i).getInt(ResourceStrings.get(context, 2131952535)) == 128) {
                url = json2.getJSONObject(i).getString(ResourceStrings.get(context, 2131952339));
            }
        }

        // body is reused, so clearing it drops the video link field before the URL is sent.
        body.clear();
        body.put(ResourceStrings.get(context, 2131952339), url);
        headers.put(ResourceStrings.get(context, 2131952102),
                ResourceStrings.get(context, 2131951930));
        // Overwrites the value stored from the first token, since a HashMap keeps one value per
        // key.
        headers.put(ResourceStrings.get(context, 2131952278), convertServerMainToken);

        responseConverter = HttpHelper.postFormWithCookies(ResourceStrings.get(context, 2131951866), body, headers);
        if (responseConverter == null)
            return result;
        JSONObject jsonObject = new JSONObject(responseConverter);
        String converterVideoid = jsonObject.getString(ResourceStrings.get(context, 2131951722));
        body.clear();
        // This body is posted unchanged on every poll below.
        body.put(ResourceStrings.get(context, 2131951722), converterVideoid);
        body.put(ResourceStrings.get(context, 2131952157),
                ResourceStrings.get(context, 2131951752));
        responseApi = HttpHelper.postFormWithCookies(ResourceStrings.get(context, 2131951868),
                body, headers);
        if (responseApi == null)
            return result;
        jsonObject = new JSONObject(responseApi);

        // Poll until done; give up when both counters stop changing
        while (true) {
            // The status is checked before sleeping, so a response that is already finished skips
            // the wait.
            if (jsonObject.getString(ResourceStrings.get(context, 2131952312)).
                    equals(ResourceStrings.get(context, 2131952425)))
                break;
            Thread.sleep(3000);
            responseApi = HttpHelper.postFormWithCookies(ResourceStrings.get(context, 2131951868),
                    body, headers);
            if (responseApi == null)
                return result;
            jsonObject = new JSONObject(responseApi);
            // A poll counts as stalled only when both progress and stage equal the previous poll.
            // After any change the budget is 6, so six equal polls in a row, about 18 s, return
            // false. Because both counters start at 0, a task stuck at progress 0 and stage 0 also
            // stalls from the start.
            if (jsonObject.getInt(ResourceStrings.get(context, 2131952499)) == lastProgress &&
                    jsonObject.getInt(ResourceStrings.get(context, 2131951625)) == lastStage)
                stalledCount--;
            else {
                lastProgress = jsonObject.getInt(ResourceStrings.get(context, 2131952499));
                lastStage = jsonObject.getInt(ResourceStrings.get(context, 2131951625));
                stalledCount = 6;
            }
            if (stalledCount == 0)
                return result;
        }
        // The finished status carries a page URL. It is fetched with the accumulated headers, and
        // the link is read from an attribute of a selected element.
        content = HttpHelper.getWithHeaders(jsonObject.getString(ResourceStrings.get(context, 2131951618)),
                headers);
        if (content == null)
            return result;
        url = Jsoup.parse(content).select(ResourceStrings.get(context, 2131951849)).attr(ResourceStrings.get(context, 2131951919));

        if (isValidUrl(url)) {
            mediaItem.directLinkToMp3 = url;
            result = true;
            // Of these engines, only this one stamps convertedAt, in epoch milliseconds.
            mediaItem.convertedAt = System.currentTimeMillis();
        }

        return result;
    }

    static boolean getLinkToMp3FromEngine3(Context context, MediaItem mediaItem) throws JSONException, IOException, InterruptedException {
        boolean result = false;
        mediaItem.convertingWith = 3;

        return result;
    }

    /**
     * Posts the video link with a type field and descends two keys into the reply. It prefers the
     * object under key "137", then "136", and reads k from it. It then posts id and k to a second
     * endpoint, which is re-posted until a status field matches.
     */
    static boolean getLinkToMp4FromEngine3(Context context, MediaItem mediaItem) throws IOException, JSONException, InterruptedException {
        boolean result = false;
        String url;

        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> body = new HashMap<String, String>();
        headers.put(ResourceStrings.get(context, 2131952102), ResourceStrings.get(context, 2131951930));
        body.put(ResourceStrings.get(context, 2131952019), mediaItem.videoLink);
        body.put(ResourceStrings.get(context, 2131952017), ResourceStrings.get(context, 2131952450));
        String content = HttpHelper.postForm(ResourceStrings.get(context, 2131952405), body, headers);
        if (content == null)
            return result;
        JSONObject jsonObject = new JSONObject(content);
        jsonObject = jsonObject.getJSONObject(ResourceStrings.get(context, 2131952518)).
                getJSONObject(ResourceStrings.get(context, 2131952450));
        if (jsonObject.has("137"))
            jsonObject = jsonObject.getJSONObject("137");
        else if (jsonObject.has("136"))
            jsonObject = jsonObject.getJSONObject("136");
        // If neither key exists, k is read from the enclosing object, and a missing k throws
        // JSONException.
        String k = jsonObject.getString(ResourceStrings.get(context, 2131952387));
        Map<String, String> body1 = new HashMap<>();
        body1.put(ResourceStrings.get(context, 2131952497), mediaItem.id);
        body1.put(ResourceStrings.get(context, 2131952387), k);
        content = HttpHelper.postForm(ResourceStrings.get(context, 2131951639),
                body1,
                headers);
        if (content == null)
            return result;
        jsonObject = new JSONObject(content);
        // Retry counter is reset whenever the response changes
        for (int maxTries = 10; maxTries > 0 && !jsonObject.get(ResourceStrings.get(context, 2131951820))
                .equals(ResourceStrings.get(context, 2131951624)); maxTries--) {
            // Each try waits 2 s, and a null or identical reply uses up one try. Ten unchanged
            // replies end the loop after about 20 s, while replies that keep changing extend it
            // without limit.
            Thread.sleep(2000);
            String nextContent = HttpHelper.postForm(ResourceStrings.get(context, 2131951639),
                    body1,
                    headers);
            if (nextContent != null && !nextContent.equals(content)) {
                jsonObject = new JSONObject(nextContent);
                content = nextContent;
                maxTries = 10;
            }
        }
        // This is read even when the loop ended without the expected status, so a missing link
        // field throws JSONException.
        url = jsonObject.getString(ResourceStrings.get(context, 2131951748));
        if (isValidUrl(url)) {
            mediaItem.directLinkToMp4 = url;
            // Of these methods, only this one sets skip_self_referer on the item.
            mediaItem.skip_self_referer = true;
            result = true;
        }

        return result;

    }

    /**
     * Fetches the page from service 0 and considers only streams that are not video-only. The
     * first such stream is kept unless a later one has a preferred resolution. hqr is true when
     * the general HD option is on and this is the first attempt, or when the mobile-data HD option
     * is on and mobileData is set.
     */
    static boolean getLinkToMp4FromNewPipe(Context context, MediaItem mediaItem, boolean firstAttempt,
                                              boolean mobileData) throws InterruptedException, IOException, ExtractionException, JSONException {
        boolean result = false;
        // Cleared up front, so a failure or exception below leaves no stale link.
        mediaItem.directLinkToMp4 = null;
        boolean hqr = MusicApplication.getOptionHDGeneral(context) && firstAttempt
                || MusicApplication.getOptionHDMobileData(context) && mobileData;

        StreamExtractor streamExtractor;
        streamExtractor = HttpDownloader.getService(0).getStreamExtractor(mediaItem.videoLink);

        streamExtractor.fetchPage();
        VideoStream temp = null;

        for (VideoStream videoStream : streamExtractor.getVideoStreams()) {
            if (videoStream.isVideoOnly())
                continue;
            // Later matches replace earlier ones, so the last stream with a wanted resolution
            // wins. Example: for streams A, B and C where only C has the second resolution, temp
            // becomes A and then C. The first resolution counts only when hqr is true.
            if (temp == null ||
                    hqr && videoStream.getResolution().equals(ResourceStrings.get(context, 2131951816)) ||
                    videoStream.getResolution().equals(ResourceStrings.get(context, 2131952503)))
                temp = videoStream;
        }
        if (temp != null) {
            mediaItem.directLinkToMp4 = temp.getContent();
            if (isValidUrl(mediaItem.directLinkToMp4)) {
                result = true;
            } else
                mediaItem.directLinkToMp4 = null;
        } else
            mediaItem.directLinkToMp4 = null;

        return result;
    }

    /**
     * Reverses the string's characters and hex-encodes the result; for example, "abc" is encoded
     * as "cba".
     */
    private static String getReversedHex(String Str) throws UnsupportedEncodingException { return toHex(new StringBuilder(Str).reverse().toString());
    }

    /**
     * Requests a link built from the reversed-hex id up to 15 times. A reply of the first content
     * type is parsed as JSON, and if its flag field reads "false" the loop waits 1 s and retries.
     * A reply of the second type with a length header above 5000 is accepted only if a reference
     * link, built the same way from a resource string, reports a length of exactly 19125338.
     */
    static boolean getLinkToMp4FromNewPipeAlternative(Context context, MediaItem mediaItem,
                                                                   boolean firstAttempt,
                                                                   boolean mobileData) throws InterruptedException, IOException, ExtractionException, JSONException {
        boolean result = false;

        mediaItem.directLinkToMp4 = null;
        String reversedID = getReversedHex(mediaItem.id);

        String linkConstructed = String.format(ResourceStrings.get(context, 2131952284),
                ResourceStrings.get(context, 2131951701), reversedID);

        // Makes up to 15 requests and stops after the first success.
        for (int i = 0; i < 15 && !result; i++) {
            Response response = HttpHelper.getResponse(linkConstructed);
            if (response.body() != null) {
                String contentType = response.header(ResourceStrings.get(context, 2131952102));
                if (contentType != null) {
                    if (contentType.contains(ResourceStrings.get(context, 2131951736))) {
                        String responseBody = response.body().string();
                        JSONObject responseObject = new JSONObject(responseBody);
                        if (responseObject.has(ResourceStrings.get(context, 2131951776)) &&
                                responseObject.getString(ResourceStrings.get(context, 2131951776)).equals(String.valueOf(false).toLowerCase(Locale.ROOT)))
                            Thread.sleep(1000);
                    }
                    else if (contentType.contains(ResourceStrings.get(context, 2131951701))) {
                        String len_t = response.header(ResourceStrings.get(context, 2131951708));
                        // A missing length header, or a value of 5000 or less, leaves result
                        // false, and the loop repeats.
                        if (len_t != null && Long.parseLong(len_t) > 5000) {
                            try {
                                // The first response is closed here, before the variable is
                                // reassigned, because the tail block closes only the response it
                                // currently holds.
                                response.body().close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            response = HttpHelper.getResponse(String.format(ResourceStrings.get(context, 2131952284),
                                    ResourceStrings.get(context, 2131951701), getReversedHex(ResourceStrings.get(context, 2131952381))));
                            len_t = response.header(ResourceStrings.get(context, 2131951708));
                            if (len_t != null) {
                                // A reference video of another size refuses the link.
                                if (Long.parseLong(len_t) != 19125338)
                                    result = false;
                                else if (isValidUrl(linkConstructed)) {
                                    mediaItem.directLinkToMp4 = linkConstructed;
                                    result = true;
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
                        result = false;
                }
                // Closes whatever response now refers to. After a reference request, that is the
                // second response.
                try {
                    if (response.body() != null)
                        response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * In preview mode, the found link goes to directLinkToPreview and the existing directLinkToMp3
     * is restored. Otherwise it clears directLinkToMp3 and records engine 4. When
     * Globals.isLoading is set, it queries the SoundCloud service and accepts either of two
     * formats. Otherwise it queries service 0 and accepts only the second format.
     */
    static boolean getLinkToMp3FromEngine4(Context context, MediaItem mediaItem, boolean is_preview) throws InterruptedException, ExtractionException, IOException {
        boolean result = false;
        String url = null;
        String tempDirectLinkToMp3 = null;

        if (is_preview)
            tempDirectLinkToMp3 = mediaItem.directLinkToMp3;
        else {
            mediaItem.directLinkToMp3 = null;
            mediaItem.convertingWith = 4;
        }

        int serviceId;
        StreamExtractor streamExtractor;
        serviceId = 0;
        if (Globals.isLoading)
            serviceId = ServiceList.SoundCloud.getServiceId();
        streamExtractor = HttpDownloader.getService(serviceId).getStreamExtractor(mediaItem.videoLink);
        streamExtractor.fetchPage();
        // The first stream in extractor order that passes the format test is taken. If none
        // passes, url stays null and the method returns false.
        for (AudioStream stream : streamExtractor.getAudioStreams()) {
            if (Globals.isLoading && (stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131952100)) ||
                    stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131952200)))) {
                url = stream.getContent();
                break;
            }
            else if (!stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131952200)))
                continue;
            url = stream.getContent();
            break;
        }
        result = isValidUrl(url);
        if (result) {
            mediaItem.directLinkToMp3 = url;
            // In preview mode the saved value is put back, so the caller's MP3 link ends up
            // unchanged.
            if (is_preview) {
                mediaItem.directLinkToPreview = url;
                mediaItem.directLinkToMp3 = tempDirectLinkToMp3;
            }
        }

        return result;
    }

    /**
     * Accepts any string that java.net.URL can parse; this checks syntax and a known protocol but
     * makes no network call. Null returns false, and a parse failure prints its stack trace and
     * returns false.
     */
    static boolean isValidUrl(String urlStr) {
        boolean result = false;

        if (urlStr != null) {
            try {
                new URL(urlStr);
                result = true;
            }
            catch (MalformedURLException e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Encodes the string with the named charset and reads the bytes as one unsigned big-endian
     * number. It formats that number in hex by the pattern ending in %016x, which zero-pads to at
     * least 16 digits. For example, bytes 0x61 0x62 give the number 0x6162. An unknown charset
     * name throws UnsupportedEncodingException.
     */
    static public String toHex(String arg) throws UnsupportedEncodingException {
        return String.format(Globals.emptyString + "%016x", new BigInteger(1, arg.getBytes(Globals.emptyString + "ASCII")));
    }

}
