/*
 * Stand-in for the converter sites, the tag lookup and the cover art the download job talks to
 * (ConverterHelper, TrackInfo, TrackDownloader). Request and reply fields are named by the app's own
 * string resources, read from src/main/res/values/strings.xml: K(id) is the value of string_ID, so the
 * server uses whatever names the app uses. A conversion runs in real time: it is done once the track's
 * duration has passed since it was started, and then links the track's file of the catalog.
 * <pre>
 * converter 0  GET  /convert0/start?url=LINK             -> {K(2131952321): TASK}
 *              GET  /convert0/status?id=TASK             -> {K(2131952267): progress 0..1000, K(2131952047): file URL once 1000}
 * converter 2  GET  /convert2/site, /convert2/worker     -> HTML, the page's token in &lt;input id="token" value=TOKEN&gt;
 *              POST /convert2/site/analyze?url=LINK      header K(2131952278): site token -> {K(2131951763): ID,
 *                   K(2131952238): {K(2131951819): [{K(2131952535): kbit/s, K(2131952339): SOURCE}...]}}
 *              POST /convert2/worker/convert             form {K(2131952339): SOURCE}, header K(2131952278): worker token -> {K(2131951722): JOB}
 *              POST /convert2/worker/status              form {K(2131951722): JOB} -> {K(2131952312): state (K(2131952425) when done),
 *                   K(2131952499): percent, K(2131951625): stage, K(2131951618): result page URL}
 *              GET  /convert2/worker/result?job=JOB      -> HTML, the file URL in &lt;a id="download" href=URL&gt;
 * video 3      POST /convert3/video                      form {K(2131952019): LINK} -> {K(2131952518): {K(2131952450): {K(2131952387): JOB}}}
 *              POST /convert3/video/status               form {K(2131952387): JOB} -> {K(2131951820): state (K(2131951624) when done),
 *                   "progress": percent, K(2131951748): video file URL once done}
 * tags         GET  /tags?q=QUERY                        -> {json_total: N, json_data: [{json_artist, json_title, json_album, json_cover}...]}
 * cover        GET  /cover/ID[/SIZE]                     -> the track's thumbnail of the catalog, scaled to SIZE pixels
 *                                                          (the number SIZE starts with) when one is asked
 * last MP4     GET  /mp4/K(2131951701)HEX                 -> the video file of the track whose id, reversed and hex-encoded
 *                                                          as the app does, is HEX; Content-Type and Content-Length first;
 *                                                          for the app's reference id K(2131952381), its reference video:
 *                                                          19125338 bytes, the size the app knows it by (another with the
 *                                                          system property "standin.reference.length")
 * </pre>
 * Unknown tracks, tasks and tokens get 404 / 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ConverterRoutes {
    /** Bitrates (kbit/s) the converter-2 site offers for every track. */
    private static final int[] OFFERED_KBPS = {64, 128, 192};

    /** task or job id -> {track id, start time in ms, kind ("audio" or "video")}. */
    private static final Map<String, Object[]> jobs = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static Map<String, String> strings;

    private ConverterRoutes() {
    }

    static void install() {
        StandInServer.register("/convert0/", ConverterRoutes::convert0);
        StandInServer.register("/convert2/", ConverterRoutes::convert2);
        StandInServer.register("/convert3/", ConverterRoutes::convert3);
        StandInServer.register("/tags", ConverterRoutes::tags);
        StandInServer.register("/cover/", ConverterRoutes::cover);
        StandInServer.register("/mp4/", ConverterRoutes::mp4);
    }

    private static void convert0(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(exchange);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (path.equals("/convert0/start")) {
            Catalog.Track track = trackOf(q.get("url"));
            if (track == null) {
                StandInServer.sendJson(exchange, 404, StandInServer.error("no video " + q.get("url")));
                return;
            }
            reply.put(K(2131952321), start(track, "audio"));
        } else if (path.equals("/convert0/status") && jobs.containsKey(q.get("id"))) {
            int progress = progress(q.get("id"), 1000);
            reply.put(K(2131952267), progress);
            if (progress == 1000) {
                reply.put(K(2131952047), fileUrl(exchange, q.get("id")));
            }
        } else {
            StandInServer.sendJson(exchange, 404, StandInServer.error("no task " + q.get("id")));
            return;
        }
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static void convert2(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = StandInServer.baseOf(exchange);
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String token = exchange.getRequestHeaders().getFirst(K(2131952278));
        if (path.equals("/convert2/site") || path.equals("/convert2/worker")) {
            String issued = path + "#" + UUID.randomUUID();
            tokens.add(issued);
            html(exchange, "<input id=\"token\" type=\"hidden\" value=\"" + issued + "\">");
        } else if (path.equals("/convert2/site/analyze")) {
            Catalog.Track track = trackOf(form.get(K(2131952519)));
            if (!issuedBy("/convert2/site", token)) {
                StandInServer.sendJson(exchange, 403, StandInServer.error("bad token"));
            } else if (track == null) {
                StandInServer.sendJson(exchange, 404, StandInServer.error("no video " + form.get(K(2131952519))));
            } else {
                List<Object> formats = new ArrayList<>();
                for (int kbps : OFFERED_KBPS) {
                    Map<String, Object> format = new LinkedHashMap<>();
                    format.put(K(2131952535), kbps);
                    format.put(K(2131952339), base + "/convert2/source?v=" + track.id + "&kbps=" + kbps);
                    formats.add(format);
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put(K(2131951819), formats);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put(K(2131951763), track.id);
                reply.put(K(2131952238), info);
                StandInServer.sendJson(exchange, 200, reply);
            }
        } else if (path.equals("/convert2/worker/convert")) {
            Catalog.Track track = trackOf(form.get(K(2131952339)));
            if (!issuedBy("/convert2/worker", token)) {
                StandInServer.sendJson(exchange, 403, StandInServer.error("bad token"));
            } else if (track == null) {
                StandInServer.sendJson(exchange, 404, StandInServer.error("no source " + form.get(K(2131952339))));
            } else {
                StandInServer.sendJson(exchange, 200, map(K(2131951722), start(track, "audio")));
            }
        } else if (path.equals("/convert2/worker/status") && jobs.containsKey(form.get(K(2131951722)))) {
            String job = form.get(K(2131951722));
            int percent = progress(job, 100);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put(K(2131952312), percent == 100 ? K(2131952425) : "converting");
            reply.put(K(2131952499), percent);
            reply.put(K(2131951625), percent == 100 ? 2 : 1);
            reply.put(K(2131951618), base + "/convert2/worker/result?job=" + job);
            StandInServer.sendJson(exchange, 200, reply);
        } else if (path.equals("/convert2/worker/result") && jobs.containsKey(StandInServer.query(exchange).get("job"))) {
            String job = StandInServer.query(exchange).get("job");
            html(exchange, progress(job, 100) == 100
                    ? "<a id=\"download\" href=\"" + fileUrl(exchange, job) + "\">download</a>" : "converting");
        } else {
            StandInServer.sendJson(exchange, 404, StandInServer.error("no route for " + path));
        }
    }

    private static void convert3(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        if (path.equals("/convert3/video")) {
            Catalog.Track track = trackOf(form.get(K(2131952019)));
            if (track == null || track.video == null) {
                StandInServer.sendJson(exchange, 404, StandInServer.error("no video " + form.get(K(2131952019))));
                return;
            }
            StandInServer.sendJson(exchange, 200,
                    map(K(2131952518), map(K(2131952450), map(K(2131952387), start(track, "video")))));
        } else if (path.equals("/convert3/video/status") && jobs.containsKey(form.get(K(2131952387)))) {
            String job = form.get(K(2131952387));
            int percent = progress(job, 100);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put(K(2131951820), percent == 100 ? K(2131951624) : "converting");
            reply.put("progress", percent);
            if (percent == 100) {
                reply.put(K(2131951748), fileUrl(exchange, job));
            }
            StandInServer.sendJson(exchange, 200, reply);
        } else {
            StandInServer.sendJson(exchange, 404, StandInServer.error("no job " + form.get(K(2131952387))));
        }
    }

    private static void tags(HttpExchange exchange) throws IOException {
        String base = StandInServer.baseOf(exchange);
        List<Object> data = new ArrayList<>();
        for (Catalog.Track track : Catalog.get().search(StandInServer.query(exchange).getOrDefault("q", ""))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(V("json_artist"), track.channel);
            item.put(V("json_title"), track.title);
            item.put(V("json_album"), track.title);
            item.put(V("json_cover"), base + "/cover/" + track.id + "/" + V("cover_size_placeholder"));
            data.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put(V("json_total"), data.size());
        reply.put(V("json_data"), data);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private static void cover(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/cover/".length()).replaceAll("/.*", "");
        Catalog.Track track = Catalog.get().track(id);
        if (track == null) {
            StandInServer.sendText(exchange, 404, "no cover " + id);
            return;
        }
        Matcher size = Pattern.compile("^/cover/[^/]+/(\\d+)").matcher(exchange.getRequestURI().getPath());
        BufferedImage image = ImageIO.read(Catalog.get().file(track.thumbnail));
        if (size.find()) {
            int side = Integer.parseInt(size.group(1));
            BufferedImage scaled = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.drawImage(image, 0, 0, side, side, null);
            graphics.dispose();
            image = scaled;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void mp4(HttpExchange exchange) throws IOException {
        String hex = exchange.getRequestURI().getPath().substring(("/mp4/" + K(2131951701)).length());
        String reversed = new String(new BigInteger(hex, 16).toByteArray(), StandardCharsets.US_ASCII).replace("\0", "");
        String id = new StringBuilder(reversed).reverse().toString();
        if (id.equals(K(2131952381))) {
            reference(exchange, Long.getLong("standin.reference.length", 19125338));
            return;
        }
        Catalog.Track track = Catalog.get().track(id);
        if (track == null || track.video == null) {
            StandInServer.sendText(exchange, 404, "no video " + hex);
            return;
        }
        CatalogRoutes.file(exchange, track.video);
    }

    /** Sends the reference video: LENGTH bytes of video (zeros; the app reads only its Content-Length). */
    private static void reference(HttpExchange exchange, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", K(2131951701) + "mp4");
        exchange.sendResponseHeaders(200, length);
        byte[] zeros = new byte[1 << 16];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = length; left > 0; left -= zeros.length) {
                out.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
        } catch (IOException e) {
            // the app closes the body once it has read the length
        }
    }

    // ---- conversions ----

    /** The catalog track a video link names (its "v" parameter, else its last path segment), or null. */
    static Catalog.Track trackOf(String link) {
        if (link == null) {
            return null;
        }
        Catalog.Track linked = Catalog.get().linked(link);
        return linked != null ? linked : Catalog.get().track(link.replaceAll("[?#].*", "").replaceAll(".*/", ""));
    }

    /** Whether the token was issued by the page at this path. */
    private static boolean issuedBy(String page, String token) {
        return token != null && tokens.contains(token) && token.startsWith(page + "#");
    }

    private static String start(Catalog.Track track, String kind) {
        String id = track.id + "-" + kind + "-" + UUID.randomUUID().toString().substring(0, 8);
        jobs.put(id, new Object[]{track.id, System.currentTimeMillis(), kind});
        return id;
    }

    /** How far the job is, out of full: the share of the track's duration that has passed since it started. */
    private static int progress(String job, int full) {
        Object[] j = jobs.get(job);
        Catalog.Track track = Catalog.get().track((String) j[0]);
        long elapsed = System.currentTimeMillis() - (Long) j[1];
        return (int) Math.min(full, elapsed * full / Math.max(1, track.seconds * 1000));
    }

    private static String fileUrl(HttpExchange exchange, String job) {
        Object[] j = jobs.get(job);
        Catalog.Track track = Catalog.get().track((String) j[0]);
        return StandInServer.baseOf(exchange) + "/file/" + ("video".equals(j[2]) ? track.video : track.audio.get(0));
    }

    // ---- helpers ----

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        StandInServer.sendHtml(exchange, 200, "<html><body>" + body + "</body></html>");
    }

    /** The app's value of the numbered string resource string_ID. */
    static String K(int id) {
        return V("string_" + id);
    }

    /** The app's value of the string resource NAME (src/main/res/values/strings.xml; "@string/X" followed). */
    static synchronized String V(String name) {
        if (strings == null) {
            File file = new File("src/main/res/values/strings.xml");
            if (!file.isFile()) {
                file = new File(Catalog.get().dir(), "../../../src/main/res/values/strings.xml");
            }
            String xml;
            try {
                xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            strings = new HashMap<>();
            Matcher m = Pattern.compile("<string name=\"([^\"]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(xml);
            while (m.find()) {
                strings.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&").replaceAll("\\\\(.)", "$1"));
            }
        }
        String value = strings.get(name);
        if (value == null) {
            throw new IllegalStateException("no string resource " + name);
        }
        return value.startsWith("@string/") ? V(value.substring("@string/".length())) : value;
    }
}
