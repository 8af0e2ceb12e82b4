/*
 * Stand-in for the app's release host (UpdateChecker, AppUpdateDownloadWorker):
 * <pre>
 * GET /update/version   the version code of the published release, as plain text (404 while none is published)
 * GET /update/apk       the published APK file (404 while none is published)
 * </pre>
 * A release is published with {@link #publish(int, byte[])}. It is kept in the system properties, like the
 * server itself, so that every class loader of the test run sees the same release.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class UpdateRoutes {
    private static final String RELEASE = "standin.update.release";

    private UpdateRoutes() {
    }

    static void install() {
        StandInServer.register("/update/", UpdateRoutes::handle);
    }

    /** Publishes a release: its version code and its APK bytes. */
    public static void publish(int versionCode, byte[] apk) {
        System.getProperties().put(RELEASE, new Object[]{versionCode, apk});
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Object[] release = (Object[]) System.getProperties().get(RELEASE);
        String path = exchange.getRequestURI().getPath();
        if (release == null) {
            StandInServer.sendText(exchange, 404, "no release published");
        } else if (path.equals("/update/version")) {
            StandInServer.sendText(exchange, 200, String.valueOf(release[0]));
        } else if (path.equals("/update/apk")) {
            StandInServer.send(exchange, 200, "application/vnd.android.package-archive", (byte[]) release[1]);
        } else {
            StandInServer.sendText(exchange, 404, "no route for " + path);
        }
    }
}
