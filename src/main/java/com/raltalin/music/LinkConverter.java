/*
 * Turns the video link held in a ConversionState into a direct downloadable audio or video URL,
 * through several alternative routes: remote endpoints reached by form posts that reply in JSON,
 * stream lists from the NewPipe extractor, and a polled download endpoint keyed by a hex string
 * built from the reversed id. Each route returns true on success and writes its result into the
 * shared ConversionState: directLinkToMp3, directLinkToMp4 or directLinkToPreview, and in some
 * routes the referer fields and convertedAt. Callers set cs.videoLink, and cs.id for the endpoint
 * routes, before calling. Network calls and Thread.sleep block the calling thread, so polling
 * routes can hold it for many seconds.
 */
package com.raltalin.music;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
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

public class LinkConverter {

    /**
     * Two-step conversion. The first post sends the video link and a format value with cookies,
     * then reads an intermediate link from nested objects keyed by that format and by the same
     * format plus "128". The second post sends cs.id with that link. It succeeds only when the
     * status field equals the expected value and the returned link parses as a URL. A null reply
     * returns false, and a missing JSON key throws JSONException to the caller.
     */
    static boolean convertViaApiOne(Context context, ConversionState cs) throws IOException, JSONException {

        // Set before any request, so a caller that catches an exception can still tell which route
        // ran.
        cs.convertingWith = 0;

        Map<String, String> h = new HashMap<String, String>();
        Map<String, String> p = new HashMap<String, String>();
        h.put(ResourceStrings.getString(context, 2131952219), ResourceStrings.getString(context, 2131951902));
        p.put(ResourceStrings.getString(context, 2131952038), cs.videoLink);
        p.put(ResourceStrings.getString(context, 2131952137), ResourceStrings.getString(context, 2131951743));

        String response = HttpHelper.postFormWithCookies(ResourceStrings.getString(context, 2131951910), p, h);
        if (response==null) {
            return false;
        }

        JSONObject obj = new JSONObject(response);
        String megaDirectLink = obj.getJSONObject(ResourceStrings.getString(context, 2131951806)).getJSONObject(ResourceStrings.getString(context, 2131951743)).getJSONObject(ResourceStrings.getString(context, 2131951743) + "128").getString(ResourceStrings.getString(context, 2131952129));

        // The same parameter map is cleared and reused for the second post, while h keeps the same
        // header for both requests.
        p.clear();
        p.put(ResourceStrings.getString(context, 2131952402), cs.id);
        p.put(ResourceStrings.getString(context, 2131952129), megaDirectLink);
        String responseFinal = HttpHelper.postFormWithCookies(ResourceStrings.getString(context, 2131951718), p, h);
        if (responseFinal==null) {
            return false;
        }
        obj = new JSONObject(responseFinal);
        if (obj.getString(ResourceStrings.getString(context, 2131952508)).equals(ResourceStrings.getString(context, 2131952158))) {
            String directLink = obj.getString(ResourceStrings.getString(context, 2131952017));
            if (isValidUrl(directLink)) {
                cs.directLinkToMp3 = directLink;
                // The link is stored with the referer fields; convertViaApiFive sets
                // skip_self_referer to true instead.
                cs.skip_self_referer = false;
                cs.customReferer = ResourceStrings.getString(context, 2131951655);
                return true;
            }
        }
        return false;
    }

