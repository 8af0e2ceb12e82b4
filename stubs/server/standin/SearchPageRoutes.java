/*
 * Stand-in for the search-suggestion host, the lyrics site and the debug track page that the search and
 * lyrics code of the app read (map/jobs-hosts.txt B3, B5, E1). Replies are built from the catalog:
 * <pre>
 * GET /suggest?q=TEXT    ["TEXT", [catalog titles holding TEXT (case-insensitive)]]
 * GET /lyrics?q=TEXT     HTML page of the catalog track whose title (lower case, non-word runs as one space)
 *                        occurs in TEXT and that has a lyrics file (stubs/server/lyrics/ID.txt, stanzas split by
 *                        blank lines): .artist (channel), .album (title), one div.lyrics per stanza with one p per
 *                        line; else 404 with an empty page
 * GET /tracks            HTML list of every catalog track: div.item holding a.title (href = first audio file),
 *                        span.duration (m:ss) and a.link (data_api = track id)
 * </pre>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SearchPageRoutes {
    private SearchPageRoutes() {
    }

    static void install() {
        StandInServer.register("/suggest", SearchPageRoutes::suggest);
        StandInServer.register("/lyrics", SearchPageRoutes::lyrics);
        StandInServer.register("/tracks", SearchPageRoutes::tracks);
    }

    private static void suggest(HttpExchange exchange) throws IOException {
        String query = StandInServer.query(exchange).getOrDefault("q", "");
        List<Object> titles = new ArrayList<>();
        for (Catalog.Track track : Catalog.get().tracks()) {
            if (track.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim())) {
                titles.add(track.title);
            }
        }
        StandInServer.sendJson(exchange, 200, Arrays.asList(query, titles));
    }

    private static void lyrics(HttpExchange exchange) throws IOException {
        String query = " " + words(StandInServer.query(exchange).getOrDefault("q", "")) + " ";
        for (Catalog.Track track : Catalog.get().tracks()) {
            File file = new File(Catalog.get().dir().getParentFile(), "lyrics/" + track.id + ".txt");
            if (query.contains(" " + words(track.title) + " ") && file.isFile()) {
                StringBuilder page = new StringBuilder("<html><body><span class=\"artist\">")
                        .append(escape(track.channel)).append("</span><span class=\"album\">")
                        .append(escape(track.title)).append("</span>");
                for (String stanza : Files.readString(file.toPath(), StandardCharsets.UTF_8).trim().split("\\n\\s*\\n")) {
                    page.append("<div class=\"lyrics\">");
                    for (String line : stanza.split("\\n")) {
                        page.append("<p>").append(escape(line.trim())).append("</p>");
                    }
                    page.append("</div>");
                }
                StandInServer.sendHtml(exchange, 200, page.append("</body></html>").toString());
                return;
            }
        }
        StandInServer.sendHtml(exchange, 404, "<html><body></body></html>");
    }

    private static void tracks(HttpExchange exchange) throws IOException {
        String base = StandInServer.baseOf(exchange);
        StringBuilder page = new StringBuilder("<html><body>");
        for (Catalog.Track track : Catalog.get().tracks()) {
            page.append("<div class=\"item\"><a class=\"title\" href=\"").append(base).append("/file/")
                    .append(escape(track.audio.get(0))).append("\">").append(escape(track.title)).append("</a>")
                    .append("<span class=\"duration\">").append(track.seconds / 60).append(':')
                    .append(String.format(Locale.ROOT, "%02d", track.seconds % 60)).append("</span>")
                    .append("<a class=\"link\" data_api=\"").append(escape(track.id)).append("\"></a></div>");
        }
        StandInServer.sendHtml(exchange, 200, page.append("</body></html>").toString());
    }

    /** Lower case, every run of non-word characters as one space (as the app normalises a title). */
    private static String words(String text) {
        return text.toLowerCase(Locale.ENGLISH).replaceAll("\\W+", " ").trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
