/*
 * Provides static HTTP helpers over two shared OkHttp clients with 20-second connect, read and
 * write timeouts. The cookie client adds an in-memory cookie jar keyed by scheme and host, so
 * calls made through it share cookies for the life of the process. Every request gets fixed
 * headers from string resources before any caller headers. Text methods read the whole body and
 * return null when there is none, the status probes turn errors into false, and getResponse hands
 * the open response to the caller.
 */
package com.raltalin.music;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class HttpHelper {
    private static final OkHttpClient client;
    private static final OkHttpClient cookieClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpDownloader.configureTls(builder);
        client = builder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();

        HttpDownloader.configureTls(new OkHttpClient.Builder());
        HttpDownloader.configureTls(new OkHttpClient.Builder());
        cookieClient = builder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Keys are URLs rebuilt from scheme and host only, so every path and port on
                    // one host shares a single cookie list.
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    @NonNull
                    public List<Cookie> loadForRequest(@NonNull HttpUrl httpUrl) {
                        // The lookup key is built the same way as in saveFromResponse; a host with
                        // no saved cookies gets an empty list, never null.
                        List<Cookie> cookies = cookieStore.get(new HttpUrl.Builder().scheme(httpUrl.scheme()).host(httpUrl.host()).build());
                        return cookies != null ? cookies : new ArrayList<>();
                    }

                    @Override
                    public void saveFromResponse(@NonNull HttpUrl httpUrl, @NonNull List<Cookie> list) {
                        // put replaces the host's whole list, so cookies missing from the newest
                        // response are no longer sent.
                        cookieStore.put(new HttpUrl.Builder().scheme(httpUrl.scheme()).host(httpUrl.host()).build(), list);
                    }
                })
                .build();

    }

    public static String getText(String uri) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(uri)
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952032))
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952339), ResourceStrings.getString(MusicApplication.getAppContext(), 2131951885));
        // The status code is not checked, so an error page's body is returned like any other text.
        Response response = client.newCall(request.build()).execute();
        if (response.body() != null) {
            // string() reads the body fully and closes it, which releases the connection.
            return response.body().string();
        } else {
            return null;
        }
    }

    /**
     * The response is not closed here; the caller owns it and must close its body.
     */
    public static Response getResponse(String uri) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(uri)
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952032))
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952339), ResourceStrings.getString(MusicApplication.getAppContext(), 2131951885));
        return client.newCall(request.build()).execute();
    }

    /**
     * Caller headers are appended with addHeader, so a name that is already set gets a second
     * value instead of replacing the first; the request goes through the cookie client.
     */
    public static String getWithHeaders(String uri, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(uri)
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952349))
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952339), ResourceStrings.getString(MusicApplication.getAppContext(), 2131951885));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Response response = cookieClient.newCall(request.build()).execute();
        if (response.body() != null) {
            return response.body().string();
        } else {
            return null;
        }
    }

    /**
     * Only status 200 counts, so other 2xx codes give false; a null URL or any exception,
     * including a timeout, also gives false.
     */
    static Boolean isStatusOk(String url) {
        if (url == null) {
            return false;
        }
        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952032))
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952339), ResourceStrings.getString(MusicApplication.getAppContext(), 2131951885));
        try {
            Response resp = client.newCall(request.build()).execute();
            if (resp.body() != null) {
                int code = resp.code();
                // Closing the body releases the connection, since only the status code is needed.
                resp.body().close();
                return code == 200;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any status other than 404, including server errors, gives true, but a request that fails
     * without a response gives false.
     */
    static Boolean isNotNotFound(String url) {
        if (url == null) {
            return false;
        }
        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952032))
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952339), ResourceStrings.getString(MusicApplication.getAppContext(), 2131951885));
        try {
            Response resp = client.newCall(request.build()).execute();
            if (resp.body() != null) {
                int code = resp.code();
                resp.body().close();
                return code != 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null form sends an empty form body; the method name comes from a string resource.
     */
    public static String postForm(String uri, Map<String, String> form, Map<String, String> headers) throws IOException {
        FormBody.Builder fb = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                fb.add(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder()
                .url(uri)
                .method(ResourceStrings.getString(MusicApplication.getAppContext(), 2131951965), fb.build())
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952032));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any existing value, so callers can override the fixed header
                // set above.
                request.header(entry.getKey(), entry.getValue());
            }
        }
        Response response = client.newCall(request.build()).execute();
        if (response.body() != null) {
            return response.body().string();
        } else {
            return null;
        }
    }

    /**
     * Same as postForm but sent through the cookie client, with caller headers appended rather
     * than replacing existing values.
     */
    public static String postFormWithCookies(String uri, Map<String, String> form, Map<String, String> headers)
            throws IOException {
        FormBody.Builder fb = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                fb.add(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder()
                .url(uri)
                .method(ResourceStrings.getString(MusicApplication.getAppContext(), 2131951965), fb.build())
                .addHeader(ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424), ResourceStrings.getString(MusicApplication.getAppContext(), 2131952349));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Response response = cookieClient.newCall(request.build()).execute();
        if (response.body() != null) {
            return response.body().string();
        } else {
            return null;
        }
    }
}
