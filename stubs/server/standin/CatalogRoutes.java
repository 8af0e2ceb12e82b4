/*
 * Stand-in for the NewPipe services: catalog endpoints, read by the NewPipe Extractor stand-in (stubs/java/org/schabi/newpipe/extractor):
 * <pre>
 * GET /search?q=QUERY[&amp;page=N]      tracks whose title+channel hold every query word; PAGE_SIZE per page
 *                                   (a query holding a watch link BASE/watch?v=ID answers that track)
 * GET /playlist?list=NAME[&amp;page=N]  tracks of a named playlist of the catalog (404 if unknown)
 *     both reply {"page", "total", "items": [ITEM...], "nextPage": URL or null} (+ "query" / "name")
 * GET /stream?v=ID                  ITEM fields + "audio": [{"url","format"}],
 *                                   "video": [{"url","format","resolution","videoOnly"}], "related": [ITEM...] (404 if unknown)
 * GET|HEAD /file/NAME               a media file of the catalog, with Content-Length and Range (206 / 416)
 * ITEM = {"id","url","name","uploader","duration","views","uploaded","thumbnail"}
 * </pre>
 * URLs in replies start with the address the client used (Host header). An item's url is BASE/watch?v=ID.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CatalogRoutes {
    // more than the 10 cards past which the app's search tab asks for the next page
    static final int PAGE_SIZE = 12;

    private CatalogRoutes() {
    }

    static void install() {
        StandInServer.register("/search", CatalogRoutes::search);
        StandInServer.register("/playlist", CatalogRoutes::playlist);
        StandInServer.register("/stream", CatalogRoutes::stream);
        StandInServer.register("/file/", CatalogRoutes::file);
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String query = q.getOrDefault("q", "");
        Map<String, Object> reply = page(exchange, Catalog.get().search(query), q,
                "/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        reply.put("query", query);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String name = q.getOrDefault("list", "");
        List<Catalog.Track> tracks = Catalog.get().playlist(name);
        if (tracks == null) {
            StandInServer.sendJson(exchange, 404, StandInServer.error("no playlist " + name));
            return;
        }
        Map<String, Object> reply = page(exchange, tracks, q,
                "/playlist?list=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        reply.put("name", name);
        StandInServer.sendJson(exchange, 200, reply);
    }

    /** One page (1-based "page" parameter) of the tracks, with the URL of the next page if there is one. */
    private static Map<String, Object> page(HttpExchange exchange, List<Catalog.Track> tracks,
                                            Map<String, String> q, String pathAndQuery) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        String base = StandInServer.baseOf(exchange);
        List<Object> items = new ArrayList<>();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, tracks.size()); i++) {
            items.add(item(base, tracks.get(i)));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("page", page);
        reply.put("total", tracks.size());
        reply.put("items", items);
        reply.put("nextPage", from + PAGE_SIZE < tracks.size() ? base + pathAndQuery + "&page=" + (page + 1) : null);
        return reply;
    }

    private static Map<String, Object> item(String base, Catalog.Track track) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", track.id);
        item.put("url", base + "/watch?v=" + track.id);
        item.put("name", track.title);
        item.put("uploader", track.channel);
        item.put("duration", track.seconds);
        item.put("views", track.views);
        item.put("uploaded", track.uploaded);
        item.put("thumbnail", base + "/file/" + track.thumbnail);
        return item;
    }

    private static void stream(HttpExchange exchange) throws IOException {
        String id = StandInServer.query(exchange).getOrDefault("v", "");
        Catalog catalog = Catalog.get();
        Catalog.Track track = catalog.track(id);
        if (track == null) {
            StandInServer.sendJson(exchange, 404, StandInServer.error("no stream " + id));
            return;
        }
        String base = StandInServer.baseOf(exchange);
        Map<String, Object> reply = item(base, track);

        List<Object> audio = new ArrayList<>();
        for (String name : track.audio) {
            Map<String, Object> stream = new LinkedHashMap<>();
            stream.put("url", base + "/file/" + name);
            stream.put("format", suffix(name));
            audio.add(stream);
        }
        reply.put("audio", audio);

        List<Object> video = new ArrayList<>();
        if (track.video != null) {
            Map<String, Object> stream = new LinkedHashMap<>();
            stream.put("url", base + "/file/" + track.video);
            stream.put("format", suffix(track.video));
            stream.put("resolution", track.resolution);
            stream.put("videoOnly", false);
            video.add(stream);
        }
        reply.put("video", video);

        // the other tracks with an audio format of this one (the streams a player of this one can take), starting
        // with the one after this in the catalog, so that a chain of first related ones visits all of them
        List<Object> related = new ArrayList<>();
        List<Catalog.Track> tracks = catalog.tracks();
        int at = tracks.indexOf(track);
        for (int i = 1; i < tracks.size(); i++) {
            Catalog.Track other = tracks.get((at + i) % tracks.size());
            if (other.audio.stream().anyMatch(a -> track.audio.stream().anyMatch(b -> suffix(a).equals(suffix(b))))) {
                related.add(item(base, other));
            }
        }
        reply.put("related", related);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static String suffix(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static void file(HttpExchange exchange) throws IOException {
        file(exchange, exchange.getRequestURI().getPath().substring("/file/".length()));
    }

    /** Sends the catalog's media file NAME, with Content-Length and Range, as GET|HEAD /file/NAME does. */
    static void file(HttpExchange exchange, String name) throws IOException {
        File file = Catalog.get().file(name);
        if (file == null || !file.isFile()) {
            StandInServer.sendText(exchange, 404, "no file " + name);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (RuntimeException e) {
                start = -1;
            }
            if (start < 0 || start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StandInServer.sendText(exchange, 416, "bad range " + range);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[16384];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
            out.flush();
        }
    }

    private static String contentType(String name) {
        switch (suffix(name)) {
            case "m4a":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            case "mp4":
                return "video/mp4";
            case "png":
                return "image/png";
            case "jpg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }
}