    /**
     * Works like convertViaApiOne, but without cookies and with an extra header. It checks a
     * top-level status before reading the intermediate link, then polls the second endpoint until
     * it reports ready. On success it also stamps convertedAt and uses a different fixed referer.
     */
    static boolean convertViaApiTwo(Context context, ConversionState cs) throws JSONException, IOException, InterruptedException {

        cs.convertingWith = 1;

        Map<String, String> h = new HashMap<String, String>();
        Map<String, String> p = new HashMap<String, String>();

        h.put(ResourceStrings.getString(context, 2131952219), ResourceStrings.getString(context, 2131951902));
        h.put(ResourceStrings.getString(context, 2131952424), ResourceStrings.getString(context, 2131952349));

        p.put(ResourceStrings.getString(context, 2131952425), cs.videoLink);
        p.put(ResourceStrings.getString(context, 2131952137), ResourceStrings.getString(context, 2131951743));

        String response = HttpHelper.postForm(ResourceStrings.getString(context, 2131952028), p, h);
        if (response==null) {
            return false;
        }

        JSONObject ans = new JSONObject(response);

        if (ans.getString(ResourceStrings.getString(context, 2131951922)).equals(ResourceStrings.getString(context, 2131952069))) {

            String megaDirectLink = ans.getJSONObject(ResourceStrings.getString(context, 2131951806)).getJSONObject(ResourceStrings.getString(context, 2131951743)).getJSONObject(ResourceStrings.getString(context, 2131951743).concat(String.valueOf(128))).getString(ResourceStrings.getString(context, 2131952129));

            // A fresh map is used here, so the first request's parameters do not carry into the
            // polled request.
            p = new HashMap<String, String>();
            p.put(ResourceStrings.getString(context, 2131952402), cs.id);
            p.put(ResourceStrings.getString(context, 2131952129), megaDirectLink);
            String responseFinal = HttpHelper.postForm(ResourceStrings.getString(context, 2131951666), p, h);
            if (responseFinal==null) {
                return false;
            }
            JSONObject obj = new JSONObject(responseFinal);

            // While the status is not the ready value, the loop sleeps 3 s and posts again. A
            // reply that differs from the last one resets the counter to 10, so the loop gives up
            // only after ten unchanged or null replies in a row (about 30 s of sleep). It keeps
            // waiting as long as replies keep changing.
            int counter = 10;
            while (counter > 0) {
                if (!obj.get(ResourceStrings.getString(context, 2131952508)).equals(ResourceStrings.getString(context, 2131952158))) {
                    Thread.sleep(3000);
                    String temp = HttpHelper.postForm(ResourceStrings.getString(context, 2131951666), p, h);
                    if (temp != null && !temp.equals(responseFinal)) {
                        counter = 10;
                        responseFinal = temp;
                        obj = new JSONObject(responseFinal);
                    }
                    counter--;
                } else {
                    break;
                }
            }

            // Read whether or not the loop ended on the ready status; if the key is absent,
            // getString throws JSONException.
            String directLink = obj.getString(ResourceStrings.getString(context, 2131952017));

            if (isValidUrl(directLink)) {
                cs.directLinkToMp3 = directLink;
                cs.skip_self_referer = false;
                cs.customReferer = ResourceStrings.getString(context, 2131952281);
                cs.convertedAt = System.currentTimeMillis();
                return true;
            }
        }

        return false;

    }

