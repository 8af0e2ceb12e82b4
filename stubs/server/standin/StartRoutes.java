package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's own backend: the two checks the main screen runs when it starts (the paths are the values of the
 * app's address strings: base_url + hello, string_2131952431 + string_2131951742):
 * <pre>
 * POST /hello               startup check (SoloistsIntentGapChoiceIgor), form {data, url} (empty when the app cannot
 *                           encrypt it); replies {"request": mode, "nb_saved": saves} from the account (mode 0 = no
 *                           message; saves -1 = no limit and no ads), plus "free_trial_days" while a trial runs
 * POST /string_2131951742   approval check (MainActivity.checkapp), form {p = package name, l = language}; replies
 *                           {"a": "1"} for a package this server publishes, {"a": "0"} (ask again later) for others
 * </pre>
 * The startup check answers from the unpaid account: a save limit (so ads show), no trial, no message.
 * The message, refused words, latest version, move and withdrawals the backend publishes are added by BackendRoutes.
 */
final class StartRoutes {
    /** An account of the backend: the saves allowed (-1 = paid, no limit) and the days of trial left. */
    static final class Account {
        final int saves;
        final int trialDays;

        Account(int saves, int trialDays) {
            this.saves = saves;
            this.trialDays = trialDays;
        }
    }

    /** The account the startup check answers from: unpaid (10 saves, so ads show), no trial. */
    private static final Account UNPAID = new Account(10, 0);
    /** Packages this backend publishes (approved by the approval check). */
    private static final String[] PUBLISHED = {"com.raltalin.music"};

    private StartRoutes() {
    }

    static void install() {
        StandInServer.register("/hello", StartRoutes::startupCheck);
        StandInServer.register("/string_2131951742", StartRoutes::approvalCheck);
    }

    private static void startupCheck(HttpExchange exchange) throws IOException {
        Account account = UNPAID;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("request", 0);
        reply.put("nb_saved", account.saves);
        if (account.trialDays > 0) {
            reply.put("free_trial_days", account.trialDays);
        }
        BackendRoutes.addNotices(reply);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static void approvalCheck(HttpExchange exchange) throws IOException {
        String pkg = StandInServer.form(StandInServer.body(exchange)).getOrDefault("p", "");
        String approved = "0";
        for (String published : PUBLISHED) {
            if (published.equals(pkg)) {
                approved = "1";
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("a", approved);
        BackendRoutes.addWithdrawal(pkg, reply);
        StandInServer.sendJson(exchange, 200, reply);
    }
}
