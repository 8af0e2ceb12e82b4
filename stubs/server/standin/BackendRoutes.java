/*
 * Stand-in for the app's own backend: the forms and the ping (InfoRequestTask, ServerStatusChecker), and the notices its two
 * start checks (StartRoutes) carry. Field names are the values of the app's string resources (ConverterRoutes.K/V).
 * <pre>
 * GET  /update_check_url    reachability ping (ServerStatusChecker): 200 and the number of forms kept
 * POST /string_2131952202   feedback, request-a-song and low-rating form (InfoRequestTask), form {K(2131952413): type
 *                           1..3, K(2131951649): text, K(2131951912): subject, K(2131952435): language, K(2131951934):
 *                           package, K(2131952304): version}; a form with a known type and a text is kept and answered
 *                           with the thanks text the app compares with (K(2131951934)), any other with what it lacks (400)
 * </pre>
 * What the backend publishes is set by tests: a message (startup reply mode 1 with V(msgid), V(message_title), ...),
 * the words whose downloads it refuses (startup reply V(w), joined by V(separator)), the latest version (startup reply
 * K(2131952304) with the release links), a move to another package (startup reply mode 2, whose APK UpdateRoutes serves)
 * and the packages it withdrew (approval reply "a": "-1" with the notice the app shows). It is kept in the system properties, like the server,
 * so that every class loader of the test run sees the same data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendRoutes {
    private static final String DATA = "standin.backend";
    private static final List<String> TYPES = List.of("1", "2", "3");

    private BackendRoutes() {
    }

    static void install() {
        StandInServer.register("/update_check_url", BackendRoutes::ping);
        StandInServer.register("/string_2131952202", BackendRoutes::form);
    }

    /** Publishes a message: the startup reply asks the app to show it, with a link to open, later and never again. */
    public static void publishMessage(int id, String title, String text, String url) {
        data().put("message", new Object[]{id, title, text, url});
    }

    /** Refuses the downloads of titles that contain one of these words. */
    public static void refuseDownloadsOf(String... words) {
        data().put("words", List.of(words));
    }

    /** Publishes the latest version code of the app: the startup reply tells it, with the link to the release. */
    public static void publishLatestVersion(int versionCode) {
        data().put("latest", versionCode);
    }

    /** Moves the app to another package: the startup reply asks it to download that package's APK and install it. */
    public static void publishMove(String pkg, int versionCode, String title, String message) {
        data().put("move", new Object[]{pkg, versionCode, title, message});
    }

    /** Withdraws a package: its approval check answers "a": "-1" with this notice and a link to the replacement. */
    public static void withdraw(String pkg, String title, String message, String url) {
        data().put("withdrawn:" + pkg, new String[]{title, message, url});
    }

    /** Forgets the message, the words, the latest version, the move, the withdrawals and the forms kept. */
    public static void reset() {
        data().clear();
    }

    /** Adds the published message, the refused words, the latest version and the move to a startup reply. */
    static void addNotices(Map<String, Object> reply) {
        Object[] message = (Object[]) data().get("message");
        if (message != null) {
            reply.put(ConverterRoutes.V("request"), 1);
            reply.put(ConverterRoutes.V("msgid"), message[0]);
            reply.put(ConverterRoutes.V("message_title"), message[1]);
            reply.put(ConverterRoutes.V("message_text"), message[2]);
            reply.put(ConverterRoutes.V("url"), message[3]);
            reply.put(ConverterRoutes.V("ok"), "Open");
            reply.put(ConverterRoutes.V("later"), "Later");
            reply.put(ConverterRoutes.V("never_show_again"), "Never show again");
        }
        @SuppressWarnings("unchecked") List<String> words = (List<String>) data().get("words");
        if (words != null) {
            reply.put(ConverterRoutes.V("w"), String.join(ConverterRoutes.V("separator"), words));
        }
        Object latest = data().get("latest");
        if (latest != null) {
            reply.put(ConverterRoutes.K(2131952304), latest);
            reply.put(ConverterRoutes.V("url"), StandInServer.base() + "/update/apk");
            reply.put(ConverterRoutes.V("success"), true);
            reply.put(ConverterRoutes.V("success_url"), StandInServer.base() + "/update/version");
        }
        Object[] move = (Object[]) data().get("move");
        if (move != null) {
            reply.put(ConverterRoutes.V("request"), 2);
            reply.put(ConverterRoutes.V("package_name"), move[0]);
            reply.put(ConverterRoutes.K(2131951664), move[0]);
            reply.put(ConverterRoutes.K(2131952270), move[1]);
            reply.put(ConverterRoutes.K(2131951992), move[2]);
            reply.put(ConverterRoutes.K(2131951686), move[3]);
            reply.put(ConverterRoutes.K(2131952362), false);
        }
    }

    /** Turns an approval reply into the withdrawal of pkg, if it was withdrawn. */
    static void addWithdrawal(String pkg, Map<String, Object> reply) {
        String[] notice = (String[]) data().get("withdrawn:" + pkg);
        if (notice != null) {
            reply.put("a", "-1");
            reply.put(ConverterRoutes.K(2131951992), notice[0]);
            reply.put(ConverterRoutes.K(2131951686), notice[1]);
            reply.put(ConverterRoutes.K(2131952255), notice[2]);
            reply.put(ConverterRoutes.K(2131952530), "Quit");
            reply.put(ConverterRoutes.K(2131952251), "Open");
        }
    }

    private static void ping(HttpExchange exchange) throws IOException {
        StandInServer.sendText(exchange, 200, String.valueOf(data().getOrDefault("forms", 0)));
    }

    private static void form(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String type = form.get(ConverterRoutes.K(2131952413));
        String text = form.get(ConverterRoutes.K(2131951649));
        if (!TYPES.contains(type)) {
            StandInServer.sendText(exchange, 400, "unknown type " + type);
        } else if (text == null || text.trim().isEmpty()) {
            StandInServer.sendText(exchange, 400, "no text");
        } else {
            data().merge("forms", 1, (a, b) -> (Integer) a + (Integer) b);
            StandInServer.sendText(exchange, 200, ConverterRoutes.K(2131951934));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data() {
        synchronized (System.getProperties()) {
            return (Map<String, Object>) System.getProperties().computeIfAbsent(DATA, k -> new ConcurrentHashMap<String, Object>());
        }
    }
}
