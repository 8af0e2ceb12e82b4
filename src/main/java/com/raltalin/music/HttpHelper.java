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

/**
 * Shares two static clients. client has no cookie handling. cookieClient keeps cookies in memory,
 * for as long as the process lives.
 */
class HttpHelper {
    private static final OkHttpClient client;
    private static final OkHttpClient cookieClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpClientSetup.configureTls(builder);
        client = builder
                .d(20, TimeUnit.SECONDS)
                .N(20, TimeUnit.SECONDS)
                .e0(20, TimeUnit.SECONDS)
                .b();

        HttpClientSetup.configureTls(new OkHttpClient.Builder());
        HttpClientSetup.configureTls(new OkHttpClient.Builder());
        cookieClient = builder
                .d(20, TimeUnit.SECONDS)
                .N(20, TimeUnit.SECONDS)
                .e0(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Cookies are keyed by scheme and host only, so all paths on a host share one
                    // list. Each response replaces that list instead of merging into it. The
                    // HashMap has no synchronization.
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    @NonNull
                    public List<Cookie> loadForRequest(@NonNull HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(new HttpUrl.Builder().v(httpUrl.p()).l(httpUrl.h()).a());
                        // Returns an empty list rather than null when the host has no cookies.
                        return cookies != null ? cookies : new ArrayList<>();
                    }

                    @Override
                    public void saveFromResponse(@NonNull HttpUrl httpUrl, @NonNull List<Cookie> list) {
                        cookieStore.put(new HttpUrl.Builder().v(httpUrl.p()).l(httpUrl.h()).a(), list);
                    }
                })
                .b();

    }

    public static String getText(String uri) throws IOException {
        Request.Builder request = new Request.Builder()
                .o(uri)
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952032))
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952339), ResourceStrings.getString(AppUtils.getAppContext(), 2131951885));
        Response response = client.newCall(request.b()).execute();
        // Returns null when the response has no body. The body is read in full into a String. HTTP
        // error statuses are not checked, so an error page is returned as text.
        if (response.a() != null) {
            return response.a().string();
        } else {
            return null;
        }
    }

    public static Response getResponse(String uri) throws IOException {
        Request.Builder request = new Request.Builder()
                .o(uri)
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952032))
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952339), ResourceStrings.getString(AppUtils.getAppContext(), 2131951885));
        // The caller owns the returned Response and must close it.
        return client.newCall(request.b()).execute();
    }

    public static String getWithHeaders(String uri, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder()
                .o(uri)
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952349))
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952339), ResourceStrings.getString(AppUtils.getAppContext(), 2131951885));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Caller headers are added on top of the defaults, so a repeated name is sent
                // twice.
                request.a(entry.getKey(), entry.getValue());
            }
        }
        Response response = cookieClient.newCall(request.b()).execute();
        if (response.a() != null) {
            return response.a().string();
        } else {
            return null;
        }
    }

    /**
     * Only status 200 counts as OK. Redirect results and 2xx codes other than 200 return false. A
     * null URL or any exception also gives false.
     */
    static Boolean isStatusOk(String url) {
        if (url == null) {
            return false;
        }
        Request.Builder request = new Request.Builder()
                .o(url)
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952032))
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952339), ResourceStrings.getString(AppUtils.getAppContext(), 2131951885));
        try {
            Response resp = client.newCall(request.b()).execute();
            if (resp.a() != null) {
                int code = resp.f();
                resp.a().close();
                return code == 200;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any status except 404 counts as present, including server errors. Network failure and a null
     * URL still return false.
     */
    static Boolean isNotNotFound(String url) {
        if (url == null) {
            return false;
        }
        Request.Builder request = new Request.Builder()
                .o(url)
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952032))
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952339), ResourceStrings.getString(AppUtils.getAppContext(), 2131951885));
        try {
            Response resp = client.newCall(request.b()).execute();
            if (resp.a() != null) {
                int code = resp.f();
                resp.a().close();
                return code != 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String postForm(String uri, Map<String, String> form, Map<String, String> headers) throws IOException {
        FormBody.Builder fb = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                fb.a(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder()
                .o(uri)
                .method(ResourceStrings.getString(AppUtils.getAppContext(), 2131951965), fb.build())
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952032));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Here caller headers replace defaults with the same name, unlike getWithHeaders
                // and postFormWithCookies, which add them.
                request.f(entry.getKey(), entry.getValue());
            }
        }
        Response response = client.newCall(request.b()).execute();
        if (response.a() != null) {
            return response.a().string();
        } else {
            return null;
        }
    }

    public static String postFormWithCookies(String uri, Map<String, String> form, Map<String, String> headers)
            throws IOException {
        FormBody.Builder fb = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                fb.a(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder()
                .o(uri)
                .method(ResourceStrings.getString(AppUtils.getAppContext(), 2131951965), fb.build())
                .a(ResourceStrings.getString(AppUtils.getAppContext(), 2131952424), ResourceStrings.getString(AppUtils.getAppContext(), 2131952349));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.a(entry.getKey(), entry.getValue());
            }
        }
        Response response = cookieClient.newCall(request.b()).execute();
        if (response.a() != null) {
            return response.a().string();
        } else {
            return null;
        }
    }
}
