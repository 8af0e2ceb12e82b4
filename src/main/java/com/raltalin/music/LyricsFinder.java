/*
 * Finds lyrics for a search term in the background and reports the result to a listener on the
 * main thread. requestLyrics posts onLoadingStarted, then runs searchLyrics on a single static
 * executor. searchLyrics gets a song URL from AppUtils.findSongUrl and passes it to scrapeLyrics.
 * scrapeLyrics loads the page in a WebView on the main thread and blocks the worker until the
 * page's HTML arrives through a JavaScript interface or a timeout passes. It then parses the HTML
 * with Jsoup into a lyrics-and-title pair, and deliverResult decides between found and not found.
 */
package com.raltalin.music;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.text.HtmlCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LyricsFinder {

    /**
     * Each callback is posted through mainHandler, so listeners run on the main thread.
     */
    interface LyricsFinderAsyncListener {
        void onLoadingStarted();
        void onLyricsFound(String lyrics, String searchedTerm);
        void onLyricsNotFound();
    }

    private final LyricsFinderAsyncListener listener;
    private final Handler mainHandler;
    /**
     * The executor is static and has one thread, so requests from all instances run one at a time
     * in the order they were made.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Upper bound, in milliseconds, on how long the worker waits for the page HTML before giving
     * up.
     */
    private static final long LYRICS_PAGE_TIMEOUT_MS = 30000;

    LyricsFinder(LyricsFinderAsyncListener listener) {
        this.listener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Any exception from finding the URL or scraping becomes null, which deliverResult reports as
     * not found.
     */
    private String[] searchLyrics(String searchedSong, Activity activity) {
        try {
            String relatedMusicURL = AppUtils.findSongUrl(searchedSong, false, true);
            return scrapeLyrics(relatedMusicURL, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Loads the page in a WebView on the main thread and blocks until its HTML is handed back or
    // LYRICS_PAGE_TIMEOUT_MS passes
    private String[] scrapeLyrics(String url, Activity activity) {
        try {
            // The request URL is the song URL, AppState.querySeparator and a resource suffix,
            // joined in that order.
            String lyricsUrl = url + AppState.querySeparator +
                    StringResources
                            .getResourceString(AppUtils.getAppContext(),
                                    R.string.KandyanDifferencesSamoaTracks);

            final String[] htmlContent = new String[1];
            // The worker thread waits on lock until processHTML has stored the page HTML and
            // called notify, or until the timeout passes.
            final Object lock = new Object();
            final WebView[] webViewHolder = new WebView[1];

            Handler handler = new Handler(Looper.getMainLooper());
            // WebView must be created and used on the main thread, so setup is posted there while
            // the calling worker thread waits below; calling scrapeLyrics on the main thread would
            // block this post until the timeout ran out.
            handler.post(() -> {
                WebView webView = new WebView(activity);
                webViewHolder[0] = webView;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // 500 ms after the page finishes, a second URL from resources is loaded
                        // into the same view.
                        handler.postDelayed(() -> {
                            if (view != null)
                                view.loadUrl(
                                        StringResources
                                                .getResourceString(AppUtils.getAppContext(),
                                                        R.string.AbuseSometimesAntonin));
                        }, 500);
                    }
                });

                // JavaScript interface methods run on a WebView background thread rather than the
                // main thread, so the result is passed through the lock, and the destroy is posted
                // back to the main thread 3 s later.
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void processHTML(String html) {
                        synchronized (lock) {
                            htmlContent[0] = html;
                            lock.notify();
                        }
                        handler.postDelayed(webView::destroy, 3000);
                    }
                }, StringResources.getResourceString(AppUtils.getAppContext(),
                        R.string.PrintworldAvailableBeats));

                webView.loadUrl(
                        StringResources
                                .getResourceString(AppUtils.getAppContext(),
                                        R.string.SensePhilosophicalCreatesTomeByproduct) + lyricsUrl);
            });

            synchronized (lock) {
                long deadline = System.currentTimeMillis() + LYRICS_PAGE_TIMEOUT_MS;
                long remaining;
                // The loop guards against spurious wakeups and recomputes the remaining time: a
                // wakeup at 12 s with no HTML waits up to 18 s more.
                while (htmlContent[0] == null
                        && (remaining = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        lock.wait(remaining);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // On timeout the WebView is destroyed on the main thread; the holder is still null if
            // the setup post has not run yet.
            if (htmlContent[0] == null) {
                handler.post(() -> {
                    if (webViewHolder[0] != null)
                        webViewHolder[0].destroy();
                });
            }

            if (htmlContent[0] != null) {
                Element document = Jsoup.parse(htmlContent[0]);

                StringBuilder lyrics = new StringBuilder();

                // Each element's text is followed by a <br> tag, which fromHtml turns into a line
                // break.
                String brTag = new String(new char[]{'<', 'b', 'r', '>'});
                // The resource string is handed to the parsed document, and each element returned
                // contributes one piece of the lyrics.
                Elements lyricElements = document.M0(
                        StringResources
                                .getResourceString(
                                        (AppUtils.getAppContext()),
                                                R.string.HymnDoimpMachesTitle));

                for (int i = 0; i < lyricElements.size(); i++) {
                    lyrics.append(lyricElements.get(i).y0()).append(brTag);
                }

                // The title joins two values read from the document through two resource strings,
                // with AppState.titleSeparator between them.
                String title =
                        document.M0(
                                StringResources.getResourceString(AppUtils.getAppContext(),
                                        R.string.LyricSetOriginsBackJuslin))
                                        .q().R0() + AppState.titleSeparator +
                                  document.M0(
                                          StringResources.getResourceString(
                                                  AppUtils.getAppContext(),
                                                  R.string.TensionDoublereedUniquelyThemselves))
                                          .q().R0();

                // Index 0 holds the lyrics as plain text and index 1 the title; deliverResult
                // reads them in that order.
                return new String[]{
                        HtmlCompat
                                .fromHtml(lyrics.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                .toString(),
                        title
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void deliverResult(String[] result) {
        // Lyrics that are empty, or only whitespace once titleSeparator is replaced by
        // separatorReplacement, count as not found even though a result array exists.
        if (result != null && (result.length != 2 || result[0]
                .replace(AppState.titleSeparator, AppState.separatorReplacement)
                .trim().length() != 0)) {
            listener.onLyricsFound(result[0], result[1]);
        } else {
            listener.onLyricsNotFound();
        }
    }

    void requestLyrics(final String searchedSong, final Activity activity) {
        // Posted before any other callback, so listeners see loading start before found or not
        // found.
        mainHandler.post(listener::onLoadingStarted);

        // Without an Activity no WebView can be made, so not found is reported without queuing any
        // work.
        if (activity == null) {
            mainHandler.post(listener::onLyricsNotFound);
            return;
        }

        // The result is handed back to the main thread before deliverResult calls the listener.
        executor.execute(() -> {
            String[] result = searchLyrics(searchedSong, activity);
            mainHandler.post(() -> deliverResult(result));
        });
    }
}
