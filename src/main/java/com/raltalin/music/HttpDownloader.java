/*
 * Supplies the NewPipe extractor with its HTTP transport: execute turns each extractor Request
 * into an OkHttp call and wraps the result in an extractor Response. One shared instance lives in
 * a static field. create builds it from an optional OkHttp builder and refreshes the static user
 * agent. getService creates it lazily and registers it with NewPipe using the device locale before
 * looking up a service. configureTls prepares a builder's TLS settings before a client is built
 * from it. Each request carries a header holding userAgent, a cookie header when one is present,
 * then the extractor's own headers, which replace any earlier header of the same name.
 */
package com.raltalin.music;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.Localization;

public class HttpDownloader extends Downloader {
    /**
     * Read by execute for every request and reassigned from a string resource on each create call,
     * so it is null until create has run at least once.
     */
    public static String userAgent;
    /**
     * Shared instance returned by getInstance; each create call replaces it, while getService
     * fills it only while it is still null.
     */
    private static HttpDownloader instance;
    /**
     * Built once in the constructor; every execute call goes through this client.
     */
    private final OkHttpClient client;
    /**
     * Null at first, so no cookie header is added; execute sends it only when it is non-empty.
     */
    private String cookie;

    /**
     * Applies a 30-second read timeout to the caller's builder, replacing any read timeout set
     * there before, then builds the client.
     */
    private HttpDownloader(OkHttpClient.Builder builder) {
        this.client = builder
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Sets the builder to use TlsSocketFactory with the default X509 trust manager and the
     * connection specs below; only clients built from this builder afterwards get these settings.
     */
    static void configureTls(OkHttpClient.Builder builder) {
        TrustManagerFactory trustFactory;
        try {
            trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default trust store.
            trustFactory.init((KeyStore) null);

            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            // sslSocketFactory needs exactly one X509TrustManager; any other result throws
            // IllegalStateException out of this method, because the catch below does not cover it.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(Arrays.toString(trustManagers));
            }

            X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
            builder.sslSocketFactory(TlsSocketFactory.getInstance(), x509TrustManager);

            // Extend the modern TLS spec with two extra cipher suites, keeping cleartext as a fallback spec
            List<CipherSuite> cipherSuites = new ArrayList<>();
            cipherSuites.addAll(ConnectionSpec.MODERN_TLS.cipherSuites());
            cipherSuites.add(CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256);
            cipherSuites.add(CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384);

            // Starting from MODERN_TLS keeps its TLS versions and other settings, and only the
            // cipher suite list is replaced by the extended one.
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .cipherSuites(cipherSuites.toArray(new CipherSuite[0]))
                    .build();

            // CLEARTEXT in the list lets plain http URLs connect; without it OkHttp refuses them.
            final List<ConnectionSpec> connectionSpecs = Arrays.asList(cs, ConnectionSpec.CLEARTEXT);
            builder.connectionSpecs(connectionSpecs);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            // On any of these three checked exceptions the trace is printed and the builder keeps
            // only what was set before the failing step, e.g. no custom socket factory if the
            // trust store could not be loaded.
            e.printStackTrace();
        }
    }

    /**
     * @return the shared instance, or null before {@link #create} or {@link #getService} created one
     */
    public static HttpDownloader getInstance() {
        return instance;
    }

    /**
     * On first use, creates the shared instance from a fresh OkHttp builder and initialises
     * NewPipe before the lookup. If create was called earlier, instance is already set, so
     * NewPipe.init is not called here.
     */
    static StreamingService getService(int serviceId) throws ExtractionException {
        if (instance == null) {
            instance = create(null);
            NewPipe.init(HttpDownloader.getInstance(),
                    new Localization(
                            Locale.getDefault().getCountry(),
                            Locale.getDefault().getLanguage()
                    )
            );
        }

        return NewPipe.getService(serviceId);
    }

    /**
     * Replaces the shared instance on every call, so anyone holding the old reference keeps the
     * old client; a null builder is replaced by a plain OkHttpClient.Builder without configureTls
     * applied.
     */
    public static HttpDownloader create(@Nullable OkHttpClient.Builder builder) {
        // userAgent is set before the instance exists, so it is in place once create has returned.
        userAgent = ResourceStrings.getString(MusicApplication.getAppContext(), 2131952399);
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        instance = new HttpDownloader(builder);
        return instance;
    }


    @Override
    public Response execute(@NonNull Request request) throws IOException, ReCaptchaException {
        final String httpMethod = request.httpMethod();
        final String url = request.url();
        final Map<String, List<String>> headers = request.headers();
        final byte[] dataToSend = request.dataToSend();

        RequestBody requestBody = null;
        // With no data, requestBody stays null; otherwise the raw bytes are sent with a null media
        // type, so no Content-Type comes from the body.
        if (dataToSend != null) {
            requestBody = RequestBody.create(null, dataToSend);
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .method(httpMethod, requestBody).url(url)
                .addHeader(
                        ResourceStrings.getString(MusicApplication.getAppContext(), 2131952424),
                        userAgent
                );

        // TextUtils.isEmpty covers both null and an empty string, and neither adds a header.
        if (!TextUtils.isEmpty(cookie)) {
            requestBuilder.addHeader(
                    ResourceStrings.getString(MusicApplication.getAppContext(),
                            2131952228),
                    cookie
            );
        }

        // A list of several values first removes any header of that name, then adds each one, so
        // [a, b] yields two headers. A single value replaces through header(), and an empty list
        // adds nothing.
        for (Map.Entry<String, List<String>> pair : headers.entrySet()) {
            final String headerName = pair.getKey();
            final List<String> headerValueList = pair.getValue();

            if (headerValueList.size() > 1) {
                requestBuilder.removeHeader(headerName);
                for (String headerValue : headerValueList) {
                    requestBuilder.addHeader(headerName, headerValue);
                }
            } else if (headerValueList.size() == 1) {
                requestBuilder.header(headerName, headerValueList.get(0));
            }

        }

        okhttp3.Response response = client.newCall(
                requestBuilder.build()
        ).execute();

        // Too many requests is reported as a captcha challenge
        if (response.code() == 429) {
            // Closed before throwing so its connection is released; the body is never read in this
            // case.
            response.close();

            throw new ReCaptchaException(
                    Globals.emptyString, url
            );
        }

        final ResponseBody body = response.body();
        String responseBodyToReturn = null;

        if (body != null) {
            // string() reads the whole body into memory and closes it, so the returned Response
            // holds plain text, not an open stream.
            responseBodyToReturn = body.string();
        }

        // Taken from the response's request instead of the original url, so after OkHttp follows
        // redirects it holds the final address.
        final String latestUrl = response.request().url().toString();

        return new Response(response.code(), response.message(), response.headers().toMultimap(), responseBodyToReturn, latestUrl);

    }
}