    /**
     * Three-request chain. A GET to a URL formatted with the video link gives a payload taken from
     * the first element of a nested array. The target URL comes from the reply when present,
     * otherwise from a fixed resource. Posting the payload there returns a CSRF token, and the
     * token is then posted to the extended URL and polled. On success it sets the mp3 link and
     * convertedAt but leaves the referer fields unchanged.
     */
    static boolean convertViaApiThree(Context context, ConversionState cs) throws IOException, JSONException, InterruptedException {
        cs.convertingWith = 2;

        Map<String, String> h;
        h = new HashMap<>();
        h.put(ResourceStrings.getString(context, 2131952391), ResourceStrings.getString(context, 2131952416));
        String sourceUrl = String.format(ResourceStrings.getString(context, 2131952213), cs.videoLink);

        String response = HttpHelper.getWithHeaders(sourceUrl, h);
        if (response==null) {
            return false;
        }

        JSONObject responseJSON = new JSONObject(response);

        // A true flag aborts. getBoolean throws JSONException if the key is missing or not
        // boolean.
        if (responseJSON.getBoolean(ResourceStrings.getString(context, 2131952384))) {
            return false;
        }

        // getJSONObject(0) throws JSONException when the array is empty.
        String postContent = responseJSON.getJSONObject(ResourceStrings.getString(context, 2131951862)).getJSONArray(ResourceStrings.getString(context, 2131952099)).getJSONObject(0).getString((ResourceStrings.getString(context, 2131951710)));

        String url;
        if (responseJSON.has(ResourceStrings.getString(context, 2131951710))) {
            url = responseJSON.getString(ResourceStrings.getString(context, 2131951710));
        } else {
            url = ResourceStrings.getString(context, 2131952214);
        }
        Map<String, String> p = new HashMap<>();
        p.put(ResourceStrings.getString(context, 2131952513), postContent);
        response = HttpHelper.postForm(url, p, h);
        if (response==null) {
            return false;
        }
        responseJSON = new JSONObject(response);
        String csrfToken = responseJSON.getString(ResourceStrings.getString(context, 2131952268));
        // The URL is extended only after the token request, so the token comes from the base URL
        // and polling goes to the extended one.
        url = url.concat(ResourceStrings.getString(context, 2131951968)).concat(ResourceStrings.getString(context, 2131952019));
        p.clear();
        p.put(ResourceStrings.getString(context, 2131952268), csrfToken);
        response = HttpHelper.postForm(url, p, h);
        if (response==null) {
            return false;
        }
        JSONObject finalJSON = new JSONObject(response);

        // Same counter rule as convertViaApiTwo: ten unchanged or null replies in a row, 3 s
        // apart, end the wait.
        int counter = 10;
        while (counter > 0) {
            if (!finalJSON.get(ResourceStrings.getString(context, 2131951922)).equals(ResourceStrings.getString(context, 2131951966))) {
                Thread.sleep(3000);
                String temp = HttpHelper.postForm(url, p, h);
                if (temp != null && !temp.equals(response)) {
                    counter = 10;
                    response = temp;
                    finalJSON = new JSONObject(response);
                }
                counter--;
            } else {
                break;
            }
        }

        String directLink = finalJSON.getString(ResourceStrings.getString(context, 2131952484));

        if (isValidUrl(directLink)) {
            cs.directLinkToMp3 = directLink;
            cs.convertedAt = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    static boolean convertViaApiFour(Context context, ConversionState cs) throws JSONException, IOException, InterruptedException {

        cs.convertingWith = 3;
        return false;

    }

    /**
     * Finds an audio stream URL with the NewPipe extractor. It calls se.b(), walks the list from
     * se.o(), and takes d() of the first stream whose lowercased c() text equals one resource
     * value, or either of two values when Globals.lyricsVisible is set. The same flag also picks
     * which service builds the extractor. In normal mode it clears directLinkToMp3 and records
     * route 4 first. In dummy mode it keeps the current mp3 link and writes the found URL to
     * directLinkToPreview only.
     */
    static boolean extractAudioStream(Context context, ConversionState cs, boolean isDummy) throws InterruptedException, ExtractionException, IOException {

        String audioLink = null, originalVideoLink;
        if (isDummy) {
            originalVideoLink = cs.directLinkToMp3;
        } else {
            originalVideoLink = null;
            cs.directLinkToMp3 = null;
            cs.convertingWith = 4;
        }

        StreamExtractor se;
        if (Globals.lyricsVisible) {
            se = NewPipeHelper.getService(ServiceList.b.i()).j(cs.videoLink);
        } else {
            se = NewPipeHelper.getService(0).j(cs.videoLink);
        }
        se.b();
        List<AudioStream> aStreams = se.o(); // get the audio
        for (Stream aStream : aStreams) {
            if (Globals.lyricsVisible) {
                if (aStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.getString(context, 2131951743)) || aStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.getString(context, 2131952337))) {
                    audioLink = aStream.d();
                    break;
                }
            } else {
                if (aStream.c().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.getString(context, 2131952337))) {
                    audioLink = aStream.d();
                    break;
                }
            }
        }

