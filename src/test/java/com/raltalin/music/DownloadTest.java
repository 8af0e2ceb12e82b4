package com.raltalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.squareup.picasso.PicassoProvider;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Catalog;
import standin.StandInServer;

/**
 * The MP3 and MP4 buttons of a result card: DownloadService, TrackDownloader, the converters in their order,
 * OkDownload into the download folder, the tags, the database row and the reports (local broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        StandInServer.start();
        StandInServer.clearReceived();
    }

    /** The item of a result card for a track of the stand-in catalog, as the search loader fills it. */
    static MediaItem card(Catalog.Track track) {
        String base = StandInServer.start();
        MediaItem item = new MediaItem(1, track.id, track.uploaded, track.title, "", base + "/watch?v=" + track.id,
                base + "/file/" + track.thumbnail, 0, String.valueOf(track.views), "", false, false);
        item.channelTitle = track.channel;
        return item;
    }

    /** What the card's MP3 (1) or MP4 (2) button, or its cancel (9), sends to DownloadService. */
    static Intent tap(MediaItem item, int message) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, DownloadService.class)
                .putExtra(context.getString(R.string.serializable_key), item)
                .putExtra(context.getString(R.string.message_key), message);
    }

    /** Collects the downloader's reports from now on. */
    static List<Intent> reports() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> reports = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter(ResourceStrings.get(context, 2131951872)));
        return reports;
    }

    static int type(Intent report) {
        return report.getIntExtra(ResourceStrings.get(RuntimeEnvironment.getApplication(), 2131952545), 0);
    }

    /** Starts the job in a new DownloadService and waits for its last report: tagged (17 / 18) or failed (7 / 8). */
    static Intent download(Intent tap) throws InterruptedException {
        // the cover loader's provider, which the system would start from the manifest, and free space on the storage
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        List<Intent> reports = reports();
        Robolectric.buildService(DownloadService.class, tap).create().startCommand(0, 1);
        waitFor(() -> !reports.isEmpty() && ended(reports.get(reports.size() - 1)));
        return reports.get(reports.size() - 1);
    }

    private static boolean ended(Intent report) {
        return type(report) == 7 || type(report) == 8 || (type(report) == 17 || type(report) == 18)
                && report.getBooleanExtra(ResourceStrings.get(RuntimeEnvironment.getApplication(), 2131952331), false);
    }

    /**
     * Lets time pass on the clock of the loopers (Picasso's delivery waits on it) and runs the main looper, where
     * OkDownload, Picasso and the broadcasts call back, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File downloaded(Catalog.Track track, String extension) {
        return new File(MusicApplication.getPathForDownloads(context), track.title + "." + extension);
    }

    @Test
    public void mp3ButtonPutsTheTaggedTrackIntoTheDownloadFolderWithItsRow() throws Exception {
        Catalog.Track track = Catalog.get().track("morning0001");
        MediaItem item = card(track);
        Intent end = download(tap(item, 1));

        assertEquals(17, type(end));
        File file = downloaded(track, "m4a");
        assertTrue(file.isFile());
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals(track.title, tag.getFirst(FieldKey.TITLE));
        assertEquals(track.channel, tag.getFirst(FieldKey.ARTIST));
        assertEquals(file.getAbsolutePath(), PathsDatabaseHelper.getInstance(context).getLinkPaths(track.id)[0]);
        // the cover of the tag lookup, and the done notification in place of the job's queued and progress ones
        assertNotNull(tag.getFirstArtwork());
        Notification done = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(item.idx);
        assertEquals(ResourceStrings.get(context, 2131952152), String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void whenConverter4HasNoStreamTheNextConverterDeliversAnId3v24TaggedMp3() throws Exception {
        Catalog.Track track = Catalog.get().track("evening0002");
        Intent end = download(tap(card(track), 1));

        assertEquals(17, type(end));
        assertEquals(2, ((MediaItem) end.getSerializableExtra(ResourceStrings.get(context, 2131952192))).convertedWith);
        assertEquals(1, StandInServer.requests("/stream").size());
        MP3File mp3 = (MP3File) AudioFileIO.read(downloaded(track, "mp3"));
        assertTrue(mp3.getID3v2Tag() instanceof ID3v24Tag);
        assertEquals(track.title, mp3.getTag().getFirst(FieldKey.TITLE));
        assertEquals(track.channel, mp3.getTag().getFirst(FieldKey.ARTIST));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        Catalog.Track track = Catalog.get().track("midnight004");
        MediaItem item = card(track);
        // the long-press choice of converter 0, whose conversion takes the track's length
        Intent choice = tap(item, 1).putExtra(context.getString(R.string.converter_key), 0);
        List<Intent> reports = reports();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, choice).create();
        service.startCommand(0, 1);
        waitFor(() -> StandInServer.requests("/convert0/status").size() == 1);

        service.withIntent(tap(item, 9)).startCommand(0, 2);
        waitFor(() -> !reports.isEmpty() && type(reports.get(reports.size() - 1)) == 7);
        // past the converter's next poll, which the cancel interrupted
        Thread.sleep(7000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, StandInServer.requests("/convert0/status").size());
        assertTrue(StandInServer.requests("/file/").isEmpty());
        assertFalse(downloaded(track, "mp3").exists());
    }

    /** The first bytes of the chunk that the file's first track starts with. */
    private static byte[] firstChunk(File file) throws Exception {
        try (IsoFile mp4 = new IsoFile(file.getAbsolutePath()); RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(((ChunkOffsetBox) Path.getPath(mp4, "moov/trak/mdia/minf/stbl/stco")).getChunkOffsets()[0]);
            byte[] bytes = new byte[16];
            in.readFully(bytes);
            return bytes;
        }
    }

    @Test
    public void mp4ButtonDownloadsTheVideoWithItsTags() throws Exception {
        Catalog.Track track = Catalog.get().track("morning0001");
        Intent end = download(tap(card(track), 2));

        assertEquals(18, type(end));
        try (IsoFile mp4 = new IsoFile(downloaded(track, "mp4").getAbsolutePath())) {
            AppleItemListBox ilst = Path.getPath(mp4, "moov/udta/meta/ilst");
            assertEquals(track.title, ((AppleNameBox) Path.getPath(ilst, "©nam")).getValue());
            assertEquals(track.channel, ((AppleArtistBox) Path.getPath(ilst, "©ART")).getValue());
        }
        // the tags moved the media data, and the chunk offsets still point at its first frame
        assertArrayEquals(firstChunk(new File("stubs/server/catalog/clip.mp4")), firstChunk(downloaded(track, "mp4")));
        assertEquals(downloaded(track, "mp4").getAbsolutePath(),
                PathsDatabaseHelper.getInstance(context).getLinkPaths(track.id)[1]);
    }

    @Test
    public void lastMp4FallbackTakesTheLinkOnlyWhileTheReferenceVideoHasItsKnownSize() throws Exception {
        MediaItem item = card(Catalog.get().track("morning0001"));
        assertTrue(ConverterHelper.getLinkToMp4FromNewPipeAlternative(context, item, true, false));
        assertNotNull(item.directLinkToMp4);
        // the service's reference video has another size: its links are refused
        System.setProperty("standin.reference.length", "6000");
        try {
            assertFalse(ConverterHelper.getLinkToMp4FromNewPipeAlternative(context, item, true, false));
            assertNull(item.directLinkToMp4);
        } finally {
            System.clearProperty("standin.reference.length");
        }
    }
}
