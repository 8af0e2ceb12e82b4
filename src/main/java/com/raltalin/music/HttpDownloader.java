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

/**
 * NewPipe Downloader backed by one shared OkHttpClient with a 30 second timeout.
 */
public class HttpDownloader extends Downloader {
    public static String userAgent;
    private static HttpDownloader instance;
    private final OkHttpClient client;
    private String cookie;

    private HttpDownloader(OkHttpClient.Builder builder) {
        this.client = builder
                .N(30, TimeUnit.SECONDS)
                .b();
    }

    static void configureTls(OkHttpClient.Builder builder) {
        TrustManagerFactory trustFactory;
        try {
            trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init((KeyStore) null);

            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            // Only a single X509 trust manager can be passed to the socket factory; anything else
            // stops configuration.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(Arrays.toString(trustManagers));
            }

            X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
            // Installs the custom TLS socket factory together with the platform default trust
            // manager.
            builder.d0(TlsSocketFactory.getInstance(), x509TrustManager);

            // Extend the modern TLS spec with two extra cipher suites, keeping cleartext as a fallback spec
            List<CipherSuite> cipherSuites = new ArrayList<>();
            cipherSuites.addAll(ConnectionSpec.i.d());
            cipherSuites.add(CipherSuite.B0);
            cipherSuites.add(CipherSuite.C0);

            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.i)
                    .c(cipherSuites.toArray(new CipherSuite[0]))
                    .a();

            // Specs are offered in this order, so the extended TLS spec is tried before the
            // fallback.
            final List<ConnectionSpec> connectionSpecs = Arrays.asList(cs, ConnectionSpec.k);
            builder.e(connectionSpecs);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            // On these errors the builder keeps whatever was set before the failure.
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
     * Lazily creates the shared downloader and initialises NewPipe with the device country and
     * language before the first service lookup.
     */
    static StreamingService getService(int serviceId) throws ExtractionException {
        if (instance == null) {
            instance = create(null);
            NewPipe.g(HttpDownloader.getInstance(),
                    new Localization(
                            Locale.getDefault().getCountry(),
                            Locale.getDefault().getLanguage()
                    )
            );
        }

        return NewPipe.f(serviceId);
    }

    /**
     * Each call replaces the shared instance and reloads the user agent; a null builder gets a
     * default one.
     */
    public static HttpDownloader create(@Nullable OkHttpClient.Builder builder) {
        userAgent = StringResolver.getString(Utils.getAppContext(), 2131952399);
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        instance = new HttpDownloader(builder);
        return instance;
    }


    @Override
    public Response a(@NonNull Request request) throws IOException, ReCaptchaException {
        final String httpMethod = request.d();
        final String url = request.f();
        final Map<String, List<String>> headers = request.c();
        final byte[] dataToSend = request.a();

        RequestBody requestBody = null;
        if (dataToSend != null) {
            // A body is attached only when the request carries data.
            requestBody = RequestBody.create(null, dataToSend);
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .h(httpMethod, requestBody).o(url)
                .a(
                        StringResolver.getString(Utils.getAppContext(), 2131952424),
                        userAgent
                );

        if (!TextUtils.isEmpty(cookie)) {
            requestBuilder.a(
                    StringResolver.getString(Utils.getAppContext(),
                            2131952228),
                    cookie
            );
        }

        for (Map.Entry<String, List<String>> pair : headers.entrySet()) {
            final String headerName = pair.getKey();
            final List<String> headerValueList = pair.getValue();

            // Several values replace any earlier header of that name and are then all added; one
            // value sets it; an empty list is skipped.
            if (headerValueList.size() > 1) {
                requestBuilder.j(headerName);
                for (String headerValue : headerValueList) {
                    requestBuilder.a(headerName, headerValue);
                }
            } else if (headerValueList.size() == 1) {
                requestBuilder.f(headerName, headerValueList.get(0));
            }

        }

        okhttp3.Response response = client.a(
                requestBuilder.b()
        ).execute();

        // Too many requests is reported as a captcha challenge
        if (response.f() == 429) {
            // The response is closed before throwing so its connection is released.
            response.close();

            throw new ReCaptchaException(
                    Constants.emptyText, url
            );
        }

        final ResponseBody body = response.a();
        String responseBodyToReturn = null;

        if (body != null) {
            // The body is read fully into memory as a string.
            responseBodyToReturn = body.string();
        }

        // Final URL after redirects, passed back to the extractor.
        final String latestUrl = response.v().j().toString();

        return new Response(response.f(), response.o(), response.m().f(), responseBodyToReturn, latestUrl);

    }
}