        // isValidUrl(null) is false, so no matching stream returns false; in dummy mode
        // directLinkToMp3 is then left as it was.
        if (isValidUrl(audioLink)) {
            cs.directLinkToMp3 = audioLink;
            if (isDummy) {
                cs.directLinkToPreview = audioLink;
                // Example: with directLinkToMp3 = X and found stream Y, the result is
                // directLinkToPreview = Y and directLinkToMp3 back to X.
                cs.directLinkToMp3 = originalVideoLink;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same endpoints and polling as convertViaApiTwo, but it requests a video format, waits 2 s
     * between polls, and stores the result in directLinkToMp4 with skip_self_referer set. It does
     * not record convertingWith.
     */
    static boolean convertViaApiFive(Context context, ConversionState cs) throws IOException, JSONException, InterruptedException {

        Map<String, String> h = new HashMap<String, String>();
        Map<String, String> p = new HashMap<String, String>();
        h.put(ResourceStrings.getString(context, 2131952219), ResourceStrings.getString(context, 2131951902));
        p.put(ResourceStrings.getString(context, 2131952425), cs.videoLink);
        p.put(ResourceStrings.getString(context, 2131952137), ResourceStrings.getString(context, 2131952031));

        String response = HttpHelper.postForm(ResourceStrings.getString(context, 2131952028), p, h);
        if (response==null) {
            return false;
        }

        JSONObject obj = new JSONObject(response).getJSONObject(ResourceStrings.getString(context, 2131951806)).getJSONObject(ResourceStrings.getString(context, 2131952031));

        // Prefers the "137" entry, then "136". If neither exists, obj stays the format object, and
        // the link is read from it directly or getString throws.
        if (obj.has(String.valueOf(137))) {
            obj = obj.getJSONObject(String.valueOf(137));
        } else if (obj.has(String.valueOf(136))) {
            obj = obj.getJSONObject(String.valueOf(136));
        }


        String megaDirectLink = obj.getString(ResourceStrings.getString(context, 2131952129));
        p.clear();
        p.put(ResourceStrings.getString(context, 2131952402), cs.id);
        p.put(ResourceStrings.getString(context, 2131952129), megaDirectLink);

        String responseFinal = HttpHelper.postForm(ResourceStrings.getString(context, 2131951666), p, h);
        if (responseFinal==null) {
            return false;
        }

        obj = new JSONObject(responseFinal);

        int counter = 10;
        while (counter > 0) {
            if (!obj.get(ResourceStrings.getString(context, 2131952508)).equals(ResourceStrings.getString(context, 2131952158))) {
                Thread.sleep(2000);
                String temp = HttpHelper.postForm(ResourceStrings.getString(context, 2131951666), p, h);
                if (temp != null && !temp.equals(responseFinal)) {
                    counter = 10;
                    responseFinal = temp;
                    obj = new JSONObject(responseFinal);
                }
                counter--;
            } else {
                break;
            }

        }

        String directLink = obj.getString(ResourceStrings.getString(context, 2131952017));

        if (isValidUrl(directLink)) {
            cs.directLinkToMp4 = directLink;
            cs.skip_self_referer = true;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Clears directLinkToMp4 first, so every false return leaves it null. It calls se.b(), then
     * scans se.r(), skipping streams whose f() is true. The first remaining stream is the default,
     * and any later one replaces it when e() equals the preferred resource value, or, for a
     * non-typical request, a second value. Because the loop never breaks, the last match wins: for
     * streams [A, B match, C match], C is chosen.
     */
    static boolean findVideoStream(Context context, ConversionState cs, boolean checkLinkAccessibility, boolean goShowyLibrary) throws InterruptedException, IOException, ExtractionException, JSONException {

        cs.directLinkToMp4 = null;

        boolean typicalVideo = true;

        // A request counts as non-typical when the thumbnails setting is on with
        // checkLinkAccessibility, or compact mode is on with goShowyLibrary.
        if (AppSettings.isShowThumbnails(context) && checkLinkAccessibility) {
            typicalVideo = false;
        } else if (AppSettings.isCompactModeEnabled(context) && goShowyLibrary) {
            typicalVideo = false;
        }

        StreamExtractor se;
        se = NewPipeHelper.getService(0).j(cs.videoLink);
        se.b();
        List<VideoStream> vStreams = se.r(); // get the video
        Stream currentlyMostProbableVideoStream = null;

        // take the first usable stream, then prefer the matching formats
        for (VideoStream vStream : vStreams) {
            if (!vStream.f()) {
                if (currentlyMostProbableVideoStream == null) {
                    currentlyMostProbableVideoStream = vStream;
                } else if ((!typicalVideo && vStream.e().equals(ResourceStrings.getString(context, 2131951948))) || vStream.e().equals(ResourceStrings.getString(context, 2131951887))) {
                    currentlyMostProbableVideoStream = vStream;
                }
            }
        }
        if (currentlyMostProbableVideoStream != null) {

            cs.directLinkToMp4 = currentlyMostProbableVideoStream.d();
            if (isValidUrl(cs.directLinkToMp4)) {
                return true;
            } else {
                cs.directLinkToMp4 = null;
                return false;
            }
        }
        cs.directLinkToMp4 = null;
        return false;
    }

    /**
     * Builds one URL from a format resource, a fixed resource and hashId(cs.id), then makes up to
     * 15 GET attempts that stop at the first success. Attempts are counted and never reset. Only
     * the JSON branch sleeps, for 1 s; the other branches retry at once.
     */
    static boolean pollMp4Link(Context context, ConversionState cs, boolean checkLinkAccessibility, boolean goShowyLibrary) throws InterruptedException, IOException, ExtractionException, JSONException {

        cs.directLinkToMp4 = null;

        String directLink;

        String hashedVideoId = hashId(cs.id);

        directLink = String.format(ResourceStrings.getString(context, 2131952001), ResourceStrings.getString(context, 2131952123), hashedVideoId);

        int counterLimit = 15;
        boolean success = false;

        int counter = 0;
        // The loop runs up to 15 tries and stops after the first success.
        while (counter < counterLimit && !success) {
            counter++;

            Response r = HttpHelper.getResponse(directLink);

            // When r.a() is null, the attempt is used up with no sleep and no close.
            if (r.a()!=null) {
                String conversionStatus;
                conversionStatus = r.i(ResourceStrings.getString(context, 2131952219));

                if (conversionStatus!=null) {
                    // A value containing the first marker means not ready yet: the reply is
                    // parsed, and the loop sleeps only when its field reads "false".
                    if (conversionStatus.contains(ResourceStrings.getString(context, 2131952270))) {
                        JSONObject responseJSON = new JSONObject(r.a().string());

                        if ((responseJSON.has(ResourceStrings.getString(context, 2131952384)) && responseJSON.getString(ResourceStrings.getString(context, 2131952384)).equals(String.valueOf(false).toLowerCase(Locale.ROOT)))) {
                            Thread.sleep(1000);
                        }
                    } else if (conversionStatus.contains(ResourceStrings.getString(context, 2131952123))) {
                        String contentLength;
                        contentLength = r.i(ResourceStrings.getString(context, 2131951913));
                        // Long.parseLong throws NumberFormatException on non-numeric text; a size
                        // of 5000 or less leaves success false and retries.
                        if (contentLength!=null && Long.parseLong(contentLength) > 5000) {
                            // request the same endpoint for a fixed reference id and check its size
                            try {
                                r.a().close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            r = HttpHelper.getResponse(String.format(ResourceStrings.getString(context, 2131952001), ResourceStrings.getString(context, 2131952123), hashId(ResourceStrings.getString(context, 2131951975))));
                            String newContentLength;
                            newContentLength = r.i(ResourceStrings.getString(context, 2131951913));
                            if (newContentLength!=null) {
                                // A reference file of another size refuses the link.
                                if (Long.parseLong(newContentLength) != 19125338) {
                                    success = false;
                                } else if (LinkConverter.isValidUrl(directLink)) {
                                    cs.directLinkToMp4 = directLink;
                                    success = true;
                                }
                            }
                            // r now refers to the reference-id response. The closing block below
                            // then closes that same response again. The first response was
                            // closed before the second request.
                            try {
                                if (r.a() != null) {
                                    r.a().close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        success = false;
                    }
                }
                try {
                    if (r.a() != null) {
                        r.a().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }// end while
        return success;
    }

    /**
     * Reverses the id and hex-encodes it; for example "abc" becomes "cba", and its hex digits
     * 636261 are zero-padded by %016x to 0000000000636261.
     */
    private static String hashId(String videoId) throws UnsupportedEncodingException {
        String strToHash = new StringBuilder(videoId).reverse().toString();
        return toHex(strToHash);
    }

    /**
     * Checks only that java.net.URL accepts the string, which needs a known protocol; it does not
     * test reachability. Null returns false, and a malformed string logs its stack trace and
     * returns false.
     */
    static boolean isValidUrl(String url) {
        if (url != null) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * BigInteger(1, bytes) reads the bytes as a positive number, so leading zero bytes drop out of
     * the digits. Results longer than 16 hex digits are not cut, and a charset name the platform
     * rejects throws UnsupportedEncodingException.
     */
    public static String toHex(String arg) throws UnsupportedEncodingException {
        return String.format(Globals.emptyText + "%016x", new BigInteger(1, arg.getBytes(Globals.emptyText + "ASCII")));
    }
}
