/*
 * Stand-in for the NewPipe services and their media host: the catalog that CatalogRoutes serves and the other
 * routes build their replies from, stubs/server/catalog/catalog.txt and the media files beside it.
 * The folder is the system property "standin.catalog", else stubs/server/catalog under the working
 * directory (the repo root when Maven runs the tests), else the one beside target/test-classes.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Catalog {
    /** One track of the catalog. */
    public static final class Track {
        public final String id;
        public final String title;
        public final String channel;
        public final long seconds;
        public final long views;
        public final String uploaded;
        public final List<String> audio;
        /** Video file name, or null when the track has no video. */
        public final String video;
        /** Resolution label of the video, such as "144p", or null. */
        public final String resolution;
        public final String thumbnail;

        Track(String[] f) {
            id = f[1];
            title = f[2];
            channel = f[3];
            seconds = Long.parseLong(f[4]);
            views = Long.parseLong(f[5]);
            uploaded = f[6];
            audio = Arrays.asList(f[7].split("\\s*,\\s*"));
            String[] v = f[8].split("\\s+");
            video = "-".equals(v[0]) ? null : v[0];
            resolution = video == null ? null : v[1];
            thumbnail = f[9];
        }
    }

    private static Catalog instance;

    private final File dir;
    private final List<Track> tracks = new ArrayList<>();
    private final Map<String, List<String>> playlists = new LinkedHashMap<>();

    private Catalog(File dir) {
        this.dir = dir;
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(dir, "catalog.txt").toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (f[0].equals("track")) {
                tracks.add(new Track(f));
            } else if (f[0].equals("playlist")) {
                playlists.put(f[1], Arrays.asList(f[2].split("\\s*,\\s*")));
            }
        }
    }

    public static synchronized Catalog get() {
        if (instance == null) {
            instance = new Catalog(findDir());
        }
        return instance;
    }

    private static File findDir() {
        String property = System.getProperty("standin.catalog");
        if (property != null) {
            return new File(property);
        }
        File dir = new File("stubs/server/catalog");
        if (!dir.isDirectory()) {
            try {
                // target/test-classes -> repo root
                File classes = new File(Catalog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                dir = new File(classes.getParentFile().getParentFile(), "stubs/server/catalog");
            } catch (Exception e) {
                throw new IllegalStateException("catalog folder not found", e);
            }
        }
        return dir;
    }

    public File dir() {
        return dir;
    }

    public List<Track> tracks() {
        return tracks;
    }

    /** The track with this id, or null. */
    public Track track(String id) {
        for (Track track : tracks) {
            if (track.id.equals(id)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Tracks whose title and channel together hold every word of the query (case-insensitive); a query
     * holding a link with "v=ID" of a catalog track, as a shared watch link does, finds that track.
     */
    public List<Track> search(String query) {
        Track linked = linked(query == null ? "" : query);
        if (linked != null) {
            return List.of(linked);
        }
        Set<String> wanted = words(query == null ? "" : query);
        List<Track> found = new ArrayList<>();
        for (Track track : tracks) {
            if (words(track.title + " " + track.channel).containsAll(wanted)) {
                found.add(track);
            }
        }
        return found;
    }

    /** The track whose id the "v" parameter of a link in the text names, or null. */
    public Track linked(String text) {
        Matcher link = Pattern.compile("[?&]v=([^&#\\s]+)").matcher(text);
        return link.find() ? track(link.group(1)) : null;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** The tracks of the named playlist, or null if there is no such playlist. */
    public List<Track> playlist(String name) {
        List<String> ids = playlists.get(name);
        if (ids == null) {
            return null;
        }
        List<Track> list = new ArrayList<>();
        for (String id : ids) {
            list.add(track(id));
        }
        return list;
    }

    /** The media file of this name if the catalog names it, else null. */
    public File file(String name) {
        for (Track track : tracks) {
            if (track.audio.contains(name) || name.equals(track.video) || name.equals(track.thumbnail)) {
                return new File(dir, name);
            }
        }
        return null;
    }
}
