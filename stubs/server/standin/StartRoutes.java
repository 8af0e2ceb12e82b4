/*
 * Stand-in for the app's own backend: the two checks the main screen runs when it starts (the paths are the values of the
 * app's address strings: base_url + hello, string_2131952431 + string_2131951742):
 * <pre>
 * POST /hello               startup check (SoloistsIntentGapChoiceIgor), form {data, url} (empty when the app cannot
 *                           encrypt it); replies {"request": mode, "nb_saved": saves} from the account (mode 0 = no
 *                           message; saves -1 = no limit and no ads)
 * POST /string_2131951742   approval check (MainActivity.checkapp), form {p = package name, l = language}; replies
 *                           {"a": "1"} for a package this server publishes, {"a": "0"} (ask again later) for others
 * </pre>
 * The startup check answers from the unpaid account: a save limit (so ads show), no trial, no message.
 * The message, refused words, latest version, move and withdrawals the backend publishes are added by BackendRoutes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StartRoutes {
    /** Saves the unpaid account is allowed (-1 would be paid: no limit and no ads). */
    private static final int UNPAID_SAVES = 10;
    /** Packages this backend publishes (approved by the approval check). */
    private static final List<String> PUBLISHED = List.of("com.raltalin.music");

    private StartRoutes() {
    }

    static void install() {
        StandInServer.register("/hello", StartRoutes::startupCheck);
        StandInServer.register("/string_2131951742", StartRoutes::approvalCheck);
    }

    private static void startupCheck(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("request", 0);
        reply.put("nb_saved", UNPAID_SAVES);
        BackendRoutes.addNotices(reply);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static void approvalCheck(HttpExchange exchange) throws IOException {
        String pkg = StandInServer.form(StandInServer.body(exchange)).getOrDefault("p", "");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("a", PUBLISHED.contains(pkg) ? "1" : "0");
        BackendRoutes.addWithdrawal(pkg, reply);
        StandInServer.sendJson(exchange, 200, reply);
    }
}
